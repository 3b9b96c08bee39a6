package unnamed;

/**
 * A popup over the hero: item kind (an index into GameData.itemNames), the amount shown, and the
 * ticks left while it is at the head of the popup queue.
 */
public final class FloatText {
    public int kind;
    public int amount;
    public int life;
    public int x;
    public int y;
}
