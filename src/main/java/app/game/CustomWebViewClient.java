package app.game;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvaria.direct.GameActivity;
import com.valvaria.direct.MainActivity;

/**
 * Keeps every link inside the WebView. Mode 1 is the launcher page, whose safe area is pushed
 * again once the page has loaded.
 */
public final class CustomWebViewClient extends WebViewClient {
    public final Activity activity;
    public final int mode;

    public CustomWebViewClient(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mode == 1) MainActivity.applySafeArea((MainActivity) activity);
        // mode 0 is the guide: its page takes the chosen background
        if (mode == 0) GameActivity.applyReaderTheme((GameActivity) activity, view);
    }
}
