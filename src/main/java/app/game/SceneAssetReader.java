/*
 * Exposes readText to JavaScript so a WebView can load UTF-8 text assets under www/scene/.
 */
package app.game;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class SceneAssetReader {
    public final Context appContext;

    public SceneAssetReader(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @JavascriptInterface
    public String readText(String assetPath) {
        if (assetPath == null) return "";
        // Backslashes are normalised before the check, so a path like scene\..\x is still
        // rejected.
        String p = assetPath.replace('\\', '/');
        // only plain paths below scene/ may be read
        if (p.indexOf("..") >= 0 || !p.startsWith("scene/")) return "";
        InputStream in = null;
        try {
            in = appContext.getAssets().open("www/" + p);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
            return baos.toString("UTF-8");
        } catch (Exception e) {
            // A failed read returns the same empty string as a rejected path, so the caller cannot
            // tell the two apart.
            return "";
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }
}
