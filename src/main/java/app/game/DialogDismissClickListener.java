/*
 * Click handler for one dialog option. Unless keepDialog is set, it dismisses whatever dialog sits
 * in dialogs[0] at click time, then passes its fixed index to the callback when one is given.
 */
package app.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

public final class DialogDismissClickListener implements View.OnClickListener {
  public final boolean keepDialog;
  public final AlertDialog[] dialogs;
  public final IndexCallback callback;
  public final int index;

  public DialogDismissClickListener(boolean keepDialog, AlertDialog[] dialogs, IndexCallback callback, int index) {
    this.keepDialog = keepDialog;
    this.dialogs = dialogs;
    this.callback = callback;
    this.index = index;
  }

  @Override
  public final void onClick(View view) {
    if (!keepDialog) {
      // A failing dismiss is swallowed, so the callback still runs.
      try {
        Dialog dialog = dialogs[0];
        if (dialog != null) dialog.dismiss();
      } catch (Exception e) {
        // Ignore.
      }
    }
    if (callback != null) {
      callback.onSelect(index);
    }
  }
}
