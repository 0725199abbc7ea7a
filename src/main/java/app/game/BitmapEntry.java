package app.game;

import android.graphics.Bitmap;

/**
 * Mutable holder tying a bitmap to its size, position and bounds.
 */
public final class BitmapEntry {
  public int width;
  public int height;
  public long timeMillis;
  public Bitmap bitmap;
  public Bounds bounds;
  public int left;
  public int top;
}
