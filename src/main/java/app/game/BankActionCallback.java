/*
 * Maps a bank menu choice to an action for the NPC id: 0 shows the balance, 1 to 3 open a prompt
 * for deposit, withdraw or loan, 4 sends an ask command, and any other index does nothing.
 */
package app.game;

import com.valvaria.direct.GameActivity;

public final class BankActionCallback implements IndexCallback {
    public final GameActivity activity;
    public final long id;

    public BankActionCallback(GameActivity gameActivity, long id) {
        this.activity = gameActivity;
        this.id = id;
    }

    @Override
    public final void onSelect(int index) {
        String cmd;
        String key = "";
        if (index != 0) {
            if (index == 4) {
                cmd = "ask " + this.id;
                this.activity.sendCommand(cmd);
                return;
            } else if (index == 1) {
                key = "deposit";
            } else if (index == 2) {
                key = "withdraw";
            } else if (index == 3) {
                key = "loan";
            } else {
                return;
            }

            // Amount-based actions are not sent here; promptBankAction receives the id and the key
            // and collects the rest.
            this.activity.promptBankAction(this.id, key);
            return;
        }

        // For index 0 a log line is written first, then, for id 12, "balance 12" is sent.
        cmd = "balance " + this.id;
        this.activity.appendLog("\u67e5\u770b\u5e10\u6237");
        this.activity.sendCommand(cmd);
    }
}
