/*
 * Keeps a short list of animated sprite-sheet effects placed at map positions and draws them frame
 * by frame. addEffect loads and caches each skill's settings (a text file over hard-coded
 * defaults) and its sprite sheet, then queues an entry stamped with the current tick. moveEffects
 * relocates entries by owner id. draw renders each entry's current column, drops entries that have
 * finished or lost their bitmap, and advances the shared clock. Every method is synchronized on
 * the instance, so the effect list, both caches and the tick are guarded by one lock.
 */
package app.game;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

// 位图效果管理器
// 使用 www/GameData/Fight/Magic/*.txt + *.png 播放魔法位图效果
public final class MagicEffectManager {
  /**
   * Counts draw calls; tick is bumped on every third one, so animation time moves only while draw
   * is being called.
   */
  public int frameCounter;
  public int tick;
  /**
   * Only successful decodes are stored, so a skill whose image fails to load is decoded again on
   * each addEffect.
   */
  public final HashMap<String, Bitmap> bitmaps = new HashMap();
  /**
   * A settings object is stored even when the text file is missing or unreadable, so each skill's
   * file is read at most once.
   */
  public final HashMap<String, Bounds> configs = new HashMap();
  /**
   * Capped at 24 entries; the oldest are dropped first.
   */
  public final ArrayList<BitmapEntry> effects = new ArrayList();
  /**
   * srcRect and dstRect are reused for every entry and every draw; the synchronized draw keeps two
   * callers from sharing them.
   */
  public final Rect srcRect = new Rect();
  public final RectF dstRect = new RectF();
  public final AssetManager assets;

  public MagicEffectManager(AssetManager assets) {
    this.assets = assets;
  }

  public final synchronized void clear() {
    this.effects.clear();
  }

  /**
   * Adds an effect at a map position. ownerId is the id that moveEffects matches on.
   */
  public final synchronized void addEffect(int centerX, int centerY, long ownerId, String skillName) {
    Bounds cfg = this.configs.get(skillName);
    if (cfg == null) {
      // Defaults are 4 frames of 8 ticks each with 16/16 offsets, and a few names change count and
      // delay (for example "gun" gets 24 frames). Values from the text file then override these.
      cfg = new Bounds();
      cfg.frameCount = 4;
      cfg.frameDelay = 8;
      cfg.offsetX = 16;
      cfg.offsetY = 16;
      if ("shou".equals(skillName)) {
        cfg.frameCount = 4;
        cfg.frameDelay = 12;
      } else if ("jian".equals(skillName)) {
        cfg.frameCount = 8;
        cfg.frameDelay = 8;
      } else if ("bian".equals(skillName)) {
        cfg.frameCount = 18;
        cfg.frameDelay = 8;
      } else if ("dao".equals(skillName)) {
        cfg.frameCount = 14;
        cfg.frameDelay = 8;
      } else if ("gun".equals(skillName)) {
        cfg.frameCount = 24;
        cfg.frameDelay = 8;
      }
      InputStream is = null;
      try {
        is = this.assets.open("www/GameData/Fight/Magic/" + skillName + ".txt");
        java.io.InputStreamReader reader = new java.io.InputStreamReader(is, "GBK");
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
          line = line.trim();
          // Blank lines and lines starting with "//" or "-" are skipped.
          if (line.length() != 0 && !line.startsWith("//") && !line.startsWith("-")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
              String key = line.substring(0, eq).trim().toLowerCase();
              String value = line.substring(eq + 1).trim();
              // The value is cut at the first '/', or else the first space, or else the first tab.
              // For "countframe=12 // x" the value "12 // x" is cut at index 3, giving "12". A cut
              // at index 0 is not taken, so such a value fails to parse.
              int slash = value.indexOf('/');
              if (slash < 0) {
                slash = value.indexOf(' ');
              }
              if (slash < 0) {
                slash = value.indexOf('\t');
              }
              if (slash > 0) {
                value = value.substring(0, slash).trim();
              }
              try {
                // A non-numeric value throws and only that line is ignored.
                int num = Integer.parseInt(value);
                // The frame keys match by prefix, so any key beginning "startframe" counts, while
                // initx and inity must match exactly.
                if (key.startsWith("startframe")) {
                  cfg.startFrame = num;
                } else if (key.startsWith("countframe")) {
                  // Count and delay are kept at 1 or more because draw divides by them.
                  cfg.frameCount = Math.max(1, num);
                } else if (key.startsWith("framedelay")) {
                  cfg.frameDelay = Math.max(1, num);
                } else if (key.equals("initx")) {
                  cfg.offsetX = num;
                } else if (key.equals("inity")) {
                  cfg.offsetY = num;
                }
              } catch (Exception e) {
              }
            }
          }
        }
      } catch (Exception e) {
      } finally {
        if (is != null)
          try {
            is.close();
          } catch (Exception e) {
          }
      }
      this.configs.put(skillName, cfg);
    }
    Bitmap bmp = this.bitmaps.get(skillName);
    if (bmp == null) {
      String path = "www/GameData/Fight/Magic/" + skillName + ".png";
      // 解码时持有 BitmapCache 的锁
      synchronized (BitmapCache.cacheLock) {
        bmp = BitmapCache.loadBitmapInternal(this.assets, path, false);
      }
      if (bmp != null) {
        this.bitmaps.put(skillName, bmp);
      }
    }
    if (bmp == null)
      return;
    BitmapEntry entry = new BitmapEntry();
    entry.frameWidth = 32;
    entry.x = centerX;
    entry.y = centerY;
    entry.ownerId = ownerId;
    entry.bitmap = bmp;
    entry.config = cfg;
    entry.startTick = this.tick;
    // Each frame spans an equal slice of the sheet's width: a 256 px sheet with 8 frames gives 32
    // px columns. The result is never below 1.
    entry.frameWidth = Math.max(1, bmp.getWidth() / Math.max(1, cfg.frameCount));
    this.effects.add(entry);
    while (this.effects.size() > 24)
      this.effects.remove(0);
  }

  /**
   * Ids of 0 or below are ignored, so entries added with such an owner never move.
   */
  public final synchronized void moveEffects(long entityId, int newX, int newY) {
    if (entityId <= 0L)
      return;
    for (int i = 0; i < this.effects.size(); i++) {
      BitmapEntry e = this.effects.get(i);
      if (e != null && e.ownerId == entityId) {
        e.x = newX;
        e.y = newY;
      }
    }
  }

  public final synchronized void draw(Canvas c, float viewX, float viewY, float mapScale, float scale, Paint p) {
    Iterator<BitmapEntry> it = this.effects.iterator();
    while (it.hasNext()) {
      BitmapEntry e = it.next();
      if (e.bitmap == null || e.bitmap.isRecycled()) {
        it.remove();
        continue;
      }
      Bounds cfg = e.config;
      // An entry lives frameCount × frameDelay ticks and plays once. With 8 frames of 8 ticks it
      // lasts 64 ticks, which is 192 draws.
      int total = Math.max(1, cfg.frameCount) * Math.max(1, cfg.frameDelay);
      int delay = Math.max(1, cfg.frameDelay);
      int elapsed = this.tick - e.startTick;
      if (elapsed < 0)
        elapsed = 0;
      if (elapsed >= total) {
        it.remove();
        continue;
      }
      // With delay 8 and 20 elapsed ticks, the frame is 20 / 8 = 2.
      int frame = elapsed / delay % Math.max(1, cfg.frameCount);
      // startFrame shifts which sheet column is the first frame.
      int col = cfg.startFrame + frame;
      float mapX = e.x;
      float mapY = e.y;
      // Map coordinates become screen coordinates relative to the view origin.
      float sx0 = (mapX - viewX) * mapScale + 0.0F;
      float sy0 = (mapY - viewY) * mapScale + 0.0F;
      int fw = e.frameWidth;
      int fh = Math.max(1, e.bitmap.getHeight());
      float w = fw * scale;
      float h = fh * scale;
      float offX = cfg.offsetX * scale;
      // The image is drawn offsetX left of the point and 16 + offsetY above it, both scaled.
      float offY = (16 + cfg.offsetY) * scale;
      int srcX = col * fw;
      if (srcX < 0)
        srcX = 0;
      // A column past the sheet's right edge falls back to the last full-width slice.
      if (srcX + fw > e.bitmap.getWidth())
        srcX = Math.max(0, e.bitmap.getWidth() - fw);
      this.srcRect.set(srcX, 0, srcX + fw, Math.min(fh, e.bitmap.getHeight()));
      this.dstRect.set(sx0 - offX, sy0 - offY, sx0 - offX + w, sy0 - offY + h);
      // 临时以不透明、默认合成方式绘制，之后恢复画笔
      int oldAlpha = p.getAlpha();
      android.graphics.Xfermode oldXf = p.getXfermode();
      p.setAlpha(255);
      p.setXfermode(null);
      c.drawBitmap(e.bitmap, this.srcRect, this.dstRect, p);
      p.setXfermode(oldXf);
      p.setAlpha(oldAlpha);
    }
    this.frameCounter++;
    // 每绘制 3 次推进一个动画节拍
    if (this.frameCounter % 3 == 0) {
      this.tick++;
    }
  }
}
