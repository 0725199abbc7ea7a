/*
 * Listens to a speak-to-file request and passes the result to the UI thread. Completion schedules
 * AudioFileCheckTask mode 0, which plays the file or falls back to direct speech. Either error
 * callback schedules mode 1, which always speaks the text directly.
 */
package app.game;

import android.speech.tts.UtteranceProgressListener;

import com.valvaria.direct.CcjhBridge;

import java.io.File;

public final class TtsFileListener extends UtteranceProgressListener {
    public final float speechScale;
    public final CcjhBridge bridge;
    public final File file;
    public final String text;

    public TtsFileListener(CcjhBridge bridge, File file, String text) {
        this.bridge = bridge;
        this.file = file;
        // Fixed scale handed to TtsPlaybackTask when the file is played.
        this.speechScale = 1.35f;
        this.text = text;
    }

    @Override
    public final void onStart(String utteranceId) {
    }

    @Override
    public final void onDone(String utteranceId) {
        this.bridge.activity.runOnUiThread(new AudioFileCheckTask(this, 0));
    }

    @Override
    public final void onError(String utteranceId) {
        this.bridge.activity.runOnUiThread(new AudioFileCheckTask(this, 1));
    }

    @Override
    public final void onError(String utteranceId, int errorCode) {
        this.onError(utteranceId);
    }
}
