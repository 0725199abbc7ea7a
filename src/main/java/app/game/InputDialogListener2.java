package app.game;

import android.content.DialogInterface;
import android.widget.EditText;

import com.valvaria.direct.GameActivity;

/**
 * Mode 0 submits the trimmed text unless it is empty. Other modes use the text as a destination (an
 * exit or a room) and show a toast when no way leads there.
 */
public final class InputDialogListener2 implements android.content.DialogInterface.OnClickListener {

    public final int mode;

    public final GameActivity activity;

    public final EditText input;

    public InputDialogListener2(GameActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            default:
                // A null text is treated as empty.
                String destination = input.getText() == null ? "" : input.getText().toString().trim();
                boolean fired = GameActivity.navigateTo(activity, destination);
                if (!fired) {
                    android.widget.Toast.makeText(activity, "没有这条路", android.widget.Toast.LENGTH_SHORT).show();
                }
                return;
            case 0:
                String text = input.getText() == null ? "" : input.getText().toString().trim();
                if (text.length() == 0) return;
                activity.submitInput(text);
        }
    }
}
