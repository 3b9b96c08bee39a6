package game;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.log.Logger;

import unnamed.GameEngine;

/**
 * Starts GameMIDlet in MicroEmulator the way a phone runs it and presses the phone's keys on its
 * canvas, while the game's own loop thread ticks the engine.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_0 = 48;
    final GameMIDlet midlet;
    final GameView view;
    final GameEngine engine;

    private Phone(GameMIDlet midlet) {
        this.midlet = midlet;
        view = (GameView) get(midlet, "view");
        engine = (GameEngine) get(view, "engine");
    }

    /** What MicroEmulator reported: the URLs the MIDlet asked the device to open, and notifyDestroyed. */
    static final List<String> events = new Vector<String>();

    static {
        Message.addListener((level, title, text, t) -> events.add(text));
        Logger.addAppender(e -> events.add(e.getMessage()));
    }

    static Phone start() {
        return start(false);
    }

    /** Starts the game again, keeping the record stores of the last run. */
    static Phone restart() {
        return start(true);
    }

    private static Phone start(boolean keepRecords) {
        // A game still running from an earlier test is ended first, and its end is waited for,
        // since MicroEmulator tears down whichever MIDlet is current when a MIDlet quits.
        Object old = get(GameMIDlet.class, "instance");
        if (old != null) {
            ((GameView) get(old, "view")).stopGame();
            long end = System.currentTimeMillis() + 10000;
            while (loopRunning() && System.currentTimeMillis() < end) sleep(20);
            sleep(300);
        }
        events.clear();
        // Record stores are files, as in MicroEmulator's window; the build points user.home into target.
        File suite = new File(System.getProperty("user.home"), ".microemulator/suite-null");
        if (!keepRecords && suite.listFiles() != null) {
            for (File f : suite.listFiles()) f.delete();
        }
        Headless.main(new String[]{"--rms", "file", "--propertiesjad", "src/main/manifest/MANIFEST.MF", "--appclassloader", "system", "game.GameMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (get(GameMIDlet.class, "instance") == old || get(get(GameMIDlet.class, "instance"), "view") == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            sleep(20);
        }
        return new Phone((GameMIDlet) get(GameMIDlet.class, "instance"));
    }

    private static boolean loopRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("game.GameView") && e.getMethodName().equals("run")) return true;
            }
        }
        return false;
    }

    /** Starts the game and takes it to the main menu: sound prompt answered with key 5, fire on the entrance. */
    static Phone atMenu() {
        return start().toMenu();
    }

    Phone toMenu() {
        waitFor("sound prompt", () -> engine.screenId == 6);
        press(SOFT_LEFT);
        waitFor("entrance", () -> engine.screenId == 7 && vars()[73] == 1);
        press(FIRE);
        waitFor("menu", () -> engine.screenId == 8);
        return this;
    }

    /** A new game, in free play in room 0 once movie 0 (title and dialogue) has played. */
    static Phone playing() {
        Phone p = atMenu();
        p.press(FIRE);
        p.waitFor("dialogue", () -> p.vars()[7] == 3);
        p.skipDialogue();
        p.waitFor("free play", () -> p.vars()[7] == 0 && p.flags()[1] == 1);
        return p;
    }

    /** Fire through the dialogue boxes. */
    void skipDialogue() {
        while (vars()[7] == 3) press(FIRE);
    }

    /**
     * Plays through stage set 0 with a few shortcuts (the last room is entered from room 4, the
     * boss is left with 1 hp) and waits for free play in stage set 1 after movie 6.
     */
    static Phone inStageSet1() {
        Phone p = playing();
        p.vars()[3] = 4;
        p.hero().x = 225;
        p.hold(RIGHT);
        p.waitFor("boss dialogue", () -> p.vars()[3] == 5 && p.vars()[7] == 3);
        p.release(RIGHT);
        p.skipDialogue();
        p.waitFor("fight", () -> p.vars()[7] == 0);
        unnamed.Unit boss = p.engine.enemies[0];
        boss.hp = 1;
        p.hero().x = boss.x - 16;
        p.hero().y = boss.y;
        p.hold(FIRE);
        p.waitFor("boss death", () -> boss.hp <= 0);
        p.release(FIRE);
        p.waitFor("movie 6", () -> p.vars()[29] == 1 && p.engine.screenId == 12 && p.flags()[1] == 3);
        p.waitFor("message 14", () -> (Byte) get(p.engine, "queueTimer") > 0);
        p.press(KEY_0);
        p.waitFor("free play", () -> p.vars()[7] == 0);
        return p;
    }

    /** Puts an enemy of the given type in the first free slot, as a wave does. */
    unnamed.Unit placeEnemy(int typeId, int x, int y) {
        for (unnamed.Unit e : engine.enemies) {
            if (!e.active) {
                call("placeEnemy", typeId, 0, 2, 0, 6, x, y);
                return e;
            }
        }
        throw new AssertionError("no free slot");
    }

    /** An enemy that stands still: its AI waits out a long freeze (state 9). */
    unnamed.Unit standingEnemy(int x, int y) {
        unnamed.Unit enemy = placeEnemy(1, x, y);
        enemy.state = 9;
        enemy.timer = 1000;
        return enemy;
    }

    /** From play: the pause menu's exit, confirmed, back to the main menu. */
    void exitToMenu() {
        press(SOFT_LEFT);
        press(LEFT);
        press(FIRE);
        press(SOFT_LEFT);
        waitFor("menu", () -> engine.screenId == 8);
    }

    /** Kills an enemy placed at reach in front of the hero, which stands clear of the drops. */
    void kill(int x, int y) {
        unnamed.Unit hero = hero();
        hero.x = x - 24;
        hero.y = y;
        hero.setFacing(0);
        unnamed.Unit enemy = standingEnemy(x, y);
        enemy.hp = 1;
        hold(FIRE);
        waitFor("kill", () -> enemy.role == 7);
        release(FIRE);
        waitFor("death played", () -> !enemy.active);
        sleep(150);
    }


    void waitForEvent(String text) {
        waitFor(text, () -> events.contains(text));
    }

    void stop() {
        view.stopGame();
    }

    /** Presses a key until a tick of the game loop has taken it, then releases it. */
    void press(int key) {
        view.keyPressed(key);
        waitFor("key " + key, () -> !(Boolean) get(engine, "inputReady"));
        sleep(30);
        view.keyReleased(key);
    }

    void hold(int key) {
        view.keyPressed(key);
    }

    void release(int key) {
        view.keyReleased(key);
    }

    unnamed.Unit hero() {
        return engine.hero;
    }

    int[] vars() {
        return (int[]) get(engine, "stateVars");
    }

    short[] flags() {
        return (short[]) get(engine, "flags");
    }

    void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(10);
        }
    }

    interface Check {
        boolean ok();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of an object, or a static field when the target is a Class. */
    static Object get(Object target, String name) {
        try {
            Field f = field(target, name);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /** Calls a private method of the engine. */
    Object call(String name, Object... args) {
        for (Method m : GameEngine.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(engine, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) throw e;
            }
        }
    }
}
