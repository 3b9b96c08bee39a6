/*
 * These tests run in stage set 1, where kills drop items on the ground and give experience. The
 * first test kills at a fixed spot over several rounds and checks the drop grid, picks up each
 * drop and accounts for money and healing. It stops once it has seen both a money drop and a heal.
 * The second pushes experience to one below the level threshold, then checks the level up, its
 * panel and the new threshold.
 */
package game;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import unnamed.FloatText;
import unnamed.Item;
import unnamed.Unit;

/** J12: drops, pick-ups and experience in stage set 1. */
public class RewardsTest {
    @Test
    public void theDeadDropOnAGridAndPickUpsPayAndHeal() {
        Phone p = Phone.inStageSet1();
        Vector items = (Vector) Phone.get(p.engine, "items");
        boolean money = false, heal = false;
        // Drop types vary, so up to 12 rounds are tried until both kinds have been seen.
        for (int round = 0; round < 12 && !(money && heal); round++) {
            // Near the bottom of the band, the drop centre is kept 15 px inside it.
            p.vars()[58] = 0;
            p.kill(120, 148);
            for (int i = 0; i < items.size(); i++) {
                Item item = (Item) items.elementAt(i);
                // Offsets are measured from the drop centre at (120, 135).
                int dx = item.x - 120, dy = item.y - 135;
                // Each drop lies on an 8 px grid at most one cell from the centre, so its offsets
                // are -8, 0 or 8.
                assertTrue(dx % 8 == 0 && Math.abs(dx) <= 8 && dy % 8 == 0 && Math.abs(dy) <= 8);
                if (i == 0) assertEquals("the first drop takes the centre", 0, dx | dy);
            }
            while (!items.isEmpty()) {
                // Away from the drops first; standing on one may pick up its neighbours too.
                p.hero().x = 20;
                Phone.sleep(150);
                // Taking a snapshot lets every drop removed by this pick-up be found, not just the
                // one stood on.
                List<Object> before = new ArrayList<Object>(items);
                Item item = (Item) before.get(0);
                int cash = p.engine.resources[0];
                // With hp set to 100, a heal shows up as hp above 100.
                p.hero().hp = 100;
                p.hero().x = item.x;
                p.hero().y = item.y;
                p.waitFor("picked up", () -> !items.contains(item));
                Phone.sleep(150);
                int paid = 0;
                boolean healed = false;
                for (Object o : before) {
                    if (!items.contains(o)) {
                        // Each type 0 drop is worth 100 money, and any other type is counted as a
                        // heal.
                        if (((Item) o).itemType == 0) paid += 100;
                        else healed = true;
                    }
                }
                assertEquals(cash + paid, p.engine.resources[0]);
                if (paid > 0) {
                    money = true;
                    boolean popup = false;
                    // A money pick-up must leave a popup of kind 0 showing 100.
                    for (Object o : (Vector) Phone.get(p.engine, "popupTexts")) {
                        popup |= ((FloatText) o).kind == 0 && ((FloatText) o).amount == 100;
                    }
                    assertTrue("money popup", popup);
                }
                if (healed) {
                    heal = true;
                    assertTrue(p.hero().hp > 100);
                }
            }
        }
        assertTrue(money && heal);
        p.stop();
    }

    @Test
    public void experienceBringsLevelUpsAndTheirPanel() {
        Phone p = Phone.inStageSet1();
        assertEquals(1, p.engine.playerStats[0]);
        // Experience is set one below the threshold held in vars()[59], so one kill levels up.
        p.vars()[58] = p.vars()[59] - 1;
        p.kill(120, 120);
        assertEquals(2, p.engine.playerStats[0]);
        assertEquals(520, p.engine.playerStats[1]);
        assertEquals(15, p.engine.playerStats[2]);
        assertEquals(1, p.engine.recentStats[0][0]);
        // The new threshold is 1040.
        assertEquals(1000 + 10 * 4, p.vars()[59]);
        p.waitFor("level-up panel", () -> p.vars()[7] == 5);
        assertEquals(p.hero().maxHp, p.hero().hp);
        p.press(Phone.FIRE);
        assertEquals(0, p.vars()[7]);
        Phone.sleep(300);
        // After FIRE closes the panel, the pause checks that it does not reopen.
        assertEquals("the panel does not come back", 0, p.vars()[7]);
        p.stop();
    }
}
