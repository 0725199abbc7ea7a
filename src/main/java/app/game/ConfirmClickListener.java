/*
 * Routes a dialog button press to GameActivity: kind 0 calls the static confirmChoice, and any
 * other kind calls alternateChoice on the activity, each with the stored id, title and message.
 */
package app.game;

import android.content.DialogInterface;

import com.valvaria.direct.GameActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
	  public final int kind;
	  public final GameActivity activity;
	  public final long id;
	  public final String title;
	  public final String message;
	  public ConfirmClickListener(GameActivity activity, long id, String title, String message, int kind) { this.kind = kind; this.activity = activity; this.id = id; this.title = title; this.message = message; }
	  @Override public final void onClick(DialogInterface dialog, int which) {
	    switch (kind) {
	      case 0: GameActivity.confirmChoice(activity, id, title, message); break;
	      default: activity.alternateChoice(id, title, message); break;
	    }
	  }
}
