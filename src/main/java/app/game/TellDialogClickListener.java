/*
 * Sends a private message from a dialog with a name input and a message input. The recipient id is
 * tried in order: the typed name, then the known id if the activity recognises it, then name, then
 * altName, and the first positive result wins. With an id it sends a tell command, logs it and
 * keeps the latest 40 sent messages in mailLog. Without one it saves the message as pending and
 * sends a lookup for the typed name or, failing that, name.
 */
package app.game;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;

public final class TellDialogClickListener implements DialogInterface.OnClickListener {
    public final GameActivity activity;
    public final EditText nameInput;
    public final EditText messageInput;
    /**
     * The id is used only when isKnownPlayer confirms it.
     */
    public final long id;
    public final String name;
    public final String altName;

    public TellDialogClickListener(GameActivity activity, EditText nameInput, EditText messageInput, long id, String name, String altName) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.messageInput = messageInput;
        this.id = id;
        this.name = name;
        this.altName = altName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        long provided = 0L;
        String typedName = this.nameInput.getText() == null ? "" : this.nameInput.getText().toString().trim();
        String message = this.messageInput.getText() == null ? "" : this.messageInput.getText().toString().trim();
        // An empty message cancels silently, with no toast.
        if (message.length() == 0) return;
        if (typedName.length() > 0) {
            provided = this.activity.findPlayerId(typedName);
        }
        // A result of zero or less from any step means not found and lets the next step run.
        if (provided <= 0L) {
            long knownId = this.id;
            if (knownId > 0L) {
                if (this.activity.isKnownPlayer(knownId)) {
                    provided = knownId;
                }
            }
        }

        String fallbackName = this.name;
        if (provided <= 0L) {
            if (fallbackName.length() > 0) {
                provided = this.activity.findPlayerId(fallbackName);
            }
        }
        String otherName = this.altName;
        if (provided <= 0L) {
            if (otherName.length() > 0) {
                provided = this.activity.findPlayerId(otherName);
            }
        }
        if (provided > 0L) {
            // An id of 42 and the message "hello" give "tell 42 hello".
            String command = "tell " + provided + " " + message;
            // The logged recipient follows the lookup order: the typed name, then name, then
            // altName.
            String recipient = typedName.length() > 0 ? typedName : (fallbackName.length() > 0 ? fallbackName : otherName);
            this.activity.appendLog(TextUtil.concat("> \u5bc4\u4fe1 ", recipient));
            this.activity.sendCommand(command);
            ArrayList<String> list = this.activity.mailLog;
            // The newest entry goes to the front, and the 41st entry, the oldest, is dropped from
            // the end, so the list holds at most 40.
            list.add(0, "\u3010\u5df2\u5bc4\u3011" + recipient + "\uff1a" + message);
            if (list.size() > 40) {
                list.remove(list.size() - 1);
            }
            this.activity.refreshMailList();
            SoundManager sm = this.activity.soundManager;
            if (sm != null) sm.playSound(sm.messageSoundId, 200L);
            return;
        }

        // This default toast stays when both the typed name and name are empty; altName is never
        // used for the lookup.
        String toast = "\u8bf7\u586b\u5199\u6536\u4ef6\u4eba";
        if (typedName.length() > 0) {
            // The pending recipient, the text and lookupName are stored on the activity before
            // "addfriend 0" plus the name is sent.
            this.activity.pendingMailRecipient = typedName;
            this.activity.pendingMailText = message;
            this.activity.lookupName = typedName;
            this.activity.appendLog("\u67e5\u8be2\u6536\u4ef6\u4eba\uff1a" + typedName);
            this.activity.sendCommand("addfriend 0 " + typedName);
            toast = "\u6b63\u5728\u67e5\u627e " + typedName + " \u2026";
        } else if (fallbackName.length() > 0) {
            this.activity.pendingMailRecipient = fallbackName;
            this.activity.pendingMailText = message;
            this.activity.lookupName = fallbackName;
            this.activity.appendLog("\u67e5\u8be2\u6536\u4ef6\u4eba\uff1a" + fallbackName);
            this.activity.sendCommand("addfriend 0 " + fallbackName);
            toast = "\u6b63\u5728\u67e5\u627e " + fallbackName + " \u2026";
        }
        Toast.makeText(this.activity, toast, Toast.LENGTH_SHORT).show();
    }
}
