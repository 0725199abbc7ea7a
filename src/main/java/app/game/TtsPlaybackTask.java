package app.game;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;

import com.valvaria.direct.CcjhBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;

/**
 * Plays one speech clip. Kind 0 expects a String data source in payload, and any other kind
 * expects a byte[] of audio. A payload of the wrong type throws inside the try and takes the
 * failure path.
 */
public final class TtsPlaybackTask implements Runnable {
    public final int kind;
    public final CcjhBridge bridge;
    public final Serializable payload;
    public final float speed;

    public TtsPlaybackTask(CcjhBridge ccjhBridge, Serializable serializable, float f, int i) {
        this.kind = i;
        this.bridge = ccjhBridge;
        this.payload = serializable;
        this.speed = f;
    }

    @Override
    public final void run() {
        int i = this.kind;
        float f = this.speed;
        Object obj = this.payload;
        CcjhBridge ccjhBridge = this.bridge;
        switch (i) {
            case 0:
                try {
                    // The previous player is released first, so the bridge holds at most one
                    // player.
                    ccjhBridge.releaseMediaPlayer();
                    ccjhBridge.mediaPlayer = new MediaPlayer();
                    int i2 = Build.VERSION.SDK_INT;
                    // Usage 1 is media and content type 1 is speech.
                    ccjhBridge.mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(1).build());
                    MediaPlayer mediaPlayer = ccjhBridge.mediaPlayer;
                    String str = (String) obj;
                    mediaPlayer.setDataSource(str);
                    ccjhBridge.mediaPlayer.setOnCompletionListener(new CompletionListener(this, 1));
                    ccjhBridge.mediaPlayer.setOnErrorListener(new ErrorListener(this, 1));
                    // prepare() is synchronous, so start() runs only once the source is ready.
                    ccjhBridge.mediaPlayer.prepare();
                    // Speed is changed only above 1.01 and on API 23 or later, where
                    // PlaybackParams exists. Lower values play at normal rate. Here a failure to
                    // set the speed aborts the clip.
                    if (i2 >= 23 && f > 1.01f) {
                        PlaybackParams params = ccjhBridge.mediaPlayer.getPlaybackParams().setSpeed(f);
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
                    String str2 = ccjhBridge.deferredSpeech;
                    ccjhBridge.deferredSpeech = null;
                    if (str2 != null) {
                        ccjhBridge.queueSpeech(str2);
                        return;
                    }
                    return;
                }
            default:
                File cacheDir = null;
                try {
                    ccjhBridge.releaseMediaPlayer();
                    ccjhBridge.requestAudioFocus();
                    // One fixed file name is used, so each clip overwrites the last one; the
                    // player reading the old file was released just above. On success the file is
                    // kept, since the player reads from it.
                    cacheDir = new File(ccjhBridge.activity.getCacheDir(), "ccjh_tts.mp3");
                    FileOutputStream fileOutputStream = new FileOutputStream(cacheDir);
                    fileOutputStream.write((byte[]) obj);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    ccjhBridge.mediaPlayer = new MediaPlayer();
                    int i3 = Build.VERSION.SDK_INT;
                    ccjhBridge.mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(1).build());
                    ccjhBridge.mediaPlayer.setDataSource(cacheDir.getAbsolutePath());
                    ccjhBridge.mediaPlayer.setOnCompletionListener(new CompletionListener(this, 2));
                    ccjhBridge.mediaPlayer.setOnErrorListener(new ErrorListener(this, 2));
                    ccjhBridge.mediaPlayer.prepare();
                    if (i3 >= 23 && f > 1.01f) {
                        // Unlike kind 0, a speed failure here is ignored and the clip plays at
                        // normal rate.
                        try {
                            PlaybackParams params = ccjhBridge.mediaPlayer.getPlaybackParams().setSpeed(f);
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
                    // The cache file is removed only on failure.
                    if (cacheDir != null) {
                        try {
                            cacheDir.delete();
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
