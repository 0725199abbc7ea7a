package com.valvaria.direct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import app.game.GameTask;
import app.game.SceneAssetReader;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The launcher page's calls into CcjhNative and CcjhScene, as MainActivity registers them. */
public class LauncherBridgeTest extends LauncherTestCase {
    /**
     * The prefix of every server-list push; the full script appends the JSON list and a source tag
     * of 'local', 'web' or 'official'.
     */
    private static final String LIST = "window.ccjhOnServerList && window.ccjhOnServerList(";

    /**
     * The file where a fetched lobby list is saved as the raw bytes the lobby served.
     */
    private File official() {
        return new File(main.getFilesDir(), "clientlist.official");
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void serverListIsTheBundledOneThenTheSavedOfficialOneAndARefreshSavesWhatTheLobbyServes() throws Exception {
        // at start the lobby does not answer: the bundled list is shown
        String bundled = "[{\"host\":\"127.0.0.1\",\"port\":7001,\"reg\":7002,\"name\":\"本机测试服\"}]";
        assertEquals(LIST + bundled + ",'local')", told(LIST, 0).get(0));
        assertEquals(bundled, bridge.getServerList());
        assertEquals(0, bridge.hasOfficialServerList());

        // A lobby line holds host:gamePort:regPort:name in GBK, so this one becomes a single entry
        // with port 7101 and reg 7102.
        byte[] served = "s1.lobby.example:7101:7102:一区\n".getBytes("GBK");
        lobbyList = served;
        int m = mark();
        bridge.refreshServerList();
        String web = "[{\"host\":\"s1.lobby.example\",\"port\":7101,\"reg\":7102,\"name\":\"一区\"}]";
        assertEquals(LIST + web + ",'web')", await(LIST, m));
        // The saved copy is byte for byte what the lobby sent, not the JSON built from it.
        assertArrayEquals(served, Files.readAllBytes(official().toPath()));
        assertEquals(web, bridge.getServerList());
        assertEquals(1, bridge.hasOfficialServerList());

        // the lobby fails again: the saved list is shown
        lobbyList = null;
        m = mark();
        bridge.refreshServerList();
        // With the lobby failing and a saved copy on disk, the page gets that copy tagged
        // 'official' instead of the bundled list.
        assertEquals(LIST + web + ",'official')", await(LIST, m));
    }

    @Test
    public void aFetchedListKeepsItsWellFormedLinesAndAPageThatIsNoListIsNeitherSavedNorShown() throws Exception {
        // Only the last line survives: the comment, the blank line, the line without colons, the
        // empty host and port 70000 (beyond 65535) are all dropped.
        lobbyList = ("# host:gamePort:regPort:name\r\n\r\nno fields\nnoport::7102:x\nfar:70000:7102:x\n"
                + "s2.lobby.example:7201:7202:名:二区\r\n").getBytes("GBK");
        int m = mark();
        bridge.refreshServerList();
        // Fields after the third colon stay in the name, so "名:二区" keeps its colon.
        String kept = "[{\"host\":\"s2.lobby.example\",\"port\":7201,\"reg\":7202,\"name\":\"名:二区\"}]";
        assertEquals(LIST + kept + ",'web')", await(LIST, m));

        // a portal's login page: the saved list stays and is shown
        lobbyList = "<!DOCTYPE html><html><body>login: here</body></html>".getBytes("UTF-8");
        m = mark();
        bridge.refreshServerList();
        // A page with no well-formed line replaces nothing: the earlier saved list is shown again,
        // tagged 'official'.
        assertEquals(LIST + kept + ",'official')", await(LIST, m));
        assertEquals(1, new JSONArray(bridge.getServerList()).length());
        assertTrue(new String(Files.readAllBytes(official().toPath()), "GBK").contains("s2.lobby.example"));
    }

    @Test
    public void everyGatedCallIsRefusedAndThePageToldWhyOffASignedInstall() throws Exception {
        // even a server on the saved official list is refused: the signature check fails here
        Files.write(official().toPath(), "127.0.0.1:7001:7002:本机\n".getBytes("GBK"));
        String denied = "window.ccjhOnServerDenied && window.ccjhOnServerDenied('安装包签名异常，已拒绝连接')";
        int m = mark();
        bridge.setGameServer("127.0.0.1", 7001);
        assertEquals(List.of(denied), Page.scripts.subList(m, mark()));
        // After a refusal no server is held: the info reads as an empty host and port 0.
        assertEquals(":0", bridge.getServerInfo());
        assertEquals(0, bridge.isServerAllowed("127.0.0.1", 7001));

        m = mark();
        bridge.connectGame();
        // The connect path reports the refusal three ways, the denial, then the native error and
        // close callbacks, in that order.
        assertEquals(List.of(denied,
                "window.__ccjhNative && window.__ccjhNative.onError && window.__ccjhNative.onError('server not in allowlist')",
                "window.__ccjhNative && window.__ccjhNative.onClose && window.__ccjhNative.onClose()"),
                Page.scripts.subList(m, mark()));
        assertNull(bridge.gameConnection.socket);

        m = mark();
        bridge.enterPcGame("tester", "secret");
        assertEquals(List.of(denied), Page.scripts.subList(m, mark()));
        // No GameActivity is started when the entry is refused.
        assertNull(shadowOf(main).getNextStartedActivity());

        m = mark();
        bridge.registerAccount("127.0.0.1", 7002, "{\"name\":\"tester\",\"pass\":\"secret\"}");
        assertEquals(List.of("window.__ccjhNative && window.__ccjhNative.onRegResult && "
                + "window.__ccjhNative.onRegResult('安装包签名异常，已拒绝注册')"), Page.scripts.subList(m, mark()));
    }

    @Test
    public void keyValueStoreKeepsThePagesValuesForTheNextLaunch() {
        bridge.setKv("account", "侠客");
        // A null value is stored so that it reads back as an empty string.
        bridge.setKv("note", null);
        // A fresh MainActivity builds a new bridge, so these reads prove the values outlive the
        // first activity.
        CcjhBridge next = Robolectric.buildActivity(MainActivity.class).setup().get().bridge;
        assertEquals("侠客", next.getKv("account"));
        assertEquals("", next.getKv("note"));
        assertEquals("", next.getKv("never-set"));
        assertEquals("", next.getKv(null));
    }

    @Test
    public void soundEffectsPlayAtTheClampedVolumeAndAreMutedWhileTheAppIsPaused() {
        assertEquals(1, bridge.playSfx("click"));
        bridge.setSfxVolume(3f);
        assertEquals(1, bridge.playMapSfx());
        bridge.setSfxVolume(-1f);
        assertEquals(1, bridge.playSfx("combat_in"));
        // An unknown sound name plays nothing and returns 0, and it adds no entry to Pool.plays.
        assertEquals(0, bridge.playSfx("thunder"));
        controller.pause();
        // While paused, playSfx refuses and returns 0, so the four recorded plays are click, map,
        // combat_in and sent.
        assertEquals(0, bridge.playSfx("click"));
        controller.resume();
        assertEquals(1, bridge.playSfx("sent"));

        String[] names = {"click", "map", "combat_in", "sent"};
        // The first click plays at the volume held before any setSfxVolume call; 3f clamps to 1f
        // and -1f clamps to 0f, and the 0f level still holds after resume.
        float[] volumes = {0.52f, 1f, 0f, 0f};
        assertEquals(names.length, Pool.plays.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], bridge.soundIds.get(names[i]).intValue(), (int) Pool.plays.get(i)[0]);
            assertEquals(names[i], volumes[i], Pool.plays.get(i)[1], 0f);
        }
    }

    @Test
    public void musicOnlySetsFlagsAndThePageHearsWhenTheAppIsHiddenAndShownAgain() throws Exception {
        assertEquals(1, bridge.playBgm());
        assertTrue(bridge.bgmEnabled);
        assertFalse(bridge.bgmFight);
        bridge.setBgmFight(1);
        assertTrue(bridge.bgmEnabled && bridge.bgmFight);
        bridge.stopBgm();
        bridge.setBgmFight(0);
        assertFalse(bridge.bgmEnabled || bridge.bgmFight);
        // The bridge only tracks the flags here; stopping clears the enabled flag and the playing
        // query then answers 0.
        assertEquals(0, bridge.isBgmPlaying());

        int m = mark();
        controller.pause();
        await("CcjhMusic.onAppHidden();if(window.CcjhSfx&&CcjhSfx.onAppHidden)CcjhSfx.onAppHidden();", m);
        m = mark();
        controller.resume();
        await("CcjhMusic.onAppVisible();if(window.CcjhSfx&&CcjhSfx.onAppVisible)CcjhSfx.onAppVisible();", m);
    }

    @Test
    public void keepOnlineHoldsAWakeLockForEightSecondsAndTicksThePageEveryNinetySeconds() {
        String tick = "window.ccjhKeepOnlineTick && window.ccjhKeepOnlineTick()";
        // One tick is pushed at once when keep-online starts.
        int m = mark();
        bridge.setKeepOnline(1);
        PowerManager.WakeLock lock = bridge.wakeLock;
        assertTrue(lock.isHeld());
        assertEquals(1, told(tick, m).size());
        idleFor(8100);
        assertFalse(lock.isHeld());
        // 8100 + 82000 ms passes the 90 s mark, so a second tick arrives and the wake lock is
        // taken again.
        idleFor(82000);
        assertEquals(2, told(tick, m).size());
        assertTrue(lock.isHeld());

        bridge.setKeepOnline(0);
        // After keep-online is turned off, no tick comes however long the clock runs.
        idleFor(200000);
        assertEquals(2, told(tick, m).size());
    }

    @Test
    public void exitClosesThePagesSocketShutsTheBridgeDownAndKillsTheProcess450msLater() {
        int m = mark();
        bridge.exitApp();
        // The page is told to close its own socket before the bridge releases speech and the sound
        // pool.
        assertEquals(1, told("if(window.socket&&socket.readyState<=1)socket.close();", m).size());
        assertNull(bridge.tts);
        assertNull(bridge.soundPool);
        assertTrue(main.isFinishing());

        // the kill is taken off the queue unrun: under Robolectric it would end the test's JVM
        Message kill = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        // Walks the main queue's message chain by its private fields to find the GameTask of type
        // 0 among the pending callbacks.
        while (kill != null && !(kill.getCallback() instanceof GameTask && ((GameTask) kill.getCallback()).type == 0)) {
            kill = ReflectionHelpers.getField(kill, "next");
        }
        assertNotNull(kill);
        // The clock stands still in this test, so the kill's due time is exactly 450 ms after the
        // exit call.
        assertEquals(SystemClock.uptimeMillis() + 450, kill.getWhen());
        kill.getTarget().removeCallbacks(kill.getCallback());
    }

    @Test
    public void safeAreaIsPushedOncePerChangeAndReadBack() {
        Rect frame = new Rect();
        main.webView.getWindowVisibleDisplayFrame(frame);
        int[] at = new int[2];
        main.webView.getLocationOnScreen(at);
        int m = mark();
        // the web view reaches 56 px below the visible frame, as under a navigation bar (Robolectric's
        // web view does not lay itself out: its frame is set here)
        main.webView.setBottom(main.webView.getTop() + frame.bottom - at[1] + 56);
        // The second layout pass with the same frame must not push again, so only one script is
        // expected.
        main.webView.getViewTreeObserver().dispatchOnGlobalLayout();
        main.webView.getViewTreeObserver().dispatchOnGlobalLayout();
        // The 56 px overlap becomes the bottom inset of a left, bottom, right, top style list.
        assertEquals(List.of("window.CcjhApplySafe && window.CcjhApplySafe(0,56,0,0)"), told("CcjhApplySafe", m));
        assertEquals("0,56,0,0", bridge.getSafeInsets());

        // more than 96 px is no bar: it counts as none
        main.webView.setBottom(main.webView.getTop() + frame.bottom - at[1] + 200);
        main.webView.getViewTreeObserver().dispatchOnGlobalLayout();
        // At 200 px the overlap is above 96 px, so the bottom inset is pushed as 0, the second
        // script since the mark.
        assertEquals("window.CcjhApplySafe && window.CcjhApplySafe(0,0,0,0)", told("CcjhApplySafe", m).get(1));
        assertEquals("0,0,0,0", bridge.getSafeInsets());
    }

    @Test
    public void sceneReaderReadsOnlyFilesBelowScene() {
        SceneAssetReader scene = (SceneAssetReader) shadowOf(main.webView).getJavascriptInterface("CcjhScene");
        String map = scene.readText("scene/webmap.json");
        assertTrue(map.startsWith("{") && map.contains("\"rooms\""));
        // A backslash path reads the same file as the forward-slash one.
        assertEquals(map, scene.readText("scene\\webmap.json"));
        // Anything outside scene/, a climb out with .., a leading slash, a missing file or null
        // all read as an empty string.
        assertEquals("", scene.readText("index.html"));
        assertEquals("", scene.readText("scene/../index.html"));
        assertEquals("", scene.readText("/scene/webmap.json"));
        assertEquals("", scene.readText("scene/missing.json"));
        assertEquals("", scene.readText(null));
    }

    @Test
    public void combatCuesAndThePingAreSynthesisedAndGiveTheAudioFocusBack() throws Exception {
        assertEquals(1, bridge.playCombatVoice(31));
        pump(() -> Track.writes.size() == 1);
        assertEquals(1, bridge.playCombatVoice(45));
        pump(() -> Track.writes.size() == 2);
        // the tens pick the family and its length (190 and 360 ms at 22.05 kHz); a cue fades in from silence
        assertEquals(22050 * 190 / 1000, Track.writes.get(0).length);
        assertEquals(22050 * 360 / 1000, Track.writes.get(1).length);
        // The first sample is 0, as a cue starts from silence.
        assertEquals(0, Track.writes.get(0)[0]);
        // The written samples equal generateSamples for the same cue, so the synthesis can be
        // checked without a real audio track.
        assertArrayEquals(CcjhBridge.generateSamples(31), Track.writes.get(0));
        assertArrayEquals(CcjhBridge.generateSamples(45), Track.writes.get(1));
        // the ping: a 180 ms beep; each sound gives back the focus it took once it has played
        assertEquals(1, bridge.pingAudio());
        pump(() -> Track.writes.size() == 3 && Focus.held.get() == 0);
        // The ping's 180 ms is 22050 * 180 / 1000 = 3969 samples.
        assertEquals(22050 * 180 / 1000, Track.writes.get(2).length);
        // Three sounds took the focus three times, and all were given back once each finished.
        assertEquals(3, Focus.requests.get());
        assertEquals(0, Focus.held.get());
    }
}
