/*
 * Loads fight sprites from assets and turns an action and tick into a frame number or a finished
 * flag. A model index maps to a folder name, which is used as the cache key. loadFight reads the
 * bitmap and fight.txt frame ranges into a TileState under the shared lock. getStat picks that
 * sprite's FrameConfig for an action, which pickFrame and isReady then use. A cached sprite whose
 * bitmap was recycled is removed and loaded again on the next request.
 */
package app.game;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public abstract class FightCache {
    /**
     * Raw map from folder name to TileState, read and written in loadFight only while holding
     * lock.
     */
    public static final HashMap cache = new HashMap();
    public static final Object lock = new Object();

    /**
     * Only actions 1 and 2 can finish. They finish once tick reaches frameCount*frameDelay; for
     * example, frameCount 2 and frameDelay 20 finish at tick=40.
     */
    public static boolean isReady(TileState sprite, int action, int tick) {
        if (action != 1 && action != 2) return false;
        // 战斗图缺失时按 12 帧视为播放结束。
        if (sprite == null || sprite.image == null || sprite.image.isRecycled()) return tick >= 12;

        FrameConfig config = getStat(action, sprite);
        if (config == null) return tick >= 12;

        // Both values are raised to at least 1, so a config with zeros still needs at least one
        // tick instead of finishing at tick 0.
        int frames = Math.max(1, config.frameCount);
        int delay = Math.max(1, config.frameDelay);
        return tick >= frames * delay;
    }

    public static FrameConfig getStat(int action, TileState sprite) {
        if (sprite == null) return null;
        if (action == 1) return sprite.attack;
        if (action == 2) return sprite.magic;
        if (action == 4) return sprite.faint;
        // Any action other than 1, 2 or 4 maps to defense.
        return sprite.defense;
    }

    public static TileState loadFight(AssetManager am, int index) {
        String folder = ModelNames.nameOf(index);
        if (folder == null || folder.length() == 0) return null;

        synchronized (lock) {
            TileState sprite = (TileState) cache.get(folder);
            if (sprite != null && sprite.image != null && !sprite.image.isRecycled()) {
                // Several indexes can share one folder entry; only a negative stored index is
                // replaced, so the first real index sticks.
                if (sprite.index < 0) sprite.index = index;
                return sprite;
            }
            // A hit with a null or recycled bitmap is dropped here and rebuilt below.
            if (sprite != null) cache.remove(folder);

            sprite = new TileState();
            sprite.index = index;
            sprite.label = folder;

            String dir = "www/GameData/Fight/" + folder + "/";
            sprite.image = BitmapCache.loadBitmap(am, dir + "fight.png");
            // fight-strip.png is tried only when fight.png gives no bitmap.
            if (sprite.image == null) sprite.image = BitmapCache.loadBitmap(am, dir + "fight-strip.png");

            parseFightFile(am, dir + "fight.txt", sprite);
            // A sprite without a bitmap is still returned but not cached, so each later call
            // retries the load.
            if (sprite.image != null) cache.put(folder, sprite);
            return sprite;
        }
    }

    // fight.txt 逐行解析：跳过空行、注释行和以 - 开头的行。
    public static void parseFightFile(AssetManager am, String path, TileState sprite) {
        InputStream is = null;
        try {
            is = am.open(path);
            // The file is decoded as GBK, not the platform default charset.
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(is, "GBK"));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0
                        || line.startsWith("//")
                        || line.startsWith("=")) continue;
                if (line.startsWith("-")) continue;

                // Line format is "name start count [delay]". Lines with fewer than three tokens are
                // skipped, and a non-numeric field drops the whole line.
                String[] parts = line.split("\\s+");
                if (parts.length < 3) continue;

                FrameConfig config = new FrameConfig();
                try {
                    config.startFrame = Integer.parseInt(parts[1]);
                    config.frameCount = Math.max(1, Integer.parseInt(parts[2]));
                    if (parts.length > 3)
                        config.frameDelay = Math.max(1, Integer.parseInt(parts[3]));
                    if (parts.length > 4)
                        Integer.parseInt(parts[4]);
                } catch (Exception ex) {
                    continue;
                }
                // Names match by lower-case prefix, so "Attack2" also sets attack; a later line
                // for the same action replaces an earlier one, and unknown names are dropped.
                String key = parts[0].toLowerCase();
                if (key.startsWith("defense")) sprite.defense = config;
                else if (key.startsWith("attack")) sprite.attack = config;
                else if (key.startsWith("magic")) sprite.magic = config;
                else if (key.startsWith("faint")) sprite.faint = config;
            }
        } catch (Exception ex) {
            // Fall back to default frame ranges when fight.txt cannot be read.
            sprite.defense.startFrame = 0; sprite.defense.frameCount = 4; sprite.defense.frameDelay = 10;
            sprite.attack.startFrame = 8; sprite.attack.frameCount = 2; sprite.attack.frameDelay = 20;
            sprite.magic.startFrame = 12; sprite.magic.frameCount = 1; sprite.magic.frameDelay = 10;
            sprite.faint.startFrame = 14; sprite.faint.frameCount = 1; sprite.faint.frameDelay = 20;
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


    public static int pickFrame(TileState sprite, int action, int side, int tick) {
        FrameConfig config = getStat(action, sprite);
        if (config == null) return 0;

        int frames = Math.max(1, config.frameCount);
        int delay = Math.max(1, config.frameDelay);
        // offset cycles 0..frames-1 and advances every delay ticks. For example, frames 4, delay 10
        // and tick 25 give 2.
        int offset = (tick / delay) % frames;
        int frame;
        // Magic and faint ignore side; attack, defense and any other action pick the side's frame
        // set.
        if (action == 2 || action == 4) {
            frame = config.startFrame + offset;
        } else {
            // An odd side shifts the frame by one full set. For example, startFrame 8, frames 2,
            // side 1 and offset 1 give 11.
            frame = config.startFrame + frames * (side & 1) + offset;
        }

        // The result is clamped into the bitmap's tile range; with 12 tiles a computed frame of 14
        // gives 11, and no tiles give 0.
        int total = BitmapCache.tileCount(sprite.image);
        if (total <= 0) return 0;
        if (frame < 0) frame = 0;
        if (frame >= total) frame = total - 1;
        return frame;
    }
}
