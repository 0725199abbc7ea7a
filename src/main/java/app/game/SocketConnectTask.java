/*
 * Opens one TCP connection on a background thread for a given generation of its SocketClient. It
 * connects with a 10-second timeout and turns off Nagle's algorithm, then stores the socket and
 * its stream only while that generation is still current. Next it starts a reader thread and
 * reports open to the callback. A failure is reported as an error followed by close, unless a
 * newer attempt has taken over.
 */
package app.game;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketConnectTask implements Runnable {
    public final SocketClient client;
    public final String host;
    public final int port;
    public final int generation;
    public final SettingsStore callback;

    public SocketConnectTask(SocketClient client, String host, int port, int generation, SettingsStore callback) {
        this.client = client;
        this.host = host;
        this.port = port;
        this.generation = generation;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            Socket socket = new Socket();
            // Blocks for up to 10,000 ms; a timeout raises an exception that is handled below.
            socket.connect(new InetSocketAddress(this.host, this.port), 10000);
            socket.setTcpNoDelay(true);
            SocketClient.tuneSocket(socket);

            // a newer connection attempt has superseded this one; checked and stored under the
            // lock disconnect takes, so a newer connect's disconnect closes what is stored here
            synchronized (client) {
                if (generation != client.generation.get()) {
                    try { socket.close(); } catch (IOException ignored) {}
                    return;
                }

                client.socket = socket;
                client.output = socket.getOutputStream();
            }
            // The reader starts only after the socket is stored, and gets the same generation and
            // callback.
            new Thread(new MultiTaskRunnable(client, generation, callback, 4), "ccjh-read").start();

            if (callback != null) callback.notifyOpen();
        } catch (Exception exception) {
            // A superseded attempt fails silently, so an old failure is not reported against a
            // newer connection.
            if (generation != client.generation.get()) return;
            if (callback != null) {
                // A null exception message becomes "connect failed".
                String err = exception.getMessage() == null ? "connect failed" : exception.getMessage();
                callback.notifyError(err);
                callback.notifyClose();
            }
        }
    }
}
