package app.game;

import android.graphics.Bitmap;

/**
 * index starts at -1 and label at "". Each action gets its own FrameConfig instance.
 */
public final class TileState {
  public int index = -1;
  public String label = "";
  public Bitmap image;
  public FrameConfig defense = new FrameConfig();
  public FrameConfig attack = new FrameConfig();
  public FrameConfig magic = new FrameConfig();
  public FrameConfig faint = new FrameConfig();
}
