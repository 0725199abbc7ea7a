package app.game;

import android.graphics.RectF;

/**
 * A label with its anchor point and bounds. The RectF is kept as passed, so later changes to it
 * show through.
 */
public final class TextBlock {
    public final String label;
    public final float anchorX;
    public final float anchorY;
    public final RectF bounds;
    public TextBlock(String label, RectF bounds, float anchorX, float anchorY) {
        this.label = label;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.bounds = bounds;
    }
}
