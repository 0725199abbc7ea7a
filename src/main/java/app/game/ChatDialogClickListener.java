/*
 * Handles a click on a chat dialog entry in one of two ways, chosen by kind, and ignores which
 * button was pressed. Kind 0 reads the payload as a Candidate and sends a purchase command built
 * from id and the activity's trade argument. Any other kind reads the payload as a display name,
 * switches chat to the private channel, targets id and opens the chat input for a whisper.
 */
package app.game;

import android.content.DialogInterface;

import com.valvaria.direct.GameActivity;

/**
 * kind 0：购买；其他：切到私聊频道并对目标密语。
 */
public final class ChatDialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final GameActivity activity;

    public final long id;

    public final Object payload;

    public ChatDialogClickListener(int kind, long id, GameActivity activity, Object payload) {
        this.kind = kind;
        this.activity = activity;
        this.id = id;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                // Kind 0 requires a Candidate payload; any other object fails this cast.
                final Candidate item = (Candidate) payload;
                // Command shape is "buy <id> <item key> <tradeArg>", echoed with a "> " prefix
                // before sending.
                String cmd = "buy " + id + " " + item.key + " " + activity.tradeArg;
                activity.appendLog("> " + cmd);
                activity.sendCommand(cmd);
                break;
            }

            default: {
                String name = (String) payload;
                GameActivity.selectChatChannel(activity, "私聊", "tell", true);
                // The target id is stored on the activity and, when it exists, on the surface
                // view, so both hold the same whisper target.
                activity.targetId = id;
                if (activity.surfaceView != null) {
                    activity.surfaceView.setTargetId(id);
                }
                activity.openChatInput();
                if (activity.chatInput != null) {
                    activity.chatInput.setHint("密语 " + name);
                    activity.chatInput.requestFocus();
                }
                // A failure while dismissing the info dialog is swallowed, so the whisper setup
                // above still stands.
                if (activity.infoDialog != null && activity.infoDialog.isShowing()) {
                    try {
                        activity.infoDialog.dismiss();
                    } catch (Exception e) {

                    }
                }
                break;
            }
        }
    }
}
