/*
 * Index callback for list pickers, where mode decides how the chosen element of items is treated.
 * Mode 0 treats items as MartialArt and asks for confirmation before abandoning one. Mode 1 treats
 * items as command strings to send, with "_back" returning to the skills view. Other modes send a
 * practice command for the item. Each mode ignores an index outside the list.
 */
package app.game;

import android.app.AlertDialog;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;

// 列表选择回调：0 放弃武功（先确认）；1 发送所选命令（"_back" 返回）；其它 练习所选项
public final class ListSelectListener implements IndexCallback {
    public final int mode;
    public final GameActivity activity;
    public final ArrayList items;

    public ListSelectListener(final GameActivity activity, final ArrayList items, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onSelect(final int which) {
        switch (mode) {
        case 0:
            // 放弃武功：点选 → 确认框
            if (which < 0 || which >= items.size()) break;
            final MartialArt art = (MartialArt) items.get(which);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("确信放弃");
            final String msg = "放弃「" + CharacterSheet.trimDisplayName(CharacterSheet.artLabel(art)) + "」？";
            // The confirm button gets a mode 0 DialogClickHandler, which later sends the abandon
            // command through this listener's activity.
            final DialogClickHandler yes = new DialogClickHandler(this, art, 0);
            final AlertDialog alert = builder.setMessage(msg)
                    .setPositiveButton("确信放弃", yes)
                    .setNegativeButton("取消", null).create();
            alert.show();
            // The alert is passed to trackDialog only after it has been shown.
            activity.trackDialog(alert);
            break;
        case 1:
            // 发送所选命令；"_back" → 返回
            if (which < 0 || which >= items.size()) break;
            final String cmd = (String) items.get(which);
            if ("_back".equals(cmd)) {
                GameActivity.showSkills(activity);
            } else {
                final String labeled = TextUtil.concat("> ", cmd);
                activity.appendLog(labeled);
                activity.sendCommand(cmd);
                // After sending, a GameTask with code 6 is posted to run 200 ms later.
                activity.handler.postDelayed(new GameTask(this, 6), 200L);
            }
            break;
        default:
            // 练习所选项
            if (which < 0 || which >= items.size()) break;
            // The item is joined by string concatenation, so any element type works; for example,
            // item "sword" gives "practice 0 sword".
            final String cmd2 = "practice 0 " + items.get(which);
            final String labeled2 = TextUtil.concat("> ", cmd2);
            activity.appendLog(labeled2);
            activity.sendCommand(cmd2);
            break;
        }
    }
}
