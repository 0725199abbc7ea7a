/*
 * Turns a selected row index from the game's settings menu into an action on GameActivity: a
 * manual reconnect, clearing the text window, opening the guide page in a dialog, picking a font
 * size, resetting layout and settings to defaults, toggling audio and gameplay switches, or
 * showing contact info. Toggle states are held in one-element boolean arrays passed in by the
 * caller, so flipping element 0 here changes them for every holder of the same array. Each toggle
 * is also written to SharedPreferences under its key. After a toggle index, a GameTask with code 7
 * is posted 120 ms later through the activity's handler.
 */
package app.game;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvaria.direct.GameActivity;

public final class MenuActionHandler implements IndexCallback {
    public final GameActivity activity;
    /**
     * Each boolean[] field is a one-element mutable holder. onSelect reads and flips only index 0.
     */
    public final boolean[] autoReconnect;
    public final boolean[] damageFloat;
    public final boolean[] ignoreMapBlock;
    public final boolean[] keepOnline;
    public final boolean[] musicOn;
    public final boolean[] sfxOn;

    public MenuActionHandler(GameActivity activity, boolean[] musicOn, boolean[] sfxOn, boolean[] ignoreMapBlock, boolean[] damageFloat, boolean[] autoReconnect, boolean[] keepOnline) {
        this.activity = activity;
        this.musicOn = musicOn;
        this.sfxOn = sfxOn;
        this.ignoreMapBlock = ignoreMapBlock;
        this.damageFloat = damageFloat;
        this.autoReconnect = autoReconnect;
        this.keepOnline = keepOnline;
    }

    @Override
    public void onSelect(int which) {
        if (which == 0) {
            // Clears userClosed and resets the reconnecting flag and the attempt counter before
            // connecting, so the attempt count starts from zero.
            activity.userClosed = false;
            activity.disconnectGame();
            activity.showStatus("手动重连…");
            activity.reconnecting = false;
            activity.reconnectAttempts = 0;
            // The client is disconnected only when it is logged in. Any exception from disconnect
            // is swallowed, so the connect below still runs.
            try {
                if (GameNetClient.INSTANCE.loggedIn) {
                    GameNetClient.INSTANCE.disconnect();
                }
            } catch (Exception ignored) {
            }
            // Marks the shared GameNetClient as reconnecting immediately before connect() is
            // called.
            GameNetClient.INSTANCE.reconnecting = true;
            GameNetClient.INSTANCE.connect();
            Toast.makeText(activity, "正在重连", Toast.LENGTH_SHORT).show();
        } else if (which == 1) {
            // Each buffer and view is null-checked on its own, so clearing still works when only
            // some of them exist. refreshMessages runs after all of them are emptied.
            if (activity.messageLog != null) {
                activity.messageLog.setLength(0);
            }
            if (activity.messageBuffer != null) {
                activity.messageBuffer.setLength(0);
            }
            if (activity.logText != null) {
                activity.logText.setText("");
            }
            if (activity.statusView != null) {
                activity.statusView.setText("");
            }
            activity.refreshMessages();
            Toast.makeText(activity, "文字窗口已清屏", Toast.LENGTH_SHORT).show();
        } else if (which == 2) {
            // Beginner's guide shown in a web view inside a dialog
            try {
                // A guide dialog that is still showing is dismissed, and the old web view is
                // released, before a new one is built. This way activity.guideDialog and guideView
                // refer to a single current instance.
                if (activity.guideDialog != null && activity.guideDialog.isShowing()) {
                    activity.guideDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            activity.releaseGuideView();
            WebView guideView = new WebView(activity);
            activity.guideView = guideView;
            WebSettings settings = guideView.getSettings();
            // Enables JavaScript, DOM storage, a wide viewport with overview scaling, and pinch
            // zoom without on-screen zoom buttons. Mixed HTTP and HTTPS content is always allowed.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            // The background follows guideWhiteBackground: white when it is set, otherwise the
            // fixed colour constant.
            guideView.setBackgroundColor(activity.guideWhiteBackground ? Color.WHITE : -15658735);
            guideView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            guideView.setWebViewClient(new CustomWebViewClient(activity, 0));
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            // The card has 12 dp rounded corners. Math.max keeps the stroke at least 1 px wide
            // even if dp(1) rounds down to 0.
            GradientDrawable background = new GradientDrawable();
            background.setColor(-233435124);
            background.setCornerRadius(activity.dp(12));
            background.setStroke(Math.max(1, activity.dp(1)), -3759782);
            root.setBackgroundDrawable(background);
            LinearLayout header = new LinearLayout(activity);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(activity.dp(8), activity.dp(6), activity.dp(8), activity.dp(6));
            Button backButton = new Button(activity);
            backButton.setText("返回");
            activity.styleButton(backButton);
            backButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, activity.dp(32)));
            // The back and close buttons both go to ActivityClickListener, with codes 21 and 22.
            // The theme button's GameClickListener receives the button itself and code 2.
            backButton.setOnClickListener(new ActivityClickListener(activity, 21));
            header.addView(backButton);
            TextView titleView = new TextView(activity);
            titleView.setText("新手指南");
            titleView.setTextColor(Color.parseColor("#E8D6A3"));
            titleView.setTextSize(15.0f);
            titleView.setGravity(Gravity.CENTER);
            // A width of 0 with weight 1 lets the title take all header space left over by the
            // buttons, which centres the text between them.
            titleView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            header.addView(titleView);
            Button themeButton = new Button(activity);
            // The label depends on guideWhiteBackground and names the other background option.
            themeButton.setText(activity.guideWhiteBackground ? "黑底" : "白底");
            activity.styleButton(themeButton);
            themeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, activity.dp(32)));
            themeButton.setOnClickListener(new GameClickListener(activity, themeButton, 2));
            header.addView(themeButton);
            Button closeButton = new Button(activity);
            closeButton.setText("X");
            activity.styleButton(closeButton);
            closeButton.setPadding(0, 0, 0, 0);
            closeButton.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(32), activity.dp(32)));
            closeButton.setOnClickListener(new ActivityClickListener(activity, 22));
            header.addView(closeButton);
            root.addView(header);
            // The web view is 90% of screen height minus dp(48) for the header, with dp(180) as a
            // floor. For example, a 2000 px tall screen where dp(48) is 144 px gives 1800 − 144 =
            // 1656 px.
            int available = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.9f) - activity.dp(48);
            int webHeight = available < activity.dp(180) ? activity.dp(180) : available;
            root.addView(guideView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, webHeight));
            activity.guideDialog = new AlertDialog.Builder(activity).setView(root).create();
            // DismissHandler with code 2 runs whenever the guide dialog is dismissed, by any
            // route.
            activity.guideDialog.setOnDismissListener(new DismissHandler(activity, 2));
            activity.guideDialog.show();
            // The window is sized after show(). It is made transparent so the rounded card's
            // corners show, then set to 96% × 90% of the screen. Failures here are ignored.
            try {
                if (activity.guideDialog.getWindow() != null) {
                    activity.guideDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    int widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
                    int heightPixels = activity.getResources().getDisplayMetrics().heightPixels;
                    activity.guideDialog.getWindow().setLayout((int) (widthPixels * 0.96f), (int) (heightPixels * 0.9f));
                }
            } catch (Exception ignored) {
            }
            // The page is loaded last, once the client, dialog and layout are in place.
            guideView.loadUrl("http://game.example/新手指南/序章指南/");
        } else if (which == 3) {
            String[] sizes = {"小", "中", "大"};
            // Opens a three-option font size menu. SettingsSelectListener with code 1 handles the
            // choice.
            activity.showMenu("界面字号", sizes, new SettingsSelectListener(activity, sizes, 1), false);
        } else if (which == 4) {
            // The reset runs only when settingsStore exists. Closing the menu and hiding the bars
            // below happen either way.
            if (activity.settingsStore != null) {
                activity.settingsStore.clearFloatPositions();
                // Clears the saved float positions, stores a log share of 0.4, and stores
                // log_share_user as false.
                activity.settingsStore.saveLogShare(0.4f);
                ((SharedPreferences) activity.settingsStore.prefs).edit().putBoolean("log_share_user", false).apply();
                // All seven switches are written as true and ink_color as GRN in one editor, then
                // applied once.
                SharedPreferences.Editor editor = ((SharedPreferences) activity.settingsStore.prefs).edit();
                editor.putBoolean("music_on", true);
                editor.putBoolean("sfx_on", true);
                editor.putBoolean("ignore_map_block", true);
                editor.putBoolean("damage_float", true);
                editor.putBoolean("auto_reconnect", true);
                editor.putBoolean("keep_online", true);
                editor.putBoolean("fight_message", true);
                editor.putString("ink_color", "GRN");
                editor.apply();
                // Only fightMessage and the surface's ignore-map-block flag are updated in memory
                // here, alongside the stored values.
                activity.fightMessage = true;
                if (activity.surfaceView != null) {
                    activity.surfaceView.setIgnoreMapBlock(true);
                }
                if (activity.soundManager != null) {
                    // Music is started or stopped according to music_on in the sound manager's
                    // preferences, which counts as on when the key is absent.
                    if (((SharedPreferences) activity.soundManager.settings.prefs).getBoolean("music_on", true)) {
                        activity.soundManager.startMusic();
                    } else {
                        activity.soundManager.stopMusic();
                    }
                }
                activity.applyDefaults();
            }
            // Closes the menu, clears the panel and dialog flags, hides both bars and the menu
            // root, whether or not the reset ran.
            activity.closeMenu();
            activity.panelOpen = false;
            activity.dialogOpen = false;
            if (activity.topBar != null) {
                activity.topBar.setVisibility(View.GONE);
            }
            if (activity.bottomBar != null) {
                activity.bottomBar.setVisibility(View.GONE);
            }
            // so that the next touch of a floating view shows them again (noteUserActivity)
            activity.uiShown = false;
            activity.setPanelVisible(activity.menuRoot, false);
            Toast.makeText(activity, "已恢复默认布局与默认设置", Toast.LENGTH_SHORT).show();
        } else if (which == 5) {
            // Opens panel 0 through the activity's static helper.
            GameActivity.openPanel(activity, 0);
        } else if (which == 6) {
            // The state is flipped first and then persisted. Music follows music_on re-read from
            // the sound manager's preferences, not musicOn[0] directly.
            musicOn[0] = !musicOn[0];
            ((SharedPreferences) activity.settingsStore.prefs).edit().putBoolean("music_on", musicOn[0]).apply();
            if (((SharedPreferences) activity.soundManager.settings.prefs).getBoolean("music_on", true)) {
                activity.soundManager.startMusic();
            } else {
                activity.soundManager.stopMusic();
            }
            Toast.makeText(activity, musicOn[0] ? "背景音乐：开" : "背景音乐：关", Toast.LENGTH_SHORT).show();
        } else if (which == 7) {
            sfxOn[0] = !sfxOn[0];
            ((SharedPreferences) activity.settingsStore.prefs).edit().putBoolean("sfx_on", sfxOn[0]).apply();
            // A click sound, with argument 70L, plays only when effects are switched on.
            if (sfxOn[0]) {
                activity.soundManager.playSound(activity.soundManager.clickSoundId, 70L);
            }
            Toast.makeText(activity, sfxOn[0] ? "音效：开" : "音效：关", Toast.LENGTH_SHORT).show();
        } else if (which == 8) {
            // Index 8 starts music without changing any stored setting.
            activity.soundManager.startMusic();
        } else if (which == 9) {
            GameActivity.openHotbarMenu(activity);
        } else if (which == 10) {
            ignoreMapBlock[0] = !ignoreMapBlock[0];
            ((SharedPreferences) activity.settingsStore.prefs).edit().putBoolean("ignore_map_block", ignoreMapBlock[0]).apply();
            // The surface view receives the new flag at once, so movement rules change without a
            // reload.
            activity.surfaceView.setIgnoreMapBlock(ignoreMapBlock[0]);
            Toast.makeText(activity, ignoreMapBlock[0] ? "忽略阻挡：开" : "忽略阻挡：关", Toast.LENGTH_SHORT).show();
        } else if (which == 11) {
            damageFloat[0] = !damageFloat[0];
            ((SharedPreferences) activity.settingsStore.prefs).edit().putBoolean("damage_float", damageFloat[0]).apply();
            Toast.makeText(activity, damageFloat[0] ? "伤害飘字：开" : "伤害飘字：关", Toast.LENGTH_SHORT).show();
        } else if (which == 12) {
            // This flag lives on the activity itself rather than in one of the boolean[] holders.
            activity.fightMessage = !activity.fightMessage;
            ((SharedPreferences) activity.settingsStore.prefs).edit().putBoolean("fight_message", activity.fightMessage).apply();
            Toast.makeText(activity, activity.fightMessage ? "战斗信息：开" : "战斗信息：关", Toast.LENGTH_SHORT).show();
        } else if (which == 13) {
            autoReconnect[0] = !autoReconnect[0];
            ((SharedPreferences) activity.settingsStore.prefs).edit().putBoolean("auto_reconnect", autoReconnect[0]).apply();
            // Switching on reconnects straight away if the client is not logged in. Switching off
            // calls disconnectGame.
            if (autoReconnect[0]) {
                Toast.makeText(activity, "断线自动重连：开", Toast.LENGTH_SHORT).show();
                if (!GameNetClient.INSTANCE.loggedIn) {
                    GameActivity.reconnect(activity);
                }
            } else {
                activity.disconnectGame();
                Toast.makeText(activity, "断线自动重连：关", Toast.LENGTH_SHORT).show();
            }
        } else if (which == 14) {
            keepOnline[0] = !keepOnline[0];
            ((SharedPreferences) activity.settingsStore.prefs).edit().putBoolean("keep_online", keepOnline[0]).apply();
            // The keep-alive is restarted after the new value is stored. The toast mentions a
            // 20-second interval.
            activity.restartKeepAlive();
            Toast.makeText(activity, keepOnline[0] ? "保持在线：开（每20秒）" : "保持在线：关", Toast.LENGTH_SHORT).show();
        } else {
            // Any other index shows the about dialog with a fixed title and text.
            activity.showAbout("关于", "联系QQ：10000000\n示例  巫师\n官方网址：game.example");
        }
        // Only the toggle indexes 6, 7 and 10–14 post GameTask(this, 7) after 120 ms. Indexes 0–5,
        // 8, 9 and the about branch do not.
        if (which == 6 || which == 7 || (which >= 10 && which <= 14)) {
            activity.handler.postDelayed(new GameTask(this, 7), 120L);
        }
    }
}
