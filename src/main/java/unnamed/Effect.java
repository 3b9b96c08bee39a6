package unnamed;

/**
 * A flash effect: its frame picks the flash, and colorAt gives white inside its body box and black
 * elsewhere.
 */
public final class Effect extends Actor {
    public void init(int a) {
        frame = a;
    }

    public int colorAt(int px, int py) {
        if (hasBody && px >= bodyLeft && px < bodyRight && py >= bodyTop && py < bodyBottom) {
            return 16777215;
        }
        return 0;
    }
}
