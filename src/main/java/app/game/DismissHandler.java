/*
 * Clears GameActivity or SceneView references when a dialog closes, and kind picks which fields to
 * clear. Kinds 0 to 5 cast target to GameActivity, and any other kind casts it to SceneView.
 */
package app.game;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.valvaria.direct.GameActivity;

public final class DismissHandler implements DialogInterface.OnDismissListener {
	  public final int kind;
	  public final KeyEvent.Callback target;
	  public DismissHandler(KeyEvent.Callback target, int kind) { this.kind = kind; this.target = target; }
	  @Override public final void onDismiss(DialogInterface dialog) {
	    switch (kind) {
	      // Clears the field only if it still holds the dismissed dialog, so a newer dialog stored
	      // there survives.
	      case 0: { GameActivity activity = (GameActivity) target; if (activity.listDialog == dialog) { activity.listDialog = null; } break; }
	      case 1: { GameActivity activity = (GameActivity) target; if (activity.itemDialog == dialog) { activity.itemDialog = null; activity.itemDialogList = null; activity.itemDialogData = null; } break; }
	      case 2: { GameActivity activity = (GameActivity) target; activity.onMenuDismissed(); break; }
	      case 3: { GameActivity activity = (GameActivity) target; if (activity.detailDialog == dialog) { activity.detailDialog = null; } break; }
	      // Clears the sheet fields without checking which dialog was dismissed.
	      case 4: { GameActivity activity = (GameActivity) target; activity.sheetDialog = null; activity.sheetList = null; activity.sheetTitle = null; activity.sheetBody = null; activity.sheetData = null; break; }
	      case 5: { GameActivity activity = (GameActivity) target; if (activity.skillDialog == dialog) { activity.skillDialog = null; activity.skillInfoText = null; activity.skillActionButton = null; activity.skillListLayout = null; activity.skillInfoBar = null; activity.selectedSkill = null; } break; }
	      // Also dismisses the full view's route dialog and runs openListener after the view
	      // fields are cleared.
	      default: { SceneView map = (SceneView) target;
	                  SceneView fullView = map.fullView;
	                  if (fullView != null) { SceneView.dismissSafely(fullView.routeDialog); fullView.routeDialog = null; }
	                  map.fullView = null; map.infoText = null; map.stopButton = null;
	                  Runnable r = map.openListener; if (r != null) r.run(); break; }
	    }
	  }
}
