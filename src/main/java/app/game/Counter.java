/*
 * A mutable holder for a current and maximum value with display text.
 */
package app.game;

public final class Counter {
  public int current;
  public int max;
  public boolean enabled;
  public String text = "";
  public String label = "";
}
