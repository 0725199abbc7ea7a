package app.game;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.valvaria.direct.GameActivity;

public final class DismissHandler implements DialogInterface.OnDismissListener {
	  public final int _kind;
	  public final KeyEvent.Callback target;
	  public DismissHandler(KeyEvent.Callback target, int kind) { _kind = kind; this.target = target; }
	  /**
	   * Most kinds clear fields only while they still refer to the dismissed dialog, so an older
	   * dialog cannot wipe a newer one's state; kinds 2 and 4 act unconditionally.
	   */
	  @Override public final void onDismiss(DialogInterface dialog2) {
	    switch (_kind) {
	      case 0: { GameActivity a = (GameActivity) target; if (a.listDialog == dialog2) { a.listDialog = null; } break; }
	      case 1: { GameActivity a = (GameActivity) target; if (a.itemDialog == dialog2) { a.itemDialog = null; a.itemDialogList = null; a.itemDialogData = null; } break; }
	      case 2: { GameActivity a = (GameActivity) target; a.onMenuDismissed(); break; }
	      case 3: { GameActivity a = (GameActivity) target; if (a.detailDialog == dialog2) { a.detailDialog = null; } break; }
	      case 4: { GameActivity a = (GameActivity) target; a.sheetDialog = null; a.sheetList = null; a.sheetTitle = null; a.sheetBody = null; a.sheetData = null; break; }
	      case 5: { GameActivity a = (GameActivity) target; if (a.skillDialog == dialog2) { a.skillDialog = null; a.skillInfoText = null; a.skillActionButton = null; a.skillListLayout = null; a.skillInfoBar = null; a.selectedSkill = null; } break; }
	      // The full view's route dialog is closed before the references are dropped, then
	      // openListener runs if set.
	      default: { SceneView v2 = (SceneView) target;
	                  SceneView fv = v2.fullView;
	                  if (fv != null) { SceneView.dismissSafely(fv.routeDialog); fv.routeDialog = null; }
	                  v2.fullView = null; v2.infoText = null; v2.stopButton = null;
	                  Runnable r = v2.openListener; if (r != null) r.run(); break; }
	    }
	  }
}
