package app.game;

import android.content.DialogInterface;
import android.view.View;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;

/**
 * The bag's items. Mode 0: a row of the bag list (item is its ActorState), a click opens the popup
 * of that item. Mode 1: the 行囊 menu (item is the bag's list), a pick opens the popup of that row.
 * Mode 2: the popup's actions (item is their commands), run as MenuChoiceListener kind 0 runs them.
 */
public final class ItemClickListener implements View.OnClickListener, IndexCallback, DialogInterface.OnClickListener {
    public final GameActivity activity;
    public final Object item;
    public final int mode;

    public ItemClickListener(GameActivity activity, Object item, int mode) {
        this.activity = activity;
        this.item = item;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        GameActivity.openEntry(activity, (ActorState) item);
    }

    @Override
    public final void onSelect(int index) {
        GameActivity.openEntry(activity, ((ArrayList<ActorState>) item).get(index));
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new MenuChoiceListener(activity, (ArrayList) item, null, 0).onSelect(which);
    }
}
