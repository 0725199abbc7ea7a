package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomGraphTest {

    private RoomGraph load() {
        RoomGraph graph = new RoomGraph();
        assertTrue(graph.load(RuntimeEnvironment.getApplication().getAssets()));
        return graph;
    }

    @Test
    public void findsARouteThroughLinkedRoomsByNameOrAlias() {
        List<RoomStep> path = load().findPath("客栈", "山洞", null);
        assertEquals(3, path.size());
        assertEquals("广场", path.get(0).toRoom);
        assertEquals("小路", path.get(1).toRoom);
        assertEquals("山洞", path.get(2).toRoom);
        assertEquals(2, load().findPath("中央广场", "山洞", null).size());
    }

    @Test
    public void findsNoRoutePastABlockedExit() {
        HashSet<String> blocked = new HashSet<>();
        blocked.add("广场\u0001小路");
        assertTrue(load().findPath("客栈", "山洞", blocked).isEmpty());
    }
}
