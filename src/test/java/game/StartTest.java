package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsSplashPromptLoadingEntranceThenMenu() {
        Phone p = Phone.start();
        assertEquals(0, p.engine.screenId);
        p.waitFor("sound prompt", () -> p.engine.screenId == 6);
        p.press(Phone.SOFT_LEFT);
        assertEquals(1, p.engine.volume);
        p.waitFor("entrance", () -> p.engine.screenId == 7);
        assertEquals(13, p.vars()[10]);
        p.waitFor("entrance ready", () -> p.vars()[73] == 1);
        p.press(Phone.FIRE);
        p.waitFor("menu", () -> p.engine.screenId == 8);
        p.stop();
    }
}
