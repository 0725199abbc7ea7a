package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import app.game.LaunchTask;
import app.game.RoomGraph;
import app.game.RoomStep;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules under the map screen: map loads and their fallbacks, the walk's ends, routes. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
public class WorldRulesTest extends GameScreenTestCase {
    private GameActivity a;
    private GameSurfaceView map;

    @Before
    public void open() {
        a = Robolectric.buildActivity(GameActivity.class).setup().get();
        map = a.surfaceView;
    }

    /**
     * A map load as enterRoom starts it, run here on the test's thread once the map view's 300 ms
     * fade after the last world change is over (a load that lands during it waits it out).
     */
    private void load(String mapName, String hint, int id) throws InterruptedException {
        Thread.sleep(320);
        new LaunchTask(a, mapName, hint, id, "标准点").run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private boolean hasEntry(String name) {
        return a.mapEngine.findEntry(name) != null && name.equals(a.mapEngine.findEntry(name).name);
    }

    @Test
    public void anUnknownMapFallsBackToTheAreaItsNamesSuggestThenToTheIsland() throws Exception {
        load("华山山洞", "山洞", ++a.mapLoadId);
        assertEquals("华山山洞", a.currentMapName);
        assertTrue(hasEntry("小路"));
        // no such map: the room's name 某洞 suggests a cave, 华山山洞, whose own doors are dropped
        load("某地", "某洞", ++a.mapLoadId);
        assertEquals("某地", a.currentMapName);
        assertEquals("华山山洞", a.mapEngine.currentMap);
        assertFalse(hasEntry("小路"));
        assertTrue(hasEntry("标准点"));
        // 小路 suggests 扬州山路1, which is missing too: the island
        load("某路", "小路", ++a.mapLoadId);
        assertEquals("无人岛", a.mapEngine.currentMap);
        assertSame(a.mapEngine.mapBitmap, map.mapBitmap);
        assertEquals(192, map.playerX);
    }

    @Test
    public void aLoadOvertakenByALaterOneIsDropped() throws Exception {
        load("无人岛", "广场", ++a.mapLoadId);
        Bitmap island = map.mapBitmap;
        a.mapLoadId += 2;
        load("华山山洞", "山洞", a.mapLoadId - 1);
        assertEquals("无人岛", a.currentMapName);
        assertSame(island, map.mapBitmap);
        load("华山山洞", "山洞", a.mapLoadId);
        assertEquals("华山山洞", a.currentMapName);
    }

    @Test
    public void theWalkEndsBesideRockOrNowhereWhenWalledIn() throws Exception {
        load("华山山洞", "山洞", ++a.mapLoadId);
        // a point in the rock: the walk ends beside it
        map.setTarget(200, 72);
        int[] end = map.pathNodes.get(map.pathNodes.size() - 1);
        assertEquals(72, end[1]);
        assertTrue(end[0] == 184 || end[0] == 216);
        // a pocket walled in all round: no walk at all
        byte[] grid = map.walkData.clone();
        for (int y = 2; y <= 4; y++) for (int x = 19; x <= 21; x++) if (x != 20 || y != 3) grid[y * 24 + x] = 1;
        map.setWalkData(grid, 24, 16);
        map.setTarget(20 * 16 + 8, 3 * 16 + 8);
        assertEquals(-1, map.pathTargetX);
        assertFalse(map.moving);
    }

    @Test
    public void aRouteGoesRoundABlockedRoomOrNotAtAll() {
        RoomGraph graph = new RoomGraph();
        HashSet<String> none = new HashSet<>();
        graph.addRoom("渡口", null, Arrays.asList("桥头", "船坞"), null, none);
        graph.addRoom("桥头", null, Arrays.asList("渡口", "对岸"), null, none);
        graph.addRoom("船坞", null, Arrays.asList("渡口", "对岸"), null, none);
        graph.addRoom("对岸", null, Arrays.asList("桥头", "船坞"), null, none);
        HashSet<String> blocked = new HashSet<>();
        blocked.add("渡口\u0001桥头");
        List<RoomStep> path = graph.findPath("渡口", "对岸", blocked);
        assertEquals(2, path.size());
        assertEquals("船坞", path.get(0).toRoom);
        blocked.add("船坞\u0001对岸");
        assertTrue(graph.findPath("渡口", "对岸", blocked).isEmpty());
    }
}
