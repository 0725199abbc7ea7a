package com.valvaria.direct;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import app.game.GameNetClient;
import app.game.LaunchTask;
import app.game.SettingsStore;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: runs the app under Robolectric as Android would, MainActivity first, then
 * the GameActivity that LaunchTask opens, connected to the game server at game.host:game.port.
 * The socket is opened right behind the allow-list check, which an unsigned build cannot pass.
 * Each line on standard input goes into the game's command input; ":shot FILE" saves a PNG of the
 * screen. Each new line of the game's log is printed. Ends at the end of the input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
public class Launcher {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // the map's frame loop runs on animation frames: they come as the clock moves, as on a device
        ShadowChoreographer.setPaused(true);
        String host = System.getProperty("game.host", "127.0.0.1");
        int port = Integer.getInteger("game.port", 7001);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameNetClient.INSTANCE.connection.connect(host, port, new SettingsStore(GameNetClient.INSTANCE, 2));
        for (int i = 0; i < 200 && !GameNetClient.INSTANCE.loggedIn; i++) Thread.sleep(50);
        new LaunchTask(main.bridge, host, port, System.getProperty("game.user", "guest"),
                System.getProperty("game.pass", "guest")).run();
        Intent intent = shadowOf(main).getNextStartedActivity();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();

        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
            }
            input.add("\u0000");
        });
        reader.setDaemon(true);
        reader.start();

        String shown = "";
        while (true) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String log = game.messageLog.toString();
            // The log drops its oldest lines as it grows: what is new follows the last line shown.
            int tail = shown.lastIndexOf('\n');
            int from = shown.length() == 0 ? 0 : log.startsWith(shown) ? shown.length()
                    : Math.max(0, log.lastIndexOf(shown.substring(tail + 1)) + shown.length() - tail - 1);
            if (from < log.length()) System.out.println(GameActivity.stripMarkup(log.substring(from).replaceFirst("^\n", "")));
            shown = log;
            // Typed lines wait for the login, as a player would.
            String line = game.sessionStarted ? input.poll() : null;
            if (line == null) continue;
            if (line.equals("\u0000")) break;
            if (line.startsWith(":shot ")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                View root = game.getWindow().getDecorView();
                Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(shot));
                try (FileOutputStream out = new FileOutputStream(line.substring(6).trim())) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + line.substring(6).trim());
                continue;
            }
            game.chatInput.setText(line);
            game.chatInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        }
        GameNetClient.INSTANCE.disconnect();
    }
}
