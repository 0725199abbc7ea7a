/*
 * Turns an index picked in one of several option lists into an action, with kind deciding what
 * items and payload hold. In kinds 0 to 5 items are command strings or ActorState rows, and
 * payload is the Entity acted on. In the default kind payload is a list of labels parallel to
 * items. An index outside items does nothing. Most picks end in appendLog plus sendCommand, and
 * some branches also change battle and character-sheet state at once instead of waiting for a
 * reply.
 */
package app.game;

import android.view.View;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;

// MenuChoiceListener
// handles an index picked from one of several option menus; kind tells which menu
public final class MenuChoiceListener implements IndexCallback {
  /**
   * Selects how items and payload are cast in onSelect.
   */
  public final int kind;
  public final GameActivity activity;
  public final ArrayList items;
  public final Object payload;

  public MenuChoiceListener(GameActivity activity, ArrayList items, Object payload, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.items = items;
    this.payload = payload;
  }

  @Override
  public final void onSelect(int idx) {
    GameActivity act = this.activity;
    Object extra = this.payload;
    ArrayList optionItems = this.items;
    switch (kind) {
      case 0:
        if (idx >= 0 && idx < optionItems.size()) {
          // "_cast" and "_drop_to_box" are handled in the activity and never sent as commands.
          String cmd = (String) optionItems.get(idx);
          if ("_cast".equals(cmd)) {
            act.castOn((Entity) extra);
          } else if ("_drop_to_box".equals(cmd)) {
            GameActivity.dropToBox(act, (Entity) extra);
          } else if (act.handleLocalCommand(cmd)) {
          } else {
            // Reached only when handleLocalCommand returns false; the command is echoed with "> "
            // and sent.
            act.appendLog("> " + cmd);
            act.sendCommand(cmd);
          }
        }
        break;
      case 1:
        if (idx >= 0 && idx < optionItems.size()) {
          // The picked row is the item, and the payload Entity is the receiver.
          ActorState item = (ActorState) optionItems.get(idx);
          long targetId = ((Entity) extra).entityId;
          GiveItemCallback giveCallback = new GiveItemCallback(this, item, targetId);
          // count is the most that can be given. Above 1 a quantity is asked for; otherwise 1 is
          // given directly.
          if (item.count > 1) {
            act.showQuantityDialog("\u4e22\u5165\u6570\u91cf", item.count, giveCallback);
          } else {
            giveCallback.onValue(1);
          }
        }
        break;
      case 2:
        if (idx >= 0 && idx < optionItems.size()) {
          // Same as kind 0 but without the drop-to-box or local-command handling.
          String cmd = (String) optionItems.get(idx);
          if ("_cast".equals(cmd)) {
            act.castOn((Entity) extra);
          } else {
            act.appendLog("> " + cmd);
            act.sendCommand(cmd);
          }
        }
        break;
      case 3:
        if (idx >= 0 && idx < optionItems.size()) {
          String cmd = (String) optionItems.get(idx);
          if ("_cast".equals(cmd)) {
            act.castOn((Entity) extra);
          } else if ("_drop_to_box".equals(cmd)) {
            GameActivity.dropToBox(act, (Entity) extra);
          } else if (act.handleLocalCommand(cmd)) {
          } else {
            act.appendLog("> " + cmd);
            act.sendCommand(cmd);
            // Apply "get <id> from <source>" locally right away
            if (cmd.startsWith("get ") && act.battle != null) {
              try {
                // For "get 1205 from 88", parts[1] gives item id 1205 and parts[2] must be "from".
                // A non-numeric id throws and skips the local update.
                String[] parts = cmd.trim().split("\\s+");
                if (parts.length >= 4 && "from".equals(parts[2])) {
                  long itemId = Long.parseLong(parts[1]);
                  Entity entity = act.battle.getEntity(itemId);
                  // The name and level are read before the entity is removed from the battle.
                  String targetName = entity != null ? entity.name : null;
                  int targetLevel = entity != null ? entity.level : 0;
                  act.battle.removeEntity(itemId);
                  CharacterSheet cs = act.characterSheet;
                  if (cs != null) {
                    // The taken entity is added to the sheet with a count of 1.
                    cs.updateActor(itemId, targetName, 1, targetLevel, false, false);
                  }
                  act.refreshEntityList();
                  // The container view is rebuilt only while it is visible.
                  if (act.containerView != null && act.containerView.getVisibility() == View.VISIBLE) {
                    GameActivity.refreshContainerView(act);
                  }
                }
              } catch (Exception e) {
              }
              if (act.handler != null) {
                // Posted for every "get " command while a battle exists, whether or not the local
                // update went through.
                act.handler.postDelayed(new GameTask(this, 4), 400L);
              }
            }
          }
        }
        break;
      case 4:
        if (idx >= 0 && idx < optionItems.size()) {
          String cmd = (String) optionItems.get(idx);
          Entity entity = (Entity) extra;
          long selfId = act.selfId;
          // A fixed fallback name is used when there is no sheet or no name.
          String selfName = (act.characterSheet != null && act.characterSheet.name != null)
              ? act.characterSheet.name : "\u81ea\u5df1";
          GameActivity.performEntityAction(act, cmd, entity, selfId, selfName);
        }
        break;
      case 5:
        if (idx >= 0 && idx < optionItems.size()) {
          // Builds "use <item id> to <entity id>".
          String cmd = "use " + ((ActorState) optionItems.get(idx)).id + " to "
              + ((Entity) extra).entityId;
          act.appendLog("> " + cmd);
          act.sendCommand(cmd);
        }
        break;
      default:
        if (idx >= 0 && idx < optionItems.size()) {
          String command = (String) optionItems.get(idx);
          @SuppressWarnings("unchecked")
          ArrayList<String> labels = (ArrayList<String>) extra;
          // labels must be at least as long as items, since the same index is read from both.
          String selectedLabel = labels.get(idx);

          // Only labels with one of these three prefixes can be handled locally. Any other pick is
          // logged by its label, not "> ", and sent as is.
          if (selectedLabel.startsWith("\u7ed9")
              || selectedLabel.startsWith("\u4e22\u6389")
              || selectedLabel.startsWith("\u4e22\u5230")) {
            if (!act.handleLocalCommand(command)) {
              act.appendLog(selectedLabel);
              act.sendCommand(command);

              // Only the third prefix, with " to " after the start of the command, updates local
              // state.
              if (selectedLabel.startsWith("\u4e22\u5230")
                  && command.indexOf(" to ") > 0
                  && act.battle != null) {
                try {
                  String[] parts = command.trim().split("\\s+");
                  long itemId = 0;
                  long targetId = 0;
                  // Two layouts are accepted. With 6 or more tokens and "to" fifth, "x 77 a b to
                  // 9" gives item 77 and target 9. With "to" third, "x 77 to 9" gives the same
                  // pair.
                  if (parts.length >= 6 && "to".equals(parts[4])) {
                    itemId = Long.parseLong(parts[1]);
                    targetId = Long.parseLong(parts[5]);
                  } else if (parts.length >= 4 && "to".equals(parts[2])) {
                    itemId = Long.parseLong(parts[1]);
                    targetId = Long.parseLong(parts[3]);
                  }

                  // A zero id means neither layout matched.
                  if (itemId > 0 && targetId > 0) {
                    CharacterSheet cs = act.characterSheet;
                    ActorState row = cs.actors.get(itemId);

                    // Put the dropped item into the target locally
                    Battle battle = act.battle;
                    // A missing sheet row falls back to icon 0 and empty text.
                    battle.recordGive(
                        row != null ? row.icon : 0,
                        itemId,
                        targetId,
                        row != null ? row.text : "");

                    cs.removeActor(itemId);
                    act.refreshEntityList();

                    Entity target = act.battle.getEntity(targetId);
                    if (target != null && act.handler != null) {
                      // The follow-up runs 350 ms later and only when the target is still in the
                      // battle.
                      act.handler.postDelayed(new RunnableTask(this, target, 4), 350L);
                    }
                  }
                } catch (Exception e) {
                }
              }
            }
          } else {
            act.appendLog(selectedLabel);
            act.sendCommand(command);
          }
        }
        break;
    }
  }
}
