package app.game;

import com.valvaria.direct.CcjhBridge;

import java.io.File;

/**
 * Mode 0 speaks text through the local TTS engine; other modes evaluate the text as JavaScript in the bridge's WebView.
 */
public final class SpeakTask implements Runnable {

  public final int mode;
  public final CcjhBridge bridge;
  public final String text;

  public SpeakTask(CcjhBridge bridge, String text, int mode) {
    this.mode = mode;
    this.bridge = bridge;
    this.text = text;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: CcjhBridge.initTts(bridge); final CcjhBridge b=bridge;
          if(b.ttsFailed){b.onTtsFailed();b.drainQueue();return;}
          // When the engine is not ready, the text is kept in pendingSpeech and the queue still drains.
          if(!b.ttsReady||b.tts==null){b.pendingSpeech=text;b.drainQueue();return;}
          // Any earlier file is removed so this synthesis writes a fresh one; a failed delete is
          // ignored.
          final String t =text; final File wf=new File(b.activity.getCacheDir(),"ccjh_local.wav"); try{if(wf.exists())wf.delete();}catch(Exception e){}
          // The listener is set before synthesis starts; a start other than SUCCESS falls back to
          // speaking the text directly.
          b.tts.setOnUtteranceProgressListener(new TtsFileListener(b, wf, t));
          int tr=b.tts.synthesizeToFile(t,null,wf,"ccjh-local"); if(tr!=android.speech.tts.TextToSpeech.SUCCESS)b.speakText(t);
          return;
      default: final CcjhBridge b2=bridge; b2.webView.evaluateJavascript(text,null); return;
    }
  }
}
