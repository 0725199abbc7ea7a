package app.game;

/**
 * Mutable settings. startFrame starts at -1, framesPerDirection at 4, speed at 8.
 */
public final class ViewConfig {
    public int startFrame = -1;
    public int framesPerDirection = 4;
    public int speed = 8;
}
