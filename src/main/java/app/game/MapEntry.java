package app.game;

/**
 * A map entry from entry.txt, or a synthetic edge exit: its rectangle, where the player is placed
 * on arrival, and the server's label bound to it. Unset fields stay at Java zero or null.
 */
public final class MapEntry {
    public String name;
    public String alias;
    public int x, y, width, height;
    public int spawnX, spawnY;
    public boolean standard, synthetic, filtered;
}
