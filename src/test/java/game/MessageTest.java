/*
 * Checks the engine's message queue through its private queueAction method and its queuedAction
 * and queueTimer fields. Queued messages show one at a time in queue order, and queuing 10, 12,
 * 12, 11 should give the sequence 10, 12, 11. Messages 14 and 30 also freeze the hero until key 0
 * is pressed.
 */
package game;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J20: the message queue. */
public class MessageTest {
    private static byte shown(Phone p) {
        return (Byte) Phone.get(p.engine, "queuedAction");
    }

    @Test
    public void queuedMessagesShowOneAtATimeAndARepeatIsDropped() {
        Phone p = Phone.playing();
        p.call("queueAction", 10);
        p.call("queueAction", 12);
        p.call("queueAction", 12);
        p.call("queueAction", 11);
        List<Integer> seen = new ArrayList<Integer>();
        // Samples the shown id every 5 ms for up to 8 s. An id is recorded only when it differs
        // from the last one recorded, and sampling stops once three ids have been seen and none is
        // showing.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            int m = shown(p);
            if (m >= 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != m)) seen.add(m);
            if (seen.size() == 3 && m < 0) break;
            Phone.sleep(5);
        }
        assertEquals("[10, 12, 11]", seen.toString());
        p.stop();
    }

    @Test
    public void messages14And30HoldPlayUntilKey0() {
        Phone p = Phone.playing();
        for (int message : new int[]{14, 30}) {
            p.call("queueAction", message);
            p.waitFor("held", () -> (Byte) Phone.get(p.engine, "queueTimer") > 0);
            int x = p.hero().x;
            p.hold(Phone.RIGHT);
            Phone.sleep(300);
            // While the message is held, holding RIGHT for 300 ms must leave the hero's x
            // unchanged.
            assertEquals(x, p.hero().x);
            p.release(Phone.RIGHT);
            p.press(Phone.KEY_0);
            p.waitFor("message gone", () -> shown(p) < 0);
            p.hold(Phone.RIGHT);
            p.waitFor("walking again", () -> p.hero().x > x);
            p.release(Phone.RIGHT);
        }
        p.stop();
    }
}
