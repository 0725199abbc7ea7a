/*
 * A mutable record of one martial art. CommandMenu matches its keywords against other arts' ids.
 */
package app.game;

public final class MartialArt {
  public String id;
  public String name;
  public int level;
  public int exp;
  public String description;
  public String keywords;
  public String icon;
  public boolean equipped;
  public boolean learned;
  public boolean locked;
}
