/*
 * Rebuilds a LinearLayout with one TextView per item on the current five-item page, first clamping
 * the shared pageIndex. With showDetails, each label is rebuilt from the skillEntries entry at the
 * same absolute index and written back into items. With colorText, a label is tinted by a trailing
 * hex color if that color is bright enough. Each view's OptionClickListener gets the item's
 * absolute index.
 */
package app.game;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;
import java.util.List;

public final class PageRenderer implements Runnable {
  public final GameActivity activity;
  public final LinearLayout container;
  public final List<String> items;
  public final int[] pageIndex;
  public final boolean showDetails;
  public final boolean colorText;
  public final boolean compact;
  public final IndexCallback callback;

  public PageRenderer(
      GameActivity activity,
      LinearLayout container,
      ArrayList<String> items,
      int[] pageIndex,
      boolean showDetails,
      boolean colorText,
      boolean compact,
      IndexCallback callback) {
    this.activity = activity;
    this.container = container;
    this.items = items;
    this.pageIndex = pageIndex;
    this.showDetails = showDetails;
    this.colorText = colorText;
    this.compact = compact;
    this.callback = callback;
  }

  @Override
  public final void run() {
    container.removeAllViews();
    int size = items.size();
    // Clamping keeps the index valid after the list shrinks. With 7 items there are 2 pages, so an
    // index of 3 becomes 1 and items 5 and 6 are shown. An empty list shows nothing.
    int pages = size > 0 ? (size + 4) / 5 : 1;
    if (pageIndex[0] >= pages) {
      pageIndex[0] = pages - 1;
    }
    if (pageIndex[0] < 0) {
      pageIndex[0] = 0;
    }

    int start = pageIndex[0] * 5;
    int end = Math.min(size, start + 5);
    for (int slot = start; slot < end; ++slot) {
      TextView view = new TextView(activity);
      String label = items.get(slot);
      // Null labels are shown as empty text.
      label = label != null ? label : "";
      if (showDetails && activity.skillEntries != null && slot < activity.skillEntries.size()) {
        BattleEffect skill = activity.skillEntries.get(slot);
        if (skill == null) {
          label = "";
        } else {
          activity.ensureSkillLoaded(skill);
          // The name comes from basicArtName of the code when that is non-empty. Otherwise the raw
          // name is used.
          String skillName =
              skill.code != null && CharacterSheet.basicArtName(skill.code).length() > 0
                  ? CharacterSheet.basicArtName(skill.code)
                  : "";
          if (skillName.length() == 0 && skill.name != null) {
            String localized = CharacterSheet.containsChinese(skill.name) ? skill.name : "";
            if (localized.length() > 0) {
              skillName = localized;
            }
          }
          if (skillName.length() == 0 && skill.name != null) {
            skillName = skill.name;
          }
          String prefix = skill.disabled ? "\u25a1" : "";
          // Points of zero or less are shown as 1.
          int points = skill.points <= 0 ? 1 : skill.points;
          label = prefix + skillName + "  " + skill.level + "\u7ea7  " + points + "\u70b9";
        }
        // The item is overwritten with the formatted text, so items holds display labels from then
        // on.
        items.set(slot, label);
      }

      view.setText(label);
      int color = -727868;

      if (colorText) {
        // Color comes from a trailing "#RRGGBB" in the label.
        int parsed = -727868;
        int hash = label.lastIndexOf('#');
        // The six characters after the last '#' are parsed as RGB and made opaque. A tail that is
        // too short, or bad hex, keeps the default.
        if (hash >= 0 && hash + 7 <= label.length()) {
          try {
            parsed = Integer.parseInt(label.substring(hash + 1, hash + 7), 16) | 0xff000000;
          } catch (Exception e) {
            parsed = -727868;
          }
        }
        // Only use colors bright enough to read.
        if (((parsed & 255) * 114 + (parsed >> 8 & 255) * 587 + (parsed >> 16 & 255) * 299) / 1000 >= 160) {
          // The luma weights are 299, 587 and 114 per thousand for red, green and blue. #0000FF
          // scores 29 and is rejected, while #FFFF00 scores 225 and is used.
          color = parsed;
        }
      }

      view.setTextColor(color);
      view.setTextSize(13.0F);
      view.setPadding(
          activity.dp(4),
          activity.dp(5),
          activity.dp(4),
          activity.dp(5));
      if (showDetails) {
        view.setSingleLine(true);
      }
      view.setOnClickListener(
          new OptionClickListener(this, slot, 1));
      container.addView(view);
    }
  }
}
