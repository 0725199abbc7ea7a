/*
 * Casts a skill picked from a list on the given caster id. onSelect ignores indexes outside the
 * list and asks GameActivity.buildCastArgs for the argument text. An empty result shows a short
 * toast and sends nothing. Otherwise it logs an echo line and sends "cast <casterId> <args>".
 */
package app.game;

import android.widget.Toast;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;

public final class CastSkillCallback implements IndexCallback {
  public final GameActivity activity;
  public final ArrayList<ItemRecord> skills;
  public final String casterName;
  public final long casterId;

  public CastSkillCallback(GameActivity activity, ArrayList<ItemRecord> skills, String casterName, long casterId) {
    this.activity = activity;
    this.skills = skills;
    this.casterName = casterName;
    this.casterId = casterId;
  }

  @Override
  public final void onSelect(int index) {
    // The range check keeps a negative or stale index from throwing on skills.get.
    if (index >= 0 && index < skills.size()) {
      ItemRecord skill = skills.get(index);
      String resolved = GameActivity.buildCastArgs(activity, skill);
      if (resolved.length() == 0) {
        Toast.makeText(activity, "\u65e0\u6cd5\u65bd\u653e", Toast.LENGTH_SHORT).show();
      } else {
        skill = skills.get(index);
        // The displayed name comes from description, and falls back to value when description is
        // null or empty.
        String skillName = skill.description != null && skill.description.length() > 0 ? skill.description : skill.value;
        String echo = "\u5bf9" + casterName + "\u65bd\u5c55\u300c" + skillName + "\u300d";
        activity.appendLog(echo);
        activity.sendCommand("cast " + casterId + " " + resolved);
      }
    }
  }
}
