/*
 * Handles a MediaPlayer finishing, with mode choosing how action is cast: mode 0 expects an
 * AudioPlaybackTask and any other mode a TtsPlaybackTask, so a mismatched action throws
 * ClassCastException. Every branch releases the bridge's player first and then drains its queue.
 * Mode 1 also queues any deferred speech after draining.
 */
package app.game;

import android.media.MediaPlayer;

import com.valvaria.direct.CcjhBridge;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
  public final int mode;
  public final Runnable action;

  public CompletionListener(Runnable action, int mode) {
    this.mode = mode;
    this.action = action;
  }

  @Override
  public final void onCompletion(MediaPlayer mediaPlayer) {
    switch (mode) {
      case 0:
        {
          AudioPlaybackTask task = (AudioPlaybackTask) action;
          task.bridge.releaseMediaPlayer();
          task.bridge.drainQueue();
          break;
        }
      case 1:
          {
            TtsPlaybackTask task = (TtsPlaybackTask) action;
            task.bridge.releaseMediaPlayer();
            CcjhBridge bridge = task.bridge;
            bridge.drainQueue();
            // Mode 1 clears deferredSpeech before queueing it, so deferred text is spoken once.
            String deferred = bridge.deferredSpeech;
            bridge.deferredSpeech = null;
            if (deferred != null) {
              bridge.queueSpeech(deferred);
            }
            break;
        }
      default:
        {
          TtsPlaybackTask task = (TtsPlaybackTask) action;
          task.bridge.releaseMediaPlayer();
          task.bridge.drainQueue();
          break;
        }
      }
    }
}
