package app.game;

import android.view.View;

import com.valvaria.direct.GameActivity;

/**
 * A row of the bag list: a click opens the popup of that item.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final GameActivity activity;
    public final ActorState item;
    public final int mode;

    public ItemClickListener(GameActivity activity, ActorState item, int mode) {
        this.activity = activity;
        this.item = item;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        GameActivity.openEntry(activity, item);
    }
}
