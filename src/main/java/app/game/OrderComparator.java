/*
 * Orders ScoredNode values by ascending score, so the lowest score comes first.
 */
package app.game;

import java.util.Comparator;

public final class OrderComparator implements Comparator<ScoredNode> {
    @Override
    public int compare(ScoredNode first, ScoredNode second) {
        return first.score - second.score;
    }
}
