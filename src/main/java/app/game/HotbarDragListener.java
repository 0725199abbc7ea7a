/*
 * Touch handler for the floating hotbar that tells a tap, a long press and a drag apart. On down
 * it records the raw touch point and the hotbar's margins and schedules a long-press task for 450
 * ms later. Moving more than 6dp cancels that task and starts a drag that shifts the hotbar from
 * the saved margins. Up or cancel ends the drag and saves the new position, or clicks the view if
 * no long press fired. While dragging it sets activity.hotbarDragging and dragState, and clears
 * them on release or on any error.
 */
package app.game;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.valvaria.direct.GameActivity;

public final class HotbarDragListener implements View.OnTouchListener {
    public final GameActivity activity;
    // 拖动手势状态。
    public boolean dragging;
    public boolean moved;
    /**
     * Reset on down and checked here, but never set to true in this class.
     */
    public boolean longPressed;
    public float downX;
    public float downY;
    /**
     * Margins captured at down; each move applies the total offset from the down point to these,
     * so errors do not build up over many moves.
     */
    public int startLeft;
    public int startTop;
    public RunnableTask longPressTask;

    public HotbarDragListener(GameActivity activity) {
        this.activity = activity;
        this.dragging = false;
        this.moved = false;
        this.longPressed = false;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        try {
            // Every touch counts as user activity and brings back a hidden UI before the gesture
            // is handled.
            activity.noteUserActivity();
            if (!activity.uiShown) {
                activity.showUi();
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    this.dragging = false;
                    this.moved = false;
                    this.longPressed = false;
                    this.downX = event.getRawX();
                    this.downY = event.getRawY();
                    FrameLayout.LayoutParams lp =
                            activity.hotbar == null
                                    ? null
                                    : (FrameLayout.LayoutParams)
                                            activity.hotbar.getLayoutParams();
                    this.startLeft = lp != null ? lp.leftMargin : 0;
                    this.startTop = lp != null ? lp.topMargin : 0;
                    // Stops parent views from intercepting the gesture, so a drag is not taken
                    // over as a scroll.
                    if (v.getParent() != null) {
                        v.getParent()
                                .requestDisallowInterceptTouchEvent(true);
                    }
                    // Any earlier pending task is removed so only one long press is ever queued.
                    if (this.longPressTask != null) {
                        v.removeCallbacks(this.longPressTask);
                    }
                    this.longPressTask = new RunnableTask(this, v, 1);
                    v.postDelayed(this.longPressTask, 450L);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Raw screen coordinates are used because the view moves under the finger;
                    // view-local coordinates would shift as it moves.
                    float dx = event.getRawX() - this.downX;
                    float dy = event.getRawY() - this.downY;
                    if (!this.dragging) {
                        // Movement of 6dp or less is consumed without starting a drag, and the
                        // long press stays pending; dx 30 and dy 40 give a distance of 50 pixels.
                        if (!(Math.hypot(dx, dy) > activity.dp(6))) {
                            return true;
                        }
                        if (this.longPressTask != null) {
                            v.removeCallbacks(this.longPressTask);
                        }
                        // Once the long press has fired, movement never turns into a drag.
                        if (this.longPressed) {
                            return true;
                        }
                        this.dragging = true;
                        activity.hotbarDragging = true;
                        activity.dragState = 1;
                        if (activity.hotbar != null) {
                            // Raised elevation and bringToFront draw the bar above its siblings
                            // while it moves; release sets the elevation back to 18.
                            activity.hotbar.setElevation(64f);
                            try {
                                activity.hotbar.bringToFront();
                            } catch (Throwable ignored) {
                            }
                        }
                    }

                    this.moved = true;
                    HorizontalScrollView bar = activity.hotbar;
                    if (bar != null) {
                        GameActivity.moveFloatingView(activity, bar,
                                this.startLeft, this.startTop, dx, dy);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (this.longPressTask != null) {
                        v.removeCallbacks(this.longPressTask);
                    }
                    // A release counts as a drag only when a drag started and a move was applied.
                    boolean wasDrag = this.dragging && this.moved;
                    this.dragging = false;
                    activity.hotbarDragging = false;
                    activity.dragState = 0;
                    if (activity.hotbar != null) {
                        activity.hotbar.setElevation(18f);
                    }
                    // 保存自由拖动位置。
                    if (wasDrag && activity.hotbar != null) {
                        FrameLayout.LayoutParams fl =
                                (FrameLayout.LayoutParams)
                                        activity.hotbar.getLayoutParams();
                        if (fl != null && activity.settingsStore != null) {
                            activity.settingsStore.saveFloatPosition(
                                    "hotbar", fl.leftMargin, fl.topMargin);
                        }
                        return true;
                    }
                    // 长按已触发时不再执行点击。
                    if (!this.longPressed && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }
                    return true;
            }
        } catch (Throwable ignored) {
            // Any error clears the drag flags and returns false, leaving the event unconsumed.
            activity.hotbarDragging = false;
            activity.dragState = 0;
        }
        return false;
    }
}
