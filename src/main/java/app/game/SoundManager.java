/*
 * Plays game audio from assets. Short effects go through a 4-stream SoundPool loaded when the
 * object is built, and looping MIDI music plays through one MediaPlayer. On/off switches and
 * volumes are read from SharedPreferences on each call, so changes take effect on the next play.
 * startMusic always stops the current player first, and battleMode must be set before it runs to
 * pick the battle track and boosted volume.
 */
package app.game;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.Random;

public final class SoundManager {
    /**
     * Normal-mode music is picked at random from this list.
     */
    public static final String[] soundFiles = {"www/GameData/Sound/00.mid", "www/GameData/Sound/01.mid", "www/GameData/Sound/02.mid", "www/GameData/Sound/03.mid", "www/GameData/Sound/04.mid", "www/GameData/Sound/bwx.mid", "www/GameData/Sound/jxqy.mid", "www/GameData/Sound/jy.mid", "www/GameData/Sound/yixiao.mid"};
    public final android.content.Context context;
    public final SettingsStore settings;
    public MediaPlayer mediaPlayer;
    public final SoundPool soundPool;
    public final Random random = new Random();
    /**
     * These timestamps are per-effect and throttle repeated plays.
     */
    public long lastMapGoTime;
    public long lastClickTime;
    public long lastHitTime;
    public boolean musicPending;
    /**
     * Each id is 0 when its asset failed to load, and playSound ignores 0.
     */
    public final int hitSoundId;
    public final int clickSoundId;
    public final int mapGoSoundId;
    public final int messageSoundId;
    public boolean battleMode;

    public SoundManager(android.content.Context context, SettingsStore settings) {
        // Only the application context is kept, so no shorter-lived context passed in is held.
        this.context = context.getApplicationContext();
        this.settings = settings;
        android.media.AudioAttributes audioAttr = new android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_GAME)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        soundPool = new SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(audioAttr)
            .build();
        hitSoundId = loadSound("www/GameData/Sound/sfx_hit.wav");
        clickSoundId = loadSound("www/GameData/Sound/sfx_click.wav");
        mapGoSoundId = loadSound("www/GameData/Sound/sfx_map_go.wav");
        messageSoundId = loadSound("www/GameData/Sound/Message.wav");
    }

    public final void applyMusicVolume() {
        if (mediaPlayer == null) return;
        try {
            android.content.SharedPreferences prefs = (SharedPreferences) settings.prefs;
            float vol = prefs.getFloat("music_vol", 0.45f);
            if (battleMode) {
                // Battle mode raises the volume by 15%, capped at 1. For example, the default 0.45
                // becomes 0.5175, and 0.9 is capped at 1.0.
                vol *= 1.15f;
                if (vol > 1f) vol = 1f;
            }
            mediaPlayer.setVolume(vol, vol);
        } catch (Exception e) {
        }
    }

    public final int loadSound(String path) {
        try {
            android.content.res.AssetFileDescriptor afd = context.getAssets().openFd(path);
            // SoundPool loads asynchronously, so the id comes back before decoding finishes.
            int id = soundPool.load(afd, 1);
            afd.close();
            return id;
        } catch (Exception e) {
            return 0;
        }
    }

    public final void playMapGoSound() {
        playSound(mapGoSoundId, 450L);
    }

    public final void playHitSound() {
        playSound(hitSoundId, 90L);
    }

    public final void playSound(int sid, long minIntervalMs) {
        if (sid == 0) return;
        if (!((SharedPreferences) settings.prefs).getBoolean("sfx_on", true)) return;
        if (soundPool == null) return;
        long now = System.currentTimeMillis();
        // Map-go and hit sounds are throttled at 450 ms and 90 ms. Click uses the interval given
        // by the caller, and any other id, such as the message sound, is not throttled.
        if (sid == mapGoSoundId) {
            if (now - lastMapGoTime < minIntervalMs) return;
            lastMapGoTime = now;
        } else if (sid == clickSoundId) {
            if (now - lastClickTime < minIntervalMs) return;
            lastClickTime = now;
        } else if (sid == hitSoundId) {
            if (now - lastHitTime < minIntervalMs) return;
            lastHitTime = now;
        }
        android.content.SharedPreferences prefs = (SharedPreferences) settings.prefs;
        float vol = prefs.getFloat("sfx_vol", 0.40f);
        // A stored volume outside 0–1 is clamped before play.
        if (vol < 0f) vol = 0f;
        if (vol > 1f) vol = 1f;
        try {
            // Plays at priority 1, with no loop and normal rate.
            soundPool.play(sid, vol, vol, 1, 0, 1f);
        } catch (Exception e) {
        }
    }

    public final void startMusic() {
        stopMusic();
        musicPending = false;
        if (!((SharedPreferences) settings.prefs).getBoolean("music_on", true)) return;
        
        String path;
        if (battleMode) {
            path = "www/GameData/Sound/5zongheng.mid";
        } else {
            path = soundFiles[random.nextInt(soundFiles.length)];
        }
        
        try {
            mediaPlayer = new MediaPlayer();
            android.content.res.AssetFileDescriptor afd = context.getAssets().openFd(path);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength());
            afd.close();
            mediaPlayer.setLooping(true);
            // Volume is set from preferences before prepare and start.
            applyMusicVolume();
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // If the battle track fails, a random normal track plays at 0.28 times the music
            // volume, without the battle boost. For example, 0.45 becomes 0.126.
            stopMusic();
            if (battleMode) {
                try {
                    String alt = soundFiles[random.nextInt(soundFiles.length)];
                    mediaPlayer = new MediaPlayer();
                    android.content.res.AssetFileDescriptor afd2 = context.getAssets().openFd(alt);
                    mediaPlayer.setDataSource(afd2.getFileDescriptor(), afd2.getStartOffset(),
                        afd2.getLength());
                    afd2.close();
                    mediaPlayer.setLooping(true);
                    float v2 = ((SharedPreferences) settings.prefs).getFloat("music_vol", 0.45f) * 0.28f;
                    mediaPlayer.setVolume(v2, v2);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e2) {
                    stopMusic();
                }
            }
        }
    }

    public final void stopMusic() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
            }
            try {
                mediaPlayer.release();
            } catch (Exception e) {
            }
            // Nulling the player makes applyMusicVolume and later stopMusic calls skip it.
            mediaPlayer = null;
        }
    }
}
