/*
 * Checks PcMapEngine against the app's assets through Robolectric's application context. One test
 * loads a named map and reads back its grid size, bitmap, wall grid, passability and standard
 * entry. The other shows that a failed load returns false and leaves the previously loaded map and
 * its grid in place.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PcMapEngineTest {

    @Test
    public void loadsTheFallbackMapWithItsWallsAndSpawn() {
        PcMapEngine engine = new PcMapEngine(RuntimeEnvironment.getApplication());
        assertTrue(engine.loadMap("无人岛"));
        assertEquals(24, engine.gridWidth);
        assertEquals(16, engine.gridHeight);
        assertNotNull(engine.mapBitmap);
        // 384 equals the 24-cell width times 16.
        assertEquals(384, engine.mapBitmap.getWidth());
        // the border is wall (brush 2), the inside ground
        assertEquals(1, engine.blockedGrid[0]);
        // 15 * 24 + 23 = 383 is the last cell of the 24-wide grid, so the corner opposite index 0
        // is wall too.
        assertEquals(1, engine.blockedGrid[15 * 24 + 23]);
        assertEquals(0, engine.blockedGrid[5 * 24 + 5]);
        assertFalse(engine.isPassable(8, 8));
        assertTrue(engine.isPassable(100, 100));
        MapEntry spawn = engine.findEntry("标准点");
        assertNotNull(spawn);
        assertTrue(spawn.standard);
        // 192 and 128 are half of 384 and half of 16 * 16 = 256.
        assertEquals(192, engine.stdX);
        assertEquals(128, engine.stdY);
    }

    @Test
    public void refusesAMissingOrMalformedMapAndKeepsTheLoadedOne() {
        PcMapEngine engine = new PcMapEngine(RuntimeEnvironment.getApplication());
        assertTrue(engine.loadMap("无人岛"));
        assertFalse(engine.loadMap("no-such-map"));
        // 坏图 declares a 600-cell-wide map, past the 512 limit
        assertFalse(engine.loadMap("坏图"));
        assertEquals("无人岛", engine.currentMap);
        assertEquals(24, engine.gridWidth);
    }
}
