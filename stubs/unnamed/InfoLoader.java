package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN, not the real client. The real InfoLoader reads the carrier's SMS billing details (the
 * info fields, the prompt pairs, the billing mode and its line tables); that service can't be had
 * here. This stand-in reports mode 0 with empty fields, which is enough for GameEngine to build
 * its shop texts.
 */
public final class InfoLoader {
    public InfoLoader(MIDlet midlet) {
    }

    public static String getInfoA() {
        return "";
    }

    public static String getInfoB() {
        return "";
    }

    public static String getInfoC() {
        return "";
    }

    public static String getInfoD() {
        return "";
    }

    public static String getInfoE() {
        return "";
    }

    /**
     * A (text, label) prompt pair.
     */
    public static String[] loadPair(int index) {
        return new String[]{"", ""};
    }

    public static int getMode() {
        return 0;
    }

    public static void prepare() {
    }

    public static int getCount() {
        return 0;
    }

    public String[] loadLines(int row, int code) {
        return new String[]{"", ""};
    }
}
