package app.game;

/**
 * Holds read text with its depth and x and y.
 */
public final class ReadResult {
    public String name;
    public int depth;
    public int x;
    public int y;
}
