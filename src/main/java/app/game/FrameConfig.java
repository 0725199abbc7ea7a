package app.game;

/**
 * Counter settings holder. value starts at 0, step at 1, limit at 10.
 */
public final class FrameConfig {
    public int value;
    public int step = 1;
    public int limit = 10;
}
