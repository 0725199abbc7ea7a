/*
 * Item click handler for a list backed by the activity's playerIds. It resolves the clicked player
 * and shows a styled dialog titled with that player. The dialog's one item is handled by
 * ChatDialogClickListener in mode 1.
 */
package app.game;

import android.app.AlertDialog;

import com.valvaria.direct.GameActivity;

public final class PathItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final GameActivity activity;
    public PathItemClickListener(GameActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
        // Out-of-range positions are ignored, so playerIds.get cannot throw.
        if (position < 0 || position >= activity.playerIds.size()) return;
        final long playerId = activity.playerIds.get(position);
        PlayerInfo player = activity.players.get(playerId);
        // Ids missing from players are shown as "#" plus the id, e.g. "#42".
        final String name = player != null ? player.describe() : "#" + playerId;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(name)
                .setItems(new CharSequence[]{"密语"}, new ChatDialogClickListener(1, playerId, activity, name))
                .setNegativeButton("关闭", null)
                .create();
        dialog.show();
        activity.styleDialog(dialog);
    }
}
