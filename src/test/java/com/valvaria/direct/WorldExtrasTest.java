package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import app.game.Entity;
import app.game.SceneView;
import app.game.TextBlock;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The map screen's minimap, the fight's energy bar and its target buttons, against the stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
public class WorldExtrasTest extends GameScreenTestCase {

    private static Bitmap render(View v) {
        if (v.getWidth() == 0) return null;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Draws the minimap until it shows the room, marked as the current one. */
    private static boolean showsRoom(SceneView mini, String room) {
        if (render(mini) == null) return false;
        for (TextBlock t : mini.hitAreas) if (t.label.equals(room) && room.equals(mini.currentRoom)) return true;
        return false;
    }

    @Test
    public void theMinimapShowsTheRoomAfterEachMoveAndATapOpensTheFullMap() throws Exception {
        open("minimap");
        SceneView mini = game.mapView;
        // after the map load it fades in, the room in its middle
        pump(() -> mini.getAlpha() == 1f && showsRoom(mini, "广场"));
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertEquals(1f, mini.getAlpha(), 0f);
        assertTrue(showsRoom(mini, "广场"));
        // a room on the same map: showRoom hid it, the room's refresh shows it again
        walkTo("go east", "客栈", 3);
        pump(() -> showsRoom(mini, "客栈"));
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertTrue(showsRoom(mini, "客栈"));
        long t = SystemClock.uptimeMillis();
        mini.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        mini.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mini.fullDialog.isShowing());
        assertEquals("客栈", mini.fullView.currentRoom);
    }

    @Test
    public void theEnergyBarFillsAsTheFightGoesOn() throws Exception {
        open("fighter");
        walkTo("go north", "小路", 4);
        Entity self = game.battle.getFocusEntity();
        assertEquals(0, self.energyCurrent);
        game.submitInput("kill 4");
        // 100 a round: the strip atop the map is as full as the energy the stand-in last sent, of 500
        pump(() -> self.energyCurrent >= 200);
        int energy = self.energyCurrent;
        assertEquals(0, energy % 100);
        GameSurfaceView map = game.surfaceView;
        Bitmap shot = render(map);
        float end = 12 + (map.getWidth() - 24) * energy / 500f;
        assertEquals(Color.rgb(255, 210, 60), shot.getPixel(Math.round(end) - 3, 5));
        assertNotEquals(Color.rgb(255, 210, 60), shot.getPixel(Math.round(end) + 3, 5));
    }

    @Test
    public void aFightListsTargetButtonsAndOneTargetsItsThing() throws Exception {
        open("targeter");
        walkTo("go north", "小路", 4);
        game.submitInput("drop 干粮");
        pump(() -> game.battle.getEntities().stream().anyMatch(e -> "干粮".equals(e.name)));
        game.submitInput("kill 4");
        pump(() -> game.surfaceView.inCombat);
        game.secondPanelTab.performClick();
        assertTrue(find(game.entityList, "山贼") instanceof Button);
        Button bread = (Button) find(game.entityList, "干粮");
        bread.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Entity item = game.battle.getEntity(game.targetId);
        assertEquals("干粮", item.name);
        assertEquals(game.targetId, game.surfaceView.targetId);
        assertEquals("目标：干粮", game.statusView.getText().toString());
        // a thing is not fought: its details open, and nothing more is sent
        assertTrue(game.isMenuOpen());
        assertEquals("kill 4", server.received.get(server.received.size() - 1));
    }
}
