package app.game;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.valvaria.direct.CcjhBridge;

// Plays one entry of an audio file list; on failure moves on to the next entry
public final class AudioPlaybackTask implements Runnable {
  public final CcjhBridge bridge;
  public final float speed;
  public final String[] paths;
  public final int index;
  public final String text;

  public AudioPlaybackTask(float speed, int index, CcjhBridge bridge, String text, String[] paths) {
    this.bridge = bridge;
    this.speed = speed;
    this.paths = paths;
    this.index = index;
    this.text = text;
  }

  @Override
  public final void run() {
    // Any synchronous failure, including an index past the end, skips to entry index + 1 via
    // advanceLine.
    MediaPlayer mp = null;
    try {
      // The bridge's current player is released before a new one is created.
      bridge.releaseMediaPlayer();
      mp = new MediaPlayer();
      AudioAttributes attrs = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build();
      mp.setAudioAttributes(attrs);
      mp.setOnPreparedListener(new TtsPreparedListener(this));
      mp.setOnCompletionListener(new CompletionListener(this, 0));
      mp.setOnErrorListener(new ErrorListener(this, 0));
      mp.setDataSource(paths[index]);
      // Returns at once. Playback starts in the prepared listener, and later errors reach the
      // error listener, not this catch.
      mp.prepareAsync();
    } catch (Exception ex) {
      // The player that failed is released before the next entry is tried.
      if (mp != null) mp.release();
      CcjhBridge.advanceLine(speed, index + 1, bridge, text, paths);
    }
  }
}
