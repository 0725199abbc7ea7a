/*
 * Handles window insets in two ways. Mode 0 clears the view's padding and consumes the system
 * window insets, so they are not passed on. Any other mode calls MainActivity.applySafeArea and
 * returns the insets unchanged.
 */
package app.game;

import android.app.Activity;
import android.view.View;
import android.view.WindowInsets;

import com.valvaria.direct.MainActivity;

public final class WindowInsetsHandler implements View.OnApplyWindowInsetsListener {
    public final int mode;
    public final Activity activity;

    public WindowInsetsHandler(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (this.mode) {
            case 0: {
                view.setPadding(0, 0, 0, 0);
                return windowInsets.consumeSystemWindowInsets();
            }
        }
        // Other modes cast the activity to MainActivity, so they need one.
        MainActivity.applySafeArea((MainActivity) this.activity);
        return windowInsets;
    }
}
