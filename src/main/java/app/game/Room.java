package app.game;

/**
 * Immutable room. The links array is stored as passed, without a copy.
 */
public final class Room {
    public final String name;
    public final float x;
    public final float y;
    public final String[] links;

    public Room(final String name, final float x, final float y, final String[] links) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.links = links;
    }
}
