package app.game;

/**
 * Plain state holder. text starts empty and count starts at 1.
 */
public final class ActorState {
    public String text = "";
    public int count = 1;
    public boolean hostile;
    public boolean paused;
    public boolean hidden;
    public long id;
    public int icon;
    public int slot;
}
