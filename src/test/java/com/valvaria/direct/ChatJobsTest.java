/*
 * Tests GameActivity's chat input, channels, whispers, mail, NPC talk and message boxes against
 * the test server. Where a conversation needs another player, a second client speaks over a raw
 * socket. Helpers type into the input, pick channel rows, read the second client's socket, and
 * list what the server received after a given point, so a test can show that nothing else went
 * out. Tests that need no server build the activity directly and feed it records through
 * processMessage.
 */
package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Chat, whispers, mail, NPC talk and message boxes, from the screen against the stand-in game server. */
public class ChatJobsTest extends GameScreenTestCase {
    /**
     * The second client's socket. It is null unless a test logs in the second player, and it is
     * closed after each test.
     */
    private Socket other;

    /** Ready, as for TradeJobsTest, once the bag is in too. */
    @Override
    boolean ready() {
        return super.ready() && game.characterSheet.actors.size() > 0;
    }

    @After
    public void stop() throws IOException {
        if (other != null) other.close();
    }

    /** A second player "bob" on a socket of its own, logged in once the stand-in has his login. */
    private void bob() throws Exception {
        // Connects on loopback to the same port the test server listens on.
        other = new Socket("127.0.0.1", server.getPort());
        say("login 127.0.0.1 WG3.0 pw bob");
        // Blocks until the server has logged the login, so later tells find the player.
        received("login 127.0.0.1 WG3.0 pw bob");
    }

    private void say(String command) throws IOException {
        // Each command is GBK text followed by a newline and a tab.
        other.getOutputStream().write((command + "\n\t").getBytes(Charset.forName("GBK")));
    }

    /** What the stand-in received after its first n commands, up to a look sent now; downloads left out. */
    private java.util.List<String> sentSince(int n) throws InterruptedException {
        // look serves as a marker: once it appears at or after index n, everything sent before it
        // has arrived.
        game.sendCommand("look");
        pump(() -> server.received.lastIndexOf("look") >= n);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String c : server.received.subList(n, server.received.size())) if (!c.startsWith("download")) out.add(c);
        return out;
    }

    /** Reads what bob is sent until the text comes, and says whether it did. */
    private boolean bobHears(String text) throws IOException {
        // The 5-second read timeout makes a missing text fail with SocketTimeoutException instead
        // of hanging the test.
        other.setSoTimeout(5000);
        java.io.ByteArrayOutputStream heard = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The whole buffer is decoded each round, so a text or GBK character split across reads
        // still matches.
        while (!new String(heard.toByteArray(), Charset.forName("GBK")).contains(text)) {
            int n = other.getInputStream().read(buf);
            // A read of -1 means the server closed the socket before the text came.
            if (n < 0) return false;
            heard.write(buf, 0, n);
        }
        return true;
    }

    /** A line typed into the input, sent with the keyboard's send key. */
    private void type(String text) {
        game.chatInput.setText(text);
        // The send action goes through the input's editor-action path, and idling runs what it
        // posts.
        game.chatInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void channel(String row) {
        find(game.inputPanel, "频道").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row may be on the menu's second page.
        if (find(game.menuDialog.getWindow().getDecorView(), row) == null) click(game.menuDialog, "下一页");
        click(game.menuDialog, row);
    }

    @Test
    public void channelsCarryTheInputTuneTurnsOneAndCommandGoesBackToCommands() throws Exception {
        open("talker");
        channel("闲聊");
        // The hint names the chosen channel.
        assertEquals("闲聊", game.chatInput.getHint().toString());
        type("大家好");
        assertTrue(received("chat 大家好"));
        assertTrue(logged("【chat】talker：$NOR大家好"));
        // The input is cleared after sending.
        assertEquals("", game.chatInput.getText().toString());
        channel("开关频道 chat");
        assertTrue(received("tune 0 chat"));
        assertTrue(logged("你关闭了 chat 频道。"));
        channel("命令");
        type("look");
        assertTrue(received("look"));
        // In command mode the text goes out bare, never with the chat prefix.
        for (String c : server.received) assertFalse(c, c.equals("chat look"));
    }

    @Test
    public void chatHidesAndShowsTheInputRow() throws Exception {
        open("hider");
        bottom(game, "聊天");
        // The first press hides the input row, and the second shows it again without giving focus.
        assertEquals(View.GONE, game.inputPanel.getVisibility());
        bottom(game, "聊天");
        assertEquals(View.VISIBLE, game.inputPanel.getVisibility());
        assertFalse(game.chatInput.isFocused());
    }

    @Test
    public void whisperFromThePlayerListGoesToThatPlayer() throws Exception {
        open("whisperer");
        bob();
        type("who");
        // who opens the player list as infoDialog.
        pump(() -> game.infoDialog != null && game.infoDialog.isShowing());
        long bobId = game.findPlayerId("bob");
        assertTrue(bobId > 0);
        ListView list = (ListView) shadowOf((AlertDialog) game.infoDialog).getView();
        // A player's position in playerIds is its row in the list.
        list.performItemClick(null, game.playerIds.indexOf(bobId), 0);
        AlertDialog row = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[在]广场无人岛 bob", shadowOf(row).getTitle().toString());
        // Item 0 of the player's menu starts a whisper, which closes the list and switches to the
        // tell channel.
        shadowOf(row).clickOnItem(0);
        until(() -> !game.infoDialog.isShowing());
        assertFalse(game.infoDialog.isShowing());
        assertEquals("tell", game.channelName);
        // The hint carries the row title of the chosen player.
        assertEquals("密语 [在]广场无人岛 bob", game.chatInput.getHint().toString());
        type("你好");
        assertTrue(received("tell " + bobId + " 你好"));
        assertTrue(logged("你告诉bob：你好"));
    }

    @Test
    public void replyRefuseAndListenFollowTheLastTell() throws Exception {
        open("listener");
        bob();
        say("tell listener 在吗");
        assertTrue(logged("【tell】bob：$NOR在吗"));
        // An incoming tell leaves the sender's id in lastTellTarget, which replies and refusals
        // use.
        String bobId = game.lastTellTarget;
        channel("回复 bob");
        assertEquals("密语 bob", game.chatInput.getHint().toString());
        type("在");
        assertTrue(received("tell " + bobId + " 在"));
        channel("拒听 bob");
        assertTrue(received("refuse " + bobId));
        say("tell listener 还在吗");
        // After refuse, the server answers the sender instead of delivering the tell.
        assertTrue(bobHears("listener不想听你说话。"));
        channel("接听所有人");
        assertTrue(received("accept 0"));
        say("tell listener 第三句");
        assertTrue(logged("第三句"));
        // The refused tell never reached the log.
        assertFalse(game.messageLog.toString().contains("还在吗"));
        channel("拒听所有人");
        assertTrue(received("refuse 0"));
    }

    /** The compose dialog of 休息's 写信: a name and a text, then 寄出. */
    private void compose(String name, String text) {
        find(game.bottomBar, "休息").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(game.menuDialog, "下一页");
        click(game.menuDialog, "写信");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(d).getView();
        ((EditText) form.getChildAt(0)).setText(name);
        ((EditText) form.getChildAt(1)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's dismissal waits on the looper, so the next step starts only once it is
        // gone.
        until(() -> !d.isShowing());
    }

    /**
     * A dialog's button and dismissal reach their listeners as messages, behind the window's next
     * frame: the clock moves on until the condition holds, a bounded while.
     */
    private static void until(java.util.function.BooleanSupplier done) {
        // At most 100 steps of 20 ms, so at most 2 seconds of looper time.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void mailToAnUnknownNameIsLookedUpThenSentLoggedAndKept() throws Exception {
        open("mailer");
        pump(() -> game.bottomBar.getChildCount() > 0);
        bob();
        // With the socket closed the player is offline, so the server stores the mail.
        other.close();
        compose("bob", "你好");
        // An unknown recipient is looked up first with addfriend.
        assertEquals("正在查找 bob …", ShadowToast.getTextOfLatestToast());
        assertTrue(logged("查询收件人：bob"));
        assertTrue(received("addfriend 0 bob"));
        // The lookup's answer supplies the id, and the tell then goes out to it.
        pump(() -> game.findPlayerId("bob") > 0);
        long bobId = game.findPlayerId("bob");
        assertTrue(received("tell " + bobId + " 你好"));
        assertTrue(logged("> 寄信 bob"));
        assertEquals("【已寄】bob：你好", game.mailLog.get(0));
        assertTrue(logged("bob现在不在线上，信已经替你存了起来。"));
        // the lookup's answer sent the mail: it opens no player list
        assertNull(game.infoDialog);

        // a known name goes at once; the mail log keeps its newest 40
        while (game.mailLog.size() < 40) game.mailLog.add("旧");
        compose("bob", "再见");
        assertTrue(received("tell " + bobId + " 再见"));
        // The 41st entry pushes out the oldest, keeping 40 entries with the newest at index 0.
        assertEquals(40, game.mailLog.size());
        assertEquals("【已寄】bob：再见", game.mailLog.get(0));
        // The known name needed no second lookup.
        assertEquals(1, server.received.stream().filter(c -> c.startsWith("addfriend")).count());

        // no recipient: only the toast; no text: nothing at all
        int sent = server.received.size();
        compose("", "无人");
        assertEquals("请填写收件人", ShadowToast.getTextOfLatestToast());
        compose("bob", "");
        // Only the marker look arrived, so neither compose sent anything.
        assertEquals("[look]", sentSince(sent).toString());
    }

    @Test
    public void talkOptionsAreSentAndItsEndClosesTheTalk() throws Exception {
        open("asker");
        walkTo("east", "客栈", 3);
        game.submitInput("ask 3");
        pump(() -> game.isMenuOpen());
        // The talk menu is titled with the NPC's line.
        assertEquals("店小二笑道：客官是打尖还是住店？", shadowOf(game.menuDialog).getTitle().toString());
        click(game.menuDialog, "打听消息");
        assertTrue(received("talk 3 消息"));
        // The talk command is echoed in the log with a leading >.
        assertTrue(game.messageLog.toString().contains("> talk 3 消息"));
        pump(() -> game.isMenuOpen());
        assertTrue(logged("店小二压低声音"));
        int sent = server.received.size();
        click(game.menuDialog, "没什么好说的了");
        assertFalse(game.isMenuOpen());
        // The ending reply closes the menu and empties talkQueue.
        assertTrue(game.talkQueue.isEmpty());
        // The ending reply sends nothing to the server.
        assertEquals("[look]", sentSince(sent).toString());
    }

    @Test
    public void talkShowsFiveRepliesAPageAndTurnsBackToTheFirst() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        StringBuilder talk = new StringBuilder("@talk npc=5 text=想学什么？");
        // Builds seven replies: o holds a reply's text and b its command, with spaces in the
        // commands written as \s.
        for (int i = 0; i < 7; i++) talk.append(" o").append(i).append("=学").append(i).append(" b").append(i).append("=learn\\s5\\sa").append(i);
        GameActivity.processMessage(game, talk + "\t");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(game.menuDialog.getWindow().getDecorView(), "学4"));
        // A page holds five replies, 学0 to 学4.
        assertNull(find(game.menuDialog.getWindow().getDecorView(), "学5"));
        click(game.menuDialog, "下一页");
        assertNotNull(find(game.menuDialog.getWindow().getDecorView(), "学6"));
        assertNull(find(game.menuDialog.getWindow().getDecorView(), "学0"));
        click(game.menuDialog, "下一页");
        // 下一页 on the last page wraps back to the first.
        assertNotNull(find(game.menuDialog.getWindow().getDecorView(), "学0"));
        // the lessons the replies teach are what 拜师学艺 lists
        assertEquals(7, game.counters.size());
        assertEquals(5, game.lessonTeacher);
    }

    @Test
    public void messageBoxesQueueOneByOneInOrderAndWaitForAnOpenMenu() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // An open menu keeps the message boxes waiting.
        game.showMenu("菜单", new String[]{"一"}, null, false);
        GameActivity.processMessage(game, "@msg from=甲 text=第一封\t@msg from=乙 text=$RED第二封\t");
        shadowOf(Looper.getMainLooper()).idle();
        // No box is shown while the menu is open.
        assertNull(game.currentDialog);
        game.closeMenu();
        until(() -> game.currentDialog != null);
        AlertDialog box = (AlertDialog) game.currentDialog;
        assertEquals("甲", shadowOf(box).getTitle().toString());
        assertEquals("第一封", shadowOf(box).getMessage().toString());
        // Pressing OK on one box brings up the next, in arrival order.
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog first = box;
        until(() -> game.currentDialog != first);
        box = (AlertDialog) game.currentDialog;
        assertEquals("乙", shadowOf(box).getTitle().toString());
        // The $RED code is stripped from the shown text.
        assertEquals("第二封", shadowOf(box).getMessage().toString());
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !game.messageQueueActive);
        assertFalse(game.messageQueueActive);
        // After the last box, the queue is empty and inactive.
        assertTrue(game.queuedMessages.isEmpty());
        // the inbox: 写信, then the mail newest first
        GameActivity.openMailPanel(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(game.menuDialog.getWindow().getDecorView(), "乙：第二封"));
        // Each box is kept in mailLog as sender：text, newest first.
        assertEquals("乙：第二封", game.mailLog.get(0));
        assertEquals("甲：第一封", game.mailLog.get(1));
    }
}
