/*
 * Dialog button listener that dispatches on mode and casts owner and payload to the types each
 * mode expects. Mode 0 echoes and sends an abandon command for the MartialArt payload. Mode 1
 * toggles the pin on the address picked from a String array and refreshes the list. Other modes
 * clear the map selection and try to walk to the String destination through the map's go listener.
 */
package app.game;

import android.content.DialogInterface;
import android.widget.Toast;

import com.valvaria.direct.GameActivity;

// 对话框点击处理：0 确认放弃武功；1 选中列表项切换钉选；其它 地图上确认前往
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object payload;

    /**
     * The owner type depends on mode: ListSelectListener for 0, GameActivity for 1, SceneView
     * otherwise.
     */
    public DialogClickHandler(final Object owner, final Object payload, final int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (mode) {
        case 0: {
            // 确认放弃 → 发 "abandon 0 <id>"
            final MartialArt art = (MartialArt) payload;
            final String id = art.id;
            final String cmd = "abandon 0 " + id;
            final ListSelectListener listener = (ListSelectListener) owner;
            final GameActivity activity = listener.activity;
            final String labeled = TextUtil.concat("> ", cmd);
            activity.appendLog(labeled);
            listener.activity.sendCommand(cmd);
            break;
        }
        case 1: {
            // 切换所选项的钉选并刷新列表
            if (which < 0) break;
            final String[] items = (String[]) payload;
            if (which >= items.length) break;
            final String addr = items[which];
            final GameActivity activity = (GameActivity) owner;
            GameActivity.togglePin(activity, addr);
            activity.refreshList();
            // A GameTask with code 9, holding this handler, is posted to run 120 ms later.
            activity.handler.postDelayed(new GameTask(this, 9), 120L);
            break;
        }
        default: {
            final SceneView map = (SceneView) owner;
            map.selectedPlace = null;
            map.routeRooms = null;
            final GoListener goListener = map.goListener;
            if (goListener != null) {
                final String dest = (String) payload;
                // The go listener is cast to GameCommandHandler, so any other implementation
                // throws ClassCastException.
                final GameCommandHandler handler = (GameCommandHandler) goListener;
                final GameActivity activity = handler.activity;
                final boolean ok = GameActivity.navigateTo(activity, dest);
                // The toast appears only when navigation fails for a non-blank destination; a null
                // or blank destination fails silently.
                if (!ok && dest != null && dest.trim().length() > 0) {
                    Toast.makeText(activity, "没有这条路", Toast.LENGTH_SHORT).show();
                }
            }
            // The status text and the redraw run whether or not a go listener exists.
            map.updateStatusText();
            map.invalidate();
            break;
        }
        }
    }
}
