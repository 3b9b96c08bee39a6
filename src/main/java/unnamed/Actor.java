package unnamed;

/**
 * Anything that is drawn and collided: a position, a facing, the model (shape) and the frame of it
 * being shown. GameEngine.updateBody turns the frame's rectangles into the world-space body box
 * (the striking area) and hit box (the vulnerable area).
 */
public class Actor {
    public int x;
    public int y;
    /**
     * 0 faces +x, 1 faces -x.
     */
    public byte facing;
    /**
     * Model id: the row of the GameData model tables.
     */
    public int shape;
    /**
     * Frame id: row of the model's bodyRects and hitRects and entry of its spriteFrames.
     */
    public int frame;
    public boolean active;
    public boolean onScreen;
    public boolean inPlay;
    /**
     * 1 while a movie pins onScreen.
     */
    public int skipCull;
    public boolean hasBody;
    public boolean hasHitBox;
    public int bodyLeft;
    public int bodyTop;
    public int bodyRight;
    public int bodyBottom;
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    /**
     * 5 for the hero, 6 for enemies.
     */
    public int kind;
    /**
     * 2 marks a boss.
     */
    public int kindGroup;
    public int hp;
    public int maxHp;
    /**
     * Bit mask of status effects, tested by hasStatus.
     */
    public int status;
    private int[] bodyRect = new int[4];
    private int[] hitRect = new int[4];
    private int[] drawParams = new int[6];

    /**
     * The body box: left, top, right, bottom.
     */
    public int[] getBodyRect() {
        bodyRect[0] = bodyLeft;
        bodyRect[1] = bodyTop;
        bodyRect[2] = bodyRight;
        bodyRect[3] = bodyBottom;
        return bodyRect;
    }

    /**
     * The hit box: left, top, right, bottom.
     */
    public int[] getHitRect() {
        hitRect[0] = hitLeft;
        hitRect[1] = hitTop;
        hitRect[2] = hitRight;
        hitRect[3] = hitBottom;
        return hitRect;
    }

    /**
     * Model id, first and end offset of the frame's parts in spriteParts, screen x and y, and
     * facing. A frame's parts end where the next frame's begin, the last frame's at the table end.
     */
    public int[] getDrawParams(int camX, int camY) {
        short[] frames = GameData.spriteFrames[shape];
        drawParams[0] = shape;
        drawParams[1] = frames[frame];
        drawParams[2] = frame + 1 < frames.length ? frames[frame + 1] : GameData.spriteParts[shape].length;
        drawParams[3] = x + camX;
        drawParams[4] = y + camY;
        drawParams[5] = facing;
        return drawParams;
    }
}
