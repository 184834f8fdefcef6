import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The battle round rules of BattleScreen over its six Slots: which units fight, the opponent's moves queued until
 * the round opens, the reserve strike's slot, the round's result taken once and only after the player's own move.
 */
public class BattleTest {

    @Test
    public void round() throws Exception {
        Phone.boot();
        BattleScreen b = BattleScreen.getInstance();
        Slot[] slots = (Slot[]) Phone.field(b, "slots");
        int[][] units = {{1, 20}, {3, 16}, {0, 0}, {2, 26}, {5, 0}, {6, 20}}; // type 1..6, hit points (0: none left)
        for (int i = 0; i < 6; i++) {
            // All slots share the same remaining stats; only type and hit points differ.
            b.setSlotData(i, units[i][0], units[i][1], 30, 6, 3, 1);
        }
        b.reset(); // opens the round
        // Slots 0 to 2 are own and 3 to 5 the enemy's; slot 2 (type 0) and slot 4 (0 hit points)
        // stay out, leaving two a side.
        assertEquals("own units in the round", 2, Phone.field(b, "leftCount"));
        assertEquals(2, Phone.field(b, "rightCount"));
        assertFalse(slots[4].isAttacking());
        b.setRolls(new int[] {1, 0, 2, 4, 5}); // the opponent's moves
        assertSame(slots[0], slots[3].opponent);
        assertSame(slots[1], slots[5].opponent);
        // A slot out of the round gets no opponent.
        assertEquals(null, slots[4].opponent);
        assertSame("rank 5 is own slot 1", slots[1], Phone.field(b, "secondarySlot"));
        assertEquals(4, Phone.field(b, "reserveType"));
        int[] result = {5, 6, 0, 7, 0, 8};
        b.onRollResult(result);
        // committed is still false, so the result is ignored.
        assertEquals("no result before the player's own move", 20, slots[0].health);
        b.committed = true;
        b.onRollResult(result);
        assertEquals(5, slots[0].health);
        assertEquals(8, slots[5].health);
        assertEquals(1, b.phase);
        b.onRollResult(new int[] {1, 1, 1, 1, 1, 1});
        // A second result in the same round changes nothing.
        assertEquals("one result a round", 5, slots[0].health);
        // Moves arriving before reset are only flagged; the round's first update applies them.
        b.setRolls(new int[] {0, 0, 1, 1, 1}); // moves before the next round opens: kept for it
        assertTrue(b.dealPending);
        b.reset();
        b.update(); // the round's first frame takes them
        assertFalse(b.dealPending);
        assertSame(slots[0], slots[5].opponent);
        assertSame("rank 1 is enemy slot 3", slots[3], Phone.field(b, "secondarySlot"));
        b.setPhase(6);
    }

    @Test
    public void walkToOpponent() throws Exception {
        Phone.boot();
        Slot unit = new Slot(0, 0, 146), enemy = new Slot(5, 128, 0);
        unit.setStats(1, 20, 5, 5, 20, 3);
        enemy.setStats(3, 20, 5, 5, 20, 3);
        unit.opponent = enemy;
        // The unit starts at y 146 and stops 32 px below the enemy at y 0, so it walks 114 px up
        // and 128 px across.
        unit.setState(2); // 114 px up to 32 px below the enemy, 128 px across
        for (int i = 0; i < 200 && unit.state == 2; i++) {
            MainCanvas.frameCounter = 0; // a frame that moves
            unit.update();
        }
        assertEquals("at the enemy", 3, unit.state);
        // The final x may be up to 2 px off the enemy's.
        assertEquals(128, unit.posX, 2);
    }
}
