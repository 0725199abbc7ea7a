package app.game;

import android.graphics.RectF;

/**
 * A label with its offset and bounds. The RectF is kept as passed, so later changes to it show
 * through.
 */
public final class TextBlock {
    public final String label;
    public final float offsetX;
    public final float offsetY;
    public final RectF bounds;
    public TextBlock(String label, RectF bounds, float ox, float oy) {
        this.label = label;
        this.offsetX = ox;
        this.offsetY = oy;
        this.bounds = bounds;
    }
}
