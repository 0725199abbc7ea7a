/*
 * Sends the input line when the keyboard reports a send action or a hardware Enter key-down. It
 * returns true for the events it acts on so the editor does no default handling of them, and false
 * for everything else.
 */
package app.game;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.valvaria.direct.GameActivity;

// 输入框按下发送键或回车键时提交输入。
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final GameActivity activity;

    public EditorActionHandler(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
        // Requiring repeat count 0 means holding Enter submits only once.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            GameActivity.submitInput(activity);
            return true;
        }
        // The event is null for pure keyboard actions, hence the check; requiring ACTION_DOWN
        // keeps the matching key-up from submitting a second time.
        if (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
            GameActivity.submitInput(activity);
            return true;
        }
        return false;
    }
}
