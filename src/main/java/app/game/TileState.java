package app.game;

import android.graphics.Bitmap;

/**
 * index starts at -1 and label at "". Each direction gets its own FrameConfig instance.
 */
public final class TileState {
  public int index = -1;
  public String label = "";
  public Bitmap image;
  public FrameConfig up = new FrameConfig();
  public FrameConfig down = new FrameConfig();
  public FrameConfig left = new FrameConfig();
  public FrameConfig right = new FrameConfig();
}
