/*
 * Performs one of four deferred layout jobs on the activity's views, chosen by mode. Mode 0
 * re-lays a floating panel and then posts a follow-up GameTask. Mode 1 places the left and right
 * floating panels side by side at the top, re-posting itself while sizes are unmeasured. Mode 2
 * renders text once its view has width, and mode 3, set by the ScrollView constructor, caps a
 * scroll area's height by its content and the screen. What view and data must hold depends on
 * mode.
 */
package app.game;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvaria.direct.GameActivity;

public final class LayoutTask implements Runnable {

    public final int mode;
    public final GameActivity activity;
    public final View view;
    public final Object data;

    public LayoutTask(GameActivity activity, View view, Object data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
        this.data = data;
    }

    /**
     * Sets mode 3: data is the scroll view to size, and view is the content view whose bottom is
     * measured.
     */
    public LayoutTask(GameActivity activity, ScrollView data, TextView view) {
        this.mode = 3;
        this.activity = activity;
        this.data = data;
        this.view = view;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                final LinearLayout panel = (LinearLayout) view;
                // Only panels inside a FrameLayout and tagged Boolean.TRUE are repositioned, and
                // layoutFloatingPanel is told whether this is the active panel; the GameTask
                // follow-up is posted in every case.
                if (panel.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    if (Boolean.TRUE.equals(panel.getTag())) {
                        boolean isActive = (panel == activity.activePanel);
                        activity.layoutFloatingPanel(panel, isActive);
                    }
                }
                panel.post(new GameTask(this, 5));
                break;
            }

            case 1: {
                // 等布局测量完成后，把左右两个浮动面板并排放在顶部
                final LinearLayout panel = (LinearLayout) view;
                if (Boolean.TRUE.equals(panel.getTag())) {
                    View parent = (panel.getParent() instanceof View) ? (View) panel.getParent() : null;
                    if (parent != null) {
                        int panelH = panel.getHeight();
                        // Re-posts until the parent and panel have sizes, at most 8 times, then
                        // proceeds with whatever sizes exist. data must be an int[] holding the
                        // attempt count.
                        boolean measuredNow = parent.getWidth() > 0 && parent.getHeight() > 0 && panelH > 0;
                        if (!measuredNow) {
                            int[] attempts = (int[]) data;
                            if (attempts[0] < 8) {
                                attempts[0]++;
                                panel.post(this);
                                return;
                            }
                        }
                        int pw = 0, ph = 0;
                        View panelParent = null;
                        // Sizes come from the container of the left panel, or of the right panel
                        // when the left one has no container; with neither, pw and ph stay 0 and
                        // nothing is placed.
                        if (activity.leftPanel != null && activity.leftPanel.getParent() instanceof View) {
                            panelParent = (View) activity.leftPanel.getParent();
                        } else if (activity.rightPanel != null && activity.rightPanel.getParent() instanceof View) {
                            panelParent = (View) activity.rightPanel.getParent();
                        }
                        if (panelParent != null) {
                            pw = panelParent.getWidth();
                            ph = panelParent.getHeight();
                        }
                        if ((pw > 0) && (ph > 0)) {
                            int gap = activity.dp(16);
                            int inset = activity.dp(4);
                            int ideal = activity.dp(156);
                            int panelRoom = pw - inset * 2 - gap;
                            // Each panel gets the ideal width when two fit, else half the room but
                            // at least dp(108). At density 1 with pw 400 the room is 400 - 8 - 16
                            // = 376, which is at least 312, so the width is 156; with pw 300 the
                            // room is 276, giving max(108, 138) = 138.
                            int actual = panelRoom >= ideal * 2 ? ideal : Math.max(activity.dp(108), panelRoom / 2);
                            boolean leftShown = activity.leftPanel != null && activity.leftPanel.getVisibility() == View.VISIBLE
                                    && Boolean.TRUE.equals(activity.leftPanel.getTag());
                            boolean rightShown = activity.rightPanel != null && activity.rightPanel.getVisibility() == View.VISIBLE
                                    && Boolean.TRUE.equals(activity.rightPanel.getTag());
                            int panelHeight = Math.max(leftShown ? activity.leftPanel.getHeight() : 0,
                                    rightShown ? activity.rightPanel.getHeight() : 0);
                            // Unless at least one shown panel has a height, neither panel's layout
                            // params change.
                            if (panelHeight > 0) {
                                Math.max(0, ph - panelHeight - inset);
                                if (leftShown) {
                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) activity.leftPanel.getLayoutParams();
                                    lp.gravity = Gravity.TOP | Gravity.LEFT;
                                    lp.width = actual;
                                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    lp.leftMargin = inset;
                                    lp.topMargin = inset;
                                    activity.leftPanel.setLayoutParams(lp);
                                    activity.leftPanel.post(new MultiTaskRunnable(activity, activity.leftPanel, inset, 0));
                                }
                                if (rightShown) {
                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) activity.rightPanel.getLayoutParams();
                                    lp.gravity = Gravity.TOP | Gravity.LEFT;

                                    lp.width = actual;

                                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                                    // The right panel sits against the right edge but never closer
                                    // than gap to the left panel: pw 400 with width 156 gives
                                    // max(176, 240) = 240, and pw 300 with width 138 makes both
                                    // terms 158.
                                    lp.leftMargin = Math.max(inset + actual + gap, pw - inset - actual);
                                    lp.topMargin = inset;
                                    activity.rightPanel.setLayoutParams(lp);
                                    activity.rightPanel.post(new MultiTaskRunnable(activity, activity.rightPanel, inset, 0));
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                final TextView textview = (TextView) view;
                // Rendering is skipped while the text view has zero width, and this branch does
                // not re-post itself.
                if (textview.getWidth() > 0) {
                    String formatted = (String) data;
                    activity.renderText(textview, formatted);
                }
                break;
            }

            default: {
                // 按内容高度限制滚动区高度
                final ScrollView sv = (ScrollView) data;
                // Sizing runs only while both the scroll view and the content view have a parent;
                // the content view's parent is then used as a View.
                if ((sv.getParent() != null) && (view.getParent() != null)) {
                    int contentY = view.getBottom() + ((View) view.getParent()).getPaddingBottom();
                    int safeRoom = activity.getResources().getDisplayMetrics().heightPixels - activity.dp(8);
                    int topPieces = 0;
                    // Only the header bar's first child counts as space taken at the top.
                    if (activity.headerBar != null && activity.headerBar.getChildCount() > 0) {
                        topPieces = activity.headerBar.getChildAt(0).getHeight();
                    }
                    int availRoom = safeRoom - topPieces;
                    if (availRoom < activity.dp(140)) {
                        availRoom = activity.dp(140);
                    }
                    // The height is the content bottom plus dp(4), capped by the room left on
                    // screen (at least dp(140)) and floored at dp(96). At density 1 with an 800
                    // screen and a 60 header the room is 732, so content ending at 500 gives 504
                    // and content ending at 50 gives 96.
                    int svHeight = Math.min(contentY + activity.dp(4), availRoom);
                    if (svHeight < activity.dp(96)) {
                        svHeight = activity.dp(96);
                    }
                    ViewGroup.LayoutParams lp = sv.getLayoutParams();
                    if (lp != null) {
                        lp.height = svHeight;
                        sv.setLayoutParams(lp);
                    }
                }
                break;
            }
        }
    }
}
