package com.valvaria.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.game.ActorState;
import app.game.ItemLabels;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Each kind of server message reaching the part of the screen that uses it. */
public class ProcessMessageTest extends GameScreenTestCase {
    private GameActivity a;

    @Before
    public void open() {
        a = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private void send(String text) {
        GameActivity.processMessage(a, text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textGoesToTheLogAndValuesAreUnescaped() {
        send("$HIR欢迎\t\n\t@chat ch=tell id=7 from=李四 text=你好\\s世界\t");
        assertTrue(a.messageLog.toString().contains("$HIR欢迎"));
        assertEquals("欢迎", a.recentMessage);
        assertTrue(a.messageLog.toString().contains("你好 世界"));
        assertEquals("7", a.lastTellTarget);
        assertEquals("李四", a.lastTellName);
    }

    @Test
    public void loginProfileStatsStatusAndBagFillTheSheet() {
        send("@login ok=1 id=1001 name=张三\t@p b=5 d=100\t@hp e=80 g=2 f=30 i=120 h=60 j=1 k=1\t"
                + "@st m=1 p=0 o=0 d=0 w=0 f=0 t=打坐中\t@it id=9 n=金创药 c=3 x=1 w=0 h=0\t@eq B=0 I0=9 E0=2\t");
        assertEquals(1001, a.selfId);
        assertEquals("张三", a.characterSheet.name);
        assertEquals(5, a.characterSheet.level);
        assertEquals(100, a.characterSheet.gold);
        assertEquals(80, a.characterSheet.hp);
        assertEquals(120, a.characterSheet.hpMax);
        assertTrue(a.characterSheet.meditating);
        ActorState item = (ActorState) a.characterSheet.actors.get(9L);
        assertEquals("金创药", item.text);
        assertEquals(3, item.level);
        assertEquals(2, item.baseY);
        send("@itd id=9\t");
        assertNull(a.characterSheet.actors.get(9L));
    }

    @Test
    public void skillsAndSpecialMovesFillTheSheet() {
        send("@sk k=blade l=10 x=5 e=liefeng q=1\t@skn k=blade n=刀法 lk=0 kw=\t@pf a=blade t=foe n=烈风斩 c=20 i=1 f=0\t");
        assertNotNull(a.characterSheet.findArt("blade"));
        assertEquals(1, a.characterSheet.combos.size());
        send("@sk k=blade l=0\t");
        assertNull(a.characterSheet.arts.get("blade"));
    }

    @Test
    public void aRoomSetsItsExitsAndPeopleAndAFightRunsOnIt() {
        send("@room n=广场 m= e= x0=east c0=客栈 d0=east\t@e id=4 n=山贼 t= lv=3 hp=60 mhp=60 k=3 x=100 y=80 npc=1 item=0\t");
        assertEquals("广场", a.roomName);
        ItemLabels exit = a.exitState.get(0);
        assertEquals("east", exit.direction);
        assertEquals("客栈", exit.comment);
        assertEquals("山贼", a.battle.getEntity(4).name);
        send("@fight id=4 team=1\t");
        assertTrue(a.battle.isInCombat());
        assertEquals(4, a.targetId);
        assertEquals(4, a.getSharedPreferences("ccjh_combat_mem", Context.MODE_PRIVATE).getLong("fight_id", 0));
        send("@dmg id=4 v=-1\t@fight end=1\t@ed id=4\t");
        assertFalse(a.battle.isInCombat());
        assertNull(a.battle.getEntity(4));
    }

    @Test
    public void playersShopTalkAndMailReachTheirLists() {
        send("@who id0=12 n0=王五 t0= a0=无人岛 pl0=广场\t");
        assertEquals(12, a.findPlayerId("王五"));
        send("@shop npc=3 page=0 hire=0 id0=501 n0=包子 pr0=5 st0=9\t");
        assertEquals(3, a.shopNpcId);
        assertEquals("包子", a.shopItems.get(0).name);
        assertTrue(a.listDialog.isShowing());
        a.listDialog.dismiss();
        send("@talk npc=3 text=客官好 o0=打听消息 b0=talk\\s3\\s消息\t");
        assertTrue(a.isMenuOpen());
        a.closeMenu();
        send("@msg from=王五 text=明天见\t");
        assertEquals("王五：明天见", a.mailLog.get(0));
        assertTrue(a.messageQueueActive);
    }
}
