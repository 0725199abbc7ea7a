package app.game;

/**
 * Holds read text with its line number and start and end indices.
 */
public final class ReadResult {
    public String text;
    public int lineNumber;
    public int startIndex;
    public int endIndex;
}
