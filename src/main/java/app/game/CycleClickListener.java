/*
 * Advances the selected option index by one on each click, wrapping to zero, and asks the activity
 * to redraw the option list with every value the listener was built with.
 */
package app.game;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvaria.direct.GameActivity;

/**
 * 每次点击把选中下标循环加一，并重新渲染选项。
 */
public final class CycleClickListener implements View.OnClickListener {

    public final GameActivity activity;
    public final int count;
    /**
     * A one-element array, so the updated selection is visible to every holder of the same array.
     */
    public final int[] index;
    public final LinearLayout layout;
    public final String[] options;
    public final boolean multi;
    public final TextView labelView;
    public final IndexCallback handler;
    public final AlertDialog[] dialogs;
    public final boolean deferInput;

    public CycleClickListener(GameActivity activity, int count, int[] index, LinearLayout layout,
                       String[] options, boolean multi, TextView labelView, IndexCallback handler,
                       AlertDialog[] dialogs, boolean deferInput) {
        this.activity = activity;
        this.count = count;
        this.index = index;
        this.layout = layout;
        this.options = options;
        this.multi = multi;
        this.labelView = labelView;
        this.handler = handler;
        this.dialogs = dialogs;
        this.deferInput = deferInput;
    }

    @Override
    public void onClick(View v) {
        // With zero or one option there is nothing to cycle, so no redraw happens.
        if (count <= 1) {
            return;
        }
        // Example: count 3 and index 2 gives (2 + 1) % 3 = 0.
        index[0] = (index[0] + 1) % count;
        activity.renderOptions(layout, options, index[0], multi, count, labelView, handler, dialogs, deferInput);
    }
}
