package app.game;

/**
 * Mutable edges and spacing. Nothing here keeps left ≤ right or top ≤ bottom.
 */
public final class Bounds {
  public int bottom;
  public int right;
  public int left;
  public int spacing;
  public int top;
}
