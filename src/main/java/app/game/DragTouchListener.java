/*
 * Makes a floating view draggable and tells tap, double tap, long press and drag apart within one
 * touch stream. Down records the raw pointer and start margins and arms a 350 ms long-press task.
 * A move past 6 dp starts a drag that shifts the view by the pointer delta. Up then saves a
 * clamped position under key, reports a double tap within 280 ms, or performs a click. State is
 * shared with the activity through clickSuppressed, lastTapTimes, longPressTasks and dragState,
 * which ButtonClickHandler and LayoutStabilizer read.
 */
package app.game;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valvaria.direct.GameActivity;

public final class DragTouchListener implements View.OnTouchListener {
    public final GameActivity activity;
    public final String key;
    /**
     * True from startDrag until the gesture ends; moved records that a move event came after it.
     */
    public boolean dragging;
    public boolean moved;
    public float downX;
    public float downY;
    /**
     * Margins at touch-down, to which the pointer delta is added to place the view while dragging.
     */
    public int startLeft;
    public int startTop;

    public DragTouchListener(GameActivity activity, String key) {
        this.activity = activity;
        this.key = key;
        this.dragging = false;
        this.moved = false;
    }

    /**
     * The early return keeps a second call in the same gesture from resetting the start margins.
     * dragState 1 makes LayoutStabilizer ignore layout passes while the view moves.
     */
    public final void startDrag(View view) {
        if (this.dragging) return;
        this.dragging = true;
        this.activity.dragState = 1;
        this.activity.clickSuppressed.put(view, true);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (lp != null) {
            this.startLeft = lp.leftMargin;
            this.startTop = lp.topMargin;
        }
        // Raised above the resting elevation of 28 that release restores.
        view.setElevation(64.0f);
        try {
            // A failure here is swallowed, so the drag still starts.
            view.bringToFront();
        } catch (Throwable ignored) {}
    }

    @Override
    public final boolean onTouch(View view, MotionEvent ev) {
        try {
            this.activity.noteUserActivity();
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                this.dragging = false;
                this.moved = false;
                // Each gesture starts unsuppressed and with any earlier long-press task cancelled,
                // so state from a previous touch does not carry over.
                this.activity.clickSuppressed.put(view, false);
                this.downX = ev.getRawX();
                this.downY = ev.getRawY();
                FrameLayout.LayoutParams lpStart = (FrameLayout.LayoutParams) view.getLayoutParams();
                this.startLeft = lpStart == null ? 0 : lpStart.leftMargin;
                this.startTop = lpStart == null ? 0 : lpStart.topMargin;
                GameActivity.cancelPendingLongPress(this.activity, view);

                RunnableTask longPress = new RunnableTask(this, view, 2);
                this.activity.longPressTasks.put(view, longPress);
                // The task is stored per view so that release, a drag start or an exception can
                // cancel it before the 350 ms pass.
                view.postDelayed(longPress, 350L);
                return true;
            }

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                GameActivity.cancelPendingLongPress(this.activity, view);
                boolean wasDragging = this.dragging;
                boolean wasMoved = this.moved;
                this.dragging = false;
                this.activity.dragState = 0;
                // Only a drag with movement is clamped and saved; a drag with no movement falls
                // through to the tap handling below.
                if (wasDragging && wasMoved) {
                    FrameLayout.LayoutParams lpRelease = (FrameLayout.LayoutParams) view.getLayoutParams();
                    if (lpRelease != null && this.activity.floatContainer != null) {
                        int parentW = Math.max(this.activity.floatContainer.getWidth(), 1);
                        int parentH = Math.max(this.activity.floatContainer.getHeight(), 1);
                        int childW = Math.max(view.getWidth(), this.activity.dp(40));
                        int childH = Math.max(view.getHeight(), this.activity.dp(28));

                        // The upper bound is the container size minus the view size, with the view
                        // counted as at least 40 by 28 dp and the container as at least 1 px; a
                        // 1080 px container and a 200 px view give 880.
                        lpRelease.leftMargin = this.activity.clamp(lpRelease.leftMargin, parentW - childW);
                        lpRelease.topMargin = this.activity.clamp(lpRelease.topMargin, parentH - childH);
                        view.setLayoutParams(lpRelease);

                        if (this.activity.settingsStore != null) {
                            this.activity.settingsStore.saveFloatPosition(this.key, lpRelease.leftMargin, lpRelease.topMargin);
                        }
                    }
                    view.setElevation(28.0f);
                    // The click that follows the release is suppressed, so dropping the view does
                    // not trigger its action.
                    this.activity.clickSuppressed.put(view, true);
                    return true;
                }

                if (wasDragging) {
                    view.setElevation(28.0f);
                }
                // A cancelled gesture is no tap.
                if (action == MotionEvent.ACTION_CANCEL) return true;

                long now = System.currentTimeMillis();
                long[] lastTap = this.activity.lastTapTimes.get(view);

                // a second tap within 280 ms counts as a double tap
                if (lastTap != null && now - lastTap[0] < 280L) {
                    this.activity.lastTapTimes.remove(view);
                    GameActivity.onFloatDoubleTap(this.activity, this.key);
                    this.activity.clickSuppressed.put(view, true);
                    return true;
                }

                // A first tap records its time and clicks at once, so a double tap clicks on the
                // first tap and runs onFloatDoubleTap on the second.
                this.activity.lastTapTimes.put(view, new long[]{now});
                this.activity.clickSuppressed.put(view, false);
                view.performClick();
                return true;
            }

            if (action == MotionEvent.ACTION_MOVE) {
                float deltaX = ev.getRawX() - this.downX;
                float deltaY = ev.getRawY() - this.downY;
                if (!this.dragging) {
                    // Movement up to 6 dp counts as jitter: pixel deltas of 3 and 4 have length 5,
                    // which stays a tap whenever dp(6) is 5 or more.
                    if (Math.hypot(deltaX, deltaY) <= this.activity.dp(6)) return true;
                    GameActivity.cancelPendingLongPress(this.activity, view);
                    this.startDrag(view);
                }
                this.moved = true;
                this.activity.clickSuppressed.put(view, true);
                GameActivity.moveFloatingView(this.activity, view, this.startLeft, this.startTop, deltaX, deltaY);
                return true;
            }

            return false;
        } catch (Throwable throwable) {
            this.activity.dragState = 0;
            GameActivity.cancelPendingLongPress(this.activity, view);
            return false;
        }
    }
}
