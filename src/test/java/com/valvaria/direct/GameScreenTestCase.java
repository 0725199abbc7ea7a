package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.game.Entity;
import app.game.GameNetClient;
import app.game.LaunchTask;
import app.game.SettingsStore;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.GameServer;

/**
 * The native screen (GameActivity) for the screen tests, its frames paused. {@link #open} starts the
 * stand-in game server and opens the session with it right behind the allow-list check, as the
 * launcher does once the check passes; after each test the session is dropped, no screen hears the
 * client any more and the stand-in is closed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameScreenTestCase {
    GameServer server;
    ActivityController<GameActivity> screen;
    GameActivity game;

    @Before
    public final void pauseFrames() {
        // the map's frame loop runs on animation frames: they come as the clock moves, as on a device
        ShadowChoreographer.setPaused(true);
    }

    @After
    public final void closeSession() {
        GameNetClient.INSTANCE.disconnect();
        GameNetClient.INSTANCE.listeners.clear();
        if (server != null) server.close();
    }

    /** Runs the main looper until done, in bounded steps of 25 ms. */
    void pump(BooleanSupplier done) throws InterruptedException {
        pump(200, done);
    }

    static void pump(int steps, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /** As the launcher page's enterPcGame does once the check passes: the socket, then LaunchTask's Intent. */
    void open(String user) throws Exception {
        server = GameServer.start(0);
        GameNetClient client = GameNetClient.INSTANCE;
        client.stopped.set(false);
        client.connection.connect("127.0.0.1", server.getPort(), new SettingsStore(client, 2));
        pump(() -> client.loggedIn);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new LaunchTask(main.bridge, "127.0.0.1", server.getPort(), user, "secret").run();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(GameActivity.class, intent).setup();
        game = screen.get();
        pump(this::ready);
    }

    /** What {@link #open} waits for once the screen is up: the player's id and the room. */
    boolean ready() {
        return game.selfId > 0 && game.roomName.length() > 0;
    }

    /** Waits for the stand-in to receive the command, and says whether it did. */
    boolean received(String command) throws InterruptedException {
        pump(() -> server.received.contains(command));
        return server.received.contains(command);
    }

    boolean logged(String text) throws InterruptedException {
        pump(() -> game.messageLog.indexOf(text) >= 0);
        return game.messageLog.indexOf(text) >= 0;
    }

    /** Walks through an exit, and waits for the room with the person wanted in it. */
    Entity walkTo(String direction, String room, long id) throws InterruptedException {
        game.submitInput(direction);
        pump(() -> room.equals(game.roomName) && game.battle.getEntity(id) != null);
        Entity e = game.battle.getEntity(id);
        assertNotNull(e);
        return e;
    }

    /** The first TextView (a button too) under the view whose text starts with the given text. */
    static TextView find(View root, String text) {
        return find(root, text, false);
    }

    /** The first TextView under the view whose text is the given text (whole) or starts with it. */
    static TextView find(View root, String text, boolean whole) {
        if (root instanceof TextView) {
            String shown = ((TextView) root).getText().toString();
            if (whole ? shown.equals(text) : shown.startsWith(text)) return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text, whole);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void click(Dialog dialog, String text) {
        TextView row = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in the dialog", row);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void bottom(GameActivity game, String label) {
        find(game.bottomBar, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog: a number or a text typed in, then its positive button. */
    static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // a dialog's button runs its listener through the main looper, as the clock moves
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
