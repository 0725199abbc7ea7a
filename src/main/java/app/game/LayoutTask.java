package app.game;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvaria.direct.GameActivity;

/**
 * The mode selects the work. The three-argument constructor always picks the scroll-height branch
 * (default).
 */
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

    public LayoutTask(GameActivity activity, ScrollView data, TextView view) {
        this.mode = 3;
        this.activity = activity;
        this.data = data;
        this.view = view;
    }

    @Override
    public void run() {
        final int key = mode;
        final GameActivity ag = activity;
        final Object payload = data;
        switch (key) {
            case 0: {
                final LinearLayout panel = (LinearLayout) view;
                // Only panels inside a FrameLayout that are tagged Boolean.TRUE are repositioned,
                // but the follow-up task is posted either way.
                if (panel.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    Boolean trueTag = Boolean.TRUE;
                    if (trueTag.equals(panel.getTag())) {
                        boolean isActive = (panel == ag.activePanel);
                        ag.layoutFloatingPanel(panel, isActive);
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
                        int dh = panel.getHeight();
                        // Re-posts until the parent and panel have sizes, at most 8 times, then
                        // proceeds with whatever sizes exist. payload must be an int[] holding the
                        // attempt count.
                        boolean measuredNow = parent.getWidth() > 0 && parent.getHeight() > 0 && dh > 0;
                        if (!measuredNow) {
                            int[] attempts = (int[]) payload;
                            if (attempts[0] < 8) {
                                attempts[0]++;
                                panel.post(this);
                                return;
                            }
                        }
                        // Sizes come from the left panel's parent, else the right's. Nothing is
                        // placed if neither parent has been laid out.
                        int pw = 0, ph = 0;
                        View panelParent = null;
                        if (ag.leftPanel != null && ag.leftPanel.getParent() instanceof View) {
                            panelParent = (View) ag.leftPanel.getParent();
                        } else if (ag.rightPanel != null && ag.rightPanel.getParent() instanceof View) {
                            panelParent = (View) ag.rightPanel.getParent();
                        }
                        if (panelParent != null) {
                            pw = panelParent.getWidth();
                            ph = panelParent.getHeight();
                        }
                        if ((pw > 0) && (ph > 0)) {
                            int gap = ag.dp(16);
                            int inset = ag.dp(4);
                            int ideal = ag.dp(156);
                            int panelRoom = pw - inset * 2 - gap;
                            // Each panel gets the ideal width when two fit with insets and the
                            // gap. Otherwise it gets half the room, but no less than dp(108). E.g.
                            // with dp(16)=16, dp(4)=4, dp(156)=156 and pw 300: room 276 < 312, so
                            // the width is max(108, 138)=138.
                            int actual = panelRoom >= ideal * 2 ? ideal : Math.max(ag.dp(108), panelRoom / 2);
                            boolean leftShown = ag.leftPanel != null && ag.leftPanel.getVisibility() == View.VISIBLE
                                    && Boolean.TRUE.equals(ag.leftPanel.getTag());
                            boolean rightShown = ag.rightPanel != null && ag.rightPanel.getVisibility() == View.VISIBLE
                                    && Boolean.TRUE.equals(ag.rightPanel.getTag());
                            // Panels are placed only when at least one shown panel has a height.
                            int panelHeight = Math.max(leftShown ? ag.leftPanel.getHeight() : 0,
                                    rightShown ? ag.rightPanel.getHeight() : 0);
                            if (panelHeight > 0) {
                                Math.max(0, ph - panelHeight - inset);
                                if (leftShown) {
                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ag.leftPanel.getLayoutParams();
                                    lp.gravity = Gravity.TOP | Gravity.LEFT;
                                    lp.width = actual;
                                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    lp.leftMargin = inset;
                                    lp.topMargin = inset;
                                    ag.leftPanel.setLayoutParams(lp);
                                    ag.leftPanel.post(new MultiTaskRunnable(ag, ag.leftPanel, inset, 0));
                                }
                                if (rightShown) {
                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ag.rightPanel.getLayoutParams();
                                    lp.gravity = Gravity.TOP | Gravity.LEFT;

                                    lp.width = actual;

                                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                                    // The right panel hugs the right edge, but its left limit
                                    // (left panel plus gap) takes priority over the edge.
                                    lp.leftMargin = Math.max(inset + actual + gap, pw - inset - actual);
                                    lp.topMargin = inset;
                                    ag.rightPanel.setLayoutParams(lp);
                                    ag.rightPanel.post(new MultiTaskRunnable(ag, ag.rightPanel, inset, 0));
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                final TextView textview = (TextView) view;
                // Text is rendered only when the view has a width. A zero-width view is skipped,
                // not retried.
                if (textview.getWidth() > 0) {
                    String formatted = (String) payload;
                    ag.renderText(textview, formatted);
                }
                break;
            }

            default: {
                // 按内容高度限制滚动区高度
                final ScrollView sv = (ScrollView) payload;
                if ((sv.getParent() != null) && (view.getParent() != null)) {
                    int contentY = view.getBottom() + ((View) view.getParent()).getPaddingBottom();
                    int safeRoom = ag.getResources().getDisplayMetrics().heightPixels - ag.dp(8);
                    int topPieces = 0;
                    if (ag.headerBar != null && ag.headerBar.getChildCount() > 0) {
                        topPieces = ag.headerBar.getChildAt(0).getHeight();
                    }
                    // The room is the screen height less dp(8) and the first header child's
                    // height, floored at dp(140).
                    int availRoom = safeRoom - topPieces;
                    if (availRoom < ag.dp(140)) {
                        availRoom = ag.dp(140);
                    }
                    // Content height plus dp(4), capped by the room, then floored at dp(96). E.g.
                    // content 2000 with room 1500 gives 1500.
                    int svHeight = Math.min(contentY + ag.dp(4), availRoom);
                    if (svHeight < ag.dp(96)) {
                        svHeight = ag.dp(96);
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
