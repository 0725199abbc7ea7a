package app.game;

import android.app.Activity;

import com.valvaria.direct.CcjhBridge;

import java.net.URLEncoder;

public final class TextFetcher implements Runnable {
	  public final CcjhBridge bridge;
	  public final String text;
	  public final boolean extended;
	  public final float speed;
	  /**
	   * extended is always true here, so buildTtsUrls is given speed 9.
	   */
	  public TextFetcher(CcjhBridge bridge, String text, float speed) { this.bridge = bridge; this.text = text; this.extended = true; this.speed = speed; }
	  @Override public final void run() {
	    String encoded = "";
	    String firstEncoded = "";
	    try { firstEncoded = URLEncoder.encode(text, "UTF-8"); } catch (Exception ignored) {}
	    byte[] data = null;
	    if (firstEncoded.length() != 0) {
	      // Only the first six URLs are tried, 20000 ms each, stopping at the first valid
	      // response.
	      String[] urls = CcjhBridge.buildTtsUrls(firstEncoded, extended ? 9 : 6);
	      for (int i = 0; i < 6; i++) {
	        byte[] candidate = CcjhBridge.httpGet(urls[i], 20000, true);
	        if (CcjhBridge.looksLikeAudio(candidate)) { data = candidate; break; }
	      }
	    }
	    Activity activity = bridge.activity;
	    // Results reach the UI thread: valid data goes to TtsPlaybackTask; otherwise the URL list goes
	    // to RunnableTask kind 0, or GameTask kind 1 if encoding yields nothing.
	    if (data != null) {
	      activity.runOnUiThread(new TtsPlaybackTask(bridge, data, speed, 1));
	    } else {
	      try { encoded = URLEncoder.encode(text, "UTF-8"); } catch (Exception ignored) {}
	      if (encoded.length() == 0) { activity.runOnUiThread(new GameTask(this, 1)); return; }
	      String[] urls = CcjhBridge.buildTtsUrls(encoded, extended ? 9 : 6);
	      activity.runOnUiThread(new RunnableTask(this, urls, 0));
	    }
	  }
}
