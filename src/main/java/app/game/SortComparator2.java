/*
 * Compares entities, actors or read results, depending on mode, and casts both arguments to that
 * mode's type. Mode 0 orders Entity objects with non-wandering first, then wandering, then null,
 * and breaks ties by ascending entityId. The default mode orders ReadResult by descending depth.
 */
package app.game;

import java.util.Comparator;

public final class SortComparator2 implements Comparator {
  public final int mode;
  public final Object owner;

  public SortComparator2(Object owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final int compare(Object first, Object second) {
    switch (mode) {
      case 0:
        {
          Entity firstEntity = (Entity) first;
          Entity secondEntity = (Entity) second;
          int firstRank = firstEntity != null && firstEntity.wandering ? 1 : (firstEntity == null ? 2 : 0);
          int secondRank = secondEntity != null && secondEntity.wandering ? 1 : (secondEntity == null ? 2 : 0);
          // Two nulls compare equal. Non-null entities with the same rank go by ascending id, so
          // ids 5 and 9 give -1.
          return firstRank != secondRank ? firstRank - secondRank : (firstEntity == null || secondEntity == null ? 0 : (firstEntity.entityId - secondEntity.entityId < 0L ? -1 : (firstEntity.entityId - secondEntity.entityId > 0L ? 1 : 0)));
        }
      case 1:
          ActorState firstActor = (ActorState) first;
          ActorState secondActor = (ActorState) second;
          // Mode 1 puts nonzero slot before zero. Within a group it orders by text, with null
          // text as "".
          if (firstActor.slot != 0 && secondActor.slot == 0) {
            return -1;
          }
          // This is reached when both slots are nonzero or both are zero. The only case left, a
          // zero first slot against a nonzero second, returns 1.
          if (firstActor.slot != 0 || secondActor.slot == 0) {
            String firstText = firstActor.text == null ? "" : firstActor.text;
            String secondText = secondActor.text == null ? "" : secondActor.text;
            return firstText.compareTo(secondText);
          }
          return 1;
      default:
        // first depth 3 against second depth 1 gives 1 - 3 = -2, so the deeper result sorts first.
        ReadResult firstResult = (ReadResult) first;
        ReadResult secondResult = (ReadResult) second;
        // Default mode orders by depth, highest first.
        return secondResult.depth - firstResult.depth;
      }
  }
}
