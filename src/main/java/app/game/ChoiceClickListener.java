/*
 * Handles a dialog button by its fixed mode and ignores which button was pressed. Mode 0 logs and
 * sends the upgrade command, and mode 1 passes the activity to GameActivity.confirmChoice. Mode 2
 * does nothing. Any other mode clears the SceneView's route and selection, then refreshes its
 * status text and redraws.
 */
package app.game;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.valvaria.direct.GameActivity;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final KeyEvent.Callback target;

    public ChoiceClickListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // The mode sets the target's type: 0 and 1 cast it to GameActivity, other values except 2
        // to SceneView. A mismatch throws ClassCastException.
        switch (mode) {
            case 0: {
                final GameActivity activity = (GameActivity) target;
                activity.appendLog("> upgrade");
                activity.sendCommand("upgrade");
                break;
            }
            case 1: GameActivity.confirmChoice((GameActivity)target); break;
            case 2: break;
            default: {
                // 取消当前路线并重绘
                final SceneView map = (SceneView) target;
                // Both fields are cleared before updateStatusText and invalidate, so the status
                // text and redraw see no route or selection.
                map.routeRooms = null;
                map.selectedPlace = null;
                map.updateStatusText();
                map.invalidate();
            }
        }
    }
}
