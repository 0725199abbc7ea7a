/*
 * Turns a picked list index into an action. The option string at that index is checked against a
 * fixed set of keys that begin with an underscore. Those keys refuse or allow messages, either for
 * everyone or for the stored time, target and name. Other keys tune to channel 0 or reply to the
 * last tell. Any other option is passed with its matching entry to GameActivity.runChoice. The
 * fields are fixed at construction, so one listener serves one shown list.
 */
package app.game;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;

public final class ChoiceListener implements IndexCallback {
    public final GameActivity activity;
    public final ArrayList<String> options;
    public final long time;
    public final String target;
    public final String name;
    public final ArrayList<String> entries;

    public ChoiceListener(
            GameActivity activity,
            ArrayList<String> options,
            long time,
            String target,
            String name,
            ArrayList<String> entries) {
        this.activity = activity;
        this.options = options;
        this.time = time;
        this.target = target;
        this.name = name;
        this.entries = entries;
    }

    @Override
    public final void onSelect(int i) {
        // An out-of-range index, such as -1, is ignored without doing anything.
        if (i < 0 || i >= options.size()) return;
        String option = options.get(i);
        if ("_refuse".equals(option)) {
            GameActivity.refuseMessages(activity, 0L, null, null);
            return;
        }
        if ("_listen".equals(option)) {
            GameActivity.listenMessages(activity, 0L, null, null);
            return;
        }
        if ("_refuse_one".equals(option)) {
            // The "_one" variants pass this listener's time, target and name, while the plain ones
            // pass 0 and nulls to act on all messages.
            GameActivity.refuseMessages(activity, this.time, this.target, this.name);
            return;
        }
        if ("_listen_one".equals(option)) {
            GameActivity.listenMessages(activity, this.time, this.target, this.name);
            return;
        }
        if ("_tune0".equals(option)) {
            String cmd = "tune 0 " + activity.channelName;
            // The command is echoed to the log with a "> " prefix before it is sent, so the user
            // sees what was issued.
            activity.appendLog("> " + cmd);
            activity.sendCommand(cmd);
            return;
        }
        if ("_reply_tell".equals(option)) {
            activity.replyTell(activity.lastTellTime, activity.lastTellTarget, activity.lastTellName);
            return;
        }
        // Entries must run parallel to options and be at least as long; the last flag is true only
        // for the literal option "tell".
        GameActivity.runChoice(activity, this.entries.get(i), option,
                "tell".equals(option));
    }
}
