package app.game;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.valvaria.direct.CcjhBridge;

// Plays one entry of an audio file list; on failure moves on to the next entry
public final class AudioPlaybackTask implements Runnable {
  public final CcjhBridge bridge;
  public final float volume;
  public final String[] paths;
  public final int index;
  public final String tag;

  public AudioPlaybackTask(float vol, int startIndex, CcjhBridge cbridge, String lockTag, String[] filePaths) {
    this.bridge = cbridge;
    this.volume = vol;
    this.paths = filePaths;
    this.index = startIndex;
    this.tag = lockTag;
  }

  @Override
  public final void run() {
    // Any synchronous failure, including an index past the end, skips to entry idx + 1 via
    // advanceLine.
    int idx = this.index;
    String[] files = this.paths;
    CcjhBridge brg = this.bridge;
    MediaPlayer mp = null;
    try {
      // The bridge's current player is released before a new one is created.
      brg.releaseMediaPlayer();
      mp = new MediaPlayer();
      AudioAttributes attrs = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build();
      mp.setAudioAttributes(attrs);
      mp.setOnPreparedListener(new TtsPreparedListener(this));
      mp.setOnCompletionListener(new CompletionListener(this, 0));
      mp.setOnErrorListener(new ErrorListener(this, 0));
      mp.setDataSource(files[idx]);
      // Returns at once. Playback starts in the prepared listener, and later errors reach the
      // error listener, not this catch.
      mp.prepareAsync();
    } catch (Exception ex) {
      // The player that failed is released before the next entry is tried.
      if (mp != null) mp.release();
      CcjhBridge.advanceLine(this.volume, idx + 1, brg, this.tag, files);
    }
  }
}
