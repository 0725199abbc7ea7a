package app.game;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Mutable map holder. Every field starts null or zero until it is filled.
 */
public final class MapData {
    public String name;
    public byte[] attrs;
    public byte[] flags;
    public byte[] tiles;
    public ArrayList entries;
    public int cols, rows;
    public int width, height;
    public int[] colors;
    public Bitmap preview;
    public ArrayList pages;
}
