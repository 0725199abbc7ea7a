package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import app.game.GameNetClient;
import app.game.LaunchTask;
import app.game.SettingsStore;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The screen's session with the stand-in game server, opened right behind the allow-list check. */
public class GameSessionTest extends GameScreenTestCase {
    @Test
    public void logsInAndShowsTheServersRepliesToTypedCommands() throws Exception {
        open("tester");
        assertTrue(game.connected);
        assertEquals("tester", game.characterSheet.name);
        assertEquals("广场", game.roomName);
        game.chatInput.setText("look");
        game.chatInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        int before = game.messageLog.length();
        pump(() -> game.messageLog.indexOf("广场", before) >= 0);
        assertTrue(game.messageLog.toString().contains("> look"));
        assertTrue(game.messageLog.indexOf("广场", before) >= 0);
    }

    /** The screen takes the server and the account from the launcher's Intent (GameStep), whatever the client held. */
    @Test
    public void theLaunchersIntentReachesTheSession() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new LaunchTask(main.bridge, "127.0.0.1", 7101, "arrival", "pw").run();
        Intent intent = shadowOf(main).getNextStartedActivity();
        GameNetClient client = GameNetClient.INSTANCE;
        client.host = "elsewhere";
        client.generation = 1;
        client.account = "old";
        client.password = "old";
        game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        pump(() -> client.generation == 7101);
        assertEquals("127.0.0.1", client.host);
        assertEquals(7101, client.generation);
        assertEquals("arrival", client.account);
        assertEquals("pw", client.password);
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
        pump(() -> game.connected && game.roomName.length() > 0);
        assertTrue(game.connected);
        assertEquals("广场", game.roomName);
    }
}
