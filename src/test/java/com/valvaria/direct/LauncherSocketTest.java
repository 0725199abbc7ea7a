/*
 * Tests the page's game socket and its account registration against local servers. The test calls
 * the bridge's connection and the registration task directly, without going through the checked
 * entry points. Before each step a test takes the size of the page's script log with mark. It then
 * waits with await for a script containing an expected fragment after that index. Game lines
 * travel as base64 of GBK bytes in both directions. Registration runs on its own thread and ends
 * in one onRegResult call.
 */
package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.game.DeferredTask;
import app.game.SettingsStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.GameServer;
import stubs.RegisterServer;

/**
 * The page's own socket and its registration, opened right behind the allow-list check (which an
 * unsigned build cannot pass): what connectGame and registerAccount run once the check passes.
 */
public class LauncherSocketTest extends LauncherTestCase {
    /**
     * Encodes every line the test sends to the page socket and decodes every line it gets back.
     */
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * Every event script the bridge runs begins with this guard, so expected scripts are built
     * from it.
     */
    private static final String NATIVE = "window.__ccjhNative && window.__ccjhNative.";
    private GameServer game;
    private RegisterServer register;

    @Before
    public void startServers() throws Exception {
        // Port 0 takes any free port, read back with getPort when connecting.
        game = GameServer.start(0);
        register = RegisterServer.start(0);
    }

    @After
    public void stopServers() {
        // The page socket is closed before the servers, so the next test starts with no connection
        // open.
        bridge.closeGame();
        game.close();
        register.close();
    }

    /** What the page hands sendGame: base64 of GBK bytes. */
    private static String b64(String line) {
        // For example, "a" becomes "YQ==", since its GBK byte is 0x61.
        return Base64.getEncoder().encodeToString(line.getBytes(GBK));
    }

    /** As connectGame once the check passes. */
    private void connectPage() throws Exception {
        int m = mark();
        bridge.gameConnection.connect("127.0.0.1", game.getPort(), new SettingsStore(bridge, 0));
        assertEquals(NATIVE + "onOpen && window.__ccjhNative.onOpen()", await(".onOpen()", m));
    }

    /** As registerAccount once the check passes; returns what the page is told. */
    private String register(int port, String json) throws Exception {
        int m = mark();
        new Thread(new DeferredTask(bridge, "127.0.0.1", port, json, 0), "ccjh-reg").start();
        String result = await(".onRegResult('", m);
        // The offset 14 is the length of ".onRegResult('", and the final 2 drops "')". A script
        // ending in ".onRegResult('ok')" yields "ok".
        return result.substring(result.indexOf(".onRegResult('") + 14, result.length() - 2);
    }

    @Test
    public void pageSocketOpensCarriesALineEachWayAndClosesWhenTheServerDoes() throws Exception {
        connectPage();
        int m = mark();
        bridge.sendGame(b64("login 127.0.0.1 WG3.0 secret pagetester\n\t"));
        String message = await(".onMessage('", m);
        // The offset 12 is the length of ".onMessage('", the same slicing that register uses.
        String payload = message.substring(message.indexOf(".onMessage('") + 12, message.length() - 2);
        String text = new String(Base64.getDecoder().decode(payload), GBK);
        assertTrue(text, text.startsWith("@login ok=1 id="));
        assertTrue(text, text.contains(" name=pagetester\t"));
        assertTrue(text.endsWith("\t"));

        // quit makes the stand-in close the socket
        bridge.sendGame(b64("quit\n\t"));
        await(".onClose()", m);
        // Counting from the same mark, a close by the server produces exactly one onClose and no
        // onError.
        assertEquals(List.of(NATIVE + "onClose && window.__ccjhNative.onClose()"), told(".onClose()", m));
        assertTrue(told(".onError(", m).isEmpty());
    }

    @Test
    public void pageSocketEndsQuietlyOnCloseGameAndWithAnErrorWhenItCannotConnect() throws Exception {
        connectPage();
        int m = mark();
        bridge.closeGame();
        // closeGame drops the socket at once, so the sendGame call below has nothing to write to.
        assertNull(bridge.gameConnection.socket);
        bridge.sendGame(b64("login 127.0.0.1 WG3.0 secret pagetester\n\t"));
        // the reader ends on the closed socket; the page shows 已断开 itself: no event follows closeGame
        pump(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ccjh-read")));
        // A further 100 ms of looper time lets any event already posted run before the log is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(told(NATIVE, m).isEmpty());

        // Binding and then closing leaves a loopback port with no listener, so the connect below
        // is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        bridge.gameConnection.connect("127.0.0.1", closed.getLocalPort(), new SettingsStore(bridge, 0));
        await(".onClose()", m);
        List<String> events = told(NATIVE, m);
        // A failed connect produces exactly two events: onError with a message, then onClose.
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith(NATIVE + "onError && window.__ccjhNative.onError('"));
        assertEquals(NATIVE + "onClose && window.__ccjhNative.onClose()", events.get(1));
    }

    @Test
    public void registrationReachesTheRegisterServerAndItsReplyReachesThePage() throws Exception {
        assertEquals("注册成功：帐号「newbie」（女性）已经建立，欢迎加入！", register(register.getPort(),
                "{\"name\":\"newbie\",\"pass\":\"pw\",\"sex\":\"女性\",\"email\":\"a@b.c\"}"));
        // an empty name leaves its place empty: the password is not taken for it
        assertEquals("注册失败：请填写帐号。", register(register.getPort(), "{\"name\":\"\",\"pass\":\"x\"}"));
    }

    @Test
    public void registrationSendsUtf16AndReadsUtf16OrGbkRepliesAndReportsAFailedConnection() throws Exception {
        // the request: UTF-16LE with no BOM; another sex is 男性, a missing stat is 21
        AtomicReference<String> request = new AtomicReference<>();
        assertEquals("account made", register(replyOnce("account made".getBytes("UTF-16LE"), request),
                "{\"name\":\"a\",\"pass\":\"b\",\"sex\":\"?\",\"dex\":30}"));
        // The sex "?" is written as 男性, and the absent email leaves an empty field between two
        // spaces. The three missing stats are 21 each, and dex takes the fourth stat place.
        assertEquals("register a b 男性  21 21 21 30", request.get());
        assertEquals("注册成功", register(replyOnce("注册成功".getBytes(GBK), request), "{}"));
        // A server that closes without writing anything produces the no-response text.
        assertEquals("注册服务器无响应", register(replyOnce(new byte[0], request), "{}"));

        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        assertTrue(register(closed.getLocalPort(), "{}").startsWith("连接注册服务器失败："));
    }

    /** A register server for one request: keeps it (UTF-16LE) and answers the bytes, then closes. */
    private static int replyOnce(byte[] reply, AtomicReference<String> request) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // The resources close in reverse order once the reply is written. The client then sees
            // end of stream, and the server accepts only one connection.
            try (server; Socket s = server.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                byte[] buf = new byte[4096];
                // Takes a single read of up to 4096 bytes. A read of -1 at end of stream is
                // clamped to 0, giving an empty request.
                int n = in.read(buf);
                request.set(new String(Arrays.copyOf(buf, Math.max(n, 0)), "UTF-16LE"));
                out.write(reply);
            } catch (Exception ignored) {
            }
        }, "test-register");
        // As a daemon, a server that is never connected to does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        // The port is returned before accept, which is fine because the socket is already bound
        // and listening.
        return server.getLocalPort();
    }
}
