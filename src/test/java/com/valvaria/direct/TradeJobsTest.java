/*
 * Drives the shop, hiring and the bank from GameActivity against the test server. Each test checks
 * the commands sent, the log lines, the toasts and the state of listDialog and menuDialog.
 * openShop and openHireList reach shopkeeper entity 3 through its action menu and wait for its
 * list. The bank test works through entity 2's menu and the amount prompts.
 */
package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import app.game.Entity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shop, hiring and the bank, from the screen against the stand-in game server. */
public class TradeJobsTest extends GameScreenTestCase {
    /** Ready once the bag is in too. */
    @Override
    boolean ready() {
        return super.ready() && game.characterSheet.actors.size() > 0;
    }

    /** 交易 in the shopkeeper's menu: the first page of his goods. */
    private void openShop() throws InterruptedException {
        // In 客栈 the keeper is entity 3 already; anywhere else walkTo goes east to reach him.
        Entity keeper = "客栈".equals(game.roomName) ? game.battle.getEntity(3) : walkTo("east", "客栈", 3);
        GameActivity.openEntityActions(game, keeper);
        click(game.menuDialog, "交易");
        // The first list request asks for page 0.
        assertTrue(received("list 3 0"));
        pump(() -> game.listDialog != null);
    }

    @Test
    public void shopListsBuysAndSellsThePickedBagItem() throws Exception {
        open("buyer");
        openShop();
        assertEquals("商店 第1页", shadowOf(game.listDialog).getTitle().toString());
        assertNotNull(find(game.listDialog.getWindow().getDecorView(), "布衣  40  库存 10"));
        click(game.listDialog, "金创药");
        assertTrue(received("buy 3 501 1"));
        // The log echoes each sent command behind "> ".
        assertTrue(logged("> buy 3 501 1"));
        assertTrue(logged("你从店小二那里买下了 1 个金创药。"));
        // a buy closes the list with its old stock, and so does a sell
        assertNull(game.listDialog);

        // 卖出 with nothing picked only asks for a pick
        openShop();
        click(game.listDialog, "卖出");
        assertEquals("请先点选要卖的物品", ShadowToast.getTextOfLatestToast());
        // The bread's id is found by name in the bag and stays 0 when none is held.
        long bread = 0;
        for (app.game.ActorState item : game.characterSheet.actors.values()) {
            if ("干粮".equals(item.text)) bread = item.id;
        }
        // Picking the bag row and then 卖出 sells one of it.
        click(game.listDialog, "干粮 x2");
        click(game.listDialog, "卖出");
        assertTrue(received("sell 3 " + bread + " 1"));
        assertTrue(logged("你把 1 个干粮卖给了店小二，得到 5 两银子。"));
        assertNull(game.listDialog);
        // No other sell went out, so the earlier 卖出 with nothing picked sent nothing.
        for (String c : server.received) assertFalse(c, c.startsWith("sell") && !c.equals("sell 3 " + bread + " 1"));
    }

    @Test
    public void shopPagesStopAtTheFirstAndAnEmptyPageIsReportedAfterItsTimeout() throws Exception {
        open("pager");
        openShop();
        // On page 0, 上一页 only shows a toast and the list stays open.
        click(game.listDialog, "上一页");
        assertEquals("已是第一页", ShadowToast.getTextOfLatestToast());
        assertTrue(game.listDialog.isShowing());
        click(game.listDialog, "下一页");
        assertTrue(received("list 3 1"));
        // Waits for the second page's own item, then checks that a first-page item is gone.
        pump(() -> game.listDialog != null && find(game.listDialog.getWindow().getDecorView(), "火折") != null);
        assertEquals("商店 第2页", shadowOf(game.listDialog).getTitle().toString());
        assertNull(find(game.listDialog.getWindow().getDecorView(), "酒袋"));
        // the page after the last comes empty: no shop, and after 1200 ms the notice
        click(game.listDialog, "下一页");
        // Index 2 is the third page; arriving empty, it closes the list and is logged as 第3页.
        assertTrue(received("list 3 2"));
        assertNull(game.listDialog);
        assertTrue(logged("店铺没有商品（第3页）"));
        assertEquals("店铺没有商品", ShadowToast.getTextOfLatestToast());
        assertNull(game.listDialog);
        // Paging never sends a page below 0.
        for (String c : server.received) assertFalse(c, c.equals("list 3 -1"));
    }

    /** 雇人 among the shopkeeper's talk replies: the first page of his hire list. */
    private void openHireList() throws InterruptedException {
        GameActivity.openEntityActions(game, game.battle.getEntity(3));
        click(game.menuDialog, "交谈");
        assertTrue(received("ask 3"));
        // The talk reply builds a new menu; the wait lasts until it offers 雇人.
        pump(() -> game.menuDialog != null && find(game.menuDialog.getWindow().getDecorView(), "雇人") != null);
        click(game.menuDialog, "雇人");
        // A hire list is asked for as page 0, like the shop.
        assertTrue(received("hire 3 0"));
        pump(() -> game.listDialog != null);
    }

    @Test
    public void hiringAsksItsConfirmBeforeTheBuyIsSent() throws Exception {
        open("hirer");
        walkTo("east", "客栈", 3);
        openHireList();
        assertEquals("雇佣 第1页", shadowOf(game.listDialog).getTitle().toString());
        // a hire list has no bag to sell from
        assertNull(find(game.listDialog.getWindow().getDecorView(), "卖出"));
        click(game.listDialog, "护院");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("雇佣「护院」？\n等级：5\n价钱：200", shadowOf(confirm).getMessage().toString());
        // Declining sends nothing; the check at the end confirms no buy went out for the declined
        // hire.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        openHireList();
        click(game.listDialog, "挑夫");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting sends a buy through the same shop entity, and the hired 挑夫 then appears as
        // entity 602.
        assertTrue(received("buy 3 602 1"));
        pump(() -> game.battle.getEntity(602) != null);
        assertEquals("挑夫", game.battle.getEntity(602).name);
        for (String c : server.received) assertFalse(c, c.equals("buy 3 601 1"));
        // its pages turn as a shop's do, and an empty one is reported as the hire list's
        openHireList();
        click(game.listDialog, "下一页");
        // Paging a hire list sends the shop's list command, and its empty page uses the hire
        // list's notice.
        assertTrue(received("list 3 1"));
        assertTrue(logged("没有可雇对象（第2页）"));
    }

    @Test
    public void bankActionsSendTheAmountTypedAndNothingForNone() throws Exception {
        open("saver");
        // The banker must be known before its menu can open.
        pump(() -> game.battle.getEntity(2) != null);
        // Rows and amounts are paired: deposit 50, withdraw 0, withdraw 20, loan 600.
        String[] rows = {"存款", "取款", "取款", "借款"};
        String[] amounts = {"50", "0", "20", "600"};
        for (int i = 0; i < rows.length; i++) {
            GameActivity.openEntityActions(game, game.battle.getEntity(2));
            click(game.menuDialog, rows[i]);
            answer(amounts[i]);
        }
        assertTrue(received("deposit 2 50"));
        assertTrue(received("withdraw 2 20"));
        assertTrue(received("loan 2 600"));
        assertTrue(logged("小号最多借给你 500 两。"));
        // An amount of 0 sends no withdraw at all.
        assertFalse(server.received.contains("withdraw 2 0"));

        GameActivity.openEntityActions(game, game.battle.getEntity(2));
        click(game.menuDialog, "查看帐户");
        assertTrue(received("balance 2"));
        // The 30 in the bank is the 50 deposited less the 20 withdrawn.
        assertTrue(logged("你在钱庄存有 30 两银子，借款 0 两，身上带着 70 两。"));
        assertTrue(game.messageLog.toString().contains("查看帐户"));
        GameActivity.openEntityActions(game, game.battle.getEntity(2));
        click(game.menuDialog, "交谈");
        assertTrue(received("ask 2"));
        // Talking to the banker brings a reply menu that offers 查看帐户 again.
        pump(() -> game.menuDialog != null && find(game.menuDialog.getWindow().getDecorView(), "查看帐户") != null);
        assertTrue(game.menuDialog.isShowing());
    }
}
