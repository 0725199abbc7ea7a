package app.game;

/**
 * Plain state holder. text starts empty and level starts at 1.
 */
public final class ActorState {
    public String text = "";
    public int level = 1;
    public boolean looping;
    public boolean paused;
    public boolean hidden;
    public long timestamp;
    public int baseX;
    public int baseY;
}
