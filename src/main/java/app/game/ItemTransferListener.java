/*
 * IntCallback that runs once an amount is chosen. It builds a get command (kind 0) or a give
 * command (any other kind) for one item, logs the command with a '> ' prefix and sends it through
 * the GameActivity.
 */
package app.game;

import com.valvaria.direct.GameActivity;

public final class ItemTransferListener implements IntCallback {

    public final int kind;

    public final GameActivity activity;

    public final long peerId;

    public final long itemId;

    public ItemTransferListener(GameActivity activity, long peerId, long itemId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.peerId = peerId;
        this.itemId = itemId;
    }

    @Override
    public final void onValue(int amount) {
        switch (kind) {
            default:
                String giveCmd = "give " + itemId + " to " + peerId + " " + amount;
                activity.appendLog("> " + giveCmd);
                activity.sendCommand(giveCmd);
                return;
            case 0:
                // A peerId of 0 or less omits "from": item 12 with amount 3 gives "get 12 3".
                String getCmd = peerId > 0 ? "get " + itemId + " from " + peerId + " " + amount
                        : "get " + itemId + " " + amount;
                activity.appendLog("> " + getCmd);
                activity.sendCommand(getCmd);
        }
    }
}
