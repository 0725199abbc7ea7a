package app.game;

import android.media.MediaPlayer;
import android.os.Build;

import com.valvaria.direct.CcjhBridge;

public final class TtsPreparedListener implements MediaPlayer.OnPreparedListener {

    public final AudioPlaybackTask state;

    public TtsPreparedListener(AudioPlaybackTask state) {
        this.state = state;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        final AudioPlaybackTask task = state;
        try {
            CcjhBridge fb = task.bridge;
            final CcjhBridge bridge = fb;
            // This is stored before start, so the bridge already references mp when the failure
            // path calls releaseMediaPlayer.
            bridge.mediaPlayer = mp;
            // PlaybackParams needs API 23. task.volume is applied as the playback speed only when
            // above 1.01.
            if (Build.VERSION.SDK_INT >= 23) {
                float sp = task.volume;
                if (sp > 1.01f) {
                    android.media.PlaybackParams params = mp.getPlaybackParams()
                            .setSpeed(sp);
                    mp.setPlaybackParams(params);
                }
            }

            mp.start();
            String onJS = "window.__ccjhTtsNative && window.__ccjhTtsNative.onPlay && window.__ccjhTtsNative.onPlay()";
            bridge.runJs(onJS);
            bridge.notifyTtsStatus(2);
            return;
        } catch (Exception e2) {
        }

        // 播放失败：释放播放器并跳到下一条
        task.bridge.releaseMediaPlayer();

        CcjhBridge.advanceLine(task.volume, task.index + 1, task.bridge, task.tag,
                task.paths);
    }
}
