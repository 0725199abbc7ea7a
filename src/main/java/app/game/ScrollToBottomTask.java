/*
 * Scrolls the log to its bottom, then calls activity.finishScroll with the stored offsets and
 * animate flag. Scrolling errors are swallowed, so finishScroll runs even when scrolling fails.
 */
package app.game;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvaria.direct.GameActivity;

public final class ScrollToBottomTask implements Runnable {
    public final GameActivity activity;
    public final boolean animate;
    public final int offsetX;
    public final int offsetY;

    public ScrollToBottomTask(
            GameActivity activity,
            boolean animate,
            int offsetX,
            int offsetY) {
        this.activity = activity;
        this.animate = animate;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public final void run() {
        try {
            View child = activity.logScroll.getChildAt(0);
            if (child != null) {
                // The bottom is content height minus viewport height; 1200 over 800 gives 400, and
                // shorter content clamps to 0.
                int maxY = Math.max(
                        0, child.getHeight() - activity.logScroll.getHeight());
                activity.logScroll.scrollTo(0, maxY);
            } else {
                // With no child in the scroller, the top of the text's last line is used, but only
                // once the text has a layout.
                TextView text = activity.logText;
                if (text != null && text.getLayout() != null) {
                    int line = Math.max(
                            0, activity.logText.getLineCount() - 1);
                    int y = activity.logText.getLayout().getLineTop(line);
                    ScrollView scroll = activity.logScroll;
                    scroll.scrollTo(0, Math.max(0, y));
                }
            }
        } catch (Throwable e) {
            // Scrolling is best effort.
        }
        activity.finishScroll(this.offsetX, this.offsetY, this.animate);
    }
}
