/*
 * Loads a few object sprite sheets from app assets on first use, makes their background colours
 * transparent, and draws one frame of a sprite onto a canvas. When no sheet could be loaded, it
 * draws a generated diamond icon instead. bitmaps and sizes map a kind from 0 to 3 to its sheet
 * and frame count, while placeholders caches generated icons under the raw kind. ensureLoaded does
 * its work once until clear() recycles every bitmap and resets the loaded flag, after which the
 * next draw reloads.
 */
package app.game;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;
import java.util.HashMap;

public final class SpriteCache {
	public final AssetManager assets;
	public final HashMap<Integer, Bitmap> bitmaps;
	/**
	 * Set to true before loading starts, so sheets that fail to load are not retried until
	 * clear().
	 */
	public boolean loaded;
	public final HashMap<Integer, Bitmap> placeholders;
	public final HashMap<Integer, Integer> sizes;

	public SpriteCache(AssetManager assets) {
		this.bitmaps = new HashMap<>();
		this.sizes = new HashMap<>();
		this.placeholders = new HashMap<>();
		this.assets = assets;
	}

	/**
	 * Recycles every cached bitmap, ignoring errors. Any bitmap handed out earlier must not be
	 * drawn after this.
	 */
	public void clear() {
		for (Bitmap bitmap : this.bitmaps.values()) {
			if (bitmap != null && !bitmap.isRecycled()) {
				try {
					bitmap.recycle();
				} catch (Exception ignored) {
				}
			}
		}
		this.bitmaps.clear();
		this.sizes.clear();
		for (Bitmap bitmap : this.placeholders.values()) {
			if (bitmap != null && !bitmap.isRecycled()) {
				try {
					bitmap.recycle();
				} catch (Exception ignored) {
				}
			}
		}
		this.placeholders.clear();
		this.loaded = false;
	}

	/**
	 * Returns null on any failure, including a missing asset, and closes the stream in finally
	 * either way. inScaled false keeps the stored pixel size, so frame widths computed from
	 * getWidth stay exact.
	 */
	public Bitmap decodeAsset(String path) {
		InputStream inputStream = null;
		try {
			inputStream = this.assets.open(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inScaled = false;
			return BitmapFactory.decodeStream(inputStream, null, options);
		} catch (Exception e) {
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Draws anchored at bottom centre: (cx, cy) is the sprite's base, and the frame spans cy − dh
	 * to cy. phase advances one frame every 5 units. With 4 frames, phase 23 gives 23 / 5 = 4 and
	 * 4 % 4 = 0.
	 */
	public void drawSprite(Canvas c, int kind, int phase, float cx, float cy, float s, Paint p, boolean locked) {
		Bitmap bmp;
		ensureLoaded();
		boolean placeholder = false;
		int id;
		int frames;
		// Kinds outside 0–3 use sheet 0, and a missing sheet also falls back to sheet 0. Only when
		// that fails too is a placeholder drawn, cached under the original kind.
		if (kind >= 0 && kind <= 3) {
			id = kind;
		} else {
			id = 0;
		}
		Bitmap sheet = this.bitmaps.get(Integer.valueOf(id));
		if (sheet == null) {
			sheet = this.bitmaps.get(Integer.valueOf(0));
		}
		if (sheet == null) {
			placeholder = true;
			frames = 1;
			Bitmap cached = this.placeholders.get(Integer.valueOf(kind));
			if (cached == null || cached.isRecycled()) {
				// Generated 16x16 diamond icon with colours derived from the kind
				long mix = kind * 2654435761L;
				bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
				int seed;
				if (mix > 0) {
					seed = (kind * 1103515245) + 12345;
				} else {
					seed = (kind + 7) * 97;
				}
				// The base channels fall in red 140–239, green 100–219 and blue 40–119. The hi and
				// lo shades shift them up or down, clamped to 0–255.
				int cr = 140 + (Math.abs(seed) % 100);
				int cg = 100 + (Math.abs(seed / 7) % 120);
				int cb = 40 + (Math.abs(seed / 13) % 80);
				int cr2 = Math.min(255, cr + 50);
				int cg2 = Math.min(255, cg + 40);
				int cb2 = Math.min(255, cb + 20);
				int dr = Math.max(0, cr - 50);
				int dg = Math.max(0, cg - 40);
				int db = Math.max(0, cb - 20);
				int base = Color.argb(255, cr, cg, cb);
				int hi = Color.argb(255, cr2, cg2, cb2);
				int lo = Color.argb(255, dr, dg, db);
				int[] pix = new int[256];
				int yy = 0;
				while (yy < 256) {
					pix[yy] = 0;
					yy++;
				}
				int x2 = 2;
				while (x2 < 14) {
					int y2 = 2;
					while (y2 < 14) {
						// Pixels within Manhattan distance 6 of (8, 8), limited to 2–13 on both
						// axes, form the diamond. The left side near the middle row gets the hi
						// shade and columns past 9 get the lo shade.
						if (Math.abs(x2 - 8) + Math.abs(y2 - 8) <= 6) {
							int shade = base;
							if (x2 < 7 && Math.abs(y2 - 8) < 3) {
								shade = hi;
							}
							if (x2 > 9) {
								shade = lo;
							}
							pix[(y2 * 16) + x2] = shade;
						}
						y2++;
					}
					x2++;
				}
				// One accent pixel is placed at x 4–11 and y 3–8, chosen from the seed.
				int ax = 4 + (Math.abs(seed) % 8);
				int ay = 3 + (Math.abs(seed / 3) % 6);
				if (ax >= 0 && ax < 16 && ay >= 0 && ay < 16) {
					pix[(ay * 16) + ax] = -3936;
				}
				bmp.setPixels(pix, 0, 16, 0, 0, 16, 16);
				this.placeholders.put(Integer.valueOf(kind), bmp);
			} else {
				bmp = cached;
			}
		} else {
			Integer count = this.sizes.get(Integer.valueOf(id));
			if (count == null) {
				count = this.sizes.get(Integer.valueOf(0));
			}
			if (count != null) {
				frames = Math.max(1, count.intValue());
			} else {
				frames = 1;
			}
			bmp = sheet;
		}
		if (frames <= 0) {
			frames = 1;
		}
		// Sheets are split horizontally into equal-width frames. A placeholder uses its whole
		// bitmap as a single frame.
		int fw = bmp.getWidth();
		if (!placeholder) {
			fw = Math.max(1, fw / frames);
		}
		int fh = bmp.getHeight();
		int f = 0;
		if (!placeholder) {
			f = (phase / 5) % frames;
		}
		int sx = f * fw;
		Rect src = new Rect(sx, 0, sx + fw, fh);
		// The destination is at least 12 px in each dimension, whatever the scale s.
		float dw = Math.max(12.0f, fw * s);
		float dh = Math.max(12.0f, fh * s);
		RectF dst = new RectF(cx - (dw / 2.0f), cy - dh, (dw / 2.0f) + cx, cy);
		// The paint's filter, colour and alpha are saved so they can be restored after drawing,
		// and the style is set back to FILL.
		boolean oldFilter = p.isFilterBitmap();
		int oldColor = p.getColor();
		int oldAlpha = p.getAlpha();
		// Bitmap filtering is off, so scaling keeps hard pixel edges.
		p.setFilterBitmap(false);
		// locked draws the sprite at reduced alpha with an outline and a badge carrying the 锁
		// character.
		if (locked) {
			p.setAlpha(200);
			c.drawBitmap(bmp, src, dst, p);
			p.setAlpha(255);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(Math.max(2.0f, 2.0f * s));
			p.setColor(-4169473);
			c.drawRoundRect(dst, 3.0f * s, 3.0f * s, p);
			p.setStyle(Paint.Style.FILL);
			// The badge circle is centred 55% of the sprite height above the base, with a radius
			// of at least 5 px.
			float cy2 = cy - (dh * 0.55f);
			float rr = Math.max(5.0f, 6.0f * s);
			p.setColor(-526368513);
			c.drawCircle(cx, cy2, rr, p);
			p.setColor(-3896);
			p.setTextAlign(Paint.Align.CENTER);
			float oldSize = p.getTextSize();
			p.setTextSize(Math.max(9.0f, 10.0f * s));
			// The baseline is offset by 0.35 × text size so the glyph sits roughly centred in the
			// circle.
			c.drawText("锁", cx, cy2 + (p.getTextSize() * 0.35f), p);
			p.setTextSize(oldSize);
		} else {
			c.drawBitmap(bmp, src, dst, p);
		}
		p.setFilterBitmap(oldFilter);
		p.setColor(oldColor);
		p.setAlpha(oldAlpha);
		p.setStyle(Paint.Style.FILL);
	}

	/**
	 * Loads four kinds. Kinds 0 and 1 share the same file, and only kind 3 is split into 4 frames.
	 */
	public void ensureLoaded() {
		if (this.loaded) {
			return;
		}
		this.loaded = true;
		loadSprite(0, 1, "wuping");
		loadSprite(1, 1, "wuping");
		loadSprite(2, 1, "shisi");
		loadSprite(3, 4, "dajia");
	}

	/**
	 * Tries the first asset folder, then the second. If both fail nothing is stored, and
	 * drawSprite falls back.
	 */
	public void loadSprite(int kind, int frames, String fileStem) {
		Bitmap bmp = decodeAsset("PcGameData/Object/" + fileStem + ".png");
		if (bmp == null) {
			bmp = decodeAsset("www/GameData/Object/" + fileStem + ".png");
		}
		if (bmp == null) {
			return;
		}
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// Keying works on a mutable ARGB copy. If the copy fails, the decoded bitmap is stored
		// unchanged.
		Bitmap copy = bmp.copy(Bitmap.Config.ARGB_8888, true);
		if (copy != null) {
			// Make the top-left pixel's colour and bluish key colours transparent
			int count = width * height;
			int[] pix = new int[count];
			copy.getPixels(pix, 0, width, 0, 0, width, height);
			// A pixel becomes fully transparent when its RGB matches the top-left pixel, equals
			// one of the three listed values, or has red and green under 40 with blue over 200.
			int bg = pix[0] & 0xffffff;
			for (int n = 0; n < count; n++) {
				int pixel = pix[n];
				int rgb = pixel & 0xffffff;
				if (rgb == bg || rgb == 248 || rgb == 255 || rgb == 254
						|| Color.red(pixel) < 40 && Color.green(pix[n]) < 40 && Color.blue(pix[n]) > 200) {
					pix[n] = 0;
				}
			}
			copy.setPixels(pix, 0, width, 0, 0, width, height);
			bmp = copy;
		}
		this.bitmaps.put(Integer.valueOf(kind), bmp);
		// The frame count is stored as at least 1.
		this.sizes.put(Integer.valueOf(kind), Integer.valueOf(Math.max(1, frames)));
	}
}
