package app.game;

import android.graphics.Bitmap;

public final class TileCell {

    public int kind;
    public int frameCount;
    /**
     * Every cell starts at 32 by 32; the five animation configs are final and never replaced.
     */
    public int width = 32;
    public int height = 32;
    public final ViewConfig stand = new ViewConfig();
    public final ViewConfig walk = new ViewConfig();
    public final ViewConfig faint = new ViewConfig();
    public final ViewConfig sleep = new ViewConfig();
    public final ViewConfig sit = new ViewConfig();
    public Bitmap image;
}
