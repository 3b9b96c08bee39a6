/*
 * Runs the game's per-frame logic and holds all of its changing state. tick() handles at most one
 * pending key per press by switching on screenId. Unless a blocking message is showing, it then
 * runs the current screen's timed work and the message queue, passes the shared stateVars array to
 * the GameView renderer, and updates MIDI playback. render() picks the draw call for the same
 * screenId. Loading and unloading are spread over frames, with stateVars[9] as the step cursor and
 * stateVars[10] as the total. Progress lives in parallel arrays (stateVars, flags, resources,
 * playerStats, smsSave) that movie opcodes change and the record-store methods save and restore,
 * and every screen change goes through changeScreen.
 */
package unnamed;

import game.GameMIDlet;
import game.GameView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameEngine {
    /**
     * Set by upgrade item 4 together with idleTimer = 0. While it is true, contact and grab damage
     * to the hero is skipped. tick clears it once idleTimer passes 200, so it lasts about 200
     * ticks.
     */
    private boolean invulnerable = false;
    /**
     * Confirm presses counted on shop pages 0 to 4 of screen 23. The back key first counts it down
     * and only leaves the page once it is back at 0.
     */
    public int holdTicks = 0;
    /**
     * With a limit of 1 an item needs two presses of key 5. The first raises holdTicks from 0 to
     * 1; the second finds it equal to the limit, sends, and resets it to 0.
     */
    private int holdLimit = 1;
    public int animTick = 0;
    /**
     * FIFO of FloatText popups drawn on screen 12. addFloatingText appends, and tick ages only the
     * head, removing it once its life drops below 0.
     */
    private Vector popupTexts = new Vector();
    private FloatText currentPopup;
    private GameView renderer;
    /**
     * Shared 77-slot state array passed whole to the renderer on every updated tick, so each index
     * means the same thing in both classes. Indices used here include: [2]/[3] stage and room,
     * [5]/[6] camera offsets, [7] play mode (0 free play, 1 movie, 3 dialogue, 4/5 pauses ended by
     * a key), [8] previous mode, [9]/[10] step cursor and total, [18] upgrade tier, and [29] the
     * stage set used in /data/diff paths.
     */
    private int[] stateVars;
    private Player midiPlayer;
    /**
     * Track currently loaded in midiPlayer, or -1 after stopMusic; updateMusic compares it with
     * requestedTrack.
     */
    private int currentTrack;
    /**
     * Track the current screen wants. A negative value stops music, 99 keeps whatever is playing,
     * and any other value that differs from currentTrack is loaded on the next updateMusic.
     */
    private int requestedTrack;
    private boolean musicOn;
    /**
     * In practice 0 to 2; playMidi sets the player level to volume * 40, so 1 gives 40 and 2 gives
     * 80.
     */
    public int volume;
    private VolumeControl volumeControl;
    /**
     * Last key code from keyPressed. clearPendingAction sets it to -1 when that same key is
     * released, and free play treats -1 as nothing held.
     */
    private int pendingKey;
    private boolean keyPending;
    /**
     * Cleared as soon as tick consumes a press, so a held key is handled once until keyPressed
     * sets it again.
     */
    private boolean inputReady;
    /**
     * Selects the input branch and the timed branch of tick as well as the draw call in render; it
     * is changed only through changeScreen.
     */
    public int screenId;
    private int subSelection;
    public int scrollX;
    private InfoLoader infoLoader;
    private String[] infoStrings;
    private String[] promptA;
    private String[] promptB;
    private String gameCode;
    /**
     * Per-screen track numbers read by changeScreen for screens up to 25, except 12 and 15, which
     * it handles itself.
     */
    private byte[] listData;
    /**
     * Indexed by destination screen. Holds the screen that was showing when that destination was
     * entered with a non-negative second argument; the back keys return there.
     */
    private int[] lastScreens;
    private SmsSender smsSender;
    /**
     * Result state of the last shop send. nextStage sets 1; applyUpgradeChoice sets 3 on success
     * and 2 otherwise. Page 9 of screen 23 reads it to decide where the back key goes.
     */
    public byte dialogMode;
    /**
     * 17 persisted bytes kept in their own record store. [0] and [1] are markers tested before
     * some features, [5] to [9] count successful rounds for items 0 to 4, [10] records that the
     * level-19 prompt was shown, and [16] sums upgradeCost of completed items.
     */
    public byte[] smsSave;
    /**
     * Page of screen 23 to draw and handle, -1 when none has been chosen.
     */
    public int pendingAction;
    /**
     * Page that a cancelled shop item returns to when autoReturn is set.
     */
    private int returnAction;
    /**
     * Item 0 to 4 currently being bought. It indexes menuLabels, menuTexts, upgradeMax,
     * upgradeCost and smsSave[5 + item].
     */
    public int selectedItem;
    private boolean autoReturn;
    /**
     * Successful rounds needed per item: item 3 needs two, every other item one.
     */
    public byte[] upgradeMax;
    public byte[] upgradeCost;
    /**
     * Cursor on screen 8 (0 to 6) and screen 14 (0 to 4). loadGame also sets it to 0 or 1, so the
     * chapter menu opens on the matching entry.
     */
    private int phase;
    /**
     * Camera behaviour used by updateCamera. 0 follows the hero; 1 pans towards cameraLimit and
     * then holds in mode 4; 2 pans back to cameraTarget and returns to 0; 3 follows an enemy slot;
     * 5 keeps a fixed world x centred.
     */
    private byte cameraMode;
    private byte followEnemy;
    private byte followSlot;
    /**
     * Camera x offset to pan back to in mode 2. While following the hero it is kept equal to the
     * live offset, so a pan can return to it.
     */
    private int cameraTarget;
    /**
     * Pan destination for mode 1, or the world x held at the centre in mode 5.
     */
    private int cameraLimit;
    /**
     * Fixed at 128 by the constructor, which makes halfWidth and halfHeight 64.
     */
    public int screenWidth;
    public int screenHeight;
    public int halfWidth;
    public int halfHeight;
    private short scrollMinX;
    private short scrollMinY;
    /**
     * World size that the view scrolls over (240 by 160 after resetLevel). Camera offsets are
     * clamped to screen size minus this, which gives x in -112..0 and y in -32..0.
     */
    private short viewportWidth;
    private short viewportHeight;
    /**
     * Walkable band set by resetLevel: x 0..240 and y 88..150. clampToBounds, random spawns and
     * drop positions all use it.
     */
    private short playAreaTop;
    private short playAreaLeft;
    private short playAreaRight;
    private short playAreaBottom;
    /**
     * True while a unit with kindGroup 2 is in play (set by addEnemy) or after opcode 49. It is
     * cleared when such units finish dying, or by opcode 47.
     */
    public boolean spawnLocked;
    public Unit hero;
    private short defaultCoins;
    /**
     * Six reusable enemy slots, allocated by the first resetLevel and only cleared after that.
     * placeEnemy refills inactive slots.
     */
    public Unit[] enemies;
    private Item currentItem;
    private Effect paletteEntry;
    private Vector items;
    /**
     * Indexed by facing: facing 0 steps +1 in x and facing 1 steps -1.
     */
    private static byte[] facingOffsets = {1, -1};
    private RecordStore recordStore;
    /**
     * These stream and reader fields are shared by every loader and record-store method, so only
     * one load or save can be in progress at a time.
     */
    private InputStream resourceStream;
    private ByteArrayInputStream byteInput;
    private DataInputStream dataInput;
    private ByteArrayOutputStream byteOutput;
    private DataOutputStream dataOutput;
    private boolean firstRun;
    /**
     * 20 persisted shorts. [0] mirrors the stage set; [1] is the progress value that stage
     * triggers, boss deaths and menu checks compare against; [5] is a bit mask of reachable map
     * nodes. Movie opcodes 16, 24 and 52 set others.
     */
    private short[] flags;
    /**
     * 11 persisted ints. [0] is the amount spent on upgrades and travel and raised by item
     * pickups.
     */
    public int[] resources;
    /**
     * Persisted: [0] level, [1] base max hp, [2] base attack, and [3] and [4] the hero's hp and
     * stateVars[47] captured at save time.
     */
    public int[] playerStats;
    private Random random;
    /**
     * Message currently shown (drawn by render), -1 when none. It stays until cooldownLevel passes
     * queueDelay.
     */
    private byte queuedAction;
    /**
     * Positive while a blocking message is up. tick then ignores every key except 12 and skips all
     * timed updates.
     */
    private byte queueTimer;
    /**
     * Ticks the current message has been shown. Setting it to queueDelay ends the message on the
     * next update.
     */
    public byte cooldownLevel;
    private byte queueDelay;
    /**
     * Nine pending message ids, -1 for empty, consumed from the front by updateActionQueue.
     */
    private byte[] actionQueue;
    /**
     * Per model, pairs whose even entries are sprite ids loaded and unloaded together with that
     * model's data.
     */
    private byte[][] imageData;
    private byte toggle;
    private boolean tutorialDone;
    private boolean loadingDone;
    private boolean paused;
    private String[] levelCodesA;
    private String[] levelCodesB;
    private int infoMode;
    private String[][] infoTable;
    private String[] menuLabels;
    private String[] menuTexts;
    private int buttonMask;
    private int idleTimer;
    private int loadingTip;
    public short[] cameraOffsets;
    private int lastDiff;
    /**
     * Step list of the current stage from GameData.stageResources. loadStageScript walks it
     * forward and runEndScript and runScriptSub walk it to unload.
     */
    private short[] script;
    /**
     * Ticks counted towards the current room's spawn interval; reset whenever random spawning is
     * not allowed.
     */
    private short spawnTimer;
    /**
     * Index of the next unrun command in the current movie, counted in commands of six shorts.
     */
    private int scriptStep;
    /**
     * Per movie id, commands of six shorts: start tick, opcode, and four arguments, with unused
     * arguments zero.
     */
    private short[][] movieFrames;
    /**
     * Ten entries per enemy typeId, indexed by role - 8. Each entry is compared with 0 or 1 to
     * decide whether a unit in roles 8 to 17 keeps its animation instead of showing a hit
     * reaction.
     */
    private byte[] attackLevels;
    /**
     * Per upgrade tier stateVars[18], the hero animation states picked by hero.routeIndex while
     * key 4 is held.
     */
    private byte[][] enemyRouteTables;
    /**
     * Per stage, four shorts per room: spawn interval in ticks, percent chance, minimum count and
     * count range.
     */
    private short[][] roomPushData;
    /**
     * Per AI script, pairs of (tick threshold, state) walked by updateEnemyAI.
     */
    private short[][] enemyAiData;
    /**
     * Rows of four-short groups read by steerEnemy: max x distance, max y distance, percent
     * chance, and new state.
     */
    private short[][] enemyRangeData;
    /**
     * Counts down once per play tick. Reaching 0 starts movie bossEvent unless stateVars[65] is
     * set; -1 means idle.
     */
    private int bossTimer;
    private int bossEvent;
    private int roomOffset;
    /**
     * Reaction values indexed by lookupAttackType. enemyHitStates gives the enemy's state when the
     * hero hits it; heroHitAnims gives the hero's animation when an enemy hits.
     */
    private byte[] enemyHitStates;
    private byte[] heroHitAnims;
    /**
     * Toggled by keys 13 and 14 in free play. While it is set, every hero hit also takes 80000 hp
     * off the enemy.
     */
    private boolean stuck;
    private boolean hitThisFrame;
    /**
     * Set to 1 after the first hit on an unhurt hero. The same tick turns it into a one-tick
     * collision pause (stateVars[39] = 1) and sets it back to -1.
     */
    private int flashTimer;
    /**
     * Actors to draw this tick, ordered by ascending y so that lower actors are drawn later.
     */
    private Vector drawList;
    private int drawCount;
    private int hitIndex;
    /**
     * Columns per model row in attackTable; role columns past the last one reuse it.
     */
    private static byte attackRowLength = 8;
    private static byte[] attackTable = null;
    public boolean endingShown;
    public boolean menuHeld;
    public int menuRow;
    private byte menuPage;
    private byte menuCursorA;
    private byte menuCursorB;
    public byte shopSlot;
    public byte shopPage;
    /**
     * Cursor within the item lists of shop pages 10 and 11; reset to 0 when leaving or choosing.
     */
    public int shopIndex;
    private int tickerA;
    private int tickerB;
    private int speedLevel;
    private int counterM;
    private int counterN;
    private int counterO;
    private int counterP;
    private int cooldown;
    private int menuIndex;
    /**
     * Highest menuIndex on screen 10; the cursor wraps between 0 and this value.
     */
    public int menuLimit;
    /**
     * Visible three-row window of the screen-8 menu, passed to drawChapterSelect. pauseFirst and
     * pauseLast are the four-row window of screen 14.
     */
    private int menuFirst;
    private int menuLast;
    private int pauseFirst;
    private int pauseLast;
    /**
     * Camera shake step, chosen by the parity of the remaining shake count, so it alternates
     * between -4 and +4.
     */
    private int[] scrollStep;
    /**
     * Column 0 holds level, base hp and base attack as they were just before the latest level-up.
     */
    public int[][] recentStats;

    /**
     * Sets defaults and builds fresh progress, then sizes the per-model tables and loads the
     * persisted message state and menu text. The final calls must stay in this order because
     * buildMenuLabels reads what loadMenuData filled in.
     */
    public GameEngine(GameView canvas, GameMIDlet midlet) {
        currentTrack = -1;
        requestedTrack = -1;
        musicOn = true;
        volume = 2;
        pendingKey = 0;
        keyPending = false;
        inputReady = true;
        screenId = 0;
        subSelection = 0;
        scrollX = 0;
        infoStrings = new String[]{"", "", "", "", "", ""};
        promptA = new String[]{"", ""};
        promptB = new String[]{"", ""};
        gameCode = "069";
        listData = null;
        lastScreens = new int[35];
        dialogMode = 0;
        smsSave = null;
        pendingAction = -1;
        returnAction = -1;
        selectedItem = -1;
        autoReturn = false;
        upgradeMax = new byte[]{1, 1, 1, 2, 1};
        upgradeCost = new byte[]{2, 2, 2, 4, 2};
        phase = 0;
        cameraMode = 0;
        scrollMinX = 0;
        scrollMinY = 0;
        viewportWidth = 0;
        viewportHeight = 0;
        playAreaTop = 0;
        playAreaLeft = 0;
        playAreaRight = 0;
        playAreaBottom = 0;
        defaultCoins = 1000;
        paletteEntry = new Effect();
        items = new Vector();
        resourceStream = null;
        byteInput = null;
        dataInput = null;
        byteOutput = null;
        dataOutput = null;
        random = new Random();
        queuedAction = -1;
        queueTimer = 0;
        cooldownLevel = 0;
        queueDelay = 18;
        actionQueue = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        toggle = 0;
        tutorialDone = false;
        loadingDone = false;
        paused = false;
        levelCodesA = new String[]{"01", "11", "06", "06", "02"};
        levelCodesB = new String[]{"01", "02", "03", "04", "05"};
        infoMode = -1;
        menuLabels = new String[5];
        menuTexts = new String[5];
        buttonMask = 0;
        idleTimer = 0;
        cameraOffsets = new short[]{8, 9, 8, 9, 10, 10};
        lastDiff = 0;
        script = null;
        spawnTimer = 0;
        scriptStep = 0;
        enemyRouteTables = new byte[][]{{10, 8, 10, 12}, {10, 8, 10, 12}, {10, 10, 9, 11}, {10, 10, 9, 13},
                {10, 10, 9, 13}};
        bossTimer = -1;
        bossEvent = 7;
        roomOffset = 0;
        enemyHitStates = new byte[]{20, 21, 20, 20, 20, 25};
        heroHitAnims = new byte[]{3, 6, 4, 5, 18, 19};
        stuck = false;
        hitThisFrame = false;
        flashTimer = -1;
        drawList = new Vector();
        drawCount = 0;
        hitIndex = 0;
        endingShown = false;
        menuHeld = false;
        menuRow = 0;
        menuPage = 0;
        menuCursorA = 0;
        menuCursorB = 0;
        shopSlot = 0;
        shopPage = 0;
        shopIndex = 0;
        tickerA = 0;
        tickerB = 0;
        speedLevel = 1;
        counterM = 0;
        counterN = 0;
        counterO = 0;
        counterP = 0;
        cooldown = 0;
        menuIndex = 0;
        menuLimit = 2;
        menuFirst = 0;
        menuLast = 2;
        pauseFirst = 0;
        pauseLast = 3;
        scrollStep = new int[]{4, -4};
        recentStats = new int[3][2];
        screenId = 0;
        renderer = canvas;
        // resetState below allocates a new stateVars anyway. hero is still null at this point, so
        // the refreshHeroStats call inside it returns at once.
        stateVars = new int[77];
        stateVars[18] = 0;
        firstRun = true;
        resetState();
        // Screen size is fixed here rather than read from the canvas. halfWidth and halfHeight
        // become 64 and drive camera centring.
        screenWidth = 128;
        screenHeight = 128;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        // The help scroller on screen 27 starts at the right edge and moves left.
        scrollX = screenWidth;
        // One slot per model id. loadLevelData fills slot i from the model file, and updateBody
        // reads these tables by actor.shape.
        GameData.bodyRects = new short[GameData.modelCount][];
        GameData.hitRects = new short[GameData.modelCount][];
        GameData.spriteParts = new short[GameData.modelCount][];
        GameData.spriteFrames = new short[GameData.modelCount][];
        GameData.spriteOffsets = new short[GameData.modelCount][];
        GameData.spriteSequences = new short[GameData.modelCount][];
        try {
            smsSender = new SmsSender(this);
            smsSender.open("sms://");
            // The 17-zero default is written as record 1 the first time; later runs get the stored
            // bytes instead.
            smsSave = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            smsSave = loadSmsRecord(smsSave);
        } catch (ClassNotFoundException classnotfoundexception) {
            // SMS support is not available on this device
        }
        // Music track per screen, used by changeScreen.
        listData = loadByteList("/data/mlist.data");
        GameData.tips = loadTextLines("/data/tips.utf");
        // InfoLoader has to exist before loadMenuData. buildMenuLabels then needs the infoMode,
        // promptA/promptB and infoTable values that loadMenuData sets.
        infoLoader = new InfoLoader(midlet);
        loadMenuData();
        buildMenuLabels();
    }

    /**
     * Pulls five info strings and two (text, label) prompt pairs from InfoLoader. Mode 0 only
     * prepares the loader; mode 1 also reads a table of line arrays. Any other mode leaves
     * infoTable null, and buildMenuLabels then fills nothing.
     */
    private void loadMenuData()
    {
        infoStrings[0] = InfoLoader.getInfoA();
        infoStrings[1] = InfoLoader.getInfoB();
        infoStrings[2] = InfoLoader.getInfoC();
        infoStrings[3] = InfoLoader.getInfoD();
        infoStrings[4] = InfoLoader.getInfoE();
        promptA = InfoLoader.loadPair(1);
        promptB = InfoLoader.loadPair(2);
        infoMode = InfoLoader.getMode();
        if(infoMode == 0)
        {
            InfoLoader.prepare();
            return;
        }
        if(infoMode == 1)
        {
            InfoLoader.prepare();
            // One row per entry, loaded as loadLines(i + 1, 58). buildMenuLabels reads columns 0
            // and 1 of rows 0 to 3, so at least four rows are needed.
            infoTable = new String[InfoLoader.getCount()][];
            for(int i = 0; i < InfoLoader.getCount(); i++)
                infoTable[i] = infoLoader.loadLines(i + 1, 58);

        }
    }

    /**
     * Fills the five menuLabels/menuTexts pairs that nextStage hands to smsSender.send for shop
     * items 0 to 4.
     */
    private void buildMenuLabels()
    {
        if(infoMode == 0)
        {
            for(int i = 0; i < 5; i++)
            {
                if(i == 5)
                {
                    menuLabels[i] = promptA[1];
                    menuTexts[i] = (new StringBuffer()).append(promptA[0]).append(" 58 ").append(gameCode).append(" Z600 ").append(infoStrings[0]).append(" ").append(infoStrings[1]).append(" ").append(infoStrings[2]).append(" ").append(infoStrings[3]).append(" ").append(infoStrings[4]).append(" ").append(levelCodesA[i]).append(" ").append(levelCodesB[i]).append(" Z600").toString();
                } else
                {
                    menuLabels[i] = promptB[1];
                    // The text is the prompt text, fixed fields, the five info strings and the
                    // entry's code pair, all space separated. For entry 1 it ends in " 11 02
                    // Z600".
                    menuTexts[i] = (new StringBuffer()).append(promptB[0]).append(" 58 ").append(gameCode).append(" Z600 ").append(infoStrings[0]).append(" ").append(infoStrings[1]).append(" ").append(infoStrings[2]).append(" ").append(infoStrings[3]).append(" ").append(infoStrings[4]).append(" ").append(levelCodesA[i]).append(" ").append(levelCodesB[i]).append(" Z600").toString();
                }
            }

            return;
        }
        if(infoMode == 1)
        {
            for(int j = 0; j < 5; j++)
            {
                // Entries 0 to 4 take rows 0, 1, 3, 3 and 2, so entries 2 and 3 share row 3.
                // Column 0 becomes the text and column 1 the label.
                String as[] = {
                    infoTable[0][0], infoTable[1][0], infoTable[3][0], infoTable[3][0], infoTable[2][0]
                };
                String as1[] = {
                    infoTable[0][1], infoTable[1][1], infoTable[3][1], infoTable[3][1], infoTable[2][1]
                };
                menuLabels[j] = as1[j];
                menuTexts[j] = as[j];
            }

        }
    }

    /**
     * Starts progress from scratch: level 1 with 500 base hp and 10 attack, upgrade tiers at 4,
     * and no resources or flags. refreshHeroStats applies this only when a hero already exists.
     */
    private void resetState()
    {
        flags = new short[20];
        // flags[2] starts at -1 rather than 0.
        flags[2] = -1;
        resources = new int[11];
        playerStats = new int[6];
        stateVars = new int[77];
        // A total of 100 gives the loading view a denominator until a step list sets the real one.
        stateVars[10] = 100;
        playerStats[0] = 1;
        playerStats[1] = 500;
        playerStats[2] = 10;
        playerStats[3] = 0;
        playerStats[4] = 1000;
        playerStats[5] = 0;
        stateVars[18] = 4;
        stateVars[44] = 4;
        stateVars[46] = 4;
        stateVars[2] = 0;
        stateVars[3] = 0;
        // Room transitions and stage triggers treat rooms.length - 1, i.e. 5, as the last room
        // index.
        GameData.rooms = new short[6][9];
        refreshHeroStats();
    }

    /**
     * Turns the shape's per-frame offset rectangles into world-space body and hit boxes, mirrored
     * for facing 1. It then refreshes the visibility and play-area flags, unless scripting has
     * pinned them.
     */
    private void updateBody(Actor a)
    {
        if(!a.active)
            return;
        // Four shorts per frame: left, top, right and bottom offsets from the actor's position.
        int i = a.frame << 2;
        if(a.facing == 0)
        {
            a.bodyLeft = a.x + GameData.bodyRects[a.shape][i];
            a.bodyRight = a.x + GameData.bodyRects[a.shape][i + 2];
            a.hitLeft = a.x + GameData.hitRects[a.shape][i];
            a.hitRight = a.x + GameData.hitRects[a.shape][i + 2];
        } else
        {
            // Mirroring swaps and negates the x offsets. With x = 100 and offsets -5 and 10,
            // facing 0 gives 95..110 and facing 1 gives 90..105.
            a.bodyLeft = a.x - GameData.bodyRects[a.shape][i + 2];
            a.bodyRight = a.x - GameData.bodyRects[a.shape][i];
            a.hitLeft = a.x - GameData.hitRects[a.shape][i + 2];
            a.hitRight = a.x - GameData.hitRects[a.shape][i];
        }
        a.bodyTop = a.y + GameData.bodyRects[a.shape][i + 1];
        a.bodyBottom = a.y + GameData.bodyRects[a.shape][i + 3];
        a.hitTop = a.y + GameData.hitRects[a.shape][i + 1];
        a.hitBottom = a.y + GameData.hitRects[a.shape][i + 3];
        // A box of zero width or height means the frame has no body or hit area, and collision
        // tests skip it.
        a.hasBody = a.bodyTop != a.bodyBottom && a.bodyLeft != a.bodyRight;
        a.hasHitBox = a.hitLeft != a.hitRight && a.hitTop != a.hitBottom;
        // Movie opcode 39 sets skipCull so that a hidden actor keeps the onScreen value the script
        // gave it.
        if(a.skipCull == 1)
            return;
        // onScreen uses screen coordinates (world position plus camera offset) with a 50-pixel
        // margin, so actors just off screen still count.
        a.onScreen = pointInRect(-50, -50, screenWidth + 50, screenHeight + 50, a.x + stateVars[5], a.y + stateVars[6]);
        // inPlay tests the raw world position against the walkable band; the enemy wandering
        // states turn back when it becomes false.
        a.inPlay = pointInRect(0, playAreaTop, playAreaRight, playAreaBottom, a.x, a.y);
    }

    /**
     * Inclusive on every edge.
     */
    private static boolean pointInRect(int x1, int y1, int x2, int y2, int x, int y)
    {
        if(x >= x1 && x <= x2 && y >= y1 && y <= y2)
            return true;
        return false;
    }

    /**
     * Each array is read as left, top, right, bottom. The comparisons are strict, so boxes that
     * only touch do not overlap.
     */
    private static boolean rectsOverlap(int a[], int b[])
    {
        if(a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1])
            return true;
        return false;
    }

    /**
     * Directional: a's body against b's hit box. handleCollisions calls it both ways to decide who
     * hits whom.
     */
    private boolean bodiesCollide(Actor a, Actor b)
    {
        if(a.hasBody && b.hasHitBox && rectsOverlap(a.getBodyRect(), b.getHitRect()))
            return true;
        return false;
    }

    /**
     * Loads model i's collision and sprite tables into the GameData arrays at index i. Model ids
     * 1-4, 5-8, 9-14 and 17/19/20 share one file each, but every id still gets its own arrays;
     * other ids read /xml/<i>.data.
     */
    private void loadLevelData(int i) {
        if (i < 0) return;
        byte header[] = new byte[4];
        dataInput = null;
        try {
            switch (i) {
            case 1:
            case 2:
            case 3:
            case 4:
                resourceStream = getClass().getResourceAsStream("/xml/1.data");
                break;

            case 5:
            case 6:
            case 7:
            case 8:
                resourceStream = getClass().getResourceAsStream("/xml/5.data");
                break;

            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                resourceStream = getClass().getResourceAsStream("/xml/9.data");
                break;

            case 17:
            case 19:
            case 20:
                resourceStream = getClass().getResourceAsStream("/xml/17.data");
                break;
            default:
                resourceStream = getClass().getResourceAsStream((new StringBuffer()).append("/xml/").append(i).append(".data").toString());
                break;
            }
            // The first four bytes hold a big-endian total length that counts themselves, so the
            // body to read is that length minus 4.
            new DataInputStream(resourceStream).readFully(header);
            dataInput = new DataInputStream(new ByteArrayInputStream(header));
            byte body[] = new byte[dataInput.readInt() - 4];
            dataInput = null;
            new DataInputStream(resourceStream).readFully(body);
            resourceStream.close();
            resourceStream = null;
            dataInput = new DataInputStream(new ByteArrayInputStream(body));
        } catch (Exception e) {
            // A missing file or bad header leaves this model's tables unset.
            e.printStackTrace();
            return;
        }
        try {
            // Each section starts with its record count stored negated, followed by the records.
            // Body and hit rectangles take four shorts each, sprite parts five, frames one,
            // offsets two and sequence entries one; a stored -3 gives 12 body shorts.
            GameData.bodyRects[i] = new short[-dataInput.readShort() << 2];
            for (int j = 0; j < GameData.bodyRects[i].length; j++) {
                GameData.bodyRects[i][j] = dataInput.readShort();
            }
            GameData.hitRects[i] = new short[-dataInput.readShort() << 2];
            for (int k = 0; k < GameData.hitRects[i].length; k++) {
                GameData.hitRects[i][k] = dataInput.readShort();
            }
            GameData.spriteParts[i] = new short[-dataInput.readShort() * 5];
            for (int l = 0; l < GameData.spriteParts[i].length; l++) {
                GameData.spriteParts[i][l] = dataInput.readShort();
            }
            GameData.spriteFrames[i] = new short[-dataInput.readShort()];
            for (int i1 = 0; i1 < GameData.spriteFrames[i].length; i1++) {
                GameData.spriteFrames[i][i1] = dataInput.readShort();
            }
            GameData.spriteOffsets[i] = new short[-dataInput.readShort() << 1];
            for (int j1 = 0; j1 < GameData.spriteOffsets[i].length; j1++) {
                GameData.spriteOffsets[i][j1] = dataInput.readShort();
            }
            GameData.spriteSequences[i] = new short[-dataInput.readShort()];
            for (int k1 = 0; k1 < GameData.spriteSequences[i].length; k1++) {
                GameData.spriteSequences[i][k1] = dataInput.readShort();
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    /**
     * Runs one frame. First it handles at most one key, dispatched by screenId. Then it advances
     * timers and, while no blocking message is up, runs the current screen's timed work, the
     * message queue, the state push to the renderer and music.
     */
    public final void tick()
    {
        // keyPressed sets both flags. Clearing inputReady here means each press is handled once
        // even if the key stays down.
        if (keyPending && inputReady) {
            inputReady = false;
            if (queueTimer > 0) {
                // a blocking message is shown; key 12 dismisses it
                if (pendingKey == 12) {
                    queueTimer = 0;
                    cooldownLevel = queueDelay;
                }
            } else {
                switch (screenId) {
                case 6:
                    // Key 5 turns music on at level 1 and keys 6 and 7 turn it off; both continue
                    // to the first loading screen.
                    if (pendingKey == 5) {
                        musicOn = true;
                        volume = 1;
                        changeScreen(1, 0);
                    } else if (pendingKey == 6 || pendingKey == 7) {
                        musicOn = false;
                        volume = 0;
                        changeScreen(1, 0);
                    }
                    break;

                case 7:
                    // stateVars[73] becomes 1 after five timed ticks on this screen, so a press
                    // during the first frames is ignored. Image 57, loaded by the splash, is freed
                    // on leaving.
                    if (stateVars[73] == 1 && pendingKey == 4) {
                        changeScreen(8, 0);
                        renderer.unloadImages(57);
                    }
                    break;

                case 8:
                    switch (pendingKey) {
                    case 2:
                        // Seven entries wrap around, and the three-row window menuFirst..menuLast
                        // follows the cursor. With window 0..2 and cursor 2, key 3 moves the
                        // cursor to 3 and the window to 1..3. Wrapping from 0 to 6 jumps the
                        // window to 4..6.
                        phase = phase == 0 ? 6 : phase - 1;
                        if (phase < menuFirst) {
                            menuFirst--;
                            menuLast--;
                        }
                        if (phase == 6) {
                            menuFirst = 4;
                            menuLast = 6;
                        }
                        break;
                    case 3:
                        phase = phase == 6 ? 0 : phase + 1;
                        if (phase > menuLast) {
                            menuFirst++;
                            menuLast++;
                        }
                        if (phase == 0) {
                            menuFirst = 0;
                            menuLast = 2;
                        }
                        break;
                    case 4:
                    case 5:
                        // Entry 0 starts a new game, going through the overwrite prompt on screen
                        // 19 when a save exists. Entry 1 continues, 3 opens sound settings, 4 and
                        // 5 open information pages, 6 the download page, and entry 2 is handed to
                        // the renderer.
                        renderer.releaseDialogImages();
                        if (phase == 2) {
                            renderer.openQQ();
                            break;
                        }
                        if (phase == 0) {
                            if (!firstRun) {
                                changeScreen(19, 0);
                                break;
                            }
                            changeScreen(2, 0);
                            break;
                        }
                        if (phase == 1) {
                            // With no save, continuing only queues message 8; when flags[1] is 21
                            // it queues message 28 instead of loading.
                            if (firstRun) {
                                queueAction(8);
                                break;
                            }
                            if (flags[1] == 21) {
                                queueAction(28);
                                break;
                            }
                            loadGame();
                            changeScreen(2, 0);
                            break;
                        }
                        if (phase == 3) {
                            changeScreen(9, 0);
                            break;
                        }
                        if (phase == 5) {
                            animTick = 0;
                            changeScreen(11, 0);
                            break;
                        }
                        if (phase == 4) {
                            animTick = 0;
                            changeScreen(10, 0);
                            break;
                        }
                        if (phase == 6) {
                            // nextInt can be negative, so nextInt() % 2 is -1, 0 or 1 and
                            // subSelection starts at 0, 1 or 2.
                            subSelection = random.nextInt() % 2 + 1;
                            requestedTrack = -1;
                            changeScreen(28, 0);
                        }
                        break;
                    case 6:
                        // Key 6 opens the scrolling help screen 27 with music stopped and the
                        // scroller reset to the right edge.
                        requestedTrack = -1;
                        changeScreen(27, 0);
                        scrollX = screenWidth;
                        subSelection = 0;
                        animTick = 0;
                        break;
                    }
                    break;

                case 9:
                    switch (pendingKey) {
                    case 2:
                        // Key 2 mutes and releases the player. Key 3 sets level 1 and, only if
                        // music was off, turns it back on and reloads currentTrack.
                        volume = 0;
                        musicOn = false;
                        stopMusic();
                        break;
                    case 3:
                        volume = 1;
                        if (!musicOn) {
                            musicOn = true;
                            if (volume > 0 && volume < 6) {
                                musicOn = true;
                            } else {
                                musicOn = false;
                                volume = 0;
                            }
                            if (!musicOn) {
                                stopMusic();
                            } else {
                                playMidi(currentTrack);
                            }
                        }
                        break;
                    case 6:
                    case 7:
                        changeScreen(lastScreens[screenId], -1);
                        break;
                    }
                    break;

                case 10:
                    if (pendingKey == 2) {
                        animTick = 0;
                        // menuIndex wraps within 0..menuLimit; animTick is reset so the page
                        // animation restarts.
                        menuIndex = menuIndex == 0 ? menuLimit : menuIndex - 1;
                    } else if (pendingKey == 3) {
                        animTick = 0;
                        menuIndex = menuIndex == menuLimit ? 0 : menuIndex + 1;
                    } else if (pendingKey == 6 || pendingKey == 7) {
                        changeScreen(lastScreens[screenId], -1);
                    }
                    break;

                case 11:
                    if (pendingKey == 6 || pendingKey == 7) {
                        changeScreen(lastScreens[screenId], -1);
                    }
                    break;

                case 12:
                    // Play-screen input depends on stateVars[7]: 3 is dialogue, 4 and 5 are pauses
                    // ended by particular keys, 0 is free play, and 7 restarts through movie 29.
                    if (stateVars[7] == 3) {
                        // advance the dialogue text
                        if (pendingKey == 4) {
                            // wordInfo[stateVars[22]] holds three shorts per dialogue step, the
                            // third naming a wordLines entry. stateVars[23] is the step and
                            // stateVars[24] the first shown line, which moves two lines per press,
                            // capped at the line count. With 5 lines it goes 0, 2, 4, 5; reaching
                            // 5 resets it and moves to the next step.
                            int stepCount = GameData.wordInfo[stateVars[22]].length / 3;
                            short textIndex = GameData.wordInfo[stateVars[22]][2 + stateVars[23] * 3];
                            if (stateVars[23] < stepCount) {
                                int lineCount = GameData.wordLines[textIndex].length;
                                if (stateVars[24] < lineCount)
                                    stateVars[24] += 2;
                                if (stateVars[24] > lineCount)
                                    stateVars[24] = lineCount;
                                if (stateVars[24] == lineCount) {
                                    stateVars[24] = 0;
                                    stateVars[23]++;
                                }
                            }
                            // After the last step, the mode saved in stateVars[8] is restored and
                            // flags[9] moves from 1 to 2.
                            if (stateVars[23] == stepCount) {
                                stateVars[23] = 0;
                                stateVars[7] = stateVars[8];
                                if (flags[9] == 1)
                                    flags[9] = 2;
                            }
                        }
                    } else if (stateVars[7] == 4) {
                        if (pendingKey == 6 || pendingKey == 12) {
                            stateVars[7] = 0;
                        }
                    } else if (stateVars[7] == 5) {
                        if (pendingKey == 4) {
                            stateVars[7] = 0;
                        }
                    } else if (stateVars[7] == 0) {
                        // Hero role 7 blocks opening menus, and so does stateVars[66] while it is
                        // above 0.
                        if (hero.role != 7) {
                            switch (pendingKey) {
                            case 5:
                                if (stateVars[66] <= 0) {
                                    animTick = 0;
                                    changeScreen(14, 1);
                                }
                                break;
                            case 6:
                                if (stateVars[66] <= 0) {
                                    menuPage = 0;
                                    animTick = 0;
                                    changeScreen(13, 1);
                                    // Opening the upgrade menu at level 19 or higher, after the
                                    // level-cap prompt was shown but while smsSave[1] is still 0,
                                    // queues message 30. That message also blocks input until key
                                    // 12.
                                    if (smsSave[10] == 1 && smsSave[1] == 0 && playerStats[0] >= 19) {
                                        queueAction(30);
                                    }
                                }
                                break;
                            case 13:
                                // Key 13 sets resources[0] to 50000 and turns stuck on; key 14
                                // turns stuck off.
                                resources[0] = 50000;
                                stuck = true;
                                break;
                            case 14:
                                stuck = false;
                                break;
                            }
                        }
                    } else if (stateVars[7] == 7) {
                        startMovie(29);
                    }
                    break;

                case 13:
                    if (pendingKey == 2) {
                        animTick = 0;
                        // menuPage toggles between 0 and 1, and only page 1 accepts a purchase.
                        menuPage = (byte) (menuPage == 0 ? 1 : menuPage - 1);
                        if (menuPage == 1 || menuPage == 3) {
                            menuCursorB = 0;
                        }
                    } else if (pendingKey == 3) {
                        animTick = 0;
                        menuPage = (byte) (menuPage == 1 ? 0 : menuPage + 1);
                        if (menuPage == 1 || menuPage == 3) {
                            menuCursorB = 0;
                        }
                    } else if (pendingKey == 6 || pendingKey == 7) {
                        // While flags[9] is 5 the menu cannot be closed.
                        if (flags[9] != 5) {
                            menuCursorB = 0;
                            changeScreen(lastScreens[screenId], -1);
                        }
                    } else if ((pendingKey == 5 || pendingKey == 4) && cooldown <= 0 && menuPage != 0) {
                        // Buying raises the upgrade tier stateVars[18] one step (0 to 4) for
                        // GameData.thresholds[tier]. At tier 4 it queues message 11; with too
                        // little resources[0] it queues message 10. Otherwise it queues message
                        // 12, takes the payment and starts a 20-tick cooldown against repeat
                        // purchases.
                        if (stateVars[18] == 4) {
                            queueAction(11);
                        } else if (resources[0] < GameData.thresholds[stateVars[18]]) {
                            queueAction(10);
                        } else {
                            queueAction(12);
                            cooldown = 20;
                            resources[0] -= GameData.thresholds[stateVars[18]];
                            stateVars[18]++;
                            // The new tier changes the hero's max hp and attack through trumpInfo,
                            // and refills hp.
                            refreshHeroStats();
                        }
                    }
                    break;

                case 14:
                    // menuHeld is the confirmation state of entry 4: key 5 then leaves through the
                    // end-script screen 5, and key 6 cancels.
                    if (menuHeld) {
                        if (pendingKey == 5) {
                            changeScreen(5, 1);
                            menuHeld = false;
                        } else if (pendingKey == 6) {
                            menuHeld = false;
                        }
                        break;
                    }
                    switch (pendingKey) {
                    case 2:
                        // Five entries wrap, with a four-row window pauseFirst..pauseLast that
                        // follows the cursor in the same way as on screen 8.
                        phase = phase == 0 ? 4 : phase - 1;
                        if (phase < pauseFirst) {
                            pauseFirst--;
                            pauseLast--;
                        }
                        if (phase == 4) {
                            pauseFirst = 1;
                            pauseLast = 4;
                        }
                        break;
                    case 3:
                        phase = phase == 4 ? 0 : phase + 1;
                        if (phase > pauseLast) {
                            pauseFirst++;
                            pauseLast++;
                        }
                        if (phase == 0) {
                            pauseFirst = 0;
                            pauseLast = 3;
                        }
                        break;
                    case 4:
                    case 5:
                        // Entry 0 resumes play. Entry 1 opens shop page 10, or message 31 when
                        // smsSave[0] is 0. Entry 2 is sound settings, 3 information pages, and 4
                        // asks for confirmation; the window is reset after any choice.
                        if (phase == 0) {
                            changeScreen(lastScreens[screenId], -1);
                        } else if (phase == 3) {
                            animTick = 0;
                            changeScreen(10, 1);
                        } else if (phase == 2) {
                            changeScreen(9, 1);
                        } else if (phase == 4) {
                            menuHeld = true;
                        } else if (phase == 1) {
                            if (smsSave[0] == 0) {
                                queueAction(31);
                                break;
                            }
                            changeScreen(23, 1);
                            pendingAction = 10;
                        }
                        pauseFirst = 0;
                        pauseLast = 3;
                        break;
                    case 6:
                    case 7:
                        changeScreen(lastScreens[screenId], -1);
                        break;
                    }
                    break;

                case 16:
                    // neighbours of each map node: up, down, left, right
                    byte mapLinks[][] = {
                        {2, 1, 3, -1}, {0, -1, 5, -1}, {-1, 0, 6, -1}, {6, 5, 4, 0},
                        {7, -1, -1, 3}, {3, -1, -1, 1}, {9, 3, 7, 2}, {8, 4, -1, 6}, {-1, 7, -1, 9},
                        {-1, -1, 8, -1}
                    };
                    switch (pendingKey) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // A move is allowed only to an existing neighbour whose bit is set in
                        // flags[5]. From node 3, key 0 goes to node 6 only if flags[5] & 64 is
                        // non-zero.
                        if (mapLinks[stateVars[33]][pendingKey] != -1 && (flags[5] & 1 << mapLinks[stateVars[33]][pendingKey]) == 1 << mapLinks[stateVars[33]][pendingKey]) {
                            stateVars[33] = mapLinks[stateVars[33]][pendingKey];
                        }
                        break;
                    case 4:
                    case 5:
                        // Travelling costs 40 times the hero level from resources[0], so level 5
                        // pays 200; without enough, message 22 is queued.
                        if (resources[0] >= playerStats[0] * 40) {
                            resources[0] -= playerStats[0] * 40;
                            changeScreen(lastScreens[screenId], -1);
                            if (stateVars[33] != hero.location) {
                                hero.location = stateVars[33];
                                renderer.unloadImages(60);
                                startMovie(3);
                            }
                            break;
                        }
                        queueAction(22);
                        break;
                    }
                    break;

                case 17:
                    if (pendingKey == 6 || pendingKey == 7 || pendingKey == 12)
                        changeScreen(lastScreens[screenId], -1);
                    break;

                case 19:
                    if (pendingKey == 5) {
                        firstRun = true;
                        renderer.unloadImages(57);
                        resetState();
                        smsSave[10] = 0;
                        // resetState replaced stateVars, so stateVars[29] is 0 here and the stage
                        // steps come from /data/diff0/res.data.
                        GameData.stageResources = loadShortGrid((new StringBuffer()).append("/data/diff").append(stateVars[29]).append("/res.data").toString());
                        changeScreen(2, 0);
                    } else if (pendingKey == 6 || pendingKey == 7) {
                        changeScreen(lastScreens[screenId], -1);
                    }
                    break;

                case 23:
                    // Screen 23 is driven by pendingAction. Pages 0 to 4 are item confirmations
                    // using the two-press hold, and key 6 or 7 takes back one press or leaves when
                    // none is counted. Leaving page 0 puts the hero at (200, 120) in the same
                    // room, and pages 1 to 3 go back to returnAction or to play. Leaving page 4
                    // restarts through movie 29.
                    switch (pendingAction) {
                    case 0:
                        if (pendingKey == 5) {
                            if (holdTicks == holdLimit) {
                                nextStage(pendingAction);
                                holdTicks = 0;
                            } else {
                                holdTicks++;
                            }
                        } else if (pendingKey == 6 || pendingKey == 7) {
                            if (holdTicks == 0) {
                                changeScreen(lastScreens[screenId], -1);
                                hero.x = 200;
                                hero.y = 120;
                                resetLevel();
                            } else {
                                holdTicks--;
                            }
                        }
                        break;
                    case 1:
                        if (pendingKey == 5) {
                            if (holdTicks == holdLimit) {
                                nextStage(pendingAction);
                                holdTicks = 0;
                            } else {
                                holdTicks++;
                            }
                        } else if (pendingKey == 6 || pendingKey == 7) {
                            if (holdTicks == 0) {
                                if (autoReturn) {
                                    pendingAction = returnAction;
                                } else {
                                    changeScreen(12, -1);
                                }
                            } else {
                                holdTicks--;
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        if (pendingKey == 5) {
                            if (holdTicks == holdLimit) {
                                nextStage(pendingAction);
                                holdTicks = 0;
                            } else {
                                holdTicks++;
                            }
                        } else if (pendingKey == 6 || pendingKey == 7) {
                            if (holdTicks == 0) {
                                pendingAction = returnAction;
                            } else {
                                holdTicks--;
                            }
                        }
                        break;
                    case 4:
                        if (pendingKey == 5) {
                            if (holdTicks == holdLimit) {
                                nextStage(pendingAction);
                                holdTicks = 0;
                            } else {
                                holdTicks++;
                            }
                        } else if (pendingKey == 6 || pendingKey == 7) {
                            if (holdTicks == 0) {
                                changeScreen(12, -1);
                                startMovie(29);
                            } else {
                                holdTicks--;
                            }
                        }
                        break;
                    case 8:
                        // Page 8 repeats the send for an item that needs more rounds; backing out
                        // returns to that item's page.
                        if (pendingKey == 5) {
                            nextStage(selectedItem);
                        } else if (pendingKey == 6 || pendingKey == 7) {
                            pendingAction = selectedItem;
                            dialogMode = 0;
                        }
                        break;
                    case 9:
                        // Page 9 follows a send. After success (dialogMode 3) the back key leaves
                        // to where the item was opened from. After a failure (dialogMode 2) it
                        // returns to the item's page.
                        if (dialogMode == 3) {
                            if (pendingKey == 6 || pendingKey == 7) {
                                switch (selectedItem) {
                                case 0:
                                    changeScreen(lastScreens[screenId], -1);
                                    break;
                                case 1:
                                case 4:
                                    if (autoReturn) {
                                        pendingAction = returnAction;
                                    } else {
                                        changeScreen(12, -1);
                                    }
                                    break;
                                case 2:
                                case 3:
                                    changeScreen(lastScreens[screenId], -1);
                                    break;
                                }
                                dialogMode = 0;
                            }
                        } else if (dialogMode == 2 && (pendingKey == 6 || pendingKey == 7)) {
                            pendingAction = selectedItem;
                        }
                        break;
                    case 10: {
                        // Page 10 lists items 1 to 3 by shopIndex; item 1 is refused with message
                        // 29 once smsSave[1] is set. Items chosen here set autoReturn, so
                        // cancelling comes back to page 10.
                        int ai1[] = {
                            1, 2, 3
                        };
                        if (pendingKey == 0) {
                            shopIndex = shopIndex == 0 ? ai1.length - 1 : shopIndex - 1;
                        } else if (pendingKey == 1) {
                            shopIndex = shopIndex == ai1.length - 1 ? 0 : shopIndex + 1;
                        } else if (pendingKey == 5 || pendingKey == 4) {
                            if (shopIndex == 0 && smsSave[1] == 1) {
                                queueAction(29);
                            } else {
                                autoReturn = true;
                                pendingAction = ai1[shopIndex];
                                returnAction = 10;
                                shopIndex = 0;
                            }
                        } else if (pendingKey == 6) {
                            changeScreen(lastScreens[screenId], -1);
                            shopIndex = 0;
                        }
                        break;
                    }
                    case 11: {
                        // Page 11 offers items 2 and 3 and clears autoReturn, so cancelling an
                        // item does not come back to this list.
                        int ai[] = {
                            2, 3
                        };
                        if (pendingKey == 0) {
                            shopIndex = shopIndex == 0 ? ai.length - 1 : shopIndex - 1;
                        } else if (pendingKey == 1) {
                            shopIndex = shopIndex == ai.length - 1 ? 0 : shopIndex + 1;
                        } else if (pendingKey == 5 || pendingKey == 4) {
                            autoReturn = false;
                            pendingAction = ai[shopIndex];
                            returnAction = 11;
                            shopIndex = 0;
                        } else if (pendingKey == 6) {
                            changeScreen(lastScreens[screenId], -1);
                            shopIndex = 0;
                        }
                        break;
                    }
                    }
                    break;

                case 24:
                    if (pendingKey == 0) {
                        menuRow = menuRow == 0 ? 1 : menuRow - 1;
                    } else if (pendingKey == 1) {
                        menuRow = menuRow == 1 ? 0 : menuRow + 1;
                    } else if (pendingKey == 5 || pendingKey == 4) {
                        if (menuRow == 0) {
                            changeScreen(20, 1);
                        } else {
                            changeScreen(23, 1);
                            pendingAction = 10;
                        }
                    } else if (pendingKey == 6 || pendingKey == 7) {
                        changeScreen(lastScreens[screenId], -1);
                    }
                    break;

                case 25:
                    if (pendingKey == 0) {
                        // stateVars[74] toggles between 0 and 1 and selects screen 20 or 21.
                        stateVars[74] = stateVars[74] != 0 ? stateVars[74] - 1 : 1;
                    } else if (pendingKey == 1) {
                        stateVars[74] = stateVars[74] != 1 ? stateVars[74] + 1 : 0;
                    } else if (pendingKey == 5 || pendingKey == 4) {
                        if (stateVars[74] == 0) {
                            changeScreen(20, 1);
                        } else if (stateVars[74] == 1) {
                            changeScreen(21, 1);
                        }
                        stateVars[7] = 0;
                    } else if (pendingKey == 6 || pendingKey == 7) {
                        changeScreen(lastScreens[screenId], -1);
                    }
                    break;

                case 26:
                    // Key 4 starts the ending once; the timed part leaves after animTick reaches
                    // 80.
                    if (pendingKey == 4 && !endingShown) {
                        endingShown = true;
                        animTick = 0;
                    }
                    break;

                case 27:
                    // Keys 8, 15 and 9 jump straight to pages 0, 1 and 2. The listed keys step
                    // backwards or forwards with wrap, and key 5 or 4 opens the page's link
                    // through the renderer.
                    if (pendingKey == 8) {
                        animTick = 0;
                        subSelection = 0;
                    }
                    if (pendingKey == 15) {
                        animTick = 0;
                        subSelection = 1;
                    }
                    if (pendingKey == 9) {
                        animTick = 0;
                        subSelection = 2;
                    }
                    if (pendingKey == 2 || pendingKey == 0 || pendingKey == 16) {
                        animTick = 0;
                        subSelection--;
                        if (subSelection < 0) {
                            subSelection = 2;
                        }
                    }
                    if (pendingKey == 3 || pendingKey == 1 || pendingKey == 17 || pendingKey == 10 || pendingKey == 18 || pendingKey == 11 || pendingKey == 12 || pendingKey == 14 || pendingKey == 13) {
                        animTick = 0;
                        subSelection++;
                        if (subSelection > 2) {
                            subSelection = 0;
                        }
                    }
                    if (pendingKey == 6)
                        changeScreen(8, 0);
                    if (pendingKey == 5 || pendingKey == 4)
                        renderer.openUrl(subSelection);
                    break;

                case 28:
                    if (pendingKey == 5)
                        renderer.openUrl(subSelection);
                    if (pendingKey == 6)
                        renderer.stopGame();
                    break;

                default:
                    break;
                }
            }
        }

        // animTick grows by 3 per tick on screen 11 and by 7 elsewhere, and wraps to 0 after 9999.
        animTick++;
        idleTimer++;
        // idleTimer drops back to 200 instead of 0 when it passes 99999, so a wrap never looks
        // like a fresh reset. Invulnerability ends 200 ticks after applyUpgradeChoice zeroes it.
        if(idleTimer > 99999)
            idleTimer = 200;
        if(idleTimer > 200 && invulnerable)
            invulnerable = false;
        if(screenId == 11)
            animTick += 2;
        else
            animTick += 6;
        if(animTick > 9999)
            animTick = 0;
        // While a blocking message is up, no screen logic, queue, renderer push or music update
        // runs until key 12 clears queueTimer.
        if(queueTimer <= 0)
        {
            switch(screenId)
            {
            case 0:
                // The splash stays for 61 ticks, then loads image 57 and asks about sound.
                if(stateVars[0] > 60)
                {
                    stateVars[0] = 0;
                    renderer.loadImages(57);
                    changeScreen(6, 1);
                } else
                {
                    stateVars[0]++;
                }
                break;

            case 1:
                // loading steps: <100 sprites, 100..199 level data, 2xx data files
                short params[] = {
                    0, 1, 3, 16, 22, 100, 134, 206, 207, 208,
                    209, 211, 210
                };
                // Steps run one per tick. Codes below 100 are sprite ids; 100 to 199 load model id
                // - 100 (100 is model 0, 134 model 34); 206 to 211 load data groups, the save, or
                // collect garbage. 209 has to run before any stage load, because loadStageScript
                // reads imageData.
                stateVars[10] = params.length;
                if(stateVars[9] < stateVars[10])
                {
                    if(params[stateVars[9]] >= 100 && params[stateVars[9]] < 200)
                    {
                        loadLevelData(params[stateVars[9]] - 100);
                    } else
                    if(params[stateVars[9]] == 206)
                    {
                        GameData.actionTable = loadByteList("/data/act.data");
                        GameData.moveData = loadShortList("/data/move.data");
                        GameData.moveRanges = loadByteTable("/data/moveR.data");
                        movieFrames = loadMovieFrames("/data/movie.mov");
                        GameData.itemDrops = loadByteList("/data/ItemOut.data");
                    } else
                    if(params[stateVars[9]] == 208)
                    {
                        GameData.roleData = loadByteTable("/data/Role.data");
                    } else
                    if(params[stateVars[9]] == 209)
                    {
                        attackTable = loadByteList("/data/man_act.data");
                        attackLevels = loadByteList("/data/attlist.data");
                        imageData = loadByteTable("/data/img.data");
                        GameData.personValues = loadIntList("/data/PersonValue.data");
                        GameData.trumpInfo = loadShortList("/data/TrumpInfo.data");
                        GameData.itemInfo = loadByteList("/data/ItemInfo.data");
                    } else
                    if(params[stateVars[9]] == 211)
                    {
                        roomPushData = loadShortGrid("/data/roomPush.data");
                        enemyRangeData = loadShortGrid("/data/EnemyRange.data");
                        enemyAiData = loadShortGrid("/data/EnemyAI.data");
                        GameData.attackInfo = loadByteList("/data/atkInfo.data");
                        GameData.enemyModels = loadByteList("/data/EnemyModel.data");
                    } else
                    if(params[stateVars[9]] == 207)
                    {
                        // Loading the save first means res.data is read for the stored stage set
                        // flags[0]; with no save, stateVars[29] stays 0.
                        loadGame();
                        GameData.stageResources = loadShortGrid((new StringBuffer()).append("/data/diff").append(stateVars[29]).append("/res.data").toString());
                    } else
                    if(params[stateVars[9]] == 210)
                    {
                        GameView.collectGarbage();
                    } else
                    {
                        renderer.loadSprites(params[stateVars[9]]);
                    }
                    stateVars[9]++;
                } else
                {
                    // After the thirteenth step, the entrance screen starts its own five-tick
                    // delay counter.
                    stateVars[72] = 0;
                    stateVars[73] = 0;
                    changeScreen(7, 0);
                }
                break;

            case 2:
                loadStageScript();
                break;

            case 3:
                runScriptSub();
                break;

            case 5:
                runEndScript();
                break;

            case 7:
                stateVars[72]++;
                if(stateVars[72] >= 5)
                    stateVars[73] = 1;
                break;

            case 12:
                if(stateVars[7] == 0)
                {
                    if(hero.role != 7)
                    {
                        // Key 4 held plays the attack animation at hero.routeIndex from the
                        // current tier's table, wrapping routeIndex to 0 past the end. The arrow
                        // keys set walking: key 2 gives moveDir 1 and facing 1, key 3 moveDir 0
                        // and facing 0, key 0 moveDir 2, key 1 moveDir 3. Only one of these
                        // applies per tick, in that priority.
                        if(keyHeld(4) && !hero.powered)
                        {
                            if(hero.routeIndex >= enemyRouteTables[stateVars[18]].length)
                                hero.routeIndex = 0;
                            else
                                hero.animState = enemyRouteTables[stateVars[18]][hero.routeIndex];
                        } else
                        if(keyHeld(2))
                        {
                            hero.animState = 1;
                            hero.moveDir = 1;
                            hero.setFacing(1);
                        } else
                        if(keyHeld(3))
                        {
                            hero.animState = 1;
                            hero.moveDir = 0;
                            hero.setFacing(0);
                        } else
                        if(keyHeld(0))
                        {
                            hero.animState = 1;
                            hero.moveDir = 2;
                        } else
                        if(keyHeld(1))
                        {
                            hero.animState = 1;
                            hero.moveDir = 3;
                        }
                        if(keyHeld(8) && stateVars[47] != defaultCoins)
                            hero.animState = 0;
                        // A released key leaves pendingKey at -1, which stops the hero's walk.
                        if(pendingKey == -1 || keyHeld(-1))
                            hero.animState = 0;
                    }
                    updateEnemyAI();
                    // Entering room 0 or the last room with the expected flags[1] value starts a
                    // movie for the current stage set. For set 2, room 0 with flags[1] == 5 starts
                    // movie 11. startMovie switches to mode 1, so this check does not run again
                    // while the movie plays.
                    switch(stateVars[29])
                    {
                    case 0:
                        if(stateVars[3] == 0)
                        {
                            if(flags[1] == 0)
                                startMovie(0);
                        } else
                        if(stateVars[3] == GameData.rooms.length - 1 && flags[1] == 1)
                            startMovie(2);
                        break;

                    case 1:
                        if(stateVars[3] == 0)
                        {
                            if(flags[1] == 2)
                                startMovie(6);
                        } else
                        if(stateVars[3] == GameData.rooms.length - 1 && flags[1] == 3)
                            startMovie(4);
                        break;

                    case 2:
                        if(stateVars[3] == 0)
                        {
                            if(flags[1] == 5)
                                startMovie(11);
                        } else
                        if(stateVars[3] == GameData.rooms.length - 1 && flags[1] == 6)
                            startMovie(13);
                        break;

                    case 3:
                        if(stateVars[3] == 0)
                        {
                            if(flags[1] == 8)
                                startMovie(16);
                        } else
                        if(stateVars[3] == GameData.rooms.length - 1 && flags[1] == 9)
                            startMovie(17);
                        break;

                    case 4:
                        if(stateVars[3] == 0)
                        {
                            if(flags[1] == 11)
                                startMovie(19);
                        } else
                        if(stateVars[3] == GameData.rooms.length - 1 && flags[1] == 12)
                            startMovie(20);
                        break;

                    case 5:
                        if(stateVars[3] == 0)
                        {
                            if(flags[1] == 14)
                                startMovie(23);
                        } else
                        if(stateVars[3] == GameData.rooms.length - 1 && flags[1] == 15)
                            startMovie(24);
                        break;
                    }
                } else
                if(stateVars[7] == 1)
                {
                    runMovie();
                } else
                if(stateVars[7] == 3)
                    hero.animState = 0;
                // stateVars[39] pauses collisions. It is set to 1 after a first hit, blocks the
                // next tick, and is counted down further below.
                if(stateVars[39] <= 0)
                {
                    handleCollisions();
                    handleProjectiles();
                }
                updateEnemyAnimations();
                // Camera and actor updates run only in free play and in movies, so dialogue and
                // the key-ended pauses freeze every actor.
                if(stateVars[7] == 0 || stateVars[7] == 1)
                    updateCamera();
                if(stateVars[7] == 0)
                    clampToBounds(hero);
                // walking off either edge moves to the neighbouring room
                if(stateVars[7] != 1 && flags[1] >= 1)
                {
                    // Room changes need flags[1] >= 1 and hero role 1. The left edge goes back one
                    // room, except from room 0 or the last room. The right edge (x >= 235) moves
                    // on unless already in the last room. The hero is placed at 230 or 10, away
                    // from the edges, so the change does not fire again at once.
                    if(hero.x <= 5)
                    {
                        if(hero.role == 1 && stateVars[3] != 0 && stateVars[3] < GameData.rooms.length - 1)
                        {
                            roomOffset--;
                            stateVars[3]--;
                            hero.x = 230;
                            hero.y = 120;
                            resetLevel();
                        }
                    } else
                    if(hero.x >= playAreaRight - 5)
                    {
                        if(hero.role == 1)
                        {
                            // In stage set 1 with smsSave[0] still 0, the second-to-last room's
                            // right edge opens shop page 0 instead of moving on.
                            if(smsSave[0] == 0 && stateVars[29] == 1 && stateVars[3] == GameData.rooms.length - 2 && hero.x >= screenWidth - 10)
                            {
                                changeScreen(23, 1);
                                pendingAction = 0;
                            } else
                            if(stateVars[3] < GameData.rooms.length - 1)
                            {
                                roomOffset++;
                                stateVars[3]++;
                                hero.x = 10;
                                hero.y = 120;
                                resetLevel();
                            }
                        }
                    }
                }
                // Random waves need stateVars[19] to be 0, which updateCamera sets when no enemy
                // slot is active. They also require free play and hero role 1.
                if(stateVars[19] == 0 && hero.role == 1 && stateVars[7] == 0)
                {
                    short spawnChance;
                    // Room r of the current stage uses entries 4r..4r+3 of its roomPushData row.
                    // With interval 30 and chance 40, ticks 30, 60 and so on each have a 40%
                    // chance to queue a wave of min + random(range) enemies.
                    if(roomPushData[stateVars[2]].length > 0 && (spawnChance = roomPushData[stateVars[2]][1 + (stateVars[3] << 2)]) != 0)
                    {
                        short spawnInterval = roomPushData[stateVars[2]][stateVars[3] << 2];
                        if(++spawnTimer % spawnInterval == 0 && absValue() % 100 < spawnChance)
                        {
                            stateVars[25] = randomRange(roomPushData[stateVars[2]][2 + (stateVars[3] << 2)], roomPushData[stateVars[2]][3 + (stateVars[3] << 2)]);
                            // stateVars[26] = 0 makes this wave appear inside the currently
                            // visible part of the room.
                            stateVars[26] = 0;
                        }
                    }
                } else
                {
                    spawnTimer = 0;
                }
                // Queued enemies are placed one per tick. A movie cancels the rest, and the last
                // room never receives random ones.
                if(stateVars[25] > 0)
                {
                    if(stateVars[7] == 1)
                    {
                        stateVars[25] = 0;
                    } else
                    if(stateVars[3] != GameData.rooms.length - 1)
                    {
                        int orbitIndex = absValue() % GameData.orbits[stateVars[2]].length;
                        byte enemyType = GameData.orbits[stateVars[2]][orbitIndex];
                        // The camera offset is negative, so |stateVars[5]| plus a random value
                        // below 128 covers the visible x range. After resetLevel (stateVars[26] =
                        // 1), any x below playAreaRight is used.
                        if(stateVars[26] == 0)
                            stateVars[27] = randomRange(absValue(stateVars[5]), screenWidth);
                        else
                            stateVars[27] = randomRange(0, playAreaRight);
                        // This gives y = 88 + random below 62, i.e. 88..149, inside the walkable
                        // band.
                        stateVars[28] = randomRange(playAreaTop, playAreaBottom - playAreaTop);
                        // If all six slots are busy, placeEnemy does nothing, but the count is
                        // still used up.
                        placeEnemy(enemyType, 0, 2, 0, 6, stateVars[27], stateVars[28]);
                        stateVars[25]--;
                    }
                }
                if(stateVars[39] >= 0)
                    stateVars[39]--;
                if(stateVars[40] >= 0)
                {
                    // Camera shake adds -4 or +4 each tick by the parity of the count. From 5 it
                    // steps -4, +4, -4, +4, -4, +4 and stops at -1; the camera recomputes the
                    // offset on the next tick.
                    stateVars[5] += scrollStep[stateVars[40] % 2];
                    stateVars[40]--;
                }
                if(stateVars[41] > 0)
                    stateVars[41]--;
                if(stateVars[17] > 0)
                    stateVars[17]--;
                // Only the oldest popup ages, so popups show one after another; a life of 10 keeps
                // each one for 11 ticks at the head.
                if(!popupTexts.isEmpty())
                {
                    currentPopup = (FloatText)popupTexts.elementAt(0);
                    if(--currentPopup.life < 0)
                        popupTexts.removeElementAt(0);
                }
                // stateVars[69] counts from 1 to 38 and then rests at 0; runScriptSub starts it on
                // entering a new stage.
                if(stateVars[69] > 0)
                {
                    stateVars[69]++;
                    if(stateVars[69] > 38)
                        stateVars[69] = 0;
                }
                if(bossTimer > 0)
                    bossTimer--;
                if(flashTimer > 0)
                {
                    flashTimer--;
                    if(flashTimer == 0)
                    {
                        flashTimer = -1;
                        stateVars[39] = 1;
                    }
                }
                // The boss event fires once, because bossTimer is set to -1 here. A set
                // stateVars[65] holds it back.
                if(bossTimer == 0 && stateVars[65] == 0)
                {
                    bossTimer = -1;
                    startMovie(bossEvent);
                }
                // Death handling and the y-sorted draw list come after all movement and collisions
                // of this tick.
                handleHits();
                collectDrawables();
                break;

            case 13:
                if(cooldown >= 0)
                    cooldown--;
                break;

            case 15:
                // Story screen. Mode 0 (opcode 8) lasts 43 ticks and mode 1 (opcode 18) lasts the
                // given count. For the listed story ids, returning also starts a fade towards
                // level 103.
                if(stateVars[30] == 0)
                {
                    stateVars[72]++;
                    if(stateVars[32]-- <= 0)
                        changeScreen(lastScreens[screenId], -1);
                } else
                if(stateVars[30] == 1)
                {
                    if(stateVars[32]-- <= 0)
                    {
                        changeScreen(lastScreens[screenId], -1);
                        if(stateVars[20] == 7 || stateVars[20] == 14 || stateVars[20] == 18 || stateVars[20] == 21 || stateVars[20] == 25 || stateVars[20] == 28)
                        {
                            stateVars[36] = 0;
                            stateVars[38] = 103;
                            stateVars[37] = stateVars[38];
                        }
                    }
                }
                break;

            case 17:
                // Keys move the cursor stateVars[52]/[53] by 5 per tick and snap it to a limit of
                // half the screen minus a cameraOffsets entry once it gets there.
                if(pendingKey == 1)
                    if(stateVars[53] <= halfHeight - cameraOffsets[3])
                        stateVars[53] = halfHeight - cameraOffsets[3];
                    else
                        stateVars[53] -= 5;
                if(pendingKey == 0)
                    if(stateVars[53] >= halfHeight - cameraOffsets[1])
                        stateVars[53] = halfHeight - cameraOffsets[1];
                    else
                        stateVars[53] += 5;
                if(pendingKey == 3)
                    if(stateVars[52] <= halfWidth - cameraOffsets[2])
                        stateVars[52] = halfWidth - cameraOffsets[2];
                    else
                        stateVars[52] -= 5;
                if(pendingKey == 2)
                    if(stateVars[52] >= halfWidth - cameraOffsets[0])
                        stateVars[52] = halfWidth - cameraOffsets[0];
                    else
                        stateVars[52] += 5;
                break;

            case 26:
                // The ending leaves once animTick reaches 80 after key 4, and only then resumes
                // music, since updateMusic does not start tracks on screen 26.
                if(endingShown && animTick >= 80)
                {
                    inputReady = false;
                    changeScreen(lastScreens[screenId], -1);
                    if(volume > 0)
                    {
                        playMidi(currentTrack);
                        startMusic();
                    }
                    endingShown = false;
                }
                break;

            case 27:
                // The help line scrolls 2 pixels per tick and restarts at the right edge once it
                // is 528 pixels past the left; the page changes when animTick / 6 passes 55.
                scrollX -= 2;
                if(scrollX < -528)
                    scrollX = screenWidth;
                if(animTick / 6 > 55)
                {
                    subSelection++;
                    animTick = 0;
                    if(subSelection > 2)
                        subSelection = 0;
                }
                break;

            default:
                break;
            }
            // The queue is advanced before the state push, so the renderer sees this tick's
            // message and state together.
            updateActionQueue();
            pushStateToRenderer();
            updateMusic();
        }
    }

    /**
     * Records a press for tick. In free play a bit per key is added to buttonMask so that several
     * held keys can be tested with keyHeld. On other screens the mask is kept at 0, so no held
     * keys carry into play.
     */
    public final void keyPressed(int key)
    {
        if(screenId == 12 && stateVars[7] == 0)
            buttonMask += 1 << key;
        else
            buttonMask = 0;
        pendingKey = key;
        keyPending = true;
        inputReady = true;
    }

    /**
     * Handles a key release. It clears the key's held bit and drops pendingKey only if it still
     * names this key, so releasing an older key does not cancel a newer press.
     */
    public final void clearPendingAction(int i)
    {
        keyPending = false;
        inputReady = false;
        if(screenId == 12 && stateVars[7] == 0)
        {
            if((buttonMask & 1 << i) == 1 << i)
                buttonMask -= 1 << i;
        } else
        {
            buttonMask = 0;
        }
        if(pendingKey == i)
            pendingKey = -1;
    }

    /**
     * Switches screens. A non-negative j records the current screen as the destination's return
     * target, which is why back navigation passes -1: it avoids overwriting that target. Going
     * from 8 to 9 with j = 0 stores lastScreens[9] = 8, and leaving 9 calls changeScreen(8, -1).
     */
    public final void changeScreen(int i, int j)
    {
        if(j >= 0 && lastScreens[i] != screenId)
            lastScreens[i] = screenId;
        switch(i)
        {
        case 1:
            // Loading screens restart their step cursor; 100 is a placeholder total until the step
            // list sets the real one.
            stateVars[9] = 0;
            stateVars[10] = 100;
            loadingTip = 27;
            break;

        case 2:
        {
            stateVars[9] = 0;
            stateVars[10] = 100;
            int tips[] = {
                14, 16, 25, 27
            };
            // Picks one of four values at random to pass to drawLoading.
            loadingTip = tips[absValue() % tips.length];
            break;
        }

        case 3:
        {
            // stateVars[34] records whether a stage change started from play (0) or from the map
            // (1).
            if(screenId == 12)
                stateVars[34] = 0;
            else
            if(screenId == 16)
                stateVars[34] = 1;
            stateVars[9] = 0;
            stateVars[10] = 100;
            int tips[] = {
                14, 16, 25, 27
            };
            loadingTip = tips[absValue() % tips.length];
            break;
        }

        case 5:
        {
            stateVars[9] = 0;
            stateVars[10] = 100;
            int tips[] = {
                14, 16, 25, 27
            };
            loadingTip = tips[absValue() % tips.length];
            break;
        }

        case 14:
            phase = 0;
            break;

        case 15:
            stateVars[72] = 0;
            break;
        }
        screenId = i;
        // Screens above 25 keep the current music request, screen 12 asks for track 1, screen 15
        // keeps its request, and every other screen takes listData[i].
        if(i > 25)
            return;
        if(i == 12)
        {
            requestedTrack = 1;
            return;
        }
        if(i != 26 && i != 15)
            requestedTrack = listData[i];
    }

    /**
     * Advances the frame counter stateVars[1], wrapping after 1000, then hands the whole array to
     * the renderer.
     */
    private void pushStateToRenderer()
    {
        stateVars[1]++;
        if(stateVars[1] > 1000)
            stateVars[1] = 0;
        renderer.setState(stateVars);
    }

    /**
     * Turns the one-tick reaction states 10 to 25, set by collisions and AI, into animations. Most
     * return to state 0; the hit reactions 20 to 23 and 25 go to state 1 with a short timer. Units
     * in roles 8 to 17 whose attackLevels entry is above 0 (above 1 for 22 and 23) keep their
     * animation unless the hero is powered; for typeId 2 and role 9 that entry is
     * attackLevels[21].
     */
    private void updateEnemyAnimations() {
        for (int i = 0; i < 6; i++) {
            // Slots with shape 23 never get reaction animations.
            if (!enemies[i].active || enemies[i].shape == 23) continue;
            switch (enemies[i].state) {
            case 10:
                enemies[i].animState = 8;
                enemies[i].state = 0;
                break;

            case 11:
                enemies[i].animState = 9;
                enemies[i].state = 0;
                break;

            case 12:
                enemies[i].animState = 10;
                enemies[i].state = 0;
                break;

            case 13:
                enemies[i].animState = 11;
                enemies[i].state = 0;
                break;

            case 14:
                enemies[i].animState = 13;
                enemies[i].state = 0;
                break;

            case 15:
                enemies[i].animState = 14;
                enemies[i].state = 0;
                break;

            case 16:
                enemies[i].setAnimFrame(15);
                enemies[i].state = 0;
                break;

            case 17:
                enemies[i].setAnimFrame(16);
                enemies[i].state = 0;
                break;

            case 18:
                enemies[i].animState = 7;
                enemies[i].state = 0;
                break;

            case 19:
                enemies[i].setAnimFrame(17);
                enemies[i].state = 0;
                break;

            case 20:
                enemies[i].state = 1;
                enemies[i].timer = 4;
                if (enemies[i].role >= 8 && enemies[i].role <= 17 && !hero.powered
                        && attackLevels[enemies[i].typeId * 10 + enemies[i].role - 8] > 0)
                    break;
                enemies[i].animState = 3;
                if (hero.powered)
                    enemies[i].setAnimFrame(3);
                break;

            case 21:
                enemies[i].state = 1;
                enemies[i].timer = 4;
                if (enemies[i].role >= 8 && enemies[i].role <= 17 && !hero.powered
                        && attackLevels[enemies[i].typeId * 10 + enemies[i].role - 8] > 0)
                    break;
                enemies[i].animState = 6;
                if (hero.powered)
                    enemies[i].setAnimFrame(6);
                break;

            case 22:
                enemies[i].state = 1;
                if (enemies[i].role >= 8 && enemies[i].role <= 17 && !hero.powered
                        && attackLevels[enemies[i].typeId * 10 + enemies[i].role - 8] > 1)
                    break;
                enemies[i].setAnimFrame(4);
                if (hero.powered)
                    enemies[i].setAnimFrame(4);
                break;

            case 23:
                enemies[i].state = 1;
                if (enemies[i].role >= 8 && enemies[i].role <= 17 && !hero.powered
                        && attackLevels[enemies[i].typeId * 10 + enemies[i].role - 8] > 1)
                    break;
                enemies[i].animState = 5;
                if (hero.powered)
                    enemies[i].setAnimFrame(5);
                break;

            case 24:
                enemies[i].animState = 18;
                if (hero.powered)
                    enemies[i].setAnimFrame(18);
                enemies[i].state = 0;
                break;

            case 25:
                enemies[i].state = 1;
                enemies[i].timer = 5;
                if (enemies[i].role >= 8 && enemies[i].role <= 17 && !hero.powered
                        && attackLevels[enemies[i].typeId * 10 + enemies[i].role - 8] > 0)
                    break;
                enemies[i].animState = 19;
                if (hero.powered)
                    enemies[i].setAnimFrame(19);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Shows queued messages one at a time. The current message stays until cooldownLevel passes
     * queueDelay, 19 updates after it was taken; then the next id is taken from the front and the
     * rest shift down. Message 10 while smsSave[0] is set also opens shop page 11. Messages 14 and
     * 30 set queueTimer, which blocks play until key 12.
     */
    private void updateActionQueue() {
        if (queueTimer > 0 && stateVars[35] != 0)
            return;
        if (queuedAction >= 0) {
            if (++cooldownLevel > queueDelay) {
                if (queuedAction == 10 && screenId != 23 && smsSave[0] != 0) {
                    changeScreen(23, 1);
                    pendingAction = 11;
                }
                cooldownLevel = 0;
                queuedAction = -1;
            }
        } else if (actionQueue[0] >= 0) {
            queuedAction = actionQueue[0];
            cooldownLevel = 0;
            for (int i = 0; i < actionQueue.length - 1; i++)
                actionQueue[i] = actionQueue[i + 1];

            actionQueue[actionQueue.length - 1] = -1;
        }
        if (queuedAction == 14 || queuedAction == 30) {
            queueTimer = 1;
            stateVars[70] = 0;
        }
    }

    /**
     * Appends a message id to the first free slot, unless the entry just before that slot is the
     * same id; a full queue drops it. With [10, -1, ...], queueAction(10) is dropped and
     * queueAction(12) lands in slot 1. An empty slot 0 always accepts.
     */
    private void queueAction(int i)
    {
        for(int j = 0; j < actionQueue.length; j++)
        {
            if(actionQueue[j] >= 0)
                continue;
            if(j != 0)
            {
                if(j > 0 && actionQueue[j - 1] != i)
                {
                    actionQueue[j] = (byte)i;
                    break;
                } else
                {
                    return;
                }
            }
            actionQueue[j] = (byte)i;
            break;
        }

    }

    /**
     * Draws the current screen, then always lets the renderer overlay the queued message, which is
     * -1 when none is showing.
     */
    public final void render()
    {
        switch(screenId)
        {
        case 0:
            renderer.drawSplash();
            break;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            // All five loading screens share one view; the random pick made in changeScreen is
            // passed along.
            renderer.drawLoading(loadingTip);
            break;

        case 6:
            renderer.drawSoundPrompt();
            break;

        case 7:
            renderer.drawEntrance();
            break;

        case 8:
            renderer.drawChapterSelect(phase, menuFirst, menuLast);
            break;

        case 9:
            renderer.drawSoundSetting();
            break;

        case 10:
            renderer.drawIntroPage(menuIndex);
            break;

        case 11:
            renderer.drawAbout();
            break;

        case 12:
            renderer.drawWorld(drawList, popupTexts);
            break;

        case 13:
            renderer.drawMenuPanel(menuPage);
            break;

        case 14:
            renderer.drawPrompt(phase, pauseFirst, pauseLast);
            break;

        case 15:
            renderer.drawStory();
            break;

        case 17:
            renderer.drawNoKey();
            break;

        case 19:
            renderer.drawSaveMenu();
            break;

        case 22:
            renderer.fillScreen(0);
            renderer.fillScreen(paletteEntry.colorAt(0, 0));
            if(paletteEntry.frame == 13)
            {
                renderer.fillScreen(0);
                break;
            }
            if(paletteEntry.frame == 14)
            {
                renderer.fillScreen(16777215);
                break;
            }
            if(paletteEntry.frame == 15)
                renderer.fillScreen(16711680);
            break;

        case 23:
            renderer.drawShopPage(pendingAction);
            break;

        case 24:
            renderer.drawShopSelect();
            break;

        case 25:
            renderer.drawShop();
            break;

        case 26:
            renderer.drawReturnPrompt();
            break;

        case 27:
            renderer.drawDialog(subSelection);
            break;

        case 28:
            renderer.drawDownloadPage(subSelection);
            break;

        default:
            break;
        }
        renderer.drawImageScene(queuedAction);
    }

    /**
     * Prepares a room. It clears messages, enemies and items, sets a 240 by 160 world with a
     * walkable band of y 88..150, and queues an opening wave of four enemies placed anywhere in
     * the room. Enemy slots are created on the first call and reused after that.
     */
    private void resetLevel()
    {
        stateVars[40] = 0;
        for(int i = 0; i < actionQueue.length; i++)
            actionQueue[i] = -1;

        queuedAction = -1;
        // Rooms always request track 1.
        requestedTrack = 1;
        hero.skipCull = 0;
        stateVars[7] = 0;
        stateVars[8] = 0;
        stateVars[42] = 0;
        stateVars[41] = 0;
        stateVars[60] = 0;
        stateVars[61] = 0;
        stateVars[45] = 0;
        if(enemies == null)
        {
            enemies = new Unit[6];
            for(int j = 0; j < enemies.length; j++)
            {
                enemies[j] = new Unit();
                enemies[j].clear();
            }

        } else
        {
            for(int i1 = 0; i1 < enemies.length; i1++)
                enemies[i1].clear();

        }
        items.removeAllElements();
        scrollMinX = 0;
        scrollMinY = 0;
        viewportWidth = 240;
        viewportHeight = 160;
        playAreaLeft = 0;
        playAreaRight = 240;
        playAreaTop = 88;
        playAreaBottom = 150;
        // stateVars[19] is set to 0 and then straight to 1, so the opening wave is queued on every
        // call, and random waves wait until the room has been cleared.
        stateVars[19] = 0;
        spawnLocked = false;
        if(stateVars[19] == 0)
        {
            stateVars[25] = 4;
            stateVars[19] = 1;
            stateVars[26] = 1;
        }
        cameraMode = 0;
        spawnTimer = 0;
        // The fade starts at 0 with stateVars[36] = 1, so the fade level stays at 0 until a script
        // asks for another.
        stateVars[35] = 4;
        stateVars[36] = 1;
        stateVars[37] = 0;
        stateVars[54] = -1;
    }

    /**
     * Loads a stage one step per tick. Two fixed steps run first: 200 resets progress on a new
     * game, and 204 creates the hero. Then each entry of the stage's step list runs, and after the
     * last one play starts on screen 12.
     */
    private void loadStageScript() {
        script = GameData.stageResources[stateVars[2]];
        short fixedSteps[] = {
            200, 204
        };
        // The total is the list length plus the two fixed steps, so list entry k runs when the
        // cursor is at k + 2.
        stateVars[10] = script.length;
        stateVars[10] += fixedSteps.length;
        if(stateVars[9] < stateVars[10])
        {
            if(stateVars[9] < fixedSteps.length)
            {
                if(fixedSteps[stateVars[9]] == 200)
                {
                    if(firstRun)
                        resetState();
                } else
                if(fixedSteps[stateVars[9]] == 204)
                {
                    hero = new Unit();
                    // The hero spawns at stateVars[14]/[15], which loadGame restores. A new game
                    // gets full hp; a continued game gets the saved hp and stateVars[47].
                    hero.spawn(0, 0, 0, 0, 5, stateVars[14], stateVars[15]);
                    refreshHeroStats();
                    if(firstRun)
                    {
                        hero.hp = hero.maxHp;
                        stateVars[47] = 0;
                    } else
                    {
                        hero.hp = playerStats[3];
                        stateVars[47] = playerStats[4];
                    }
                }
            } else
            if(script[stateVars[9] - fixedSteps.length] != 201)
            {
                // Step codes: 100 to 199 load model data and its sprites from imageData; 202 loads
                // the stage set's background image; 205 resets the room; 0 and 210 collect
                // garbage; 211 loads spawn tables and, for stage set 0, dialogue. Negative values
                // unload, other values load a sprite, and 203, 204, 206 and 207 do nothing here.
                if(script[stateVars[9] - fixedSteps.length] >= 100 && script[stateVars[9] - fixedSteps.length] < 200)
                {
                    loadLevelData(script[stateVars[9] - fixedSteps.length] - 100);
                    int i = imageData[script[stateVars[9] - fixedSteps.length] - 100].length;
                    for(int i1 = 0; i1 < i; i1 += 2)
                        renderer.loadSprites(imageData[script[stateVars[9] - fixedSteps.length] - 100][i1]);

                } else
                if(script[stateVars[9] - fixedSteps.length] == 202)
                    renderer.loadImages(cameraOffsets[stateVars[29]]);
                else
                if(script[stateVars[9] - fixedSteps.length] != 203 && script[stateVars[9] - fixedSteps.length] != 206 && script[stateVars[9] - fixedSteps.length] != 207)
                {
                    if(script[stateVars[9] - fixedSteps.length] == 205)
                    {
                        resetLevel();
                    } else
                    if(script[stateVars[9] - fixedSteps.length] == 0)
                        System.gc();
                    else
                    if(script[stateVars[9] - fixedSteps.length] == 210)
                    {
                        stateVars[67] = 0;
                        GameView.collectGarbage();
                    } else
                    if(script[stateVars[9] - fixedSteps.length] != 204)
                    {
                        if(script[stateVars[9] - fixedSteps.length] == 211)
                        {
                            GameData.orbits = loadByteTable((new StringBuffer()).append("/data/diff").append(stateVars[29]).append("/orbit.data").toString());
                            if(stateVars[29] == 0)
                            {
                                String lines[] = loadTextLines((new StringBuffer()).append("/data/diff").append(stateVars[29]).append("/word.utf").toString());
                                GameData.wordLines = new String[lines.length][];
                                // Dialogue lines are wrapped at load time to screenWidth - 10 =
                                // 118 pixels.
                                for(int l = 0; l < lines.length; l++)
                                    GameData.wordLines[l] = wrapText(lines[l], screenWidth - 10);

                                GameData.wordInfo = loadShortGrid((new StringBuffer()).append("/data/diff").append(stateVars[29]).append("/wordInfo.data").toString());
                            }
                            // lastDiff lets runScriptSub skip reloading these tables when the
                            // stage set has not changed.
                            lastDiff = stateVars[29];
                        } else
                        if(script[stateVars[9] - fixedSteps.length] < 0)
                            renderer.unloadImages(-script[stateVars[9] - fixedSteps.length]);
                        else
                            renderer.loadSprites(script[stateVars[9] - fixedSteps.length]);
                    }
                }
            }
            stateVars[9]++;
        } else
        {
            changeScreen(12, 0);
        }
    }

    /**
     * Undoes the current stage's step list one step per tick, unloading models, sprites and
     * background. It then returns to the chapter menu with entry 1 selected.
     */
    private void runEndScript()
    {
        int i = script.length;
        stateVars[10] = i;
        if(stateVars[9] < stateVars[10])
        {
            if(script[stateVars[9]] >= 100 && script[stateVars[9]] < 200)
            {
                GameView.releaseData(script[stateVars[9]] - 100);
                int j = imageData[script[stateVars[9]] - 100].length;
                for(int l = 0; l < j; l += 2)
                    renderer.unloadImages(imageData[script[stateVars[9]] - 100][l]);

            } else
            if(script[stateVars[9]] != 201)
            {
                if(script[stateVars[9]] == 202)
                    renderer.unloadImages(cameraOffsets[stateVars[29]]);
                else
                if(script[stateVars[9]] != 203 && script[stateVars[9]] != 205 && script[stateVars[9]] != 204 && script[stateVars[9]] != 206)
                    if(script[stateVars[9]] == 210)
                        GameView.collectGarbage();
                    else
                    if(script[stateVars[9]] != 211)
                        if(script[stateVars[9]] == 0)
                            System.gc();
                        else
                            renderer.unloadImages(script[stateVars[9]]);
            }
            stateVars[9]++;
        } else
        {
            script = null;
            changeScreen(8, 0);
            phase = 1;
        }
    }

    /**
     * Moves to stage stateVars[11]. It first unloads the current list and then loads the target
     * list, one step per tick each. Step 205 of the target commits stage and room (stateVars[2]
     * and [3]) and resets the room. At the end the target list becomes the current script.
     */
    private void runScriptSub()
    {
        short target[] = GameData.stageResources[stateVars[11]];
        int i = script.length;
        stateVars[10] = i;
        stateVars[10] += target.length;
        if(stateVars[9] < stateVars[10])
        {
            if(stateVars[9] < i)
            {
                if(script[stateVars[9]] >= 100 && script[stateVars[9]] < 200)
                {
                    GameView.releaseData(script[stateVars[9]] - 100);
                    int j = imageData[script[stateVars[9]] - 100].length;
                    for(int j2 = 0; j2 < j; j2 += 2)
                        renderer.unloadImages(imageData[script[stateVars[9]] - 100][j2]);

                } else
                if(script[stateVars[9]] != 201)
                {
                    // The background unloaded here uses cameraOffsets[stateVars[29] - 1], one
                    // entry before the one loaded for the target below.
                    if(script[stateVars[9]] == 202)
                        renderer.unloadImages(cameraOffsets[stateVars[29] - 1]);
                    else
                    if(script[stateVars[9]] != 203 && script[stateVars[9]] != 205 && script[stateVars[9]] != 204 && script[stateVars[9]] != 206)
                        if(script[stateVars[9]] == 210)
                            GameView.collectGarbage();
                        else
                        if(script[stateVars[9]] != 211)
                            if(script[stateVars[9]] == 0)
                                System.gc();
                            else
                            if(script[stateVars[9]] >= 0)
                                renderer.unloadImages(script[stateVars[9]]);
                }
            } else
            if(target[stateVars[9] - i] != 201)
            {
                if(target[stateVars[9] - i] >= 100 && target[stateVars[9] - i] < 200)
                {
                    loadLevelData(target[stateVars[9] - i] - 100);
                    int k = imageData[target[stateVars[9] - i] - 100].length;
                    for(int k2 = 0; k2 < k; k2 += 2)
                        renderer.loadSprites(imageData[target[stateVars[9] - i] - 100][k2]);

                } else
                if(target[stateVars[9] - i] == 202)
                    renderer.loadImages(cameraOffsets[stateVars[29]]);
                else
                if(target[stateVars[9] - i] != 203)
                    if(target[stateVars[9] - i] == 205)
                    {
                        stateVars[2] = stateVars[11];
                        stateVars[3] = stateVars[12];
                        resetLevel();
                    } else
                    if(target[stateVars[9] - i] == 210)
                        GameView.collectGarbage();
                    else
                    if(target[stateVars[9] - i] != 204)
                        if(target[stateVars[9] - i] == 211)
                        {
                            // Spawn and dialogue tables are reloaded only when the stage set has
                            // changed since they were last loaded.
                            if(lastDiff != stateVars[29])
                            {
                                GameData.orbits = loadByteTable((new StringBuffer()).append("/data/diff").append(stateVars[29]).append("/orbit.data").toString());
                                if(stateVars[29] == 0)
                                {
                                    String lines[] = loadTextLines((new StringBuffer()).append("/data/diff").append(stateVars[29]).append("/word.utf").toString());
                                    GameData.wordLines = new String[lines.length][];
                                    for(int l = 0; l < lines.length; l++)
                                        GameData.wordLines[l] = wrapText(lines[l], screenWidth - 10);

                                    GameData.wordInfo = loadShortGrid((new StringBuffer()).append("/data/diff").append(stateVars[29]).append("/wordInfo.data").toString());
                                }
                                lastDiff = stateVars[29];
                            }
                        } else
                        if(target[stateVars[9] - i] == 0)
                            System.gc();
                        else
                        if(target[stateVars[9] - i] < 0)
                            renderer.unloadImages(-target[stateVars[9] - i]);
                        else
                            renderer.loadSprites(target[stateVars[9] - i]);
            }
            stateVars[9]++;
        } else
        {
            script = null;
            script = GameData.stageResources[stateVars[2]];
            // Starts the 38-tick stateVars[69] counter for entering the new stage.
            stateVars[69] = 1;
            changeScreen(12, 0);
        }
    }

    /**
     * Saves the current mode in stateVars[8] so dialogue can return to it. It also stops the
     * hero's walk and idles all living enemies; mode 1 additionally clears held keys and resets
     * the hero's frame.
     */
    private void setMode(int mode)
    {
        stateVars[8] = stateVars[7];
        stateVars[7] = mode;
        hero.animState = 0;
        if(mode == 1)
        {
            buttonMask = 0;
            hero.setAnimFrame(0);
        }
        for(int i = 0; i < 6; i++)
            if(enemies[i].hp > 0)
                enemies[i].animState = 0;

    }

    private void setEnemyPresence(int i)
    {
        if(stateVars[19] != i)
            stateVars[19] = i;
    }

    /**
     * Runs movie stateVars[20] one tick at a time. Every command whose start tick equals the
     * counter stateVars[21] runs, and then the counter moves on; commands at ticks 0, 0 and 5 run
     * two on tick 0 and the third on tick 5. Start ticks must not decrease, because a command
     * behind the counter never matches and holds up the rest.
     */
    private void runMovie()
    {
        if(stateVars[20] < 0)
            return;
        // The movie waits while the camera pans (modes 1 and 2), and its counter does not advance.
        if(cameraMode == 1 || cameraMode == 2)
            return;
        // The end is noticed on the tick after the last command ran; play resumes and the fade is
        // set to clear.
        if(scriptStep * 6 == movieFrames[stateVars[20]].length)
        {
            stateVars[7] = 0;
            stateVars[36] = 1;
        }
        // Units in roles 3, 6 and 19 are stopped every tick, so only commands move them.
        for(int i = 0; i < enemies.length; i++)
            if(enemies[i].active && (enemies[i].role == 3 || enemies[i].role == 6 || enemies[i].role == 19))
                enemies[i].animState = 0;

        // run every command scheduled for the current movie tick
        while(scriptStep * 6 < movieFrames[stateVars[20]].length && movieFrames[stateVars[20]][scriptStep * 6] == stateVars[21])
        {
            executeOpcode(movieFrames[stateVars[20]][scriptStep * 6 + 1], movieFrames[stateVars[20]][scriptStep * 6 + 2], movieFrames[stateVars[20]][scriptStep * 6 + 3], movieFrames[stateVars[20]][scriptStep * 6 + 4], movieFrames[stateVars[20]][scriptStep * 6 + 5]);
            scriptStep++;
        }
        stateVars[21]++;
    }

    // Runs one movie script command.
    private int executeOpcode(int opcode, int a, int b, int c, int d)
    {
        // Returns 1 or 0 only for opcode 2, or for opcode 1 when it wraps one; every other command
        // returns -1.
        int result = -1;
        switch(opcode)
        {
        case 1:
            // Opcode 1 runs the command named by a, with the remaining arguments shifted down.
            result = executeOpcode(a, b, c, d, 0);
            break;

        case 2: // compare a flag with a value
            int cond = 0;
            switch(b)
            {
            case 0: if(flags[a] == c) cond = 1; break;
            case 1: if(flags[a] >= c) cond = 1; break;
            case 2: if(flags[a] <= c) cond = 1; break;
            case 3: if(flags[a] > c) cond = 1; break;
            case 4: if(flags[a] < c) cond = 1; break;
            }
            result = cond;
            break;

        case 3:
            // Opcodes 3 and 4 start the hero or enemy slot a walking in a direction with a given
            // facing.
            hero.animState = 1;
            hero.moveDir = a;
            hero.facing = (byte)b;
            break;

        case 4:
            enemies[a].animState = 1;
            enemies[a].moveDir = b;
            enemies[a].facing = (byte)c;
            break;

        case 5:
            // Opens dialogue a in mode 3, saving the movie mode to return to.
            setMode(3);
            stateVars[22] = a;
            break;

        case 6:
            hero.x = a;
            hero.y = b;
            hero.facing = (byte)c;
            break;

        case 7:
            startMovie(a);
            break;

        case 8:
            // Opcode 8 shows the story screen for 43 ticks.
            stateVars[32] = 43;
            stateVars[30] = 0;
            changeScreen(15, 1);
            break;

        case 9:
            enemies[a].x = b;
            enemies[a].y = c;
            enemies[a].facing = (byte)d;
            break;

        case 10:
            ((Unit) null).x = b;
            ((Unit) null).y = c;
            ((Unit) null).facing = (byte)d;
            break;

        case 11:
            ((Unit) null).animState = 1;
            ((Unit) null).moveDir = b;
            ((Unit) null).facing = (byte)c;
            break;

        case 12:
            // Opcode 12 changes stage. a = 25 ends through screen 5. Otherwise runScriptSub loads
            // stage a and room b, and stages 2, 7, 11, 6 and 14 first switch to stage sets 1 to 5.
            if(a == 25)
            {
                changeScreen(5, 1);
                break;
            }
            stateVars[11] = a;
            stateVars[12] = b;
            stateVars[13] = 0;
            if(a == 2)
                loadDiffLevel(1);
            else
            if(a == 7)
                loadDiffLevel(2);
            else
            if(a == 11)
                loadDiffLevel(3);
            else
            if(a == 6)
                loadDiffLevel(4);
            else
            if(a == 14)
                loadDiffLevel(5);
            changeScreen(3, 1);
            break;

        case 13:
            if(a == 0)
                hero.animState = 0;
            else
            if(a == 1)
                enemies[b].animState = 0;
            else
            if(a == 2)
                ((Unit) null).animState = 0;
            break;

        case 14: // pan the camera towards a point
            cameraMode = 1;
            // Pans so that world x a ends up centred: the offset is 64 - a, clamped to -112..0, so
            // a = 200 gives -136, clamped to -112.
            cameraLimit = halfWidth - a;
            if(cameraLimit > 0)
                cameraLimit = 0;
            else
            if(cameraLimit < screenWidth - viewportWidth)
                cameraLimit = screenWidth - viewportWidth;
            // cameraTarget keeps the offset from before the pan, so opcode 15 can pan back.
            cameraTarget = stateVars[5];
            break;

        case 15:
            cameraMode = 2;
            break;

        case 16:
            flags[a] = (short)b;
            break;

        case 17:
            // For opcodes that take an actor selector, a = 0 means the hero and a = 1 means enemy
            // slot b.
            if(a == 0)
                hero.setHitType(c);
            else
            if(a == 1)
                enemies[b].setHitType(c);
            else
            if(a == 2)
                ((Unit) null).setHitType(c);
            break;

        case 18:
            // Opcode 18 shows story a for b ticks.
            stateVars[31] = a;
            stateVars[32] = b;
            stateVars[30] = 1;
            stateVars[1] = 0;
            changeScreen(15, 1);
            break;

        case 19:
            // Opcode 19 sets the fade. a = 2 jumps straight to level 103; otherwise stateVars[36]
            // = a picks the direction and b picks a target of 60 or 103.
            if(a == 2)
            {
                stateVars[36] = 0;
                stateVars[38] = 103;
                stateVars[37] = stateVars[38];
            } else
            {
                stateVars[36] = a;
                if(b == 0)
                    stateVars[38] = 60;
                else
                    stateVars[38] = 103;
            }
            break;

        case 20:
            stateVars[11] = ((short[]) null)[1 + stateVars[33] * 5];
            stateVars[12] = ((short[]) null)[2 + stateVars[33] * 5];
            changeScreen(3, 1);
            stateVars[34] = 1;
            break;

        case 21:
            if(a == 0)
                hero.setAnim(c);
            else
            if(a == 1)
                enemies[b].setAnim(c);
            else
            if(a == 2)
                ((Unit) null).setAnim(c);
            break;

        case 22:
            loadDiffLevel(a);
            break;

        case 23:
            // Shakes the camera for a + 1 ticks.
            setScrollX(a);
            break;

        case 24:
            flags[3] = (short)a;
            break;

        case 25:
            cameraMode = 3;
            // Mode 3 with a = 1 follows enemy slot b; with a = 0 it returns to the hero by panning
            // back.
            followEnemy = (byte)a;
            followSlot = (byte)b;
            break;

        case 26:
            stateVars[3] = a;
            stateVars[14] = GameData.rooms[b][1];
            stateVars[15] = GameData.rooms[b][2];
            hero.x = stateVars[14];
            hero.y = stateVars[15];
            resetLevel();
            break;

        case 27:
            cameraMode = 0;
            break;

        case 28:
            cameraMode = 5;
            // Holds the camera with world x a centred.
            cameraLimit = a;
            break;

        case 29:
            if(a == 0)
                hero.facing = (byte)c;
            else
            if(a == 1)
                enemies[b].facing = (byte)c;
            else
            if(a == 2)
                ((Unit) null).facing = (byte)c;
            break;

        case 30:
            // Spawns a unit of type b in slot a at (-10, -10), starts it in state 1, and gives it
            // stats from personValues.
            enemies[a].spawn(b, c, 2, 0, 6, -10, -10);
            enemies[a].state = 1;
            addEnemy(enemies[a]);
            break;

        case 31:
            stateVars[42] = a;
            stateVars[41] = b;
            break;

        case 32:
            enemies[a].setup(b, c, d);
            addEnemy(enemies[a]);
            hero.hp = hero.maxHp;
            break;

        case 33:
            ((Unit) null).setMove(b, c, d);
            break;

        case 34:
            if(a == 0)
                hero.animState = (byte)c;
            else
            if(a == 1)
            {
                // c = 7 also zeroes the enemy's hp, so the death handling takes over.
                enemies[b].animState = (byte)c;
                enemies[b].state = 0;
                if(c == 7)
                    enemies[b].hp = 0;
            } else
            if(a == 2)
                ((Unit) null).animState = (byte)c;
            break;

        case 35:
            // Opcodes 35 and 37 are skipped in stage set 1 once resources[10] equals 11.
            if(stateVars[29] == 1 && resources[10] == 11)
                break;
            queueAction(a);
            break;

        case 36:
            dropItem(a, b, c);
            break;

        case 37:
            if(stateVars[29] == 1 && resources[10] == 11)
                break;
            // b = 0 adds c to resources[a] and b = 1 sets it to c. Hero stats are refreshed
            // afterwards, which also refills the hero's hp.
            if(b == 0)
                resources[a] += c;
            else
            if(b == 1)
                resources[a] = (short)c;
            refreshHeroStats();
            break;

        case 39: // show or hide an actor
            // c = 0 shows the actor and lets updateBody manage onScreen again; other values hide
            // it and keep it hidden.
            if(c == 0)
            {
                if(a == 0)
                {
                    hero.onScreen = true;
                    hero.skipCull = 0;
                } else
                if(a == 1)
                {
                    enemies[b].onScreen = true;
                    enemies[b].skipCull = 0;
                } else
                if(a == 2)
                {
                    ((Unit) null).onScreen = true;
                    ((Unit) null).skipCull = 0;
                }
            } else
            if(a == 0)
            {
                hero.onScreen = false;
                hero.skipCull = 1;
            } else
            if(a == 1)
            {
                enemies[b].onScreen = false;
                enemies[b].skipCull = 1;
            } else
            if(a == 2)
            {
                ((Unit) null).onScreen = false;
                ((Unit) null).skipCull = 1;
            }
            break;

        case 40:
            ((Unit) null).spawn(22, b, 0, 0, 5, c, d);
            break;

        case 41:
            if(a == 0)
            {
                hero.active = false;
                hero.onScreen = false;
            } else
            if(a == 1)
            {
                enemies[b].active = false;
                enemies[b].onScreen = false;
            } else
            if(a == 2)
            {
                ((Unit) null).active = false;
                ((Unit) null).onScreen = false;
            }
            break;

        case 42:
            Effect effect = new Effect();
            effect.shape = 30;
            effect.status = 0;
            effect.x = c;
            effect.y = d;
            effect.facing = 0;
            effect.active = true;
            effect.onScreen = true;
            effect.init(a);
            break;

        case 44:
            // Opcode 44 saves the game at this point of the script.
            saveGame();
            break;

        case 45:
            // Opcode 45 sets the boss hold flag stateVars[65] and the 15-tick menu lock
            // stateVars[66].
            stateVars[65] = 1;
            stateVars[66] = 15;
            break;

        case 46:
            changeScreen(5, 1);
            break;

        case 47:
            spawnLocked = false;
            break;

        case 48:
            // In powered mode enemy hits on the hero are ignored and enemies show a reaction to
            // every hit; stateVars[47] is zeroed.
            hero.powered = true;
            stateVars[71] = 1;
            stateVars[41] = 5;
            stateVars[47] = 0;
            break;

        case 49:
            spawnLocked = true;
            break;

        case 50:
            stateVars[76] = a;
            stateVars[68] = b;
            break;

        case 51:
            changeScreen(22, 1);
            break;

        case 52:
            flags[8] = (short)a;
            break;
        }
        return result;
    }

    // Drops an item of the given type at the given position.
    private void dropItem(int type, int x, int y)
    {
        // The item type's second itemInfo entry is used both as the init argument and as the
        // value; itemInfoStride is the record length per type.
        currentItem = new Item();
        currentItem.itemType = type;
        currentItem.x = x;
        currentItem.y = y;
        currentItem.init(GameData.itemInfo[currentItem.itemType * GameData.itemInfoStride + 1]);
        currentItem.value = GameData.itemInfo[currentItem.itemType * GameData.itemInfoStride + 1];
        currentItem.active = true;
        currentItem.onScreen = true;
        items.addElement(currentItem);
    }

    private void loadDiffLevel(int v) {
        // flags[0] mirrors the stage set so that a saved game restores it, because loadGame copies
        // flags[0] back.
        stateVars[29] = v;
        flags[0] = (short) v;
        GameData.stageResources = loadShortGrid((new StringBuffer()).append("/data/diff").append(stateVars[29]).append("/res.data").toString());
    }

    private void startMovie(int movie)
    {
        // Switching to mode 1 and zeroing the step and tick counter means runMovie starts the
        // movie from its first command on the next play tick.
        setMode(1);
        stateVars[20] = movie;
        scriptStep = 0;
        stateVars[21] = 0;
        // Living enemies freeze for 40 ticks in state 9 while the movie starts.
        for(int i = 0; i < 6; i++)
            if(enemies[i].active && enemies[i].status != 7 && enemies[i].hp > 0)
            {
                enemies[i].animState = 0;
                enemies[i].setAnimFrame(0);
                enemies[i].state = 9;
                enemies[i].timer = 40;
            }

        // Movie 6 drops all upgrade tiers to 0 and refreshes hero stats.
        if(movie == 6)
        {
            stateVars[18] = 0;
            stateVars[44] = 0;
            stateVars[46] = 0;
            refreshHeroStats();
        }
    }

    /**
     * Besides the camera, updates every actor each tick in this order: death handling, animation,
     * hit side effects, collision boxes and bounds. After that it updates the fade, the
     * enemy-present flag stateVars[19], and resets the hero's animation request.
     */
    private void updateCamera() {
        switch (cameraMode) {
        case 0:
            // Follow mode puts the hero at the horizontal centre and 50 pixels below the vertical
            // centre: a hero at (150, 120) gives offsets -86 and -6.
            stateVars[5] = halfWidth - hero.x;
            stateVars[6] = halfHeight + 50 - hero.y;
            break;

        case 1:
            // Pans at 8 pixels per tick and lands exactly on the limit before switching to hold
            // mode 4.
            if (cameraLimit > cameraTarget) {
                stateVars[5] += 8;
                if (stateVars[5] >= cameraLimit) {
                    stateVars[5] = cameraLimit;
                    cameraMode = 4;
                }
            } else if (cameraLimit < cameraTarget) {
                stateVars[5] -= 8;
                if (stateVars[5] <= cameraLimit) {
                    stateVars[5] = cameraLimit;
                    cameraMode = 4;
                }
            }
            break;

        case 2:
            if (stateVars[5] < cameraTarget) {
                stateVars[5] += 8;
                if (stateVars[5] >= cameraTarget) {
                    stateVars[5] = cameraTarget;
                    cameraMode = 0;
                }
            } else if (stateVars[5] > cameraTarget) {
                stateVars[5] -= 8;
                if (stateVars[5] <= cameraTarget) {
                    stateVars[5] = cameraTarget;
                    cameraMode = 0;
                }
            }
            break;

        case 3:
            if (followEnemy == 0) {
                cameraMode = 2;
            } else if (followEnemy == 1) {
                if (enemies != null && enemies.length > followSlot) {
                    stateVars[5] = halfWidth - enemies[followSlot].x;
                    stateVars[6] = halfHeight - 24 - enemies[followSlot].y;
                } else {
                    cameraMode = 2;
                }
            }
            break;

        case 5:
            stateVars[5] = halfWidth - cameraLimit;
            stateVars[6] = halfHeight - hero.y;
            break;

        default:
            break;
        }
        // Offsets are clamped so the 240 by 160 world always covers the 128-pixel screen: x stays
        // within -112..0 and y within -32..0.
        if (stateVars[5] > 0) {
            stateVars[5] = 0;
        } else if (stateVars[5] < screenWidth - viewportWidth) {
            stateVars[5] = screenWidth - viewportWidth;
        }
        if (stateVars[6] > 0) {
            stateVars[6] = 0;
        } else if (stateVars[6] < screenHeight - viewportHeight) {
            stateVars[6] = screenHeight - viewportHeight;
        }
        // While following, cameraTarget tracks the live offset, so a later pan back returns here.
        if (cameraMode == 0) {
            cameraTarget = stateVars[5];
        }
        updateEnemyDeath(hero);
        hero.animate(stateVars[39]);
        applyHitEffects(hero);
        updateBody(hero);
        if (enemies != null) {
            for (int i = 0; i < 6; i++) {
                if (enemies[i].active) {
                    updateEnemyDeath(enemies[i]);
                    enemies[i].animate(stateVars[39]);
                    applyHitEffects(enemies[i]);
                    updateBody(enemies[i]);
                    clampToBounds(enemies[i]);
                }
            }
        }
        for (int i = 0; i < items.size(); i++) {
            currentItem = (Item) items.elementAt(i);
            updateBody(currentItem);
            currentItem.update();
            items.setElementAt(currentItem, i);
            if (!currentItem.active) {
                items.removeElementAt(i--);
            }
        }
        // The fade level stateVars[37] moves 10 per tick towards 0 or towards stateVars[38]. From
        // 0 with a target of 103 it reaches 110 after 11 ticks and is set to 103 on the 12th.
        if (stateVars[36] == 1) {
            if (stateVars[37] > 0) {
                stateVars[37] -= 10;
            } else {
                stateVars[37] = 0;
            }
        } else if (stateVars[37] < stateVars[38]) {
            stateVars[37] += 10;
        } else {
            stateVars[37] = stateVars[38];
        }
        boolean enemyActive = false;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].active) {
                enemyActive = true;
                break;
            }
        }
        // stateVars[19] is 1 while any enemy slot is active, which blocks random waves.
        if (enemyActive) {
            setEnemyPresence(1);
        } else {
            setEnemyPresence(0);
        }
        // The hero's animation request is cleared after animate has used it, so the input code
        // must set it again every tick.
        if (stateVars[7] != 1) {
            hero.animState = 0;
        }
        // Keeps stateVars[47] from staying negative after the drains in applyHitEffects.
        if (stateVars[47] < 0) {
            stateVars[47] = 0;
        }
    }

    /**
     * Applies side effects of particular attack frames. Shape 0 frames shake the camera, drain
     * stateVars[47] or raise pause mode 5. Grab attacks by types 20 and 21 hold the hero, and
     * attackId 27 is the frame that does damage.
     */
    private void applyHitEffects(Unit m)
    {
        if(!m.active)
            return;
        switch(m.shape)
        {
        case 0:
            if(m.role == 13)
            {
                // Role 13 with attackId 16 shakes the camera for six ticks.
                if(m.attackId == 16)
                    stateVars[40] = 5;
                break;
            }
            if(m.role == 16 && m.attackId == 3)
            {
                stateVars[47] -= stateVars[49];
                break;
            }
            if(m.role == 15 && m.attackId == 2)
            {
                stateVars[47] -= stateVars[48];
                break;
            }
            if(m.role == 20)
                stateVars[7] = 5;
            break;

        case 18:
            stateVars[45] = 0;
            // While attackId is below 27, stateVars[45] stays 1 and stateVars[50]/[51] follow the
            // grabber. At 27 the hero plays a hit animation, the camera shakes for seven ticks,
            // and damage applies unless the hero is invulnerable.
            if(m.typeId == 20)
            {
                if(m.role == 15)
                    if(m.attackId < 27)
                    {
                        stateVars[45] = 1;
                        stateVars[68] = 7;
                        stateVars[50] = m.x;
                        stateVars[51] = m.y;
                    } else
                    if(m.attackId == 27)
                    {
                        stateVars[45] = 0;
                        stateVars[40] = 6;
                        hero.animState = 4;
                        hero.setAnimFrame(4);
                        if(!invulnerable)
                            hero.hp -= m.damage();
                    }
                break;
            }
            if(m.typeId == 21 && m.role == 15)
                if(m.attackId < 27)
                {
                    stateVars[45] = 1;
                    stateVars[68] = 7;
                    stateVars[50] = m.x;
                    stateVars[51] = m.y;
                } else
                if(m.attackId == 27)
                {
                    stateVars[45] = 0;
                    stateVars[40] = 6;
                    hero.animState = 4;
                    hero.setAnimFrame(4);
                    if(!invulnerable)
                        hero.hp -= m.damage();
                }
            break;
        }
        // While the hero uses role 16 attack 5, units in role 5 are pinned 20 pixels behind their
        // facing: with hero.x = 100, a unit facing 0 is set to 80 and one facing 1 to 120.
        if(hero.role == 16 && hero.attackId == 5 && m != hero && m.role == 5)
            m.x = hero.x - facingOffsets[m.facing] * 20;
    }

    /**
     * Takes the first inactive slot and spawns typeId there in state 1; if all six slots are
     * active, nothing happens.
     */
    private void placeEnemy(int typeId, int p2, int p3, int p4, int p5, int x, int y)
    {
        for(int i = 0; i < 6; i++)
            if(!enemies[i].active)
            {
                enemies[i].clear();
                enemies[i].spawn(typeId, 0, 2, 0, 6, x, y);
                enemies[i].state = 1;
                addEnemy(enemies[i]);
                return;
            }

    }

    /**
     * Forces every active enemy into state i, e.g. 25 after a level-up and 21 after a revive.
     */
    private void setEnemyGait(int i)
    {
        for(int j = 0; j < 6; j++)
            if(enemies[j].active)
                enemies[j].state = (byte)i;

    }

    private boolean keyHeld(int i)
    {
        if((buttonMask & 1 << i) == 1 << i)
            return true;
        return false;
    }

    /**
     * Each living enemy turns to face the hero, then runs either the generic state machine
     * (aiIndex -1) or a scripted sequence. Scripted thresholds are cumulative because waitTicks
     * keeps counting: pairs (10, 2), (30, 5) switch to state 2 at tick 10 and to state 5 at tick
     * 30, then restart from the first pair.
     */
    private void updateEnemyAI()
    {
        if(enemies == null)
            return;
        for(int i = 0; i < 6; i++)
        {
            if(!enemies[i].active || enemies[i].shape == 23 || enemies[i].hp <= 0)
                continue;
            if(enemies[i].x < hero.x)
                enemies[i].setFacing(0);
            else
            if(enemies[i].x > hero.x)
                enemies[i].setFacing(1);
            if(enemies[i].aiIndex == -1)
            {
                updateEnemyState(enemies[i]);
            } else
            if(enemies[i].routeStep >= enemyAiData[enemies[i].aiIndex].length / 2)
            {
                enemies[i].routeStep = 0;
                enemies[i].waitTicks = 0;
            } else
            {
                // scripted AI: pairs of (wait ticks, next state)
                if(enemies[i].waitTicks >= enemyAiData[enemies[i].aiIndex][enemies[i].routeStep << 1])
                {
                    enemies[i].state = (byte)enemyAiData[enemies[i].aiIndex][(enemies[i].routeStep << 1) + 1];
                    enemies[i].routeStep++;
                } else
                {
                    updateEnemyState(enemies[i]);
                }
                enemies[i].waitTicks++;
                // waitTicks wraps after 9600 so that it stays small.
                if(enemies[i].waitTicks > 9600)
                    enemies[i].waitTicks = 0;
            }
        }

    }

    /**
     * Handles a unit with no hp left. Most shapes show death animation 7 every tick, while the
     * listed special shapes run their one-time handling, guarded by initDone[0]. That handling
     * arms boss timers according to flags[1] and releases spawnLocked.
     */
    private void updateEnemyDeath(Unit unit) {
        if (unit.hp <= 0) {
            switch (unit.shape) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 15:
            case 16:
                unit.animState = 7;
                break;
            }
        }
        if (unit.hp <= 0 && !unit.initDone[0]) {
            switch (unit.shape) {
            case 0:
                unit.animState = 7;
                break;

            case 4:
                unit.animState = 7;
                // At flags[1] == 13, this shape's death also ends slots 1 and 2 and arms movie 21
                // in 80 ticks.
                if (flags[1] == 13) {
                    enemies[1].animState = 7;
                    enemies[2].animState = 7;
                    bossTimer = 80;
                    bossEvent = 21;
                }
                break;

            case 11:
                unit.animState = 7;
                if (flags[1] == 7) {
                    bossTimer = 80;
                    bossEvent = 14;
                }
                break;

            case 14:
                unit.animState = 7;
                if (flags[1] == 2) {
                    startMovie(1);
                }
                break;

            case 17:
                // Multi-life units revive with a new animation and full stats until loopCount
                // reaches maxCount. They return before initDone is set, so each life can end; with
                // maxCount 3 the unit revives twice and ends on its third death.
                unit.loopCount++;
                if (unit.loopCount < unit.maxCount) {
                    unit.setAnim(1);
                    addEnemy(unit);
                    return;
                }
                if (flags[1] == 4) {
                    bossTimer = 80;
                    bossEvent = 7;
                }
                unit.animState = 7;
                spawnLocked = false;
                break;

            case 18:
                unit.loopCount++;
                if (unit.loopCount < unit.maxCount) {
                    unit.setAnim(unit.loopCount);
                    addEnemy(unit);
                    stateVars[17] = 10;
                    stateVars[41] = 10;
                    unit.hp = unit.maxHp;
                    unit.refreshBox();
                    return;
                }
                if (flags[1] == 15) {
                    bossTimer = 50;
                    bossEvent = 25;
                } else if (flags[1] == 18) {
                    stateVars[67]++;
                    // Here the event waits for a second death, counted in stateVars[67], which
                    // step code 210 resets.
                    if (stateVars[67] == 2) {
                        bossTimer = 80;
                        bossEvent = 30;
                    }
                } else if (flags[1] == 100) {
                    stateVars[66] = 15;
                }
                unit.animState = 7;
                spawnLocked = false;
                break;

            case 19:
                unit.loopCount++;
                if (flags[1] == 10) {
                    bossTimer = 80;
                    bossEvent = 18;
                } else if (flags[1] == 16) {
                    bossTimer = 80;
                    bossEvent = 25;
                }
                unit.animState = 7;
                spawnLocked = false;
                break;

            case 20:
                unit.loopCount++;
                if (flags[1] == 16) {
                    enemies[1].animState = 7;
                    enemies[2].animState = 7;
                    enemies[3].animState = 7;
                    bossTimer = 80;
                    bossEvent = 30;
                }
                unit.animState = 7;
                spawnLocked = false;
                break;

            case 21:
                if (flags[1] == 9) {
                    bossTimer = 80;
                    bossEvent = 18;
                } else if (flags[1] == 100) {
                    stateVars[66] = 15;
                }
                unit.animState = 7;
                spawnLocked = false;
                break;
            }
            unit.initDone[0] = true;
        }
    }

    // ranges holds groups of (max dx, max dy, chance, state)
    private Unit steerEnemy(Unit unit, int i, int j, short ai[])
    {
        // Uses the first group whose x and y limits both exceed the distances (strict comparison).
        // With group (30, 10, 50, 20), an enemy 20 across and 5 down has a 50% chance to switch to
        // state 20. A failed roll still ends the search.
        for(int k = 0; k < ai.length;)
        {
            if(i >= ai[k] || j >= ai[k + 1])
            {
                k += 4;
                continue;
            }
            if(unit.x < hero.x)
                unit.setFacing(0);
            else
            if(unit.x > hero.x)
                unit.setFacing(1);
            if(absValue() % 100 < ai[k + 2])
                unit.state = (byte)ai[k + 3];
            break;
        }

        return unit;
    }

    /**
     * Generic AI state machine. State 0 picks the next behaviour; 1 idles with a chance to attack;
     * 2 chases with a dead zone of 8 across and 3 down; 3 and 4 wander horizontally or vertically;
     * 5 turns towards the hero; 6 approaches and grabs on contact; 9 waits out a freeze.
     */
    private void updateEnemyState(Unit m) {
        switch (m.state) {
        case 0:
            if (!m.isWaiting) {
                int j = m.shape;
                // randomRange(1, 10) gives 1..10, so the next state is one of entries 1 to 10 in
                // the shape's 11-entry enemyModels row; entry 0 is never picked.
                int i = randomRange(1, 10);
                m.state = GameData.enemyModels[j * 11 + i];
                m.timer = 20;
                if (m.state == 3) {
                    // Horizontal wandering picks direction 0 or 1 and faces that way; vertical
                    // wandering picks 2 or 3.
                    m.moveDir = absValue() % 2;
                    m.setFacing(m.moveDir);
                } else if (m.state == 4) {
                    m.moveDir = absValue() % 2 + 2;
                }
            }
            break;

        case 1:
            m.animState = 0;
            // Idle units test attacks against the table for their typeId, while chasing units
            // below use the table for their shape.
            steerEnemy(m, absValue(m.x - hero.x), absValue(m.y - hero.y), enemyRangeData[m.typeId]);
            if (--m.timer <= 0) {
                m.state = 0;
            }
            break;

        case 2:
            m.animState = 1;
            if (m.x - hero.x > 8) {
                m.moveDir = 1;
            } else if (m.x - hero.x < -8) {
                m.moveDir = 0;
            } else if (m.y - hero.y > 3) {
                m.moveDir = 2;
            } else if (m.y - hero.y < -3) {
                m.moveDir = 3;
            } else {
                m.state = 1;
            }
            if (--m.timer <= 0) {
                m.state = 0;
            }
            steerEnemy(m, absValue(m.x - hero.x), absValue(m.y - hero.y), enemyRangeData[m.shape]);
            break;

        case 3:
            m.animState = 1;
            // Wandering ends when the timer runs out or the unit leaves the walkable band; state 4
            // also halts at that edge.
            if (--m.timer <= 0 || !m.inPlay) {
                m.state = 2;
            }
            break;

        case 4:
            m.animState = 1;
            if (!m.inPlay) {
                m.halt();
                m.state = 2;
            } else if (--m.timer <= 0) {
                m.state = 0;
            }
            break;

        case 5:
            if (absValue() % 2 == 0) {
                if (hero.x > m.x) {
                    m.moveDir = 1;
                    m.setFacing(m.moveDir);
                    m.state = 3;
                } else if (hero.x < m.x) {
                    m.state = 3;
                    m.moveDir = 0;
                    m.setFacing(m.moveDir);
                }
            } else if (hero.y > m.y) {
                m.state = 4;
                m.moveDir = 2;
            } else if (hero.y < m.y) {
                m.state = 4;
                m.moveDir = 3;
            }
            break;

        case 6:
            m.animState = 1;
            if (m.x < hero.x) {
                m.setFacing(0);
            } else if (m.x > hero.x) {
                m.setFacing(1);
            }
            if (m.x - hero.x > 17) {
                m.moveDir = 1;
            } else if (m.x - hero.x < -17) {
                m.moveDir = 0;
            } else if (m.y - hero.y > 5) {
                m.moveDir = 2;
            } else if (m.y - hero.y < -5) {
                m.moveDir = 3;
            }
            // Touching hit boxes (strict overlap) switches to state 16.
            if (rectsOverlap(m.getHitRect(), hero.getHitRect())) {
                m.state = 16;
            }
            break;

        case 9:
            m.animState = 0;
            if (--m.timer <= 0) {
                m.state = 0;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Reacts to deaths flagged this tick. A dead hero opens continue page 4 when smsSave[0] is
     * set, starts movie 29 and cancels any boss timer. A dead enemy of kindGroup 2 ends every
     * active enemy, and for each dead enemy drops are rolled and experience is awarded.
     */
    private void handleHits() {
        if (hero.justDied) {
            hero.justDied = false;
            hero.active = false;
            hero.onScreen = false;
            if (smsSave[0] != 0) {
                changeScreen(23, 1);
                pendingAction = 4;
            }
            startMovie(29);
            bossTimer = -1;
        }
        for (int i = 0; i < 6; i++) {
            if (enemies[i].justDied) {
                enemies[i].justDied = false;
                if (enemies[i].kindGroup == 2) {
                    for (int j = 0; j < enemies.length; j++) {
                        if (enemies[j].active) {
                            enemies[j].animState = 7;
                        }
                    }
                }
                Unit dead = enemies[i];
                // No drops in stage set 0, in stage 9, or in room 5 of stage 20 unless
                // stateVars[65] is set.
                if (stateVars[29] != 0 && stateVars[2] != 9 && (stateVars[65] != 0 || stateVars[2] != 20 || stateVars[3] != 5)) {
                    // scatter the drops on a 3x3 grid around the kill position
                    int usedSlots = 0;
                    int dropX = dead.x;
                    int dropY = dead.y;
                    int[] dropPos = {0, 0};
                    // The drop centre is kept 15 pixels inside the walkable band so every grid
                    // cell lands within it.
                    if (dropX + 15 > playAreaRight) {
                        dropX = (short) (playAreaRight - 15);
                    } else if (dropX - 15 < 0) {
                        dropX = 15;
                    }
                    if (dropY + 15 > playAreaBottom) {
                        dropY = (short) (playAreaBottom - 15);
                    } else if (dropY - 15 < playAreaTop) {
                        dropY = (short) (playAreaTop + 15);
                    }
                    dropPos[0] = dropX;
                    dropPos[1] = dropY;
                    for (int type = 0; type < GameData.itemTypeCount; type++) {
                        // itemDrops holds a percent chance per shape and item type: an entry of 30
                        // drops when randomRange(0, 100), which gives 0..99, comes out below 30.
                        if (GameData.itemDrops[dead.shape * GameData.itemTypeCount + type] > 0) {
                            int roll = randomRange(0, 100);
                            if (GameData.itemDrops[dead.shape * GameData.itemTypeCount + type] > roll) {
                                // Drops use cells 0..8 of a 3 by 3 grid spaced 8 pixels apart. The
                                // first drop takes the centre cell 4; later ones take random free
                                // cells, with a roll of 4 moved to 5. Cell 7 is (x, y + 8) and
                                // cell 0 is (x - 8, y - 8).
                                byte slot = 4;
                                while ((usedSlots & 1 << slot) > 0) {
                                    if ((slot = (byte) randomRange(0, 9)) == 4) {
                                        slot = 5;
                                    }
                                }
                                short itemX = (short) (dropPos[0] + (slot % 3 - 1 << 3));
                                short itemY = (short) (dropPos[1] + (slot / 3 - 1 << 3));
                                dropItem(type, itemX, itemY);
                                usedSlots |= 1 << slot;
                            }
                        }
                    }
                }
                // Experience is awarded even where no drops are rolled.
                addExperience(enemies[i].expValue);
            }
        }
    }

    /**
     * Keeps music in line with requestedTrack. A player in neither the REALIZED (200) nor the
     * STARTED (400) state is started again, and nothing else happens that tick.
     */
    private void updateMusic()
    {
        if(midiPlayer != null && midiPlayer.getState() != 200 && midiPlayer.getState() != 400)
        {
            startMusic();
            return;
        }
        if(musicOn)
        {
            if(requestedTrack < 0)
            {
                stopMusic();
                return;
            }
            if(requestedTrack != currentTrack)
            {
                // 99 keeps the current track and sets the request back to it.
                if(requestedTrack == 99)
                    requestedTrack = currentTrack;
                else
                    currentTrack = requestedTrack;
                // On screen 26 the change waits, because the ending restarts music itself.
                if(screenId != 26)
                {
                    playMidi(currentTrack);
                    startMusic();
                }
            }
        }
    }

    /**
     * Picks up items touching the hero. Type 0 adds 100 to resources[0] with a popup; types 1 to 4
     * heal 10, 25, 100 and 100 percent of max hp. Picked items become inactive, and updateCamera
     * removes them on the next tick.
     */
    private void handleProjectiles()
    {
        for(int i = 0; i < items.size(); i++)
        {
            currentItem = (Item)items.elementAt(i);
            if(!currentItem.onScreen)
                continue;
            if(rectsOverlap(hero.getHitRect(), currentItem.getHitRect()))
            {
                switch(currentItem.itemType)
                {
                case 0:
                    resources[0] += 100;
                    addFloatingText(0, 100);
                    break;

                case 1:
                    healHero(10);
                    addFloatingText(1, 0);
                    break;

                case 2:
                    healHero(25);
                    addFloatingText(1, 0);
                    break;

                case 3:
                    healHero(100);
                    addFloatingText(1, 0);
                    break;

                case 4:
                    healHero(100);
                    addFloatingText(1, 0);
                    break;
                }
                currentItem.onScreen = false;
                currentItem.active = false;
            }
            items.setElementAt(currentItem, i);
        }

    }

    /**
     * Tests each active, visible enemy both ways. If the hero's body meets the enemy's hit box,
     * the enemy turns towards the hero, takes a reaction state from enemyHitStates and takes hero
     * damage (hero role 16 forces state 23 instead). If the enemy's body meets the hero's hit box
     * and the hero is not powered, the hero takes a reaction animation from heroHitAnims and damage
     * unless invulnerable.
     */
    private void handleCollisions()
    {
        if(enemies == null)
            return;
        hitThisFrame = false;
        for(int i = 0; i < 6; i++)
        {
            if(!enemies[i].active || !enemies[i].onScreen)
                continue;
            if(bodiesCollide(hero, enemies[i]))
            {
                // (facing + 1) % 2 is the opposite of the hero's facing, so the enemy ends up
                // facing the hero.
                enemies[i].setFacing((hero.facing + 1) % 2);
                enemies[i].state = enemyHitStates[lookupAttackType(hero.shape, hero.role)];
                if(enemies[i].role == 5 && hero.role != 16)
                    enemies[i].x -= facingOffsets[enemies[i].facing] * 7;
                if(hero.role == 16)
                    enemies[i].state = 23;
                else
                if(hero.role == 15)
                    enemies[i].hp -= 0;
                else
                    enemies[i].hp -= hero.damage();
                if(stuck)
                    enemies[i].hp -= 80000;
                hitThisFrame = true;
                if(enemies[i].state == 22)
                {
                    switch(enemies[i].typeId)
                    {
                    case 20:
                        stateVars[45] = 0;
                        break;

                    case 21:
                        stateVars[45] = 0;
                        break;

                    case 27:
                    case 28:
                        if(enemies[i].role == 15)
                            enemies[i].state = 0;
                        break;

                    default:
                        break;
                    }
                } else
                if(enemies[i].state == 23)
                    switch(enemies[i].typeId)
                    {
                    case 20:
                        if(enemies[i].role == 15)
                            enemies[i].state = 0;
                        break;

                    case 21:
                        if(enemies[i].role == 17)
                            enemies[i].state = 0;
                        break;

                    case 27:
                    case 28:
                        if(enemies[i].role == 15)
                            enemies[i].state = 0;
                        break;

                    default:
                        break;
                    }
            }
            if(!bodiesCollide(enemies[i], hero) || hero.powered)
                continue;
            hero.animState = heroHitAnims[lookupAttackType(enemies[i].shape, enemies[i].role)];
            if(hero.animState == 3)
            {
                if(enemies[i].role == 8 && enemies[i].shape == 5)
                {
                    enemies[i].animState = 0;
                    enemies[i].setHitType(0);
                }
                if(!hero.powered)
                    hero.setFacing(enemies[i].facing == 0 ? 1 : 0);
            }
            if(!invulnerable)
                hero.hp -= enemies[i].damage();
        }

        // A landed hit flips toggle, and the first hit on an unhurt hero starts the one-tick
        // collision pause.
        if(hitThisFrame)
        {
            toggle = (byte)(toggle == 0 ? 1 : 0);
            if(!hero.hurt)
            {
                hero.hurt = true;
                flashTimer = 1;
            }
        }
    }

    /**
     * Rebuilds the draw list each tick from the visible hero, enemies and items, kept sorted by y.
     */
    private void collectDrawables()
    {
        drawList.removeAllElements();
        if(hero.onScreen)
            insertDrawable(hero);
        for(int i = 0; i < 6; i++)
            if(enemies[i].onScreen && enemies[i].active)
                insertDrawable(enemies[i]);

        for(int j = 0; j < items.size(); j++)
        {
            currentItem = (Item)items.elementAt(j);
            if(currentItem.onScreen && currentItem.active)
                insertDrawable(currentItem);
        }

    }

    // keeps the draw list sorted by y
    private void insertDrawable(Actor m)
    {
        // Inserts before the first entry with y >= m.y, so ties go ahead of existing entries:
        // inserting y 100 into 80, 100, 120 puts it at index 1. The tail check appends directly
        // when y is the largest so far.
        drawCount = drawList.size();
        if(drawCount == 0)
        {
            drawList.addElement(m);
            return;
        }
        if(((Actor)drawList.elementAt(drawCount - 1)).y < m.y)
        {
            drawList.addElement(m);
            return;
        }
        for(int i = 0; i < drawCount; i++)
        {
            if(((Actor)drawList.elementAt(i)).y < m.y)
                continue;
            drawList.insertElementAt(m, i);
            return;
        }

    }

    /**
     * Roles below 8 return 0. Roles from 8 on pick column role - 8, capped at column 7, so shape 3
     * with role 20 reads attackTable[3 * 8 + 7], i.e. attackTable[31].
     */
    private static byte lookupAttackType(int shape, int role)
    {
        if(role < 8)
            return 0;
        role -= 8;
        if(role >= attackRowLength)
            role = (byte)(attackRowLength - 1);
        return attackTable[shape * attackRowLength + role];
    }

    /**
     * Starts buying an item. Page 9 shows, with dialogMode 1, while smsSender sends the item's
     * prepared label and text.
     */
    private void nextStage(int item)
    {
        dialogMode = 1;
        pendingAction = 9;
        selectedItem = item;
        smsSender.send(menuLabels[item], menuTexts[item], null);
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back negative, so in that one case a
     * caller's % result can be negative.
     */
    private static int absValue(int i)
    {
        if(i < 0)
            i = -i;
        return i;
    }

    private void setScrollX(int i)
    {
        stateVars[40] = i;
    }

    private int absValue()
    {
        return absValue(random.nextInt());
    }

    /**
     * Returns i plus 0..j-1, or i itself when j is 0: randomRange(88, 62) gives 88..149.
     */
    private int randomRange(int i, int j)
    {
        if(j == 0)
            return i;
        return i + absValue() % j;
    }

    /**
     * Format: a movie count, then per movie a command count, and per command a start tick, an
     * opcode, an argument count and that many arguments, all as shorts. Arguments are padded with
     * zeroes up to four.
     */
    private short[][] loadMovieFrames(String path) {
        try {
            resourceStream = getClass().getResourceAsStream(path);
            byte data[] = new byte[resourceStream.available()];
            new DataInputStream(resourceStream).readFully(data);
            resourceStream.close();
            resourceStream = null;
            openByteReader(data);
            short movies[][] = new short[dataInput.readShort()][];
            for (int i = 0; i < movies.length; i++) {
                short commands = dataInput.readShort();
                movies[i] = new short[commands * 6];
                for (int k = 0; k < commands; k++) {
                    movies[i][k * 6] = dataInput.readShort();
                    movies[i][k * 6 + 1] = dataInput.readShort();
                    movies[i][k * 6 + 2] = 0;
                    movies[i][k * 6 + 3] = 0;
                    movies[i][k * 6 + 4] = 0;
                    movies[i][k * 6 + 5] = 0;
                    short argCount = dataInput.readShort();
                    for (int a = 0; a < argCount; a++) {
                        movies[i][k * 6 + 2 + a] = dataInput.readShort();
                    }
                }
            }
            return movies;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * After the 4-byte length header: an int row count, then for each row a signed byte length (so
     * at most 127) and that many shorts. Any failure returns null.
     */
    private short[][] loadShortGrid(String s) {
        byte header[] = new byte[4];
        try {
            resourceStream = getClass().getResourceAsStream(s);
            new DataInputStream(resourceStream).readFully(header);
            openByteReader(header);
            int length = dataInput.readInt();
            closeReader();
            byte body[] = new byte[length - 4];
            new DataInputStream(resourceStream).readFully(body);
            resourceStream.close();
            resourceStream = null;
            dataInput = new DataInputStream(new ByteArrayInputStream(body));
            short grid[][] = new short[dataInput.readInt()][];
            for (int i = 0; i < grid.length; i++) {
                grid[i] = new short[dataInput.readByte()];
                for (int j = 0; j < grid[i].length; j++) {
                    grid[i][j] = dataInput.readShort();
                }
            }
            return grid;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same layout as loadShortGrid with byte entries; only IOException is caught, and it returns
     * null.
     */
    private byte[][] loadByteTable(String s) {
        byte header[] = new byte[4];
        try {
            resourceStream = getClass().getResourceAsStream(s);
            new DataInputStream(resourceStream).readFully(header);
            openByteReader(header);
            int length = dataInput.readInt();
            closeReader();
            byte body[] = new byte[length - 4];
            new DataInputStream(resourceStream).readFully(body);
            resourceStream.close();
            resourceStream = null;
            dataInput = new DataInputStream(new ByteArrayInputStream(body));
            byte table[][] = new byte[dataInput.readInt()][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new byte[dataInput.readByte()];
                for (int j = 0; j < table[i].length; j++) {
                    table[i][j] = dataInput.readByte();
                }
            }
            return table;
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            return null;
        }
    }

    /**
     * After the length header, an int count followed by that many shorts; any failure returns
     * null.
     */
    private short[] loadShortList(String s) {
        byte header[] = new byte[4];
        try {
            resourceStream = getClass().getResourceAsStream(s);
            new DataInputStream(resourceStream).readFully(header);
            openByteReader(header);
            int length = dataInput.readInt();
            closeReader();
            byte body[] = new byte[length - 4];
            new DataInputStream(resourceStream).readFully(body);
            resourceStream.close();
            resourceStream = null;
            dataInput = new DataInputStream(new ByteArrayInputStream(body));
            short list[] = new short[dataInput.readInt()];
            for (int i = 0; i < list.length; i++) {
                list[i] = dataInput.readShort();
            }
            return list;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * After the length header, an int count followed by that many bytes; IOException returns null.
     */
    private byte[] loadByteList(String s) {
        byte header[] = new byte[4];
        try {
            resourceStream = getClass().getResourceAsStream(s);
            new DataInputStream(resourceStream).readFully(header);
            openByteReader(header);
            int length = dataInput.readInt();
            closeReader();
            byte body[] = new byte[length - 4];
            new DataInputStream(resourceStream).readFully(body);
            resourceStream.close();
            resourceStream = null;
            dataInput = new DataInputStream(new ByteArrayInputStream(body));
            byte list[] = new byte[dataInput.readInt()];
            for (int i = 0; i < list.length; i++) {
                list[i] = dataInput.readByte();
            }
            return list;
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            return null;
        }
    }

    /**
     * Rewrites only record 2 (resources) and only when a save already exists; with an empty store
     * nothing is written.
     */
    private void saveScores()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("WarGods", true);
            if(recordStore.getNumRecords() <= 0)
            {
                recordStore.closeRecordStore();
                return;
            }
            openByteWriter();
            for(int i = 0; i < resources.length; i++)
                dataOutput.writeInt(resources[i]);

            byte record[] = byteOutput.toByteArray();
            recordStore.setRecord(2, record, 0, record.length);
            closeWriter();
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Writes four records: 1 holds stage, room, hero position, tiers and stateVars[58]; 2
     * resources; 3 flags; 4 playerStats, including the hero's current hp and stateVars[47]. The
     * first save adds them in this order so they get ids 1 to 4, which the setRecord calls and
     * loadGame rely on.
     */
    private void saveGame()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("WarGods", true);
            if(recordStore.getNumRecords() <= 0)
            {
                openByteWriter();
                dataOutput.writeShort(stateVars[2]);
                dataOutput.writeShort(stateVars[3]);
                dataOutput.writeInt(hero.x);
                dataOutput.writeInt(hero.y);
                dataOutput.writeShort(stateVars[44]);
                dataOutput.writeShort(stateVars[46]);
                dataOutput.writeShort(stateVars[18]);
                dataOutput.writeShort(stateVars[58]);
                byte positionRecord[] = byteOutput.toByteArray();
                recordStore.addRecord(positionRecord, 0, positionRecord.length);
                closeWriter();
                playerStats[3] = hero.hp;
                playerStats[4] = stateVars[47];
                openByteWriter();
                for(int i = 0; i < resources.length; i++)
                    dataOutput.writeInt(resources[i]);

                byte resourceRecord[] = byteOutput.toByteArray();
                recordStore.addRecord(resourceRecord, 0, resourceRecord.length);
                closeWriter();
                openByteWriter();
                for(int i = 0; i < flags.length; i++)
                    dataOutput.writeShort(flags[i]);

                byte flagRecord[] = byteOutput.toByteArray();
                recordStore.addRecord(flagRecord, 0, flagRecord.length);
                closeWriter();
                openByteWriter();
                for(int i = 0; i < playerStats.length; i++)
                    dataOutput.writeInt(playerStats[i]);

                byte statRecord[] = byteOutput.toByteArray();
                recordStore.addRecord(statRecord, 0, statRecord.length);
                closeWriter();
            } else
            {
                openByteWriter();
                dataOutput.writeShort(stateVars[2]);
                dataOutput.writeShort(stateVars[3]);
                dataOutput.writeInt(hero.x);
                dataOutput.writeInt(hero.y);
                dataOutput.writeShort(stateVars[44]);
                dataOutput.writeShort(stateVars[46]);
                dataOutput.writeShort(stateVars[18]);
                dataOutput.writeShort(stateVars[58]);
                byte positionRecord[] = byteOutput.toByteArray();
                recordStore.setRecord(1, positionRecord, 0, positionRecord.length);
                closeWriter();
                openByteWriter();
                for(int i = 0; i < resources.length; i++)
                    dataOutput.writeInt(resources[i]);

                byte resourceRecord[] = byteOutput.toByteArray();
                recordStore.setRecord(2, resourceRecord, 0, resourceRecord.length);
                closeWriter();
                openByteWriter();
                for(int i = 0; i < flags.length; i++)
                    dataOutput.writeShort(flags[i]);

                byte flagRecord[] = byteOutput.toByteArray();
                recordStore.setRecord(3, flagRecord, 0, flagRecord.length);
                closeWriter();
                openByteWriter();
                playerStats[3] = hero.hp;
                playerStats[4] = stateVars[47];
                for(int i = 0; i < playerStats.length; i++)
                    dataOutput.writeInt(playerStats[i]);

                byte statRecord[] = byteOutput.toByteArray();
                recordStore.setRecord(4, statRecord, 0, statRecord.length);
                closeWriter();
            }
            // After a save, starting a new game asks before overwriting it.
            firstRun = false;
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the four records back in the saveGame layout. The hero position goes to
     * stateVars[14]/[15] for the next hero spawn, and the stage set is taken from flags[0]. An
     * empty store marks a first run and selects menu entry 0.
     */
    private void loadGame()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("WarGods", true);
            if(recordStore.getNumRecords() <= 0)
            {
                phase = 0;
                firstRun = true;
                recordStore.closeRecordStore();
                return;
            }
            firstRun = false;
            phase = 1;
            openByteReader(recordStore.getRecord(1));
            stateVars[2] = dataInput.readShort();
            stateVars[3] = dataInput.readShort();
            stateVars[14] = dataInput.readInt();
            stateVars[15] = dataInput.readInt();
            stateVars[44] = dataInput.readShort();
            stateVars[46] = dataInput.readShort();
            stateVars[18] = dataInput.readShort();
            stateVars[58] = dataInput.readShort();
            closeReader();
            openByteReader(recordStore.getRecord(2));
            for(int i = 0; i < resources.length; i++)
                resources[i] = dataInput.readInt();

            closeReader();
            openByteReader(recordStore.getRecord(3));
            for(int i = 0; i < flags.length; i++)
                flags[i] = dataInput.readShort();

            stateVars[29] = flags[0];
            closeReader();
            openByteReader(recordStore.getRecord(4));
            for(int i = 0; i < playerStats.length; i++)
                playerStats[i] = dataInput.readInt();

            closeReader();
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Max hp and attack are the base stats plus the upgrade tier's trumpInfo entries 8 and 9 (ten
     * entries per tier), and hp is refilled. Experience for the next level is 1000 + 10 * level *
     * level, so level 5 needs 1250.
     */
    private void refreshHeroStats()
    {
        if(hero == null)
            return;
        hero.maxHp = playerStats[1] + GameData.trumpInfo[stateVars[18] * 10 + 8];
        hero.hp = hero.maxHp;
        hero.attack = playerStats[2] + GameData.trumpInfo[stateVars[18] * 10 + 9];
        stateVars[59] = 1000 + 10 * (playerStats[0] * playerStats[0]);
        hero.updateStats();
    }

    /**
     * Heals a percentage of max hp, capped at the maximum: with max 520, 25% adds 130.
     */
    private void healHero(int percent)
    {
        hero.hp += hero.maxHp * percent / 100;
        if(hero.hp > hero.maxHp)
            hero.hp = hero.maxHp;
    }

    /**
     * Loads max hp, attack and experience from personValues (three ints per typeId) and refills
     * hp; kindGroup 2 units lock spawning.
     */
    private void addEnemy(Unit unit)
    {
        unit.maxHp = GameData.personValues[unit.typeId * 3];
        unit.attack = GameData.personValues[unit.typeId * 3 + 1];
        unit.expValue = GameData.personValues[unit.typeId * 3 + 2];
        unit.hp = unit.maxHp;
        unit.updateStats();
        unit.refreshBox();
        if(unit.kindGroup == 2)
            spawnLocked = true;
    }

    /**
     * Gives no experience in stage set 0 or from level 50 on. The loop can grant several levels,
     * and refreshHeroStats raises the threshold stateVars[59] each time. Going from level 10 to 11
     * adds 50 base hp and 12 attack.
     */
    private void addExperience(int amount)
    {
        if(stateVars[29] == 0)
            return;
        if(playerStats[0] >= 50)
            return;
        stateVars[58] += amount;
        while(stateVars[58] >= stateVars[59])
        {
            // Levels past 19 need smsSave[1]. At level 19 without it, the first time opens shop
            // page 1 and marks smsSave[10]; later times keep the experience and stop.
            if(smsSave[1] != 0 || playerStats[0] < 19)
            {
                if(playerStats[0] < 60)
                {
                    recentStats[0][0] = playerStats[0];
                    recentStats[1][0] = playerStats[1];
                    recentStats[2][0] = playerStats[2];
                    playerStats[0]++;
                    if(playerStats[0] <= 10)
                    {
                        playerStats[1] += 20;
                        playerStats[2] += 5;
                    } else
                    if(playerStats[0] <= 20)
                    {
                        playerStats[1] += 50;
                        playerStats[2] += 12;
                    } else
                    if(playerStats[0] <= 30)
                    {
                        playerStats[1] += 130;
                        playerStats[2] += 28;
                    } else
                    if(playerStats[0] <= 40)
                    {
                        playerStats[1] += 280;
                        playerStats[2] += 56;
                    } else
                    if(playerStats[0] <= 50)
                    {
                        playerStats[1] += 500;
                        playerStats[2] += 120;
                    }
                    stateVars[58] -= stateVars[59];
                    // The level-up animation plays unless the hero is powered during a movie or
                    // dialogue.
                    if(!hero.powered || stateVars[7] != 1 && stateVars[7] != 3)
                    {
                        hero.animState = 20;
                        hero.animate(stateVars[39]);
                    }
                    setEnemyGait(25);
                    refreshHeroStats();
                    hero.hp = hero.maxHp;
                }
                continue;
            }
            // level 19 is the cap until the upgrade is bought
            if(smsSave[10] != 1)
            {
                changeScreen(23, 1);
                pendingAction = 1;
                autoReturn = false;
                smsSave[10] = 1;
                return;
            }
            break;
        }
    }

    /**
     * Skipped in movies so that scripts can place actors outside the walkable band.
     */
    private void clampToBounds(Unit unit)
    {
        if(stateVars[7] == 1)
            return;
        if(unit.x < 0)
            unit.x = 0;
        if(unit.x > playAreaRight)
            unit.x = playAreaRight;
        if(unit.y < playAreaTop)
            unit.y = playAreaTop;
        if(unit.y > playAreaBottom)
            unit.y = playAreaBottom;
    }

    /**
     * Popup at the hero's position, shown for 11 ticks once it reaches the head of the queue.
     */
    private void addFloatingText(int kind, int amount)
    {
        currentPopup = new FloatText();
        currentPopup.kind = kind;
        currentPopup.amount = amount;
        currentPopup.life = 10;
        currentPopup.x = hero.x;
        currentPopup.y = hero.y;
        popupTexts.addElement(currentPopup);
    }

    // '|' forces a line break, '#' skips the following character
    private String[] wrapText(String sourceData, int maxWidth)
    {
        // Greedy fixed-width wrap: each character adds GameData.charWidth, and a line breaks
        // before the character that would pass maxWidth. With a width of 12 and 118 pixels, lines
        // hold 9 characters. An empty string returns null.
        String text = sourceData;
        String[] resultStringArray = null;
        int offset = 0;
        int iterator = -1;
        int lineWidth = 0;
        while (offset < text.length()) {
            iterator++;
            int current = iterator;
            if (iterator > text.length() - 1) {
                resultStringArray = appendString(resultStringArray, text.substring(offset));
                break;
            }
            if (text.charAt(current) == '|') {
                // A '|' ends the line and is kept in neither line.
                resultStringArray = appendString(resultStringArray, text.substring(offset, iterator));
                iterator++;
                offset = iterator;
                lineWidth = 0;
                iterator--;
                continue;
            }
            if (text.charAt(current) == '#') {
                iterator++;
                continue;
            }
            if ((lineWidth += GameData.charWidth) > maxWidth) {
                resultStringArray = appendString(resultStringArray, text.substring(offset, iterator));
                offset = iterator;
                lineWidth = 0;
                iterator--;
            }
        }
        return resultStringArray;
    }

    /**
     * Grows the array by one with a full copy on each call; a null array starts a new one-element
     * array.
     */
    private static String[] appendString(String[] sourceArray, String source)
    {
        if(sourceArray == null)
        {
            String created[] = new String[1];
            created[0] = source;
            return created;
        }
        String grown[] = new String[sourceArray.length + 1];
        System.arraycopy(sourceArray, 0, grown, 0, sourceArray.length);
        grown[grown.length - 1] = source;
        return grown;
    }

    /**
     * Reads the whole resource in 10 KB chunks, decodes it as UTF-8 and splits it on newlines. A
     * missing resource gives a single empty line.
     */
    private String[] loadTextLines(String s)
    {
        String text = "";
        openByteWriter();
        byte buffer[] = new byte[10240];
        try {
            resourceStream = getClass().getResourceAsStream(s);
            if(resourceStream != null)
            {
                int i;
                while((i = resourceStream.read(buffer)) > 0)
                    dataOutput.write(buffer, 0, i);
                byte bytes[] = byteOutput.toByteArray();
                text = new String(bytes, "UTF-8");
                resourceStream.close();
            }
            closeWriter();
        } catch(Exception exception) {
            System.out.println((new StringBuffer()).append("getTextByUTF Error:").append(exception.toString()).toString());
        } finally {
            resourceStream = null;
            dataOutput = null;
            byteOutput = null;
        }
        Vector vector = new Vector();
        int k = 0;
        // Each segment ends one character before its newline, and each later segment begins with
        // that newline, which is removed below. The first search starts at index 1, so a leading
        // newline does not produce an empty first line.
        for(int j = text.indexOf("\n", 1); j != -1; j = text.indexOf("\n", k + 1))
        {
            vector.addElement(text.substring(k, j - 1));
            k = j;
        }

        vector.addElement(text.substring(k, text.length()));
        String lines[] = new String[vector.size()];
        for(int j = 0; j < vector.size(); j++)
        {
            lines[j] = (String)vector.elementAt(j);
            if(lines[j].length() != 0 && lines[j].charAt(0) == '\n')
                lines[j] = lines[j].substring(1);
        }

        return lines;
    }

    private void openByteReader(byte bytes[])
    {
        try
        {
            byteInput = new ByteArrayInputStream(bytes);
            dataInput = new DataInputStream(byteInput);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void openByteWriter()
    {
        try
        {
            byteOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteOutput);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private int[] loadIntList(String s)
    {
        byte header[] = new byte[4];
        try
        {
            resourceStream = getClass().getResourceAsStream(s);
            new DataInputStream(resourceStream).readFully(header);
            openByteReader(header);
            int length = dataInput.readInt();
            closeReader();
            byte body[] = new byte[length - 4];
            new DataInputStream(resourceStream).readFully(body);
            resourceStream.close();
            resourceStream = null;
            dataInput = new DataInputStream(new ByteArrayInputStream(body));
            int list[] = new int[dataInput.readInt()];
            for(int i = 0; i < list.length; i++)
                list[i] = dataInput.readInt();

            return list;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            return null;
        }
    }

    /**
     * Also drops the reader fields and asks for garbage collection.
     */
    private void closeReader()
    {
        try
        {
            byteInput.close();
            dataInput.close();
            byteInput = null;
            dataInput = null;
            System.gc();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void closeWriter()
    {
        try
        {
            byteOutput.close();
            dataOutput.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Loads /mid/1.mid for any positive track number; a number of 0 or less loads nothing. Any
     * previous player is closed first, and the level is set to volume * 40.
     */
    private void playMidi(int i)
    {
        if(i <= 0)
            return;
        try
        {
            resourceStream = null;
            resourceStream = getClass().getResourceAsStream("/mid/1.mid");
            if(midiPlayer != null)
            {
                midiPlayer.close();
                midiPlayer = null;
                GameView.collectGarbage();
            }
            midiPlayer = Manager.createPlayer(resourceStream, "audio/midi");
            midiPlayer.realize();
            volumeControl = (VolumeControl)midiPlayer.getControl("VolumeControl");
            volumeControl.setLevel(volume * 40);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * A loop count of -1 repeats the track without end.
     */
    private void startMusic()
    {
        try
        {
            if(musicOn)
            {
                midiPlayer.setLoopCount(-1);
                midiPlayer.start();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Setting currentTrack to -1 makes the next updateMusic with a non-negative request load a
     * track again.
     */
    public final void stopMusic()
    {
        if(midiPlayer != null)
        {
            midiPlayer.close();
            midiPlayer = null;
            currentTrack = -1;
            GameView.collectGarbage();
        }
    }

    /**
     * Stops the music when the canvas is hidden but keeps currentTrack, so screen 26 can resume it.
     */
    public final void pause()
    {
        int track = currentTrack;
        stopMusic();
        currentTrack = track;
    }

    /**
     * getNextRecordID() == 1 means the store has never held a record, so the default is stored as
     * record 1 first. The stored bytes are returned; on any error the passed default is returned
     * instead.
     */
    private byte[] loadSmsRecord(byte abyte0[])
    {
        byte abyte1[] = abyte0;
        try
        {
            recordStore = RecordStore.openRecordStore("WarGodsSMS", true);
            if(recordStore.getNextRecordID() == 1)
                recordStore.addRecord(abyte0, 0, abyte0.length);
            byte record[] = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            return record;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return abyte1;
        }
    }

    /**
     * Takes the outcome of a shop send. On success the item's round count smsSave[5 + item] rises
     * towards upgradeMax: below it, page 8 asks for another round; at it, the reward is granted,
     * the count is reset and upgradeCost is added to smsSave[16]. Failure sets dialogMode 2, and
     * smsSave is stored as record 1 either way. Item 3 needs two rounds: 0 to 1 opens page 8, and
     * 1 to 2 adds 100000.
     */
    public final void applyUpgradeChoice(boolean flag)
    {
        if(flag)
        {
            if(smsSave[5 + selectedItem] != upgradeMax[selectedItem])
                smsSave[5 + selectedItem]++;
            dialogMode = 3;
        }
        if(flag && smsSave[5 + selectedItem] != upgradeMax[selectedItem])
            pendingAction = 8;
        else
        if(flag && smsSave[5 + selectedItem] == upgradeMax[selectedItem])
        {
            switch(selectedItem)
            {
            case 0:
                smsSave[0] = 1;
                resources[0] += 5000;
                // saveScores stores the new resources in record 2 when a save exists.
                saveScores();
                break;

            case 1:
                smsSave[1] = 1;
                resources[0] += 5000;
                // addExperience(0) lets experience held back at level 19 turn into levels now that
                // smsSave[1] is set.
                addExperience(0);
                saveScores();
                break;

            case 2:
                resources[0] += 40000;
                saveScores();
                break;

            case 3:
                resources[0] += 100000;
                saveScores();
                break;

            case 4:
                // Item 4 revives the hero at full hp in free play. The hero stays invulnerable for
                // 200 ticks, enemies are forced into state 21, and the camera shakes for 11 ticks.
                hero.clear();
                hero.hp = hero.maxHp;
                hero.active = true;
                stateVars[7] = 0;
                saveScores();
                invulnerable = true;
                idleTimer = 0;
                setEnemyGait(21);
                setScrollX(10);
                break;
            }
            smsSave[5 + selectedItem] = 0;
            smsSave[16] += upgradeCost[selectedItem];
            autoReturn = false;
        } else
        {
            dialogMode = 2;
        }
        byte abyte0[] = smsSave;
        try
        {
            recordStore = RecordStore.openRecordStore("WarGodsSMS", true);
            recordStore.setRecord(1, abyte0, 0, abyte0.length);
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
