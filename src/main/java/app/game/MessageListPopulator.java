/*
 * Rebuilds a container with one tappable text row per option on the current page, five rows per
 * page. The three lists are indexed in parallel by option number. Each row's click goes to a
 * listener that reads this object's lists and activity back.
 */
package app.game;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;

/**
 * Fills the container with the options of the current page, five per page,
 * each wired to an {@link OptionClickListener}.
 */
public final class MessageListPopulator implements Runnable {
    public final GameActivity activity;
    public final LinearLayout container;
    /**
     * A one-element array read on every run, so a page change stored in page[0] takes effect the
     * next time this runs.
     */
    public final int[] page;
    public final int count;
    public final ArrayList<String> labels;
    public final ArrayList<String> contents;
    public final ArrayList<Boolean> enabled;

    /**
     * Stores the references as given; count must not exceed labels.size(), or run() fails on
     * labels.get.
     */
    public MessageListPopulator(GameActivity activity, LinearLayout container, int[] page, int count,
                         ArrayList<String> labels, ArrayList<String> contents, ArrayList<Boolean> enabled) {
        this.activity = activity;
        this.container = container;
        this.page = page;
        this.count = count;
        this.labels = labels;
        this.contents = contents;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        // Clearing first keeps rows from an earlier page from piling up when this runs again.
        container.removeAllViews();
        // E.g. page 2 with count 12 gives start 10 and end 11, so rows 10 and 11 are shown. A page
        // past the end gives an empty container.
        int start = page[0] * 5;
        int end = Math.min(count, start + 5);

        for (int i = start; i < end; ++i) {
            TextView opt = new TextView(activity);
            opt.setText(labels.get(i));
            opt.setTextColor(-727868);
            opt.setTextSize(12.0F);
            opt.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
            // The absolute option index is passed, not the row position, so the listener can read
            // the parallel lists directly.
            opt.setOnClickListener(new OptionClickListener(this, i, 0));
            container.addView(opt);
        }
    }
}
