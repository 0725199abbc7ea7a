/*
 * Tests the game screen's floating tabs and side panels, the hotbar pins, the log split, the
 * layout passes and the paged message box. Each test builds a fresh GameActivity and idles it.
 * Touches are then dispatched with synthetic MotionEvents. Time passes only through
 * SettingsJobsTest.idle, so a long press is made by idling with the finger down. Positions are
 * read back as layout margins and as floats in the screen's SharedPreferences. A second activity
 * built on the same preferences checks what is restored.
 */
package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;

import app.game.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The floating tabs and side panels, the hotbar and its pins, the split and the layout, paged texts.
 * The app's own classes are instrumented, so that the time they read is the looper's clock: a
 * double tap's two taps are then as far apart as the test makes them, however slow the machine.
 */
@Config(instrumentedPackages = "app.game")
public class PanelJobsTest extends GameScreenTestCase {
    /**
     * A fresh screen is built for each test by open.
     */
    private GameActivity a;

    @Before
    public void open() {
        a = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Gives the new screen 300 ms of idle time before any touch.
        SettingsJobsTest.idle(300);
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event gets its own down time equal to now, with meta state 0. Coordinates are local
        // to the view it is dispatched to.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event came from the MotionEvent pool, so it is returned once dispatched.
        e.recycle();
    }

    /** A tap: down and up at the view's middle. */
    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(v, MotionEvent.ACTION_UP, 5, 5);
        // Two tap calls are therefore 50 ms apart on the looper clock, which the double-tap test
        // relies on.
        SettingsJobsTest.idle(50);
    }

    static int left(View v) {
        // Floating views are placed by their margins, so this cast holds only for views with
        // margin layout parameters.
        return ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).leftMargin;
    }

    static int top(View v) {
        return ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin;
    }

    private SharedPreferences prefs() {
        return (SharedPreferences) a.settingsStore.prefs;
    }

    @Test
    public void aTabOpensItsSidePanelThePairSitsSideBySideAndXClosesIt() {
        assertEquals(View.GONE, a.leftPanel.getVisibility());
        tap(a.firstPanelTab);
        assertTrue(a.firstPanelOpen);
        assertEquals(View.VISIBLE, a.leftPanel.getVisibility());
        // An open tab is drawn at alpha 1, and a closed one at 0.5.
        assertEquals(1f, a.firstPanelTab.getAlpha(), 0.001f);
        assertNotNull("the bag's list is filled", SettingsJobsTest.find(a.itemList, "打开行囊"));
        tap(a.secondPanelTab);
        // With both panels open, the left one sits at a 4 dp margin and the right one sits beside
        // it.
        SettingsJobsTest.idle(300);
        assertEquals(a.dp(4), left(a.leftPanel));
        assertEquals(a.dp(4), top(a.leftPanel));
        assertTrue("the right panel sits right of the left one", left(a.rightPanel) >= left(a.leftPanel) + a.leftPanel.getWidth());
        assertTrue(a.leftPanel.getChildAt(1).getLayoutParams().height > 0);
        SettingsJobsTest.find(a.leftPanel, "X").performClick();
        assertFalse(a.firstPanelOpen);
        assertEquals(View.GONE, a.leftPanel.getVisibility());
        assertEquals(0.5f, a.firstPanelTab.getAlpha(), 0.001f);
        // The earlier tap opened the second panel, so this click toggles it shut.
        a.secondPanelTab.performClick();
        assertFalse("a second click closes it", a.secondPanelOpen);
    }

    @Test
    public void aTabDraggedAfterItsLongPressKeepsItsPlaceAndADoubleTapPutsItBack() {
        int x = left(a.firstPanelTab), y = top(a.firstPanelTab);
        touch(a.firstPanelTab, MotionEvent.ACTION_DOWN, 5, 5);
        // Holding 400 ms with no move passes the long-press delay and starts the drag.
        SettingsJobsTest.idle(400);
        assertEquals("the long press starts the drag", 1, a.dragState);
        // From the down point (5,5) this is a move of +30 in x and -40 in y, hence x + 30 and y -
        // 40 below.
        touch(a.firstPanelTab, MotionEvent.ACTION_MOVE, 35, -35);
        touch(a.firstPanelTab, MotionEvent.ACTION_UP, 35, -35);
        SettingsJobsTest.idle(50);
        assertEquals(0, a.dragState);
        assertFalse("the drag is no click", a.firstPanelOpen);
        assertEquals(x + 30, left(a.firstPanelTab));
        assertEquals(y - 40, top(a.firstPanelTab));
        // The first tab's place is kept under the "bag" keys.
        assertEquals(x + 30, prefs().getFloat("float_bag_x", -1f), 0.5f);
        // the click that follows a drag is suppressed (ButtonClickHandler 0)
        a.firstPanelTab.performClick();
        assertFalse(a.firstPanelOpen);
        // a new screen puts it where it was left
        GameActivity next = Robolectric.buildActivity(GameActivity.class).setup().get();
        SettingsJobsTest.idle(300);
        assertEquals(x + 30, left(next.firstPanelTab));
        // a double tap: the first tap clicks, the second forgets the place
        tap(a.firstPanelTab);
        tap(a.firstPanelTab);
        assertTrue(a.firstPanelOpen);
        assertFalse(a.settingsStore.getFloatX("bag") >= 0);
        assertEquals(x, left(a.firstPanelTab));
        assertEquals(y, top(a.firstPanelTab));
    }

    @Test
    public void aMoveOverSixDpDragsAtOnceAndOneUnderIsStillATap() {
        int x = left(a.secondPanelTab);
        // One pixel under the 6 dp drag threshold.
        float small = a.dp(6) - 1;
        touch(a.secondPanelTab, MotionEvent.ACTION_DOWN, 5, 5);
        touch(a.secondPanelTab, MotionEvent.ACTION_MOVE, 5 + small, 5);
        touch(a.secondPanelTab, MotionEvent.ACTION_UP, 5 + small, 5);
        // After the up, 400 ms would let a still-pending long press fire. dragState 0 shows the up
        // called it off.
        SettingsJobsTest.idle(400);
        assertTrue(a.secondPanelOpen);
        assertEquals(x, left(a.secondPanelTab));
        assertEquals("the long press was called off", 0, a.dragState);
        touch(a.secondPanelTab, MotionEvent.ACTION_DOWN, 5, 5);
        // A move past 6 dp begins the drag at once, with no long press needed.
        touch(a.secondPanelTab, MotionEvent.ACTION_MOVE, 5 + a.dp(6) + 20, 5);
        assertEquals(1, a.dragState);
        touch(a.secondPanelTab, MotionEvent.ACTION_UP, 5 + a.dp(6) + 20, 5);
        assertTrue("no click after the drag", a.secondPanelOpen);
        // The tab moves by the whole distance, including the first 6 dp.
        assertEquals(x + a.dp(6) + 20, left(a.secondPanelTab));
    }

    @Test
    public void aPinnedEntryRunsFromTheHotbarWhichIsDraggedAndUnpinnedByALongPress() {
        Button rest = (Button) SettingsJobsTest.find(a.bottomBar, "休息");
        rest.performLongClick();
        SettingsJobsTest.idle(50);
        assertEquals("已钉", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isPinned("休息"));
        assertEquals(View.VISIBLE, a.hotbar.getVisibility());
        // The hotbar's first child is a row whose first button is the pinned entry.
        Button pinned = (Button) ((LinearLayout) a.hotbar.getChildAt(0)).getChildAt(0);
        assertEquals("休息", pinned.getText().toString());
        tap(pinned);
        assertEquals("休息", SettingsJobsTest.menuTitle(a));
        a.closeMenu();
        int x = left(a.hotbar);
        touch(pinned, MotionEvent.ACTION_DOWN, 5, 5);
        // A drag of -40 on a pinned button moves the whole hotbar, not just the button.
        touch(pinned, MotionEvent.ACTION_MOVE, 5 - 40, 5);
        touch(pinned, MotionEvent.ACTION_UP, 5 - 40, 5);
        SettingsJobsTest.idle(500);
        assertFalse("the drag is no click", a.isMenuOpen());
        assertEquals(x - 40, left(a.hotbar));
        assertEquals(x - 40, prefs().getFloat("float_hotbar_x", -1f), 0.5f);
        // Held 500 ms without moving, the long press unpins the entry and hides the now-empty
        // hotbar.
        touch(pinned, MotionEvent.ACTION_DOWN, 5, 5);
        SettingsJobsTest.idle(500);
        touch(pinned, MotionEvent.ACTION_UP, 5, 5);
        SettingsJobsTest.idle(50);
        assertEquals("取消钉", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isPinned("休息"));
        assertFalse("the long press is no click", a.isMenuOpen());
        assertEquals(View.GONE, a.hotbar.getVisibility());
    }

    @Test
    public void theQuickBarListTogglesAPinAndOpensAgain() {
        SettingsJobsTest.settings(a, "快捷栏");
        AlertDialog list = (AlertDialog) a.currentDialog;
        // Entry 1 is 技能. After the click the list reopens as a new dialog within 150 ms, with the
        // entry marked.
        assertEquals("技能", shadowOf(list).getItems()[1].toString());
        shadowOf(list).clickOnItem(1);
        assertTrue(a.isPinned("技能"));
        SettingsJobsTest.idle(150);
        AlertDialog again = (AlertDialog) a.currentDialog;
        assertTrue(again != list && again.isShowing());
        assertEquals("技能（已钉）", shadowOf(again).getItems()[1].toString());
        assertEquals("技能", ((Button) ((LinearLayout) a.hotbar.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void aTouchReachingTheBottomBarGoesToTheButtonUnderItAndOneOutsideTheMenuClosesThePopups() {
        // a message box the screen opened
        GameActivity.processMessage(a, "@msg from=掌柜 text=另一个\t");
        SettingsJobsTest.idle(50);
        android.app.Dialog other = a.currentDialog;
        assertTrue(other.isShowing());
        View settings = SettingsJobsTest.find(a.bottomBar, "设置");
        int[] at = new int[2];
        settings.getLocationOnScreen(at);
        assertTrue(settings.getWidth() > 0);
        // The bottom bar's listener receives events in screen coordinates and passes them to the
        // button under them. The points here sit 3 px inside 设置.
        View.OnTouchListener forward = shadowOf(a.bottomBar).getOnTouchListener();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + 3, at[1] + 3, 0);
            assertTrue(forward.onTouch(a.bottomBar, e));
        }
        SettingsJobsTest.idle(50);
        assertEquals("设置", SettingsJobsTest.menuTitle(a));
        // a touch outside the menu closes it (GameTouchListener 3)
        long t = SystemClock.uptimeMillis();
        // An outside touch on the menu's window closes the menu and the message box opened
        // earlier.
        a.menuDialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        SettingsJobsTest.idle(50);
        assertFalse(a.isMenuOpen());
        assertFalse(other.isShowing());
    }

    @Test
    public void theSplitIsDraggedClampedSavedAndRestored() {
        ViewGroup column = (ViewGroup) a.logPanel.getParent();
        // The drag handle is the view just before the log panel in its column.
        View handle = column.getChildAt(column.indexOfChild(a.logPanel) - 1);
        float before = a.logRatio;
        touch(handle, MotionEvent.ACTION_DOWN, 5, 300);
        // Moving up 10 px raises the log share.
        touch(handle, MotionEvent.ACTION_MOVE, 5, 290);
        assertTrue(a.logRatio > before);
        touch(handle, MotionEvent.ACTION_UP, 5, 290);
        SettingsJobsTest.idle(50);
        assertEquals(a.logRatio, prefs().getFloat("log_share", 0f), 0.001f);
        assertTrue(prefs().getBoolean("log_share_user", false));
        touch(handle, MotionEvent.ACTION_DOWN, 5, 300);
        // A drag far upward is clamped to the upper bound 0.62, and that value is saved.
        touch(handle, MotionEvent.ACTION_UP, 5, -3000);
        assertEquals(0.62f, a.logRatio, 0.001f);
        assertEquals(0.62f, prefs().getFloat("log_share", 0f), 0.001f);
        GameActivity next = Robolectric.buildActivity(GameActivity.class).setup().get();
        SettingsJobsTest.idle(300);
        assertEquals(0.62f, next.logRatio, 0.001f);
        // saved shares are kept within 0.18-0.62
        a.settingsStore.saveLogShare(0.05f);
        // saveLogShare clamps too: 0.05 is stored as 0.18.
        assertEquals(0.18f, prefs().getFloat("log_share", 0f), 0.001f);
    }

    @Test
    public void layoutPassesRelayOutTillTheySettleAndInsetsAreConsumed() {
        // the screen's own stabilizer: its first pass places the floating views where they were left
        prefs().edit().putFloat("float_scene_x", 77f).putFloat("float_scene_y", 20f).apply();
        // The second tab is placed from the "float_scene" keys, so it appears at 77.
        GameActivity b = Robolectric.buildActivity(GameActivity.class).setup().get();
        SettingsJobsTest.idle(300);
        assertEquals("a changed layout relays out the floating views", 77, left(b.secondPanelTab));
        android.view.ViewTreeObserver tree = b.floatContainer.getViewTreeObserver();
        // passes during a drag (a long press on a tab) are not counted
        touch(b.firstPanelTab, MotionEvent.ACTION_DOWN, 5, 5);
        SettingsJobsTest.idle(400);
        int passes = b.layoutPassCount;
        // While the long-press drag is active, a layout pass is not counted.
        tree.dispatchOnGlobalLayout();
        assertEquals("no count while dragging", passes, b.layoutPassCount);
        touch(b.firstPanelTab, MotionEvent.ACTION_UP, 5, 5);
        // Dispatches 6 - passes more layout passes, bringing the count to 6, at which point the
        // screen reports itself settled.
        for (int i = passes; i < 6; i++) tree.dispatchOnGlobalLayout();
        assertTrue(b.layoutSettled);
        tree.dispatchOnGlobalLayout();
        assertEquals("once settled it counts no more", 6, b.layoutPassCount);
        // a turned screen lays out again
        prefs().edit().putFloat("float_scene_x", 88f).apply();
        // A configuration change lays the screen out again from the new saved value, 88.
        b.onConfigurationChanged(b.getResources().getConfiguration());
        SettingsJobsTest.idle(50);
        assertEquals(88, left(b.secondPanelTab));
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(android.graphics.Insets.of(0, 40, 0, 20)).build();
        // With insets of 40 at the top and 20 at the bottom, the root layout consumes them and
        // sets no top padding.
        assertFalse(a.rootLayout.dispatchApplyWindowInsets(insets).hasSystemWindowInsets());
        assertEquals(0, a.rootLayout.getPaddingTop());
    }

    @Test
    public void aLongMessagePagesThroughItsTextAndCyclesBack() {
        StringBuilder text = new StringBuilder();
        // Each piece is 8 characters, so the text is 360 long. It shows as pages 0-160, 160-320
        // and 320-360, then wraps back to the first.
        for (int i = 0; i < 45; i++) text.append("信").append(i % 10).append("——————");
        GameActivity.processMessage(a, "@msg from=掌柜 text=" + text + "\t");
        SettingsJobsTest.idle(50);
        AlertDialog box = (AlertDialog) a.currentDialog;
        android.widget.TextView shown = box.findViewById(android.R.id.message);
        assertEquals(text.substring(0, 160), shown.getText().toString());
        // The neutral button turns the page, and the box stays open throughout.
        Button next = box.getButton(AlertDialog.BUTTON_NEUTRAL);
        next.performClick();
        assertEquals(text.substring(160, 320), shown.getText().toString());
        next.performClick();
        assertEquals(text.substring(320), shown.getText().toString());
        next.performClick();
        assertEquals(text.substring(0, 160), shown.getText().toString());
        assertTrue(box.isShowing());
    }

    @Test
    public void theScenePlaceIsKeptUnderTheNpcKeysToo() {
        SettingsStore s = a.settingsStore;
        assertFalse(s.hasFloatPosition("scene"));
        assertEquals(-1f, s.getFloatX("scene"), 0f);
        // The "npc" keys alone make the scene place count as saved, with getFloatX returning 12.
        prefs().edit().putFloat("float_npc_x", 12f).putFloat("float_npc_y", 34f).apply();
        assertTrue(s.hasFloatPosition("scene"));
        assertEquals(12f, s.getFloatX("scene"), 0f);
        // Saving the scene place writes to the "npc" keys.
        s.saveFloatPosition("scene", 56f, 78f);
        assertEquals(56f, prefs().getFloat("float_npc_x", 0f), 0f);
        assertEquals(78f, s.getFloatY("scene"), 0f);
        s.saveFloatPosition("hotbar", 1f, 2f);
        // Clearing removes every saved place, the scene's and the hotbar's alike.
        s.clearFloatPositions();
        assertFalse(s.hasFloatPosition("scene"));
        assertFalse(s.hasFloatPosition("hotbar"));
    }
}
