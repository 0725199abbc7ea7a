/*
 * Drives GameActivity's character, rest, skill and casting menus as a player would, through
 * bottom-bar buttons and menu rows, and checks three things: the commands that reach the test
 * server, the log lines that come back, and the character sheet. Most tests open a session under
 * their own name, click a path through the menus, then poll with pump until the server's answer
 * has reached the screen. Two tests need no server. One builds the activity directly to check the
 * cast arguments and target rules. The other checks a bare CharacterSheet's merging of arts, moves
 * and stats.
 */
package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.game.GameClickListener;
import app.game.ItemRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The character, rest, skills and casting menus, from the screen against the stand-in game server. */
public class CharacterJobsTest extends GameScreenTestCase {
    /** Ready once the bottom bar and the arts are in too. */
    @Override
    boolean ready() {
        // Extends the base readiness so no test clicks into an empty bottom bar or a skill menu
        // with no arts.
        return super.ready() && game.bottomBar.getChildCount() > 0 && game.characterSheet.arts.size() > 0;
    }

    /**
     * Builds a single-pointer event whose down time and event time are both now, for handing
     * straight to dispatchTouchEvent.
     */
    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * The 800dp-wide screen gives the panel room to be dragged right.
     */
    @Test
    @Config(qualifiers = "w800dp-h1000dp")
    public void statusPanelShowsTheSheetWithItsReputationTogglesAndDragsByItsTitle() throws Exception {
        open("panel");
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
        // The cast changes the sheet only when the server answers, so pump waits for the new 内力
        // line before the assert.
        pump(() -> game.headerView.getText().toString().contains("内力：30 / 60"));
        assertTrue(game.headerView.getText().toString().contains("内力：30 / 60"));

        // dragged by its title, kept inside the screen
        pump(() -> game.statusPanel.getWidth() > 0);
        TextView title = find(game.statusPanel, "人物状态");
        // The panel is placed in its FrameLayout by leftMargin, so the margin before the drag is
        // the baseline.
        int left = ((FrameLayout.LayoutParams) game.statusPanel.getLayoutParams()).leftMargin;
        // The title has to take ACTION_DOWN for the following moves to drag the panel.
        assertTrue(title.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50)));
        title.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 50));
        title.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 90, 50));
        // The move from x 50 to x 90 shifts the margin by exactly 40.
        assertEquals(left + 40, ((FrameLayout.LayoutParams) game.statusPanel.getLayoutParams()).leftMargin);
        title.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 90, 50));
        // A move to x -5000 would push the margin far below zero, but it is held at 0, the left
        // edge.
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
        // Closing drops the reference to detailView as well as hiding the panel.
        assertNull(game.detailView);
    }

    @Test
    public void upgradeIsSentOnlyOnceConfirmed() throws Exception {
        open("upgrader");
        bottom(game, "人物");
        click(game.menuDialog, "人物状态");
        find(game.statusPanel, "角色升级").performClick();
        // The confirmation is the latest AlertDialog shown, as tracked by ShadowAlertDialog.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定升级？", shadowOf(confirm).getMessage().toString());
        // Before the positive button is pressed, no upgrade command has gone out.
        assertFalse(server.received.contains("upgrade"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(received("upgrade"));
        // The server's refusal is checked in the log.
        assertTrue(logged("你的经验还不够，还差 100 点。"));
    }

    @Test
    public void optionsSendWimpyExerciseEnforceAndNickname() throws Exception {
        open("options");
        // The three arrays are parallel. Entry i is the 设置 row clicked, the number typed into its
        // prompt and the command expected. For example, 逃跑系数 with 30 gives set 0 wimpy 30.
        String[] rows = {"逃跑系数", "打坐参数", "加力参数"};
        String[] values = {"30", "15", "5"};
        String[] sent = {"set 0 wimpy 30", "set 0 exercise 15", "enforce 0 5"};
        for (int i = 0; i < rows.length; i++) {
            bottom(game, "人物");
            click(game.menuDialog, "设置");
            click(game.menuDialog, rows[i]);
            answer(values[i]);
            assertTrue(received(sent[i]));
        }
        // Only the enforce answer is checked in the log.
        assertTrue(logged("你每招加力 5 点。"));
        bottom(game, "人物");
        click(game.menuDialog, "设置");
        click(game.menuDialog, "修改绰号");
        answer("小虎");
        assertTrue(received("nickname 0 小虎"));
        // The alias changes on the sheet only after the server answers, hence the wait.
        pump(() -> "小虎".equals(game.characterSheet.alias));
        assertEquals("小虎", game.characterSheet.alias);
    }

    @Test
    public void restMenuSendsTheCastsAndActions() throws Exception {
        open("rester");
        String[] rows = {"回气", "疗伤", "激励", "打坐", "睡觉"};
        // Only 激励 names the player's own id. 回气 and 疗伤 go out with 0.
        String[] sent = {"cast 0 force recover", "cast 0 force heal", "cast " + game.selfId + " force powerup", "exercise", "sleep"};
        for (int i = 0; i < rows.length; i++) {
            bottom(game, "休息");
            click(game.menuDialog, rows[i]);
            // The command is the assertion message, so a failure names the row that sent nothing.
            assertTrue(sent[i], received(sent[i]));
        }
        // Two of the server's answers are checked in the log.
        assertTrue(logged("你微一凝神"));
        assertTrue(logged("这里不是睡觉的地方。"));
    }

    @Test
    public void theInboxComposesAndListsTheMailSent() throws Exception {
        open("writer");
        bottom(game, "休息");
        // the rest menu's sixth and seventh rows are on its second page
        click(game.menuDialog, "下一页");
        click(game.menuDialog, "收件箱");
        // The inbox opens as a menu titled 收件箱.
        assertEquals("收件箱", shadowOf(game.menuDialog).getTitle().toString());
        click(game.menuDialog, "写信");
        AlertDialog compose = ShadowAlertDialog.getLatestAlertDialog();
        // The compose form's first EditText takes the recipient and its second takes the text.
        ViewGroup form = (ViewGroup) shadowOf(compose).getView();
        ((EditText) form.getChildAt(0)).setText("writer");
        ((EditText) form.getChildAt(1)).setText("再见");
        compose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // writer is the player's own name, so the tell goes to selfId.
        assertTrue(received("tell " + game.selfId + " 再见"));
        bottom(game, "休息");
        click(game.menuDialog, "下一页");
        click(game.menuDialog, "收件箱");
        // Sent mail shows in the inbox marked 【已寄】 with the recipient and text.
        assertNotNull(find(game.menuDialog.getWindow().getDecorView(), "【已寄】writer：再见"));
    }

    @Test
    public void skillOverviewSelectsPagesAndEnablesTheSelectedArt() throws Exception {
        open("overview");
        // two more arts make seven, two pages of five
        GameActivity.processMessage(game, "@sk k=dodge l=1 x=0 e= q=1\t@sk k=liuyun-dodge l=1 x=0 e= q=1\t");
        bottom(game, "技能");
        click(game.menuDialog, "技能一览");
        assertTrue(game.skillDialog.isShowing());
        // the first art is selected at once
        assertTrue(game.skillInfoText.getText().toString().startsWith("基本内功  10级"));
        click(game.skillDialog, "基本刀法");
        // Index 1 is the second row of the first page.
        assertEquals(1, game.selectedSkillIndex);
        assertEquals("blade", game.selectedSkill.id);
        // 基本轻功, one of the two arts added above, is not on the first page.
        assertNull(find(game.skillListLayout, "基本轻功"));
        click(game.skillDialog, "下一页");
        assertNotNull(find(game.skillListLayout, "基本轻功"));
        assertNull(find(game.skillListLayout, "基本刀法"));
        // 下一页 on the last page wraps back to the first.
        click(game.skillDialog, "下一页");
        assertNotNull(find(game.skillListLayout, "基本刀法"));

        // The action button lists what the selected art can be enabled as.
        game.skillActionButton.performClick();
        click(game.menuDialog, "准备烈风刀法");
        assertTrue(received("enable 0 blade liefeng-blade"));
        // The selected art's description follows the server's answer to enable, which also updates
        // the sheet.
        pump(() -> "liefeng-blade".equals(game.selectedSkill.description));
        assertEquals("liefeng-blade", game.characterSheet.findArt("blade").description);
        // closing the dialog lets go of its views
        find(game.skillDialog.getWindow().getDecorView(), "X").performClick();
        // Dismissal runs through the looper, so pump waits for the dialog reference to be dropped.
        pump(() -> game.skillDialog == null);
        assertNull(game.skillDialog);
        assertNull(game.skillListLayout);
    }

    @Test
    public void artsMenuUndoesCombinesAndGoesBack() throws Exception {
        open("arts");
        bottom(game, "技能");
        click(game.menuDialog, "武学");
        click(game.menuDialog, "基本内功");
        // An art's submenu is titled with the art's name, and 返回上级 goes back to the 武学 list.
        assertEquals("基本内功", shadowOf(game.menuDialog).getTitle().toString());
        click(game.menuDialog, "返回上级");
        assertEquals("武学", shadowOf(game.menuDialog).getTitle().toString());
        click(game.menuDialog, "基本内功");
        // The row 撤销 plus the enabled art's name sends enable with none.
        click(game.menuDialog, "撤销青松内功");
        assertTrue(received("enable 0 force none"));
        // a bare-hand art enabled as another combines with it, or, once combined, undoes it
        GameActivity.processMessage(game, "@sk k=unarmed l=5 x=0 e=liefeng-blade q=0\t");
        bottom(game, "技能");
        click(game.menuDialog, "武学");
        click(game.menuDialog, "基本拳脚");
        // 组合 sends prepare with the art that 基本拳脚 is enabled as.
        click(game.menuDialog, "组合烈风刀法");
        assertTrue(received("prepare 0 liefeng-blade"));
        // With q changed from 0 to 1, the same art's menu offers 撤销空手技组合 instead of 组合.
        GameActivity.processMessage(game, "@sk k=unarmed l=5 x=0 e=liefeng-blade q=1\t");
        bottom(game, "技能");
        click(game.menuDialog, "武学");
        click(game.menuDialog, "基本拳脚");
        click(game.menuDialog, "撤销空手技组合");
        assertTrue(received("prepare 0 none"));
        assertTrue(logged("你取消了所有准备的武功。"));
        // an art nothing can be enabled as has no menu
        bottom(game, "技能");
        click(game.menuDialog, "武学");
        click(game.menuDialog, "青松内功");
        // A toast shows instead of a menu.
        assertEquals("无可准备武学", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void abandonAsksFirstAndPractiseRaisesTheArt() throws Exception {
        open("trainee");
        bottom(game, "技能");
        click(game.menuDialog, "放弃武功");
        click(game.menuDialog, "烈风刀法");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation quotes the art's name.
        assertEquals("放弃「烈风刀法」？", shadowOf(confirm).getMessage().toString());
        assertFalse(server.received.contains("abandon 0 liefeng-blade"));
        // The negative button sends nothing.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(server.received.contains("abandon 0 liefeng-blade"));
        bottom(game, "技能");
        click(game.menuDialog, "放弃武功");
        click(game.menuDialog, "烈风刀法");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(received("abandon 0 liefeng-blade"));
        // The art leaves the sheet only when the server answers the abandon.
        pump(() -> !game.characterSheet.arts.containsKey("liefeng-blade"));
        assertFalse(game.characterSheet.arts.containsKey("liefeng-blade"));

        bottom(game, "技能");
        click(game.menuDialog, "练功");
        click(game.menuDialog, "青松内功");
        assertTrue(received("practice 0 qingsong-force"));
        // The level on the sheet follows the server's answer to practice.
        pump(() -> game.characterSheet.findArt("qingsong-force").level == 6);
        assertEquals(6, game.characterSheet.findArt("qingsong-force").level);
    }

    @Test
    public void learnsFromTheMastersListAndTheRowFollows() throws Exception {
        open("pupil");
        // Two steps north reach 山洞.
        game.sendCommand("go north");
        game.sendCommand("go north");
        pump(() -> "山洞".equals(game.roomName));
        game.sendCommand("ask 5");
        // ask 5 leads to the lessons the master at id 5 teaches, and pump waits until the four of
        // them are in counters.
        pump(() -> game.counters.size() == 4);
        // The ask's popups and menu are cleared so 拜师学艺 opens on its own.
        GameActivity.dismissPopups(game);
        game.closeMenu();
        bottom(game, "技能");
        click(game.menuDialog, "拜师学艺");
        Dialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(find(game.listContainer, "学基本拳脚"));
        TextView light = find(game.listContainer, "学基本轻功");
        ViewGroup row = (ViewGroup) light.getParent();
        // Child 2 of the row holds the art's current level, 0 before learning.
        assertEquals("0", ((TextView) row.getChildAt(2)).getText().toString());
        // A click anywhere on the row sends learn with the master's id and the art key.
        row.performClick();
        assertTrue(received("learn 5 dodge"));
        pump(() -> game.characterSheet.arts.containsKey("dodge"));
        // Idling runs the posted refresh, and the row is looked up again because its views may
        // have been rebuilt.
        shadowOf(Looper.getMainLooper()).idle();
        row = (ViewGroup) find(game.listContainer, "学基本轻功").getParent();
        assertEquals("1", ((TextView) row.getChildAt(2)).getText().toString());
        // The list stays open after a lesson.
        assertTrue(list.isShowing());
    }

    @Test
    public void magicListIsPagedAndFetchesMissingNames() throws Exception {
        open("mage");
        // an art the sheet knows without its name
        GameActivity.processMessage(game, "@sk k=liuyun-dodge l=2 x=7 e= q=0\t");
        bottom(game, "技能");
        click(game.menuDialog, "法术一览");
        Dialog list = game.magicDialog;
        // A row reads name, level with 级 and points with 点, separated by two spaces.
        assertNotNull(find(list.getWindow().getDecorView(), "基本内功  10级  1点"));
        // the sixth art's row is on the second page: its name is fetched when the page shows it
        assertNull(find(list.getWindow().getDecorView(), "□"));
        click(list, "下一页");
        // Showing the page sends downloadskill for the art whose name the sheet lacks.
        assertTrue(received("downloadskill 0 liuyun-dodge"));
        // The row is redrawn with the name once the download's answer arrives.
        pump(() -> find(list.getWindow().getDecorView(), "□流云身法  2级  7点") != null);
        assertNotNull(find(list.getWindow().getDecorView(), "□流云身法  2级  7点"));
        // Page two no longer shows the first page's rows.
        assertNull(find(list.getWindow().getDecorView(), "基本内功"));
    }

    @Test
    public void castsASpecialMoveOnTheTargetWithItsRefusals() throws Exception {
        open("caster");
        // 加力 is at hand while its art is enabled, and goes on the player only
        game.selectTarget(game.selfId, "caster");
        bottom(game, "技能");
        click(game.menuDialog, "加力");
        // The cast names the player's id, the art key and the move's name.
        assertTrue(received("cast " + game.selfId + " qingsong-force 加力"));
        assertTrue(logged("你微一凝神"));
        // with no art enabled no move is at hand: the entity menu's 施法 says so
        game.sendCommand("enable 0 force none");
        // With force no longer enabled, pump waits until no move is unlocked.
        pump(() -> game.characterSheet.getUnlockedItems().isEmpty());
        game.sendCommand("go north");
        // Wait both for the room and for entity 4 to be known to the battle state.
        pump(() -> "小路".equals(game.roomName) && game.battle.getEntity(4) != null);
        GameActivity.openEntityActions(game, game.battle.getEntity(4));
        click(game.menuDialog, "施法");
        // The refusal shows in tipView rather than as a toast.
        assertEquals("无法施放", game.tipView.getText().toString());

        game.sendCommand("enable 0 blade liefeng-blade");
        pump(() -> game.characterSheet.getUnlockedItems().size() == 1);
        // With targetId 0, the move asks for an enemy and the menu is closed.
        game.targetId = 0;
        bottom(game, "技能");
        click(game.menuDialog, "烈风斩");
        assertEquals("先点选敌人", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isMenuOpen());
        // An enemy-only move on the player is refused with a toast.
        game.selectTarget(game.selfId, "caster");
        bottom(game, "技能");
        click(game.menuDialog, "烈风斩");
        assertEquals("该绝招不能对当前目标使用", ShadowToast.getTextOfLatestToast());
        // Entity 4, 山贼, is a valid target, so the cast goes out with its id.
        game.selectTarget(4, "山贼");
        bottom(game, "技能");
        click(game.menuDialog, "烈风斩");
        assertTrue(received("cast 4 liefeng-blade 烈风斩"));
        assertEquals("施展「烈风斩」", game.tipView.getText().toString());
        assertTrue(logged("你使出「烈风斩」"));

        // from the entity menu, cast on that entity (CastSkillCallback)
        server.received.clear();
        GameActivity.openEntityActions(game, game.battle.getEntity(4));
        click(game.menuDialog, "施法");
        click(game.menuDialog, "烈风斩");
        assertTrue(received("cast 4 liefeng-blade 烈风斩"));
        assertTrue(logged("对山贼施展「烈风斩」"));
    }

    @Test
    public void castArgumentsAndTargetRules() throws Exception {
        // The activity is built without a server session, since only static helpers and a click
        // listener are tested.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ItemRecord move = new ItemRecord();
        move.key = "liefeng-blade";
        move.value = "liefeng";
        move.description = "烈风斩";
        // The key and the description are joined with one space, and an empty description leaves
        // the key alone.
        assertEquals("liefeng-blade 烈风斩", GameActivity.buildCastArgs(game, move));
        move.description = "";
        assertEquals("liefeng-blade", GameActivity.buildCastArgs(game, move));
        // In these four calls the result follows the second argument: true is refused when value
        // is liefeng and required when value is self.
        assertTrue(GameActivity.canCastOn(move, false, true));
        assertFalse(GameActivity.canCastOn(move, true, true));
        move.value = "self";
        assertTrue(GameActivity.canCastOn(move, true, false));
        assertFalse(GameActivity.canCastOn(move, false, false));
        // a move with no skill can't be cast, and nothing goes out
        move.key = "";
        // An empty key gives empty arguments.
        assertEquals("", GameActivity.buildCastArgs(game, move));
        game.targetId = 9;
        // A self-only move with target 9 is refused before anything is built.
        new GameClickListener(game, move, 3).onClick(null);
        assertEquals("该绝招不能对当前目标使用", ShadowToast.getTextOfLatestToast());
        move.value = "enemy";
        new GameClickListener(game, move, 3).onClick(null);
        // An enemy move that passes the target rule still fails on its empty key.
        assertEquals("无法施放", ShadowToast.getTextOfLatestToast());
        // No cast text reached the message log in either click.
        assertEquals(-1, game.messageLog.indexOf("cast"));
    }

    @Test
    public void movesAreAtHandWhileTheirArtIsEnabledAndStatsMergeAndClamp() {
        app.game.CharacterSheet sheet = new app.game.CharacterSheet();
        sheet.updateArt("blade", 10, 0, "", true);
        sheet.updateArt("liefeng-blade", 3, 0, "", true);
        // The move 烈风斩 is registered under the art key liefeng-blade, but stays out of reach until
        // an art names that key.
        sheet.updateItem("liefeng-blade", "liefeng", "烈风斩", 20, 1, 0);
        sheet.updateItem("force", "powerup", "加力", 30, 2, 1);
        // blade is learned but enables nothing yet.
        assertTrue(sheet.getUnlockedItems().isEmpty());
        sheet.updateArt("blade", 10, 5, "liefeng-blade", true);
        // Once blade's description names liefeng-blade, one of the two registered moves is
        // unlocked.
        assertEquals(1, sheet.getUnlockedItems().size());
        // a null description keeps the enabled art; an art gone stays at hand while another names it
        sheet.updateArt("blade", 11, 6, null, true);
        assertEquals("liefeng-blade", sheet.findArt("blade").description);
        sheet.updateArt("liefeng-blade", 0, 0, "", false);
        assertEquals(1, sheet.getUnlockedItems().size());
        sheet.updateArt("blade", 11, 6, "", true);
        // An empty description clears what blade enables, and its move goes with it.
        assertTrue(sheet.getUnlockedItems().isEmpty());

        // Negative values are clamped to 0, so -4 and -1 become 0.
        sheet.applyStats("-4", "", "30", "120", "-1", "", "");
        assertEquals(0L, sheet.hp);
        assertEquals(30L, sheet.mp);
        assertEquals(0L, sheet.mpMax);
        // In an all-blank call, blanks change nothing, so hpMax stays at 120.
        sheet.applyStats("", "", "", "", "", "", "");
        assertEquals(120L, sheet.hpMax);
        String text = sheet.describe();
        // describe prints current and maximum 气血 from the clamped values.
        assertTrue(text.contains("气血：0 / 120(0)"));
        assertTrue(text.contains("声望：0\n"));
        sheet.updateArt("blade", 11, 6, "liefeng-blade", true);
        // An enabled art's row is marked (*) and points with => to the key it is enabled as.
        assertTrue(sheet.describe().contains("(*) 基本刀法      => liefeng-blade\n"));
    }
}
