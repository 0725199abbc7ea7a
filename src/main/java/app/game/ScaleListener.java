package app.game;

import android.view.ScaleGestureDetector;

/**
 * Pinch zoom for the full-screen room map; the compact minimap ignores pinches.
 */
public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final SceneView view;
    public final boolean compact;

    public ScaleListener(SceneView view, boolean compact) {
        this.view = view;
        this.compact = compact;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (compact) {
            return false;
        }
        // zooming keeps the release of this gesture from counting as a pan or a tap.
        view.zooming = true;
        view.zoomBy(detector.getScaleFactor());
        return true;
    }
}
