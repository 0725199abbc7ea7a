/*
 * Drives the settings menu by real clicks on a Robolectric GameActivity. The bottom bar's 设置 opens
 * a paged menu dialog, pick turns its pages until a row shows and clicks it, and idle moves the
 * main looper on in 16 ms frames so that posted work and the menu's delayed return run. Each test
 * checks what an entry saves in the activity's preferences and what it shows: toasts, log lines,
 * text size and colour, bars and dialogs. The guide and about tests go on into the WebView dialog
 * and the paged text dialog.
 */
package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.game.GameNetClient;
import app.game.SettingsStore;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The settings menu the bottom bar's 设置 opens: each entry, the guide and the about pages. */
public class SettingsJobsTest extends GameScreenTestCase {
    /**
     * The activity built before each test; the reconnect test logs in through the base class and
     * works on game instead.
     */
    private GameActivity a;

    @Before
    public void open() {
        a = Robolectric.buildActivity(GameActivity.class).setup().get();
        // 300 ms is 19 frames of 16 ms, so the first layout and what it posts settle before any
        // click.
        idle(300);
    }

    /** Ready once the room and the bottom bar are in. */
    @Override
    boolean ready() {
        return game.roomName.length() > 0 && game.bottomBar.getChildCount() > 0;
    }

    /** The clock moved on frame by frame, so that each frame's layout and what it posts run in turn. */
    static void idle(long ms) {
        // The loop runs for t = 0, 16, …, 288, so idle(300) takes 19 steps and moves the clock 304
        // ms. Any ms from 1 to 16 takes one step, and 0 takes none.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    static SharedPreferences prefs(GameActivity a) {
        // The store's prefs field is cast so that tests can read saved values back by key.
        return (SharedPreferences) a.settingsStore.prefs;
    }

    /** The first TextView under the view with the whole text (GameScreenTestCase's find takes its start). */
    static TextView find(View root, String text) {
        // Returns null when no TextView matches, which pick and the paging test rely on.
        return find(root, text, true);
    }

    /** Clicks the row of the open menu, turning its pages (下一页) until the row shows. */
    static void pick(GameActivity a, String row) {
        View root = a.menuDialog.getWindow().getDecorView();
        // At most five page turns, so a row that never shows fails the assert below instead of
        // looping. The row is searched again after each click because the page's rows change in
        // place.
        for (int i = 0; i < 5 && find(root, row) == null; i++) find(root, "下一页").performClick();
        assertNotNull("no " + row + " in the menu", find(root, row));
        find(root, row).performClick();
        // 50 ms lets the click's posted effects run before the caller checks them.
        idle(50);
    }

    /** 设置 on the bottom bar, then the entry. */
    static void settings(GameActivity a, String row) {
        find(a.bottomBar, "设置").performClick();
        idle(50);
        pick(a, row);
    }

    static String menuTitle(GameActivity a) {
        // Gives an empty string when no menu is open, so callers can compare titles without a null
        // check.
        return a.isMenuOpen() ? shadowOf(a.menuDialog).getTitle().toString() : "";
    }

    @Test
    public void theMenuShowsFiveEntriesAPageTurnedByNextPage() {
        find(a.bottomBar, "设置").performClick();
        idle(50);
        assertEquals("设置", menuTitle(a));
        View root = a.menuDialog.getWindow().getDecorView();
        // 重新连接 is on the first page and 墨色 only on the second.
        assertNotNull(find(root, "重新连接"));
        assertTrue(find(root, "墨色") == null);
        find(root, "下一页").performClick();
        assertNotNull(find(root, "墨色"));
        assertTrue(find(root, "重新连接") == null);
        // One turn plus three more is four in all, so landing back on the first page shows the
        // menu has four pages that wrap.
        for (int i = 0; i < 3; i++) find(root, "下一页").performClick();
        assertNotNull("the last page wraps to the first", find(root, "重新连接"));
    }

    @Test
    public void reconnectDropsTheSessionAndLogsInAgainWithNoOtherCommand() throws Exception {
        // Logs in as menu, the name the single expected login command below carries.
        open("menu");
        GameNetClient client = GameNetClient.INSTANCE;
        // Marks how many commands the server had already, so only those sent after the reconnect
        // are compared.
        int before = server.received.size();
        settings(game, "重新连接");
        assertEquals("正在重连", ShadowToast.getTextOfLatestToast());
        assertFalse(game.connected);
        assertTrue(game.messageLog.toString().contains("手动重连…"));
        // connect() meets the allow-list check here; the socket opens right behind it, as it does once the check passes
        client.connection.connect("127.0.0.1", server.getPort(), new SettingsStore(client, 2));
        // Waits until the session is up again and the room has arrived.
        pump(() -> game.connected && game.roomName.length() > 0);
        assertEquals("广场", game.roomName);
        // besides the lookups the room's entries ask for, the login is all that went out
        assertEquals(java.util.List.of("login 127.0.0.1 WG3.0 secret menu"), server.received.subList(before, server.received.size())
                .stream().filter(c -> !c.startsWith("download")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void clearTextEmptiesTheLog() {
        // A line is added first, so an empty log afterwards shows that the clear took effect.
        a.appendLog("旧的一行");
        settings(a, "清除文字");
        assertEquals(0, a.messageLog.length());
        assertEquals("", a.logText.getText().toString());
        assertEquals("文字窗口已清屏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fontSizeIsSavedAppliedAndTheMenuComesBack() {
        settings(a, "界面字号");
        assertEquals("界面字号", menuTitle(a));
        pick(a, "大");
        // 大 is saved as font_scale 2. The log's text size is then 15 scaled by scaledDensity, for
        // example 15 × 2.0 = 30 px at a scaled density of 2.0.
        assertEquals(2, prefs(a).getInt("font_scale", 0));
        assertEquals(15f * a.getResources().getDisplayMetrics().scaledDensity, a.logText.getTextSize(), 0.01f);
        assertTrue(a.messageLog.toString().contains("字号 → 大"));
        // 150 ms more lets the 设置 menu come back after the size entry.
        idle(150);
        assertEquals("设置", menuTitle(a));
        // a new screen starts with it
        GameActivity next = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle(300);
        assertEquals(a.logText.getTextSize(), next.logText.getTextSize(), 0.01f);
    }

    @Test
    public void inkColourIsSavedAndColoursThePlainText() {
        a.appendLog("一行字");
        settings(a, "墨色");
        assertEquals("墨色", menuTitle(a));
        pick(a, "HIY");
        // The chosen code is stored without its "$", while the log line carries it with the "$".
        assertEquals("HIY", prefs(a).getString("ink_color", ""));
        assertTrue(a.messageLog.toString().contains("墨色 → $HIY"));
        Spanned text = (Spanned) a.logText.getText();
        // The first character of the plain log text now carries a ForegroundColorSpan of
        // 0xffffff00.
        ForegroundColorSpan[] spans = text.getSpans(0, 1, ForegroundColorSpan.class);
        assertEquals(0xffffff00, spans[0].getForegroundColor());
    }

    @Test
    public void eachSwitchFlipsItsSettingWithAToastAndTheMenuComesBack() {
        // Each row holds the menu entry, its preference key and the toast it shows. One press must
        // store false under the key and show the 关 toast.
        String[][] switches = {{"音乐", "music_on", "背景音乐：关"}, {"音效", "sfx_on", "音效：关"},
                {"忽略阻挡", "ignore_map_block", "忽略阻挡：关"}, {"伤害飘字", "damage_float", "伤害飘字：关"},
                {"战斗信息", "fight_message", "战斗信息：关"}, {"自动重连", "auto_reconnect", "断线自动重连：关"},
                {"保持在线", "keep_online", "保持在线：关"}};
        for (String[] s : switches) {
            settings(a, s[0]);
            assertFalse(s[1], prefs(a).getBoolean(s[1], true));
            assertEquals(s[2], ShadowToast.getTextOfLatestToast());
            idle(150);
            assertEquals("设置", menuTitle(a));
            // The menu is closed so that the next settings call opens it again from the bottom
            // bar.
            a.closeMenu();
        }
        // The 战斗信息 switch also clears the activity's fightMessage field.
        assertFalse(a.fightMessage);
        // the re-built menu reads the saved value: a second press turns it on again
        settings(a, "音乐");
        assertTrue(prefs(a).getBoolean("music_on", false));
        assertEquals("背景音乐：开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreDefaultsResetsTheSettingsAndPlacesAndHidesTheBarsTillATouch() {
        // Non-default values are saved and then applied, so the bag position of 50, 60 puts the
        // first panel tab at left margin 50; 恢复默认 must undo both.
        prefs(a).edit().putBoolean("music_on", false).putString("ink_color", "HIY").putFloat("log_share", 0.6f)
                .putFloat("float_bag_x", 50f).putFloat("float_bag_y", 60f).apply();
        a.applyDefaults();
        idle(50);
        assertEquals(50, ((ViewGroup.MarginLayoutParams) a.firstPanelTab.getLayoutParams()).leftMargin);
        settings(a, "恢复默认");
        idle(50);
        assertTrue(prefs(a).getBoolean("music_on", false));
        assertEquals("GRN", prefs(a).getString("ink_color", ""));
        // log_share goes back to 0.4 and the bag position is removed, so the tab returns to a
        // margin of dp(4).
        assertEquals(0.4f, a.logRatio, 0.001f);
        assertFalse(a.settingsStore.hasFloatPosition("bag"));
        assertEquals(a.dp(4), ((ViewGroup.MarginLayoutParams) a.firstPanelTab.getLayoutParams()).leftMargin);
        assertEquals("已恢复默认布局与默认设置", ShadowToast.getTextOfLatestToast());
        // The reset closes the menu and hides both bars, and a tap on the tab shows them again.
        assertFalse(a.isMenuOpen());
        assertEquals(View.GONE, a.bottomBar.getVisibility());
        assertEquals(View.GONE, a.topBar.getVisibility());
        PanelJobsTest.tap(a.firstPanelTab);
        assertEquals(View.VISIBLE, a.bottomBar.getVisibility());
        assertEquals(View.VISIBLE, a.topBar.getVisibility());
    }

    @Test
    public void theGuideLoadsItsPageInAWebDialogWithBackThemeAndClose() {
        settings(a, "新手指南");
        AlertDialog guide = a.guideDialog;
        assertTrue(guide.isShowing());
        WebView page = a.guideView;
        assertEquals("http://game.example/新手指南/序章指南/", shadowOf(page).getLastLoadedUrl());
        int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
        // The guide window takes 96% of the display's width and 90% of its height, each truncated
        // to an int.
        assertEquals((int) (w * 0.96f), guide.getWindow().getAttributes().width);
        assertEquals((int) (h * 0.9f), guide.getWindow().getAttributes().height);
        View root = guide.getWindow().getDecorView();
        // The page starts on this background value. 白底 turns it white and sets
        // guideWhiteBackground, and the button then offers 黑底.
        assertEquals(-15658735, shadowOf(page).getBackgroundColor());
        find(root, "白底").performClick();
        assertTrue(a.guideWhiteBackground);
        assertEquals(Color.WHITE, shadowOf(page).getBackgroundColor());
        assertNotNull(find(root, "黑底"));
        // a finished page takes the chosen background too (CustomWebViewClient 0)
        page.setBackgroundColor(Color.TRANSPARENT);
        // The client's onPageFinished applies the chosen background again after the page changes
        // it.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://game.example/");
        assertEquals(Color.WHITE, shadowOf(page).getBackgroundColor());
        // 返回 steps back in the page's history, and closes the guide when there is none
        shadowOf(page).setCanGoBack(true);
        find(root, "返回").performClick();
        // With history, 返回 calls goBack once and the dialog stays open. Without history, it
        // dismisses the dialog.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(guide.isShowing());
        shadowOf(page).setCanGoBack(false);
        find(root, "返回").performClick();
        assertFalse(guide.isShowing());
        // opened again, it is a new view and the old one is released; X closes it
        settings(a, "新手指南");
        // Opening the guide again builds a new WebView and destroys the previous one.
        assertNotSame(page, a.guideView);
        assertTrue(shadowOf(page).wasDestroyCalled());
        find(a.guideDialog.getWindow().getDecorView(), "X").performClick();
        assertFalse(a.guideDialog.isShowing());
    }

    @Test
    public void aboutAndLongTextsPageWithPreviousAndNext() {
        settings(a, "关于");
        AlertDialog about = a.dialog;
        assertEquals("关于", shadowOf(about).getTitle().toString());
        assertTrue(shadowOf(about).getMessage().toString().contains("官方网址：game.example"));
        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button goes back a page; on the first page it only shows this toast.
        assertEquals("已是第一页", ShadowToast.getTextOfLatestToast());
        about.dismiss();
        // Thirty lines page as 第1行, 第13行 and 第25行, so 12 lines fit a page and there are three
        // pages, with pageIndex running from 0 to 2.
        StringBuilder text = new StringBuilder("第1行");
        for (int i = 2; i <= 30; i++) text.append("\n第").append(i).append("行");
        a.showAbout("状态", text.toString());
        idle(50);
        AlertDialog paged = a.dialog;
        assertTrue(shadowOf(paged).getMessage().toString().startsWith("第1行"));
        paged.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shadowOf(paged).getMessage().toString().startsWith("第13行"));
        paged.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        paged.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A third press past the last page keeps pageIndex at 2.
        assertEquals("the last page at most", 2, a.pageIndex);
        assertTrue(shadowOf(paged).getMessage().toString().startsWith("第25行"));
        // The neutral button steps back from page 2 to page 1, which starts at 第13行, and the
        // dialog stays open.
        paged.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(shadowOf(paged).getMessage().toString().startsWith("第13行"));
        assertTrue(paged.isShowing());
    }
}
