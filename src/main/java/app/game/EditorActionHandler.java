package app.game;

import android.view.KeyEvent;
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
        GameActivity x = this.activity;
        // 4 is EditorInfo.IME_ACTION_SEND. 66 is KEYCODE_ENTER and action 0 is ACTION_DOWN.
        // Requiring repeat count 0 means holding Enter submits only once.
        if (actionId == 4) {
            GameActivity.submitInput(x);
            return true;
        }
        if (e != null && e.getKeyCode() == 66
                && e.getAction() == 0 && e.getRepeatCount() == 0) {
            GameActivity.submitInput(x);
            return true;
        }
        return false;
    }
}
