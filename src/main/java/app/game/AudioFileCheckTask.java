package app.game;

import com.valvaria.direct.CcjhBridge;

import java.io.File;

/**
 * Runs on the UI thread after synthesis ends. Mode 0 plays the written file when it holds audio;
 * other modes speak the text directly.
 */
public final class AudioFileCheckTask implements Runnable {
    public final int mode;
    public final TtsFileListener target;

    public AudioFileCheckTask(TtsFileListener target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        File file;
        int mode = this.mode;
        TtsFileListener ttsFileListener = this.target;
        switch (mode) {
            case 0: {
                CcjhBridge c = ttsFileListener.bridge;
                // A file of 44 bytes or less counts as empty, and the text is spoken instead.
                if (ttsFileListener.file.exists() && ttsFileListener.file.length() > 44) {
                    file = ttsFileListener.file;
                    String path = file.getAbsolutePath();
                    TtsPlaybackTask playRun = new TtsPlaybackTask(c, path, ttsFileListener.speechScale, 0);
                    c.activity.runOnUiThread(playRun);
                    return;
                }

                c.speakText(ttsFileListener.text);
                return;
            }
        }
        ttsFileListener.bridge.speakText(ttsFileListener.text);
    }
}
