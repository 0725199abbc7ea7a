/*
 * Plain mutable record holding text, position, color, level, timing values and a target id.
 */
package app.game;

public final class EntryData {
  public int level;
  public int x;
  public String text;
  public int y;
  public long createTime;
  public int color;
  public float lifetime;
  public long targetId;
}
