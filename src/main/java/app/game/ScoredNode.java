package app.game;

public final class ScoredNode {
    public final int x;
    public final int y;
    public final int cost;

    /**
     * parent is fixed at construction. score is the only mutable field and the one OrderComparator
     * uses.
     */
    public final ScoredNode parent;
    public int score;

    public ScoredNode(int x, int y, int cost, ScoredNode parent) {
        this.x = x;
        this.y = y;
        this.cost = cost;
        this.parent = parent;
    }
}
