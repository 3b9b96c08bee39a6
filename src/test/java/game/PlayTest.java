/*
 * These tests drive the game engine through a Phone harness and check starting a new game,
 * walking, room changes, random waves, attack combos, hits and deaths. Each test builds its own
 * Phone, either at the menu or already playing, and acts through key presses and holds or by
 * writing engine fields directly. It then polls with waitFor until a condition holds, and ends
 * with stop. The count helper reports how many enemy slots are active, which the room and wave
 * tests use to see spawns.
 */
package game;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import unnamed.GameData;
import unnamed.Unit;

/** J8 new game, J10 walking and rooms, J11 fighting, and the rules they rest on. */
public class PlayTest {
    /**
     * FIRE at the menu moves to screen 2. The test waits for the step total and then for screen
     * 12, and expects room vars at 0, the hero at full hp and six enemy slots.
     */
    @Test
    public void newGameWithoutSaveLoadsTheStageAndPlays() {
        Phone p = Phone.atMenu();
        p.press(Phone.FIRE);
        assertEquals(2, p.engine.screenId);
        // The expected total is two steps plus one per resource of stage 0, so five resources
        // would mean waiting for 7.
        p.waitFor("step list total", () -> p.vars()[10] == 2 + GameData.stageResources[0].length);
        p.waitFor("play", () -> p.engine.screenId == 12);
        assertEquals(0, p.vars()[2]);
        assertEquals(0, p.vars()[3]);
        assertEquals(p.hero().maxHp, p.hero().hp);
        assertEquals(6, p.engine.enemies.length);
        p.stop();
    }

    @Test
    public void newGameOverASaveAsksAndResetsOnlyOnTheLeftSoftKey() {
        Phone p = Phone.playing();
        p.call("saveGame");
        // The level is changed after saving so that seeing it back at 1 proves the accepted new
        // game really reset the stats.
        p.engine.playerStats[0] = 7;
        p.exitToMenu();
        p.press(Phone.LEFT);
        p.press(Phone.FIRE);
        // Screen 19 is the question. SOFT_RIGHT declines back to menu screen 8, and after FIRE
        // reopens it, SOFT_LEFT accepts and leads to screen 2.
        assertEquals(19, p.engine.screenId);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(8, p.engine.screenId);
        p.press(Phone.FIRE);
        p.press(Phone.SOFT_LEFT);
        assertEquals(2, p.engine.screenId);
        p.waitFor("play", () -> p.engine.screenId == 12);
        assertEquals(1, p.engine.playerStats[0]);
        assertEquals(0, p.flags()[1]);
        p.stop();
    }

    @Test
    public void directionsWalkInsideTheBandAndTheCameraFollows() {
        Phone p = Phone.playing();
        Unit hero = p.hero();
        int x = hero.x;
        p.hold(Phone.RIGHT);
        p.waitFor("walk right", () -> hero.x > x + 20);
        p.release(Phone.RIGHT);
        assertEquals(0, hero.facing);
        // The camera is 64 minus hero.x, clamped to the range -112 to 0. For example, hero.x 100
        // gives -36, and hero.x 200 gives -136, which clamps to -112.
        p.waitFor("camera", () -> p.vars()[5] == Math.max(-112, Math.min(0, 64 - hero.x)));
        p.hold(Phone.UP);
        p.waitFor("top of the band", () -> hero.y == 88);
        // The pause with UP still held shows that y stays at 88 rather than just passing it.
        Phone.sleep(200);
        assertEquals(88, hero.y);
        p.release(Phone.UP);
        p.hold(Phone.LEFT);
        p.waitFor("walk left", () -> hero.x < x);
        p.release(Phone.LEFT);
        assertEquals(1, hero.facing);
        p.stop();
    }

    @Test
    public void theRightEdgeLeadsOnAndTheLeftEdgeBack() {
        Phone p = Phone.playing();
        Unit hero = p.hero();
        p.hold(Phone.LEFT);
        p.waitFor("left edge", () -> hero.x == 0);
        Phone.sleep(200);
        assertEquals("no room before room 0", 0, p.vars()[3]);
        p.release(Phone.LEFT);
        // Starting at x 220 puts the hero near the right edge, so the walk reaches the next room
        // quickly.
        hero.x = 220;
        p.hold(Phone.RIGHT);
        p.waitFor("room 1", () -> p.vars()[3] == 1);
        p.release(Phone.RIGHT);
        // Entering from the left places the hero at x 10, and walking back out the left side
        // places it at x 230.
        assertEquals(10, hero.x);
        p.waitFor("opening wave", () -> count(p) == 4);
        hero.x = 20;
        p.hold(Phone.LEFT);
        p.waitFor("room 0", () -> p.vars()[3] == 0);
        p.release(Phone.LEFT);
        assertEquals(230, hero.x);
        // Marking flags()[1] as 2 and jumping to room 5 makes this the last room, so the right
        // edge only stops the hero.
        p.flags()[1] = 2;
        p.vars()[3] = 5;
        hero.x = 220;
        p.hold(Phone.RIGHT);
        p.waitFor("right edge", () -> hero.x >= 235);
        Phone.sleep(200);
        assertEquals("no room after the last", 5, p.vars()[3]);
        p.stop();
    }

    @Test
    public void randomWavesComeToAClearedRoomWhileTheHeroWalks() {
        Phone p = Phone.playing();
        // The start room is cleared, so any enemy counted later comes from a random wave.
        assertEquals(0, count(p));
        // The room's chance per interval made certain, so the first interval brings the wave.
        ((short[][]) Phone.get(p.engine, "roomPushData"))[p.vars()[2]][1] = 100;
        // The hero must be walking for a wave to come, so LEFT is held until one appears.
        p.hold(Phone.LEFT);
        p.waitFor("a random wave", () -> count(p) > 0);
        p.release(Phone.LEFT);
        p.stop();
    }

    @Test
    public void fireHeldPlaysTheTiersAttackCombo() {
        Phone p = Phone.playing();
        Unit hero = p.hero();
        // The row is chosen by vars()[18], and each byte is a role the hero should take in turn
        // while FIRE is held.
        byte[] combo = ((byte[][]) Phone.get(p.engine, "enemyRouteTables"))[p.vars()[18]];
        List<Integer> roles = new ArrayList<Integer>();
        p.hold(Phone.FIRE);
        long end = System.currentTimeMillis() + 8000;
        // Role changes are sampled every 5 ms for up to 8 seconds, stopping at twice the combo
        // length so a whole combo plus the roles between its attacks are recorded.
        while (roles.size() < 2 * combo.length && System.currentTimeMillis() < end) {
            int role = hero.role;
            if (roles.isEmpty() || roles.get(roles.size() - 1) != role) roles.add(role);
            Phone.sleep(5);
        }
        p.release(Phone.FIRE);
        List<Integer> attacks = new ArrayList<Integer>();
        // Only roles 8 and up count as attacks, and the first combo.length of them must match the
        // table in order.
        for (int r : roles) if (r >= 8) attacks.add(r);
        for (int i = 0; i < combo.length; i++) assertEquals((int) combo[i], (int) attacks.get(i));
        p.stop();
    }

    @Test
    public void heroStrikesWithItsBodyAndTakesBlowsOnItsHitBox() {
        Phone p = Phone.playing();
        Unit hero = p.hero();
        Unit enemy = p.standingEnemy(hero.x + 14, hero.y);
        p.waitFor("enemy ready", () -> enemy.role == 0);
        int hp = enemy.hp;
        p.hold(Phone.FIRE);
        p.waitFor("enemy hit", () -> enemy.hp < hp);
        p.release(Phone.FIRE);
        // Several blows may land while FIRE is held, so the loss only has to be a multiple of one
        // blow; with damage 12, a loss of 24 passes.
        assertEquals(0, (hp - enemy.hp) % hero.damage());
        p.waitFor("hit reaction", () -> enemy.role == 3 || enemy.role == 6 || enemy.role == 19);
        // The enemy is refilled so it survives to strike back.
        enemy.hp = enemy.maxHp;
        p.waitFor("hero idle", () -> hero.role == 0);
        int heroHp = hero.hp;
        // Setting state 10 on the enemy leads to its blow on the idle hero.
        enemy.state = 10;
        p.waitFor("hero hit", () -> hero.hp < heroHp);
        // The blow is enemy.attack times attackInfo[8] over 10, using integer division; attack 30
        // with attackInfo[8] at 12 gives 36.
        assertEquals(enemy.attack * GameData.attackInfo[8] / 10, heroHp - hero.hp);
        p.waitFor("hero reaction", () -> hero.role == 3);
        p.stop();
    }

    @Test
    public void enemiesChaseAndAttack() {
        Phone p = Phone.playing();
        Unit hero = p.hero();
        // The enemy of kind 1 is placed 100 px right of the hero, so it must close in before
        // attacking.
        Unit enemy = p.placeEnemy(1, hero.x + 100, hero.y);
        int hp = hero.hp;
        p.waitFor("chase", () -> Math.abs(enemy.x - hero.x) < 30);
        p.waitFor("attack", () -> hero.hp < hp);
        p.stop();
    }

    @Test
    public void theDeadPlayTheirDeathAndLeaveTheirSlot() {
        Phone p = Phone.playing();
        Unit hero = p.hero();
        Unit enemy = p.standingEnemy(hero.x + 14, hero.y);
        enemy.hp = 1;
        p.hold(Phone.FIRE);
        p.waitFor("dying", () -> enemy.role == 7);
        p.release(Phone.FIRE);
        // The slot stays active while the death role 7 plays and is freed only afterwards.
        assertTrue(enemy.active);
        p.waitFor("gone", () -> !enemy.active);
        assertFalse("handled once", enemy.justDied);
        // The pause leaves time for any late reward to appear before checking that none came.
        Phone.sleep(200);
        assertEquals("no experience in stage set 0", 0, p.vars()[58]);
        assertTrue("no drops in stage set 0", ((java.util.Vector) Phone.get(p.engine, "items")).isEmpty());
        p.stop();
    }

    @Test
    public void theHerosDeathStartsMovie29AndReturnsToTheMenu() {
        Phone p = Phone.playing();
        Unit hero = p.hero();
        hero.hp = 0;
        p.waitFor("dying", () -> hero.role == 7);
        p.waitFor("movie 29", () -> p.vars()[20] == 29);
        assertFalse(hero.active);
        p.waitFor("story", () -> p.engine.screenId == 15);
        p.waitFor("menu", () -> p.engine.screenId == 8);
        // After the death movie the engine is back at the menu with phase 1.
        assertEquals(1, Phone.get(p.engine, "phase"));
        p.stop();
    }

    /**
     * The count is the number of active enemy slots.
     */
    private static int count(Phone p) {
        int n = 0;
        for (Unit e : p.engine.enemies) if (e.active) n++;
        return n;
    }
}
