package app.game;

import com.valvaria.direct.GameActivity;
import com.valvaria.direct.GameSurfaceView;

/**
 * Kind 0 rewrites a drop command with the chosen amount. Other kinds append amount and maxAmount
 * to the command.
 */
public final class CommandRunner implements IntCallback {

    public final int kind;

    public final GameActivity activity;

    public final String command;

    public final long amount;

    public CommandRunner(GameActivity activity, String command, long amount, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.command = command;
        this.amount = amount;
    }

    @Override
    public final void onValue(int maxAmount) {
        switch (kind) {
            default:
                String xb = command + " " + amount + " " + maxAmount;
                activity.appendLog("> " + xb);
                activity.sendCommand(xb);
                return;
            case (0): {
                // Six or more words with "to" fifth keep words 1-3 and the target, so "x a b c to
                // d" gives "drop a b c to d N". Four or more words with "to" third give "drop item
                // to target". Anything else drops at the player's position with target 0.
                String[] parts = command.trim().split("\\s+");
                String line;
                if (parts.length >= 6 && "to".equals(parts[4])) {
                    line = "drop " + parts[1] + " " + parts[2] + " " + parts[3] + " to " + parts[5] + " " + maxAmount;
                } else if (parts.length < 4 || !"to".equals(parts[2])) {
                    // Fall back to the player's position, or 12,12 when unknown
                    GameSurfaceView surface = activity.surfaceView;
                    int x = 12;
                    int y = 12;
                    if (surface != null) {
                        // A coordinate that is not positive counts as unknown and becomes 12.
                        x = surface.getPlayerX() > 0 ? activity.surfaceView.getPlayerX() : 12;
                        y = activity.surfaceView.getPlayerY() > 0 ? activity.surfaceView.getPlayerY() : 12;
                    }
                    line = "drop " + amount + " " + x + " " + y + " to 0 " + maxAmount;
                } else {
                    line = "drop " + parts[1] + " to " + parts[3] + " " + maxAmount;
                }
                activity.appendLog("> " + line);
                activity.sendCommand(line);
                return;
            }
        }
    }
}
