/*
 * Index callback for the settings pickers. Mode 0 saves the picked ink color under "ink_color" and
 * refreshes messages. Other modes save a font scale of 0 to 2 under "font_scale", apply it and
 * schedule a GameTask. Each mode logs the chosen option label.
 */
package app.game;

import android.content.SharedPreferences;

import com.valvaria.direct.GameActivity;

// 设置选择回调：0 更换墨色；其它 更换字号，保存后刷新
public final class SettingsSelectListener implements IndexCallback {
    public final int mode;
    public final GameActivity activity;
    public final String[] options;

    public SettingsSelectListener(final GameActivity activity, final String[] options, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.options = options;
    }

    @Override
    public void onSelect(final int which) {
        switch (mode) {
        case 0:
            // 更换墨色（空值按 "GRN"）
            if (which < 0 || which >= options.length) break;
            final SettingsStore store = activity.settingsStore;
            // Without a settings store the color is not saved, yet messages are still refreshed
            // and the choice is still logged.
            if (store != null) {
                final String raw = options[which];
                // A null or empty option is stored as "GRN", while the log line still shows the
                // raw option.
                final String value = (raw == null || raw.length() == 0) ? "GRN" : raw;
                final SharedPreferences prefs = (SharedPreferences) store.prefs;
                // apply() writes asynchronously, so refreshMessages may run before the write reaches
                // disk.
                prefs.edit().putString("ink_color", value).apply();
            }
            activity.refreshMessages();
            activity.appendLog("墨色 → $" + options[which]);
            break;
        default:
            // 更换字号（0~2 档）
            if (which < 0 || which > 2) break;
            final SettingsStore settingsStore = activity.settingsStore;
            final int clamped;
            if (which < 0) {
                clamped = 0;
            } else {
                clamped = which;
            }
            final int scale = (clamped > 2) ? 2 : clamped;
            final SharedPreferences fontPrefs = (SharedPreferences) settingsStore.prefs;
            fontPrefs.edit().putInt("font_scale", scale).apply();
            activity.applyFontScale();
            activity.appendLog("字号 → " + options[which]);
            // A GameTask with code 8 runs 120 ms after the font scale is applied.
            activity.handler.postDelayed(new GameTask(this, 8), 120L);
            break;
        }
    }
}
