/*
 * Click listener that advances a shared one-element counter modulo cycleSize and then runs the
 * action; every mode takes this same path.
 */
package app.game;

import android.view.View;

// 点击时循环递增计数，再执行 action
public final class CycleClickListener2 implements View.OnClickListener {
    public final int mode;
    public final int[] counter;
    public final int cycleSize;
    public final Runnable action;

    public CycleClickListener2(final int[] counter, final int cycleSize,
                               final Runnable action, final int mode) {
        this.mode = mode;
        this.counter = counter;
        this.cycleSize = cycleSize;
        this.action = action;
    }

    @Override
    public void onClick(final View v) {
        switch (mode) {
        case 0:
        default:
            // The counter wraps, so with cycleSize 3 it goes 0, 1, 2, 0. A cycleSize of 0 throws
            // ArithmeticException. The array is shared, so the action sees the new value.
            counter[0] = (counter[0] + 1) % cycleSize;
            action.run();
            break;
        }
    }
}
