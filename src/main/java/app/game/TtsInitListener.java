/*
 * Completes text-to-speech setup when the engine reports it has started. On failure, whether
 * reported or thrown during setup, the bridge is marked failed, status 2 is sent and onTtsFailed
 * runs. On success it picks a language and sets media speech audio and a 1.05 rate. It then marks
 * the bridge ready with status 1 and speaks any text that was stored before the engine was ready.
 */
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
        // A missing engine object is treated like a failed start.
        if (status != TextToSpeech.SUCCESS
                || bridge.tts == null) {
            bridge.ttsReady = false;
            bridge.ttsFailed = true;
            bridge.notifyTtsStatus(2);
            bridge.onTtsFailed();
            return;
        }
        try {
            // Simplified Chinese is tried first, then generic Chinese, then the device default;
            // the default's result is not checked.
            int r = bridge.tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
            // Device voices vary; fall back to other locales.
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
                r = bridge.tts.setLanguage(Locale.CHINESE);
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
                bridge.tts.setLanguage(Locale.getDefault());
            bridge.tts.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(
                                    AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
            bridge.tts.setSpeechRate(1.05f);
            bridge.ttsReady = true;
            bridge.ttsFailed = false;
            bridge.notifyTtsStatus(1);
            // pendingSpeech is cleared before queueSpeech, so pending text is queued only once.
            String pending = bridge.pendingSpeech;
            if (pending != null) {
                bridge.pendingSpeech = null;
                bridge.queueSpeech(pending);
            }
        } catch (Exception e) {
            bridge.ttsReady = false;
            bridge.ttsFailed = true;
            bridge.notifyTtsStatus(2);
            bridge.onTtsFailed();
        }

    }
}
