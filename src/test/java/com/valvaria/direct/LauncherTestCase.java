package com.valvaria.direct;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.SoundPool;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWebView;

/**
 * The launcher (MainActivity with its CcjhBridge) as its page and the outside world see it, for the
 * launcher tests. Each test starts the activity as Android does. Every script the bridge runs in the
 * page is kept in order ({@link Page}). The hosts the launcher fetches from (the lobby and the voice
 * hosts) are served on 127.0.0.1 through the JVM's proxy selector ({@link LocalHosts}): the lobby
 * serves {@link #lobbyList} when it is set; every other request fails there, at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LauncherTestCase.Page.class, LauncherTestCase.Pool.class, LauncherTestCase.Track.class,
        LauncherTestCase.Player.class, LauncherTestCase.Focus.class})
public abstract class LauncherTestCase {
    /** What lobby.example/clientlist.txt serves; null answers 503. */
    static volatile byte[] lobbyList;
    static volatile int webPort;
    private static HttpServer web;

    ActivityController<MainActivity> controller;
    MainActivity main;
    CcjhBridge bridge;

    @Before
    public final void launch() throws Exception {
        ShadowChoreographer.setPaused(true);
        Page.scripts.clear();
        Pool.plays.clear();
        Track.writes.clear();
        Focus.requests.set(0);
        Focus.held.set(0);
        Player.lastSpeed = 0f;
        lobbyList = null;
        startWeb();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        bridge = main.bridge;
        // the first frame attaches the page; the list refresh the bridge starts at once fails here and
        // falls back to the bundled list
        pump(() -> main.webView.isAttachedToWindow());
        await("ccjhOnServerList(", 0);
    }

    @After
    public final void closeWeb() {
        synchronized (LauncherTestCase.class) {
            if (web != null) web.stop(0);
            web = null;
        }
    }

    /** The named hosts go to the local web server; the rest (the game sockets) go direct. */
    private static synchronized void startWeb() throws IOException {
        web = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        web.createContext("/", ex -> {
            byte[] body = lobbyList;
            boolean lobby = "lobby.example".equals(ex.getRequestURI().getHost())
                    && "/clientlist.txt".equals(ex.getRequestURI().getPath());
            if (lobby && body != null) {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else {
                ex.sendResponseHeaders(503, -1);
            }
            ex.close();
        });
        web.start();
        webPort = web.getAddress().getPort();
        // installed once and left in place, so a fetch still running after a test stays on this machine
        if (!(ProxySelector.getDefault() instanceof LocalHosts)) {
            ProxySelector.setDefault(new LocalHosts(ProxySelector.getDefault()));
        }
    }

    /** Sends http and https for the hosts the launcher names to the local web server. */
    static final class LocalHosts extends ProxySelector {
        static final Set<String> NAMED = Set.of("lobby.example", "dict.youdao.com", "fanyi.baidu.com", "tts.baidu.com");
        final ProxySelector direct;

        LocalHosts(ProxySelector direct) { this.direct = direct; }

        @Override public List<Proxy> select(URI uri) {
            if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && NAMED.contains(uri.getHost())) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", webPort)));
            }
            return direct != null ? direct.select(uri) : List.of(Proxy.NO_PROXY);
        }

        @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) { }
    }

    /** Runs the main looper until done, in bounded steps of 25 ms. */
    static void pump(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /** The scripts run in the page from index `from` on that contain the fragment. */
    static List<String> told(String fragment, int from) {
        List<String> out = new ArrayList<>();
        for (int i = from; i < Page.scripts.size(); i++) {
            if (Page.scripts.get(i).contains(fragment)) out.add(Page.scripts.get(i));
        }
        return out;
    }

    /** Pumps until the page is told something with the fragment (after index `from`) and returns it. */
    static String await(String fragment, int from) throws InterruptedException {
        pump(() -> !told(fragment, from).isEmpty());
        List<String> found = told(fragment, from);
        if (found.isEmpty()) fail("the page was not told " + fragment + "; it was told " + Page.scripts);
        return found.get(0);
    }

    static int mark() {
        return Page.scripts.size();
    }

    /** Keeps every script run in the page, as the page would see them. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** A sound pool that, as a device does, gives each loaded asset its own id; keeps each play. */
    @Implements(SoundPool.class)
    public static class Pool extends ShadowSoundPool {
        /** Each play: sound id, left volume. */
        static final List<float[]> plays = new CopyOnWriteArrayList<>();
        private int loaded;

        @Implementation
        protected int load(AssetFileDescriptor afd, int priority) {
            return ++loaded;
        }

        @Implementation
        @Override
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
            plays.add(new float[] {soundId, left});
            return super._play(soundId, left, right, priority, loop, rate, playerId);
        }
    }

    /** Counts the audio focus the short sounds ask for (the listener form) and how much is not given back. */
    @Implements(AudioManager.class)
    public static class Focus extends ShadowAudioManager {
        static final AtomicInteger requests = new AtomicInteger(), held = new AtomicInteger();

        @Implementation
        @Override
        protected int requestAudioFocus(AudioManager.OnAudioFocusChangeListener l, int streamType, int durationHint) {
            requests.incrementAndGet();
            held.incrementAndGet();
            return super.requestAudioFocus(l, streamType, durationHint);
        }

        @Implementation
        @Override
        protected int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener l) {
            held.decrementAndGet();
            return super.abandonAudioFocus(l);
        }
    }

    /** Keeps the 16-bit samples written to each audio track. */
    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        static final List<short[]> writes = new CopyOnWriteArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            writes.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }
    }

    /** A media player that, as a device does, takes a playback speed; keeps the last one set. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        static volatile float lastSpeed;
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams p) {
            params = p;
            lastSpeed = p.getSpeed();
        }
    }
}
