/*
 * Receives an amount through IntCallback and builds a game command from the stored command and id.
 * It echoes that command to the log with a '> ' prefix and sends it through the GameActivity.
 */
package app.game;

import com.valvaria.direct.GameActivity;
import com.valvaria.direct.GameSurfaceView;

/**
 * Kind 0 rewrites a drop command with the chosen amount. Other kinds append id and amount
 * to the command.
 */
public final class CommandRunner implements IntCallback {

    public final int kind;

    public final GameActivity activity;

    public final String command;

    public final long id;

    public CommandRunner(GameActivity activity, String command, long id, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.command = command;
        this.id = id;
    }

    @Override
    public final void onValue(int amount) {
        switch (kind) {
            default:
                // E.g. command "buy", id 5 and amount 3 give "buy 5 3".
                String withAmount = command + " " + id + " " + amount;
                activity.appendLog("> " + withAmount);
                activity.sendCommand(withAmount);
                return;
            case 0: {
                // Tokens are split on any run of whitespace, and the first token is always
                // replaced by "drop".
                String[] parts = command.trim().split("\\s+");
                String line;
                // Long form: "drop 7 3 4 to 9" with amount 2 gives "drop 7 3 4 to 9 2", and any
                // tokens after the sixth are dropped.
                if (parts.length >= 6 && "to".equals(parts[4])) {
                    line = "drop " + parts[1] + " " + parts[2] + " " + parts[3] + " to " + parts[5] + " " + amount;
                } else if (parts.length < 4 || !"to".equals(parts[2])) {
                    // Fall back to the player's position, or 12,12 when unknown
                    GameSurfaceView surface = activity.surfaceView;
                    // Reached with fewer than four tokens or no "to" as the third token; only this
                    // runner's id and the amount are kept from the input.
                    int x = 12;
                    int y = 12;
                    if (surface != null) {
                        x = surface.getPlayerX() > 0 ? activity.surfaceView.getPlayerX() : 12;
                        y = activity.surfaceView.getPlayerY() > 0 ? activity.surfaceView.getPlayerY() : 12;
                    }
                    // E.g. id 5, player at 3,4 and amount 2 give "drop 5 3 4 to 0 2".
                    line = "drop " + id + " " + x + " " + y + " to 0 " + amount;
                } else {
                    // Short form: "drop 7 to 9 1" with amount 2 gives "drop 7 to 9 2", so any old
                    // amount is replaced.
                    line = "drop " + parts[1] + " to " + parts[3] + " " + amount;
                }
                activity.appendLog("> " + line);
                activity.sendCommand(line);
                return;
            }
        }
    }
}
