package app.game;

/**
 * Mutable, no constructor: name starts null and brush 0 until set.
 */
public final class LabelCount {

    public String name;
    public int brush;
}
