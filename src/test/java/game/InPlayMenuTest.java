/*
 * Drives the in-play menus from free play, pressing keys on the canvas and reading engine fields
 * by reflection. The right soft key opens the status screen (13), whose second page buys the next
 * weapon tier. The left soft key opens the pause menu (14), with entries that resume, reach the
 * refused shop, open sound (9) and help (10), and exit after a confirmation.
 */
package game;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import unnamed.GameData;

/** J15 status and weapon, J16 pause menu. */
public class InPlayMenuTest {
    /**
     * The message id the engine is showing, or a negative value when none is shown.
     */
    private static int shown(Phone p) {
        return (Byte) Phone.get(p.engine, "queuedAction");
    }

    @Test
    public void statusShowsTheHeroAndBuysTheNextWeaponTier() {
        Phone p = Phone.playing();
        // Tier 0 with its stats recomputed, so the first purchase below starts from a known state.
        p.vars()[18] = 0;
        p.call("refreshHeroStats");
        p.press(Phone.SOFT_RIGHT);
        assertEquals(13, p.engine.screenId);
        assertEquals(0, (byte) (Byte) Phone.get(p.engine, "menuPage"));
        p.press(Phone.RIGHT);
        assertEquals(1, (byte) (Byte) Phone.get(p.engine, "menuPage"));
        List<Integer> messages = new ArrayList<Integer>();
        p.press(Phone.FIRE);
        // Without enough of resources[0], the purchase is refused with message 10 and the tier
        // stays at 0.
        p.waitFor("message 10", () -> shown(p) == 10);
        messages.add(shown(p));
        assertEquals(0, p.vars()[18]);

        // Five more than the first threshold: the purchase spends exactly the threshold, leaving
        // 5. It raises the tier to 1, sets maxHp and attack to the base stats plus trumpInfo[18]
        // and trumpInfo[19], and refills hp.
        p.engine.resources[0] = GameData.thresholds[0] + 5;
        p.press(Phone.FIRE);
        assertEquals(1, p.vars()[18]);
        assertEquals(5, p.engine.resources[0]);
        assertEquals(p.engine.playerStats[1] + GameData.trumpInfo[18], p.hero().maxHp);
        assertEquals(p.engine.playerStats[2] + GameData.trumpInfo[19], p.hero().attack);
        assertEquals(p.hero().maxHp, p.hero().hp);
        p.waitFor("message 12", () -> shown(p) == 12);
        messages.add(shown(p));

        // Fire is pressed only after the engine's cooldown field drops to 0 or below; at tier 4
        // the press gives message 11.
        p.vars()[18] = 4;
        p.waitFor("cooldown", () -> (Integer) Phone.get(p.engine, "cooldown") <= 0);
        p.press(Phone.FIRE);
        p.waitFor("message 11", () -> shown(p) == 11);
        messages.add(shown(p));
        assertEquals("[10, 12, 11]", messages.toString());
        p.press(Phone.SOFT_RIGHT);
        assertEquals(12, p.engine.screenId);
        p.stop();
    }

    @Test
    public void pauseMenuResumesLocksTheShopOpensSoundAndHelpAndExitsAfterAsking() {
        Phone p = Phone.playing();
        p.press(Phone.SOFT_LEFT);
        assertEquals(14, p.engine.screenId);
        p.press(Phone.FIRE);
        assertEquals("resume", 12, p.engine.screenId);

        p.press(Phone.SOFT_LEFT);
        // The second pause entry is the shop. It answers with message 31, and the pause menu stays
        // open.
        p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        p.waitFor("message 31", () -> shown(p) == 31);
        assertEquals(14, p.engine.screenId);

        p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        assertEquals(9, p.engine.screenId);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(14, p.engine.screenId);

        for (int i = 0; i < 3; i++) p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        assertEquals(10, p.engine.screenId);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(14, p.engine.screenId);

        // This entry asks for confirmation, setting menuHeld. The right soft key declines; FIRE
        // then the left soft key confirm, passing through screen 5 on the way to the main menu.
        p.press(Phone.LEFT);
        p.press(Phone.FIRE);
        assertTrue(p.engine.menuHeld);
        p.press(Phone.SOFT_RIGHT);
        assertFalse(p.engine.menuHeld);
        assertEquals(14, p.engine.screenId);
        p.press(Phone.FIRE);
        p.press(Phone.SOFT_LEFT);
        assertEquals(5, p.engine.screenId);
        p.waitFor("menu", () -> p.engine.screenId == 8);
        assertEquals("the menu opens on continue", 1, Phone.get(p.engine, "phase"));
        p.stop();
    }
}
