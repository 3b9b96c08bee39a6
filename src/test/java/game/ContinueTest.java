/*
 * Checks the main menu's continue entry. One test saves in the middle of stage set 1, restarts the
 * MIDlet with its record stores kept, and expects play to resume with every saved value; the other
 * starts without a save and expects message 8 instead.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** J9: continue from the save. */
public class ContinueTest {
    @Test
    public void continueResumesTheSaveAfterARestart() {
        Phone p = Phone.inStageSet1();
        p.vars()[3] = 2;
        p.hero().x = 150;
        p.hero().y = 130;
        p.hero().hp = 321;
        p.engine.playerStats[0] = 3;
        p.vars()[58] = 77;
        p.engine.resources[0] = 1234;
        // The test relies on opcode 44 with zero arguments to store the save, and it stops the
        // game so that the restart below reads the stored records.
        p.call("executeOpcode", 44, 0, 0, 0, 0);
        p.stop();

        // restart keeps the record-store files, so the menu should open with the continue card
        // already selected.
        Phone q = Phone.restart().toMenu();
        assertEquals("the menu opens on continue", 1, Phone.get(q.engine, "phase"));
        q.press(Phone.FIRE);
        q.waitFor("play", () -> q.engine.screenId == 12);
        assertEquals(1, q.vars()[29]);
        assertEquals(2, q.vars()[2]);
        assertEquals(2, q.vars()[3]);
        assertEquals(150, q.hero().x);
        assertEquals(130, q.hero().y);
        assertEquals(321, q.hero().hp);
        assertEquals(3, q.engine.playerStats[0]);
        assertEquals(77, q.vars()[58]);
        assertEquals(1234, q.engine.resources[0]);
        q.stop();
    }

    @Test
    public void continueWithoutASaveShowsMessage8() {
        Phone p = Phone.atMenu();
        p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        // RIGHT moves to the continue card (phase 1); with no stored record FIRE queues message 8
        // and stays on screen 8 rather than starting play.
        p.waitFor("message 8", () -> (Byte) Phone.get(p.engine, "queuedAction") == 8);
        assertEquals(8, p.engine.screenId);
        p.stop();
    }
}
