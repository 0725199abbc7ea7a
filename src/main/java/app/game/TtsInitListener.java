package app.game;

import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;

import com.valvaria.direct.CcjhBridge;

import java.util.Locale;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final CcjhBridge bridge;

    public TtsInitListener(CcjhBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onInit(int status) {
        CcjhBridge x = this.bridge;
        // Status 0 is TextToSpeech.SUCCESS. Below, -1 and -2 are LANG_MISSING_DATA and
        // LANG_NOT_SUPPORTED.
        if (status != 0
                || x.tts == null) {
            x.ttsReady = false;
            x.ttsFailed = true;
            x.notifyTtsStatus(2);
            x.onTtsFailed();
            return;
        }
        try {
            int r = x.tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
            // Device voices vary; fall back to other locales.
            if (r == -1 || r == -2)
                r = x.tts.setLanguage(Locale.CHINESE);
            if (r == -1 || r == -2)
                x.tts.setLanguage(Locale.getDefault());
            x.tts.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(
                                    AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
            x.tts.setSpeechRate(1.05f);
            x.ttsReady = true;
            x.ttsFailed = false;
            x.notifyTtsStatus(1);
            // pendingSpeech is cleared before queueSpeech, so pending text is queued only once.
            String p = x.pendingSpeech;
            if (p != null) {
                x.pendingSpeech = null;
                x.queueSpeech(p);
            }
        } catch (Exception e) {
            // An exception during setup leaves the same failed state as a bad init status.
            x.ttsReady = false;
            x.ttsFailed = true;
            x.notifyTtsStatus(2);
            x.onTtsFailed();
        }

    }
}
