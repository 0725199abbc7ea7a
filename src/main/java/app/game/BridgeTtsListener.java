/*
 * Forwards speech-engine progress to the bridge. Start calls a page-side onPlay hook when the page
 * defines one. Completion and failure both drain the bridge's queue so the next utterance can go
 * ahead; a failure is first reported through onTtsFailed.
 */
package app.game;

import android.speech.tts.UtteranceProgressListener;

import com.valvaria.direct.CcjhBridge;

public final class BridgeTtsListener extends UtteranceProgressListener {
    public final CcjhBridge bridge;

    public BridgeTtsListener(CcjhBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onStart(String utteranceId) {
        // The guarded expression does nothing when the page lacks the native TTS object or its
        // onPlay.
        this.bridge.runJs("window.__ccjhTtsNative && window.__ccjhTtsNative.onPlay && window.__ccjhTtsNative.onPlay()");
    }

    @Override public final void onDone(String utteranceId) {
        this.bridge.drainQueue();
    }

    @Override public final void onError(String utteranceId) {
        this.bridge.onTtsFailed();
        this.bridge.drainQueue();
    }

    /**
     * The error-code variant goes to the single-argument handler, so both failure callbacks behave
     * the same.
     */
    @Override public final void onError(String utteranceId, int errorCode) {
        this.onError(utteranceId);
    }
}
