package app.game;

import android.view.View;
import android.widget.LinearLayout;

import com.valvaria.direct.GameActivity;

/**
 * Hides a panel, discriminated by {@code kind}:
 * <ul>
 *   <li>0 — the first panel</li>
 *   <li>any other value — the second panel, also clearing its selection</li>
 * </ul>
 * Each clears its open flag, collapses the view and deactivates the
 * matching tab via {@link GameActivity#setTabActive}.
 */
public final class ViewHider implements Runnable {
    public final int kind;
    public final GameActivity activity;
    public final LinearLayout view;

    public ViewHider(GameActivity activity, LinearLayout view, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        // This touches views, so it must run on the UI thread.
        switch (kind) {
            case 0: {
                activity.firstPanelOpen = false;
                view.setVisibility(View.GONE);
                activity.setTabActive(activity.firstPanelTab, false);
                return;
            }
            default: {
                activity.secondPanelOpen = false;
                // Only the second panel has a selection to clear.
                activity.secondPanelSelection = null;
                view.setVisibility(View.GONE);
                activity.setTabActive(activity.secondPanelTab, false);
                return;
            }
        }
    }
}
