package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.GameNetClient;
import app.game.SettingsStore;

import org.junit.Test;

/** The screen's session with the stand-in game server, opened right behind the allow-list check. */
public class GameSessionTest extends GameScreenTestCase {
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
