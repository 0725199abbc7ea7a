package app.game;

public final class ScoredNode {
    public final int kind;
    public final int start;
    public final int end;

    /**
     * next is fixed at construction. score is the only mutable field and the one OrderComparator
     * uses.
     */
    public final ScoredNode next;
    public int score;

    public ScoredNode(int kind, int start, int end, ScoredNode next) {
        this.kind = kind;
        this.start = start;
        this.end = end;
        this.next = next;
    }
}
