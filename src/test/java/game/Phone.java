package game;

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
        Headless.main(new String[]{"--propertiesjad", "src/main/manifest/MANIFEST.MF", "--appclassloader", "system", "game.GameMIDlet"});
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
        Phone p = start();
        p.waitFor("sound prompt", () -> p.engine.screenId == 6);
        p.press(SOFT_LEFT);
        p.waitFor("entrance", () -> p.engine.screenId == 7 && p.vars()[73] == 1);
        p.press(FIRE);
        p.waitFor("menu", () -> p.engine.screenId == 8);
        return p;
    }

    /** From the menu: new game, then waits for free play in room 0 after movie 0. */
    void newGame() {
        press(FIRE);
        waitFor("play", () -> engine.screenId == 12);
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

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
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
