package app.game;

import android.view.View;

import com.valvaria.direct.GameActivity;

/**
 * Click listener for buttons of the game screen, by mode: 9 opens the inventory, 21 steps the
 * guide page back or closes the guide when it has no history, any other mode closes the guide.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final GameActivity activity;
    public final int mode;

    public ActivityClickListener(GameActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 9:
                GameActivity.openInventory(activity);
                return;
            case 21:
                if (activity.guideView.canGoBack()) {
                    activity.guideView.goBack();
                } else {
                    activity.guideDialog.dismiss();
                }
                return;
            default:
                activity.guideDialog.dismiss();
                return;
        }
    }
}
