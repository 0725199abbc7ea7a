/*
 * Show listener that attaches page-turning click listeners to the neutral and positive buttons of
 * the activity's dialog once that dialog is on screen.
 */
package app.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.valvaria.direct.GameActivity;

// 对话框显示时给中间钮(BUTTON_NEUTRAL，上一页)与确定钮(BUTTON_POSITIVE，下一页)接上翻页
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final GameActivity owner;

    public DialogShowListener(final GameActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onShow(final DialogInterface d) {
        // The dialog is read from owner.dialog rather than from the passed interface, so
        // owner.dialog must already refer to the dialog being shown.
        final AlertDialog dlg = owner.dialog;
        // The neutral button goes to the previous page and the positive one to the next.
        final View prev = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
        final View next = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        // A button the dialog lacks comes back null and is skipped. Replacing a button's own
        // listener keeps the dialog open after a page turn.
        if (prev != null) prev.setOnClickListener(new PageNavListener(this, 0));
        if (next != null) next.setOnClickListener(new PageNavListener(this, 1));
    }
}
