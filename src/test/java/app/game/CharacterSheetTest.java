/*
 * Drives a CharacterSheet through successive string maps and checks which fields each update sets
 * and which it leaves alone. Each test applies several maps in order, so later assertions depend
 * on state left by earlier calls.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class CharacterSheetTest {

    @Test
    public void profileNamesFromTheFirstNonEmptyKeyAndKeepsAbsentFields() {
        CharacterSheet sheet = new CharacterSheet();
        HashMap msg = new HashMap();
        msg.put("p", "");
        msg.put("N", "张三");
        msg.put("b", "12");
        msg.put("e", "-5");
        msg.put("P", "99");
        sheet.applyProfile(msg);
        assertEquals("张三", sheet.name);
        assertEquals(12, sheet.level);
        assertEquals(0L, sheet.hp); // clamped at zero
        assertEquals(13, sheet.slots); // 99 is past the 54 slots
        HashMap next = new HashMap();
        // The gold value is given in exponent form and is expected to parse as 1000.
        next.put("d", "1e3");
        next.put("P", "8");
        sheet.applyProfile(next);
        assertEquals("张三", sheet.name);
        assertEquals(12, sheet.level);
        assertEquals(1000L, sheet.gold);
        assertEquals(8, sheet.slots);
    }

    @Test
    public void actorsFromAFullListResetThoseItOmitsAndAPageKeepsThem() {
        CharacterSheet sheet = new CharacterSheet();
        HashMap full = new HashMap();
        full.put("B", "0");
        full.put("I0", "101");
        full.put("E0", "7");
        full.put("I1", "102");
        full.put("E1", "3");
        sheet.applyActors(full);
        assertEquals(7, sheet.actors.get(101L).slot);
        assertTrue(sheet.actors.get(101L).paused);

        HashMap page = new HashMap();
        // A "B" value of 1 marks a page, so actor 101, absent from this map, is expected to keep
        // slot 7.
        page.put("B", "1");
        page.put("I1", "102");
        page.put("E1", "4");
        sheet.applyActors(page);
        assertEquals(7, sheet.actors.get(101L).slot);
        assertEquals(4, sheet.actors.get(102L).slot);

        HashMap again = new HashMap();
        // With "B" back at 0 the map is a full list again, so the omitted actor 101 is expected to
        // reset to slot 0.
        again.put("B", "0");
        again.put("I0", "102");
        again.put("E0", "5");
        sheet.applyActors(again);
        assertEquals(0, sheet.actors.get(101L).slot);
        assertEquals(5, sheet.actors.get(102L).slot);
    }
}
