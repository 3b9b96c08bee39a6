/*
 * These tests check the shop page, screen 23, reached from the stage set 1 gate and from the level
 * 19 cap. They step its pages with the soft keys and see every send end as failed. Each test
 * compares the engine's smsSave array with record 1 of the shop record store. The grant for a paid
 * answer is checked by calling applyUpgradeChoice(true) directly.
 */
package game;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J17: the shop, its unpaid billing stand-in, and what a paid answer grants. */
public class ShopTest {
    /**
     * The store is opened without creating it, and record 1 is read and returned after closing the
     * store.
     */
    private static byte[] stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("WarGodsSMS", false);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return bytes;
    }

    @Test
    public void theStageSet1GateShowsTextPriceAndSendFailed() throws Exception {
        Phone p = Phone.inStageSet1();
        // Room 4 at x 225 puts the hero just before the gate, so walking right opens the shop.
        p.vars()[3] = 4;
        p.hero().x = 225;
        p.hold(Phone.RIGHT);
        p.waitFor("shop gate", () -> p.engine.screenId == 23);
        p.release(Phone.RIGHT);
        assertEquals(0, p.engine.pendingAction);
        assertEquals(0, p.engine.holdTicks);
        p.press(Phone.SOFT_LEFT);
        assertEquals("price page", 1, p.engine.holdTicks);
        // The second SOFT_LEFT sends, which fails at once, leaving smsSave[0] at 0 and the record
        // equal to the array.
        p.press(Phone.SOFT_LEFT);
        assertEquals(9, p.engine.pendingAction);
        assertEquals("send failed", 2, p.engine.dialogMode);
        assertEquals(0, p.engine.smsSave[0]);
        assertArrayEquals(p.engine.smsSave, stored());
        // The first SOFT_RIGHT clears the pending action, and the second returns to play with the
        // hero moved back to x 200 in room 4.
        p.press(Phone.SOFT_RIGHT);
        assertEquals(0, p.engine.pendingAction);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(12, p.engine.screenId);
        assertEquals(4, p.vars()[3]);
        assertEquals(200, p.hero().x);
        p.stop();
    }

    @Test
    public void theLevel19CapOpensItsPageOnceAndAPaidAnswerLiftsIt() throws Exception {
        Phone p = Phone.inStageSet1();
        p.engine.playerStats[0] = 19;
        p.vars()[58] = p.vars()[59] - 1;
        // At level 19, the kill that should level up opens the shop with pending action 1 and
        // marks smsSave[10] instead of raising the level.
        p.kill(120, 120);
        assertEquals(23, p.engine.screenId);
        assertEquals(1, p.engine.pendingAction);
        assertEquals(1, p.engine.smsSave[10]);
        assertEquals(19, p.engine.playerStats[0]);
        p.press(Phone.SOFT_LEFT);
        p.press(Phone.SOFT_LEFT);
        assertEquals(2, p.engine.dialogMode);
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(12, p.engine.screenId);

        int exp = p.vars()[58];
        // A second kill at the cap keeps gaining experience but does not reopen the page.
        p.kill(120, 120);
        assertEquals("the page opens once", 12, p.engine.screenId);
        assertEquals(19, p.engine.playerStats[0]);
        assertTrue(p.vars()[58] > exp);
        p.press(Phone.SOFT_RIGHT);
        // queuedAction is read as a Byte, so it is cast before comparing with 30.
        p.waitFor("message 30", () -> (Byte) Phone.get(p.engine, "queuedAction") == 30);
        p.press(Phone.KEY_0);
        p.press(Phone.SOFT_RIGHT);

        // What a paid answer would grant, given by the test alone: the billing stand-in never pays.
        int money = p.engine.resources[0];
        // The paid answer sets smsSave[1], adds 5000 money, lifts the level to 20 and stores the
        // array again.
        p.engine.applyUpgradeChoice(true);
        assertEquals(1, p.engine.smsSave[1]);
        assertEquals(money + 5000, p.engine.resources[0]);
        assertEquals(20, p.engine.playerStats[0]);
        assertTrue(Arrays.equals(p.engine.smsSave, stored()));
        p.stop();
    }
}
