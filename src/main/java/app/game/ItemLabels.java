package app.game;

/**
 * Plain mutable holder. All three strings start null.
 */
public final class ItemLabels {
    public String label;
    public String text;
    public String hint;
}
