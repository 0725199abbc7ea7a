package app.game;

import android.graphics.Bitmap;
import android.view.View;

import com.valvaria.direct.GameActivity;

/**
 * Small task on the activity, discriminated by {@code kind}:
 * <ul>
 *   <li>0 — hide the tip view if {@code index} is still the current tip</li>
 *   <li>any other value — load the avatar for {@code index}</li>
 * </ul>
 */
public final class ViewUpdateTask implements Runnable {
    public final int kind;
    public final GameActivity activity;
    public final int index;

    public ViewUpdateTask(GameActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Hides only if index still equals tipSerial, so a stale task leaves a later tip
                // visible.
                if (index == activity.tipSerial) {
                    View tip = activity.tipView;
                    if (tip != null && tip.getVisibility() == View.VISIBLE) {
                        activity.hideTip();
                    }
                }
                return;
            }
            default: {
                try {
                    Bitmap bmp = activity.loadAvatar(index);
                    if (bmp != null) {
                        // Index 0 fills firstAvatar and any other index fills secondAvatar. A null
                        // result or a failure keeps the previous bitmap.
                        if (index == 0) activity.firstAvatar = bmp;
                        else activity.secondAvatar = bmp;
                    }
                } catch (Throwable ignored) {
                }
                return;
            }
        }
    }
}
