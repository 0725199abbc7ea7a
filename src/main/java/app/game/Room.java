package app.game;

/**
 * Immutable room. The tags array is stored as passed, without a copy.
 */
public final class Room {
    public final String name;
    public final float width;
    public final float height;
    public final String[] tags;

    public Room(final String name, final float width, final float height, final String[] tags) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.tags = tags;
    }
}
