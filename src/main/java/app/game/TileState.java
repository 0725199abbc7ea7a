package app.game;

import android.graphics.Bitmap;

/**
 * index starts at -1 and label at "". Each direction gets its own FrameConfig instance.
 */
final class TileState {
  int index = -1;
  String label = "";
  Bitmap image;
  FrameConfig up = new FrameConfig();
  FrameConfig down = new FrameConfig();
  FrameConfig left = new FrameConfig();
  FrameConfig right = new FrameConfig();
}
