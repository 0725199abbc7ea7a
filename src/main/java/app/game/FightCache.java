package app.game;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Fight sprites cached by model name. Every read and write of cache happens under lock.
 */
public abstract class FightCache {
    public static final HashMap cache = new HashMap();
    public static final Object lock = new Object();

    /**
     * Only actions 1 and 2 can finish. They finish once f reaches step*limit; for example, step 2
     * and limit 20 finish at f=40.
     */
    public static boolean isReady(TileState z, int a, int f) {
        if (a != 1 && a != 2) return false;
        // 战斗图缺失时按 12 帧视为播放结束。
        if (z == null || z.image == null || z.image.isRecycled()) return f >= 12;

        FrameConfig g = getStat(a, z);
        if (g == null) return f >= 12;

        int lim = Math.max(1, g.step);
        int hold = Math.max(1, g.limit);
        return f >= lim * hold;
    }

    public static FrameConfig getStat(int a, TileState z) {
        if (z == null) return null;
        if (a == 1) return z.down;
        if (a == 2) return z.left;
        if (a == 4) return z.right;
        // Any action other than 1, 2 or 4 maps to up.
        return z.up;
    }

    public static TileState loadFight(AssetManager am, int index) {
        String f = ModelNames.nameOf(index);
        if (f == null || f.length() == 0) return null;

        synchronized (lock) {
            TileState x = (TileState) cache.get(f);
            // A cached entry counts only while its bitmap is alive. A recycled entry is dropped
            // and loaded again.
            if (x != null && x.image != null && !x.image.isRecycled()) {
                if (x.index < 0) x.index = index;
                return x;
            }
            if (x != null) cache.remove(f);

            x = new TileState();
            x.index = index;
            x.label = f;

            String s = "www/GameData/Fight/" + f + "/";
            x.image = BitmapCache.loadBitmap(am, s + "fight.png");
            if (x.image == null) x.image = BitmapCache.loadBitmap(am, s + "fight-strip.png");

            parseFightFile(am, s + "fight.txt", x);
            // Only entries with an image are cached, so a missing image is retried on the next
            // call. The caller still gets the TileState with a null image.
            if (x.image != null) cache.put(f, x);
            return x;
        }
    }

    // fight.txt 逐行解析：跳过空行、注释行和以 - 开头的行。
    public static void parseFightFile(AssetManager am, String f, TileState x) {
        InputStream is = null;
        try {
            is = am.open(f);
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(is, "GBK"));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0
                        || line.startsWith("//")
                        || line.startsWith("=")) continue;
                if (line.startsWith("-")) continue;

                // Line format is "name value step [limit]". Lines with fewer than three tokens are
                // skipped, and a non-numeric field drops the whole line.
                String[] a = line.split("\\s+");
                if (a.length < 3) continue;

                FrameConfig g = new FrameConfig();
                try {
                    g.value = Integer.parseInt(a[1]);
                    g.step = Math.max(1, Integer.parseInt(a[2]));
                    if (a.length > 3)
                        g.limit = Math.max(1, Integer.parseInt(a[3]));
                    if (a.length > 4)
                        Integer.parseInt(a[4]);
                } catch (Exception ex) {
                    continue;
                }
                // Keys match by case-insensitive prefix. When a key repeats, the last line wins.
                String k = a[0].toLowerCase();
                if (k.startsWith("defense")) x.up = g;
                else if (k.startsWith("attack")) x.down = g;
                else if (k.startsWith("magic")) x.left = g;
                else if (k.startsWith("faint")) x.right = g;
            }
        } catch (Exception ex) {
            // Fall back to default frame ranges when fight.txt cannot be read.
            x.up.value = 0; x.up.step = 4; x.up.limit = 10;
            x.down.value = 8; x.down.step = 2; x.down.limit = 20;
            x.left.value = 12; x.left.step = 1; x.left.limit = 10;
            x.right.value = 14; x.right.step = 1; x.right.limit = 20;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    // Best-effort cleanup only.
                }
            }
        }
    }


    public static int pickFrame(TileState z, int a, int f, int stepIndex) {
        FrameConfig g = getStat(a, z);
        if (g == null) return 0;

        int step = Math.max(1, g.step);
        int rate = Math.max(1, g.limit);
        // stepOff cycles 0..step-1 and advances every rate ticks. For example, step 4, rate 10 and
        // stepIndex 25 give 2.
        int stepOff = (stepIndex / rate) % step;
        int frame;
        if (a == 2 || a == 4) {
            frame = g.value + stepOff;
        } else {
            // An odd f shifts the frame by one full step. For example, value 8, step 2, odd f and
            // stepOff 1 give 11.
            frame = g.value + step * (f & 1) + stepOff;
        }

        int total = BitmapCache.tileCount(z.image);
        if (total <= 0) return 0;
        if (frame < 0) frame = 0;
        // Clamped to the image's tile range; an image with no tiles always gives 0.
        if (frame >= total) frame = total - 1;
        return frame;
    }
}
