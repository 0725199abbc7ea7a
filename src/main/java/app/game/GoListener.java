package app.game;

/**
 * Takes the room map's request to go to a room or in a direction.
 */
public interface GoListener {
    void go(String target);
}
