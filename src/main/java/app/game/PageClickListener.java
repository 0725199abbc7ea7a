/*
 * Handles a shop page button: it moves shopPage, closes the current list dialog and sends a list
 * command for the new page.
 */
package app.game;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.valvaria.direct.GameActivity;

public final class PageClickListener implements View.OnClickListener {
	  public final GameActivity activity;
	  public final int direction;
	  public final AlertDialog[] dialogs;
	  public final long pageKey;
	  public PageClickListener(GameActivity activity, int direction, AlertDialog[] dialogs, long pageKey) { this.activity = activity; this.direction = direction; this.dialogs = dialogs; this.pageKey = pageKey; }
	  @Override public final void onClick(View v) {
	    if (direction == 0) {
	      // Direction 0 goes back and is refused with a toast at page 0. Any other direction goes
	      // forward with no upper limit.
	      if (activity.shopPage <= 0) { Toast.makeText(activity, "已是第一页", Toast.LENGTH_SHORT).show(); return; }
	      activity.shopPage--;
	    } else { activity.shopPage++; }
	    try { AlertDialog dialog = dialogs[0]; if (dialog != null) dialog.dismiss(); } catch (Exception ignored) {}
	    activity.listDialog = null;
	    // For example, pageKey 7 and shopPage 2 give "list 7 2".
	    String cmd = "list " + pageKey + " " + activity.shopPage;
	    activity.appendLog("> " + cmd); activity.sendCommand(cmd); activity.onCommandSent();
	    // The follow-up GameActionTask runs 1200 ms after the command and is kept in shopTimeoutTask.
	    if (activity.handler != null) { activity.shopTimeoutTask = new GameActionTask(activity, 4); activity.handler.postDelayed(activity.shopTimeoutTask, 1200L); }
	  }
}
