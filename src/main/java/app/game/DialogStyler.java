/*
 * Adjusts an AlertDialog in one of two ways, chosen by mode. Mode 0 fits a showing dialog's window
 * between the activity's top bar and its bottom bar or side bar, using the bars' on-screen
 * positions, so it only helps once those views are laid out. Any other mode restyles the dialog's
 * positive, negative and neutral buttons and their parent containers. Both paths do nothing on a
 * null dialog.
 */
package app.game;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.valvaria.direct.GameActivity;
import com.valvaria.direct.R;

/**
 * mode 0：把对话框窗口放在顶栏与底栏之间；其他 mode：统一对话框按钮样式。
 */
public final class DialogStyler implements Runnable {

    public final int mode;
    public final GameActivity activity;
    public final AlertDialog dialog;

    public DialogStyler(GameActivity activity, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                final AlertDialog d = dialog;
                final GameActivity act = activity;
                // Mode 0 stops without change when the dialog is null, not showing or has no
                // window, since there is nothing to size.
                if (d == null) {
                    break;
                }
                if (!d.isShowing()) {
                    break;
                }
                Window w = d.getWindow();
                if (w == null) {
                    break;
                }
                int screenH = act.getResources().getDisplayMetrics().heightPixels;
                int screenW = act.getResources().getDisplayMetrics().widthPixels;
                // The bottom limit falls back in order: the bottom bar's top edge, then a point at
                // least dp(80) below the side bar's top, then the full screen height.
                int bottomBound = screenH;
                View bottomBar = act.findViewById(R.id.bottom_bar);
                if ((bottomBar != null) && (bottomBar.getHeight() > 0)) {
                    int[] xyB = new int[2];
                    bottomBar.getLocationOnScreen(xyB);
                    bottomBound = xyB[1];
                } else if ((act.sideBar != null) && (act.sideBar.getHeight() > 0)) {
                    int[] xyA = new int[2];
                    act.sideBar.getLocationOnScreen(xyA);
                    int sideBarTop = xyA[1];
                    bottomBound = sideBarTop + Math.max(act.dp(80), act.sideBar.getHeight() / 2);
                }
                // Without a laid-out top bar the dialog starts dp(36) from the top; otherwise it
                // starts dp(4) below the bar.
                int topBound = act.dp(36);
                View topBar = act.findViewById(R.id.top_bar);
                if ((topBar != null) && (topBar.getHeight() > 0)) {
                    int[] xyT = new int[2];
                    topBar.getLocationOnScreen(xyT);
                    int topBarTop = xyT[1];
                    int topBarBottom = topBarTop + topBar.getHeight();
                    topBound = topBarBottom + act.dp(4);
                }
                int dialogMargin = act.dp(8);
                int targetHeight = bottomBound - topBound - dialogMargin;
                // The upper clamp runs last, so half the screen height wins over the dp(120) floor
                // on very short screens. Example at density 1: screen 2000, top 150 and bottom
                // 1800 give 1800 - 150 - 8 = 1642, which is cut to 1000.
                if (targetHeight < act.dp(120)) {
                    targetHeight = act.dp(120);
                }
                if (targetHeight > screenH / 2) {
                    targetHeight = screenH / 2;
                }
                WindowManager.LayoutParams lp = w.getAttributes();
                // lp.y offsets from the top and the window stays centred horizontally.
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                lp.x = 0;
                lp.y = topBound;
                // Width is 92% of the screen width, and dimAmount 0 leaves the content behind the
                // dialog undimmed.
                lp.width = (int) (screenW * 0.92f);
                lp.height = targetHeight;
                lp.dimAmount = 0f;
                w.setAttributes(lp);
                break;
            }
            default: {
                styleDialogActionButtons(dialog);
                break;
            }
        }
    }

    /**
     * Applies one look to each of the three standard buttons that exists; any exception stops the
     * loop and is swallowed, so the buttons can be left partly styled.
     */
    private void styleDialogActionButtons(AlertDialog d) {
        if (d == null) {
            return;
        }
        try {
            int[] buttonIds = new int[]{
                    AlertDialog.BUTTON_POSITIVE,
                    AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL
            };
            for (int id : buttonIds) {
                Button b = d.getButton(id);
                if (b == null) {
                    continue;
                }
                b.setAllCaps(false);
                b.setTransformationMethod(null);
                b.setSingleLine(true);
                b.setIncludeFontPadding(true);
                b.setFocusable(false);
                b.setFocusableInTouchMode(false);
                // The colour is given for every state through a single empty state set, and it is
                // applied before the empty-text check, so hidden buttons get it too.
                b.setTextColor(new ColorStateList(
                        new int[][]{new int[0]},
                        new int[]{Color.parseColor("#FFF8E8")}
                ));
                CharSequence text = b.getText();
                // Buttons with no label are hidden rather than shown as empty boxes.
                if ((text == null) || (text.length() == 0)) {
                    b.setVisibility(View.GONE);
                    continue;
                }
                b.setText(text);
                b.setVisibility(View.VISIBLE);
                b.setTextSize(15);
                b.setTypeface(Typeface.DEFAULT_BOLD);
                b.setMinWidth(activity.dp(88));
                b.setMinimumWidth(activity.dp(88));
                b.setMinHeight(activity.dp(40));
                b.setMinimumHeight(activity.dp(40));
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(0xFF2A1A10);
                gd.setCornerRadius(activity.dp(10));
                // The stroke is at least one pixel even if dp(1) returns zero.
                gd.setStroke(Math.max(1, activity.dp(1)), 0xFFC6A15A);
                b.setBackgroundDrawable(gd);
                b.setPadding(activity.dp(16), activity.dp(6), activity.dp(16), activity.dp(6));

                // The button's parent gets a matching dark background; buttons that share a parent
                // set it again to the same colour.
                ViewParent vp = b.getParent();
                if (vp instanceof View) {
                    View parent = (View) vp;
                    parent.setBackgroundColor(0xFF1C120A);
                }
            }
        } catch (Exception e) {
        }
    }
}
