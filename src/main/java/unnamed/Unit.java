package unnamed;

/**
 * The hero and the enemy slots. The engine asks for an animation through animState; animate plays
 * the animation (role) step by step from the model's tables: spriteOffsets holds each animation's
 * first step and step count in spriteSequences, whose entries are frame ids. GameData.actionTable
 * gives each animation's kind: 0 free (loops, any request replaces it), 1 action (plays once), 2
 * reaction (plays once and interrupts actions), 3 death (plays once, then the unit leaves its slot).
 */
public final class Unit extends Actor {
    /**
     * The animation asked for. A request for anything but a free animation is used up when it
     * starts.
     */
    public byte animState;
    /**
     * 0 +x, 1 -x, 2 -y, 3 +y.
     */
    public int moveDir;
    public byte state;
    public int timer;
    public int aiIndex;
    public int routeStep;
    public int waitTicks;
    public int attack;
    public int expValue;
    public boolean powered;
    public boolean hurt;
    /**
     * [0] guards the one-time death handling.
     */
    public boolean[] initDone = new boolean[1];
    public int loopCount;
    public int maxCount;
    /**
     * The animation playing.
     */
    public int role;
    /**
     * The step of the playing animation.
     */
    public int attackId;
    /**
     * Position in the hero's attack combo; each finished attack moves it on.
     */
    public int routeIndex;
    public int typeId;
    public int nameIndex;
    public boolean justDied;
    /**
     * True while an animation other than a free one plays, so the AI does not pick a new state.
     */
    public boolean isWaiting;
    public int location;
    private int step;
    /**
     * 0 keeps the body from striking until the next animation starts.
     */
    private int hitType = 1;
    private static int[] noBox = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};

    /**
     * Empties the slot's play state; type, model and stats stay.
     */
    public void clear() {
        active = false;
        onScreen = false;
        skipCull = 0;
        animState = 0;
        state = 0;
        timer = 0;
        routeStep = 0;
        waitTicks = 0;
        routeIndex = 0;
        powered = false;
        hurt = false;
        initDone[0] = false;
        loopCount = 0;
        justDied = false;
        isWaiting = false;
        status = 0;
        role = 0;
        step = 0;
        hitType = 1;
    }

    /**
     * Places a unit of typeId, whose Role.data row gives shape, kindGroup, nameIndex, aiIndex and
     * maxCount. It faces facing, starts with animation firstAnim and carries the status bits.
     */
    public void spawn(int typeId, int facing, int firstAnim, int status, int kind, int x, int y) {
        clear();
        byte[] row = GameData.roleData[typeId];
        this.typeId = typeId;
        shape = row[0];
        kindGroup = row[1];
        nameIndex = row[2];
        aiIndex = row[3];
        maxCount = row[4];
        this.facing = (byte) facing;
        this.status = status;
        this.kind = kind;
        this.x = x;
        this.y = y;
        active = true;
        onScreen = true;
        start(firstAnim);
    }

    /**
     * A scripted enemy of typeId standing at (x, y).
     */
    public void setup(int typeId, int x, int y) {
        spawn(typeId, 0, 0, 0, 6, x, y);
        state = 1;
    }

    public void setMove(int dir, int facing, int anim) {
        moveDir = dir;
        setFacing(facing);
        animState = (byte) anim;
    }

    /**
     * One tick: a request that may replace the playing animation starts it; otherwise the
     * animation steps on, unless the collision pause is on. Walking moves by the type's move.data
     * speeds, and an animation's moveR.data row pushes the unit forward per step.
     */
    public void animate(int collisionPause) {
        if (!active) {
            return;
        }
        int now = GameData.actionTable[role];
        int want = GameData.actionTable[animState];
        // Asking for a free animation while free ends the combo.
        if (want == 0 && now == 0) {
            routeIndex = 0;
        }
        if (animState != role && (now == 0 || want >= 2 && want >= now)) {
            start(animState);
            if (want != 0) {
                animState = 0;
            }
        } else if (collisionPause <= 0 && ++step >= GameData.spriteOffsets[shape][(role << 1) + 1]) {
            if (now == 3) {
                justDied = true;
                active = false;
                return;
            }
            if (now == 0) {
                step = 0;
            } else {
                if (role >= 8) {
                    routeIndex++;
                }
                start(0);
            }
        }
        if (collisionPause <= 0) {
            if (role == 1) {
                switch (moveDir) {
                    case 0:
                        x += GameData.moveData[typeId << 1];
                        break;
                    case 1:
                        x -= GameData.moveData[typeId << 1];
                        break;
                    case 2:
                        y -= GameData.moveData[(typeId << 1) + 1];
                        break;
                    case 3:
                        y += GameData.moveData[(typeId << 1) + 1];
                        break;
                }
            }
            byte[] push = GameData.moveRanges[role];
            if (step < push.length) {
                x += facing == 0 ? push[step] : -push[step];
            }
        }
        refreshBox();
    }

    /**
     * Forces animation n now, unless the unit is dying.
     */
    public void setAnimFrame(int n) {
        if (GameData.actionTable[role] != 3) {
            start(n);
        }
    }

    /**
     * Forces animation c now, also out of a death: a script's pose or a boss's next life.
     */
    public void setAnim(int c) {
        start(c);
    }

    public void setHitType(int c) {
        hitType = c;
    }

    /**
     * Turning waits until an action or a death has played.
     */
    public void setFacing(int f) {
        if (GameData.actionTable[role] != 1 && GameData.actionTable[role] != 3) {
            facing = (byte) f;
        }
    }

    /**
     * The hp this unit takes from whom it strikes: attack scaled by atkInfo.data's tenths for the
     * playing animation.
     */
    public int damage() {
        return attack * GameData.attackInfo[role] / 10;
    }

    public void updateStats() {
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    /**
     * Takes the frame, and so the boxes, from the playing animation's step.
     */
    public void refreshBox() {
        frame = GameData.spriteSequences[shape][GameData.spriteOffsets[shape][role << 1] + step];
        attackId = step;
        isWaiting = GameData.actionTable[role] != 0;
    }

    /**
     * Stops a walk.
     */
    public void halt() {
        animState = 0;
        if (role == 1) {
            start(0);
        }
    }

    public boolean hasStatus(int i) {
        return (status & 1 << i) != 0;
    }

    public int[] getBodyRect() {
        if (hitType == 0) {
            return noBox;
        }
        return super.getBodyRect();
    }

    private void start(int n) {
        role = n;
        step = 0;
        hitType = 1;
        hurt = false;
        refreshBox();
    }
}
