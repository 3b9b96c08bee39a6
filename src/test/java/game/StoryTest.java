/*
 * These tests follow the story from the first movie in room 0, through the boss in room 5, into
 * stage set 1, and check the save made along the way. The first test answers each dialogue step
 * with FIRE, forces room changes by writing vars and hero position, and waits on the movie id,
 * screen and fade values. The second reads the save record back and checks that a new game now
 * asks first.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.GameData;
import unnamed.Unit;

/** J13 the story through stage set 0 into stage set 1, and J14 the save. */
public class StoryTest {
    @Test
    public void moviesTellTheStoryFromRoom0ToStageSet1() throws Exception {
        Phone p = Phone.atMenu();
        p.press(Phone.FIRE);
        p.waitFor("chapter title", () -> p.engine.screenId == 15);
        assertEquals(0, p.vars()[30]);
        p.waitFor("dialogue", () -> p.vars()[7] == 3);
        // The hero already stands at 40 when the dialogue opens, so several movie commands ran in
        // one tick.
        assertEquals("commands of one movie tick run together", 40, p.hero().x);
        assertEquals(0, p.vars()[22]);
        // Each dialogue step uses three entries of wordInfo[0], so 12 entries would make four
        // steps.
        int steps = GameData.wordInfo[0].length / 3;
        for (int i = 0; i < steps; i++) {
            assertEquals(i, p.vars()[23]);
            while (p.vars()[23] == i && p.vars()[7] == 3) p.press(Phone.FIRE);
        }
        p.waitFor("movie 0 ends", () -> p.vars()[7] == 0);
        assertEquals(1, p.flags()[1]);

        // Room 4 at x 225 with RIGHT held crosses into room 5, which starts movie 2.
        p.vars()[3] = 4;
        p.hero().x = 225;
        p.hold(Phone.RIGHT);
        p.waitFor("movie 2", () -> p.vars()[3] == 5 && p.vars()[20] == 2);
        p.release(Phone.RIGHT);
        p.waitFor("camera pan", () -> p.vars()[5] == -112);
        p.waitFor("boss dialogue", () -> p.vars()[7] == 3);
        Unit boss = p.engine.enemies[0];
        assertTrue(boss.active);
        // The boss takes slot 0 with kind group 2, and spawning is locked during its scene.
        assertEquals(2, boss.kindGroup);
        assertTrue(p.engine.spawnLocked);
        assertEquals(1, p.vars()[22]);
        p.skipDialogue();
        p.waitFor("fight", () -> p.vars()[7] == 0 && p.flags()[1] == 2);

        // With the boss at 1 hp and the hero 16 px to its left, holding FIRE finishes it and
        // starts movie 1.
        boss.hp = 1;
        p.hero().x = boss.x - 16;
        p.hero().y = boss.y;
        p.hold(Phone.FIRE);
        p.waitFor("movie 1", () -> p.vars()[20] == 1);
        p.release(Phone.FIRE);
        assertEquals(7, boss.role);
        p.waitFor("fade", () -> p.vars()[37] > 0);
        p.waitFor("story", () -> p.engine.screenId == 15 && p.vars()[30] == 1);
        assertFalse(p.engine.spawnLocked);
        p.waitFor("stage change", () -> p.engine.screenId == 3);
        assertEquals(1, p.vars()[29]);
        p.waitFor("stage set 1", () -> p.engine.screenId == 12 || p.engine.screenId == 15);
        // Stage set 1 begins at vars()[2] 2, room 0.
        assertEquals(2, p.vars()[2]);
        assertEquals(0, p.vars()[3]);
        p.waitFor("movie 6", () -> p.vars()[20] == 6);
        assertEquals("movie 6 takes the weapon tiers back", 0, p.vars()[18]);
        p.stop();
    }

    @Test
    public void movieOpcode44SavesAndNewGameThenAsks() throws Exception {
        Phone p = Phone.inStageSet1();
        RecordStore store = RecordStore.openRecordStore("WarGods", false);
        // The save has four records, and record 1 begins with the short values 2 and 0, matching
        // the stage set and room.
        assertEquals(4, store.getNumRecords());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(2, in.readShort());
        assertEquals(0, in.readShort());
        store.closeRecordStore();
        assertFalse((Boolean) Phone.get(p.engine, "firstRun"));
        p.exitToMenu();
        // With a save present, starting a new game now goes to the question screen 19.
        p.press(Phone.LEFT);
        p.press(Phone.FIRE);
        assertEquals(19, p.engine.screenId);
        p.stop();
    }
}
