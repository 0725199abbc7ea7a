/*
 * Long-click listener that toggles the pin on the given name, refreshes the activity's list, and
 * shows a toast with the new state read back through isPinned.
 */
package app.game;

import android.view.View;
import android.widget.Toast;

import com.valvaria.direct.GameActivity;

// Long press toggles pinning
public final class PinLongClickListener implements View.OnLongClickListener {
    public final GameActivity activity;
    public final String name;

    public PinLongClickListener(final GameActivity activity, final String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public boolean onLongClick(final View v) {
        GameActivity.togglePin(activity, name);
        activity.refreshList();
        final boolean pinned = activity.isPinned(name);
        Toast.makeText(activity, pinned ? "已钉" : "取消钉", Toast.LENGTH_SHORT).show();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
