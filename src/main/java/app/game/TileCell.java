package app.game;

import android.graphics.Bitmap;

public final class TileCell {

    public int kind;
    public int state;
    /**
     * Every cell starts at 32 by 32; the five layer configs are final and never replaced.
     */
    public int width = 32;
    public int height = 32;
    public final ViewConfig layer0 = new ViewConfig();
    public final ViewConfig layer1 = new ViewConfig();
    public final ViewConfig layer2 = new ViewConfig();
    public final ViewConfig layer3 = new ViewConfig();
    public final ViewConfig layer4 = new ViewConfig();
    public Bitmap image;
}
