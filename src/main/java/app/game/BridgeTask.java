/*
 * Carries out one bridge action, picked by the mode fixed at construction. The actions are: tell
 * page scripts the app was hidden or shown; close the page socket and shut everything down; start
 * TTS; play a beep; run a repeating keep-online tick; open speech settings; stop all speech. Many
 * steps catch and drop their own exceptions, so one failing call does not skip the calls after it.
 * Mode 7 reposts itself on the bridge's main handler and hands mode 10 to the UI thread on each
 * pass.
 */
package app.game;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.valvaria.direct.CcjhBridge;

public final class BridgeTask implements Runnable {
  private final int mode;
  private final CcjhBridge bridge;

  public BridgeTask(CcjhBridge bridge, int mode) { this.mode = mode; this.bridge = bridge; }
  @Override public void run() { switch (mode) {
      case 0:
    // Each page hook is checked for existence and wrapped in its own try, so a page lacking one
    // hook still gets the others.
    try { bridge.webView.evaluateJavascript("(function(){try{if(window.CcjhMusic&&CcjhMusic.onAppHidden)CcjhMusic.onAppHidden();if(window.CcjhSfx&&CcjhSfx.onAppHidden)CcjhSfx.onAppHidden();if(window.ccjhOnAppPause)ccjhOnAppPause();}catch(e){}})();", null); }
    catch (Exception ignored) { }
    break;
      case 1:
    try { bridge.webView.evaluateJavascript("(function(){try{if(window.CcjhMusic&&CcjhMusic.onAppVisible)CcjhMusic.onAppVisible();if(window.CcjhSfx&&CcjhSfx.onAppVisible)CcjhSfx.onAppVisible();if(window.ccjhOnAppResume)ccjhOnAppResume();}catch(e){}})();", null); }
    catch (Exception ignored) { }
    break;
      case 2:
    try {
        WebView w = bridge.webView;
        // The socket is closed only while readyState is 0 or 1, meaning connecting or open; audio
        // is silenced before the bridge pauses and shuts down below.
        if (w != null) w.evaluateJavascript("(function(){try{if(window.socket&&socket.readyState<=1)socket.close();}catch(e){}try{if(window.CcjhMusic&&CcjhMusic.silence)CcjhMusic.silence();if(window.CcjhSfx&&CcjhSfx.onAppHidden)CcjhSfx.onAppHidden();}catch(e2){}})();", null);
    } catch (Exception ignored) { }
    try { bridge.pauseAll(); } catch (Exception ignored) { }
    try { bridge.shutdown(); } catch (Exception ignored) { }
    // If finishing the whole task stack throws, it falls back to finishing just this activity.
    try { bridge.activity.finishAffinity(); } catch (Exception e) { try { bridge.activity.finish(); } catch (Exception ignored2) { } }
    // A mode-0 GameTask wrapping this task is posted to the main looper 450 ms after shutdown.
    try { new Handler(Looper.getMainLooper()).postDelayed(new GameTask(this, 0), 450L); } catch (Exception ignored) { }
    break;
      case 3:
    bridge.getClass();
    break;
      case 4:
    CcjhBridge.initTts(bridge);
    break;
      case 5:
    try {
      AudioManager am = (AudioManager) bridge.activity.getSystemService(Context.AUDIO_SERVICE);
      if (am != null) am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
      // short 880 Hz beep, faded in and out over the first and last eighth
      int sr = 22050, freq = 880, ms = 180;
      // This gives 22050 * 180 / 1000 = 3969 samples, and the fade length is 3969 / 8 = 496
      // samples.
      int pcmLen = sr * ms / 1000;
      int pcmFade = pcmLen / 8;
      short[] pcm = new short[pcmLen];
      for (int i = 0; i < pcmLen; i++) {
        double t = (double) i / sr;
        double env = 1;
        if (i < pcmFade) env = (double) i / Math.max(1, pcmFade);
        else if (i > pcmLen - pcmFade) env = (double) (pcmLen - i) / Math.max(1, pcmFade);
        // A peak of 12000 keeps every sample well inside the signed 16-bit range.
        pcm[i] = (short) (Math.sin(2.0 * Math.PI * freq * t) * 12000.0 * env);
      }
      // The buffer is at least 7938 bytes, two per sample, because MODE_STATIC plays one buffer
      // that is written whole before play.
      int buf = Math.max(AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), pcm.length * 2);
      AudioTrack track = new AudioTrack(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(), new AudioFormat.Builder().setSampleRate(sr).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(), buf, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
      track.write(pcm, 0, pcm.length);
      track.play();
      // This blocks whichever thread runs it for 280 ms, so the beep ends before stop and release.
      Thread.sleep(ms + 100L);
      try { track.stop(); } catch (Exception ignored) { }
      track.release();
      if (am != null) am.abandonAudioFocus(null);
    } catch (Exception ignored) { }
    break;
      case 6:
    bridge.loadSounds();
    CcjhBridge.initTts(bridge);
    break;
      case 7:
    // The keep-online work of mode 10 is handed to the UI thread.
    bridge.activity.runOnUiThread(new BridgeTask(bridge, 10));
    // Reposting itself makes the tick repeat every 90 s until this callback is removed from
    // mainHandler.
    bridge.mainHandler.postDelayed(this, 90000L);
    break;
      case 8:
    try {
      // The TTS settings screen is tried first; if starting it throws, the engine's data-install
      // screen is tried, and a second failure is ignored.
      Intent settings = new Intent(); settings.setAction("com.android.settings.TTS_SETTINGS"); settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); bridge.activity.startActivity(settings);
    } catch (Exception e) {
      try { Intent inst = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"); inst.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); bridge.activity.startActivity(inst);
      } catch (Exception ignored) { }
    }
    break;
      case 9:
    bridge.pendingSpeech = null;
    bridge.deferredSpeech = null;
    // queuedSpeech and ttsBusy are cleared under queueLock: a stopped line never reports its end.
    synchronized (bridge.queueLock) { bridge.queuedSpeech = null; bridge.ttsBusy = false; }
    bridge.releaseMediaPlayer();
    try { TextToSpeech tts = bridge.tts; if (tts != null) tts.stop(); } catch (Exception ignored) { }
    break;
      case 10:
    try {
      // The wake lock is created once and is not reference counted, so repeated acquires never
      // stack. Each acquire lasts 8 s, and the next tick renews it.
      if (bridge.wakeLock == null) { PowerManager pm = (PowerManager) bridge.activity.getSystemService(Context.POWER_SERVICE); if (pm != null) { bridge.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ccjh:keepOnline"); bridge.wakeLock.setReferenceCounted(false); } }
      if (bridge.wakeLock != null) bridge.wakeLock.acquire(8000L);
    } catch (Exception ignored) { }
    bridge.runJs("window.ccjhKeepOnlineTick && window.ccjhKeepOnlineTick()");
    break;
      case 11:
    bridge.syncPoint();
    break;
      default:
    bridge.syncPoint();
    break;
    } }
}
