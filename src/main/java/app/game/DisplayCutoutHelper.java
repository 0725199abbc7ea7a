/*
 * Sets a window's layout parameters so its content never extends into the display cutout area.
 */
package app.game;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {

    public static void setCutoutMode(WindowManager.LayoutParams lp) {
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
    }
}
