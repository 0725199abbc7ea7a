/*
 * Runs on the UI thread after a speak-to-file attempt and decides how the text is voiced. Mode 0
 * plays the written file through a TtsPlaybackTask when it holds data; otherwise, and in every
 * other mode, the bridge speaks the text directly.
 */
package app.game;

import com.valvaria.direct.CcjhBridge;

public final class AudioFileCheckTask implements Runnable {
    public final int mode;
    public final TtsFileListener target;

    public AudioFileCheckTask(TtsFileListener target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                CcjhBridge bridge = target.bridge;
                // A file no larger than a standard 44-byte WAV header counts as empty and triggers
                // the direct-speech fallback.
                if (target.file.exists() && target.file.length() > 44) {
                    String path = target.file.getAbsolutePath();
                    TtsPlaybackTask playRun = new TtsPlaybackTask(bridge, path, target.speechScale, 0);
                    bridge.activity.runOnUiThread(playRun);
                    return;
                }

                bridge.speakText(target.text);
                return;
            }
        }
        target.bridge.speakText(target.text);
    }
}
