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
      case 0: CcjhBridge.initTts(bridge);
          if(bridge.ttsFailed){bridge.onTtsFailed();bridge.drainQueue();return;}
          // When the engine is not ready, the text is kept in pendingSpeech and the queue still drains.
          if(!bridge.ttsReady||bridge.tts==null){bridge.pendingSpeech=text;bridge.drainQueue();return;}
          // Any earlier file is removed so this synthesis writes a fresh one; a failed delete is
          // ignored.
          final File wavFile=new File(bridge.activity.getCacheDir(),"ccjh_local.wav"); try{if(wavFile.exists())wavFile.delete();}catch(Exception e){}
          // The listener is set before synthesis starts; a start other than SUCCESS falls back to
          // speaking the text directly.
          bridge.tts.setOnUtteranceProgressListener(new TtsFileListener(bridge, wavFile, text));
          int result=bridge.tts.synthesizeToFile(text,null,wavFile,"ccjh-local"); if(result!=android.speech.tts.TextToSpeech.SUCCESS)bridge.speakText(text);
          return;
      default: bridge.webView.evaluateJavascript(text,null); return;
    }
  }
}
