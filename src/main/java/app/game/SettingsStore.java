/*
 * Serves two roles through one untyped prefs field. Built from a Context, it wraps the
 * ccjh_game_settings SharedPreferences and stores floating panel positions, the log share, the
 * font scale and two flags; colorForCode maps colour codes to ARGB values. Built with an object
 * and a kind, it acts as a SocketCallback. Kind 0 forwards open, message, error and close events
 * to the page through CcjhBridge.runJs, and other kinds post tasks to each GameActivity listener
 * of a GameNetClient. The preference methods need the Context constructor and the notify methods
 * need the other one, because each casts prefs to its own type.
 */
package app.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.valvaria.direct.CcjhBridge;
import com.valvaria.direct.GameActivity;

public final class SettingsStore implements SocketCallback {

    /**
     * Set to 3 by the Context constructor; the notify methods treat 0 as the bridge case and every
     * other value as the net client case.
     */
    public final int kind;

    /**
     * Holds a SharedPreferences, a CcjhBridge or a GameNetClient depending on the constructor and
     * kind, and every method casts it.
     */
    public final Object prefs;

    public SettingsStore(Context c) {
        kind = 3;
        prefs = c.getApplicationContext().getSharedPreferences("ccjh_game_settings", Context.MODE_PRIVATE);
    }

    /**
     * Matching ignores case, so "hir" gives 0xffff0000. GRN and COM share one green, and null or
     * unknown codes fall back to 0xffd8c8a8.
     */
    public static int colorForCode(String code) {
        if (code == null) return 0xffd8c8a8;
        String c = code.toUpperCase();
        if ("GND".equals(c)) return 0xff000000;
        if ("BLK".equals(c)) return 0xff505050;
        if ("RED".equals(c)) return 0xffa00000;
        if ("HIR".equals(c)) return 0xffff0000;
        if ("GRN".equals(c) || "COM".equals(c)) return 0xff00a000;
        if ("HIG".equals(c)) return 0xff00ff00;
        if ("YEL".equals(c)) return 0xffdcb450;
        if ("HIY".equals(c)) return 0xffffff00;
        if ("BLU".equals(c)) return 0xff0000a0;
        if ("HIB".equals(c)) return 0xff0000ff;
        if ("MAG".equals(c)) return 0xffb400b4;
        if ("HIM".equals(c)) return 0xffff00ff;
        if ("CYN".equals(c)) return 0xff00a0a0;
        if ("HIC".equals(c)) return 0xff00ffff;
        if ("WHT".equals(c)) return 0xffa0a0a0;
        if ("HIW".equals(c)) return 0xffffffff;
        return 0xffd8c8a8;
    }

    public final void saveFloatPosition(String key, float x, float y) {
        if (key == null || key.length() == 0) return;
        String px = "float_" + key + "_x";
        String py = "float_" + key + "_y";
        // A scene save also writes the npc keys, so after it both keys hold the same position.
        if ("scene".equals(key)) {
            ((SharedPreferences) prefs).edit().putFloat(px, x).putFloat(py, y)
                    .putFloat("float_npc_x", x).putFloat("float_npc_y", y).apply();
            return;
        }
        if ("exit".equals(key)) {
            ((SharedPreferences) prefs).edit().putFloat("float_exit_x", x)
                    .putFloat("float_exit_y", y).apply();
            return;
        }
        ((SharedPreferences) prefs).edit().putFloat(px, x).putFloat(py, y).apply();
    }

    public final void saveLogShare(float share) {
        // The share is clamped to 0.18..0.62, so 0.7 is stored as 0.62, and log_share_auto is set
        // to true on every save.
        if (share < 0.18f) share = 0.18f;
        if (share > 0.62f) share = 0.62f;
        ((SharedPreferences) prefs).edit().putFloat("log_share", share)
                .putBoolean("log_share_auto", true).apply();
    }

    public final boolean isEnhanced() {
        return ((SharedPreferences) prefs).getBoolean("enhanced", false);
    }

    public final boolean isAutoReconnect() {
        // Defaults to true when never stored, unlike enhanced, which defaults to false.
        return ((SharedPreferences) prefs).getBoolean("auto_reconnect", true);
    }

    public final void clearFloatPositions() {
        SharedPreferences.Editor ed = ((SharedPreferences) prefs).edit();
        // Both coordinate keys of each listed panel are removed; keys for panels not listed here
        // are kept.
        String[] keys = {"bag", "skill", "scene", "exit", "status", "rest", "more", "npc", "hotbar"};
        for (int i = 0; i < keys.length; i++) {
            ed.remove("float_" + keys[i] + "_x").remove("float_" + keys[i] + "_y");
        }
        ed.remove("float_exit_x").remove("float_exit_y");
        ed.apply();
    }

    public final boolean hasFloatPosition(String key) {
        // True if the x key exists. For scene, an npc x key also counts, so a position stored only
        // under npc is reported for scene.
        return key != null && key.length() != 0
                && (((SharedPreferences) prefs).contains("float_" + key + "_x")
                || ("scene".equals(key) && ((SharedPreferences) prefs).contains("float_npc_x"))
                || ("exit".equals(key) && ((SharedPreferences) prefs).contains("float_exit_x")));
    }

    public final float getFloatX(String key) {
        if ("scene".equals(key)) {
            // The default -2 marks a missing scene key and triggers the npc fallback, whose own
            // default -1 means no position. E.g. with only float_npc_x = 0.3 stored, this returns
            // 0.3.
            float x = ((SharedPreferences) prefs).getFloat("float_scene_x", -2f);
            if (x < -1.5f) x = ((SharedPreferences) prefs).getFloat("float_npc_x", -1f);
            return x;
        }
        if ("exit".equals(key)) return ((SharedPreferences) prefs).getFloat("float_exit_x", -1f);
        // Returns -1 when no position was saved for the key.
        return ((SharedPreferences) prefs).getFloat("float_" + key + "_x", -1f);
    }

    public final float getFloatY(String key) {
        if ("scene".equals(key)) {
            float y = ((SharedPreferences) prefs).getFloat("float_scene_y", -2f);
            if (y < -1.5f) y = ((SharedPreferences) prefs).getFloat("float_npc_y", -1f);
            return y;
        }
        if ("exit".equals(key)) return ((SharedPreferences) prefs).getFloat("float_exit_y", -1f);
        return ((SharedPreferences) prefs).getFloat("float_" + key + "_y", -1f);
    }

    public final int getFontScale() {
        // Returns 0 when no font scale was ever stored.
        return ((SharedPreferences) prefs).getInt("font_scale", 0);
    }

    public final void notifyOpen() {
        switch (kind) {
            default:
                ((GameNetClient) prefs).loggedIn = true;
                // Each listener is cast to GameActivity and gets a GameTickTask with code 16 on
                // its handler. A failure for one listener is swallowed, so the remaining listeners
                // are still notified.
                for (ConnectionStateListener listener : ((GameNetClient) prefs).listeners) {
                    try {
                        ((GameActivity) listener).handler.post(new GameTickTask((GameActivity) listener, 16));
                    } catch (Exception e) {}
                }
                return;
            case 0:
                ((CcjhBridge) prefs).runJs("window.__ccjhNative && window.__ccjhNative.onOpen && window.__ccjhNative.onOpen()");
        }
    }

    public final void notifyMessage(String b64) {
        switch (kind) {
            default:
                String msg = "";
                // The payload is Base64 of GBK text. A message that is empty, fails to decode or
                // decodes to empty text is dropped without notifying anyone.
                if (b64.length() != 0) {
                    try {
                        msg = new String(Base64.decode(b64, Base64.DEFAULT), GameNetClient.GBK_CHARSET);
                    } catch (Exception e) {
                        msg = "";
                    }
                }
                if (msg.length() == 0) return;
                // The decoded text reaches each listener as a GameRunnableTask in mode 2.
                for (ConnectionStateListener listener : ((GameNetClient) prefs).listeners) {
                    try {
                        ((GameActivity) listener).handler.post(new GameRunnableTask((GameActivity) listener, msg, 2));
                    } catch (Exception e) {}
                }
                return;
            // The bridge case passes the Base64 string undecoded, escaped with escapeJs for the
            // single-quoted JS literal.
            case 0:
                ((CcjhBridge) prefs).runJs("window.__ccjhNative && window.__ccjhNative.onMessage && window.__ccjhNative.onMessage('"
                        + CcjhBridge.escapeJs(b64) + "')");
        }
    }

    public final void notifyError(String msg) {
        switch (kind) {
            default:
                // Error text is posted unchanged as a GameRunnableTask in mode 3.
                for (ConnectionStateListener listener : ((GameNetClient) prefs).listeners) {
                    try {
                        ((GameActivity) listener).handler.post(new GameRunnableTask((GameActivity) listener, msg, 3));
                    } catch (Exception e) {}
                }
                return;
            case 0:
                ((CcjhBridge) prefs).runJs("window.__ccjhNative && window.__ccjhNative.onError && window.__ccjhNative.onError('"
                        + CcjhBridge.escapeJs(msg) + "')");
        }
    }

    public final void notifyClose() {
        switch (kind) {
            // Clears loggedIn and posts GameTickTask code 17 to each listener, the counterpart of
            // code 16 in notifyOpen.
            default:
                ((GameNetClient) prefs).loggedIn = false;
                for (ConnectionStateListener listener : ((GameNetClient) prefs).listeners) {
                    try {
                        ((GameActivity) listener).handler.post(new GameTickTask((GameActivity) listener, 17));
                    } catch (Exception e) {}
                }
                return;
            case 0:
                ((CcjhBridge) prefs).runJs("window.__ccjhNative && window.__ccjhNative.onClose && window.__ccjhNative.onClose()");
        }
    }

    /**
     * Socket-callback constructor: prefs must be a CcjhBridge when kind is 0 and a GameNetClient
     * otherwise, to match the casts in the notify methods.
     */
    public SettingsStore(Object prefs, int kind) {
        this.kind = kind;
        this.prefs = prefs;
    }
}
