/*
 * Watches the layout passes of one view until they settle. Each pass while no drag is active is
 * counted, and a change in the view's top position or height triggers onLayoutChanged. After six
 * counted passes it calls onLayoutSettled once and unregisters itself.
 */
package app.game;

import android.view.View;
import android.view.ViewTreeObserver;

import com.valvaria.direct.GameActivity;

public final class LayoutStabilizer implements ViewTreeObserver.OnGlobalLayoutListener {
    public final GameActivity activity;
    public final View view;

    public LayoutStabilizer(GameActivity gameActivity, View view) {
        this.activity = gameActivity;
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        // Passes during a drag are skipped entirely, so they neither count nor report changes.
        if (this.activity.dragState > 0) return;

        int[] loc = new int[2];
        this.view.getLocationInWindow(loc);
        int top = loc[1];

        // Top and height are combined into one number: a top of 100 and a height of 500 give 700.
        int signature = top * 2 + this.view.getHeight();
        activity.layoutPassCount = activity.layoutPassCount + 1;

        if (signature != activity.layoutSignature) {
            activity.layoutSignature = signature;
            activity.onLayoutChanged();
        }

        // layoutSettled limits onLayoutSettled to one call even when the observer is no longer
        // alive and the listener cannot be removed.
        if (activity.layoutPassCount >= 6 && !activity.layoutSettled) {
            activity.layoutSettled = true;
            activity.onLayoutSettled();
        }

        if (activity.layoutPassCount >= 6 && this.view.getViewTreeObserver().isAlive()) {
            this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
