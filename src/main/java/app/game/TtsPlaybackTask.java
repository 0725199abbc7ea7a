/*
 * Starts speech playback on the bridge's MediaPlayer, either from a source string (kind 0) or by
 * writing a byte array to a cache file and playing that file (any other kind). Both paths release
 * the previous player, prepare synchronously, apply a speed above 1.01 on API 23 or later, start,
 * and then notify the page through runJs and notifyTtsStatus(2). On failure both release the
 * player and call onTtsFailed and drainQueue. Then kind 0 requeues any deferred speech, while the
 * file path deletes its clip.
 */
package app.game;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;

import com.valvaria.direct.CcjhBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;

public final class TtsPlaybackTask implements Runnable {
    public final int kind;
    public final CcjhBridge bridge;
    /**
     * Must be a String for kind 0 and a byte[] otherwise. A wrong type throws ClassCastException
     * inside the try and takes the failure path.
     */
    public final Serializable payload;
    /**
     * A speed at or below 1.01 leaves the default rate, so slower speeds are never applied.
     */
    public final float speed;

    public TtsPlaybackTask(CcjhBridge bridge, Serializable payload, float speed, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.payload = payload;
        this.speed = speed;
    }

    @Override
    public final void run() {
        CcjhBridge ccjhBridge = this.bridge;
        switch (kind) {
            case 0:
                try {
                    ccjhBridge.releaseMediaPlayer();
                    ccjhBridge.mediaPlayer = new MediaPlayer();
                    ccjhBridge.mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                    ccjhBridge.mediaPlayer.setDataSource((String) payload);
                    // The listeners are tagged with code 1 here and code 2 in the file path.
                    ccjhBridge.mediaPlayer.setOnCompletionListener(new CompletionListener(this, 1));
                    ccjhBridge.mediaPlayer.setOnErrorListener(new ErrorListener(this, 1));
                    ccjhBridge.mediaPlayer.prepare();
                    // Here a failure in setPlaybackParams aborts the whole playback through the
                    // outer catch. In the file path the same failure is caught and playback
                    // continues at normal speed.
                    if (Build.VERSION.SDK_INT >= 23 && speed > 1.01f) {
                        PlaybackParams params = ccjhBridge.mediaPlayer.getPlaybackParams().setSpeed(speed);
                        ccjhBridge.mediaPlayer.setPlaybackParams(params);
                    }
                    ccjhBridge.mediaPlayer.start();
                    ccjhBridge.runJs("window.__ccjhTtsNative && window.__ccjhTtsNative.onPlay && window.__ccjhTtsNative.onPlay()");
                    ccjhBridge.notifyTtsStatus(2);
                    return;
                } catch (Exception e) {
                    ccjhBridge.releaseMediaPlayer();
                    ccjhBridge.onTtsFailed();
                    ccjhBridge.drainQueue();
                    // The deferred speech is cleared before it is queued, so it is queued
                    // at most once.
                    String deferred = ccjhBridge.deferredSpeech;
                    ccjhBridge.deferredSpeech = null;
                    if (deferred != null) {
                        ccjhBridge.queueSpeech(deferred);
                        return;
                    }
                    return;
                }
            default:
                File clip = null;
                try {
                    ccjhBridge.releaseMediaPlayer();
                    // Only the byte-array path requests audio focus before playing.
                    ccjhBridge.requestAudioFocus();
                    // Uses a fixed file name in the cache directory, so each clip overwrites the
                    // previous one. A successful playback leaves the file in place.
                    clip = new File(ccjhBridge.activity.getCacheDir(), "ccjh_tts.mp3");
                    FileOutputStream fileOutputStream = new FileOutputStream(clip);
                    fileOutputStream.write((byte[]) payload);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    ccjhBridge.mediaPlayer = new MediaPlayer();
                    ccjhBridge.mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                    ccjhBridge.mediaPlayer.setDataSource(clip.getAbsolutePath());
                    ccjhBridge.mediaPlayer.setOnCompletionListener(new CompletionListener(this, 2));
                    ccjhBridge.mediaPlayer.setOnErrorListener(new ErrorListener(this, 2));
                    ccjhBridge.mediaPlayer.prepare();
                    if (Build.VERSION.SDK_INT >= 23 && speed > 1.01f) {
                        try {
                            PlaybackParams params = ccjhBridge.mediaPlayer.getPlaybackParams().setSpeed(speed);
                            ccjhBridge.mediaPlayer.setPlaybackParams(params);
                        } catch (Exception ignored) {
                        }
                    }
                    ccjhBridge.mediaPlayer.start();
                    ccjhBridge.runJs("window.__ccjhTtsNative && window.__ccjhTtsNative.onPlay && window.__ccjhTtsNative.onPlay()");
                    ccjhBridge.notifyTtsStatus(2);
                    return;
                } catch (Exception e) {
                    ccjhBridge.releaseMediaPlayer();
                    ccjhBridge.onTtsFailed();
                    ccjhBridge.drainQueue();
                    // clip is non-null once the File object exists, so deletion is tried for any
                    // later failure, even one that happens before the write. Errors from delete
                    // are ignored.
                    if (clip != null) {
                        try {
                            clip.delete();
                            return;
                        } catch (Exception ignored) {
                            return;
                        }
                    }
                    return;
                }
        }
    }
}
