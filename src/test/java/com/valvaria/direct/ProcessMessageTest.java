/*
 * Feeds raw server text straight into GameActivity.processMessage and checks what the screen keeps
 * from it. Each batch is tab-separated. Plain lines go to the message log, and "@" lines carry
 * key=value fields whose "\s" escapes are turned back into spaces. A fight's id and team are
 * written to the "ccjh_combat_mem" preferences while it lasts.
 */
package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** What the other screen tests do not reach of the server's messages: values unescaped, and a fight remembered till it ends. */
public class ProcessMessageTest extends GameScreenTestCase {
    @Before
    public void open() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private void send(String text) {
        GameActivity.processMessage(game, text);
        // Idling the main looper after each batch lets work that processing posts run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textGoesToTheLogAndValuesAreUnescaped() {
        // One batch holds a coloured text line and a tell. The log keeps the colour code, but
        // recentMessage holds only the text after it.
        send("$HIR欢迎\t\n\t@chat ch=tell id=7 from=李四 text=你好\\s世界\t");
        assertTrue(game.messageLog.toString().contains("$HIR欢迎"));
        assertEquals("欢迎", game.recentMessage);
        assertTrue(game.messageLog.toString().contains("你好 世界"));
        assertEquals("7", game.lastTellTarget);
        assertEquals("李四", game.lastTellName);
    }

    @Test
    public void aFightIsRememberedTillItEnds() {
        // Entity 4 is announced before the fight line names it. The fight then leaves fight_id 4
        // and fight_team 1 in the preferences, and "end=1" ends combat and brings fight_id back to
        // 0.
        send("@e id=4 n=山贼 t= lv=3 hp=60 mhp=60 k=3 x=100 y=80 npc=1 item=0\t@fight id=4 team=1\t");
        SharedPreferences memory = game.getSharedPreferences("ccjh_combat_mem", Context.MODE_PRIVATE);
        assertEquals(4, memory.getLong("fight_id", 0));
        assertEquals(1, memory.getInt("fight_team", 0));
        send("@fight end=1\t");
        assertFalse(game.battle.isInCombat());
        assertEquals(0, memory.getLong("fight_id", 0));
    }
}
