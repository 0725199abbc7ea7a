package app.game;

import android.app.AlertDialog;
import android.view.View;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;

/**
 * Mode 11 is the 角色升级 button: it asks first, and the confirm button sends "upgrade" through
 * ChoiceClickListener mode 0. Any other mode is the action button of the skill overview: it opens
 * the prepare menu of the selected skill, and does nothing while no skill is selected.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final GameActivity activity;
    public final int mode;

    public ButtonClickListener(GameActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 11: {
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("角色升级")
                        .setMessage("确定升级？")
                        .setPositiveButton("升级", new ChoiceClickListener(activity, 0))
                        .setNegativeButton("取消", null).create();
                dialog.show();
                return;
            }
            default: {
                MartialArt art = activity.selectedSkill;
                if (art == null) return;
                ArrayList<MartialArt> arts = new ArrayList<MartialArt>();
                arts.add(art);
                new CommandMenu(activity, arts).onSelect(0);
                return;
            }
        }
    }
}
