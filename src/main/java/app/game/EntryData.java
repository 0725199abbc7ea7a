package app.game;

/**
 * Mutable holder. Unset fields stay at Java zero or null.
 */
public final class EntryData {
  public int level;
  public int width;
  public String title;
  public int height;
  public long startTime;
  public int count;
  public float scale;
  public long timeMillis;
}
