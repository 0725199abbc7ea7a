/*
 * Runnable with two modes, chosen by which constructor builds it. Mode 0 copies the login fields
 * into the shared GameNetClient instance and starts GameActivity with them as extras. Mode 1 loads
 * a map into the activity's PcMapEngine, falls back first to a guessed area map and then to a
 * fixed map, and posts the outcome as a GameStep to the activity's handler. In mode 1, host
 * carries the map name and user carries the hint for guessing the area.
 */
package app.game;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.valvaria.direct.CcjhBridge;
import com.valvaria.direct.GameActivity;

// 两种任务：0 记下登录信息后切换到游戏界面；其它 加载地图（失败时尝试备用地图），结果回投到界面线程
public final class LaunchTask implements Runnable {
    public final int mode;
    public final Object target;
    public final String host;
    public final int port;
    public final String user;
    public final String pass;

    /**
     * Mode 0 constructor; target must be a CcjhBridge.
     */
    public LaunchTask(final CcjhBridge target, final String host, final int port,
                      final String user, final String pass) {
        this.mode = 0;
        this.target = target;
        this.host = host;
        this.port = port;
        this.user = user;
        this.pass = pass;
    }

    @Override
    public void run() {
        switch (mode) {
        case 0: {
            final GameNetClient client = GameNetClient.INSTANCE;
            // Null fields become empty strings for the client, and host is also trimmed. The
            // intent extras get host untrimmed and possibly null, while user and pass get the same
            // empty-string defaults.
            client.host = (host == null) ? "" : host.trim();
            client.generation = port;
            client.account = (user == null) ? "" : user;
            client.password = (pass == null) ? "" : pass;
            final CcjhBridge bridge = (CcjhBridge) target;
            final Intent i = new Intent(bridge.activity, GameActivity.class);
            i.putExtra("host", host);
            i.putExtra("port", port);
            i.putExtra("user", (user == null) ? "" : user);
            i.putExtra("pass", (pass == null) ? "" : pass);
            bridge.activity.startActivity(i);
            break;
        }
        default: {
            final PcMapEngine engine = ((GameActivity) target).mapEngine;
            final String mapName = host;
            final String hint = user;
            boolean loaded;
            // Holding the engine's lock keeps the load and both fallbacks together as one step
            // against other code that locks the same engine.
            synchronized (engine) {
                final boolean ok = engine.loadMap(mapName);
                loaded = true;
                if (!ok) {
                    Bitmap current;
                    // 内存不足且当前地图仍可用时保留当前地图
                    if (engine.allocFailed && (current = engine.mapBitmap) != null && !current.isRecycled()) {
                        Log.w("PcMapEngine", "keep current map, oom on " + mapName);
                        loaded = false;
                    } else {
                        final String fallback = PcMapEngine.guessAreaName(mapName, hint);
                        if (fallback.length() > 0 && engine.loadMap(fallback)) {
                            // After a successful fallback load, the file entries are removed.
                            engine.removeFileEntries();
                            Log.i("PcMapEngine", "fallback map " + mapName + " -> " + fallback);
                        } else if (engine.loadMap("无人岛")) {
                            engine.removeFileEntries();
                            Log.i("PcMapEngine", "fallback map " + mapName + " -> wild");
                        } else {
                            loaded = false;
                        }
                    }
                }
            }
            ((GameActivity) target).handler.post(new GameStep(this, loaded, 0));
            break;
        }
        }
    }

    /**
     * Mode 1 constructor; its argument order differs from mode 0, with user coming before port.
     */
    public LaunchTask(final GameActivity target, final String host, final String user,
                      final int port, final String pass) {
        this.mode = 1;
        this.target = target;
        this.host = host;
        this.user = user;
        this.port = port;
        this.pass = pass;
    }
}
