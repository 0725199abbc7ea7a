package app.game;

import android.media.SoundPool;

import com.valvaria.direct.CcjhBridge;

/**
 * Sound effects are played by id once loaded; nothing waits on a load, so a completed load needs
 * no action.
 */
public final class BridgeSoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final CcjhBridge bridge;

    public BridgeSoundLoadListener(CcjhBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
    }
}
