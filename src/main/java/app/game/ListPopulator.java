/*
 * Rebuilds the on-screen counter list. It clears the activity's three label maps and the
 * container, then adds a clickable four-cell row and a divider for each non-null counter. A row
 * shows the label, the counter's current value, and the level and exp of the martial art keyed by
 * the counter's text; its cells are stored in the maps under that text. The serial given at
 * construction is passed on to every row's click listener.
 */
package app.game;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvaria.direct.GameActivity;

public final class ListPopulator implements Runnable {
    public final GameActivity activity;
    public final long serial;

    public ListPopulator(GameActivity activity, long serial) {
        this.activity = activity;
        this.serial = serial;
    }

    @Override
    public final void run() {
        // Nothing is touched unless both the container and the counters list exist, so the old
        // rows then stay as they are.
        if (activity.listContainer != null && activity.counters != null) {
            // The maps are cleared together with the views so that no entry keeps a cell that was
            // removed.
            activity.nameLabels.clear();
            activity.levelLabels.clear();
            activity.expLabels.clear();
            activity.listContainer.removeAllViews();

            for (int i = 0; i < activity.counters.size(); ++i) {
                Counter c = activity.counters.get(i);
                if (c != null) {
                    activity.bindCounter(c);

                    // A name is shown unless the label is a bare number; then the cell is empty.
                    String displayName = c.label != null && !CharacterSheet.isNumeric(c.label) ? CharacterSheet.trimDisplayName(c.label) : "";
                    int intVal = 0;
                    int maxVal = 1;

                    if (activity.characterSheet != null && c.text != null) {
                        MartialArt art = activity.characterSheet.arts.get(c.text);
                        if (art != null) {
                            intVal = art.level;
                            // Without a matching art the row shows 0 and 1, and an exp of zero or
                            // less is also shown as 1.
                            maxVal = art.exp <= 0 ? 1 : art.exp;
                        }
                    }

                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(8));
                    row.setMinimumHeight(activity.dp(40));
                    row.setClickable(true);

                    TextView nameT = activity.createCell(displayName, 2.2F, Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    TextView currT = activity.createCell(String.valueOf(c.current), 1.0F, Gravity.CENTER);
                    TextView intT = activity.createCell(String.valueOf(intVal), 1.0F, Gravity.CENTER);
                    TextView maxT = activity.createCell(String.valueOf(maxVal), 1.0F, Gravity.CENTER);
                    row.addView(nameT);
                    row.addView(currT);
                    row.addView(intT);
                    row.addView(maxT);

                    // Counters with the same text overwrite each other's map entries, so only the
                    // last such row's cells are kept.
                    if (c.text != null) {
                        activity.nameLabels.put(c.text, nameT);
                        activity.levelLabels.put(c.text, intT);
                        activity.expLabels.put(c.text, maxT);
                    }

                    row.setOnClickListener(new ActionClickListener(2, serial, activity, c));
                    activity.listContainer.addView(row);
                    View line = new View(activity);
                    line.setBackgroundColor(0x55C6A15A);
                    // The divider is at least one pixel high, even when 1dp rounds down to zero.
                    activity.listContainer.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, activity.dp(1))));
                }
            }
        }
    }
}
