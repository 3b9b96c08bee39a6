package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class the MIDP host runs. The link addresses are application properties of the jar
 * (Game-URL-1 to Game-URL-3 and QQ-URL), so no address is written here.
 */
public final class GameMIDlet extends MIDlet {
    private static GameMIDlet instance;
    private GameView view;
    /**
     * Links of the three link pages and the exit page, by page index.
     */
    public String[] gameurl;
    public String qqurl;

    protected void startApp() {
        // A resumed MIDlet keeps its canvas and loop; only the first start creates them.
        if (view == null) {
            instance = this;
            gameurl = new String[]{getAppProperty("Game-URL-1"), getAppProperty("Game-URL-2"), getAppProperty("Game-URL-3")};
            qqurl = getAppProperty("QQ-URL");
            view = new GameView(this);
        }
        Display.getDisplay(this).setCurrent(view);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Called from the loop thread once the game loop has stopped.
     */
    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
