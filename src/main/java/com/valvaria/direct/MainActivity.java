/*
 * Hosts a WebView that loads a local HTML page from the app's assets, exposes two native objects
 * to its JavaScript, and tells the page how far system bars overlap it. onCreate styles the
 * window, configures the WebView, registers the JavaScript interfaces and layout listeners, and
 * loads the page last. The lifecycle methods share the bridge's sfxMuted flag and sound pool:
 * pause and stop mute and pause audio, resume undoes this, and destroy tears down the bridge,
 * connection and WebView in that order. applySafeArea keeps the last insets sent on the bridge and
 * runs page script only when they change.
 */
package com.valvaria.direct;

import app.game.DisplayCutoutHelper;
import app.game.BridgeTask;
import app.game.GameTask;
import app.game.WindowInsetsHandler;
import app.game.SceneAssetReader;
import app.game.SocketClient;
import app.game.CustomWebViewClient;
import app.game.MainLayoutListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MainActivity extends Activity {

    public WebView webView;
    public SocketClient gameConnection;
    /**
     * Besides native calls, this object stores the last safe-area values pushed to the page and
     * owns the sound pool and mute flag used by the lifecycle methods.
     */
    public CcjhBridge bridge;
    public static final int DEFAULT_ZERO = 0;

/**
 * 核心布局处理
 * 分别检测底部导航栏高度与顶部状态栏高度
 * 通过 WebView 与可视区域的高度差定位 WebView 可视区域
 * 转换像素比并下发 H5 页面进行安全区布局调整
 */
    public static void applySafeArea(MainActivity activity) {
        // Returns early if called before onCreate has assigned the bridge and WebView.
        if (activity.bridge == null || activity.webView == null) return;
        Rect rContent = new Rect();
        activity.webView.getWindowVisibleDisplayFrame(rContent);
        int[] wpos = new int[2];
        activity.webView.getLocationOnScreen(wpos);
        int selfH = activity.webView.getHeight();
        // Bottom is how far the WebView extends below the visible frame, and top is how far the
        // frame starts below the WebView. For example, a WebView at y=0 with height 2400 and a
        // frame from 72 to 2337 gives bottom 63 and top 72.
        int bottom = Math.max(0, wpos[1] + selfH - rContent.bottom);
        int top = Math.max(0, rContent.top - wpos[1]);

        // 超出合理范围的值视为无效
        if (bottom > 96) bottom = 0;
        if (top > 80) top = 0;

        // Dividing by a density below 0.5 would inflate the dp values, so it is replaced with 1.
        float density = activity.bridge.activity.getResources().getDisplayMetrics().density;
        if (density < 0.5f) density = 1.0f;
        // The third value passed to the page is always 0, and left copies it.
        int right = DEFAULT_ZERO;
        // Continuing the example at density 2.625, top 72 becomes round(27.43)=27 dp and bottom 63
        // becomes 24 dp.
        int topDp = Math.round(top / density);
        int bottomDp = Math.round(bottom / density);
        int left = right;
        topDp = Math.max(0, topDp);
        bottomDp = Math.max(0, bottomDp);
        left = Math.max(0, left);
        // Layout callbacks can call this often, so script runs only when a value differs from the
        // stored one. The guard in the script skips the call if the page has not defined the
        // function yet.
        if (topDp != activity.bridge.safeTop || bottomDp != activity.bridge.safeBottom
                || right != activity.bridge.safeRight || left != activity.bridge.safeLeft) {
            activity.bridge.safeTop = topDp;
            activity.bridge.safeBottom = bottomDp;
            activity.bridge.safeRight = right;
            activity.bridge.safeLeft = left;
            activity.bridge.runJs("window.CcjhApplySafe && window.CcjhApplySafe("
                    + topDp + "," + bottomDp + "," + right + "," + left + ")");
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Window win = getWindow();
        int sdk = android.os.Build.VERSION.SDK_INT;

        // Required for the status and navigation bar colors below to take effect.
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        win.setStatusBarColor(Color.parseColor("#1C100C"));
        win.setNavigationBarColor(Color.parseColor("#1C100C"));

        // Cutout mode is only set from API 28.
        if (sdk >= 28) {
            WindowManager.LayoutParams lp = win.getAttributes();
            DisplayCutoutHelper.setCutoutMode(lp);
            win.setAttributes(lp);
        }

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);


        gameConnection = new SocketClient();
        // Created before the WebView settings and clients so it can be registered as a JavaScript
        // interface below.
        bridge = new CcjhBridge(this, webView, gameConnection, "", DEFAULT_ZERO);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Allow autoplay of audio without user gesture
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);


        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebViewClient(new CustomWebViewClient(this, 1));

        webView.setWebChromeClient(new WebChromeClient());

        webView.addJavascriptInterface(bridge, "CcjhNative");

        SceneAssetReader sceneAssetReader = new SceneAssetReader(this);
        webView.addJavascriptInterface(sceneAssetReader, "CcjhScene");

        View contentView = findViewById(android.R.id.content);
        // Inset and layout listeners are attached only when both views were found. The posted task
        // runs on the UI thread after onCreate returns.
        if (contentView != null && webView != null) {
            webView.setOnApplyWindowInsetsListener(new WindowInsetsHandler(this, 1));
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new MainLayoutListener(this));
            webView.post(new GameTask(this, 11));
        }

        // Loaded after both interfaces are registered, because interfaces added with
        // addJavascriptInterface only become visible to JavaScript on the next page load.
        webView.loadUrl("file:///android_asset/www/index.html");
    }

    @Override
    public final void onDestroy() {
        // Audio is paused before the bridge shuts down. The connection's generation counter is
        // bumped before disconnecting, and the WebView is destroyed last.
        if (bridge != null) {
            bridge.pauseAll();
            bridge.shutdown();
        }
        if (gameConnection != null) {
            gameConnection.generation.incrementAndGet();
            gameConnection.disconnect();
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        if (bridge != null) {
            // Exceptions from posting are swallowed so the WebView pause and super.onPause still
            // run.
            bridge.sfxMuted = true;
            bridge.pauseAll();
            try {
                // This local variable shadows the field and reads the WebView held by the bridge.
                View webView = bridge.webView;
                if (webView != null) {
                    webView.post(new BridgeTask(bridge, 0));
                }
            } catch (Exception ignored) {}
        }
        if (webView != null) {
            try { webView.onPause(); } catch (Exception ignored) {}
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        // Reverses onPause. autoResume restarts sound pool streams that were paused with
        // autoPause.
        super.onResume();
        if (webView != null) {
            try { webView.onResume(); } catch (Exception ignored) {}
        }
        if (bridge != null) {
            bridge.sfxMuted = false;
            try {
                SoundPool sp = bridge.soundPool;
                if (sp != null) sp.autoResume();
            } catch (Exception ignored) {}
            try {
                View webView = bridge.webView;
                if (webView != null) {
                    webView.post(new BridgeTask(bridge, 1));
                }
            } catch (Exception ignored) {}
            bridge.activity.runOnUiThread(new BridgeTask(bridge, 10));
        }
    }

    @Override
    public final void onStop() {
        // Repeats the onPause steps, so audio is muted and paused even when stop follows pause.
        if (bridge != null) {
            bridge.sfxMuted = true;
            bridge.pauseAll();
            try {
                View webView = bridge.webView;
                if (webView != null) {
                    webView.post(new BridgeTask(bridge, 0));
                }
            } catch (Exception ignored) {}
        }
        super.onStop();
    }

    @Override
    public final void onBackPressed() {
        // Back steps through the WebView's history before falling through to closing the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
