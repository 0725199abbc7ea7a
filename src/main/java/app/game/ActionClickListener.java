/*
 * Handles taps on trade, hire and learn buttons, and mode picks the behaviour: 0 hires or buys a
 * Candidate, 1 sells the item in a one-slot ActorState holder, and any other mode learns the
 * Counter's text. Each path builds a text command from the stored id and the chosen record, logs
 * it with a "> " prefix and sends it through the activity. In hire mode nothing is sent here: a
 * confirmation dialog is shown, and its positive button hands the same id and candidate to a
 * ChatDialogClickListener.
 */
package app.game;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.valvaria.direct.GameActivity;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Decides how data is cast in onClick: 0 expects a Candidate, 1 an ActorState array, and
     * anything else a Counter.
     */
    public final int mode;
    public final GameActivity activity;
    public final Object data;
    /**
     * Placed right after the command verb, so with id 12 every command starts like "buy 12 ...".
     */
    public final long id;

    public ActionClickListener(int mode, long id, GameActivity activity, Object data) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
        this.id = id;
    }

    /**
     * Shortcut for mode 0, the candidate path.
     */
    public ActionClickListener(GameActivity activity, long id, Candidate candidate) {
        this.mode = 0;
        this.activity = activity;
        this.id = id;
        this.data = candidate;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                Candidate candidate = (Candidate)data;
                // A null candidate ignores the tap and leaves the menus open.
                if (candidate == null) {
                    return;
                }

                activity.closeMenus();
                if (activity.isHireMode()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("\u96c7\u4f63");
                    // A null or empty name falls back to "#" plus the candidate id, so an unnamed
                    // candidate 7 shows as "#7".
                    String name = candidate.name != null && candidate.name.length() > 0 ? candidate.name : new StringBuilder("#").append(candidate.id).toString();
                    // Markup is stripped from the price and a missing price becomes empty, which
                    // later drops the price line from the message.
                    String price = candidate.price != null ? GameActivity.stripMarkup(candidate.price).trim() : "";
                    StringBuilder msg = new StringBuilder();
                    if (activity.isHireMode()) {
                        msg.append("\u96c7\u4f63\u300c").append(name).append("\u300d\uff1f\n");
                        // Each detail line is added only when its field is non-empty, so the
                        // message never shows a label without a value.
                        if (candidate.gender != null && candidate.gender.length() > 0) {
                            msg.append("\u6027\u522b\uff1a").append(candidate.gender).append('\n');
                        }
                        if (candidate.race != null && candidate.race.length() > 0) {
                            msg.append("\u79cd\u65cf\uff1a").append(candidate.race).append('\n');
                        }
                        if (candidate.profession != null && candidate.profession.length() > 0) {
                            msg.append("\u804c\u4e1a\uff1a").append(candidate.profession).append('\n');
                        }
                        if (candidate.level != null && candidate.level.length() > 0) {
                            msg.append("\u7b49\u7ea7\uff1a").append(candidate.level).append('\n');
                        }
                        if (price.length() > 0) {
                            msg.append("\u4ef7\u94b1\uff1a").append(price);
                        }
                    } else {
                        msg.append("\u8d2d\u4e70\u300c").append(name).append("\u300d1\u4e2a\uff1f\n");
                        if (price.length() > 0) {
                            long shopNpcId = activity.shopNpcId;
                            if (activity.isPointsShop(shopNpcId > 0L ? shopNpcId : activity.targetId)) {
                                msg.append("\u70b9\u6570\uff1a").append(price).append('\n');
                            } else {
                                msg.append("\u4ef7\u683c\uff1a").append(price).append("\uff08\u4e701\u4e2a\uff09\n");
                            }
                        }
                        if (candidate.stock > 0L) {
                            msg.append("\u5e97\u5185\u5e93\u5b58\uff1a").append(candidate.stock);
                        }
                    }
                    // The dialog is kept in activeDialog. The hire happens only when the positive
                    // button runs ChatDialogClickListener; the negative button has no listener and
                    // only dismisses.
                    activity.activeDialog = builder.setMessage(msg.toString()).setPositiveButton("\u96c7\u4f63", new ChatDialogClickListener(0, id, activity, candidate)).setNegativeButton("\u53d6\u6d88", null).create();
                    activity.activeDialog.show();
                    return;
                }

                // Outside hire mode the purchase goes out at once: id 12, candidate id 5 and
                // tradeArg 1 give "buy 12 5 1".
                String cmd = "buy " + id + ' ' + candidate.id + ' ' + activity.tradeArg;
                activity.appendLog("> " + cmd);
                activity.prepareTrade();
                activity.sendCommand(cmd);
                return;
            }
            case 1: {
                // Slot 0 holds the chosen item. When it is null a toast asks the user to pick one
                // first and the menus stay open.
                ActorState[] actorStates = (ActorState[])data;
                if (actorStates[0] == null) {
                    Toast.makeText(activity, "\u8bf7\u5148\u70b9\u9009\u8981\u5356\u7684\u7269\u54c1", Toast.LENGTH_SHORT).show();
                    return;
                }

                activity.closeMenus();
                // With id 12, item id 30 and tradeArg 1 this gives "sell 12 30 1"; as with buying,
                // prepareTrade runs before the command is sent.
                String cmd = "sell " + id + ' ' + actorStates[0].id + ' ' + activity.tradeArg;
                activity.appendLog("> " + cmd);
                activity.prepareTrade();
                activity.sendCommand(cmd);
                return;
            }
            default: {
                Counter counter = (Counter)data;
                // A null or empty text sends nothing. Otherwise id 12 and text "abc" give "learn
                // 12 abc"; this path neither closes menus nor calls prepareTrade.
                if (counter.text == null || counter.text.length() == 0) return;
                String cmd = "learn " + id + ' ' + counter.text;
                String msg = TextUtil.concat("> ", cmd);
                activity.appendLog(msg);
                activity.sendCommand(cmd);
                return;
            }
        }
    }
}
