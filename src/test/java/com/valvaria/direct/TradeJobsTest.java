package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.game.Entity;
import app.game.GameNetClient;
import app.game.LaunchTask;
import app.game.SettingsStore;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

/** The shop and bank jobs, from the screen against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class TradeJobsTest {
    private GameServer server;
    private GameActivity game;

    @Before
    public void startServer() throws Exception {
        ShadowChoreographer.setPaused(true);
        server = GameServer.start(0);
    }

    @After
    public void stop() {
        GameNetClient.INSTANCE.disconnect();
        GameNetClient.INSTANCE.listeners.clear();
        server.close();
    }

    static void pump(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /** As GameSessionTest opens it: the socket right behind the allow-list check, then LaunchTask's Intent. */
    static GameActivity open(GameServer server, String user) throws Exception {
        GameNetClient client = GameNetClient.INSTANCE;
        client.running.set(false);
        client.connection.connect("127.0.0.1", server.getPort(), new SettingsStore(client, 2));
        pump(() -> client.loggedIn);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new LaunchTask(main.bridge, "127.0.0.1", server.getPort(), user, "secret").run();
        Intent intent = shadowOf(main).getNextStartedActivity();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        pump(() -> game.selfId > 0 && game.roomName.length() > 0 && game.characterSheet.actors.size() > 0);
        return game;
    }

    static boolean received(GameServer server, String command) throws InterruptedException {
        pump(() -> server.received.contains(command));
        return server.received.contains(command);
    }

    static boolean logged(GameActivity game, String text) throws InterruptedException {
        pump(() -> game.messageLog.indexOf(text) >= 0);
        return game.messageLog.indexOf(text) >= 0;
    }

    /** The first TextView (a button too) under the view whose text starts with the given text. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void click(Dialog dialog, String text) {
        TextView row = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in the dialog", row);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog: a number or a text typed in, then its positive button. */
    static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Walks through an exit, and waits for the room with the person wanted in it. */
    static Entity walkTo(GameActivity game, String direction, String room, long id) throws InterruptedException {
        game.submitInput(direction);
        pump(() -> room.equals(game.roomName) && game.battle.getEntity(id) != null);
        Entity e = game.battle.getEntity(id);
        assertNotNull(e);
        return e;
    }

    /** 交易 in the shopkeeper's menu: the first page of his goods. */
    private void openShop() throws InterruptedException {
        Entity keeper = walkTo(game, "east", "客栈", 3);
        GameActivity.openEntityActions(game, keeper);
        click(game.menuDialog, "交易");
        assertTrue(received(server, "list 3 0"));
        pump(() -> game.listDialog != null);
    }

    @Test
    public void shopListsBuysAndSellsThePickedBagItem() throws Exception {
        game = open(server, "buyer");
        openShop();
        assertEquals("商店 第1页", shadowOf(game.listDialog).getTitle().toString());
        assertNotNull(find(game.listDialog.getWindow().getDecorView(), "布衣  40  库存 10"));
        click(game.listDialog, "金创药");
        assertTrue(received(server, "buy 3 501 1"));
        assertTrue(logged(game, "> buy 3 501 1"));
        assertTrue(logged(game, "你从店小二那里买下了 1 个金创药。"));

        // 卖出 with nothing picked only asks for a pick
        click(game.listDialog, "卖出");
        assertEquals("请先点选要卖的物品", ShadowToast.getTextOfLatestToast());
        long bread = 0;
        for (Object o : game.characterSheet.actors.values()) {
            if ("干粮".equals(((app.game.ActorState) o).text)) bread = ((app.game.ActorState) o).timestamp;
        }
        click(game.listDialog, "干粮 x2");
        click(game.listDialog, "卖出");
        assertTrue(received(server, "sell 3 " + bread + " 1"));
        assertTrue(logged(game, "你把 1 个干粮卖给了店小二，得到 5 两银子。"));
        for (String c : server.received) assertFalse(c, c.startsWith("sell") && !c.equals("sell 3 " + bread + " 1"));
    }

    @Test
    public void shopPagesStopAtTheFirstAndAnEmptyPageIsReportedAfterItsTimeout() throws Exception {
        game = open(server, "pager");
        openShop();
        click(game.listDialog, "上一页");
        assertEquals("已是第一页", ShadowToast.getTextOfLatestToast());
        assertTrue(game.listDialog.isShowing());
        click(game.listDialog, "下一页");
        assertTrue(received(server, "list 3 1"));
        pump(() -> game.listDialog != null && find(game.listDialog.getWindow().getDecorView(), "火折") != null);
        assertEquals("商店 第2页", shadowOf(game.listDialog).getTitle().toString());
        assertNull(find(game.listDialog.getWindow().getDecorView(), "酒袋"));
        // the page after the last comes empty: no shop, and after 1200 ms the notice
        click(game.listDialog, "下一页");
        assertTrue(received(server, "list 3 2"));
        assertNull(game.listDialog);
        assertTrue(logged(game, "店铺没有商品（第3页）"));
        assertEquals("店铺没有商品", ShadowToast.getTextOfLatestToast());
        assertNull(game.listDialog);
        for (String c : server.received) assertFalse(c, c.equals("list 3 -1"));
    }

    @Test
    public void hiringAsksItsConfirmBeforeTheBuyIsSent() throws Exception {
        game = open(server, "hirer");
        Entity keeper = walkTo(game, "east", "客栈", 3);
        GameActivity.openEntityActions(game, keeper);
        click(game.menuDialog, "交谈");
        assertTrue(received(server, "ask 3"));
        pump(() -> game.menuDialog != null && find(game.menuDialog.getWindow().getDecorView(), "雇人") != null);
        click(game.menuDialog, "雇人");
        assertTrue(received(server, "hire 3 0"));
        pump(() -> game.listDialog != null);
        assertEquals("雇佣 第1页", shadowOf(game.listDialog).getTitle().toString());
        // a hire list has no bag to sell from
        assertNull(find(game.listDialog.getWindow().getDecorView(), "卖出"));
        click(game.listDialog, "护院");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("雇佣「护院」？\n等级：5\n价钱：200", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(game.listDialog, "挑夫");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(received(server, "buy 3 602 1"));
        pump(() -> game.battle.getEntity(602) != null);
        assertEquals("挑夫", game.battle.getEntity(602).name);
        for (String c : server.received) assertFalse(c, c.equals("buy 3 601 1"));
        // its pages turn as a shop's do, and an empty one is reported as the hire list's
        click(game.listDialog, "下一页");
        assertTrue(received(server, "list 3 1"));
        assertTrue(logged(game, "没有可雇对象（第2页）"));
    }

    @Test
    public void bankActionsSendTheAmountTypedAndNothingForNone() throws Exception {
        game = open(server, "saver");
        pump(() -> game.battle.getEntity(2) != null);
        String[] rows = {"存款", "取款", "取款", "借款"};
        String[] amounts = {"50", "0", "20", "600"};
        for (int i = 0; i < rows.length; i++) {
            GameActivity.openEntityActions(game, game.battle.getEntity(2));
            click(game.menuDialog, rows[i]);
            answer(amounts[i]);
        }
        assertTrue(received(server, "deposit 2 50"));
        assertTrue(received(server, "withdraw 2 20"));
        assertTrue(received(server, "loan 2 600"));
        assertTrue(logged(game, "小号最多借给你 500 两。"));
        assertFalse(server.received.contains("withdraw 2 0"));

        GameActivity.openEntityActions(game, game.battle.getEntity(2));
        click(game.menuDialog, "查看帐户");
        assertTrue(received(server, "balance 2"));
        assertTrue(logged(game, "你在钱庄存有 30 两银子，借款 0 两，身上带着 70 两。"));
        assertTrue(game.messageLog.toString().contains("查看帐户"));
        GameActivity.openEntityActions(game, game.battle.getEntity(2));
        click(game.menuDialog, "交谈");
        assertTrue(received(server, "ask 2"));
        pump(() -> game.menuDialog != null && find(game.menuDialog.getWindow().getDecorView(), "查看帐户") != null);
        assertTrue(game.menuDialog.isShowing());
    }
}
