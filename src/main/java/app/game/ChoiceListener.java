package app.game;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;

public final class ChoiceListener implements IndexCallback {
    public final GameActivity activity;
    public final ArrayList options;
    public final long time;
    public final String target;
    public final String name;
    public final ArrayList entries;

    public ChoiceListener(
            GameActivity activity,
            ArrayList options,
            long time,
            String target,
            String name,
            ArrayList entries) {
        this.activity = activity;
        this.options = options;
        this.time = time;
        this.target = target;
        this.name = name;
        this.entries = entries;
    }

    @Override
    public final void onSelect(int i) {
        // An index outside options is ignored.
        if (i < 0 || i >= options.size()) return;
        String a = (String) options.get(i);
        GameActivity x = this.activity;
        // The plain _refuse and _listen options pass 0L and nulls. The _one variants pass this
        // message's time, target and name.
        if ("_refuse".equals(a)) {
            GameActivity.refuseMessages(x, 0L, null, null);
            return;
        }
        if ("_listen".equals(a)) {
            GameActivity.listenMessages(x, 0L, null, null);
            return;
        }
        if ("_refuse_one".equals(a)) {
            GameActivity.refuseMessages(x, this.time, this.target, this.name);
            return;
        }
        if ("_listen_one".equals(a)) {
            GameActivity.listenMessages(x, this.time, this.target, this.name);
            return;
        }
        if ("_tune0".equals(a)) {
            String j = "tune 0 " + x.channelName;
            x.appendLog("> " + j);
            x.sendCommand(j);
            return;
        }
        if ("_reply_tell".equals(a)) {
            x.replyTell(x.lastTellTime, x.lastTellTarget, x.lastTellName);
            return;
        }
        // Any other option runs the entry at the same index, so entries must be at least as long
        // as options. The last argument is true only for "tell".
        GameActivity.runChoice(x, (String) this.entries.get(i), a,
                "tell".equals(a));
    }
}
