package app.game;

/**
 * Mutable settings. selectedIndex starts at -1, defaultSize at 4, maxSize at 8.
 */
public final class ViewConfig {
    public int selectedIndex = -1;
    public int defaultSize = 4;
    public int maxSize = 8;
}
