package unnamed;

/**
 * A dropped item, drawn with model 34. ItemInfo.data holds two bytes per type: the frame, and the
 * time the item lies on the ground in steps of 4 ticks.
 */
public final class Item extends Actor {
    public int itemType;
    public int value;
    private int life;

    public void init(int b) {
        shape = 34;
        frame = GameData.itemInfo[itemType * GameData.itemInfoStride];
        life = b << 2;
    }

    /**
     * An item not picked up in time goes away.
     */
    public void update() {
        if (--life < 0) {
            active = false;
            onScreen = false;
        }
    }
}
