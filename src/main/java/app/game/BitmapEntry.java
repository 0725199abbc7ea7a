package app.game;

import android.graphics.Bitmap;

/**
 * One playing magic effect: its frame width, start tick, owner id, sheet, frame settings and map
 * position.
 */
public final class BitmapEntry {
  public int frameWidth;
  public int startTick;
  public long ownerId;
  public Bitmap bitmap;
  public Bounds config;
  public int x;
  public int y;
}
