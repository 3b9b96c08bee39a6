/*
 * These tests follow the start of the game from the splash (screen 0) through the sound prompt
 * (screen 6) and loading to the entrance (screen 7) and the menu (screen 8). SOFT_LEFT on the
 * prompt turns sound on, and SOFT_RIGHT turns it off.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** J1: splash, sound prompt, loading, entrance, main menu. */
public class StartTest {
    @Test
    public void startShowsSplashPromptLoadingEntranceThenMenu() {
        Phone p = Phone.start();
        assertEquals(0, p.engine.screenId);
        assertEquals("http://www.publisher.example/game1", p.midlet.gameurl[0]);
        p.waitFor("sound prompt", () -> p.engine.screenId == 6);
        assertTrue(p.vars()[0] == 0);
        p.press(Phone.SOFT_LEFT);
        // Accepting sound sets volume 1 and turns music on.
        assertEquals(1, p.engine.volume);
        assertTrue((Boolean) Phone.get(p.engine, "musicOn"));
        p.waitFor("entrance", () -> p.engine.screenId == 7);
        // At the entrance both vars()[10] and vars()[9] are 13, and the role data is loaded.
        assertEquals(13, p.vars()[10]);
        assertEquals(13, p.vars()[9]);
        assertNotNull(unnamed.GameData.roleData);
        // FIRE is pressed only once vars()[73] reports the entrance ready.
        p.waitFor("entrance ready", () -> p.vars()[73] == 1);
        p.press(Phone.FIRE);
        p.waitFor("menu", () -> p.engine.screenId == 8);
        p.stop();
    }

    @Test
    public void rightSoftKeyOnThePromptTurnsSoundOff() {
        Phone p = Phone.start();
        p.waitFor("sound prompt", () -> p.engine.screenId == 6);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(0, p.engine.volume);
        assertFalse((Boolean) Phone.get(p.engine, "musicOn"));
        // Loading can finish before the poll, so either screen 1 or screen 7 passes.
        p.waitFor("loading", () -> p.engine.screenId == 1 || p.engine.screenId == 7);
        p.stop();
    }
}
