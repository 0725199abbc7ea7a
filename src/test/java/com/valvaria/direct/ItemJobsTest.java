package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import app.game.ActorState;
import app.game.CommandRunner;
import app.game.ItemTransferListener;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bag and what is done with its items, from the screen against the stand-in game server. */
public class ItemJobsTest extends GameScreenTestCase {
    /** Ready, as for CharacterJobsTest, once the bottom bar and the arts are in too. */
    @Override
    boolean ready() {
        return super.ready() && game.bottomBar.getChildCount() > 0 && game.characterSheet.arts.size() > 0;
    }

    /** The bag item of that name, as the sheet holds it. */
    private ActorState item(String name) {
        for (ActorState item : game.characterSheet.actors.values()) if (name.equals(item.text)) return item;
        return null;
    }

    /** A row of the open item popup's list, by its label. */
    private void choose(String label) {
        CharSequence[] rows = shadowOf(game.itemDialog).getItems();
        int i = Arrays.asList(rows).indexOf(label);
        assertTrue(label + " in " + Arrays.toString(rows), i >= 0);
        shadowOf(game.itemDialog).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sidePanelAndBagListOpenTheItemPopup() throws Exception {
        open("bagger");
        // the side panel: 打开行囊, then the items not worn, with their counts
        pump(() -> find(game.itemList, "金创药") != null);
        assertNotNull(find(game.itemList, "打开行囊"));
        assertNotNull(find(game.itemList, "金创药 x3"));
        assertNotNull(find(game.itemList, "干粮 x2"));
        assertNull(find(game.itemList, "钢刀"));
        find(game.itemList, "金创药 x3").performClick();
        assertTrue(game.itemDialog.isShowing());
        assertSame(item("金创药"), game.itemDialogData);
        assertNotNull(find(game.itemDialog.getWindow().getDecorView(), "数量3的金创药"));
        find(game.itemDialog.getWindow().getDecorView(), "关闭").performClick();
        pump(() -> game.itemDialog == null);
        assertNull(game.itemDialog);
        assertNull(game.itemDialogData);

        // 打开行囊 and the bottom bar's 行囊 list the whole bag
        find(game.itemList, "打开行囊").performClick();
        assertEquals("行囊", shadowOf(game.menuDialog).getTitle().toString());
        game.closeMenu();
        bottom(game, "行囊");
        click(game.menuDialog, "钢刀");
        assertSame(item("钢刀"), game.itemDialogData);
        find(game.itemDialog.getWindow().getDecorView(), "使用").performClick();
        assertTrue(received("use " + item("钢刀").id));
        assertTrue(logged("钢刀不能这样用。"));
        pump(() -> game.itemDialog == null);
        assertNull(game.itemDialog);
    }

    @Test
    public void dropAsksHowManyOnlyWhenTheItemStacks() throws Exception {
        open("dropper");
        long drug = item("金创药").id;
        bottom(game, "行囊");
        click(game.menuDialog, "金创药");
        choose("丢掉");
        assertEquals("丢掉数量", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer("2");
        pump(() -> server.received.stream().anyMatch(c -> c.startsWith("drop " + drug)));
        String sent = null;
        for (String c : server.received) if (c.startsWith("drop " + drug)) sent = c;
        assertTrue(sent, sent.matches("drop " + drug + " \\d+ \\d+ to 0 2"));
        assertTrue(logged("你丢下了 2 个金创药。"));
        pump(() -> item("金创药").count == 1);
        assertEquals(1, item("金创药").count);

        // a single item goes at once, with no amount dialog after the popup
        bottom(game, "行囊");
        click(game.menuDialog, "布衣");
        AlertDialog popup = game.itemDialog;
        choose("丢掉");
        assertTrue(received("drop " + item("布衣").id));
        assertEquals(popup, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void givesToAPersonFromItsMenuOrFromTheItemPopup() throws Exception {
        open("giver");
        game.sendCommand("go east");
        pump(() -> "客栈".equals(game.roomName) && game.battle.getEntity(3) != null);
        long bread = item("干粮").id;
        GameActivity.openEntityActions(game, game.battle.getEntity(3));
        click(game.menuDialog, "给予");
        assertEquals("给予", shadowOf(game.menuDialog).getTitle().toString());
        click(game.menuDialog, "干粮 x2");
        assertEquals("给予数量", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer("1");
        assertTrue(received("give " + bread + " to 3 1"));
        assertTrue(logged("店小二收下了你的 1 个干粮，连声道谢。"));

        // the waiter is the target now: the popup of a single item gives it at once
        long blade = item("钢刀").id;
        bottom(game, "行囊");
        click(game.menuDialog, "钢刀");
        choose("给予店小二");
        assertTrue(received("give " + blade + " to 3"));
        pump(() -> item("钢刀") == null);
        assertNull(item("钢刀"));
    }

    @Test
    public void usesAnItemOnAnEntity() throws Exception {
        open("healer");
        pump(() -> game.battle.getEntity(game.selfId) != null);
        long drug = item("金创药").id;
        GameActivity.openEntityActions(game, game.battle.getEntity(game.selfId));
        click(game.menuDialog, "使用");
        click(game.menuDialog, "金创药 x3");
        assertTrue(received("use " + drug + " to " + game.selfId));
        assertTrue(logged("你用了一个金创药，气血恢复了 60 点。"));
        pump(() -> item("金创药").count == 2);
        assertEquals(2, item("金创药").count);
    }

    @Test
    public void dropsIntoABoxWithAnAmountAndTakesItOutAgain() throws Exception {
        open("keeper");
        game.sendCommand("go north");
        game.sendCommand("go north");
        pump(() -> "山洞".equals(game.roomName) && game.battle.getEntity(6) != null);
        long drug = item("金创药").id, bread = item("干粮").id;

        // part of a stack goes in: the bag keeps the rest, and the box holds nothing the screen knows of
        GameActivity.openEntityActions(game, game.battle.getEntity(6));
        click(game.menuDialog, "丢入");
        assertEquals("丢到木箱", shadowOf(game.menuDialog).getTitle().toString());
        click(game.menuDialog, "金创药 x3");
        assertEquals("丢入数量", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer("1");
        assertTrue(received("give " + drug + " to 6 1"));
        assertTrue(logged("你把 1 个金创药放进了木箱。"));

        // the whole stack goes in: the box menu comes back with it to take out
        game.closeMenu();
        GameActivity.openEntityActions(game, game.battle.getEntity(6));
        click(game.menuDialog, "丢入");
        click(game.menuDialog, "干粮 x2");
        answer("2");
        assertTrue(received("give " + bread + " to 6 2"));
        assertNull(item("干粮"));
        pump(() -> game.menuDialog != null && find(game.menuDialog.getWindow().getDecorView(), "取出干粮") != null);
        click(game.menuDialog, "取出干粮");
        assertTrue(received("get " + bread + " from 6"));
        assertTrue(logged("你从木箱里拿起 2 个干粮。"));
        pump(() -> item("干粮") != null && item("干粮").count == 2);
        assertEquals(bread, item("干粮").id);
        assertEquals(2, item("干粮").count);
    }

    @Test
    public void amountDialogLimitsAndTheCommandsItBuilds() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ArrayList<Integer> got = new ArrayList<Integer>();
        game.showQuantityDialog("数量", 3, got::add);
        answer("9");
        game.showQuantityDialog("数量", 3, got::add);
        answer("0");
        game.showQuantityDialog("数量", 3, got::add);
        answer("");
        game.showQuantityDialog("数量", 0, got::add);
        answer("500");
        assertEquals(Arrays.asList(3, 500), got);

        // drop: into a target, at a place into a target, or where the player stands
        new CommandRunner(game, "drop 7 to 6", 7, 0).onValue(2);
        new CommandRunner(game, "drop 7 30 40 to 6", 7, 0).onValue(2);
        new CommandRunner(game, "drop 7", 7, 0).onValue(2);
        // get from a peer or from the ground, and give
        new ItemTransferListener(game, 6, 7, 0).onValue(2);
        new ItemTransferListener(game, 0, 7, 0).onValue(2);
        new ItemTransferListener(game, 6, 7, 1).onValue(2);
        String log = game.messageLog.toString();
        for (String c : new String[] {"drop 7 to 6 2", "drop 7 30 40 to 6 2", "get 7 from 6 2", "get 7 2", "give 7 to 6 2"}) {
            assertTrue(c, log.contains("> " + c + "\n") || log.endsWith("> " + c));
        }
        int x = game.surfaceView.getPlayerX() > 0 ? game.surfaceView.getPlayerX() : 12;
        int y = game.surfaceView.getPlayerY() > 0 ? game.surfaceView.getPlayerY() : 12;
        assertTrue(log.contains("> drop 7 " + x + " " + y + " to 0 2"));

        // only a stacked bag item asks first: a get from a box asks how many to take
        game.characterSheet.updateActor(7, "石子", 3, 15, false, false);
        game.characterSheet.updateActor(8, "火折", 1, 14, false, false);
        assertFalse(game.handleLocalCommand("drop 8"));
        assertFalse(game.handleLocalCommand("give 9 to 6"));
        assertTrue(game.handleLocalCommand("get 7 from 6"));
        assertEquals("拿取数量", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer("5");
        assertTrue(game.messageLog.toString().endsWith("> get 7 from 6 3"));
    }

    private static void assertSame(Object expected, Object actual) {
        org.junit.Assert.assertSame(expected, actual);
    }
}
