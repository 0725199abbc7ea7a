/*
 * Loads character sprite sheets from assets by model kind and keeps a bounded cache of them. An
 * index file maps kinds to folders. getModel reads that index once, then loads each folder's
 * binary header, text frame settings and sheet image into a TileCell. Transparency is applied by
 * colour keying. Cached models are ordered by last use in recent, which the eviction methods use
 * to drop and recycle bitmaps. frameIndex and drawSprite are static and work on any loaded
 * TileCell without touching the cache.
 */
package app.game;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class ModelCache {
    /**
     * Used to decode inf.txt bytes into text before tokenizing.
     */
    public static final Charset charset = Charset.forName("GBK");

    public final AssetManager assets;
    public final String modelDir;
    /**
     * Kind to folder path, filled once by ensureIndex. A later entry with the same id overwrites
     * an earlier one.
     */
    public final HashMap<Integer, String> names = new HashMap<>();
    public final HashMap<Integer, TileCell> models = new HashMap<>();
    /**
     * Kinds ordered from least to most recently used. Every put into models is paired with touch,
     * so each cached kind appears here once.
     */
    public final ArrayList<Integer> recent = new ArrayList<>();
    /**
     * Set on success and on every failure path, so a missing or broken index is not read again.
     */
    public boolean indexed;

    public ModelCache(AssetManager assets) {
        this.assets = assets;
        this.modelDir = "PcGameData/Model";
    }

    /**
     * Trims, cuts everything from the first "//", then returns the trimmed text between the first
     * two double quotes, or else the trimmed value. E.g. ` "a b" // x` gives "a b". A "//" inside
     * quotes still cuts the value. Null gives "".
     */
    public static String unquote(String value) {
        if (value == null) return "";
        value = value.trim();
        int comment = value.indexOf("//");
        if (comment >= 0) value = value.substring(0, comment).trim();
        int left = value.indexOf('"');
        if (left >= 0) {
            int right = value.indexOf('"', left + 1);
            if (right > left) return value.substring(left + 1, right).trim();
        }
        if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            return value.substring(1, value.length() - 1).trim();
        }
        return value.trim();
    }

    /**
     * Trims before parsing. A null value or non-numeric text returns the fallback, since the
     * exception is caught. E.g. " 12 " gives 12 and "x" gives the fallback.
     */
    public static int parseIntOr(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Uses only the first case-insensitive match of prefix, and only if three tokens follow it.
     * Otherwise config is unchanged. Each value that fails to parse keeps its previous value. E.g.
     * "walk 16 4 8" gives startFrame 16, framesPerDirection 4, speed 8.
     */
    public static void readFrameRange(ArrayList<String> tokens, String prefix, ViewConfig config) {
        int start = -1;
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).equalsIgnoreCase(prefix)) {
                start = i;
                break;
            }
        }
        if (start >= 0 && start + 3 < tokens.size()) {
            config.startFrame = parseIntOr(tokens.get(start + 1), config.startFrame);
            config.framesPerDirection = parseIntOr(tokens.get(start + 2), config.framesPerDirection);
            config.speed = parseIntOr(tokens.get(start + 3), config.speed);
        }
    }

    /**
     * Synchronized with the other cache methods, so only one thread builds the index. The
     * lowercase file name is tried before the capitalised one.
     */
    public final synchronized void ensureIndex() {
        if (indexed) return;
        try {
            byte[] bytes = readAsset(modelDir + "/model.txt");
            if (bytes == null) bytes = readAsset(modelDir + "/Model.txt");
            if (bytes == null) {
                Log.e("CharAnimate", "model.txt/Model.txt missing under " + modelDir);
                indexed = true;
                return;
            }

            ScriptReader reader = new ScriptReader(bytes);
            // The entry count comes first, followed by an id and a path for each entry. Entries
            // whose unquoted path is empty are skipped.
            int count = reader.readInt("nums");
            for (int i = 0; i < count; i++) {
                int kind = reader.readInt("id");
                String raw = reader.readValue("path");
                String path = unquote(raw);
                if (path.length() > 0) names.put(kind, path);
            }
            indexed = true;
            Log.i("CharAnimate", "models indexed " + names.size());
        } catch (Exception ex) {
            Log.e("CharAnimate", "ensureIndex", ex);
            indexed = true;
        }
    }

    /**
     * Kinds outside 0..54 return null before anything is read. Models that fail to load are not
     * cached, so each later call retries the load.
     */
    public final synchronized TileCell getModel(int kind) {
        if (kind < 0 || kind > 54) return null;
        ensureIndex();

        TileCell model = models.get(kind);
        if (model != null) {
            touch(kind);
            return model;
        }

        String path = names.get(kind);
        // Used when the index has no path for this kind.
        if (path == null || path.length() == 0) path = ModelNames.nameOf(kind);
        if (path == null || path.length() == 0) return null;

        model = loadModel(path, kind);
        if (model != null) {
            models.put(kind, model);
            touch(kind);
        }
        return model;
    }

    /**
     * Builds a TileCell from three assets in the kind's folder. Only a missing or undecodable
     * model.png makes it return null. A missing model.ini or inf.txt leaves the related fields to
     * the defaults below.
     */
    public final TileCell loadModel(String path, int kind) {
        TileCell cell = new TileCell();
        cell.kind = kind;

        String root = modelDir;
        byte[] headBytes = readAsset(root + "/" + path + "/model.ini");
        // The header is a little-endian int frame count followed by two unsigned 16-bit values for
        // frame width and height. Files shorter than 8 bytes are ignored.
        if (headBytes != null && headBytes.length >= 8) {
            ByteBuffer bb = ByteBuffer.wrap(headBytes).order(ByteOrder.LITTLE_ENDIAN);
            cell.frameCount = bb.getInt();
            cell.width = bb.getShort() & 0xffff;
            cell.height = bb.getShort() & 0xffff;
            if (cell.width <= 0) cell.width = 32;
            if (cell.height <= 0) cell.height = 32;
        }

        byte[] infBytes = readAsset(root + "/" + path + "/inf.txt");
        ViewConfig stand = cell.stand;
        ViewConfig walk = cell.walk;
        if (infBytes != null) {
            String text = new String(infBytes, charset);
            ArrayList<String> tokens = new ArrayList<>();
            // Splits on spaces, tabs, CR, LF, commas and '='. A double-quoted run becomes one
            // token, which may be empty. E.g. `walk=16,4,8 // x` gives walk, 16, 4, 8.
            int i = 0;
            int length = text.length();
            while (i < length) {
                char ch = text.charAt(i);
                if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == ',' || ch == '=') {
                    i++;
                    continue;
                }
                if (ch == '"') {
                    int start = ++i;
                    while (i < length && text.charAt(i) != '"') i++;
                    tokens.add(text.substring(start, i));
                    if (i < length) i++;
                    continue;
                }

                int start = i;
                while (i < length) {
                    ch = text.charAt(i);
                    if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == ',' || ch == '=') break;
                    i++;
                }
                String token = text.substring(start, i);
                // A token that begins with "//" skips the rest of the line. A "//" later in a
                // token keeps only the part before it, so `8//x` gives 8.
                int comment = token.indexOf("//");
                if (comment == 0) {
                    while (i < length && text.charAt(i) != '\n') i++;
                    continue;
                }
                if (comment > 0) token = token.substring(0, comment);
                if (token.length() > 0) tokens.add(token);
            }

            // Each section name is looked up independently, so the order of sections in the file
            // does not matter.
            readFrameRange(tokens, "stand", stand);
            readFrameRange(tokens, "walk", walk);
            readFrameRange(tokens, "faint", cell.faint);
            readFrameRange(tokens, "sleep", cell.sleep);
            readFrameRange(tokens, "sit", cell.sit);

            int collision = -1;
            for (i = 0; i < tokens.size(); i++) {
                if (tokens.get(i).equalsIgnoreCase("collision")) {
                    collision = i;
                    break;
                }
            }
            // The collision values are parsed but not stored.
            if (collision >= 0 && collision + 4 < tokens.size()) {
                parseIntOr(tokens.get(collision + 1), -8);
                parseIntOr(tokens.get(collision + 2), 8);
                parseIntOr(tokens.get(collision + 3), -8);
                parseIntOr(tokens.get(collision + 4), 0);
            }
        }

        // Missing or invalid frame settings get defaults: walk uses 4 frames per direction at
        // speed 5, and stand uses 4 frames at speed 32. framesPerDirection is then limited to
        // 1..8.
        if (walk.framesPerDirection <= 0) walk.framesPerDirection = 4;
        if (stand.framesPerDirection <= 0) stand.framesPerDirection = 4;
        if (walk.speed <= 0) walk.speed = 5;
        if (stand.speed <= 0) stand.speed = 32;
        if (walk.framesPerDirection <= 0 || walk.framesPerDirection > 8) walk.framesPerDirection = 4;
        if (stand.framesPerDirection <= 0 || stand.framesPerDirection > 8) stand.framesPerDirection = 4;
        if (walk.speed <= 0) walk.speed = 5;
        if (stand.speed <= 0) stand.speed = 32;
        // A negative start for stand falls back to 0, and a negative start for walk falls back to
        // 16.
        if (stand.startFrame < 0) stand.startFrame = 0;
        if (walk.startFrame < 0) walk.startFrame = 16;
        // Walk frames must start after the four stand direction blocks. E.g.
        // stand.framesPerDirection 4 forces walk.startFrame to at least 16.
        if (walk.startFrame < Math.max(1, stand.framesPerDirection) * 4) {
            walk.startFrame = Math.max(1, stand.framesPerDirection) * 4;
        }

        String imagePath = root + "/" + path + "/model.png";
        Bitmap image = null;
        InputStream input = null;
        try {
            input = assets.open(imagePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Density scaling is turned off so the decoded pixel size matches the frame sizes in
            // the header.
            options.inScaled = false;
            options.inDensity = 0;
            options.inTargetDensity = 0;
            image = BitmapFactory.decodeStream(input, null, options);
        } catch (Exception ex) {
            image = null;
        } finally {
            if (input != null) {
                try { input.close(); } catch (Exception ignored) {}
            }
        }
        if (image == null) return null;

        // Without a header frame count, the count is derived as image width over frame width. E.g.
        // a 256-pixel image with width 32 gives 8. When the image width divides evenly by the
        // count, the frame width is recomputed from it and the height becomes the full image
        // height. E.g. 8 frames in 256 pixels gives 32.
        if (cell.frameCount <= 0) cell.frameCount = Math.max(1, image.getWidth() / Math.max(1, cell.width));
        if (cell.frameCount > 0 && image.getWidth() % cell.frameCount == 0) {
            cell.width = image.getWidth() / cell.frameCount;
            cell.height = image.getHeight();
        }

        int w = image.getWidth();
        int h = image.getHeight();
        // A mutable copy is needed for setPixels. If the copy fails, the decoded image is kept
        // with no colour keying.
        Bitmap converted = image.copy(Bitmap.Config.ARGB_8888, true);
        if (converted != null) {
            // The colour of the top-left pixel and 0x0000f8 are treated as transparent.
            int[] pixels = new int[w * h];
            converted.getPixels(pixels, 0, w, 0, 0, w, h);
            // Alpha is masked off before comparing, so only RGB must match. Matching pixels become
            // fully transparent.
            int key = pixels[0] & 0xffffff;
            for (int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i] & 0xffffff;
                if (pixel == key || pixel == 0xf8) pixels[i] = 0;
            }
            converted.setPixels(pixels, 0, w, 0, 0, w, h);
            image = converted;
        }

        cell.image = image;
        return cell;
    }

    /**
     * Reads the whole asset into memory. Returns null for a missing asset or any read error, so
     * callers use null to mean absent.
     */
    public final byte[] readAsset(String name) {
        InputStream input = null;
        try {
            input = assets.open(name);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } catch (Exception ex) {
            return null;
        } finally {
            if (input != null) {
                try { input.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Integer.valueOf makes remove take an object and not a list position. This moves kind to the
     * most-recent end, adding it if absent.
     */
    public final void touch(int kind) {
        recent.remove(Integer.valueOf(kind));
        recent.add(Integer.valueOf(kind));
    }

    /**
     * Maps an animation kind (2 walk, 3 faint, 4 sleep, 5 sit, otherwise stand) to a sheet index in
     * 0..total-1. Each animation holds up to four direction blocks of directionStride frames. E.g.
     * selected 0, stride 4, speed 8, direction 1, count 20 gives frame (20/8)%4 = 2, base 4,
     * result 6.
     */
    public static int frameIndex(TileCell model, int kind, int direction, int count) {
        // Stride is clamped to 1..8 as in loadModel, and speed is at least 1, so the later
        // divisions never divide by zero.
        if (model == null) return 0;
        ViewConfig config = kind == 2 ? model.walk : kind == 3 ? model.faint : kind == 4 ? model.sleep : kind == 5 ? model.sit : model.stand;
        int directionStride = config.framesPerDirection;
        if (directionStride <= 0 || directionStride > 8) directionStride = 4;
        int speed = Math.max(1, config.speed);
        int total = model.frameCount;
        // When no frame count is stored, it is derived from the sheet width, and 32 is used when
        // that is not possible either.
        if (total <= 0 && model.image != null && model.width > 0) total = model.image.getWidth() / model.width;
        if (total <= 0) total = 32;

        int selected = config.startFrame;
        // A negative start uses a fixed per-kind default. Faint, sleep and sit stay four frames
        // below the end on short sheets. E.g. faint with total 30 gives min(32, 26) = 26.
        if (selected < 0) {
            if (kind == 2) selected = 16;
            else if (kind == 3) selected = Math.min(32, total > 4 ? total - 4 : 0);
            else if (kind == 4) selected = Math.min(36, total > 4 ? total - 4 : 0);
            else if (kind == 5) selected = Math.min(40, total > 4 ? total - 4 : 0);
            else selected = 0;
        }
        // A start past the sheet end puts walk on its last four direction blocks and every other
        // kind on 0. E.g. walk with total 24 and stride 4 gives 24 - 16 = 8.
        if (selected >= total) {
            selected = kind == 2 && total > directionStride ? Math.max(0, total - directionStride * 4) : 0;
            if (selected >= total) selected = 0;
        }

        // Counts how many whole direction blocks fit after the start, at most 4. E.g. total 20,
        // selected 16 and stride 4 give one block, so every direction maps to block 0.
        int available = Math.max(1, (total - selected) / Math.max(1, directionStride));
        int directions = Math.min(4, available);
        int dir = direction & 3;
        if (dir >= directions) dir %= directions;

        // Walk with speed above 3 advances twice as fast, but never with a divisor below 3. E.g.
        // speed 8 gives a divisor of 4.
        int animDivisor = kind == 2 && speed > 3 ? Math.max(3, speed / 2) : speed;
        int frame = directionStride > 1 ? (count / animDivisor) % directionStride : 0;
        int base = selected + dir * directionStride;
        int candidate = base + frame;
        // The clamps below keep the result inside this animation's blocks and inside the sheet,
        // falling back to the last valid frame.
        int max = selected + directions * directionStride;
        if (max > total) max = total;
        if (candidate < selected) candidate = selected;
        if (candidate >= max) candidate = base + frame % Math.max(1, directionStride);
        if (candidate >= max) candidate = max - 1;
        if (candidate >= total) candidate = total - 1;
        return candidate >= 0 ? candidate : 0;
    }

    /**
     * Draws one frame as a horizontal strip cell from the top row of the sheet. Invalid images
     * return without drawing. E.g. width 32, height 48, scale 2 and center 100 give a destination
     * of 68..132 across, ending at bottomY and starting 96 above it.
     */
    public static void drawSprite(Canvas canvas, TileCell model, int frame, float centerX, float bottomY, float scale, int mapX, int mapY, int layer, Bitmap[] pool, int[][] colorStack, Paint paint) {
        if (model == null) return;
        Bitmap image = model.image;
        if (image == null || image.isRecycled()) return;
        int width = model.width > 0 ? model.width : 32;
        int height = model.height > 0 ? model.height : 32;
        int sheetFrames = Math.max(1, model.image.getWidth() / width);
        if (frame < 0) frame = 0;
        if (frame >= sheetFrames) frame = sheetFrames - 1;
        int left = frame * width;
        int top = 0;
        int clippedHeight = Math.min(height, model.image.getHeight());

        float halfWidth = width * scale / 2.0F;
        RectF destination = new RectF(centerX - halfWidth, bottomY - height * scale, centerX + halfWidth, bottomY);
        boolean oldFilter = paint.isFilterBitmap();
        // Filtering is turned off for sharp pixel scaling and restored afterwards, so the shared
        // paint is left as it was.
        paint.setFilterBitmap(false);
        Rect source = new Rect(left, top, left + width, top + clippedHeight);
        canvas.drawBitmap(model.image, source, destination, paint);
        paint.setFilterBitmap(oldFilter);
    }

    /**
     * Does nothing at 24 or fewer models. Otherwise it drops unprotected kinds in HashMap order,
     * not by recency, until 20 remain or no unprotected kinds are left, then applies trimToLimit.
     * A recycled bitmap must not be drawn after its model is evicted.
     */
    public final synchronized void recycleExcept(HashSet<Integer> keep) {
        if (models.size() <= 24) return;
        HashSet<Integer> protectedKinds = new HashSet<>();
        protectedKinds.addAll(keep);

        ArrayList<Integer> victims = new ArrayList<>();
        for (Integer kind : models.keySet()) {
            if (!protectedKinds.contains(kind)) victims.add(kind);
        }
        for (int i = 0; i < victims.size() && models.size() > 20; i++) {
            Integer kind = victims.get(i);
            TileCell model = models.remove(kind);
            recent.remove(kind);
            if (model != null && model.image != null && !model.image.isRecycled()) {
                try { model.image.recycle(); } catch (Exception ignored) {}
            }
        }
        trimToLimit();
    }

    /**
     * Drops least recently used kinds until at most 28 remain. Protected kinds can be dropped here
     * too.
     */
    public final synchronized void trimToLimit() {
        while (models.size() > 28 && !recent.isEmpty()) {
            Integer kind = recent.remove(0);
            TileCell model = models.remove(kind);
            if (model != null && model.image != null && !model.image.isRecycled()) {
                try { model.image.recycle(); } catch (Exception ignored) {}
            }
        }
    }
}
