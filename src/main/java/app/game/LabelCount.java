package app.game;

/**
 * Mutable, no constructor: label starts null and count 0 until set.
 */
public final class LabelCount {

    public String label;
    public int count;
}
