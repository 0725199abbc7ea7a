/*
 * Loads a tile map from bundled assets, renders it into one bitmap, and answers movement and exit
 * queries about it. loadMap parses the binary grid, then loadBuildings, loadEntries and
 * buildWalkGrid fill the per-map state, and composeMap paints tiles and buildings; drawBuilding
 * also writes blocked and depth cells while painting, so the walk grids must exist before
 * composing. The system table and tile sheets load once and are reused across maps. One earlier
 * map is kept whole as a parked snapshot, so switching back skips parsing and rendering. After
 * loading, syncExits pairs caller-supplied door labels with file entries and adds synthetic
 * entries for unpaired labels, and findEntry, spawnPoint, isPassable and hasClearance read the
 * resulting state.
 */
package app.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public final class PcMapEngine {
    private static final String TAG = "PcMapEngine";
    /**
     * Map cell size in pixels; pixel sizes and every pixel-to-cell division in this class use it.
     */
    private static final int TILE = 16;
    /**
     * Side of one tile cell inside a shared sheet image, used for the source offsets in
     * composeMap.
     */
    private static final int TILE_BODY = 16;
    /**
     * Used only by syncExits to inset synthetic exits: 64 px from the left or right edge and 56 px
     * from the top.
     */
    private static final int CHAR_W = 16;
    private static final int CHAR_H = 28;
    /**
     * Box size of a synthetic entry, centred on the point syncExits chooses.
     */
    private static final int ENTRY_W = 56;
    private static final int ENTRY_H = 40;
    /**
     * Caps either grid dimension, so the composed bitmap is at most 8192 px a side and
     * width*height*2 stays far below int overflow.
     */
    private static final int MAX_MAP = 512;

    public final String dataRoot;
    public final AssetManager assets;
    /**
     * Set only after system.txt parses without an exception; while false, each loadMap retries the
     * shared load.
     */
    public boolean sharedLoaded;

    /**
     * System definitions keyed by the picture id from system.txt; the per-cell system byte is
     * looked up here.
     */
    public final HashMap<Integer, LabelCount> systems = new HashMap<>();
    /**
     * Tile sheets keyed by system name; a system whose sheet failed to decode has no entry, and
     * its cells are left unpainted.
     */
    public final HashMap<String, Bitmap> sharedTiles = new HashMap<>();
    /**
     * Decoded building pieces keyed by unquoted name; emptied for every newly parsed map and
     * whenever it reaches 36 images.
     */
    public final HashMap<String, Bitmap> buildingImages = new HashMap<>();

    public String currentMap = "";
    public int gridWidth;
    public int gridHeight;
    /**
     * Per-cell bytes from back.map in column-major order, index gx*gridHeight+gy; tile values are
     * 1-based and 0 means an empty cell.
     */
    public byte[] tileIndices;
    public byte[] systemIds;
    /**
     * Row-major walk grids, index gy*gridWidth+gx: 1 in blockedGrid blocks a cell, and depthGrid
     * holds the depth of a building piece with nWalk 1.
     */
    public byte[] blockedGrid;
    public int[] depthGrid;
    public Bitmap mapBitmap;
    /**
     * Buildings in draw order after sorting; entries holds file entries plus any synthetic ones
     * from syncExits.
     */
    public final ArrayList<ReadResult> buildings = new ArrayList<>();
    public final ArrayList<MapEntry> entries = new ArrayList<>();
    /**
     * Spawn of the entry flagged standard, or -1 when none was loaded; spawnPoint treats values of
     * 0 or less as unset.
     */
    public int stdX = -1;
    public int stdY = -1;
    /**
     * Set when a bitmap allocation or paint in composeMap ran out of memory; reset at the start of
     * each fresh parse.
     */
    public boolean allocFailed;

    /**
     * Single-slot cache holding the map shown before the current one.
     */
    public MapData parkedMap;

    public PcMapEngine(Context context) {
        assets = context.getAssets();
        dataRoot = "PcGameData";
    }

    /**
     * Returns true once mapName is ready to draw. A fresh parse replaces the grid, buildings,
     * entries and images before composing, so if composing fails the previous map is restored from
     * its snapshot only if its bitmap is still live, which is not the case when composeMap
     * recycled it to retry allocation.
     */
    public synchronized boolean loadMap(String mapName) {
        if (mapName == null || mapName.length() == 0) return false;
        // Same map already rendered: nothing to do.
        if (mapName.equals(currentMap) && mapBitmap != null && !mapBitmap.isRecycled()) {
            return true;
        }
        if (reuseParked(mapName)) {
            return true;
        }
        if (!loadSharedTiles()) {
            return false;
        }
        // Taken before any field changes so a failure can roll back and a success can park the old
        // map.
        MapData previous = snapshot();
        allocFailed = false;
        try {
            StringBuilder p = new StringBuilder();
            p.append(dataRoot).append("/Map/").append(mapName).append("/back.map");
            byte[] raw = readAsset(p.toString());
            // 44 bytes is the fixed header; a file shorter than that cannot hold the size fields.
            if (raw == null || raw.length < 44) {
                Log.w(TAG, "missing map " + p);
                return false;
            }
            // Width and height are little-endian ints at offsets 36 and 40; cell data starts at
            // 44.
            ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buffer).position(36);
            int width = buffer.getInt();
            int height = buffer.getInt();
            if (width <= 0 || height <= 0 || width > MAX_MAP || height > MAX_MAP) {
                Log.w(TAG, "bad size " + width + "x" + height);
                return false;
            }
            // Each cell takes two bytes, e.g. a 3x2 grid has 6 cells and needs 44 + 12 = 56 bytes.
            int cells = width * height;
            if (raw.length < 44 + cells * 2) {
                Log.w(TAG, "short map file");
                return false;
            }
            tileIndices = new byte[cells];
            systemIds = new byte[cells];
            int position = 44;
            // Cells are interleaved pairs: tile byte, then system byte.
            for (int index = 0; index < cells; index++) {
                tileIndices[index] = raw[position++];
                systemIds[index] = raw[position++];
            }
            gridWidth = width;
            gridHeight = height;
            currentMap = mapName;
            // State from the old map is dropped before the loaders append to it; buildWalkGrid
            // must run before composeMap because drawBuilding writes into blockedGrid and
            // depthGrid.
            buildings.clear();
            entries.clear();
            recycleImages();
            stdX = -1;
            stdY = -1;
            loadBuildings(mapName);
            loadEntries(mapName);
            buildWalkGrid();
            if (!composeMap()) {
                if (previous.mapBitmap != null && !previous.mapBitmap.isRecycled()) {
                    restoreSnapshot(previous);
                }
                return false;
            }
            // Only reached on success; parkMap itself ignores an unnamed or dead previous map.
            parkMap(previous);
            return mapBitmap != null;
        } catch (Throwable throwable) {
            Log.e(TAG, "loadMap " + mapName, throwable);
            if (previous.mapBitmap != null && !previous.mapBitmap.isRecycled()) {
                restoreSnapshot(previous);
            }
            return false;
        }
    }

    /**
     * Arrays and the bitmap are shared by reference, while the two lists are copied into new lists
     * so a later clear() on the engine's lists leaves the snapshot intact.
     */
    public MapData snapshot() {
        MapData snapshot = new MapData();
        snapshot.mapName = currentMap;
        snapshot.gridWidth = gridWidth;
        snapshot.gridHeight = gridHeight;
        snapshot.stdX = stdX;
        snapshot.stdY = stdY;
        snapshot.tileIndices = tileIndices;
        snapshot.systemIds = systemIds;
        snapshot.blockedGrid = blockedGrid;
        snapshot.depthGrid = depthGrid;
        snapshot.mapBitmap = mapBitmap;
        snapshot.buildings = new ArrayList<>(buildings);
        snapshot.entries = new ArrayList<>(entries);
        return snapshot;
    }

    /**
     * Replaces all map state from the snapshot; a recycled bitmap is restored as null so callers
     * never draw it.
     */
    public void restoreSnapshot(MapData snapshot) {
        if (snapshot == null) return;
        currentMap = snapshot.mapName == null ? "" : snapshot.mapName;
        gridWidth = snapshot.gridWidth;
        gridHeight = snapshot.gridHeight;
        stdX = snapshot.stdX;
        stdY = snapshot.stdY;
        tileIndices = snapshot.tileIndices;
        systemIds = snapshot.systemIds;
        blockedGrid = snapshot.blockedGrid;
        depthGrid = snapshot.depthGrid;
        mapBitmap = snapshot.mapBitmap == null || !snapshot.mapBitmap.isRecycled()
                ? snapshot.mapBitmap
                : null;
        buildings.clear();
        if (snapshot.buildings != null) buildings.addAll(snapshot.buildings);
        entries.clear();
        if (snapshot.entries != null) entries.addAll(snapshot.entries);
    }

    /**
     * Parks the snapshot unless it is unnamed, is the current map, has no live bitmap, or shares
     * the current bitmap.
     */
    public void parkMap(MapData snapshot) {
        if (snapshot.mapName == null || snapshot.mapName.length() == 0) return;
        if (snapshot.mapName.equals(currentMap)) return;
        if (snapshot.mapBitmap == null || snapshot.mapBitmap.isRecycled()) return;
        if (snapshot.mapBitmap == mapBitmap) return;
        // There is only one slot, so any map already parked is recycled first.
        recycleParked();
        parkedMap = snapshot;
        Log.i(TAG, "map cache park " + snapshot.mapName);
    }

    /**
     * Swaps the parked map in as current; the map being replaced takes the slot only if it is
     * named, differs from mapName and owns a live bitmap of its own.
     */
    public boolean reuseParked(String mapName) {
        if (parkedMap == null || parkedMap.mapName == null || !mapName.equals(parkedMap.mapName)) return false;
        // A parked map with no usable bitmap cannot be reused, so the slot is cleared and the
        // caller parses from disk.
        if (parkedMap.mapBitmap == null || parkedMap.mapBitmap.isRecycled()) {
            recycleParked();
            return false;
        }
        MapData current = snapshot();
        restoreSnapshot(parkedMap);
        parkedMap = null;
        if (current.mapName != null
                && current.mapName.length() > 0
                && !current.mapName.equals(mapName)
                && current.mapBitmap != null
                && !current.mapBitmap.isRecycled()
                && current.mapBitmap != mapBitmap) {
            parkedMap = current;
        }
        Log.i(TAG, "map cache hit " + mapName);
        return mapBitmap != null && !mapBitmap.isRecycled();
    }

    /**
     * Clears the slot before recycling, and never recycles the bitmap the current map is still
     * drawing.
     */
    public void recycleParked() {
        MapData snapshot = parkedMap;
        if (snapshot == null) return;
        Bitmap bitmap = snapshot.mapBitmap;
        parkedMap = null;
        if (bitmap != null && bitmap != mapBitmap && !bitmap.isRecycled()) {
            try {
                bitmap.recycle();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Loads the system table and one sheet per system name once; returns true immediately on later
     * calls.
     */
    public synchronized boolean loadSharedTiles() {
        if (sharedLoaded) return true;
        try {
            StringBuilder p = new StringBuilder();
            p.append(dataRoot).append("/TgaPixel/system.txt");
            byte[] raw = readAsset(p.toString());
            if (raw == null) return false;
            ScriptReader reader = new ScriptReader(raw);
            int count = reader.readInt("Number");
            // Each record is read field by field in a fixed order: Name, middle, reverse, brush,
            // picture; middle and reverse are read but not kept.
            for (int index = 0; index < count; index++) {
                String name = reader.readValue("Name");
                if (name == null || name.length() == 0) continue;
                reader.readValue("middle");
                reader.readValue("reverse");
                int brush = reader.readInt("brush");
                int picture = reader.readInt("picture");
                String key = ModelCache.unquote(name);
                LabelCount system = new LabelCount();
                system.name = key;
                system.brush = brush;
                // A repeated picture id overwrites the earlier system.
                systems.put(Integer.valueOf(picture), system);
            }
            // Sheets already loaded under a name are skipped, so systems sharing a name share one
            // bitmap.
            for (LabelCount system : systems.values()) {
                if (sharedTiles.containsKey(system.name)) continue;
                StringBuilder tile = new StringBuilder();
                tile.append(dataRoot).append("/TgaPixel/").append(system.name).append(".png");
                Bitmap bitmap = decodeBitmap(tile.toString());
                if (bitmap != null) sharedTiles.put(system.name, bitmap);
            }
            sharedLoaded = true;
            Log.i(TAG, "shared tiles=" + sharedTiles.size() + " systems=" + systems.size());
            return true;
        } catch (Exception exception) {
            Log.e(TAG, "ensureShared", exception);
            return false;
        }
    }

    /**
     * Appends one ReadResult per named record of back.txt; a missing file leaves the list empty.
     * The trimmed name is used as the path segment under Building.
     */
    public void loadBuildings(String mapName) {
        StringBuilder p = new StringBuilder();
        p.append(dataRoot).append("/Map/").append(mapName).append("/back.txt");
        byte[] raw = readAsset(p.toString());
        if (raw == null) return;
        ScriptReader reader = new ScriptReader(raw);
        int count = reader.readInt("Number");
        for (int index = 0; index < count; index++) {
            String name = reader.readValue("Name");
            int x = reader.readInt("nPointX");
            int y = reader.readInt("nPointY");
            int depth = reader.readInt("nDepth");
            if (name == null || name.length() == 0) continue;
            ReadResult building = new ReadResult();
            building.name = name.trim();
            building.x = x;
            building.y = y;
            building.depth = depth;
            buildings.add(building);
        }
        // Order comes from SortComparator2; composeMap draws buildings in list order, so this
        // order decides overlap.
        Collections.sort(buildings, new SortComparator2(this, 2));
    }

    /**
     * Fresh zeroed grids each call; when systemIds is absent they stay all zero, so every cell is
     * open with depth 0.
     */
    public void buildWalkGrid() {
        blockedGrid = new byte[gridWidth * gridHeight];
        depthGrid = new int[gridWidth * gridHeight];
        if (systemIds == null) return;
        for (int gx = 0; gx < gridWidth; gx++) {
            for (int gy = 0; gy < gridHeight; gy++) {
                // Reads the column-major file layout and writes the row-major walk layout.
                int sys = systemIds[gx * gridHeight + gy] & 0xFF;
                LabelCount system = systems.get(Integer.valueOf(sys));
                if (system == null) continue;
                // Brush codes 2, 3 and 11 block a cell; an unknown system id leaves it open.
                if (system.brush == 2 || system.brush == 3 || system.brush == 11) {
                    blockedGrid[gy * gridWidth + gx] = 1;
                }
            }
        }
    }

    /**
     * Appends named entries from entry.txt; records with an empty name are still read but skipped.
     */
    public void loadEntries(String mapName) {
        StringBuilder p = new StringBuilder();
        p.append(dataRoot).append("/Map/").append(mapName).append("/entry.txt");
        byte[] raw = readAsset(p.toString());
        if (raw == null) return;
        ScriptReader reader = new ScriptReader(raw);
        // The count key is nums, falling back to Number when nums yields 0 or less.
        int count = reader.readInt("nums");
        if (count <= 0) count = reader.readInt("Number");
        for (int index = 0; index < count; index++) {
            int x = reader.readInt("x");
            int y = reader.readInt("y");
            int w = reader.readInt("w");
            int h = reader.readInt("h");
            String name = reader.readValue("EntryName");
            if (name == null) {
                name = "";
            } else {
                name = name.trim();
                // One pair of surrounding double quotes is removed, e.g. "\"Gate\"" becomes
                // "Gate".
                if (name.length() >= 2 && name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"') {
                    name = name.substring(1, name.length() - 1).trim();
                }
            }
            int sx = reader.readInt("initX");
            int sy = reader.readInt("initY");
            if (name == null || name.length() == 0) continue;
            MapEntry entry = new MapEntry();
            entry.name = name;
            entry.x = x;
            entry.y = y;
            entry.width = w;
            entry.height = h;
            // Spawn coordinates are rounded to even by truncating division, e.g. 37 becomes 36 and
            // -3 becomes -2.
            entry.spawnX = (sx / 2) * 2;
            entry.spawnY = (sy / 2) * 2;
            // Entries whose name contains this marker are flagged standard; if several match, the
            // last one read sets stdX and stdY.
            entry.standard = name.indexOf("\u6807\u51c6\u70b9") >= 0;
            entries.add(entry);
            if (entry.standard) {
                stdX = entry.spawnX;
                stdY = entry.spawnY;
            }
        }
        Log.i(TAG, "entries=" + entries.size() + " std=" + stdX + "," + stdY);
    }

    /**
     * Renders the whole grid at 16 px a cell, e.g. 40x30 cells give 640x480. Allocation is tried
     * up to three times: plainly, after recycling the parked map, and after recycling the current
     * bitmap; mapBitmap is assigned only on success.
     */
    public boolean composeMap() {
        int width = gridWidth * TILE;
        int height = gridHeight * TILE;
        if (width <= 0 || height <= 0) return false;
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError firstError) {
            allocFailed = true;
            Log.w(TAG, "map alloc retry after dropping cached " + width + "x" + height);
            recycleParked();
            try {
                output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError secondError) {
                Log.w(TAG, "map alloc retry after dropping current " + width + "x" + height);
                Bitmap old = mapBitmap;
                if (old != null && !old.isRecycled()) old.recycle();
                mapBitmap = null;
                try {
                    output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError fatalError) {
                    Log.e(TAG, "map alloc failed " + width + "x" + height);
                    output = null;
                }
            }
        }
        if (output == null) {
            allocFailed = true;
            return false;
        }
        try {
            Canvas canvas = new Canvas(output);
            // Opaque fill so empty or unpaintable cells show a solid colour instead of
            // transparency.
            canvas.drawColor(0xFF142814);
            for (int gx = 0; gx < gridWidth; gx++) {
                for (int gy = 0; gy < gridHeight; gy++) {
                    int cell = gx * gridHeight + gy;
                    // Tile bytes are 1-based, so 0 is skipped and the rest shift to 0-based sheet
                    // indices.
                    int tile = tileIndices[cell] & 0xFF;
                    if (tile == 0) continue;
                    tile--;
                    int sys = systemIds[cell] & 0xFF;
                    LabelCount system = systems.get(Integer.valueOf(sys));
                    if (system == null) continue;
                    Bitmap tiles = sharedTiles.get(system.name);
                    if (tiles == null) continue;
                    int sx, sy;
                    // The sheet column count depends on brush: 2 for brush 0 or 11, 3 for 1 or 2,
                    // otherwise 4. E.g. brush 1 with tile byte 5 gives index 4, so sx = 16 and sy
                    // = 16.
                    if (system.brush == 0 || system.brush == 11) {
                        sx = (tile % 2) * TILE_BODY;
                        sy = (tile / 2) * TILE_BODY;
                    } else if (system.brush == 1 || system.brush == 2) {
                        sx = (tile % 3) * TILE_BODY;
                        sy = (tile / 3) * TILE_BODY;
                    } else {
                        sx = (tile % 4) * TILE_BODY;
                        sy = (tile / 4) * TILE_BODY;
                    }
                    // Tiles whose source square falls outside the sheet are skipped.
                    if (sx < 0 || sy < 0 || sx + TILE_BODY > tiles.getWidth() || sy + TILE_BODY > tiles.getHeight()) {
                        continue;
                    }
                    int dx = gx * TILE;
                    int dy = gy * TILE;
                    blitSprite(output, tiles, sx, sy, TILE_BODY, TILE_BODY, dx, dy);
                }
            }
            // Buildings are painted after all tiles so they cover them.
            for (ReadResult building : buildings) {
                drawBuilding(output, building);
            }
        } catch (OutOfMemoryError error) {
            allocFailed = true;
            if (!output.isRecycled()) output.recycle();
            Log.e(TAG, "compose oom " + width + "x" + height);
            return false;
        }
        mapBitmap = output;
        return true;
    }

    /**
     * Paints each piece listed in the building's text file at its offset from the building origin,
     * and marks the one grid cell holding that offset point: nWalk 1 writes the building depth,
     * nWalk 0 blocks the cell.
     */
    public void drawBuilding(Bitmap target, ReadResult building) {
        StringBuilder p = new StringBuilder();
        p.append(dataRoot).append("/Building/").append(building.name).append(".txt");
        byte[] raw = readAsset(p.toString());
        if (raw == null) return;
        ScriptReader reader = new ScriptReader(raw);
        int number = reader.readInt("Number");
        // When Number is not found first, the reader rewinds and reads nMaxDepth and nMaxExtent
        // before it.
        if (number <= 0) {
            reader.position = 0;
            reader.readInt("nMaxDepth");
            reader.readInt("nMaxExtent");
            number = reader.readInt("Number");
        }
        for (int index = 0; index < number; index++) {
            String name = reader.readValue("Name");
            int x = reader.readInt("nPointX");
            int y = reader.readInt("nPointY");
            reader.readInt("nMaxHeight");
            int walk = reader.readInt("nWalk");
            if (name == null || name.length() == 0) continue;
            // E.g. a building at (100,40) with a piece at (20,8) gives world point (120,48), which
            // is cell (7,3).
            int worldX = building.x + x;
            int worldY = building.y + y;
            int depth = building.depth;
            if (gridWidth > 0 && gridHeight > 0) {
                int gx = worldX / TILE;
                int gy = worldY / TILE;
                if (gx >= 0 && gy >= 0 && gx < gridWidth && gy < gridHeight) {
                    int cell = gy * gridWidth + gx;
                    if (walk == 1 && depthGrid != null) depthGrid[cell] = depth;
                    else if (walk == 0 && blockedGrid != null) blockedGrid[cell] = 1;
                }
            }
            String normalized = ModelCache.unquote(name);
            // Lookup tries the name as given, then with .png appended when the name does not
            // already end in .png.
            Bitmap image = buildingImages.get(normalized);
            if (image == null) {
                StringBuilder key = new StringBuilder();
                key.append(dataRoot).append("/Building/Data/").append(normalized);
                image = decodeBitmap(key.toString());
                if (image == null && !normalized.toLowerCase(Locale.US).endsWith(".png")) {
                    key.setLength(0);
                    key.append(dataRoot).append("/Building/Data/").append(normalized).append(".png");
                    image = decodeBitmap(key.toString());
                }
                if (image != null) {
                    // At 36 cached images the whole cache is recycled before adding, bounding
                    // memory during one compose.
                    if (buildingImages.size() >= 36) {
                        recycleImages();
                    }
                    buildingImages.put(normalized, image);
                }
            }
            if (image != null) {
                // The whole image is drawn with its top-left at the world point; blitSprite clips
                // it to the map.
                blitSprite(target, image, 0, 0, image.getWidth(), image.getHeight(),
                        building.x + x, building.y + y);
            }
        }
    }

    public synchronized void recycleImages() {
        for (Bitmap image : buildingImages.values()) {
            if (image != null && !image.isRecycled()) {
                try { image.recycle(); } catch (Exception ignored) {}
            }
        }
        buildingImages.clear();
    }

    /**
     * Copies an sw by sh source rectangle to (dx,dy), clipped to the target. A source rectangle
     * outside the source bitmap draws nothing. Pixels whose RGB equals the color key keep the
     * target's pixel; all others are written fully opaque, so source alpha is ignored.
     */
    public static void blitSprite(Bitmap target, Bitmap source, int sx, int sy, int sw, int sh, int dx, int dy) {
        if (sw <= 0 || sh <= 0) return;
        int targetWidth = target.getWidth();
        int targetHeight = target.getHeight();
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        if (sx < 0 || sy < 0 || sx + sw > sourceWidth || sy + sh > sourceHeight) return;
        // Clipping example: dx = -4, sw = 16 on a wide target gives startX 0, endX 12, width 12,
        // and source columns start at 4.
        int startX = dx < 0 ? 0 : dx;
        int startY = dy < 0 ? 0 : dy;
        int endX = dx + sw > targetWidth ? targetWidth : dx + sw;
        int endY = dy + sh > targetHeight ? targetHeight : dy + sh;
        if (startX >= endX || startY >= endY) return;
        int width = endX - startX;
        int height = endY - startY;
        // The full source rectangle is read even when only part of it lands on the target.
        int[] sprite = new int[sw * sh];
        source.getPixels(sprite, 0, sw, sx, sy, sw, sh);
        int[] row = new int[width * height];
        // The target region is read first so keyed pixels leave the existing colour in place.
        target.getPixels(row, 0, width, startX, startY, width, height);
        for (int y = 0; y < height; y++) {
            int sourceY = startY - dy + y;
            for (int x = 0; x < width; x++) {
                int sourceX = startX - dx + x;
                int pixel = sprite[sourceY * sw + sourceX] & 0xFFFFFF;
                // 0xF8 is the transparent color key
                if (pixel == 0xF8) continue;
                row[y * width + x] = 0xFF000000 | pixel;
            }
        }
        target.setPixels(row, 0, width, startX, startY, width, height);
    }

    /**
     * Returns the asset's bytes, or null when it is missing or any read fails.
     */
    public byte[] readAsset(String path) {
        InputStream stream = null;
        try {
            stream = assets.open(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // InputStream.read returns -1 at the end; 0 cannot occur with a non-empty buffer.
            while ((count = stream.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } catch (Exception exception) {
            return null;
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Returns null when the asset is missing or cannot be decoded.
     */
    public Bitmap decodeBitmap(String path) {
        InputStream stream = null;
        try {
            stream = assets.open(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Density scaling is off so decoded pixels match the 16-pixel sheet coordinates used
            // in composeMap.
            options.inScaled = false;
            options.inDensity = 0;
            options.inTargetDensity = 0;
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception exception) {
            return null;
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Lowercases, drops characters at or below space, and drops each "$" with the ASCII letters
     * right after it, e.g. "$Red Gate" becomes "gate"; a "$" before a digit goes but the digit
     * stays.
     */
    public static String normalizeName(String raw) {
        if (raw == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '$') {
                // skip a "$" followed by letters
                while (true) {
                    i++;
                    if (i >= raw.length()) { i--; break; }
                    char t = raw.charAt(i);
                    if ((t >= 'A' && t <= 'Z') || (t >= 'a' && t <= 'z')) continue;
                    i--; break;
                }
                continue;
            }
            if (c <= ' ') continue;
            b.append(Character.toLowerCase(c));
        }
        return b.toString();
    }

    /**
     * True when any needle occurs in text; no needles gives false.
     */
    public static boolean containsAny(String text, String... needles) {
        for (int i = 0; i < needles.length; i++) {
            if (text.indexOf(needles[i]) >= 0) return true;
        }
        return false;
    }

    /**
     * Checks map1, then map2, against keyword groups in a fixed order, returning a fixed area name
     * for the first group with a hit; earlier groups win, and one group needs both of its
     * characters. With no hit in either name, the last fixed name is returned.
     */
    public static String guessAreaName(String map1, String map2) {
        String[] pool = new String[] { map1, map2 };
        for (int i = 0; i < pool.length; i++) {
            String m = pool[i];
            if (m == null || m.length() == 0) continue;
            if (containsAny(m, "\u6e2f", "\u6ee9")) return "\u6cc9\u5dde\u6d77\u6e2f";
            if (containsAny(m, "\u6d77", "\u6e56", "\u6cb3", "\u6c5f", "\u5c9b")) return "\u4f5b\u5c71\u5927\u6d77";
            if (m.indexOf("\u6c99") >= 0 && m.indexOf("\u6f20") >= 0) return "\u9ec4\u6cb3\u6c99\u6f201";
            if (containsAny(m, "\u6d1e", "\u7a9f")) return "\u534e\u5c71\u5c71\u6d1e";
            if (containsAny(m, "\u5e97", "\u5ba2", "\u697c", "\u5c4b", "\u623f", "\u5ba4", "\u9662", "\u6bbf")) return "\u626c\u5dde\u5ba2\u5e97";
            if (containsAny(m, "\u5bfa", "\u5e99")) return "\u534e\u5c71\u6751";
            if (containsAny(m, "\u57ce", "\u9547", "\u8857", "\u9053")) return "\u676d\u5dde\u9752\u77f3\u5927\u90531";
            if (containsAny(m, "\u5c71", "\u5cf0", "\u5d16", "\u8c37", "\u8def", "\u96ea", "\u51b0")) return "\u626c\u5dde\u5c71\u8def1";
            if (containsAny(m, "\u6797", "\u68ee", "\u8349", "\u6751")) return "\u626c\u5dde\u8349\u57301";
        }
        return "\u65e0\u4eba\u5c9b";
    }

    /**
     * Cuts at the first "//" and trims, e.g. "Gate // east" becomes "Gate"; null gives an empty
     * string.
     */
    public static String stripComment(String raw) {
        if (raw == null) return "";
        int idx = raw.indexOf("//");
        if (idx >= 0) raw = raw.substring(0, idx);
        return raw.trim();
    }

    /**
     * Exact match of the normalized entry name against the normalized name or the normalized
     * comment text; an empty entry name never matches.
     */
    public static boolean namesMatch(String entryName, String name, String comment) {
        String e = normalizeName(entryName);
        if (e.length() == 0) return false;
        String n = normalizeName(name);
        String c = normalizeName(stripComment(comment));
        if (n.length() > 0 && e.equals(n)) return true;
        if (c.length() > 0 && e.equals(c)) return true;
        return false;
    }

    /**
     * Adds containment in either direction to namesMatch.
     */
    public static boolean namesSimilar(String entryName, String name, String comment) {
        if (namesMatch(entryName, name, comment)) return true;
        String e = normalizeName(entryName);
        if (e.length() == 0) return false;
        String n = normalizeName(name);
        String c = normalizeName(stripComment(comment));
        // Candidates shorter than two characters after normalizing are kept out of containment, so
        // one letter cannot match almost anything.
        if (c.length() >= 2 && (e.indexOf(c) >= 0 || c.indexOf(e) >= 0)) return true;
        if (n.length() >= 2 && (e.indexOf(n) >= 0 || n.indexOf(e) >= 0)) return true;
        return false;
    }

    /**
     * An empty label name keeps the entry's name. The alias is the comment with any "//" part cut,
     * falling back to the name, e.g. comment "// east" strips to empty, so the alias becomes the
     * name.
     */
    public static void bindEntry(MapEntry entry, ItemLabels item) {
        if (entry == null) return;
        String name = item.name;
        if (name != null && name.length() > 0) entry.name = name;
        String comment = item.comment;
        if (comment == null || comment.length() <= 0) comment = name;
        comment = stripComment(comment);
        if (comment == null || comment.length() <= 0) comment = name;
        entry.alias = comment;
    }

    /**
     * Returns 0 north/up, 1 east, 2 south/down, 3 west, or -1; syncExits uses these as top, right,
     * bottom, left.
     */
    public static int parseDirection(String dir) {
        if (dir == null || dir.length() == 0) return -1;
        String s = dir.toLowerCase(Locale.US);
        // Diagonals are tested first and resolve to their east or west side, e.g. "southwest"
        // gives 3.
        if (s.indexOf("northeast") >= 0 || s.equals("ne")) return 1;
        if (s.indexOf("northwest") >= 0 || s.equals("nw")) return 3;
        if (s.indexOf("southeast") >= 0 || s.equals("se")) return 1;
        if (s.indexOf("southwest") >= 0 || s.equals("sw")) return 3;
        if (s.indexOf("east") >= 0 || s.equals("e")) return 1;
        if (s.indexOf("west") >= 0 || s.equals("w")) return 3;
        // These are substring tests, so any text containing "up" or "down" matches.
        if (s.indexOf("north") >= 0 || s.equals("n") || s.indexOf("up") >= 0 || s.equals("u")) return 0;
        if (s.indexOf("south") >= 0 || s.equals("s") || s.indexOf("down") >= 0 || s.equals("d")) return 2;
        // CJK fallbacks are tested on the original text, since lowercasing does not affect them.
        if (dir.indexOf("\u4e1c") >= 0) return 1;
        if (dir.indexOf("\u5357") >= 0) return 2;
        if (dir.indexOf("\u897f") >= 0) return 3;
        if (dir.indexOf("\u5317") >= 0) return 0;
        if (dir.indexOf("\u4e0a") >= 0) return 0;
        if (dir.indexOf("\u4e0b") >= 0) return 2;
        return -1;
    }

    /**
     * Three passes over entries, first hit in list order winning each: exact name or alias after
     * cutting any "//" part, then namesSimilar with the query as both name and comment, then raw
     * containment either way.
     */
    public MapEntry findEntry(String name) {
        if (name == null || name.length() == 0) return null;
        int idx = name.indexOf("//");
        if (idx >= 0) name = name.substring(0, idx).trim();
        for (int i = 0; i < entries.size(); i++) {
            MapEntry e = entries.get(i);
            if (e == null) continue;
            if (name.equals(e.name) || name.equals(e.alias)) return e;
        }
        for (int i = 0; i < entries.size(); i++) {
            MapEntry e = entries.get(i);
            if (e == null) continue;
            if (namesSimilar(e.name, name, name) || namesSimilar(e.alias, name, name)) return e;
        }
        for (int i = 0; i < entries.size(); i++) {
            MapEntry e = entries.get(i);
            if (e == null || e.name == null) continue;
            if (e.name.indexOf(name) >= 0 || name.indexOf(e.name) >= 0) return e;
            if (e.alias != null && e.alias.length() > 0
                    && (e.alias.indexOf(name) >= 0 || name.indexOf(e.alias) >= 0)) { return e; }
        }
        return null;
    }

    public int pixelWidth() { return gridWidth * TILE; }

    public int pixelHeight() { return gridHeight * TILE; }

    /**
     * Maps one tile wide or tall or less count every point as in bounds; otherwise an inclusive
     * 8-pixel margin applies.
     */
    public boolean isInBounds(int x, int y) {
        int w = pixelWidth();
        int h = pixelHeight();
        if (w <= TILE || h <= TILE) return true;
        return x >= 8 && y >= 8 && x <= w - 8 && y <= h - 8;
    }

    /**
     * False for standard entries, entries under 8 px a side, or those with negative x. Otherwise
     * the entry box is grown 12 px on each side, and the point also counts when the point 16 px
     * lower lies in it.
     */
    public boolean isNearEntry(int x, int y, String name) {
        if (name == null || name.length() == 0) return false;
        MapEntry e = findEntry(name);
        if (e == null || e.standard || e.width < 8 || e.height < 8 || e.x < 0) return false;
        int left = e.x - 12;
        int top = e.y - 12;
        int right = e.x + e.width + 12;
        int bottom = e.y + e.height + 12;
        if (x >= left && y >= top && x <= right && y <= bottom) return true;
        if (x >= left && y + 16 >= top && x <= right && y + 16 <= bottom) return true;
        return false;
    }

    /** 通行格判定 */
    public boolean isPassable(int x, int y) {
        // Points on or outside the map edge are blocked; with no walk grid yet, every inner point
        // is open.
        int w = pixelWidth();
        int h = pixelHeight();
        if (x <= 0 || y <= 0 || x >= w || y >= h) return false;
        if (blockedGrid == null || gridWidth <= 0) return true;
        int tx = x / TILE;
        int ty = y / TILE;
        if (tx < 0 || ty < 0 || tx >= gridWidth || ty >= gridHeight) return false;
        return blockedGrid[ty * gridWidth + tx] != 1;
    }

    /**
     * Tests the 16 by 8 pixel band just above the point, x from cx-8 to cx+7 and y from cy-8 to
     * cy-1; any blocked pixel fails.
     */
    public boolean hasClearance(int cx, int cy) {
        for (int dx = -8; dx < 8; dx++) {
            for (int dy = -8; dy < 0; dy++) {
                if (!isPassable(cx + dx, cy + dy)) return false;
            }
        }
        return true;
    }

    /**
     * Reconciles door labels with entries in order: drop synthetic entries no label names any
     * more, pair labels to entries by exact name match, then pair by similarity when exactly one
     * candidate fits, then add a synthetic entry on a map edge for each label still unpaired.
     * Pairing is one-to-one and never touches the standard entry.
     */
    public synchronized void syncExits(ArrayList<ItemLabels> labels) {
        if (labels == null) return;
        int pw = pixelWidth();
        int ph = pixelHeight();
        // Maps narrower or shorter than four cells fall back to a 640x480 layout area.
        if (pw < TILE * 4) pw = 640;
        if (ph < TILE * 4) ph = 480;
        // Backward loop so removing an entry does not skip the next one.
        for (int i = entries.size() - 1; i >= 0; i--) {
            MapEntry e = entries.get(i);
            if (e == null || !e.synthetic) continue;
            boolean still = false;
            for (int j = 0; j < labels.size(); j++) {
                ItemLabels l = labels.get(j);
                if (l == null || l.name.length() <= 0) continue;
                if (e.name.equalsIgnoreCase(l.name)) { still = true; break; }
            }
            if (!still) entries.remove(i);
        }
        // entryUsed is sized after the removal step; entries added later in this call are not
        // indexed by it.
        boolean[] labelUsed = new boolean[labels.size()];
        boolean[] entryUsed = new boolean[entries.size()];
        for (int i = 0; i < labels.size(); i++) {
            ItemLabels label = labels.get(i);
            if (label == null || label.name.length() == 0) continue;
            for (int j = 0; j < entries.size(); j++) {
                if (entryUsed[j]) continue;
                MapEntry entry = entries.get(j);
                if (entry == null || entry.standard) continue;
                if (namesMatch(entry.name, label.name, label.comment) || namesMatch(entry.alias, label.name, label.comment)) {
                    bindEntry(entry, label);
                    labelUsed[i] = true; entryUsed[j] = true; break;
                }
            }
        }
        // Ambiguous similarity is not paired: the search stops at a second candidate and the label
        // falls through to a synthetic exit.
        for (int i = 0; i < labels.size(); i++) {
            if (labelUsed[i]) continue;
            ItemLabels label = labels.get(i);
            if (label == null || label.name.length() == 0) continue;
            int best = -1;
            int same = 0;
            for (int j = 0; j < entries.size(); j++) {
                if (entryUsed[j]) continue;
                MapEntry entry = entries.get(j);
                if (entry == null || entry.standard || entry.synthetic) continue;
                if (entry.x < 0 || entry.width < 8 || entry.height < 8) continue;
                if (namesSimilar(entry.name, label.name, label.comment) || namesSimilar(entry.alias, label.name, label.comment)) {
                    same++; best = j;
                    if (same > 1) break;
                }
            }
            if (same == 1 && best >= 0) {
                bindEntry(entries.get(best), label);
                labelUsed[i] = true; entryUsed[best] = true;
            }
        }
        // Counts non-standard entries with x at least 0 by the edge their centre is near, tested
        // top, right, bottom, left in that order, so a corner centre counts for top or right
        // first.
        int[] border = new int[4];
        for (int i = 0; i < entries.size(); i++) {
            MapEntry entry = entries.get(i);
            if (entry == null) continue;
            if (entry.x < 0 || entry.standard) continue;
            int cx = entry.x + entry.width / 2;
            int cy = entry.y + entry.height / 2;
            if (cy < ph / 4) border[0]++;
            else if (cx > pw * 3 / 4) border[1]++;
            else if (cy > ph * 3 / 4) border[2]++;
            else if (cx < pw / 4) border[3]++;
        }
        for (int i = 0; i < labels.size(); i++) {
            if (labelUsed[i]) continue;
            ItemLabels label = labels.get(i);
            if (label == null || label.name.length() == 0) continue;
            // Without a readable direction the side is the total count mod 4, e.g. counts
            // {1,0,2,0} give 3, the left edge.
            int dir = parseDirection(label.direction);
            if (dir < 0) dir = (border[0] + border[1] + border[2] + border[3]) % 4;
            // idx spreads exits along the edge 52 px apart around its centre, e.g. pw 640, top
            // edge, one existing entry gives idx 1 and x = 320, y = 56.
            int idx = border[dir]++;
            int x, y;
            if (dir == 0) { x = pw / 2 + (idx - 1) * 52; y = CHAR_H * 2; }
            else if (dir == 1) { x = pw - CHAR_W * 4; y = ph / 2 + (idx - 1) * 52; }
            else if (dir == 2) { x = pw / 2 + (idx - 1) * 52; y = ph - 60; }
            else { x = CHAR_W * 4; y = ph / 2 + (idx - 1) * 52; }
            // Points are clamped 24 px inside the layout area.
            int margin = 24;
            if (x < margin) x = margin;
            if (y < margin) y = margin;
            if (x > pw - margin) x = pw - margin;
            if (y > ph - margin) y = ph - margin;
            // The search moves 4 px toward the centre up to 40 times, stops 8 px from any edge,
            // and keeps the clamped point if nothing open is found.
            if (!isPassable(x, y)) {
                // step inward until a passable point is found
                int step = 4;
                int sx = dir == 1 ? -step : (dir == 3 ? step : 0);
                int sy = dir == 2 ? -step : (dir == 0 ? step : 0);
                int px = x;
                int py = y;
                for (int k = 0; k < 40; k++) {
                    px += sx; py += sy;
                    if (px < 8 || py < 8 || px >= pw - 8 || py >= ph - 8) break;
                    if (isPassable(px, py)) { x = px; y = py; break; }
                }
            }
            // The box is centred on the point and the spawn is rounded down to even, like file
            // entries.
            MapEntry entry = new MapEntry();
            entry.width = ENTRY_W;
            entry.height = ENTRY_H;
            entry.x = x - ENTRY_W / 2;
            entry.y = y - ENTRY_H / 2;
            entry.spawnX = (x / 2) * 2;
            entry.spawnY = (y / 2) * 2;
            entry.synthetic = true;
            bindEntry(entry, label);
            entries.add(entry);
            labelUsed[i] = true;
        }
        Log.i(TAG, "syncExits doors=" + labels.size() + " entries=" + entries.size()
                + " (file kept; synthetic only for unbound)");
    }

    /**
     * Returns a spawn point: the entry's spawn, else the standard point, else the map centre but
     * at least 40. Zero or negative coordinates count as unset.
     */
    public int[] spawnPoint(String name) {
        // Lookup goes through findEntry's fuzzy passes, so a loosely matching entry's spawn can be
        // chosen.
        MapEntry e = findEntry(name);
        if (e != null && e.spawnX > 0 && e.spawnY > 0) return new int[] { e.spawnX, e.spawnY };
        if (stdX > 0 && stdY > 0) return new int[] { stdX, stdY };
        return new int[] { Math.max(40, pixelWidth() / 2),
                Math.max(40, pixelHeight() / 2) };
    }

    /**
     * Removes entries read from entry.txt, keeping the standard entry and synthetic ones; backward
     * iteration keeps indices valid while removing.
     */
    public void removeFileEntries() {
        for (int i = entries.size() - 1; i >= 0; i--) {
            MapEntry entry = entries.get(i);
            if (entry != null && !entry.standard && !entry.synthetic) {
                entries.remove(i);
            }
        }
    }

}
