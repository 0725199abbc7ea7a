/*
 * Handles a MediaPlayer error for an audio or speech task chosen by mode. It always returns true,
 * so MediaPlayer treats the error as handled and does not call the completion listener as well.
 * Mode 0 releases the player and calls CcjhBridge.advanceLine with index + 1, so a failed clip
 * moves on to the next line instead of stalling. Other modes call onTtsFailed and drain the queue,
 * and mode 1 also requeues deferred speech.
 */
package app.game;

import android.media.MediaPlayer;

import com.valvaria.direct.CcjhBridge;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
  public final int mode;
  public final Runnable action;

  public ErrorListener(Runnable action, int mode) {
    this.mode = mode;
    this.action = action;
  }

  @Override
  public final boolean onError(MediaPlayer player, int what, int extra) {
    switch(mode){
      case 0:
        {
          AudioPlaybackTask task = (AudioPlaybackTask) action;
          task.bridge.releaseMediaPlayer();
          CcjhBridge.advanceLine(task.speed, task.index + 1, task.bridge, task.text, task.paths);
          break;
        }
      case 1:
        {
          TtsPlaybackTask task = (TtsPlaybackTask) action;
          task.bridge.releaseMediaPlayer();
          CcjhBridge bridge = task.bridge;
          bridge.onTtsFailed();
          bridge.drainQueue();
          // Mode 1 clears deferredSpeech before queueing it, so it is spoken once.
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
          CcjhBridge bridge = task.bridge;
          bridge.onTtsFailed();
          bridge.drainQueue();
          break;
        }
    }
    return true;
  }
}
