/*
 * Dialog cancel listener that does one of three things depending on mode, casting the stored
 * target to the type that mode needs. Mode 0 clears the activity's dialogOpen flag unless
 * pendingClose is set. Mode 1 hands the work to GameActivity.restoreState. Any other mode drops
 * the map's selected place and route, then refreshes the status text and redraws the map.
 */
package app.game;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.valvaria.direct.GameActivity;

// 对话框取消回调：0 未待关闭时清 dialogOpen；1 还原界面状态；其它 清除地图选中并重绘
public final class CancelHandler implements DialogInterface.OnCancelListener {
    public final int mode;
    public final KeyEvent.Callback target;

    /**
     * The target is GameActivity for modes 0 and 1 and SceneView otherwise. A wrong type throws
     * ClassCastException.
     */
    public CancelHandler(final KeyEvent.Callback target, final int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onCancel(final DialogInterface d) {
        switch (mode) {
        case 0:
            final GameActivity activity = (GameActivity) target;
            if (!activity.pendingClose) {
                activity.dialogOpen = false;
            }
            break;
        case 1: {
            GameActivity.restoreState((GameActivity) target);
            break;
        }
        default: {
            final SceneView map = (SceneView) target;
            map.selectedPlace = null;
            map.routeRooms = null;
            map.updateStatusText();
            map.invalidate();
            break;
        }
        }
    }
}
