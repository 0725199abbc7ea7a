// A stand-in for the game's register server, not the real server: a plain program that lets the client run.
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the game's register server, not the real one: a small plain server that lets the
 * client's register code run. On each connection it reads one chunk, the client's {@code register
 * <name> <pass> <男性|女性> <email> <str> <con> <int> <dex>} in UTF-16LE (no BOM, no terminator),
 * checks that the name and password are there and the name is not taken yet, answers in UTF-8
 * text whether the account was made or why not, and closes the connection. The accounts it made
 * are kept in memory for as long as it runs.
 *
 * <p>Alone: {@code java stubs/RegisterServer.java <port>}. In-process: {@link #start(int)}, then
 * {@link #getPort()} and {@link #close()}.
 */
public final class RegisterServer implements Closeable {
    final ServerSocket server;
    final Thread acceptThread;
    final Set<String> accounts = ConcurrentHashMap.newKeySet();

    /** Starts the server on 127.0.0.1 at the port (0 = any free port) and returns it running. */
    public static RegisterServer start(int port) throws IOException {
        return new RegisterServer(port);
    }

    RegisterServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(this::acceptLoop, "stub-register-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() { return server.getLocalPort(); }

    @Override public void close() {
        try { server.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws Exception {
        RegisterServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 7002);
        System.out.println("stand-in register server on 127.0.0.1:" + s.getPort());
        s.acceptThread.join();
    }

    void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "stub-register-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket socket) {
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            socket.setSoTimeout(5000);
            byte[] buf = new byte[4096];
            int n = in.read(buf);
            String request = n > 0 ? new String(Arrays.copyOf(buf, n), StandardCharsets.UTF_16LE).trim() : "";
            out.write(answer(request).getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ignored) {
        }
    }

    /** Checks one request and, when it is good, makes the account. */
    String answer(String request) {
        // the fields by their places: an empty one leaves two spaces side by side
        String[] fields = request.split(" ", -1);
        if (!fields[0].equals("register")) return "注册失败：无法识别的请求。";
        String name = fields.length > 1 ? fields[1] : "", pass = fields.length > 2 ? fields[2] : "";
        if (name.isEmpty()) return "注册失败：请填写帐号。";
        if (pass.isEmpty()) return "注册失败：请填写密码。";
        if (!accounts.add(name)) return "注册失败：帐号「" + name + "」已经有人用了。";
        return "注册成功：帐号「" + name + "」" + (fields.length > 3 ? "（" + fields[3] + "）" : "") + "已经建立，欢迎加入！";
    }
}
