/*
 * A mutable record for one item: strings plus three integer fields.
 */
package app.game;

public final class ItemRecord {
  public String key;
  public String value;
  public String description;
  public int cost;
  public int flags;
  public int icon;
}
