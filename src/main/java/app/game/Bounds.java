package app.game;

/**
 * A magic effect's frame settings: start frame, frame count and frame delay, and the initx and
 * inity offsets of its anchor.
 */
public final class Bounds {
  public int offsetX;
  public int frameDelay;
  public int startFrame;
  public int offsetY;
  public int frameCount;
}
