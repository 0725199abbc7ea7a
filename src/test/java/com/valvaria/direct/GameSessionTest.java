package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.game.GameNetClient;
import app.game.LaunchTask;
import app.game.SettingsStore;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.GameServer;

/** The screen's session with the stand-in game server, opened right behind the allow-list check. */
@RunWith(RobolectricTestRunner.class)
public class GameSessionTest {
    private GameServer server;
    private GameActivity game;

    @Before
    public void startServer() throws Exception {
        // the map's frame loop runs on animation frames: they come as the clock moves, as on a device
        ShadowChoreographer.setPaused(true);
        server = GameServer.start(0);
    }

    @After
    public void stop() {
        GameNetClient.INSTANCE.disconnect();
        GameNetClient.INSTANCE.listeners.clear();
        server.close();
    }

    private static void pump(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /** As the launcher page's enterPcGame does once the check passes: the socket, then LaunchTask's Intent. */
    private void open(String user) throws Exception {
        GameNetClient client = GameNetClient.INSTANCE;
        client.running.set(false);
        client.connection.connect("127.0.0.1", server.getPort(), new SettingsStore(client, 2));
        pump(() -> client.loggedIn);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new LaunchTask(main.bridge, "127.0.0.1", server.getPort(), user, "secret").run();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        pump(() -> game.selfId > 0 && game.roomName.length() > 0);
    }

    @Test
    public void logsInAndShowsTheServersRepliesToTypedCommands() throws Exception {
        open("tester");
        assertTrue(game.connected);
        assertEquals("tester", game.characterSheet.name);
        assertEquals("广场", game.roomName);
        game.chatInput.setText("look");
        game.chatInput.onEditorAction(4);
        int before = game.messageLog.length();
        pump(() -> game.messageLog.indexOf("广场", before) >= 0);
        assertTrue(game.messageLog.toString().contains("> look"));
        assertTrue(game.messageLog.indexOf("广场", before) >= 0);
    }

    @Test
    public void reconnectsAfterTheServerClosesTheSocket() throws Exception {
        open("again");
        game.sendCommand("quit");
        pump(() -> !game.connected);
        assertFalse(game.connected);
        assertTrue(game.statusView.getText().toString().contains("连接断开") || game.messageLog.toString().contains("连接断开"));
        // the reconnect runs connect(), whose allow-list check refuses an unsigned build here
        pump(() -> game.messageLog.toString().contains("正在重连"));
        assertTrue(game.messageLog.toString().contains("正在重连"));
        // behind the check, the socket opens again and the login is sent again
        GameNetClient.INSTANCE.connection.connect("127.0.0.1", server.getPort(), new SettingsStore(GameNetClient.INSTANCE, 2));
        game.roomName = "";
        pump(() -> game.connected && game.roomName.length() > 0);
        assertTrue(game.connected);
        assertEquals("广场", game.roomName);
    }
}
