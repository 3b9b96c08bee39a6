/*
 * Exercises the main menu's card row and the pages it opens, starting from Phone.atMenu. LEFT and
 * RIGHT move over cards 0 to 6 and wrap, and the menuFirst window of three shifts so the selected
 * card stays inside it. FIRE opens the card's page and the right soft key returns to screen 8. The
 * link and exit pages end the MIDlet after asking the device to open a link, which the tests read
 * from the events MicroEmulator reports.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** J2-J7: the main menu and the pages it opens. */
public class MenuTest {
    private static int phase(Phone p) {
        return (Integer) Phone.get(p.engine, "phase");
    }

    private static int window(Phone p) {
        return (Integer) Phone.get(p.engine, "menuFirst");
    }

    @Test
    public void cardsWrapWithTheThreeCardWindowAndFireOpensTheEntry() {
        Phone p = Phone.atMenu();
        // From card 0, LEFT wraps to the last card, 6, and the window starts at 4 so that cards 4
        // to 6 show.
        p.press(Phone.LEFT);
        assertEquals(6, phase(p));
        assertEquals(4, window(p));
        // RIGHT from card 6 wraps to 0, and the window goes back to 0.
        p.press(Phone.RIGHT);
        assertEquals(0, phase(p));
        assertEquals(0, window(p));
        p.press(Phone.RIGHT);
        p.press(Phone.RIGHT);
        assertEquals(0, window(p));
        // Cards 1 and 2 fit in the window 0 to 2; card 3 does not, so the window slides by one to
        // start at 1.
        p.press(Phone.RIGHT);
        assertEquals(3, phase(p));
        assertEquals(1, window(p));
        p.press(Phone.FIRE);
        assertEquals(9, p.engine.screenId);
        p.stop();
    }

    @Test
    public void soundSettingsTurnSoundOffAndOnAndGoBack() {
        Phone p = Phone.atMenu();
        for (int i = 0; i < 3; i++) p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        assertEquals(9, p.engine.screenId);
        // On the sound page LEFT sets volume 0 with music off, and RIGHT sets volume 1 with music
        // on.
        p.press(Phone.LEFT);
        assertEquals(0, p.engine.volume);
        assertFalse((Boolean) Phone.get(p.engine, "musicOn"));
        p.press(Phone.RIGHT);
        assertEquals(1, p.engine.volume);
        assertTrue((Boolean) Phone.get(p.engine, "musicOn"));
        p.press(Phone.SOFT_RIGHT);
        assertEquals(8, p.engine.screenId);
        p.stop();
    }

    @Test
    public void helpPagesWrapBothWays() {
        Phone p = Phone.atMenu();
        for (int i = 0; i < 4; i++) p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        assertEquals(10, p.engine.screenId);
        // The help pages are 0 to 2: LEFT from page 0 wraps to 2, and RIGHT from 2 wraps to 0.
        p.press(Phone.LEFT);
        assertEquals(2, Phone.get(p.engine, "menuIndex"));
        p.press(Phone.RIGHT);
        assertEquals(0, Phone.get(p.engine, "menuIndex"));
        p.press(Phone.RIGHT);
        assertEquals(1, Phone.get(p.engine, "menuIndex"));
        p.press(Phone.SOFT_RIGHT);
        assertEquals(8, p.engine.screenId);
        p.stop();
    }

    @Test
    public void aboutScrollsTheCredits() {
        Phone p = Phone.atMenu();
        for (int i = 0; i < 5; i++) p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        assertEquals(11, p.engine.screenId);
        // The credits are only checked for animating: animTick must move more than 30 past its
        // value at opening.
        int start = p.engine.animTick;
        p.waitFor("scrolling", () -> p.engine.animTick > start + 30);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(8, p.engine.screenId);
        p.stop();
    }

    @Test
    public void linkPagesTurnByThemselvesAndByKeysAndFireOpensTheLink() {
        Phone p = Phone.atMenu();
        // The right soft key at the menu opens the link pages (screen 27). They turn by
        // themselves, and RIGHT and LEFT wrap over pages 0 to 2.
        p.press(Phone.SOFT_RIGHT);
        assertEquals(27, p.engine.screenId);
        assertEquals(0, Phone.get(p.engine, "subSelection"));
        p.waitFor("page turn", () -> (Integer) Phone.get(p.engine, "subSelection") == 1);
        p.press(Phone.RIGHT);
        p.press(Phone.RIGHT);
        assertEquals(0, Phone.get(p.engine, "subSelection"));
        p.press(Phone.LEFT);
        assertEquals(2, Phone.get(p.engine, "subSelection"));
        p.press(Phone.SOFT_RIGHT);
        assertEquals(8, p.engine.screenId);
        // Reopened, DOWN moves to another link, and FIRE asks the device to open it before the
        // MIDlet is destroyed.
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.waitForEvent("MIDlet requests that the device handle the following URL: http://www.publisher.example/game2");
        p.waitForEvent("notifyDestroyed");
    }

    @Test
    public void exitPageRightSoftKeyEndsTheGame() {
        Phone p = Phone.atMenu();
        p.press(Phone.LEFT);
        p.press(Phone.FIRE);
        assertEquals(28, p.engine.screenId);
        // The exit page (screen 28) is reached from the last card. Its right soft key quits
        // without any link request, which the check on the event list confirms.
        p.press(Phone.SOFT_RIGHT);
        p.waitForEvent("notifyDestroyed");
        assertFalse(Phone.events.toString().contains("device handle"));
    }

    @Test
    public void exitPageFireOpensItsLink() {
        Phone p = Phone.atMenu();
        p.press(Phone.LEFT);
        p.press(Phone.FIRE);
        // The exit page shows the link at the index in subSelection, and the left soft key opens
        // gameurl at that index.
        int page = (Integer) Phone.get(p.engine, "subSelection");
        p.press(Phone.SOFT_LEFT);
        p.waitForEvent("MIDlet requests that the device handle the following URL: " + p.midlet.gameurl[page]);
        p.waitForEvent("notifyDestroyed");
    }

    @Test
    public void menuEntryTwoOpensTheOtherLink() {
        Phone p = Phone.atMenu();
        // Card 2 opens a link directly, with no page of its own.
        p.press(Phone.RIGHT);
        p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        p.waitForEvent("MIDlet requests that the device handle the following URL: http://www.publisher.example/center");
        p.waitForEvent("notifyDestroyed");
    }
}
