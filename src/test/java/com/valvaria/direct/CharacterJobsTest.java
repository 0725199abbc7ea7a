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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.game.GameClickListener;
import app.game.GameNetClient;
import app.game.ItemRecord;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

/** The character, rest, skills and casting jobs, from the screen against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class CharacterJobsTest {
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
        pump(() -> game.selfId > 0 && game.roomName.length() > 0 && game.bottomBar.getChildCount() > 0
                && game.characterSheet.arts.size() > 0);
        return game;
    }

    /** Waits for the stand-in to receive the command, and says whether it did. */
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

    static void bottom(GameActivity game, String label) {
        find(game.bottomBar, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog: a number or a text typed in, then its positive button. */
    static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // a dialog's button runs its listener through the main looper, as the clock moves
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    @Config(qualifiers = "w800dp-h1000dp")
    public void statusPanelShowsTheSheetWithItsReputationTogglesAndDragsByItsTitle() throws Exception {
        game = open(server, "panel");
        bottom(game, "人物");
        click(game.menuDialog, "人物状态");
        assertEquals(View.VISIBLE, game.statusPanel.getVisibility());
        // the text before the 声望 line, the line itself, then the kills and the 已备武学 block
        assertTrue(game.headerView.getText().toString().startsWith("普通百姓panel\n"));
        assertTrue(game.headerView.getText().toString().contains("气血：120 / 120(5)"));
        assertEquals("声望：0", game.reputationView.getText().toString());
        assertEquals("到目前为止共计杀了0个人(其中0个玩家)", game.detailView.getText().toString());
        assertTrue(game.footerView.getText().toString().contains("已备武学"));

        // the panel follows the sheet while it is open
        game.sendCommand("cast " + game.selfId + " force powerup");
        pump(() -> game.headerView.getText().toString().contains("内力：30 / 60"));
        assertTrue(game.headerView.getText().toString().contains("内力：30 / 60"));

        // dragged by its title, kept inside the screen
        pump(() -> game.statusPanel.getWidth() > 0);
        TextView title = find(game.statusPanel, "人物状态");
        int left = ((FrameLayout.LayoutParams) game.statusPanel.getLayoutParams()).leftMargin;
        assertTrue(title.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50)));
        title.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 50));
        title.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 90, 50));
        assertEquals(left + 40, ((FrameLayout.LayoutParams) game.statusPanel.getLayoutParams()).leftMargin);
        title.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 90, 50));
        title.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -5000, 50));
        assertEquals(0, ((FrameLayout.LayoutParams) game.statusPanel.getLayoutParams()).leftMargin);

        // 人物状态 again hides it; once more shows it; 关闭 hides it and lets go of its views
        bottom(game, "人物");
        click(game.menuDialog, "人物状态");
        assertEquals(View.GONE, game.statusPanel.getVisibility());
        bottom(game, "人物");
        click(game.menuDialog, "人物状态");
        assertEquals(View.VISIBLE, game.statusPanel.getVisibility());
        find(game.statusPanel, "关闭").performClick();
        assertEquals(View.GONE, game.statusPanel.getVisibility());
        assertNull(game.detailView);
    }

    @Test
    public void upgradeIsSentOnlyOnceConfirmed() throws Exception {
        game = open(server, "upgrader");
        bottom(game, "人物");
        click(game.menuDialog, "人物状态");
        find(game.statusPanel, "角色升级").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定升级？", shadowOf(confirm).getMessage().toString());
        assertFalse(server.received.contains("upgrade"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(received(server, "upgrade"));
        assertTrue(logged(game, "你的经验还不够，还差 100 点。"));
    }

    @Test
    public void optionsSendWimpyExerciseEnforceAndNickname() throws Exception {
        game = open(server, "options");
        String[] rows = {"逃跑系数", "打坐参数", "加力参数"};
        String[] values = {"30", "15", "5"};
        String[] sent = {"set 0 wimpy 30", "set 0 exercise 15", "enforce 0 5"};
        for (int i = 0; i < rows.length; i++) {
            bottom(game, "人物");
            click(game.menuDialog, "设置");
            click(game.menuDialog, rows[i]);
            answer(values[i]);
            assertTrue(received(server, sent[i]));
        }
        assertTrue(logged(game, "你每招加力 5 点。"));
        bottom(game, "人物");
        click(game.menuDialog, "设置");
        click(game.menuDialog, "修改绰号");
        answer("小虎");
        assertTrue(received(server, "nickname 0 小虎"));
        pump(() -> "小虎".equals(game.characterSheet.alias));
        assertEquals("小虎", game.characterSheet.alias);
    }

    @Test
    public void restMenuSendsTheCastsAndActions() throws Exception {
        game = open(server, "rester");
        String[] rows = {"回气", "疗伤", "激励", "打坐", "睡觉"};
        String[] sent = {"cast 0 force recover", "cast 0 force heal", "cast " + game.selfId + " force powerup", "exercise", "sleep"};
        for (int i = 0; i < rows.length; i++) {
            bottom(game, "休息");
            click(game.menuDialog, rows[i]);
            assertTrue(sent[i], received(server, sent[i]));
        }
        assertTrue(logged(game, "你微一凝神"));
        assertTrue(logged(game, "这里不是睡觉的地方。"));
    }

    @Test
    public void restMenuComposesMailAndTheInboxComposesToo() throws Exception {
        game = open(server, "writer");
        bottom(game, "休息");
        // the rest menu's sixth and seventh rows are on its second page
        click(game.menuDialog, "下一页");
        click(game.menuDialog, "写信");
        AlertDialog compose = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(compose).getView();
        ((EditText) form.getChildAt(0)).setText("writer");
        ((EditText) form.getChildAt(1)).setText("你好");
        compose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the name is looked up first, then the mail goes out
        assertTrue(received(server, "addfriend 0 writer"));
        assertTrue(received(server, "tell " + game.selfId + " 你好"));

        bottom(game, "休息");
        click(game.menuDialog, "下一页");
        click(game.menuDialog, "收件箱");
        assertEquals("收件箱", shadowOf(game.menuDialog).getTitle().toString());
        click(game.menuDialog, "写信");
        compose = ShadowAlertDialog.getLatestAlertDialog();
        form = (ViewGroup) shadowOf(compose).getView();
        ((EditText) form.getChildAt(0)).setText("writer");
        ((EditText) form.getChildAt(1)).setText("再见");
        compose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(received(server, "tell " + game.selfId + " 再见"));
        bottom(game, "休息");
        click(game.menuDialog, "下一页");
        click(game.menuDialog, "收件箱");
        assertNotNull(find(game.menuDialog.getWindow().getDecorView(), "【已寄】writer：再见"));
    }

    @Test
    public void skillOverviewSelectsPagesAndEnablesTheSelectedArt() throws Exception {
        game = open(server, "overview");
        // two more arts make seven, two pages of five
        GameActivity.processMessage(game, "@sk k=dodge l=1 x=0 e= q=1\t@sk k=liuyun-dodge l=1 x=0 e= q=1\t");
        bottom(game, "技能");
        click(game.menuDialog, "技能一览");
        assertTrue(game.skillDialog.isShowing());
        // the first art is selected at once
        assertTrue(game.skillInfoText.getText().toString().startsWith("基本内功  10级"));
        click(game.skillDialog, "基本刀法");
        assertEquals(1, game.selectedSkillIndex);
        assertEquals("blade", game.selectedSkill.id);
        assertNull(find(game.skillListLayout, "基本轻功"));
        click(game.skillDialog, "下一页");
        assertNotNull(find(game.skillListLayout, "基本轻功"));
        assertNull(find(game.skillListLayout, "基本刀法"));
        click(game.skillDialog, "下一页");
        assertNotNull(find(game.skillListLayout, "基本刀法"));

        game.skillActionButton.performClick();
        click(game.menuDialog, "准备烈风刀法");
        assertTrue(received(server, "enable 0 blade liefeng-blade"));
        pump(() -> "liefeng-blade".equals(game.selectedSkill.description));
        assertEquals("liefeng-blade", game.characterSheet.findArt("blade").description);
        // closing the dialog lets go of its views
        find(game.skillDialog.getWindow().getDecorView(), "X").performClick();
        pump(() -> game.skillDialog == null);
        assertNull(game.skillDialog);
        assertNull(game.skillListLayout);
    }

    @Test
    public void artsMenuUndoesCombinesAndGoesBack() throws Exception {
        game = open(server, "arts");
        bottom(game, "技能");
        click(game.menuDialog, "武学");
        click(game.menuDialog, "基本内功");
        assertEquals("基本内功", shadowOf(game.menuDialog).getTitle().toString());
        click(game.menuDialog, "返回上级");
        assertEquals("武学", shadowOf(game.menuDialog).getTitle().toString());
        click(game.menuDialog, "基本内功");
        click(game.menuDialog, "撤销青松内功");
        assertTrue(received(server, "enable 0 force none"));
        // a bare-hand art enabled as another combines with it, or, once combined, undoes it
        GameActivity.processMessage(game, "@sk k=unarmed l=5 x=0 e=liefeng-blade q=0\t");
        bottom(game, "技能");
        click(game.menuDialog, "武学");
        click(game.menuDialog, "基本拳脚");
        click(game.menuDialog, "组合烈风刀法");
        assertTrue(received(server, "prepare 0 liefeng-blade"));
        GameActivity.processMessage(game, "@sk k=unarmed l=5 x=0 e=liefeng-blade q=1\t");
        bottom(game, "技能");
        click(game.menuDialog, "武学");
        click(game.menuDialog, "基本拳脚");
        click(game.menuDialog, "撤销空手技组合");
        assertTrue(received(server, "prepare 0 none"));
        assertTrue(logged(game, "你取消了所有准备的武功。"));
        // an art nothing can be enabled as has no menu
        bottom(game, "技能");
        click(game.menuDialog, "武学");
        click(game.menuDialog, "青松内功");
        assertEquals("无可准备武学", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void abandonAsksFirstAndPractiseRaisesTheArt() throws Exception {
        game = open(server, "trainee");
        bottom(game, "技能");
        click(game.menuDialog, "放弃武功");
        click(game.menuDialog, "烈风刀法");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("放弃「烈风刀法」？", shadowOf(confirm).getMessage().toString());
        assertFalse(server.received.contains("abandon 0 liefeng-blade"));
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(server.received.contains("abandon 0 liefeng-blade"));
        bottom(game, "技能");
        click(game.menuDialog, "放弃武功");
        click(game.menuDialog, "烈风刀法");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(received(server, "abandon 0 liefeng-blade"));
        pump(() -> !game.characterSheet.arts.containsKey("liefeng-blade"));
        assertFalse(game.characterSheet.arts.containsKey("liefeng-blade"));

        bottom(game, "技能");
        click(game.menuDialog, "练功");
        click(game.menuDialog, "青松内功");
        assertTrue(received(server, "practice 0 qingsong-force"));
        pump(() -> game.characterSheet.findArt("qingsong-force").level == 6);
        assertEquals(6, game.characterSheet.findArt("qingsong-force").level);
    }

    @Test
    public void learnsFromTheMastersListAndTheRowFollows() throws Exception {
        game = open(server, "pupil");
        game.sendCommand("go north");
        game.sendCommand("go north");
        pump(() -> "山洞".equals(game.roomName));
        game.sendCommand("ask 5");
        pump(() -> game.counters.size() == 4);
        GameActivity.dismissPopups(game);
        game.closeMenu();
        bottom(game, "技能");
        click(game.menuDialog, "拜师学艺");
        Dialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(find(game.listContainer, "学基本拳脚"));
        TextView light = find(game.listContainer, "学基本轻功");
        ViewGroup row = (ViewGroup) light.getParent();
        assertEquals("0", ((TextView) row.getChildAt(2)).getText().toString());
        row.performClick();
        assertTrue(received(server, "learn 5 dodge"));
        pump(() -> game.characterSheet.arts.containsKey("dodge"));
        shadowOf(Looper.getMainLooper()).idle();
        row = (ViewGroup) find(game.listContainer, "学基本轻功").getParent();
        assertEquals("1", ((TextView) row.getChildAt(2)).getText().toString());
        assertTrue(list.isShowing());
    }

    @Test
    public void magicListIsPagedAndFetchesMissingNames() throws Exception {
        game = open(server, "mage");
        // an art the sheet knows without its name
        GameActivity.processMessage(game, "@sk k=liuyun-dodge l=2 x=7 e= q=0\t");
        bottom(game, "技能");
        click(game.menuDialog, "法术一览");
        Dialog list = game.magicDialog;
        assertNotNull(find(list.getWindow().getDecorView(), "基本内功  10级  1点"));
        // the sixth art's row is on the second page: its name is fetched when the page shows it
        assertNull(find(list.getWindow().getDecorView(), "□"));
        click(list, "下一页");
        assertTrue(received(server, "downloadskill 0 liuyun-dodge"));
        pump(() -> find(list.getWindow().getDecorView(), "□流云身法  2级  7点") != null);
        assertNotNull(find(list.getWindow().getDecorView(), "□流云身法  2级  7点"));
        assertNull(find(list.getWindow().getDecorView(), "基本内功"));
    }

    @Test
    public void castsASpecialMoveOnTheTargetWithItsRefusals() throws Exception {
        game = open(server, "caster");
        // no move at hand yet: the entity menu's 施法 says so
        game.sendCommand("go north");
        pump(() -> "小路".equals(game.roomName) && game.battle.getEntity(4) != null);
        GameActivity.openEntityActions(game, game.battle.getEntity(4));
        click(game.menuDialog, "施法");
        assertEquals("无法施放", game.tipView.getText().toString());

        game.sendCommand("enable 0 blade liefeng-blade");
        pump(() -> game.characterSheet.getUnlockedItems().size() == 1);
        game.targetId = 0;
        bottom(game, "技能");
        click(game.menuDialog, "烈风斩");
        assertEquals("先点选敌人", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isMenuOpen());
        game.selectTarget(game.selfId, "caster");
        bottom(game, "技能");
        click(game.menuDialog, "烈风斩");
        assertEquals("该绝招不能对当前目标使用", ShadowToast.getTextOfLatestToast());
        game.selectTarget(4, "山贼");
        bottom(game, "技能");
        click(game.menuDialog, "烈风斩");
        assertTrue(received(server, "cast 4 liefeng-blade 烈风斩"));
        assertEquals("施展「烈风斩」", game.tipView.getText().toString());
        assertTrue(logged(game, "你使出「烈风斩」"));

        // from the entity menu, cast on that entity (CastSkillCallback)
        server.received.clear();
        GameActivity.openEntityActions(game, game.battle.getEntity(4));
        click(game.menuDialog, "施法");
        click(game.menuDialog, "烈风斩");
        assertTrue(received(server, "cast 4 liefeng-blade 烈风斩"));
        assertTrue(logged(game, "对山贼施展「烈风斩」"));
    }

    @Test
    public void castArgumentsAndTargetRules() throws Exception {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ItemRecord move = new ItemRecord();
        move.key = "liefeng-blade";
        move.value = "liefeng";
        move.description = "烈风斩";
        assertEquals("liefeng-blade 烈风斩", GameActivity.buildCastArgs(game, move));
        move.description = "";
        assertEquals("liefeng-blade", GameActivity.buildCastArgs(game, move));
        assertTrue(GameActivity.canCastOn(move, false, true));
        assertFalse(GameActivity.canCastOn(move, true, true));
        move.value = "self";
        assertTrue(GameActivity.canCastOn(move, true, false));
        assertFalse(GameActivity.canCastOn(move, false, false));
        // a move with no skill can't be cast, and nothing goes out
        move.key = "";
        assertEquals("", GameActivity.buildCastArgs(game, move));
        game.targetId = 9;
        new GameClickListener(game, move, 3).onClick(null);
        assertEquals("该绝招不能对当前目标使用", ShadowToast.getTextOfLatestToast());
        move.value = "enemy";
        new GameClickListener(game, move, 3).onClick(null);
        assertEquals("无法施放", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, game.messageLog.indexOf("cast"));
    }

    @Test
    public void movesAreAtHandWhileTheirArtIsEnabledAndStatsMergeAndClamp() {
        app.game.CharacterSheet sheet = new app.game.CharacterSheet();
        sheet.updateArt("blade", 10, 0, "", true);
        sheet.updateArt("liefeng-blade", 3, 0, "", true);
        sheet.updateItem("liefeng-blade", "liefeng", "烈风斩", 20, 1, 0);
        sheet.updateItem("force", "powerup", "加力", 30, 2, 1);
        assertTrue(sheet.getUnlockedItems().isEmpty());
        sheet.updateArt("blade", 10, 5, "liefeng-blade", true);
        assertEquals(1, sheet.getUnlockedItems().size());
        // a null description keeps the enabled art; an art gone stays at hand while another names it
        sheet.updateArt("blade", 11, 6, null, true);
        assertEquals("liefeng-blade", sheet.findArt("blade").description);
        sheet.updateArt("liefeng-blade", 0, 0, "", false);
        assertEquals(1, sheet.getUnlockedItems().size());
        sheet.updateArt("blade", 11, 6, "", true);
        assertTrue(sheet.getUnlockedItems().isEmpty());

        sheet.applyStats("-4", "", "30", "120", "-1", "", "");
        assertEquals(0L, sheet.hp);
        assertEquals(30L, sheet.mp);
        assertEquals(0L, sheet.mpMax);
        sheet.applyStats("", "", "", "", "", "", "");
        assertEquals(120L, sheet.hpMax);
        String text = sheet.describe();
        assertTrue(text.contains("气血：0 / 120(0)"));
        assertTrue(text.contains("声望：0\n"));
        sheet.updateArt("blade", 11, 6, "liefeng-blade", true);
        assertTrue(sheet.describe().contains("(*) 基本刀法      => liefeng-blade\n"));
    }
}
