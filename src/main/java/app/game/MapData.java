/*
 * Mutable container for one loaded map: its name, byte grids, entries, grid size, standard
 * coordinates, depth grid, bitmap and building results.
 */
package app.game;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class MapData {
    public String mapName;
    public byte[] systemIds;
    public byte[] blockedGrid;
    public byte[] tileIndices;
    public ArrayList<MapEntry> entries;
    public int gridWidth, gridHeight;
    public int stdX, stdY;
    public int[] depthGrid;
    public Bitmap mapBitmap;
    public ArrayList<ReadResult> buildings;
}
