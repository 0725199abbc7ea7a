/*
 * Immutable record holding a key, a start and end int pair, and a string value, all set once by
 * the constructor.
 */
package app.game;

public final class EntryInfo {
    public final String key;
    public final int start;
    public final int end;
    public final String value;

    public EntryInfo(final String key, final int start, final int end, final String value) {
        this.key = key;
        this.start = start;
        this.end = end;
        this.value = value;
    }
}
