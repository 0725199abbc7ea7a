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
          // Mode 0 ranks non-wandering entities first, then wandering ones, then nulls. Ties order
          // by entityId.
          int dw = firstEntity != null && firstEntity.wandering ? 1 : (firstEntity == null ? 2 : 0);
          int hw = secondEntity != null && secondEntity.wandering ? 1 : (secondEntity == null ? 2 : 0);
          // Long ids are compared by sign rather than cast to int.
          return dw != hw ? dw - hw : (firstEntity == null || secondEntity == null ? 0 : (firstEntity.entityId - secondEntity.entityId < 0L ? -1 : (firstEntity.entityId - secondEntity.entityId > 0L ? 1 : 0)));
        }
      case 1:
          ActorState actorState1 = (ActorState) first;
          ActorState actorState = (ActorState) second;
          // Mode 1 puts nonzero slot before zero. Within a group it orders by text, with null
          // text as "".
          if (actorState1.slot != 0 && actorState.slot == 0) {
            return -1;
          }
          if (actorState1.slot != 0 || actorState.slot == 0) {
            String firstText = actorState1.text == null ? "" : actorState1.text;
            String secondText = actorState.text == null ? "" : actorState.text;
            return firstText.compareTo(secondText);
          }
          return 1;
      default:
        ReadResult firstResult = (ReadResult) first;
        ReadResult secondResult = (ReadResult) second;
        // Default mode orders by depth, highest first.
        return secondResult.depth - firstResult.depth;
      }
  }
}
