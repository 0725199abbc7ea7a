/*
 * Calls MainActivity.applySafeArea on its activity after every global layout pass of the view tree
 * it is added to.
 */
package app.game;

import com.valvaria.direct.MainActivity;

public final class MainLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;
    public MainLayoutListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onGlobalLayout() {
        MainActivity.applySafeArea(activity);
    }
}
