/*
 * Runnable that carries loosely typed arguments to a later run, with mode choosing the job. Mode 0
 * sends a registration request through CcjhBridge.sendRegister and reports the reply, or a failure
 * text, to the page's onRegResult callback. Any other mode sets one view's width to a per-mille
 * share of another view's width.
 */
package app.game;

import android.view.View;
import android.view.ViewGroup;

import com.valvaria.direct.CcjhBridge;

public final class DeferredTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object arg;
    public final int value;
    public final Object extra;
    public DeferredTask(Object target, Object arg, int value, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.arg = arg;
        this.value = value;
        this.extra = extra;
    }
    @Override public final void run() {
        switch (mode) {
            default: {
                // arg is the view whose width is the base, and extra is the view to resize.
                View v = (View) arg;
                int shellWidth = v.getWidth();
                // A base width of 0 means no layout has happened yet, so the task returns without
                // changing anything.
                if (shellWidth > 0) {
                    // value is per mille: a base of 800 px with value 375 gives 300 px. The long
                    // product keeps the multiplication from overflowing int, and the result is
                    // clamped to 0..base.
                    int width = (int) ((long) shellWidth * value / 1000L);
                    if (width < 0) width = 0;
                    if (width > shellWidth) width = shellWidth;
                    View playerView = (View) extra;
                    ViewGroup.LayoutParams lp = playerView.getLayoutParams();
                    // setLayoutParams only runs on a real change, so repeated posts with the same
                    // width do not trigger a relayout.
                    if (lp != null && lp.width != width) {
                        lp.width = width;
                        playerView.setLayoutParams(lp);
                    }
                }
                return;
            }
            case 0: {
                CcjhBridge bridge = (CcjhBridge) target;
                String host = (String) arg;
                int port = value;
                String json = (String) extra;
                String out;
                try {
                    out = CcjhBridge.sendRegister(host, port, json);
                } catch (Exception ex) {
                    out = ex.getMessage() != null && ex.getMessage().length() > 0
                            ? "连接注册服务器失败：" + ex.getMessage() : "连接注册服务器失败";
                }
                // The page callback always receives a string, even when the server returns
                // nothing.
                if (out == null) out = "注册服务器无响应";
                bridge.runJs("window.__ccjhNative && window.__ccjhNative.onRegResult && window.__ccjhNative.onRegResult('"
                        + CcjhBridge.escapeJs(out) + "')");
                return;
            }
        }
    }
}
