package app.game;

/**
 * One fight action's frames. startFrame starts at 0, frameCount at 1, frameDelay at 10.
 */
public final class FrameConfig {
    public int startFrame;
    public int frameCount = 1;
    public int frameDelay = 10;
}
