/*
 * Handles touches for several views of a GameActivity in ways chosen by mode. Mode 0 routes a
 * gesture to the button found under its ACTION_DOWN point and holds that button in
 * activity.touchedButton until UP or CANCEL. Mode 2 is a drag handle that resizes the log/input
 * split and saves the ratio on release. Mode 3 closes popups on outside touches, and the others
 * consume nothing or only moves.
 */
package app.game;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import com.valvaria.direct.GameActivity;

public final class GameTouchListener implements View.OnTouchListener {
        public final int mode;
        public final GameActivity activity;

        public GameTouchListener(GameActivity activity, int mode) {
            this.mode = mode;
            this.activity = activity;
        }

        @Override public boolean onTouch(View v, MotionEvent ev) {
            switch (mode) {
            case 0: {
                try {
                    int action = ev.getActionMasked();
                    boolean handled = false;

                    // Hit-testing uses raw screen coordinates, so the touched view's position does
                    // not matter.
                    if (action == android.view.MotionEvent.ACTION_DOWN) {
                        float rx = ev.getRawX();
                        float ry = ev.getRawY();
                        activity.touchedButton = GameActivity.findButtonAt(activity, rx, ry);
                        if (activity.touchedButton != null) {
                            handled = GameActivity.dispatchButtonTouch(activity, activity.touchedButton, ev);
                        }
                    } else if (activity.touchedButton != null) {
                        handled = GameActivity.dispatchButtonTouch(activity, activity.touchedButton, ev);
                        if (action == android.view.MotionEvent.ACTION_UP
                                || action == android.view.MotionEvent.ACTION_CANCEL) {
                            activity.touchedButton = null;
                        }
                    }

                    return handled;
                } catch (Throwable t) {
                    activity.touchedButton = null;
                    return false;
                }
            }
            case 1: {
                return false;
            }
            case 2: {
                    int action = ev.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        activity.dragStartY = ev.getRawY();
                        activity.dragStartRatio = activity.logRatio;
                        // Returning true on DOWN is what makes the later MOVE and UP events
                        // arrive.
                        return true;
                    }
                    if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    // Dragging up gives a positive dy and enlarges the log share. For example,
                    // 60px up over a 600px total adds 0.1.
                    float dy = activity.dragStartY - ev.getRawY();
                    int total = (activity.logPanel == null ? 0 : activity.logPanel.getHeight()) +
                        (activity.inputPanel == null ? 0 : activity.inputPanel.getHeight());
                    // When the panels are unmeasured, half the screen height is used, for example
                    // 960 on a 1920px display.
                    if (total < 80) {
                        total = activity.getResources().getDisplayMetrics().heightPixels / 2;
                    }
                    activity.logRatio = activity.dragStartRatio + dy / total;
                    activity.applyLogRatio();

                    // The ratio is saved only on release, together with a flag marking the split
                    // as user-set.
                    if (action == MotionEvent.ACTION_UP && activity.settingsStore != null) {
                        activity.settingsStore.saveLogShare(activity.logRatio);
                        ((SharedPreferences) activity.settingsStore.prefs).edit().putBoolean("log_share_user", true).apply();
                    }
                    return true;
            }
            case 3: {
                // The event is never consumed, so other handlers still see it.
                if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    GameActivity.dismissPopups(activity);
                }
                return false;
            }
            default: {
                return ev.getAction() == MotionEvent.ACTION_MOVE;
            }
            }
        }
    }
