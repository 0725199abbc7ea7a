package app.game;

import java.util.PriorityQueue;

/**
 * Model and fight folder names by kind, and the grid steps of GameSurfaceView.pathTo's A* search.
 */
public abstract class ModelNames {

    /** The folder of a model kind 0..54 under PcGameData/Model and www/GameData/Fight; null outside. */
    public static String nameOf(int type) {
        if (type < 0 || type > 54) return null;
        return "m" + type;
    }

    /** Cells outside the grid count as blocked, as does any cell with a nonzero byte. */
    public static boolean isBlocked(byte[] grid, int w, int h, int x, int y) {
        return x < 0 || y < 0 || x >= w || y >= h || grid[y * w + x] != 0;
    }

    /**
     * Opens the neighbour (nx, ny) of cur when one more step reaches it cheaper than before; its
     * score adds the Manhattan distance to (ex, ey).
     */
    public static void relax(byte[] grid, int w, int h, int[] cost, PriorityQueue<ScoredNode> open,
                             ScoredNode cur, int nx, int ny, int ex, int ey) {
        if (isBlocked(grid, w, h, nx, ny)) return;
        int g = cur.cost + 1;
        if (g >= cost[ny * w + nx]) return;
        cost[ny * w + nx] = g;
        ScoredNode node = new ScoredNode(nx, ny, g, cur);
        node.score = g + Math.abs(ex - nx) + Math.abs(ey - ny);
        open.add(node);
    }
}
