/*
 * Loads PNG assets into a shared, size-bounded bitmap cache and draws 32-pixel frames from
 * horizontal sprite strips. loadBitmap holds cacheLock while loadBitmapInternal returns a cached
 * bitmap or decodes the asset, keys out its background, stores it and trims. bitmapCache and
 * cacheOrder form a least-recently-used list: each hit or insert moves the key to the end, and
 * trimCache evicts from the front. frameIndex picks a frame and drawTile draws it.
 */
package app.game;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class BitmapCache {
	  public static final HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	  public static final ArrayList<String> cacheOrder = new ArrayList<String>();
	  public static final Object cacheLock = new Object();
	  static {
	    new Matrix().preScale(-1.0F, 1.0F);
	  }
	  /**
	   * Evicts the oldest keys until 28 remain and recycles each evicted bitmap. It is called only
	   * once the size passes 40, so one trim drops a batch.
	   */
	  public static void trimCache() {
	    while (bitmapCache.size() > 28) {
	      if (cacheOrder.isEmpty()) return;
	      String old = cacheOrder.remove(0);
	      Bitmap b = bitmapCache.remove(old);
	      if (b != null && !b.isRecycled()) { try { b.recycle(); } catch (Exception ignored) {} }
	    }
	  }
	  /**
	   * Four columns cycle every 120 ms while moving or every 380 ms at rest. Example: count 32,
	   * moving, dir 2, time 250 gives col 2 and index 2*4+16+2 = 26.
	   */
	  public static int frameIndex(boolean moving, int dir, long time, int count) {
	    if (count <= 0) return 0;
	    int d = dir & 3, col = (int) ((time / (moving ? 120L : 380L)) % 4L), index;
	    if (count >= 32) index = d * 4 + (moving ? 16 : 0) + col;
	    else if (count >= 16) { index = d * 4 + col; if (moving) { int w = index + 16; if (w < count) index = w; } }
	    else if (count >= 8) { index = (d % 2) * 4 + col; if (moving) index = Math.min(count - 1, col + 4); }
	    else { if (!moving) index = col % count; else index = Math.min(count - 1, 4 + col % Math.max(1, count - 4)); }
	    if (index < 0) index = 0;
	    if (index >= count) index = count - 1;
	    return index;
	  }
	  public static String fightImagePath(int kind, boolean fight) { return new StringBuilder().append("www/GameData/Fight/").append(ModelNames.nameOf(kind)).append("/").append(fight ? "fight.png" : "strip.png").toString(); }
	  // clears pure 0xF8 pixels and, if the first pixel is opaque, every pixel of its colour
	  public static Bitmap makeTransparent(Bitmap bm) {
	    // If the copy fails, the original bitmap is returned untouched.
	    int w = bm.getWidth(), h = bm.getHeight();
	    Bitmap copy = bm.copy(Bitmap.Config.ARGB_8888, true);
	    if (copy == null) return bm;
	    int[] px = new int[w * h];
	    copy.getPixels(px, 0, w, 0, 0, w, h);
	    // The top-left pixel sets the key colour only when it is not fully transparent, and
	    // comparisons ignore alpha.
	    int bg = (px[0] & 0x00FFFFFF), alpha = (px[0] >>> 24) & 0xFF;
	    boolean keyed = (alpha > 0);
	    for (int i = 0; i < px.length; i++) {
	      int c = px[i] & 0x00FFFFFF;
	      if (c == 0xF8 || (keyed && c == bg)) px[i] = 0;
	    }
	    copy.setPixels(px, 0, w, 0, 0, w, h);
	    if (bm != copy) { bm.isRecycled(); }
	    return copy;
	  }
	  public static Bitmap loadBitmapInternal(AssetManager am, String path, boolean removeKey) {
	    // When removeKey is false the key gets a raw: prefix, so one asset can be cached with and
	    // without the transparency pass. The shared maps are touched without locking, and
	    // loadBitmap wraps this call in cacheLock.
	    String key = removeKey ? path : TextUtil.concat("raw:", path);
	    Bitmap bm = bitmapCache.get(key);
	    InputStream in = null;
	    try {
	      if (bm != null && bm.isRecycled()) { bitmapCache.remove(key); cacheOrder.remove(key); bm = null; }
	      if (bm != null) { cacheOrder.remove(key); cacheOrder.add(key); return bm; }
	      in = am.open(path);
	      BitmapFactory.Options o = new BitmapFactory.Options();
	      o.inPreferredConfig = Bitmap.Config.ARGB_8888;
	      // With density scaling off, decoded sizes match the file's pixels, which the 32-pixel
	      // tile arithmetic in drawTile relies on.
	      o.inScaled = false;
	      o.inDensity = 0;
	      o.inTargetDensity = 0;
	      Bitmap decoded = BitmapFactory.decodeStream(in, null, o);
	      if (decoded != null) {
	        // Only strips at most 64 px high and at least 32 px wide are keyed, so a 128x32 strip
	        // is but 256x256 is not.
	        if (removeKey && decoded.getHeight() <= 64 && decoded.getWidth() >= 32) { decoded = makeTransparent(decoded); }
	        bitmapCache.put(key, decoded);
	        cacheOrder.remove(key);
	        cacheOrder.add(key);
	        if (bitmapCache.size() > 40) trimCache();
	      }
	      return decoded;
	    } catch (Exception e) { return null; } finally { if (in != null) { try { in.close(); } catch (Exception ignored) {} } }
	  }
	  public static Bitmap loadBitmap(AssetManager am, String path) { synchronized (cacheLock) { return loadBitmapInternal(am, path, true); } }
	  /**
	   * The dominant axis wins, with ties going vertical; a zero vector keeps the previous facing.
	   */
	  public static int directionIndex(int x, int y, int previous) { if (x == 0 && y == 0) return previous; if (Math.abs(x) > Math.abs(y)) return x > 0 ? 1 : 3; return y > 0 ? 2 : 0; }
	  public static int tileCount(Bitmap bm) { if (bm == null) return 0; return Math.max(1, bm.getWidth() / 32); }
	  public static void drawTile(Canvas c, Bitmap bm, int index, float scx, float scy, float s, Paint paint) {
	    if (bm != null && !bm.isRecycled()) {
	      int n = tileCount(bm);
	      int tile = index;
	      if (tile < 0) tile = 0;
	      if (tile >= n) tile = n - 1;
	      // An out-of-range index is clamped: in a 96 px strip, index 5 draws tile 2 from x 64 to
	      // 96.
	      int sx0 = tile * 32;
	      Rect src = new Rect(sx0, 0, sx0 + 32, 32);
	      float ww = 32.0f * s, hh = 32.0f * s;
	      RectF dst = new RectF(scx - ww / 2.0f, scy - hh, scx + ww / 2.0f, scy);
	      c.drawBitmap(bm, src, dst, paint); } }
}
