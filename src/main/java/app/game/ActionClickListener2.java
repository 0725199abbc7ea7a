/*
 * Click handler that acts on one ActorState entry for a GameActivity, with mode choosing the
 * action. Mode 0 only closes the entry, while any other mode formats the entry's id and text,
 * applies that result, and then closes the entry.
 */
package app.game;

import com.valvaria.direct.GameActivity;

public final class ActionClickListener2 implements android.view.View.OnClickListener {

    public final int mode;

    public final GameActivity activity;

    public final ActorState entry;

    public ActionClickListener2(GameActivity activity, ActorState entry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(android.view.View btnView) {
        switch (mode) {
            default:
                String formatted = activity.formatEntry(entry.id, entry.text);
                activity.applyEntry(entry.id, formatted);
                GameActivity.closeEntry(activity, entry);
                return;
            case 0:
                GameActivity.closeEntry(activity, entry);
        }
    }
}
