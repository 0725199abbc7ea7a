package app.game;

/**
 * A magic skill row of the spell list. Unset fields stay at Java zero or null.
 */
public final class BattleEffect {
    public String code;
    public String name;
    public boolean disabled;
    public int level;
    public int points;
}
