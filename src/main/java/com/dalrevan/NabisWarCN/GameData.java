/*
 * Decodes item and shop records out of byte arrays. Each array starts with a table of 2-byte
 * offsets, one per id, and each record there is a list of 2-byte opcodes with operands, ended by
 * Short.MAX_VALUE. loadItem clears a caller's ItemInfo and sets one field per opcode, while
 * loadShop copies each record value into a caller's row array. Both read through Engine.readShort
 * and Engine.readInt and write no field of this class. The class also carries public static tables
 * and two fixed instance tables that neither loader reads.
 */
package com.dalrevan.NabisWarCN;

import app.draw.Engine;
import java.util.Random;

/**
 * Static tables plus loaders for item and shop records. loadItem reads itemData and loadShop
 * reads shopData, and each returns its failure value while that field is null.
 */
public class GameData {
    public static String creditsText;
    public static int[][] stageRewards;
    public static int[][] portraits;
    public static int[][] tileHeights;
    public static int[][] tileOffsets;
    public static int[][] tileAttrs;
    public static int[][][] colorTables;
    public static int[][] tileLayer;

    public static short[][] conditionIcons;
    public static short[][] stages;
    public static short[][] unitClasses;
    public static short[][] mapCodes;
    public static int[][] mapIndex;

    public static byte[] gameParams;
    public static byte[] shopData;
    public static byte[] levelData;
    public static byte[] skillData;
    /**
     * Run-length packed tables of 15 * sin and 15 * cos for each of 360 degrees; initGame unpacks
     * both only to check their checksums.
     */
    public static final byte[] packedSine = new byte[]{104, 1, 0, 0, 104, 1, 0, 0, 122, 0, 0, 0, 4, 0, 4, 1, 3,
            2, 4, 3, 4, 4, 4, 5, 3, 6, 5, 7, 4, 8, 4, 9, 5, 10, 5, 11, 6, 12,
            7, 13, 8, 14, 41, 15, 9, 14, 6, 13, 6, 12, 5, 11, 5, 10, 4, 9, 5, 8,
            4, 7, 4, 6, 3, 5, 4, 4, 4, 3, 3, 2, 4, 1, 7, 0, 4, -1, 3, -2,
            4, -3, 4, -4, 4, -5, 4, -6, 4, -7, 4, -8, 4, -9, 5, -10, 5, -11, 6, -12,
            7, -13, 8, -14, 41, -15, 9, -14, 6, -13, 6, -12, 5, -11, 5, -10, 4, -9, 5, -8,
            4, -7, 4, -6, 3, -5, 4, -4, 4, -3, 3, -2, 4, -1, 3, 0};
    public static final byte[] packedCosine = new byte[]{-121, 1, 0, 0, 104, 1, 0, 0, 124, 0, 0, 0, 1, 16, 20, 15, 8, 14,
            7, 13, 6, 12, 5, 11, 5, 10, 4, 9, 5, 8, 4, 7, 4, 6, 3, 5, 4, 4,
            4, 3, 3, 2, 4, 1, 7, 0, 4, -1, 3, -2, 4, -3, 4, -4, 4, -5, 4, -6,
            4, -7, 4, -8, 4, -9, 5, -10, 5, -11, 6, -12, 7, -13, 8, -14, 41, -15, 9, -14,
            6, -13, 6, -12, 5, -11, 5, -10, 4, -9, 5, -8, 4, -7, 4, -6, 3, -5, 4, -4,
            4, -3, 3, -2, 4, -1, 7, 0, 4, 1, 3, 2, 4, 3, 4, 4, 4, 5, 4, 6,
            4, 7, 4, 8, 4, 9, 5, 10, 5, 11, 6, 12, 7, 13, 8, 14, 20, 15};
    /**
     * Starts null, and loadItem returns false while it is null.
     */
    public static byte[] itemData = null;
    MessageWindow textLoader;

    /**
     * Twenty-one {key, value} rows with keys -10 to 10 in order, so key k sits at index k + 10;
     * the value falls as the key rises, from 900 at -10 and -9 down to 2 at 10.
     */
    final int[][] rangeTable = new int[][]{{-10, 900}, {-9, 900}, {-8, 800}, {-7, 700}, {-6, 600}, {-5, 500}, {-4, 400}, {-3, 300}, {-2, 200}, {-1, 150}, {0, 100}, {1, 50}, {2, 25}, {3, 15}, {4, 10}, {5, 8}, {6, 6}, {7, 5}, {8, 4}, {9, 3}, {10, 2}};
    /**
     * Rows of seven whose first two columns are inclusive bounds of ascending bands from 1 to 99,
     * with the third and fourth columns falling as the bands rise, from 10 and 35 to 5 and 15. The
     * last row {0, 0} has only two entries, so any later column of it is out of bounds.
     */
    final int[][] unitTable = new int[][]{{1, 5, 10, 35, 1, 1, 1}, {6, 10, 9, 30, 1, 1, 1}, {11, 15, 8, 25, 1, 1, 1}, {16, 19, 7, 25, 1, 1, 1}, {20, 20, 7, 25, 1, 1, 1}, {21, 25, 6, 25, 1, 1, 1}, {26, 30, 6, 25, 1, 1, 1}, {31, 35, 5, 20, 1, 1, 1}, {36, 40, 5, 20, 1, 1, 1}, {41, 45, 5, 20, 1, 1, 1}, {46, 50, 5, 20, 1, 1, 1}, {51, 55, 5, 15, 1, 1, 1}, {56, 60, 5, 15, 1, 1, 1}, {61, 63, 5, 15, 1, 1, 1}, {64, 66, 5, 15, 1, 1, 1}, {67, 69, 5, 15, 1, 1, 1}, {70, 72, 5, 15, 1, 1, 1}, {73, 74, 5, 15, 1, 1, 1}, {76, 78, 5, 15, 1, 1, 1}, {79, 81, 5, 15, 1, 1, 1}, {82, 84, 5, 15, 1, 1, 1}, {85, 87, 5, 15, 1, 1, 1}, {88, 90, 5, 15, 1, 1, 1}, {91, 93, 5, 15, 1, 1, 1}, {94, 96, 5, 15, 1, 1, 1}, {97, 99, 5, 15, 1, 1, 1}, {0, 0}};
    Random rng = new Random();

    /**
     * Fills itemInfo from the item record of id. The record start comes from a table of 2-byte
     * entries at id * 2, read unsigned, so starts from 0 to 65535 are possible: for id 3 the entry
     * is read at byte 6. With no item data it returns false before touching itemInfo. On an
     * unknown opcode it returns false midway, and fields read so far stay set.
     */
    boolean loadItem(int id, ItemInfo itemInfo) {
        byte[] data = itemData;
        if (data == null) {
            return false;
        }
        int offset = Engine.unsignedShort(Engine.readShort(data, id << 1));
        // Clear every field a record can set, so values from the previous item cannot carry over.
        itemInfo.id = 0;
        itemInfo.flags = 0;
        itemInfo.price = 0;
        itemInfo.userMask = 0;
        itemInfo.rangeShape = 0;
        itemInfo.range = 0;
        itemInfo.minRange = 0;
        itemInfo.rangeMarks = 0;
        itemInfo.areaShape = 0;
        itemInfo.areaRange = 0;
        itemInfo.areaMarks = 0;
        itemInfo.cost = 0;
        itemInfo.consumeCount = 0;
        itemInfo.statusDuration = 0;
        itemInfo.amountMode = 0;
        itemInfo.maxHp = 0;
        itemInfo.maxEnergy = 0;
        itemInfo.moveRange = 0;
        itemInfo.attack = 0;
        itemInfo.defense = 0;
        itemInfo.magic = 0;
        itemInfo.magicDefense = 0;
        itemInfo.hit = 0;
        itemInfo.evasion = 0;
        itemInfo.speed = 0;
        itemInfo.elementLevel0 = 0;
        itemInfo.elementLevel1 = 0;
        itemInfo.elementLevel2 = 0;
        itemInfo.elementLevel3 = 0;
        itemInfo.elementLevel4 = 0;
        itemInfo.valueF = 0;
        itemInfo.iconSprite = 0;
        itemInfo.iconFrame = 0;
        itemInfo.talkId = 0;
        itemInfo.descriptionId = 0;
        // Cast to short, so an id above 32767 is stored negative.
        itemInfo.id = (short) id;
        // shapeFlags collects presence bits: 1 once opcode 4 is read, 2 once opcode 7 is read.
        itemInfo.shapeFlags = 0;
        boolean running = true;
        // Records are a 2-byte opcode followed by a 1-, 2- or 4-byte operand; Short.MAX_VALUE ends the list
        while (running) {
            short opcode = Engine.readShort(data, offset);
            // Opcode 41 is handled before the switch: a 4-byte operand into valueF, 6 bytes in
            // all.
            if (opcode != 41) {
                // The terminator ends the loop; a record holding nothing else still returns true
                // with every field cleared.
                if (opcode != Short.MAX_VALUE) {
                    // Opcodes with a 1-byte operand break to the shared offset += 3 below, while
                    // wider ones advance offset themselves and continue past it. Each default
                    // hands on to the next group of opcodes, and only an opcode no group knows
                    // returns false.
                    switch (opcode) {
                        case 2:
                            // flags is a signed 2-byte operand. Only opcode 2 sets the two marks,
                            // so a record without it leaves both at 0.
                            itemInfo.flags = Engine.readShort(data, offset + 2);
                            itemInfo.rangeMarks = 2;
                            itemInfo.areaMarks = 3;
                            offset += 4;
                            continue;
                        case 3:
                            // A 4-byte operand, so opcode and value take 6 bytes.
                            itemInfo.price = Engine.readInt(data, offset + 2);
                            offset += 6;
                            continue;
                        case 4:
                            itemInfo.rangeShape = data[offset + 2];
                            // Kept as a signed byte, unlike range below.
                            itemInfo.shapeFlags |= 1;
                            break;
                        case 5:
                            // Adding 256 and masking keeps the low 8 bits, turning the signed byte
                            // into 0 to 255: -56 becomes 200, and 100 stays 100.
                            itemInfo.range = (short) ((data[offset + 2] + 256) & 255);
                            break;
                        default:
                            switch (opcode) {
                                case 6:
                                // These set nothing but still skip their 1-byte operand through
                                // the shared step.
                                case 9:
                                    break;
                                case 7:
                                    itemInfo.areaShape = data[offset + 2];
                                    itemInfo.shapeFlags |= 2;
                                    break;
                                case 8:
                                    itemInfo.areaRange = (short) ((data[offset + 2] + 256) & 255);
                                    break;
                                case 10:
                                    // A 2-byte operand, so opcode and value take 4 bytes.
                                    itemInfo.cost = Engine.readShort(data, offset + 2);
                                    offset += 4;
                                    continue;
                                case 11:
                                    itemInfo.consumeCount = (short) ((data[offset + 2] + 256) & 255);
                                    break;
                                case 12:
                                    itemInfo.statusDuration = (short) ((data[offset + 2] + 256) & 255);
                                    break;
                                case 13:
                                    itemInfo.amountMode = data[offset + 2];
                                    break;
                                case 14:
                                    itemInfo.userMask = Engine.readInt(data, offset + 2);
                                    offset += 6;
                                    continue;
                                case 15:
                                    itemInfo.minRange = (short) ((data[offset + 2] + 256) & 255);
                                    break;
                                default:
                                    switch (opcode) {
                                        case 20:
                                            itemInfo.maxHp = Engine.readShort(data, offset + 2);
                                            offset += 4;
                                            continue;
                                        case 21:
                                            itemInfo.maxEnergy = Engine.readShort(data, offset + 2);
                                            offset += 4;
                                            continue;
                                        case 22:
                                            // Signed, so a byte of -2 stays -2, unlike the masked
                                            // reads.
                                            itemInfo.moveRange = (short) data[offset + 2];
                                            break;
                                        case 23:
                                            itemInfo.attack = Engine.readShort(data, offset + 2);
                                            offset += 4;
                                            continue;
                                        case 24:
                                            itemInfo.defense = Engine.readShort(data, offset + 2);
                                            offset += 4;
                                            continue;
                                        case 25:
                                            itemInfo.magic = Engine.readShort(data, offset + 2);
                                            offset += 4;
                                            continue;
                                        case 26:
                                            itemInfo.magicDefense = Engine.readShort(data, offset + 2);
                                            offset += 4;
                                            continue;
                                        case 27:
                                            itemInfo.hit = (short) data[offset + 2];
                                            break;
                                        case 28:
                                            itemInfo.evasion = (short) data[offset + 2];
                                            break;
                                        case 29:
                                            itemInfo.speed = (short) data[offset + 2];
                                            break;
                                        default:
                                            switch (opcode) {
                                                case 31:
                                                    // Element levels keep the signed byte, -128 to 127.
                                                    itemInfo.elementLevel0 = data[offset + 2];
                                                    break;
                                                case 32:
                                                    itemInfo.elementLevel1 = data[offset + 2];
                                                    break;
                                                case 33:
                                                    itemInfo.elementLevel2 = data[offset + 2];
                                                    break;
                                                case 34:
                                                    itemInfo.elementLevel3 = data[offset + 2];
                                                    break;
                                                case 35:
                                                    itemInfo.elementLevel4 = data[offset + 2];
                                                    break;
                                                default:
                                                    switch (opcode) {
                                                        case 71:
                                                            // Icon sprite, talk and description ids are 2-byte
                                                            // operands.
                                                            itemInfo.iconSprite = Engine.readShort(data, offset + 2);
                                                            offset += 4;
                                                            continue;
                                                        case 72:
                                                            itemInfo.iconFrame = (short) ((data[offset + 2] + 256) & 255);
                                                            break;
                                                        case 73:
                                                            itemInfo.talkId = Engine.readShort(data, offset + 2);
                                                            offset += 4;
                                                            continue;
                                                        case 74:
                                                            itemInfo.descriptionId = Engine.readShort(data, offset + 2);
                                                            offset += 4;
                                                            continue;
                                                        default:
                                                            return false;
                                                    }
                                            }
                                    }
                            }
                    }
                    // Opcode plus a 1-byte operand.
                    offset += 3;
                } else {
                    // Stops the loop with offset left on the terminator.
                    running = false;
                }
            } else {
                itemInfo.valueF = Engine.readInt(data, offset + 2);
                offset += 6;
            }
        }
        return true;
    }

    /**
     * Reads the shop record for id into entries, one row per opcode-1 record, with its 4-byte
     * value in column 0 and 1 in column 1. Returns the number of rows filled. It returns 0 when
     * data or entries is null, or when an unknown opcode appears; in that last case rows already
     * written stay changed. Nothing checks the length of entries, so it needs a row at least 2
     * wide for every record.
     */
    int loadShop(int id, int[][] entries) {
        byte[] data = shopData;
        // Both checks come before any read, so nothing is written on this path.
        if (data == null || entries == null) {
            return 0;
        }
        // This uses the same unsigned 2-byte offset table as loadItem.
        int offset = Engine.unsignedShort(Engine.readShort(data, id << 1));
        boolean running = true;
        int count = 0;
        while (running) {
            short opcode = Engine.readShort(data, offset);
            // Any opcode but 1 or the terminator abandons the whole record.
            if (opcode != 1) {
                if (opcode != Short.MAX_VALUE) {
                    return 0;
                }
                // A record that starts with the terminator returns 0, the same as a failure, so
                // callers cannot tell the two apart.
                running = false;
            } else {
                // Rows fill from 0 in record order, and count is both the next row and the result.
                entries[count][0] = Engine.readInt(data, offset + 2);
                entries[count][1] = 1;
                count++;
                // Each shop record is a 2-byte opcode plus a 4-byte value.
                offset += 6;
            }
        }
        return count;
    }
}
