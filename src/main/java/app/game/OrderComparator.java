package app.game;

import java.util.Comparator;

public final class OrderComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        ScoredNode a = (ScoredNode) o1;
        ScoredNode obj = (ScoredNode) (o2);
        // Sorts ascending by score, so the lowest score comes first.
        return a.score - obj.score;
    }
}
