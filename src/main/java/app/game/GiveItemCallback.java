/*
 * Sends give commands, and owner and list are cast differently depending on which method runs.
 * onSelect treats owner as a GameActivity and list as an ArrayList of ActorState, and gives the
 * chosen entry to targetId. onValue treats owner as a MenuChoiceListener and list as one
 * ActorState, and gives a typed amount of it.
 */
package app.game;

import android.view.View;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;

public final class GiveItemCallback implements IndexCallback, IntCallback {
    public final Object owner;
    public final Object list;
    public final long targetId;

    public GiveItemCallback(Object owner, Object list, long targetId) {
      this.owner = owner;
      this.list = list;
      this.targetId = targetId;
    }

    @Override
    public final void onSelect(int index) {
      if (index >= 0 && index < ((ArrayList<ActorState>) list).size()) {
        String command = "give " + ((ArrayList<ActorState>) list).get(index).id + " to " + targetId;
        GameActivity gameActivity = (GameActivity) owner;
        // A command that handleLocalCommand accepts is neither logged nor sent.
        if (!gameActivity.handleLocalCommand(command)) {
          gameActivity.appendLog("> " + command);
          gameActivity.sendCommand(command);
        }
      }
    }

    @Override
    public final void onValue(int amount) {
      // The command is logged and sent before any local bookkeeping, whether or not a battle
      // exists.
      String command = ((MenuChoiceListener) owner).activity.buildGiveCommand(((ActorState)
              list).id, targetId, amount);
      ((MenuChoiceListener) owner).activity.appendLog("> " + command);
      ((MenuChoiceListener) owner).activity.sendCommand(command);

      // Local inventory and list updates run only while a battle object is present.
      if (((MenuChoiceListener) owner).activity.battle != null) {
        // The item is recorded and removed only when amount reaches its count. Smaller amounts
        // leave it in inventory.
        if (amount >= ((ActorState) list).count) {
          ((MenuChoiceListener) owner).activity.battle.recordGive(((ActorState) list).icon, ((ActorState) list).id, targetId, ((ActorState) list).text);
          ((MenuChoiceListener) owner).activity.characterSheet.removeActor(((ActorState) list).id);
        }

        ((MenuChoiceListener) owner).activity.refreshEntityList();
        // The container is refreshed only when it exists and is visible.
        if (((MenuChoiceListener) owner).activity.containerView != null && ((MenuChoiceListener) owner).activity.containerView.getVisibility() == View.VISIBLE) {
          GameActivity.refreshContainerView(((MenuChoiceListener) owner).activity);
        }
      }

      if (((MenuChoiceListener) owner).activity.handler != null) {
        ((MenuChoiceListener) owner).activity.handler.postDelayed(new GameTask(this, 3), 350L);
      }
    }
  }
