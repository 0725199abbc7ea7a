/*
 * Starts a prepared audio clip: it stores the player on the bridge, applies the task's speed where
 * supported, starts playback, runs a script callback through the bridge and reports status 2. If
 * any step throws, the player is released and playback moves on to the task's next line.
 */
package app.game;

import android.media.MediaPlayer;
import android.os.Build;

import com.valvaria.direct.CcjhBridge;

public final class TtsPreparedListener implements MediaPlayer.OnPreparedListener {

    public final AudioPlaybackTask task;

    public TtsPreparedListener(AudioPlaybackTask task) {
        this.task = task;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            final CcjhBridge bridge = task.bridge;
            // Stored first, so any later failure leaves this player on the bridge when
            // releaseMediaPlayer runs.
            bridge.mediaPlayer = mp;
            // PlaybackParams needs API 23. task.speed is applied as the playback speed only when
            // above 1.01.
            if (Build.VERSION.SDK_INT >= 23) {
                float speed = task.speed;
                if (speed > 1.01f) {
                    android.media.PlaybackParams params = mp.getPlaybackParams()
                            .setSpeed(speed);
                    mp.setPlaybackParams(params);
                }
            }

            mp.start();
            bridge.runJs("window.__ccjhTtsNative && window.__ccjhTtsNative.onPlay && window.__ccjhTtsNative.onPlay()");
            bridge.notifyTtsStatus(2);
            return;
        } catch (Exception e2) {
        }

        // 播放失败：释放播放器并跳到下一条
        task.bridge.releaseMediaPlayer();

        CcjhBridge.advanceLine(task.speed, task.index + 1, task.bridge, task.text,
                task.paths);
    }
}
