/*
 * Scrolls up to two scroll views back to saved vertical offsets, skipping any that is null, then
 * posts a GameTask wrapping itself onto the container, which must not be null.
 */
package app.game;

import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class ScrollRestoreTask implements Runnable {
    public final ScrollView topScroll;
    public final int topScrollY;
    public final ScrollView bottomScroll;
    public final int bottomScrollY;
    public final LinearLayout container;

    public ScrollRestoreTask(ScrollView topScroll, int topScrollY, ScrollView bottomScroll, int bottomScrollY, LinearLayout container) {
        this.topScroll = topScroll;
        this.topScrollY = topScrollY;
        this.bottomScroll = bottomScroll;
        this.bottomScrollY = bottomScrollY;
        this.container = container;
    }

    @Override
    public void run() {
        // The horizontal position is always reset to 0; only the vertical offset is restored.
        if (this.topScroll != null) {
            this.topScroll.scrollTo(0, this.topScrollY);
        }
        if (this.bottomScroll != null) {
            this.bottomScroll.scrollTo(0, this.bottomScrollY);
        }
        this.container.post(new GameTask(this, 2));
    }
}
