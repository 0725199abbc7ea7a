package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import app.game.EntryData;
import app.game.Entity;
import app.game.GameNetClient;
import app.game.MapEntry;
import app.game.SceneView;
import app.game.TextBlock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The map screen against the stand-in game server: the map load, the drawing, walking, the
 * exits, the room map and its routes, targets and the fight. Taps go through the views' own touch
 * handling; the commands are read from what the stand-in received.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
public class WorldScreenTest extends GameScreenTestCase {
    private GameSurfaceView map;

    @Before
    public void open() throws Exception {
        open("walker");
        map = game.surfaceView;
        // only this screen hears the server: a screen left from another test would act on it too
        GameNetClient.INSTANCE.listeners.retainAll(List.of(game));
    }

    /** Ready once the island is loaded with the bank keeper on it. */
    @Override
    boolean ready() {
        return "无人岛".equals(game.currentMapName) && game.battle.getEntity(2) != null;
    }

    @After
    public void stop() {
        screen.pause().stop().destroy();
    }

    @Override
    void pump(BooleanSupplier done) throws InterruptedException {
        pump(240, done);
        assertTrue("timed out in " + (game == null ? "" : game.roomName) + " after " + server.received, done.getAsBoolean());
    }

    /**
     * Runs the main looper a task at a time till done, so that nothing runs after the task that
     * made it so (the stand-in answers at once: a route's next room may be on its way). While no
     * task is due the clock moves on with real time.
     */
    private void step(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                Thread.sleep(5);
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            }
        }
        assertTrue("timed out in " + game.roomName + " after " + server.received, done.getAsBoolean());
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the map at the world point (x, y). */
    private void tapMap(int x, int y) {
        tap(map, (x - map.viewX) * map.zoom, (y - map.viewY) * map.zoom);
    }

    private static Bitmap render(View v) {
        if (v.getWidth() == 0) return null;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The colour drawn at the world point (x, y). */
    private int pixel(Bitmap b, int x, int y) {
        return b.getPixel(Math.round((x - map.viewX) * map.zoom), Math.round((y - map.viewY) * map.zoom));
    }

    private void type(String command) {
        game.chatInput.setText(command);
        game.chatInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    private MapEntry entry(String name) {
        for (MapEntry e : map.entries) if (name.equals(e.name)) return e;
        return null;
    }

    /** North twice: 小路, then 山洞, which lies on the map 华山山洞. */
    private void enterCave() throws InterruptedException {
        type("go north");
        pump(() -> "小路".equals(game.roomName));
        type("go north");
        pump(() -> "华山山洞".equals(game.currentMapName));
    }

    private String last() {
        return server.received.get(server.received.size() - 1);
    }

    /** What the screen sent after the login. */
    private ArrayList<String> sent() {
        ArrayList<String> list = new ArrayList<>(server.received);
        list.removeIf(c -> c.startsWith("login "));
        return list;
    }

    @Test
    public void aRoomOnAnotherMapLoadsItsMapAndPlacesThePlayerAtItsSpawn() throws Exception {
        Bitmap island = map.mapBitmap;
        enterCave();
        assertEquals("山洞", game.roomName);
        assertEquals("华山山洞", game.mapEngine.currentMap);
        assertNotSame(island, map.mapBitmap);
        assertSame(game.mapEngine.mapBitmap, map.mapBitmap);
        // the walk grid: 24 x 16 cells, the rock wall down column 12
        assertEquals(24, map.walkW);
        assertEquals(1, map.walkData[5 * 24 + 12]);
        assertEquals(0, map.walkData[12 * 24 + 12]);
        // the spawn of 标准点, and the server's exit south (to 小路) bound to entry.txt's 小路 door
        assertEquals(96, map.playerX);
        assertEquals(176, map.playerY);
        MapEntry door = entry("south");
        assertEquals("小路", door.alias);
        assertFalse(door.synthetic);
        assertEquals(168, door.x);
    }

    @Test
    public void theMapShowsTheGroundTheWallsThePlayerAndTheRoomsThings() {
        Bitmap shot = render(map);
        assertEquals(Color.rgb(90, 138, 60), pixel(shot, 100, 200));
        assertEquals(Color.rgb(112, 96, 88), pixel(shot, 4, 100));
        // the player, a green mark above its feet
        assertEquals(Color.rgb(40, 220, 80), pixel(shot, 192, 116));
        // the room's things reach the map from Battle: the bank keeper and the stones
        ArrayList<String> names = new ArrayList<>();
        for (Entity e : map.entities) names.add(e.name);
        assertTrue(names.contains("钱庄掌柜") && names.contains("石子"));
        assertNotEquals(Color.rgb(90, 138, 60), pixel(shot, 208, 152));
    }

    @Test
    public void aTapWalksThereAroundTheWall() throws Exception {
        tapMap(300, 200);
        pump(() -> !map.moving);
        assertEquals(296, map.playerX);
        assertEquals(200, map.playerY);
        enterCave();
        // from (96, 176) to the far side of the wall, which ends at row 10
        tapMap(296, 72);
        for (int[] node : map.pathNodes) assertEquals(0, map.walkData[node[1] / 16 * 24 + node[0] / 16]);
        assertTrue(map.pathNodes.stream().anyMatch(n -> n[1] >= 176));
        pump(() -> !map.moving);
        assertEquals(296, map.playerX);
        assertEquals(72, map.playerY);
    }

    @Test
    public void aTapOnAnExitLabelTakesItAndATapOnItsDoorWalksThereFirst() throws Exception {
        // 广场's exits have no door on this map: they stand at its edges, north at the top
        MapEntry north = entry("north");
        assertTrue(north.synthetic);
        assertEquals("小路", north.alias);
        tap(map, (north.x + north.width / 2 - map.viewX) * map.zoom, (north.y + north.height / 2 - map.viewY) * map.zoom);
        pump(() -> "小路".equals(game.roomName));
        assertEquals("north", last());
        // below the south label, inside its door: the player walks there, then goes
        MapEntry south = entry("south");
        tapMap(south.x + south.width / 2, south.y + south.height + 6);
        assertEquals("go south", game.pendingEntry);
        assertEquals("north", last());
        pump(() -> "广场".equals(game.roomName));
        assertEquals("go south", last());
        // it went from within the door, widened by 12 on each side
        assertTrue(map.playerX >= south.x - 12 && map.playerX <= south.x + south.width + 12);
        assertTrue(map.playerY >= south.y - 12 && map.playerY <= south.y + south.height + 12);
    }

    /** Opens the room map with the bottom bar's 地图 and draws it until its labels are placed. */
    private SceneView openRoomMap() throws Exception {
        find(game.bottomBar, "地图", true).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SceneView full = game.mapView.fullView;
        View root = game.mapView.fullDialog.getWindow().getDecorView();
        pump(() -> render(root) != null && !full.hitAreas.isEmpty());
        game.mapView.worldButton.performClick();
        render(root);
        return full;
    }

    /** Taps the room's label, zooming out with the map's magnifier while it lies outside. */
    private void pick(SceneView full, String room) {
        render(full);
        for (int i = 0; i < 3; i++) {
            for (TextBlock t : full.hitAreas) {
                if (t.label.equals(room)) {
                    tap(full, t.bounds.centerX(), t.bounds.centerY());
                    return;
                }
            }
            tap(full, full.zoomOutArea.centerX(), full.zoomOutArea.centerY());
            render(full);
        }
    }

    @Test
    public void theRoomMapRoutesToATappedRoomStepByStep() throws Exception {
        SceneView full = openRoomMap();
        pick(full, "山洞");
        AlertDialog confirm = full.routeDialog;
        assertEquals("前往「山洞」\n共 2 间", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        step(() -> "小路".equals(game.roomName));
        assertTrue(game.mapView.infoText.getText().toString().endsWith("2/2 山洞"));
        assertEquals(View.VISIBLE, game.mapView.stopButton.getVisibility());
        pump(() -> "山洞".equals(game.roomName) && !game.autoRouting);
        assertEquals(List.of("go 小路", "go 山洞"), sent());
        assertEquals(View.GONE, game.mapView.stopButton.getVisibility());
        // a room next door is gone to by the room's own exit, in its direction
        pick(full, "小路");
        full.routeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> "小路".equals(game.roomName));
        assertEquals("go south", last());
    }

    @Test
    public void theStopButtonEndsARouteWhereItStands() throws Exception {
        type("go east");
        pump(() -> "客栈".equals(game.roomName));
        SceneView full = openRoomMap();
        pick(full, "山洞");
        full.routeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        step(() -> "广场".equals(game.roomName));
        assertTrue(game.mapView.infoText.getText().toString().endsWith("2/3 小路"));
        game.mapView.stopButton.performClick();
        assertFalse(game.autoRouting);
        pump(() -> "小路".equals(game.roomName));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("小路", game.roomName);
        assertEquals(List.of("go east", "go 广场", "go 小路"), sent());
    }

    @Test
    public void aTapOnSomeoneOrTheirRowTargetsThemAndOpensTheirActions() throws Exception {
        Entity keeper = game.battle.getEntity(2);
        tapMap(keeper.mapX, keeper.mapY);
        assertEquals(2, game.targetId);
        assertEquals(2, map.targetId);
        // the player at (192, 128) turns east, to the keeper at (256, 128)
        assertEquals(1, map.getPlayerFacing());
        assertTrue(game.isMenuOpen());
        assertEquals("目标：钱庄掌柜", game.statusView.getText().toString());
        game.closeMenu();
        type("go north");
        pump(() -> "小路".equals(game.roomName) && find(game.entityList, "[人]山贼", true) != null);
        // the 场景 tab opens the list of the room's people, a row each
        game.secondPanelTab.performClick();
        find(game.entityList, "[人]山贼", true).performClick();
        assertEquals(4, game.targetId);
        // joining the fight from the bandit's actions
        find(game.menuDialog.getWindow().getDecorView(), "战斗", true).performClick();
        pump(() -> game.battle.isInCombat());
        assertEquals("kill 4", last());
        assertTrue(map.inCombat);
    }

    @Test
    public void aFightShowsSpritesBarsDamageAndTheMovesEffect() throws Exception {
        type("go north");
        pump(() -> "小路".equals(game.roomName) && game.battle.getEntity(4) != null);
        ArrayList<String> status = new ArrayList<>();
        game.statusView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { status.add(s.toString()); }
        });
        type("kill 4");
        pump(() -> map.inCombat);
        // the countdown shows the seconds the fight message gives, and counts down once a second
        assertEquals(1, game.countdownSeconds);
        assertTrue(status.contains("倒计时 1"));
        pump(() -> game.countdownSeconds == 0);
        // the camera holds the fight's middle, and the target bar shows the bandit
        assertTrue(map.camFixed);
        assertEquals(194, map.camX);
        assertEquals("山贼", map.targetName);
        assertEquals(60, map.targetMax);
        // three rounds: blows, a parry and a dodge, each over the one struck
        ArrayList<String> shown = new ArrayList<>();
        boolean[] attacked = new boolean[1];
        pump(() -> {
            for (EntryData d : map.floatingTexts) if (!shown.contains(d.text)) shown.add(d.text);
            attacked[0] |= game.battle.getEntity(4).action == 1;
            return shown.contains("闪避") && shown.contains("招架");
        });
        assertTrue(shown.contains("17"));
        assertTrue(attacked[0]);
        // the target bar follows the bandit's hit points, whichever round the stand-in is at
        assertTrue(map.targetCurrent < 60);
        assertEquals(game.battle.getEntity(4).hp, map.targetCurrent);
        // plain blows play no effect
        assertTrue(map.effectPlayer == null || map.effectPlayer.effects.isEmpty());
        // the fight sprites: the player's and the bandit's kinds in their colours (the numbers,
        // drawn over them, are cleared first)
        map.clearFloatingTexts();
        Bitmap shot = render(map);
        assertEquals(Color.rgb(230, 190, 40), pixel(shot, map.playerX, map.playerY - 10));
        assertEquals(Color.rgb(220, 50, 40), pixel(shot, 224, 93));
        // the special move strikes with the blade's effect over the bandit
        type("enable 0 blade liefeng-blade");
        type("cast 4 liefeng");
        pump(() -> !game.battle.isInCombat());
        assertEquals("cast 4 liefeng", last());
        // the blow ended the fight, which cleared the effect again: its sheet was loaded for it
        assertTrue(map.effectPlayer.bitmaps.containsKey("dao"));
    }
}
