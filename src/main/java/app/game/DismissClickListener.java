/*
 * Handles a view click by mode. Mode 0 dismisses the activity's current dialog while
 * dismissingDialog is raised, clears currentDialog, then runs the optional action. Other modes
 * only run the action and swallow its exceptions.
 */
package app.game;

import android.app.Dialog;
import android.view.View;

import com.valvaria.direct.GameActivity;

public final class DismissClickListener implements View.OnClickListener {

    public final int mode;
    public final GameActivity activity;
    public final Runnable action;

    public DismissClickListener(GameActivity activity, Runnable action, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.action = action;
    }

    @Override public void onClick(View v) {
        switch (mode) {
            case 0:
                // The flag is reset even if dismiss throws, because that exception is caught. An
                // exception from action in this mode still propagates.
                activity.dismissingDialog = true;
                try {
                    final Dialog dialog = activity.currentDialog;
                    if (dialog != null && dialog.isShowing()) activity.currentDialog.dismiss();
                } catch (Exception e) { }
                activity.dismissingDialog = false;
                activity.currentDialog = null;
                if (action != null) action.run();
                break;
            default:
                if (action != null) {
                    try {
                        action.run();
                    } catch (Exception e) { }
                }
        }
    }
}
