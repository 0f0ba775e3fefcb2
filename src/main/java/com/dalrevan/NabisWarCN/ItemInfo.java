package com.dalrevan.NabisWarCN;

/**
 * One item.dat record (item, equipment, skill or spell), as GameData.loadItem fills it. Holds only
 * fields, with no behaviour of its own. Field widths vary between byte, short and int.
 */
class ItemInfo {

    byte elementLevel0;
    byte elementLevel1;
    byte elementLevel2;
    byte elementLevel3;
    byte elementLevel4;
    int valueF;
    short iconSprite;
    short iconFrame;
    short talkId;
    short descriptionId;
    short id;
    short flags;
    int price;
    int userMask;
    /** Bit 1 is set once a range shape is given (opcode 4), bit 2 once an area shape is (opcode 7). */
    byte shapeFlags;
    /** Also the status bits that flag 2 clears and flag 16 sets. */
    byte rangeShape;
    short range;
    short minRange;
    byte rangeMarks;
    byte areaShape;
    short areaRange;
    byte areaMarks;
    short cost;
    short consumeCount;
    short statusDuration;
    byte amountMode;
    short maxHp;
    short maxEnergy;
    short moveRange;
    short attack;
    short defense;
    short magic;
    short magicDefense;
    short hit;
    short evasion;
    short speed;

}
