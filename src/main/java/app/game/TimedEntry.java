/*
 * Plain mutable record of two times, a hit count and an expiry, with no logic.
 */
package app.game;

public final class TimedEntry {
    public long firstSeen;
    public long lastSeen;
    public int hits;
    public long expireAt;
}
