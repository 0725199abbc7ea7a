/*
 * Process-wide client holding the server host, account state and one SocketClient. connect checks
 * the host with the bridge before opening a socket, and otherwise posts a failure to each listener
 * that is a GameActivity. disconnect marks the client stopped and advances the connection's
 * generation, so connect attempts still in progress drop their sockets. send encodes a message and
 * queues it on a single-thread executor, so messages go out one at a time in call order.
 */
package app.game;

import android.util.Base64;

import com.valvaria.direct.CcjhBridge;
import com.valvaria.direct.GameActivity;

import java.nio.charset.Charset;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GameNetClient {
    public static final GameNetClient INSTANCE = new GameNetClient();
    public static final Charset GBK_CHARSET = Charset.forName("GBK");

    public final SocketClient connection = new SocketClient();
    public final CopyOnWriteArrayList<ConnectionStateListener> listeners = new CopyOnWriteArrayList<ConnectionStateListener>();
    /**
     * One worker thread keeps sends in order and off the caller's thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public volatile String host;
    public volatile String password;
    public volatile String account;
    public volatile boolean loggedIn;
    public volatile boolean reconnecting;
    /**
     * Passed to the bridge check and to SocketClient.connect; it is not the connection.generation
     * counter that disconnect advances.
     */
    public volatile int generation;
    public final AtomicBoolean stopped = new AtomicBoolean(false);

    public GameNetClient() {
        this.host = "";
        this.password = "";
        this.account = "";
    }

    public static GameNetClient getInstance() {
        return INSTANCE;
    }

    public final void disconnect() {
        this.stopped.set(true);
        this.loggedIn = false;
        this.reconnecting = false;
        // The generation is advanced before the socket is closed, so a SocketConnectTask that
        // finishes afterwards sees a mismatch and closes its own socket.
        this.connection.generation.incrementAndGet();
        this.connection.disconnect();
    }

    public final void connect() {
        this.stopped.set(false);
        String target = this.host;
        int gen = this.generation;
        CcjhBridge bridge = CcjhBridge.instance;
        // With no bridge instance the server counts as not allowed.
        boolean allowed = bridge != null && bridge.isAllowedServer(target, gen, false);

        if (!allowed) {
            this.loggedIn = false;
            for (Object listener : this.listeners) {
                try {
                    // A listener that is not a GameActivity throws ClassCastException here and is
                    // skipped by the catch.
                    GameActivity activity = (GameActivity) listener;
                    activity.handler.post(new GameRunnableTask(activity, "server not allowed", 3));
                } catch (Exception ignored) {}
            }
            return;
        }
        // SettingsStore in mode 2 is the connection callback; SocketConnectTask calls its
        // notifyOpen, notifyError and notifyClose.
        this.connection.connect(target, gen, new SettingsStore(this, 2));
    }

    public final void send(String message) {
        if (message == null || message.length() == 0) return;
        // Text is encoded as GBK, then as NO_WRAP Base64, so it has no line breaks;
        // "hi" becomes "aGk=".
        String encoded = Base64.encodeToString(message.getBytes(GBK_CHARSET), Base64.NO_WRAP);
        RunnableTask task = new RunnableTask(this, encoded, 7);
        this.executor.execute(task);
    }
}
