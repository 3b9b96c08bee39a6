/*
 * Draws every screen of the game on a full-screen MIDP canvas and runs the frame loop that drives
 * the engine. A background thread calls engine.tick, then repaint and serviceRepaints, and paint
 * hands control to engine.render, which calls back into the public draw methods here. Those draw
 * methods share three things: the Graphics stored by paint, the int array gameState that the
 * engine installs through setState, and the sprite sheets in regionImages with their frame boxes
 * in GameData.frameBoxes. Sheets must be loaded with loadImages or loadSprites before
 * drawSpriteRegion, drawFrames, drawWorld or drawEntrance read them, and unloadImages or
 * releaseData free them again. Key codes become small action numbers for the engine, and hiding
 * the canvas moves most screens to screen 26 and pauses.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Actor;
import unnamed.GameEngine;
import unnamed.FloatText;
import unnamed.GameData;

/**
 * As a Runnable it is the body of its own game-loop thread, started from the constructor; as a
 * Canvas it receives the paint, key and visibility callbacks.
 */
public final class GameView extends Canvas implements Runnable {
    private GameEngine engine;
    private GameMIDlet midlet;
    private int frameDelay;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    private Graphics graphics;
    private boolean stopped = false;
    /**
     * One row per facing. Column 0 is XORed into each part's transform: row 1 uses 2, which
     * toggles horizontal mirroring in the Sprite transform encoding. Column 2 is the sign applied
     * to each part's x offset, so row 0 adds the offset and row 1 subtracts it.
     */
    private short[][] facingTransforms = {{0, 36, -1}, {2, 40, 1}};
    /**
     * Maps a part's stored transform code 0..7 to the drawRegion transform. Every code maps to
     * itself except 5, which becomes 6; frameMap[0] is transform 0, no change.
     */
    private int[] frameMap = {0, 1, 2, 3, 4, 6, 6, 7};
    /**
     * Anchor for each part, indexed by facing and then by the part's transform code. With MIDP
     * anchor bits, 20 is TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT. Row 1 swaps
     * left and right relative to row 0, so a mirrored part grows from the opposite edge.
     */
    private int[][] partAnchors = {{20, 36, 24, 40, 20, 36, 24, 40}, {24, 40, 20, 36, 24, 40, 20, 36}};
    /**
     * Sprite sheets by set number 0..89; a null slot means the set is not loaded. Sets from
     * loadSprites hold one sheet sliced by frame boxes, while sets from loadImages hold one image
     * per frame.
     */
    private Image[][] regionImages;
    private Font font = Font.getFont(0, 0, 8);
    /**
     * Name colors for weapon tiers, indexed by gameState[18] on the weapon tab, so that value must
     * stay within 0..4.
     */
    private int[] colors = {6674541, 4044011, 11689977, 16359727, 15348043};
    /**
     * Numbered state shared with the engine and read throughout the draw code, for example the
     * blink and reveal counter in slot 1 and the camera offsets in slots 5 and 6. The 77-slot
     * array built by the constructor only serves until setState installs the engine's array.
     */
    private int[] gameState;
    /**
     * Scratch values used by drawFrames and drawWorld while walking a sprite's part list; nothing
     * in them carries over between calls.
     */
    private int partTransform = 0;
    private int partIndex = 0;
    private Image logoImage = null;
    private Image bgImage = null;
    /**
     * Labels referenced by index: drawCard, drawMenuPanel and drawSaveMenu pick entries from here,
     * and drawSoftKeysIndexed draws entry 12 on the right.
     */
    private String[] menuLabels = {"新游戏", "继续游戏", "设置", "帮助", "关于", "返回菜单", "武器", "退出", "商店", "短信商店", "未开启", "进入", "返回", "确定", "状态", "菜单", "法宝升级", "购买", "出售", "素材", "法宝", "升级", "QQ游戏中心"};
    /**
     * Card fill colors for drawChapterSelect, indexed by the card's item number, so the last card
     * index there must be at most 6.
     */
    private int[] textColors = {16645594, 16766331, 11508667, 11721675, 8826176, 15565394, 16766331};
    private int[] shadowColors;
    private String[] chapterNames;
    private String[][] chapterSubtitles;
    private int[][] dropTable;
    private String[] storyTexts;
    private Image[] popupImages;
    private Image[] shopImages;
    private Image[] dialogImages;
    private Image pushLogo;
    private String[][] adTexts;

    public GameView(GameMIDlet midlet) {
        // Color pair for drawOutlinedText: the first is the base draw, the second the copy one
        // pixel to the left.
        shadowColors = new int[]{0, 4674619};
        chapterNames = new String[]{"序  章", "第 一 章", "第 二 章", "第 三 章", "第 四 章", "第 五 章", "第 六 章"};
        chapterSubtitles = new String[][]{{"哪", "吒", "出", "世"}, {"哪", "吒", "闹", "海"}, {"大", "战", "石", "矶"}, {"莲", "花", "化", "身"}, {"西", "歧", "风", "云"}, {"闻 太 师", "伐", "西", "歧"}, {"大", "破", "四", "象", "阵"}};
        // Material frames in set 29 shown as possible drops, one row per training area selected by
        // gameState[63].
        dropTable = new int[][]{{16, 13, 4}, {16, 14, 13}, {13, 14, 0, 4, 8}, {14, 0, 15, 4, 8}};
        // Description shown on the first page of each paid shop item 0..4 in drawShopPage.
        storyTexts = new String[]{"立刻开启后续所有剧情，并赠送金钱5000。", "立刻开启人物等级上限，并获得金钱5000。", "财神的礼包！立刻获得四万金。", "财神的大礼包！立刻获得十万金。", "神仙当然不能轻易死掉！立刻原地复活。"};
        popupImages = null;
        shopImages = null;
        dialogImages = null;
        pushLogo = null;
        // Rows 0..2 are the pages of drawDialog and drawDownloadPage; row 3 holds the single
        // notice line that drawDialog scrolls.
        adTexts = new String[][]{{"三国猛将5-张飞传", "乱军之中夺人首级", "持矛怒吼无可匹敌", "免费下载", "(不含通信费)"}, {"炫彩的场景，", "华丽的技能，", "曲折的故事，", "尽在《守护传说》", "免费下载(不含通信费)"}, {"隋唐英雄传", "顶级动作游戏！", "圆你英雄梦！", "免费下载", "(不含通信费)"}, {"温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！"}};
        setFullScreenMode(true);
        this.midlet = midlet;
        // Both per-set tables are allocated before the engine is constructed, and both are indexed
        // by the same set numbers.
        regionImages = new Image[90][];
        // frameBoxes is indexed by sprite set, like regionImages; both hold 90 slots.
        GameData.frameBoxes = new short[90][][];
        // The engine is built first because the screen size and center are copied from it just
        // below.
        engine = new GameEngine(this, midlet);
        screenWidth = engine.screenWidth;
        screenHeight = engine.screenHeight;
        centerX = engine.halfWidth;
        centerY = engine.halfHeight;
        // These metrics are published for wrapText and drawList; drawWrappedText measures the font
        // itself instead.
        GameData.charWidth = font.charWidth('国');
        GameData.lineHeight = font.getHeight() + 3;
        // Placeholder state so the loop thread can read gameState[17] before setState supplies the
        // engine's array.
        gameState = new int[77];
        // Started last, after every field the loop and paint read has been set.
        new Thread(this).start();
    }

    /**
     * Fixed-rate loop: each pass ticks the engine, paints synchronously, then sleeps for what is
     * left of the frame period. For example, a 60 ms period with 25 ms of work gives a 35 ms
     * sleep, and a pass longer than 60 ms does not sleep at all. The loop ends when stopped is set
     * by stopGame or by either URL method, or when any exception escapes.
     */
    public final void run() {
        try {
            while (!stopped) {
                frameDelay = 60;
                long startTime = System.currentTimeMillis();
                // A positive gameState[17] doubles the period to 120 ms, halving the frame rate.
                if (gameState[17] > 0) {
                    frameDelay = 120;
                }
                engine.tick();
                repaint();
                // serviceRepaints blocks until paint has run, so the measured time covers both the
                // tick and the render, and the next tick never overlaps drawing.
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a stop request or after an exception, so leaving the loop always ends the
        // application.
        GameMIDlet.quitApp();
    }

    /**
     * The Graphics passed here is stored for all draw helpers, so they may only run inside
     * engine.render during paint. The font, a default color and a full-screen clip are reset each
     * frame because the draw code changes them.
     */
    protected final void paint(Graphics graphics) {
        this.graphics = graphics;
        this.graphics.setFont(font);
        this.graphics.setColor(4674619);
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
        engine.render();
    }

    public final void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Presses and releases go through the same mapping, so a release clears exactly the action its
     * press set; unmapped keys pass -1.
     */
    public final void keyPressed(int key) {
        engine.keyPressed(keyToAction(key));
    }

    public final void keyReleased(int key) {
        engine.clearPendingAction(keyToAction(key));
    }

    /**
     * Returns the engine action for a key code. Each listed negative code shares its action with a
     * digit character code (50 is '2', 52 '4', 53 '5', 54 '6', 56 '8'), giving actions 0..4. Codes
     * 48, 49, 51, 55 and 57 map to 12, 8, 9, 10 and 11, and -6, -7 and -11 map to 5, 6 and 7. Any
     * other code returns -1.
     */
    private int keyToAction(int key) {
        int action = -1;
        switch (key) {
            case -11: {
                action = 7;
                break;
            }
            case -7: {
                action = 6;
                break;
            }
            case -6: {
                action = 5;
                break;
            }
            case -5: case 53: {
                action = 4;
                break;
            }
            case -4: case 54: {
                action = 3;
                break;
            }
            case -3: case 52: {
                action = 2;
                break;
            }
            case -2: case 56: {
                action = 1;
                break;
            }
            case -1: case 50: {
                // On screen 27, up and '2' give action 15 instead of 0.
                if (engine.screenId == 27) {
                    action = 15;
                    break;
                } else {
                    action = 0;
                    break;
                }
            }
            case 48: {
                action = 12;
                break;
            }
            case 49: {
                action = 8;
                break;
            }
            case 51: {
                action = 9;
                break;
            }
            case 55: {
                action = 10;
                break;
            }
            case 57: {
                action = 11;
                break;
            }
        }
        return action;
    }

    /**
     * frames holds the sprite data index, the first part offset, the end offset, x, y and the
     * facing. Each part is five values in GameData.spriteParts: set number, frame, x offset, y
     * offset and transform code. For example, start 10 and end 25 draw the parts at offsets 10, 15
     * and 20. drawWorld repeats this loop inline for each actor.
     */
    public final void drawFrames(int[] frames) {
        partIndex = frames[1];
        while (partIndex < frames[2]) {
            // The part's code is mapped through frameMap and XORed with the facing's mask, so
            // facing 1 mirrors every part: code 0 becomes 2 and code 3 becomes 1.
            partTransform = frameMap[GameData.spriteParts[frames[0]][partIndex + 4]] ^ facingTransforms[frames[5]][0];
            // For facing 1 the x offset is subtracted instead of added, mirroring the part around
            // the sprite's x. The y offset is always added, and the anchor comes from partAnchors
            // for the same code.
            drawSpriteRegion(GameData.spriteParts[frames[0]][partIndex], GameData.spriteParts[frames[0]][partIndex + 1], frames[3] - GameData.spriteParts[frames[0]][partIndex + 2] * facingTransforms[frames[5]][2], frames[4] + GameData.spriteParts[frames[0]][partIndex + 3], partAnchors[frames[5]][GameData.spriteParts[frames[0]][partIndex + 4]], partTransform);
            partIndex += 5;
        }
    }

    /**
     * Draws frame `frame` of set `setIndex` using the box stored in frameBoxes: x, y, width, height
     * within image 0. The set must be loaded first, or this throws.
     */
    private void drawSpriteRegion(int setIndex, int frame, int x, int y, int anchor, int transform) {
        graphics.drawRegion(regionImages[setIndex][0], GameData.frameBoxes[setIndex][frame][0], GameData.frameBoxes[setIndex][frame][1], GameData.frameBoxes[setIndex][frame][2], GameData.frameBoxes[setIndex][frame][3], transform, x, y, anchor);
    }

    /**
     * From here on the engine and this view read and write the same array object, so engine
     * updates show on the next paint.
     */
    public final void setState(int[] state) {
        gameState = state;
    }

    /**
     * Two-phase splash timed by gameState[0]: below 30 the first logo on a colored fill, from 30
     * to 60 the second logo on black, and above 60 only the black clear. The null check covers
     * calls made before the first paint.
     */
    public final void drawSplash() {
        if (graphics == null) {
            return;
        }
        // Both logos load on the first call. A failed load is swallowed and leaves the image null,
        // and drawLoading later drops both references.
        if (pushLogo == null) {
            try {
                pushLogo = Image.createImage("/data/push/qq.png");
                logoImage = Image.createImage("/pic/logo.png");
            } catch (Exception e) {
            }
        }
        fillScreen(0);
        if (gameState[0] < 30) {
            graphics.setColor(16748544);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(pushLogo, centerX, centerY, 3);
            return;
        }
        if (gameState[0] <= 60) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(logoImage, centerX, centerY, 3);
        }
    }

    /**
     * The question is centred just above the middle, with the yes label anchored bottom-left and
     * the no label bottom-right, matching the soft-key corners.
     */
    public final void drawSoundPrompt() {
        fillScreen(0);
        graphics.setColor(16711680);
        graphics.drawString("是否开启声音?", centerX, centerY - 5, 33);
        graphics.drawString("是", 0, screenHeight - 2, 36);
        graphics.drawString("否", screenWidth, screenHeight - 2, 40);
    }

    /**
     * Loads /pic/<index>.png in a packed format: an int count, count int byte lengths, then the
     * concatenated image data. Each frame becomes its own Image, and its frame box gets that
     * image's width and height with x and y left at 0. drawSpriteRegion always reads image 0 of a
     * set, so for frame 0 it draws the whole first image.
     */
    public final void loadImages(int index) {
        String path = new StringBuffer().append("/pic/").append(index).append(".png").toString();
        // A set that is already loaded is kept as is; call unloadImages first to reload it.
        if (regionImages[index] != null) {
            return;
        }
        int total = 0;
        int offset = 0;
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(path));
            int count = stream.readInt();
            regionImages[index] = new Image[count];
            GameData.frameBoxes[index] = new short[count][4];
            int[] sizes = new int[count];
            // The size table is read in one block and parsed from memory. For example, count 2
            // with sizes 100 and 200 leads to 300 data bytes: image 0 is built from bytes 0..99
            // and image 1 from 100..299.
            byte[] sizeBytes = new byte[count * 4];
            stream.readFully(sizeBytes);
            DataInputStream sizeData = new DataInputStream(new ByteArrayInputStream(sizeBytes));
            for (int i = 0; i < count; i++) {
                sizes[i] = sizeData.readInt();
                total += sizes[i];
            }
            byte[] pixelBytes = new byte[total];
            stream.readFully(pixelBytes);
            stream.close();
            for (int i = 0; i < sizes.length; i++) {
                regionImages[index][i] = Image.createImage(pixelBytes, offset, sizes[i]);
                GameData.frameBoxes[index][i][2] = (short) regionImages[index][i].getWidth();
                GameData.frameBoxes[index][i][3] = (short) regionImages[index][i].getHeight();
                offset += sizes[i];
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                stream.close();
            } catch (IOException closeError) {
            }
        }
    }

    /**
     * Loads /pic/<index>.znn: an int frame count, four big-endian shorts per frame (x, y, width
     * and height within the sheet), an int image length, then the image bytes. Negative indexes
     * are ignored, and a set that is already loaded is left as is.
     */
    public final void loadSprites(int index) {
        if (index < 0) {
            return;
        }
        if (regionImages[index] != null) {
            return;
        }
        int total = 0;
        int offset = 0;
        DataInputStream stream = null;
        try {
            String path = new StringBuffer().append("/pic/").append(index).append(".znn").toString();
            stream = new DataInputStream(getClass().getResourceAsStream(path));
            int count = stream.readInt();
            // Each frame record is four shorts, or 8 bytes: count * 2 << 2 equals count * 8,
            // since the shift binds after the multiply.
            byte[] frameBytes = new byte[count * 2 << 2];
            stream.readFully(frameBytes);
            DataInputStream frameData = new DataInputStream(new ByteArrayInputStream(frameBytes));
            // Boxes are filled in file order, four shorts per frame, matching the eight bytes per
            // frame read above.
            GameData.frameBoxes[index] = new short[count][4];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < GameData.frameBoxes[index][i].length; j++) {
                    GameData.frameBoxes[index][i][j] = frameData.readShort();
                }
            }
            // A second length field follows the boxes and gives the exact size of the encoded
            // sheet.
            int imageLength = stream.readInt();
            byte[] pixelBytes = new byte[imageLength];
            stream.readFully(pixelBytes);
            stream.close();
            Image image;
            // Set 52 gets its image bytes patched with the alternative color data before decoding
            // when gameState[29] is 6 or gameState[63] is 3.
            if (index == 52 && (gameState[29] == 6 || gameState[63] == 3)) {
                image = patchImage(52, 1, pixelBytes);
            } else {
                image = Image.createImage(pixelBytes, 0, imageLength);
            }
            // The image slot is filled only after decoding succeeds, so after a failed read
            // regionImages[index] is still null and a later call tries again.
            regionImages[index] = new Image[1];
            regionImages[index][0] = image;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                stream.close();
            } catch (IOException closeError) {
            }
        }
    }

    /**
     * Clearing both the images and the boxes makes the next loadImages or loadSprites call read
     * the set from its resource again.
     */
    public final void unloadImages(int index) {
        regionImages[index] = null;
        GameData.frameBoxes[index] = null;
    }

    // Overwrites the image bytes from offset 41 on with the alternative color data.
    private Image patchImage(int group, int frame, byte[] bytes) {
        // bytes must have room for 41 plus the patch length, or the copy throws
        // ArrayIndexOutOfBoundsException.
        byte[] patch = loadColorData(52, 1);
        for (int i = 0; i < patch.length; i++) {
            bytes[i + 41] = patch[i];
        }
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Reads /pic/colordata/<index>_<variant>.date: a four-byte big-endian length that counts
     * itself, followed by the data. Returns null when reading fails.
     */
    private byte[] loadColorData(int index, int variant) {
        byte[] data = null;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/pic/colordata/").append(index).append("_").append(variant).append(".date").toString()));
            System.out.println(new StringBuffer().append("index = ").append(index).toString());
            byte[] lengthBytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                lengthBytes[i] = stream.readByte();
            }
            // The header is assembled by hand, and masking each byte with 255 stops sign
            // extension. For example, bytes 0, 0, 1, 4 give 260, so 256 data bytes follow.
            int length = (lengthBytes[0] & 255) << 24 | (lengthBytes[1] & 255) << 16 | (lengthBytes[2] & 255) << 8 | lengthBytes[3] & 255;
            System.out.println(new StringBuffer().append("data_length = ").append(length).toString());
            data = new byte[length - 4];
            stream.readFully(data);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("getColor ERROR!");
        }
        return data;
    }

    /**
     * Asks the VM to collect garbage, then yields so other threads, such as the loop, get a turn.
     */
    public static void collectGarbage() {
        Runtime.getRuntime().gc();
        Thread.yield();
    }

    /**
     * Credits that scroll upward in a loop, drawn as outlined text inside a clip that leaves a
     * 5-pixel margin at the top and bottom.
     */
    public final void drawAbout() {
        clearBackground();
        // The background loads once; drawChapterSelect drops it again.
        if (bgImage == null) {
            try {
                bgImage = Image.createImage("/pic/100.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        graphics.drawImage(bgImage, centerX, centerY, 3);
        graphics.setColor(4674619);
        String[] lines = {"疯神榜2哪吒传奇", "发行商：示例发行", "客服电话：", "000-00000000", "客服EMAIL:", "support@", "publisher.example", "公司网站：", "http://", "www.publisher.example", "开发商:", "示例工作室"};
        graphics.setClip(0, 5, screenWidth, screenHeight - 10);
        for (int i = 0; i < lines.length; i++) {
            int[] shadowPair = {0, 16777215};
            String line = lines[i];
            int x = centerX;
            int y = 120 - engine.animTick % 280 + i * 18;
            // Four copies one pixel off in each direction, in the first color, form an outline;
            // the text is then drawn on top in the second color.
            graphics.setColor(shadowPair[0]);
            graphics.drawString(line, x - 1, y, 17);
            graphics.drawString(line, x + 1, y, 17);
            graphics.drawString(line, x, y - 1, 17);
            graphics.drawString(line, x, y + 1, 17);
            graphics.setColor(shadowPair[1]);
            graphics.drawString(line, x, y, 17);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // drawSoftKeys only checks whether each label is empty, so this shows just the right-hand
        // marker.
        drawSoftKeys("", "NO");
    }

    /**
     * page 0..2 selects a title and a body; in the body, '|' forces a line break through
     * drawWrappedText.
     */
    public final void drawIntroPage(int page) {
        clearBackground();
        String[][] pages = {{"游戏简介：", "游戏以《封神演义》为大背景，用现代的语言讲述《封神演义》，让玩家能深刻体会神仙大战的神话世界，体验利用身边的众多法宝华丽的击溃眼前的敌人的快感。"}, {"游戏控制：", "2468键：|上下左右移动|5键：普通攻击"}, {"人物属性介绍：", "生命：角色生命上限|攻击：角色造成的伤害"}};
        graphics.setColor(4674619);
        graphics.drawString(pages[page][0], 10, 27, 36);
        graphics.setClip(0, 30, screenWidth, screenHeight - 50);
        if (page == 0) {
            // Only page 0 scrolls, starting at y 110 and wrapping every 190 animTicks; the clip
            // from y 30 hides lines that pass under the title.
            drawWrappedText(graphics, pages[page][1], 11, 110 - engine.animTick % 190, screenWidth - 20, 4674619);
        } else {
            drawWrappedText(graphics, pages[page][1], 11, 30, screenWidth - 20, 4674619);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The page counter shows page + 1 over engine.menuLimit + 1, for example 1/3 when
        // menuLimit is 2.
        graphics.drawString(new StringBuffer().append("").append(page + 1).append("/").append(engine.menuLimit + 1).toString(), centerX, screenHeight - 2, 33);
        drawArrows(1, 50, screenHeight - 10);
        drawArrows(0, screenWidth - 50, screenHeight - 10);
        drawSoftKeys("", "NO");
    }

    public final void drawSoundSetting() {
        clearBackground();
        // Only a volume of 0 counts as off.
        String state = engine.volume == 0 ? "关" : "开";
        graphics.setColor(4674619);
        graphics.drawString(new StringBuffer().append("声音：").append(state).toString(), centerX, centerY - 10, 33);
        graphics.setColor(4674619);
        graphics.drawString("按左右键", centerX, centerY + 10, 33);
        graphics.drawString("可以开关声音", centerX, centerY + 30, 33);
        drawSoftKeys("", "NO");
    }

    public final void drawLoading(int index) {
        // The first call after the splash drops both splash images so they can be collected.
        if (pushLogo != null || logoImage != null) {
            pushLogo = null;
            logoImage = null;
        }
        clearBackground();
        drawWrappedText(graphics, GameData.tips[index], 10, 20, screenWidth - 20, 4674619);
        graphics.setColor(16711680);
        // Progress is gameState[9] * 100 / gameState[10] in integer math, so gameState[10] must
        // not be 0. For example, 3 of 12 gives 25%.
        graphics.drawString(new StringBuffer().append("载入中").append(gameState[9] * 100 / gameState[10]).append("%").toString(), screenWidth - 20, screenHeight - 10, 40);
    }

    /**
     * Shows the cards first..last of a five-entry menu with the selected card bobbing. While
     * engine.menuHeld is set, it shows a warning about quitting mid-chapter with yes and no
     * corners instead. Indexes must stay within 0..4 because icons and iconColors have five
     * entries.
     */
    public final void drawPrompt(int selected, int first, int last) {
        if (engine.menuHeld) {
            clearBackground();
            drawWrappedText(graphics, "如果中途退出，人物属性会回到本章开始的状态。", 2, 2, screenWidth - 4, 4674619);
            graphics.setColor(4674619);
            graphics.drawString("是", 2, screenHeight - 2, 36);
            graphics.drawString("否", screenWidth - 2, screenHeight - 2, 40);
            return;
        }
        clearBackground();
        int phase = 0;
        // The bob phase flips every three counts of gameState[1]: remainders 0..2 give offset 4,
        // and 3..5 give 0.
        if (gameState[1] % 6 > 2) {
            phase = 1;
        }
        int[] icons = {1, 8, 2, 3, 5};
        int[] iconColors = {16766331, 11508667, 11721675, 8826176, 15565394};
        int[] offsetsY = {4, 0};
        // Cards are 28 pixels apart starting at x 10. The selected card is passed y 24 or 20 and
        // the others 25; drawCard then raises each card by 20.
        for (int idx = first; idx <= last; idx++) {
            int slot = idx - first;
            if (idx == selected) {
                drawCard(10 + slot * 28, 20 + offsetsY[phase], iconColors[idx], icons[idx]);
            } else {
                drawCard(10 + slot * 28, 25, iconColors[idx], icons[idx]);
            }
        }
        drawArrows(1, 60, screenHeight - 10);
        drawArrows(0, screenWidth - 60, screenHeight - 10);
        drawSoftKeys("YES", "NO");
    }

    /**
     * Two-tab menu: a tab bar with the selected tab highlighted, then tab 0 shows player stats and
     * tab 1 shows the weapon upgrade.
     */
    public final void drawMenuPanel(int tab) {
        clearBackground();
        int top = 5;
        int left = 10;
        graphics.setColor(4129538);
        graphics.fillRect(left, top, screenWidth - 20, 27);
        graphics.setColor(14723072);
        graphics.fillRect(left + 2, top + 2, screenWidth - 24, 23);
        graphics.setColor(7759189);
        graphics.fillRect(left + 3, top + 3, screenWidth - 26, 21);
        graphics.setColor(14001415);
        graphics.fillRect(62, top + 3 + 3 + 1, 1, 16);
        graphics.fillRect(115, top + 3 + 3 + 1, 1, 16);
        // The highlight x is 9 + tab * 51, so tab 0 is lit from x 14 and tab 1 from x 65, around
        // the separators at 62 and 115.
        int tabX = 9 + tab * 51;
        graphics.setColor(16777169);
        graphics.fillRect(tabX + 5, top + 4, 47, 19);
        int[] labelIdx = {14, 6};
        graphics.setColor(0);
        for (int i = 0; i < labelIdx.length; i++) {
            graphics.drawString(menuLabels[labelIdx[i]], (left + 13) + i * 53, 10, 20);
        }
        switch (tab) {
            case 0: {
                drawPanel(7, 35, screenWidth - 14, screenHeight - 60, false);
                // The status page alternates every 60 animTicks: level, hp and attack for the
                // first half of each 120-tick cycle, then experience and money for the second
                // half.
                if (engine.animTick % 120 < 60) {
                    graphics.setColor(4674619);
                    graphics.drawString(new StringBuffer().append("等级:").append(engine.playerStats[0]).toString(), 7 + 8, 40, 20);
                    graphics.drawString(new StringBuffer().append("生命:").append(engine.hero.hp).append("/").append(engine.hero.maxHp).toString(), 7 + 8, 58, 20);
                    graphics.drawString(new StringBuffer().append("攻击:").append(engine.hero.attack).toString(), 7 + 8, 76, 20);
                } else {
                    graphics.setColor(4674619);
                    graphics.drawString(new StringBuffer().append("经验:").append(gameState[58]).append("/").append(gameState[59]).toString(), 7 + 8, 50, 20);
                    graphics.drawString(new StringBuffer().append("金钱：").append(engine.resources[0]).toString(), 7 + 8, 68, 20);
                }
                graphics.setColor(4674619);
                drawSoftKeys("", "NO");
                break;
            }
            case 1: {
                drawPanel(0, 35, screenWidth, screenHeight - 53, false);
                int weapon = gameState[18];
                // Tier 4 is the top weapon: only its name is shown, in its tier color, and the
                // left soft key is hidden.
                if (gameState[18] == 4) {
                    graphics.setColor(0);
                    graphics.drawString("最强武器", centerX, 50, 17);
                    drawShadowText(new int[]{0, colors[weapon]}, GameData.weaponNames[weapon], centerX, 68, 17);
                    drawSoftKeysIndexed("", -1, "NO", 12);
                    return;
                }
                graphics.setColor(0);
                // Below the top tier the tab cycles through three views every 40 animTicks: the
                // upgrade cost with the current and next weapon names, then hp, then attack. Each
                // view shows the current value and the value after upgrading, with set 22 frame 7
                // drawn between them.
                if (engine.animTick % 120 < 40) {
                    graphics.drawString(new StringBuffer().append("需金钱：").append(GameData.thresholds[weapon]).toString(), 7 + 8, 54, 20);
                    graphics.drawString(GameData.weaponNames[weapon], 7 + 8, 70, 20);
                    graphics.drawString(GameData.weaponNames[weapon + 1], 81, 70, 20);
                    drawSpriteRegion(22, 7, centerX, 83, 33, frameMap[0]);
                } else {
                    if (engine.animTick % 120 < 80) {
                        graphics.drawString("生命:", 7 + 8, 54, 20);
                        graphics.drawString(new StringBuffer().append("").append(engine.hero.maxHp).toString(), 7 + 8, 70, 20);
                        // The value after upgrading is a per-tier entry of GameData.trumpInfo plus
                        // a player stat: slot (tier + 1) * 10 + 8 for hp and + 9 for attack, so
                        // tier 1 reads slots 28 and 29.
                        graphics.drawString(new StringBuffer().append("").append(GameData.trumpInfo[(weapon + 1) * 10 + 8] + engine.playerStats[1]).toString(), 85, 70, 20);
                        drawSpriteRegion(22, 7, centerX, 83, 33, frameMap[0]);
                    } else {
                        graphics.drawString("攻击:", 7 + 8, 54, 20);
                        drawSpriteRegion(22, 7, centerX, 83, 33, frameMap[0]);
                        graphics.drawString(new StringBuffer().append("").append(engine.hero.attack).toString(), 7 + 8, 70, 20);
                        graphics.drawString(new StringBuffer().append("").append(GameData.trumpInfo[(weapon + 1) * 10 + 9] + engine.playerStats[2]).toString(), 85, 70, 20);
                    }
                }
                drawSoftKeysIndexed("OK", 21, "NO", 12);
                break;
            }
        }
    }

    /**
     * Draws one gameplay frame in a fixed layer order: tiled background, exit marker, optional
     * flash, actors with health bars, the first floating text, HUD bars, the overlay chosen by
     * gameState[7], then soft keys or status and boss bars, letterbox bars, and the dialog box
     * when gameState[7] is 3. gameState[5] and gameState[6] are the camera offsets added to every
     * world position.
     */
    public final void drawWorld(Vector actors, Vector items) {
        fillScreen(0);
        // While gameState[35] is non-zero the frame stays black and the counter drops by one per
        // paint, so a value of 3 blanks three frames.
        if (gameState[35] != 0) {
            gameState[35]--;
            return;
        }
        if (gameState[41] == 0) {
            for (int i = 0; i < 8; i++) {
                // The first image of the set that engine.cameraOffsets gives for chapter
                // gameState[29] is tiled eight times, 32 pixels apart, and only while
                // gameState[41] is 0. Java's remainder keeps the sign, so camera x -37 gives -5 -
                // 10 = -15 and tiles at -15, 17, ... 209.
                graphics.drawImage(regionImages[engine.cameraOffsets[gameState[29]]][0], gameState[5] % 16 - 10 + (i << 5), gameState[6], 20);
            }
        }
        int frameToggle = 0;
        // The blink phase changes every four counts of gameState[1]; the exit marker sways 5
        // pixels with it.
        if (gameState[1] % 8 > 3) {
            frameToggle = 1;
        }
        int[] sway = {5, 0};
        // The marker at the right edge appears only with no overlay, gameState[19] at 0, spawning
        // not locked, and outside the last room.
        if (gameState[7] == 0 && gameState[19] == 0 && !engine.spawnLocked && gameState[3] != GameData.rooms.length - 1) {
            drawSpriteRegion(22, 14, screenWidth - 25 + sway[frameToggle], 110 + gameState[6], 20, frameMap[0]);
        }
        // Flash mode 0 repaints the whole screen under the actors, alternating two fills with the
        // parity of gameState[41]. This hides the background and the exit marker.
        if (gameState[42] == 0 && gameState[41] != 0) {
            if (gameState[41] % 2 == 0) {
                fillScreen(0);
            } else {
                fillScreen(16711680);
            }
        }
        int size = actors.size();
        for (int i = 0; i < size; i++) {
            Actor actor = (Actor) actors.elementAt(i);
            // Same part walk as drawFrames, with the draw parameters supplied by
            // Actor.getDrawParams for the current camera offsets.
            int[] params = actor.getDrawParams(gameState[5], gameState[6]);
            partIndex = params[1];
            while (partIndex < params[2]) {
                partTransform = frameMap[GameData.spriteParts[params[0]][partIndex + 4]] ^ facingTransforms[params[5]][0];
                drawSpriteRegion(GameData.spriteParts[params[0]][partIndex], GameData.spriteParts[params[0]][partIndex + 1], params[3] - GameData.spriteParts[params[0]][partIndex + 2] * facingTransforms[params[5]][2], params[4] + GameData.spriteParts[params[0]][partIndex + 3], partAnchors[params[5]][GameData.spriteParts[params[0]][partIndex + 4]], partTransform);
                partIndex += 5;
            }
            // Kind 6 actors outside kindGroup 2 get a 22-by-5 outlined bar whose fill is hp * 21 /
            // maxHp pixels wide; for example, 30 of 60 hp gives 10 pixels. maxHp must not be 0.
            if (actor.kind == 6 && actor.kindGroup != 2) {
                graphics.setColor(0);
                graphics.drawRect(actor.x - 11 + gameState[5], actor.y + gameState[6], 22, 5);
                graphics.setColor(16711680);
                graphics.fillRect(actor.x - 11 + 1 + gameState[5], actor.y + 1 + gameState[6], actor.hp * 21 / actor.maxHp, 4);
            }
        }
        if (gameState[42] == 1 && gameState[41] != 0) {
            // Subtraction binds tighter than &, so this tests gameState[41] & 1: even counts pick
            // the first fill and odd counts the second. Modes 1 and 2 cover the actors too, unlike
            // mode 0.
            if ((gameState[41] & 2 - 1) == 0) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(0);
            }
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else if (gameState[42] == 2 && gameState[41] != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Only element 0 of items is drawn. Its y is text.y plus the camera, minus 80, plus twice
        // text.life, so life 10 puts it 60 pixels above text.y. Amount 0 shows just the item name;
        // otherwise it shows the name followed by :+amount.
        if (!items.isEmpty()) {
            FloatText text = (FloatText) items.elementAt(0);
            graphics.setColor(0);
            if (text.amount == 0) {
                drawShadowText(new int[]{0, 16777215}, GameData.itemNames[text.kind], text.x + gameState[5], text.y + gameState[6] - 80 + (text.life << 1), 0);
            } else {
                drawShadowText(new int[]{0, 16777215}, new StringBuffer().append(GameData.itemNames[text.kind]).append(":+").append(text.amount).toString(), text.x + gameState[5], text.y + gameState[6] - 80 + (text.life << 1), 0);
            }
        }
        // The HUD is hidden in overlay modes 1 and 3 and during a mode 0 flash.
        if (gameState[7] != 1 && gameState[7] != 3) {
            graphics.setColor(16711680);
            if (gameState[42] != 0 || gameState[41] == 0) {
                drawSpriteRegion(22, 2, 1, 5, 20, frameMap[0]);
                drawSpriteRegion(22, 1, 25, 8, 20, frameMap[0]);
                drawSpriteRegion(22, 1, 46, 8, 20, frameMap[2]);
                drawSpriteRegion(22, 1, 25, 18, 20, frameMap[0]);
                drawSpriteRegion(22, 1, 46, 18, 20, frameMap[2]);
                if (engine.playerStats[0] < 50) {
                    // The experience bar, 40 pixels wide at y 19, shows only below level 50. It is
                    // drawn full once gameState[58] exceeds gameState[59], so it never overflows;
                    // otherwise its width is gameState[58] * 40 / gameState[59], for example 10
                    // for 150 of 600.
                    if (gameState[58] > gameState[59]) {
                        graphics.setColor(8310516);
                        graphics.fillRect(26, 19, 40, 2);
                    } else {
                        graphics.setColor(8310516);
                        graphics.fillRect(26, 19, gameState[58] * 40 / gameState[59], 2);
                    }
                }
                graphics.setColor(65280);
                // The hp bar is hero.hp * 40 / hero.maxHp pixels wide, so a hero at full hp fills
                // all 40.
                graphics.fillRect(26, 9, engine.hero.hp * 40 / engine.hero.maxHp, 2);
            }
        }
        // Overlays by gameState[7]: 4 shows only the back soft key, 5 the level-up sheet with the
        // recentStats values beside the new playerStats, 6 the training info, and 8 the shop.
        if (gameState[7] == 4) {
            drawNoKey();
        } else if (gameState[7] == 5) {
            drawButton(0, 30, screenWidth, 95);
            graphics.setColor(0);
            graphics.drawString("等级提升", centerX, 32, 17);
            graphics.drawString("级", 2, 50, 20);
            graphics.drawString("命", 2, 68, 20);
            graphics.drawString("攻", 2, 86, 20);
            graphics.drawString(new StringBuffer().append("").append(engine.recentStats[0][0]).toString(), 20, 50, 20);
            graphics.drawString(new StringBuffer().append("").append(engine.recentStats[1][0]).toString(), 20, 68, 20);
            graphics.drawString(new StringBuffer().append("").append(engine.recentStats[2][0]).toString(), 20, 86, 20);
            drawSpriteRegion(22, 7, centerX + 10, 64, 33, frameMap[0]);
            drawSpriteRegion(22, 7, centerX + 10, 82, 33, frameMap[0]);
            drawSpriteRegion(22, 7, centerX + 10, 100, 33, frameMap[0]);
            graphics.drawString(new StringBuffer().append("").append(engine.playerStats[0]).toString(), screenWidth - 2, 50, 24);
            graphics.drawString(new StringBuffer().append("").append(engine.playerStats[1]).toString(), screenWidth - 2, 68, 24);
            graphics.drawString(new StringBuffer().append("").append(engine.playerStats[2]).toString(), screenWidth - 2, 86, 24);
            graphics.setColor(16711680);
            graphics.drawString("按5键继续", screenWidth - 15, 124, 40);
        } else if (gameState[7] == 6) {
            drawTrainingInfo();
        } else if (gameState[7] == 8) {
            drawShop();
        }
        // With gameState[19] at 0, only mode 0 draws soft keys. Otherwise the status texts appear,
        // the boss bar shows while spawning is locked except in mode 4, and mode 7 adds the use
        // prompt.
        if (gameState[19] == 0) {
            if (gameState[7] == 0) {
                drawSoftKeys("YES", "NO");
            }
        } else {
            drawStatusIcons();
            if (engine.spawnLocked && gameState[7] != 4) {
                drawBossBar();
            }
            if (gameState[7] == 7) {
                drawUsePrompt();
            }
        }
        graphics.setColor(0);
        // Letterbox bars of height gameState[37] at the top and bottom; a value of 0 draws
        // nothing.
        graphics.fillRect(0, 0, screenWidth, gameState[37]);
        graphics.fillRect(0, screenHeight - gameState[37], screenWidth, screenHeight);
        int mode = gameState[7];
        // gameState[22] and gameState[23] pick a wordInfo row and a triple within it (speaker name
        // index, side, line set), and gameState[24] is the first line shown. Two lines are drawn
        // per step, and the box disappears once that index reaches the line count. Side 0 puts the
        // name box on the left; any other value puts it on the right.
        if (mode == 3) {
            int row = gameState[22];
            int col = gameState[23];
            int frame = gameState[24];
            if (frame < GameData.wordLines[GameData.wordInfo[row][2 + col * 3]].length) {
                short first = GameData.wordInfo[row][0 + col * 3];
                short second = GameData.wordInfo[row][1 + col * 3];
                short third = GameData.wordInfo[row][2 + col * 3];
                drawPanel(0, screenHeight - 40, screenWidth, 40, false);
                drawList(GameData.wordLines[third], 5, screenHeight - 36, frame, 2, 4674619);
                if (second == 0) {
                    drawPanel(0, screenHeight - 64, 68, 26, false);
                    graphics.setColor(4674619);
                    graphics.drawString(GameData.npcNames[first], 34, screenHeight - 43, 33);
                } else {
                    drawPanel(screenWidth - 68, screenHeight - 64, 68, 26, false);
                    graphics.setColor(4674619);
                    graphics.drawString(GameData.npcNames[first], screenWidth - 29, screenHeight - 43, 33);
                }
                graphics.setColor(16711680);
                drawShadowText(new int[]{16711680, 16777215}, "按5键继续对话", centerX, centerY, 33);
                graphics.setColor(0);
            }
        }
    }

    /**
     * Buy and sell buttons 35 pixels apart; the cursor sprite sits beside the button chosen by
     * gameState[74], which is 0 or 1.
     */
    public final void drawShop() {
        clearBackground();
        String[] labels = {"购  买", "出  售"};
        for (int i = 0; i < 2; i++) {
            drawButton(20, 55 + i * 35, screenWidth - 40, 30);
            graphics.setColor(0);
            graphics.drawString(labels[i], centerX, 80 + i * 35, 33);
            drawSpriteRegion(22, 1, 25, 70 + gameState[74] * 35, 10, frameMap[0]);
        }
        drawSoftKeys("YES", "NO");
    }

    /**
     * Card menu like drawPrompt but with seven entries (icons and textColors), arrows at
     * mid-height and a corner image. Showing it drops the about background and the dialog image
     * arrays.
     */
    public final void drawChapterSelect(int current, int first, int last) {
        if (bgImage != null) {
            bgImage = null;
        }
        clearBackground();
        int[] icons = {0, 1, 22, 2, 3, 4, 7};
        int phase = 0;
        if (gameState[1] % 6 > 2) {
            phase = 1;
        }
        int[] offsetsY = {4, 0};
        for (int idx = first; idx <= last; idx++) {
            int slot = idx - first;
            if (idx == current) {
                drawCard(24 + slot * 28, 20 + offsetsY[phase], textColors[idx], icons[idx]);
            } else {
                drawCard(24 + slot * 28, 20, textColors[idx], icons[idx]);
            }
        }
        drawArrows(1, 17, centerY - 10);
        drawArrows(0, screenWidth - 17, centerY - 10);
        drawSoftKeys("Yes", "");
        popupImages = null;
        shopImages = null;
        // Only slot 0 of the two-slot array is loaded; a load failure prints a message and leaves
        // that slot null. releaseDialogImages drops the array again.
        if (dialogImages == null) {
            dialogImages = new Image[2];
            try {
                dialogImages[0] = Image.createImage("/data/push/this1.png");
            } catch (Exception e) {
                System.out.println("pic is error");
            }
        }
        // Anchor 40 is BOTTOM|RIGHT, so the image sits in the lower-right corner.
        graphics.drawImage(dialogImages[0], screenWidth, screenHeight - 2, 40);
    }

    /**
     * Draws a 25-by-107 card with its label written vertically, one character per row, centred at
     * x + 12. Row spacing depends on label length: 15 pixels for six characters, 18 for four or
     * five, 25 for three and 30 for two. Labels of any other length get no text.
     */
    private void drawCard(int x, int y, int color, int label) {
        // The card's top edge is 20 pixels above the y the caller passes.
        y -= 20;
        graphics.setColor(8421476);
        graphics.fillRect(x, y, 25, 107);
        graphics.setColor(4129538);
        graphics.fillRect(x, y, 24, 106);
        graphics.setColor(color);
        graphics.fillRect(x + 2, y + 2, 20, 102);
        graphics.setColor(4674619);
        if (menuLabels[label].length() == 6) {
            for (int j = 0; j < menuLabels[label].length(); j++) {
                graphics.drawChar(menuLabels[label].charAt(j), x + 12, y + 16 + j * 15, 33);
            }
        } else if (menuLabels[label].length() == 4) {
            for (int j = 0; j < menuLabels[label].length(); j++) {
                graphics.drawChar(menuLabels[label].charAt(j), x + 12, y + 26 + 5 + j * 18, 33);
            }
        } else if (menuLabels[label].length() == 2) {
            for (int j = 0; j < menuLabels[label].length(); j++) {
                graphics.drawChar(menuLabels[label].charAt(j), x + 12, y + 40 + 5 + j * 30, 33);
            }
        } else if (menuLabels[label].length() == 3) {
            for (int j = 0; j < menuLabels[label].length(); j++) {
                graphics.drawChar(menuLabels[label].charAt(j), x + 12, y + 30 + 5 + j * 25, 33);
            }
        } else if (menuLabels[label].length() == 5) {
            for (int j = 0; j < menuLabels[label].length(); j++) {
                graphics.drawChar(menuLabels[label].charAt(j), x + 12, y + 23 + 5 + j * 18, 33);
            }
        }
    }

    public final void drawNoKey() {
        drawSoftKeys("", "NO");
    }

    /**
     * Layered health bar for enemies[0] when its kindGroup is 2, hidden during a flash. Each layer
     * from maxCount down to loopCount + 1 is drawn in barColors[j] at full width, except the layer
     * just above loopCount, which is scaled by hp / maxHp. For example, maxCount 3 and loopCount 1
     * draw layer 3 full, then layer 2 at hp's share over it. j indexes a four-entry array, so
     * maxCount must be at most 3.
     */
    private void drawBossBar() {
        if (gameState[41] > 0) {
            return;
        }
        if (engine.enemies[0].kindGroup == 2) {
            graphics.setColor(4674619);
            graphics.drawString(GameData.monsterNames[engine.enemies[0].nameIndex], screenWidth - 10, 0 + screenHeight - 15, 40);
            int[] barColors = {16711680, 12222372, 16773458, 16711680};
            graphics.setColor(0);
            graphics.fillRect(2, screenHeight - 14, screenWidth - 4, 11);
            for (int j = engine.enemies[0].maxCount; j > engine.enemies[0].loopCount; j--) {
                int segment;
                if (engine.enemies[0].loopCount + 1 == j) {
                    segment = engine.enemies[0].hp * (screenWidth - 6) / engine.enemies[0].maxHp;
                } else {
                    segment = screenWidth - 6;
                }
                graphics.setColor(barColors[j]);
                // Bars are right-aligned, so a shrinking layer uncovers the one below from the
                // left.
                graphics.fillRect(3 + (screenWidth - 6) - segment, screenHeight - 13, segment, 9);
            }
        }
    }

    /**
     * Lists the active hero statuses 0..8 down the right edge from y 75, 30 pixels apart, blinking
     * between two colors every four counts of gameState[1]. Statuses 3..8 show GameData.tips
     * entries 114..119, and statuses 0..2 all use entry 0.
     */
    private void drawStatusIcons() {
        if (gameState[41] > 0) {
            return;
        }
        int startY = 75;
        int[] names = {0, 0, 0, 114, 115, 116, 117, 118, 119};
        for (int i = 0; i < names.length; i++) {
            if (engine.hero.hasStatus(i)) {
                if (gameState[1] % 8 > 3) {
                    drawShadowText(new int[]{16777215, 0}, GameData.tips[names[i]], screenWidth, startY, 40);
                } else {
                    drawShadowText(new int[]{16711680, 0}, GameData.tips[names[i]], screenWidth, startY, 40);
                }
                startY += 30;
            }
        }
    }

    /**
     * Reveals the title of chapter gameState[29], then subtitle entries one at a time as
     * gameState[72] passes 9, 15, 25 and 35, placed at x 20, 45, 70 and 95. Nothing is drawn for
     * values up to 1 or above 45.
     */
    private void drawChapterTitle() {
        if (gameState[72] > 1) {
            if (gameState[72] <= 9) {
                drawShadowText(new int[]{0, 16777215}, chapterNames[gameState[29]], centerX, 30, 17);
            } else if (gameState[72] <= 15) {
                drawShadowText(new int[]{0, 16777215}, chapterNames[gameState[29]], centerX, 30, 17);
                drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][0], 20, 70, 20);
            } else if (gameState[72] <= 25) {
                drawShadowText(new int[]{0, 16777215}, chapterNames[gameState[29]], centerX, 30, 17);
                drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][0], 20, 70, 20);
                drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][1], 45, 70, 20);
            } else if (gameState[72] <= 35) {
                drawShadowText(new int[]{0, 16777215}, chapterNames[gameState[29]], centerX, 30, 17);
                drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][0], 20, 70, 20);
                drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][1], 45, 70, 20);
                drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][2], 70, 70, 20);
            } else if (gameState[72] <= 45) {
                drawShadowText(new int[]{0, 16777215}, chapterNames[gameState[29]], centerX, 30, 17);
                drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][0], 20, 70, 20);
                drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][1], 45, 70, 20);
                drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][2], 70, 70, 20);
                drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][3], 95, 70, 20);
            }
        }
    }

    /**
     * Lays characters on a fixed grid whose cells are font.charWidth('一') wide, each character
     * drawn on its own in its cell, with rows font height + 4 pixels apart. skip shifts later
     * characters so that a '|' moves the text to the next row.
     */
    private void drawWrappedText(Graphics graphics, String s, int x, int y, int width, int color) {
        int charWidth = font.charWidth('一');
        int lineHeight = font.getHeight() + 3;
        // perLine is how many cells fit, and the grid is centred by half the leftover width. With
        // 12-pixel glyphs, width 156 gives 13 cells and offset 0, and width 160 gives 13 and
        // offset 2. width must hold at least one cell, or the modulo by perLine throws.
        int perLine = width / charWidth;
        int offsetX = (width % charWidth) / 2;
        graphics.setColor(color);
        int skip = 0;
        for (int pos = 0; pos < s.length(); pos++) {
            String piece;
            if ((piece = s.substring(pos, pos + 1)).equals("|") || piece == null) {
                // A '|' mid-row adds enough skip that the next character lands at the start of the
                // next row, less one for the '|' itself: with perLine 10 and '|' at position 3,
                // skip grows by 6, so position 4 maps to cell 10. A '|' that falls at a row start
                // only cancels its own cell.
                if ((pos + skip) % perLine != 0) {
                    skip += perLine - (pos + skip) % perLine - 1;
                } else {
                    skip--;
                }
            } else {
                graphics.drawString(piece, x + offsetX + (skip + pos) % perLine * charWidth, y + (lineHeight + 1) * ((skip + pos) / perLine), 20);
            }
        }
    }

    /**
     * Draws lines start through start + count - 1, skipping indexes outside the array, with rows
     * GameData.lineHeight - 2 apart and characters GameData.charWidth apart. Because the color
     * parameter is overwritten, a '#' code changes the color for the rest of the call, across
     * later lines too; the digit must be 0 or 1.
     */
    private void drawList(String[] lines, int x, int y, int start, int count, int color) {
        int[] palette = {4674619, 16711680};
        graphics.setColor(color);
        for (int line = 0; line < count; line++) {
            int idx;
            if ((idx = line + start) > -1 && idx < lines.length) {
                String text = lines[idx];
                int px = x;
                int charIdx = 0;
                for (int pos = 0; pos < text.length(); pos++) {
                    char ch;
                    if ((ch = text.charAt(pos)) == '#') {
                        // '#' followed by a digit switches to that palette color
                        color = palette[Integer.parseInt(new StringBuffer().append(text.charAt(++pos)).append("").toString())];
                    } else {
                        // charIdx counts only drawn characters, so a '#' code takes no space.
                        int charX = px + charIdx * GameData.charWidth;
                        int charY = y + line * (GameData.lineHeight - 2);
                        graphics.setColor(color);
                        graphics.drawChar(ch, charX, charY, 20);
                        charIdx++;
                    }
                }
            }
        }
    }

    /**
     * Two story modes by gameState[30]: 0 shows the title card for chapter gameState[29], and 1
     * types out story text number gameState[31]. Other values draw nothing.
     */
    public final void drawStory() {
        if (gameState[30] == 0) {
            fillScreen(0);
            int i = gameState[29];
            switch (i) {
                case 0: case 1: case 2: case 3: case 4: {
                    drawChapterTitle();
                    break;
                }
                // Chapter 5 uses its own layout under the same gameState[72] thresholds: the title
                // two pixels right, the first subtitle entry at (30, 60), and the rest on a row at
                // y 90 from x 45, 25 pixels apart.
                case 5: {
                    if (gameState[72] > 1) {
                        if (gameState[72] <= 9) {
                            drawShadowText(new int[]{0, 16777215}, chapterNames[gameState[29]], centerX + 2, 30, 17);
                        } else if (gameState[72] <= 15) {
                            drawShadowText(new int[]{0, 16777215}, chapterNames[gameState[29]], centerX + 2, 30, 17);
                            drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][0], 30, 60, 20);
                        } else if (gameState[72] <= 25) {
                            drawShadowText(new int[]{0, 16777215}, chapterNames[gameState[29]], centerX + 2, 30, 17);
                            drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][0], 30, 60, 20);
                            drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][1], 45, 90, 20);
                        } else if (gameState[72] <= 35) {
                            drawShadowText(new int[]{0, 16777215}, chapterNames[gameState[29]], centerX + 2, 30, 17);
                            drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][0], 30, 60, 20);
                            drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][1], 45, 90, 20);
                            drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][2], 45 + 25, 90, 20);
                        } else if (gameState[72] <= 45) {
                            drawShadowText(new int[]{0, 16777215}, chapterNames[gameState[29]], centerX + 2, 30, 17);
                            drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][0], 30, 60, 20);
                            drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][1], 45, 90, 20);
                            drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][2], 45 + 25, 90, 20);
                            drawShadowText(new int[]{0, 16777215}, chapterSubtitles[gameState[29]][3], 45 + 25 + 25, 90, 20);
                        }
                    }
                    break;
                }
                default: {
                    drawChapterTitle();
                    break;
                }
            }
        } else if (gameState[30] == 1) {
            // Glyphs are placed on an 18-by-20 grid starting at x 10 plus the margin; '|' starts a
            // new row.
            fillScreen(0);
            String[] texts = {"灵珠子被元始天尊封印神力投入凡间转世投胎，十年以后....", "哪吒迅速的处理掉了夜叉的尸体", "与此同时....|龙宫大殿....", "哪吒击败了敖丙,回到了陈塘关", "哪吒轻松的拉开弓，朝天射了一箭", "这时震天箭呼啸而至", "碧云童子被震天箭射杀，一击毙命", "彩云童子迅速返回了白骨洞", "哪吒心急火燎的回到了金光洞", "是谁这么大胆在金光洞内撒野!", "哪吒又快速的赶回家中，向父母报信", "哪吒缓缓的举起武器，朝向了自己", "哪吒自尽而亡，殷氏悲痛欲绝", "秘境之石突然发出五色的光芒,把哪吒吸入其中", "哪吒服下了火枣。4个时辰之后........", "太乙真人向哪吒讲述了他的前世以及下凡的原因.........又过了一个时辰", "神秘人似乎不愿意与哪吒纠缠，放弃了那个老头转身准备离去", "姜子牙在哪吒的护送下来到了西岐，姜子牙经历“钓鱼事件”后被周王封为相国，数月后.........", "这时阵内传来一声巨响，右阵之门打开", "哪吒破了闻太师的两仪阵之后，与姜子牙同返西岐，但是一路之上姜子牙似依然忧心忡忡.........", "这时阵内传来一声巨响，左阵之门打开", "这时阵内传来一声巨响，下阵之门打开", "这时阵内传来一声巨响，上阵之门打开", "大侠请重新来过!", "哪吒把申公豹击倒在地", "由于开启了东海秘境之石，现在所有的秘境之石都被开启了！秘境之内杀敌可以获得更高的经验以及稀有素材!以后秘境死亡不会造成任何惩罚!", "哪吒和姜子牙回到西岐.西岐举国欢庆!", "恭喜您通关!", "前方敌人强大，建议去秘境修炼至30级。", "前方敌人逆天，建议去秘境修炼至40级。", "太乙真人祭出九龙神火罩,仅一个回合石矶就败下阵来", "商朝末年，纣王骄奢淫逸、残暴无常。更有狐妖妲己祸乱宫闱残害忠良，以至于各路诸侯怨声载道，纷纷起兵反抗商朝.", ""};
            // Typewriter effect: one more character is revealed each frame.
            String text = texts[gameState[31]];
            int width = screenWidth - 20;
            int shown = gameState[1];
            // Half of what is left of the width after whole 18-pixel glyphs, so the text is centred.
            int margin = width % 18 / 2;
            int charX = margin + 10;
            int charY = 10;
            graphics.setColor(16777215);
            char[] chars = text.toCharArray();
            // gameState[1] + 1 characters are shown, capped at the text length.
            if (shown < chars.length) {
                shown++;
            } else {
                shown = chars.length;
            }
            for (int pos = 0; pos < shown; pos++) {
                char ch;
                if ((ch = chars[pos]) == '|') {
                    charX = margin + 10;
                    charY += 20;
                } else {
                    graphics.drawChar(ch, charX, charY, 20);
                    charX += 18;
                    // A new row starts when the next x passes width - 8. With screenWidth 176,
                    // width is 156 and the margin 6, so glyphs sit at x 16, 34, ... 142, eight per
                    // row, and x 160 triggers the wrap.
                    if (charX > width + 10 - 18) {
                        charX = margin + 10;
                        charY += 20;
                    }
                }
            }
        }
    }

    /**
     * Tips 14 and 30 get a panel with up to five wrapped lines and a continue hint. Other indexes
     * depend on engine.cooldownLevel: below 2 a 2-pixel line at y 50, exactly 2 nothing, and above
     * 2 a banner with the tip. Negative indexes draw nothing.
     */
    public final void drawImageScene(int index) {
        if (index < 0) {
            return;
        }
        if (index == 14) {
            drawPanel(10, 20, screenWidth - 20, 140, false);
            drawList(wrapText(GameData.tips[index], screenWidth - 32), 14, 26, 0, 5, 4674619);
            graphics.setColor(16711680);
            graphics.drawString("按0键继续", 157, 153, 40);
            return;
        }
        if (index == 30) {
            drawPanel(2, 7, screenWidth - 4, screenHeight - 14, false);
            drawList(wrapText(GameData.tips[index], screenWidth - 12), 6, 9, 0, 5, 4674619);
            graphics.setColor(16711680);
            graphics.drawString("按0键继续", screenWidth - 6, screenHeight - 9, 40);
            return;
        }
        if (engine.cooldownLevel < 2) {
            fillArea(0, 50, screenWidth, 2, 16777215);
            return;
        }
        if (engine.cooldownLevel != 2) {
            drawButton(-4, 55, screenWidth + 8, 20);
            drawOutlinedText(shadowColors, GameData.tips[index], centerX, 57, 17);
        }
    }

    private void fillArea(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, y, width, height);
    }

    /**
     * Only whether each label is empty matters; the label text itself is not drawn. On screen 12
     * fixed text labels are used, with the left argument's label in the bottom-right corner and
     * the right argument's in the bottom-left. On other screens, set 22 frames 6 and 5 mark the
     * bottom-left and bottom-right corners.
     */
    private void drawSoftKeys(String left, String right) {
        graphics.setColor(8826177);
        int mode = engine.screenId;
        if (mode == 12) {
            if (left.length() > 0) {
                drawShadowText(new int[]{16776960, 16711680}, "状态", screenWidth, screenHeight - 2, 40);
            }
            if (right.length() > 0) {
                drawShadowText(new int[]{16776960, 16711680}, "菜单", 0, screenHeight - 2, 36);
            }
        } else {
            if (left.length() > 0) {
                drawSpriteRegion(22, 6, 0, screenHeight - 2, 36, frameMap[0]);
            }
            if (right.length() > 0) {
                drawSpriteRegion(22, 5, screenWidth, screenHeight - 2, 40, frameMap[0]);
            }
        }
    }

    /**
     * Like drawSoftKeys off screen 12, plus text 13 pixels in from each marker:
     * menuLabels[leftIndex] on the left and menuLabels[12] on the right.
     */
    private void drawSoftKeysIndexed(String left, int leftIndex, String right, int rightIndex) {
        graphics.setColor(0);
        if (left.length() > 0) {
            drawSpriteRegion(22, 6, 0, screenHeight - 2, 36, frameMap[0]);
            graphics.drawString(menuLabels[leftIndex], 0 + 13, screenHeight - 2, 36);
        }
        if (right.length() > 0) {
            drawSpriteRegion(22, 5, screenWidth, screenHeight - 2, 40, frameMap[0]);
            graphics.drawString(menuLabels[12], screenWidth - 13, screenHeight - 2, 40);
        }
    }

    /**
     * Fills a rectangle 5 pixels larger than the screen on every side with the menu background
     * color.
     */
    private void clearBackground() {
        graphics.setColor(16764721);
        graphics.fillRect(-5, -5, screenWidth + 10, screenHeight + 10);
    }

    /**
     * When the canvas is hidden, any screen other than 0, 1, 6 and 26 switches to screen 26 and
     * pauses the engine, unless engine.dialogMode is 1. Excluding 26 means a second hide does not
     * switch again.
     */
    protected final void hideNotify() {
        if (engine.screenId != 0) {
            if (engine.screenId != 1) {
                if (engine.screenId != 26) {
                    if (engine.screenId != 6 && engine.dialogMode != 1) {
                        engine.changeScreen(26, 1);
                        engine.pause();
                    }
                }
            }
        }
    }

    public final void drawReturnPrompt() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        // Once engine.endingShown is set, a returning message replaces the press-5 hint.
        if (engine.endingShown) {
            graphics.drawString("正在返回...", centerX, centerY, 33);
        } else {
            graphics.drawString("按5键返回", centerX, centerY, 33);
        }
    }

    /**
     * Splits s into lines of at most maxWidth pixels, counting each char as charWidth wide. '|'
     * forces a break and is dropped. "#d" codes take no width and stay in the text for drawList.
     * Returns null for an empty string.
     */
    private String[] wrapText(String s, int maxWidth) {
        String text = s;
        String[] lines = null;
        int start = 0;
        int end = -1;
        int width = 0;
        // start marks the first character of the current line and end the character being
        // examined; width sums GameData.charWidth over the characters since start.
        while (start < text.length()) {
            end++;
            int at = end;
            // Past the last character, the rest becomes the final line. A text ending in '|' gets
            // no trailing empty line, because start already equals the length.
            if (end > text.length() - 1) {
                lines = appendString(lines, text.substring(start));
                break;
            }
            if (text.charAt(at) == '|') {
                lines = appendString(lines, text.substring(start, end));
                end++;
                start = end;
                width = 0;
                // After the line before '|' is stored, start moves past the '|'; end is stepped
                // back so the loop's end++ lands on the character after it.
                end--;
            } else if (text.charAt(at) != '#') {
                // The character that overflows starts the next line and is counted again there.
                // For example, with charWidth 12 and maxWidth 30, "abcd" gives a 12, b 24, then c
                // 36, which closes "ab"; then c 12, d 24, and the end of the text gives "cd".
                if ((width += GameData.charWidth) > maxWidth) {
                    lines = appendString(lines, text.substring(start, end));
                    start = end;
                    width = 0;
                    end--;
                }
            } else {
                // Skips the digit of a '#' code, so neither character adds width.
                end++;
            }
        }
        return lines;
    }

    /**
     * Returns a new array one longer with s at the end, or a one-element array when lines is null.
     * Each call copies all earlier lines.
     */
    private static String[] appendString(String[] lines, String s) {
        String[] grown;
        if (lines == null) {
            grown = new String[]{s};
        } else {
            grown = new String[lines.length + 1];
            System.arraycopy(lines, 0, grown, 0, lines.length);
            grown[grown.length - 1] = s;
        }
        return grown;
    }

    /**
     * Draws set 22, frame 15: direction 0 with transform 4 anchored VCENTER|LEFT at x + 1, and
     * direction 1 with transform 7 anchored VCENTER|RIGHT at x - 1. Both move 2 pixels outward in
     * one blink phase of gameState[1] % 8.
     */
    private void drawArrows(int direction, int x, int y) {
        int phase = 0;
        if (gameState[1] % 8 > 3) {
            phase = 1;
        }
        int[] sway = {2, 0};
        switch (direction) {
            case 0:
                drawSpriteRegion(22, 15, x + 1 + sway[phase], y, 6, frameMap[4]);
                break;
            case 1:
                drawSpriteRegion(22, 15, x - 1 - sway[phase], y, 10, frameMap[7]);
                break;
        }
    }

    /**
     * Clear-save confirmation: a title frame built from five nested rectangles, the label
     * menuLabels[0] placed by its length, and the instructions in a panel.
     */
    public final void drawSaveMenu() {
        clearBackground();
        int length = menuLabels[0].length();
        graphics.setColor(11316364);
        graphics.fillRect(16 + 2, 0 + 2, 95 + 1, 22 + 1);
        graphics.setColor(5125376);
        graphics.fillRect(16 + 2, 0 + 2, 95, 22 + 1);
        graphics.setColor(16306783);
        graphics.fillRect(16 + 3, 0 + 3, 95 - 2, 22 - 1);
        graphics.setColor(4142637);
        graphics.fillRect(16 + 4, 0 + 4, 95 - 4, 22 - 3);
        graphics.setColor(16645594);
        graphics.fillRect(16 + 5, 0 + 5, 95 - 6, 22 - 5);
        graphics.setColor(9550791);
        // x shifts with label length (68 for four characters, 67 for three, 65 for two); other
        // lengths draw no title text.
        if (length == 4) {
            drawShadowText(new int[]{0, 8826177}, menuLabels[0], 68, 20 + 3, 33);
        } else if (length == 3) {
            drawShadowText(new int[]{0, 8826177}, menuLabels[0], 67, 20 + 3, 33);
        } else if (length == 2) {
            drawShadowText(new int[]{0, 8826177}, menuLabels[0], 65, 20 + 3, 33);
        }
        drawPanel(5, 35, screenWidth - 10, 80, false);
        String[] lines = {"按左软键，", "清除存档", "按右软键返回"};
        graphics.setColor(4674619);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], centerX, 40 + i * 25, 17);
        }
        drawSoftKeys("YES", "NO");
    }

    /**
     * Overlay for mode 7: wrapped question text at the top, then the use and give-up buttons 85
     * pixels apart, with the cursor sprite at x 25.
     */
    private void drawUsePrompt() {
        drawPanel(0, 0, screenWidth, 80, false);
        graphics.setColor(4674619);
        drawWrappedText(graphics, "不要迷恋哥,哥只是个人偶!只要心中有信仰，就一定会满血满怒气复活一次！是否使用人偶!", 5, 5, screenWidth - 10, 4674619);
        graphics.setColor(4674619);
        String[] buttons = {"使  用", "放  弃"};
        for (int i = 0; i < 2; i++) {
            drawPanel(25 + i * 85, 80, 50, 30, false);
            if (0 == i) {
                drawOutlinedText(shadowColors, buttons[0], (25 + i * 85 + 25), 80 + 27, 33);
            } else {
                drawOutlinedText(shadowColors, buttons[1], 160 - 25, 80 + 27, 33);
            }
            drawSpriteRegion(22, 1, 25, 80 + 15, 10, frameMap[0]);
        }
        drawSoftKeys("Yes", "NO");
    }

    /**
     * Entry screen for training area gameState[63], which must be 0..3: its hint text, the
     * possible drop icons from set 29, 30 pixels apart from x 100, and the enter and leave
     * buttons.
     */
    private void drawTrainingInfo() {
        drawPanel(0, 0, screenWidth, 100, false);
        String[] hints = {"这里是练级的好地方哦,建议等级10到20,最后守护者敖丙,进入需消耗金钱1000", "这里是练级和刷素材的好地方哦,建议等级20级到30级,进入需消耗金钱2000", "这里是练级的好地方哦,建议等级30到40,最后守护者石矶,进入需消耗金钱3000", "这里是练级的好地方哦,建议等级40到50,最后守护者闻仲,进入需消耗金钱4000"};
        drawWrappedText(graphics, hints[gameState[63]], 5, 5, screenWidth - 10, 4674619);
        graphics.drawString("可能掉落素材:", 6, 93, 36);
        for (int i = 0; i < dropTable[gameState[63]].length; i++) {
            drawSpriteRegion(29, dropTable[gameState[63]][i], 100 + i * 30, 92, 33, frameMap[0]);
        }
        graphics.setColor(4674619);
        String[] buttons = {"进  入", "离  开"};
        for (int i = 0; i < 2; i++) {
            drawPanel(30 + i * 135, 100, 50, 30, false);
            if (0 == i) {
                drawOutlinedText(shadowColors, buttons[0], (30 + i * 135 + 25), 100 + 27, 33);
            } else {
                drawOutlinedText(shadowColors, buttons[1], (135 + 30 + 25), 100 + 27, 33);
            }
            drawSpriteRegion(22, 1, 35, 100 + 15, 10, frameMap[0]);
        }
        drawSoftKeys("YES", "NO");
    }

    public final void stopGame() {
        // The loop reads this flag once per pass, so the app quits after the current frame
        // finishes.
        stopped = true;
    }

    /**
     * Draws all of image 0 of set 57 at the top-left, so set 57 must have been loaded;
     * gameState[73] equal to 1 adds the press-5 hint.
     */
    public final void drawEntrance() {
        int transform = frameMap[0];
        graphics.drawRegion(regionImages[57][0], 0, 0, regionImages[57][0].getWidth(), regionImages[57][0].getHeight(), transform, 0 + 0, 0 + 0, 20);
        if (gameState[73] == 1) {
            graphics.setColor(16777215);
            graphics.drawString("按5键进入", centerX + 20, screenHeight - 5, 33);
        }
    }

    /**
     * Paid-purchase pages selected by page: 0..4 describe an item and its cost, 8 shows the send
     * progress for engine.selectedItem, 9 shows the send status from engine.dialogMode, and 10 and
     * 11 are option lists with a cursor at engine.shopIndex.
     */
    public final void drawShopPage(int page) {
        clearBackground();
        graphics.setColor(4674619);
        switch (page) {
            case 0: case 1: case 2: case 3: case 4: {
                // The price per message is the integer quotient of upgradeCost and upgradeMax for
                // engine.pendingAction, so 6 and 3 give 2; upgradeMax must not be 0.
                String text = new StringBuffer().append("资费").append(engine.upgradeCost[engine.pendingAction]).append("元，需发").append(engine.upgradeMax[engine.pendingAction]).append("条短信，").append(engine.upgradeCost[engine.pendingAction] / engine.upgradeMax[engine.pendingAction]).append("元/条，不含通信费。").toString();
                // smsSave[page + 5] counts messages already sent for this item, and the remaining
                // count is upgradeMax[page] minus that.
                int sent = engine.smsSave[page + 5];
                int remain = 0 - sent;
                String textRemain = new StringBuffer().append("您已经发送").append(sent).append("条短信,还需要再发").append(remain = engine.upgradeMax[page] - sent).append("条短信才能购买成功").toString();
                // Each item is shown in two steps chosen by engine.holdTicks: 0 shows the
                // description with a next-page key, and any other value shows the cost or progress
                // text with a send key. Once a message has been sent, the description page also
                // carries the cost text.
                if (engine.smsSave[page + 5] > 0) {
                    if (engine.holdTicks == 0) {
                        drawWrappedText(graphics, new StringBuffer().append(storyTexts[page]).append(text).toString(), 5, 5, screenWidth - 10, 4674619);
                        graphics.drawString("下一页", 2, screenHeight - 2, 36);
                        graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
                    } else {
                        drawWrappedText(graphics, textRemain, 5, 5, screenWidth - 10, 4674619);
                        graphics.drawString("发送", 2, screenHeight - 2, 36);
                        graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
                    }
                } else {
                    if (engine.holdTicks == 0) {
                        drawWrappedText(graphics, storyTexts[page], 5, 5, screenWidth - 10, 4674619);
                        graphics.drawString("下一页", 2, screenHeight - 2, 36);
                        graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
                    } else {
                        drawWrappedText(graphics, text, 5, 5, screenWidth - 10, 4674619);
                        graphics.drawString("发送", 2, screenHeight - 2, 36);
                        graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
                    }
                }
                break;
            }
            case 8: {
                graphics.setColor(3014622);
                int sent = engine.smsSave[5 + engine.selectedItem];
                int remain = 0 - sent;
                String text = new StringBuffer().append("您已经发送").append(sent).append("条短信,还需要再发送").append(remain = engine.upgradeMax[engine.selectedItem] - sent).append("条短信才能购买成功").toString();
                drawWrappedText(graphics, text, 6, 30, screenWidth - 20, 4674619);
                graphics.drawString("发送", 2, screenHeight - 2, 36);
                graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
                break;
            }
            case 9: {
                graphics.setColor(4674619);
                // dialogMode 1 means sending, 2 failed and 3 succeeded. Items 0 and 1 report a
                // restart and that the feature is not charged again; the other items report that
                // the charge was saved.
                if (engine.dialogMode == 1) {
                    graphics.drawString("发送中", centerX, centerY, 33);
                } else if (engine.dialogMode == 2) {
                    graphics.drawString("发送失败", centerX, centerY, 33);
                    drawSoftKeys("", "cancel");
                } else if (engine.dialogMode == 3) {
                    if (engine.selectedItem == 0) {
                        graphics.drawString("购买成功", centerX, centerY - 30, 33);
                        graphics.drawString("重新开始游戏", centerX, centerY, 33);
                        graphics.drawString("此功能不再收费", centerX, centerY + 30, 33);
                    } else if (engine.selectedItem == 1) {
                        graphics.drawString("购买成功", centerX, centerY - 30, 33);
                        graphics.drawString("重新开始游戏", centerX, centerY, 33);
                        graphics.drawString("此功能不再收费", centerX, centerY + 30, 33);
                    } else {
                        graphics.drawString("发送成功", centerX, centerY - 15, 33);
                        graphics.drawString("计费已保存", centerX, centerY + 15, 33);
                    }
                    drawSoftKeys("", "cancel");
                }
                break;
            }
            case 10: {
                String[] labels = {"等级上限", "金钱四万", "金钱十万"};
                for (int i = 0; i < labels.length; i++) {
                    drawPanel(20, 10 + i * 40, screenWidth - 40, 30, false);
                    graphics.setColor(4674619);
                    graphics.drawString(labels[i], centerX, 35 + i * 40, 33);
                }
                // Cursor rows are 40 pixels apart to match the panels; page 11 uses 45.
                drawSpriteRegion(22, 7, 20, 26 + engine.shopIndex * 40, 10, frameMap[0]);
                drawSoftKeys("OK", "cancel");
                break;
            }
            case 11: {
                String text = "请选择购买金额";
                String[] labels = {"金钱四万", "金钱十万"};
                for (int i = 0; i < labels.length; i++) {
                    drawPanel(20, 40 + i * 45, screenWidth - 40, 30, false);
                    graphics.setColor(4674619);
                    graphics.drawString(labels[i], centerX, 65 + i * 45, 33);
                }
                drawSpriteRegion(22, 7, 20, 56 + engine.shopIndex * 45, 10, frameMap[0]);
                drawWrappedText(graphics, text, 2, 2, screenWidth - 4, 4674619);
                drawSoftKeys("OK", "cancel");
                break;
            }
        }
    }

    public final void drawShopSelect() {
        clearBackground();
        String text = "请选择商店";
        String[] labels = {"普通商店", "短信商店"};
        for (int i = 0; i < labels.length; i++) {
            drawPanel(20, 30 + i * 45, screenWidth - 40, 30, false);
            graphics.setColor(4674619);
            graphics.drawString(labels[i], centerX, 55 + i * 45, 33);
        }
        // The cursor row comes from engine.menuRow, 45 pixels apart to match the two panels.
        drawSpriteRegion(22, 7, 20, 46 + engine.menuRow * 45, 10, frameMap[0]);
        drawWrappedText(graphics, text, 10, 5, screenWidth - 20, 4674619);
        drawSoftKeys("OK", "cancel");
    }

    /**
     * Promotion page index 0..2 on black: the notice line from adTexts[3] at x engine.scrollX,
     * then the page's lines centred 18 pixels apart, and a page counter out of 3.
     */
    public final void drawDialog(int index) {
        clearToBlack();
        // popupImages and shopImages are allocated here and dropped again by drawChapterSelect.
        if (popupImages == null || shopImages == null) {
            popupImages = new Image[9];
            shopImages = new Image[3];
        }
        graphics.setColor(255, 0, 0);
        graphics.drawString(adTexts[3][0], engine.scrollX, 2, 20);
        graphics.setColor(255, 255, 255);
        for (int i = 0; i < adTexts[index].length; i++) {
            graphics.drawString(adTexts[index][i], centerX, 20 + i * 18, 17);
        }
        graphics.drawString("免费下载", 2, screenHeight - 2, 36);
        graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
        graphics.drawString(new StringBuffer().append(index + 1).append("/3").toString(), screenWidth - 50, screenHeight - 2, 40);
    }

    /**
     * Hands midlet.gameurl[index] to the platform, ignores a failed request, and stops the loop,
     * so the app quits after the current frame either way.
     */
    public final void openUrl(int index) {
        try {
            midlet.platformRequest(midlet.gameurl[index]);
        } catch (Exception e) {
        }
        stopped = true;
    }

    /**
     * Same as openUrl, but for the midlet's one fixed URL.
     */
    public final void openQQ() {
        try {
            midlet.platformRequest(midlet.qqurl);
        } catch (Exception e) {
        }
        stopped = true;
    }

    /**
     * Static version of a promotion page without the scrolling notice, with download and exit
     * corner labels.
     */
    public final void drawDownloadPage(int index) {
        clearToBlack();
        graphics.setColor(255, 255, 255);
        for (int i = 0; i < adTexts[index].length; i++) {
            graphics.drawString(adTexts[index][i], centerX, 20 + i * 18, 17);
        }
        graphics.drawString("下载", 2, screenHeight - 2, 36);
        graphics.drawString("退出", screenWidth - 2, screenHeight - 2, 40);
    }

    /**
     * Drops the chapter-select image array when its slot 0 is loaded. dialogImages must be
     * non-null, so call this only after drawChapterSelect has created it.
     */
    public final void releaseDialogImages() {
        if (dialogImages[0] != null) {
            dialogImages = null;
        }
    }

    private void clearToBlack() {
        fillArea(0, 0, screenWidth, screenHeight, 0);
    }

    /**
     * Three nested fills make a 2-pixel frame and a 1-pixel inner line, then dots are placed every
     * 8 pixels across the interior.
     */
    private void drawPanel(int x, int y, int width, int height, boolean bordered) {
        graphics.setColor(4393481);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(14723072);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(16777169);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
        int cols = (width - 6) / 8;
        int rows = (height - 6) / 8;
        // When the interior size is a multiple of 8, the last dot would fall outside the interior,
        // so one column or row is dropped. For example, width 46 gives a 40-pixel interior and
        // four dots at x + 11 through x + 35, while width 50 gives 44 pixels and five dots up to x
        // + 43.
        cols = (width - 6) % 8 == 0 ? cols - 1 : cols;
        rows = (height - 6) % 8 == 0 ? rows - 1 : rows;
        int startX = x + 3;
        int startY = y + 3;
        graphics.setColor(15395460);
        for (int i = 1; i <= cols; i++) {
            for (int j = 1; j <= rows; j++) {
                graphics.fillRect(startX + (i << 3), startY + (j << 3), 1, 1);
            }
        }
    }

    /**
     * Drops every per-index sprite table in GameData; the entry must be loaded again before
     * drawFrames or drawWorld use that index.
     */
    public static void releaseData(int index) {
        GameData.bodyRects[index] = null;
        GameData.hitRects[index] = null;
        GameData.spriteParts[index] = null;
        GameData.spriteFrames[index] = null;
        GameData.spriteOffsets[index] = null;
        GameData.spriteSequences[index] = null;
    }

    /**
     * Draws the text twice: the second copy, one pixel to the left, in the second color.
     */
    private void drawOutlinedText(int[] colorsPair, String s, int x, int y, int anchor) {
        graphics.setColor(colorsPair[0]);
        graphics.drawString(s, x, y, anchor);
        graphics.setColor(colorsPair[1]);
        graphics.drawString(s, x - 1, y, anchor);
    }

    /**
     * Outline: the first color at the four one-pixel neighbours, then the second color on top.
     */
    private void drawShadowText(int[] colorsPair, String s, int x, int y, int anchor) {
        graphics.setColor(colorsPair[0]);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(colorsPair[1]);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Outline in the first color, then a fill one pixel inside it.
     */
    private void drawButton(int x, int y, int width, int height) {
        graphics.setColor(4129538);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(16777169);
        graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
    }
}
