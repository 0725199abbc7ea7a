package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.util.List;

import android.os.Bundle;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The page's speech: no online voice can be fetched here (the voice hosts answer nothing, and the
 * streamed voice URLs are sources Robolectric's media player cannot open), so each line falls back to
 * the local engine, which the tests bring up as the system would.
 */
public class LauncherSpeechTest extends LauncherTestCase {
    private static final String STATUS = "window.__ccjhTtsNative && window.__ccjhTtsNative.onStatus && window.__ccjhTtsNative.onStatus(";
    private static final String PLAY = "window.__ccjhTtsNative && window.__ccjhTtsNative.onPlay && window.__ccjhTtsNative.onPlay()";
    private static final String FAIL = "window.__ccjhTtsNative && window.__ccjhTtsNative.onFail && window.__ccjhTtsNative.onFail()";

    private ShadowTextToSpeech engine() {
        return shadowOf(bridge.tts);
    }

    /** The engine starts, and from then on finishes each file it is asked to write. */
    private void engineUp() {
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        engine().simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
    }

    @Test
    public void aLineFallsBackToTheLocalEngineAndThePageHearsTheStatus() throws Exception {
        assertEquals(2, bridge.getTtsStatus());
        int m = mark();
        engineUp();
        assertEquals(List.of(STATUS + "1)"), told(STATUS, m));
        assertEquals(1, bridge.getTtsStatus());

        // at most 120 characters are spoken; the engine writes a wav, which plays at 1.35
        String line = "甲乙丙丁戊己庚辛壬癸".repeat(13);
        m = mark();
        assertEquals(1, bridge.speak("  " + line + "  "));
        await(PLAY, m);
        assertEquals(line.substring(0, 120), engine().getLastSynthesizeToFileText());
        assertEquals(1.35f, Player.lastSpeed, 0f);
        assertEquals(List.of(PLAY, STATUS + "2)"), Page.scripts.subList(m, mark()));
        assertTrue(bridge.ttsBusy);
        // the clip ends: the queue is free for the next line
        pump(() -> !bridge.ttsBusy);
        assertFalse(bridge.ttsBusy);
        assertEquals(0, bridge.speak("   "));
    }

    @Test
    public void whileALineIsSpokenOnlyTheLatestLineWaits() throws Exception {
        engineUp();
        // Robolectric's engine writes a line's text as its wav: a short line's is too small to play
        // (44 bytes or less), so the engine speaks the line itself
        bridge.speak("一");
        bridge.speak("二");
        bridge.speak("三");
        pump(() -> engine().getSpokenTextList().size() == 2);
        assertEquals(List.of("一", "三"), engine().getSpokenTextList());
    }

    @Test
    public void stoppingSpeechOrLeavingTheAppFreesSpeechForTheNextLine() throws Exception {
        engineUp();
        // a line whose wav plays; it is cut off once by stopSpeak and once by leaving the app
        String line = "甲乙丙丁戊己庚辛壬癸".repeat(3);
        int m = mark();
        bridge.speak(line);
        await(PLAY, m);
        bridge.speak("二");
        bridge.stopSpeak();
        assertTrue(engine().isStopped());
        bridge.speak("三");
        pump(() -> !engine().getSpokenTextList().isEmpty());
        assertEquals(List.of("三"), engine().getSpokenTextList());

        m = mark();
        bridge.speak(line);
        await(PLAY, m);
        controller.pause();
        controller.resume();
        bridge.speak("四");
        pump(() -> engine().getSpokenTextList().size() == 2);
        assertEquals(List.of("三", "四"), engine().getSpokenTextList());
    }

    @Test
    public void anEngineThatFailsToStartIsReportedAndEachLineFailsWithoutBlockingTheNext() throws Exception {
        int m = mark();
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(List.of(STATUS + "2)", FAIL), Page.scripts.subList(m, mark()));
        assertEquals(2, bridge.getTtsStatus());
        bridge.speak("一");
        pump(() -> told(FAIL, m).size() == 2);
        bridge.speak("二");
        pump(() -> told(FAIL, m).size() == 3);
        assertEquals(3, told(FAIL, m).size());
        assertTrue(engine().getSpokenTextList().isEmpty());
    }

    /** An engine that starts but refuses each line it is asked to speak. */
    @Implements(TextToSpeech.class)
    public static class Refusing extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            return TextToSpeech.ERROR;
        }
    }

    @Test
    @Config(shadows = Refusing.class)
    public void aLineTheEngineRefusesIsReportedAndFreesSpeechForTheNext() throws Exception {
        engineUp();
        int m = mark();
        bridge.speak("一");
        pump(() -> !told(FAIL, m).isEmpty());
        assertEquals(1, told(FAIL, m).size());
        assertFalse(bridge.ttsBusy);
    }
}
