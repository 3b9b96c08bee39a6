/*
 * Shared game tables held as public static fields with no methods, so any code reads and writes
 * them directly. Only the name lists, modelCount and the values set in the static initializer get
 * contents here. Every other array field starts null, so code must assign it before reading it.
 */
package unnamed;

public final class GameData {
public static short[][] bodyRects;
public static short[][] hitRects;
public static short[][] spriteParts;
public static short[][] spriteFrames;
public static short[][] spriteOffsets;
public static short[][] spriteSequences;
public static byte[] actionTable;
public static short[] moveData;
public static byte[][] moveRanges;
public static short[][] rooms;
public static String[][] wordLines;
public static short[][] wordInfo;
public static byte[][] roleData;
public static int[] personValues;
public static int charWidth;
public static int lineHeight;
public static short[][][] frameBoxes;
public static byte[] itemDrops;
/**
 * Starts at 40, and nothing here ties it to the length of any array.
 */
public static short modelCount = 40;
public static short[][] stageResources;
public static byte[][] orbits;
public static short[] trumpInfo;
public static String[] tips;
/**
 * Five entries, indexed 0 to 4.
 */
public static String[] weaponNames = {"\u6728\u67aa", "\u7cbe\u94c1\u67aa", "\u5bd2\u94c1\u67aa", "\u91d1\u521a\u67aa",
        "\u706b\u5c16\u67aa"};
/**
 * Twenty-two entries, indexed 0 to 21.
 */
public static String[] monsterNames = {"\u54ea\u5412", "\u7ef5\u7f8a\u602a", "\u7ef5\u7f8a\u602a\u53f7\u624b",
        "\u5c71\u7f8a\u602a", "\u5c71\u7f8a\u602a\u7a81\u88ad\u961f", "\u9762\u5177\u591c\u53c9", "\u54b8\u86cb\u591c\u53c9",
        "\u54b8\u86cb\u591c\u53c9", "\u8d85\u54b8\u86cb\u591c\u53c9", "\u718a\u602a", "\u91cd\u88c5\u718a\u602a",
        "\u91cd\u88c5\u718a\u602a\u6539", "\u8fbe\u82ac\u718a\u602a", "\u6c34\u624b\u718a\u602a", "\u7535\u952f\u72c2\u718a",
        "\u8f9f\u90aa", "\u6697\u4e4b\u8f9f\u90aa", "\u6556\u4e19", "\u77f3\u77f6", "\u95fb\u592a\u5e08", "\u7533\u516c\u8c79",
        "\u59b2\u5df1"};
/**
 * Twenty-eight entries, written as two groups: indexes 0 to 12, then 13 to 27 after the blank
 * line.
 */
public static String[] npcNames = {"\u54ea\u5412", "\u5587\u53ed\u7f8a", "\u70b8\u5f39\u7f8a", "\u9762\u5177\u591c\u53c9",
        "\u51f9\u51f8\u591c\u53c9", "\u6c34\u624b\u718a\u602a", "\u7389\u7c73\u718a", "\u8f9f\u90aa", "\u6556\u4e19", "\u77f3\u77f6",
        "\u95fb\u4ef2", "\u7533\u516c\u8c79", "\u59b2\u5df1",

        "\u4ec6\u4eba", "\u536b\u5175", "\u80d6\u9053\u4eba", "\u7626\u9053\u58eb", "\u6bb7\u6c0f", "\u674e\u9756",
        "\u592a\u4e59\u771f\u4eba", "\u4e1c\u6d77\u9f99\u738b", "\u59dc\u5b50\u7259", "\u8def\u4eba\u7532", "\u4fee\u4ed9\u9053\u7ae5",
        "\u70bc\u836f\u9053\u7ae5", "\u5143\u59cb\u5929\u5c0a", "\u795e\u79d8\u4eba", "\u5f69\u4e91\u7ae5\u5b50",
        "\u78a7\u4e91\u7ae5\u5b50", "\u7075\u73e0\u5b50"};
/**
 * Only two entries, indexed 0 and 1.
 */
public static String[] itemNames = {"\u91d1\u94b1", "\u751f\u547d\u6062\u590d"};
public static byte[] itemInfo;
public static byte[] attackInfo;
public static byte itemInfoStride;
public static byte[] enemyModels;
public static byte itemTypeCount;
public static int[] thresholds;

static {
    // Assigning null matches the default for a static field, so attackInfo and enemyModels stay
    // unset until other code fills them.
    attackInfo = null;
    itemInfoStride = 2;
    enemyModels = null;
    itemTypeCount = 5;

    // Indexes 0 to 3 rise as 1000, 5000, 10000 and 50000. Index 4 is 0, which breaks that rising
    // order.
    thresholds = new int[5];
    thresholds[0] = 1000;
    thresholds[1] = 5000;
    thresholds[2] = 10000;
    thresholds[3] = 50000;
    thresholds[4] = 0;

}

}
