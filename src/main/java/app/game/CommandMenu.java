package app.game;

import android.widget.Toast;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The Object fields hold different types per constructor. onSelect needs a List<MartialArt> and a
 * GameActivity, and onValue needs a String. With the no-arg constructor, either callback throws
 * ClassCastException: that form is SceneView's room map, where items maps a room name to its Room and
 * activity lists every Room (RunnableTask fills it from webmap.json).
 */
public final class CommandMenu implements IndexCallback, IntCallback {
  final Object items;
  final Object activity;
  CommandMenu() {
    items = new HashMap<String, String>();
    activity = new ArrayList<String>();
  }
  public CommandMenu(GameActivity activity, Object items) { this.activity = activity; this.items = items; }
  /** The room map's rooms by name. */
  HashMap<String, Room> rooms() { return (HashMap<String, Room>) items; }
  /** Every room of the room map, for the world view. */
  ArrayList<Room> worldNodes() { return (ArrayList<Room>) activity; }
  @Override public void onSelect(int index) {
    // An out-of-range index is ignored.
    if (index < 0 || index >= ((List<MartialArt>) items).size()) return;
    final List<MartialArt> arts = (List<MartialArt>) items; final GameActivity activity = (GameActivity) this.activity;
    final String id = arts.get(index).id;
    final LinkedHashMap<String, MartialArt> known = activity.characterSheet.arts;
    final MartialArt current = known.get(id); final String title = current == null ? id : CharacterSheet.artLabel(current);
    final ArrayList<MartialArt> matches = new ArrayList<>();
    // Collects known arts with level above 0 whose keywords contain this id.
    if (id != null && id.length() != 0) for (final MartialArt art : known.values()) if (art != null && art.level > 0 && art.keywords != null && art.keywords.length() != 0 && art.keywords.indexOf(id) >= 0) matches.add(art);
    final ArrayList<String> labels = new ArrayList<>(); final ArrayList<String> commands = new ArrayList<>();
    if (current != null && current.description != null && current.description.length() > 0) {
      final MartialArt enabled = known.get(current.description);
      final String enabledName = CharacterSheet.trimDisplayName(enabled == null ? current.description : CharacterSheet.artLabel(enabled));
      labels.add("撤销" + enabledName); commands.add("enable 0 " + id + " none");
      // Checks the first 7 bare-hand ids. learned switches between undoing the combination and
      // combining.
      if (id != null) for (int i = 0; i < 7; i++) if (CharacterSheet.BARE_HAND_ARTS[i].equals(id)) { labels.add(current.learned ? "撤销空手技组合" : "组合" + enabledName); commands.add(current.learned ? "prepare 0 none" : "prepare 0 " + current.description); break; }
    }
    // The art already enabled is not offered again.
    for (final MartialArt art : matches) if (current == null || !art.id.equals(current.description)) { labels.add("准备" + CharacterSheet.artLabel(art)); commands.add("enable 0 " + id + " " + art.id); }
    // With no options, shows a toast and no menu. The back entry is added only when real options
    // exist.
    if (labels.isEmpty()) { Toast.makeText(activity, "无可准备武学", Toast.LENGTH_SHORT).show(); return; }
    labels.add("返回上级"); commands.add("_back");
    activity.showMenu(title, labels.toArray(new String[labels.size()]), new ListSelectListener(activity, commands, 1), false);
  }
  /**
   * The value is appended directly, so items "x " and 5 give "x 5".
   */
  @Override public void onValue(int value) { final String command = ((String) items) + value; ((GameActivity) activity).appendLog(TextUtil.concat("> ", command)); ((GameActivity) activity).sendCommand(command); }
}
