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
	    GameActivity a = activity;
	    int dir = direction;
	    // Direction 0 goes back and never below page 0; any other value goes forward.
	    if (dir == 0) {
	      if (a.shopPage <= 0) { Toast.makeText(a, "已是第一页", Toast.LENGTH_SHORT).show(); return; }
	      a.shopPage--;
	    } else { a.shopPage++; }
	    try { AlertDialog dd = dialogs[0]; if (dd != null) dd.dismiss(); } catch (Exception ignored) {}
	    a.listDialog = null;
	    String cmd = "list " + pageKey + " " + a.shopPage;
	    a.appendLog("> " + cmd); a.sendCommand(cmd); a.onCommandSent();
	    // The follow-up GameActionTask runs 1200 ms after the command and is kept in shopTimeoutTask.
	    if (a.handler != null) { a.shopTimeoutTask = new GameActionTask(a, 4); a.handler.postDelayed(a.shopTimeoutTask, 1200L); }
	  }
}
