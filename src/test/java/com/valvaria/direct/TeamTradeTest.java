/*
 * Runs team and trade flows with two players on the test server: the screen's GameActivity and a
 * peer made of a plain socket. A daemon thread appends everything the peer receives, decoded as
 * GBK, to heard, which find searches by regex. say writes the peer's commands as GBK ending in
 * "\n\t". ask has the peer send a command, waits for the screen's confirmDialog, checks its title
 * and text and clicks a button. The tests then check what the screen sent and logged, and what the
 * peer heard back.
 */
package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import app.game.ActorState;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The team and trade panels and the server's questions (@ask) they lead to, with a second player beside the screen. */
public class TeamTradeTest extends GameScreenTestCase {
    /**
     * The server's traffic is GBK in both directions.
     */
    private static final Charset GBK = Charset.forName("GBK");
    private Socket peer;
    /**
     * A StringBuffer, because the reader thread appends to it while the test thread reads it.
     */
    private final StringBuffer heard = new StringBuffer();
    /**
     * Taken from the peer's login reply and used to look up its entity on the screen.
     */
    private long peerId;

    @Override
    boolean ready() {
        // Waits for the bag items as well, since the trade test looks them up by name.
        return super.ready() && game.characterSheet.actors.size() > 0;
    }

    @After
    public void closePeer() throws Exception {
        // Closing the socket also ends the reader thread's blocked read, whose exception is
        // ignored.
        if (peer != null) peer.close();
    }

    /** The second player: a plain socket speaking the protocol, logged in where the screen's player stands. */
    private void peer(String name) throws Exception {
        peer = new Socket("127.0.0.1", server.getPort());
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[8192];
            try (InputStream in = peer.getInputStream()) {
                // The loop stops when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) heard.append(new String(buf, 0, n, GBK));
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        say("login 127.0.0.1 WG3.0 pw " + name);
        // The login reply carries the peer's id, which is read out right after.
        pump(() -> heard.indexOf("@login ok=1") >= 0);
        peerId = Long.parseLong(find("@login ok=1 id=(\\d+)"));
        // Waits until the screen knows the peer's entity, so that tests can pick it as a target.
        pump(() -> game.battle.getEntity(peerId) != null);
    }

    private void say(String command) throws Exception {
        OutputStream out = peer.getOutputStream();
        out.write((command + "\n\t").getBytes(GBK));
        out.flush();
    }

    private String find(String regex) {
        Matcher m = Pattern.compile(regex).matcher(heard);
        return m.find() ? m.group(1) : null;
    }

    /** The question the peer's command puts to the screen, shown as a box; it is answered with the button. */
    private void ask(String command, String title, String text, int button) throws Exception {
        // Cleared first, so pump waits for the new question and not a box left from before.
        game.confirmDialog = null;
        say(command);
        pump(() -> game.confirmDialog != null);
        AlertDialog d = game.confirmDialog;
        assertTrue(d.isShowing());
        assertEquals(title, shadowOf(d).getTitle().toString());
        assertEquals(text, shadowOf(d).getMessage().toString());
        d.getButton(button).performClick();
        // 50 ms lets the button's reply go out before the caller checks what was received.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private long bagItem(String name) {
        for (ActorState item : game.characterSheet.actors.values()) if (name.equals(item.text)) return item.id;
        // Gives 0 when no bag item has that name.
        return 0;
    }

    @Test
    public void aTeamInviteIsDeclinedThenAcceptedAndTheTeamPanelListsLeavesAndInvites() throws Exception {
        open("leader");
        peer("mate");
        ask("team invite " + game.selfId, "组队", "mate邀请你加入队伍。", AlertDialog.BUTTON_NEGATIVE);
        // Replies name the question's id: the first invite is id 1, answered no.
        assertTrue(received("no 1"));
        assertTrue(logged("你拒绝了mate的组队邀请。"));
        ask("team invite " + game.selfId, "组队", "mate邀请你加入队伍。", AlertDialog.BUTTON_POSITIVE);
        // The second invite is id 2, answered yes.
        assertTrue(received("yes 2"));
        assertTrue(logged("你加入了mate的队伍。"));

        // with no one picked the panel has no invite row
        bottom(game, "组队");
        assertEquals("队伍", SettingsJobsTest.menuTitle(game));
        assertNull(find(game.menuDialog.getWindow().getDecorView(), "邀请"));
        click(game.menuDialog, "队伍成员");
        assertTrue(received("team"));
        assertTrue(logged("你的队伍：mate(" + peerId + ")、leader(" + game.selfId + ")"));
        bottom(game, "组队");
        click(game.menuDialog, "离开队伍");
        assertTrue(received("team leave"));
        assertTrue(logged("你离开了队伍。"));

        // Opening the peer's actions picks it as the target. Closing the menu keeps the pick, so
        // the team panel then offers 邀请mate.
        GameActivity.openEntityActions(game, game.battle.getEntity(peerId));
        game.closeMenu();
        bottom(game, "组队");
        click(game.menuDialog, "邀请mate");
        assertTrue(received("team invite " + peerId));
        // The peer receives the invite as an @ask with id 3.
        pump(() -> heard.indexOf("@ask id=3 t=组队 text=leader邀请你加入队伍。") >= 0);
        assertTrue(heard.indexOf("@ask id=3 t=组队 text=leader邀请你加入队伍。") >= 0);
    }

    @Test
    public void aTradeOfferIsDeclinedThenAcceptedAndTheTradePanelOffersTheItemPickedToTheTarget() throws Exception {
        open("taker");
        peer("giver");
        // The peer's item id for 金创药 comes from the listing it heard at login.
        String drug = find("@it id=(\\d+) n=金创药");
        ask("trade " + game.selfId + " " + drug, "交易", "giver想把 3 个金创药交给你。", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(received("no 1"));
        assertTrue(logged("你拒绝了giver的交易。"));
        ask("trade " + game.selfId + " " + drug, "交易", "giver想把 3 个金创药交给你。", AlertDialog.BUTTON_POSITIVE);
        assertTrue(received("yes 2"));
        assertTrue(logged("giver给你 3 个金创药。"));
        // Three given on top of the three already held makes 6.
        pump(() -> game.characterSheet.actors.get(bagItem("金创药")).count == 6);
        assertEquals(6, game.characterSheet.actors.get(bagItem("金创药")).count);

        // the panel needs someone to trade with
        bottom(game, "交易");
        // With no target picked, 交易 shows only a toast and opens no menu.
        assertEquals("先点选交易对象", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isMenuOpen());
        GameActivity.openEntityActions(game, game.battle.getEntity(peerId));
        game.closeMenu();
        bottom(game, "交易");
        assertEquals("交易：giver", SettingsJobsTest.menuTitle(game));
        // Picking a bag row in the trade menu offers that item's whole stack to the target.
        click(game.menuDialog, "干粮 x2");
        assertTrue(received("trade " + peerId + " " + bagItem("干粮")));
        // The peer hears the question text with "\s" standing for each space.
        pump(() -> heard.indexOf("text=taker想把\\s2\\s个干粮交给你。") >= 0);
        assertTrue(heard.indexOf("@ask id=3 t=交易 text=taker想把\\s2\\s个干粮交给你。") >= 0);
    }
}
