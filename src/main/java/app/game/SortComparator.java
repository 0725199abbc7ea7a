/*
 * Orders Entity objects in one of three ways chosen by mode. Mode 0 sorts by id with nulls last,
 * mode 1 sorts by map row, then column, then id, and the remaining modes sort by name, treating
 * null as empty, with ties broken by id.
 */
package app.game;

import java.util.Comparator;

public final class SortComparator implements Comparator<Entity> {
        public final int mode;

        public SortComparator(int mode) {
            this.mode = mode;
        }

        @Override public int compare(Entity a, Entity b) {
            switch (mode) {
            case 0: {
                if (a == null && b == null) return 0;
                if (a == null) return 1;
                if (b == null) return -1;
                // The id difference is taken as a long and reduced to -1, 0 or 1 by its sign.
                long cmp = a.entityId - b.entityId;
                if (cmp < 0) return -1;
                if (cmp > 0) return 1;
                return 0;
            }
            case 1: {
                // Ordering by Y before X sorts entities top to bottom, then left to right.
                if (a.mapY != b.mapY) {
                    return a.mapY - b.mapY;
                }
                if (a.mapX != b.mapX) {
                    return a.mapX - b.mapX;
                }
                long cmp = a.entityId - b.entityId;
                if (cmp < 0) return -1;
                if (cmp > 0) return 1;
                return 0;
            }
            default: {
                String nameA = a.name != null ? a.name : "";
                String nameB = b.name != null ? b.name : "";
                int cmp = nameA.compareTo(nameB);
                // Equal names fall back to id order, and fully equal entries return 0.
                if (cmp == 0) {
                    long diff = a.entityId - b.entityId;
                    if (diff < 0) return -1;
                    if (diff > 0) return 1;
                }
                return cmp;
            }
            }
        }
    }
