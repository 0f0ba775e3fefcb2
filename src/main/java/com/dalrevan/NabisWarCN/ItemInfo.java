package com.dalrevan.NabisWarCN;

/**
 * Holds only fields, with no behaviour of its own. Field widths vary between byte, short and int.
 */
class ItemInfo {

    byte valueA;
    byte valueB;
    byte valueC;
    byte valueD;
    byte valueE;
    int valueF;
    short iconSprite;
    short iconFrame;
    short talkId;
    short descriptionId;
    short id;
    short flags;
    int price;
    int userMask;
    byte slotE;
    byte slotF;
    short slotG;
    short slotH;
    byte slotI;
    byte slotJ;
    short slotK;
    byte slotL;
    short cost;
    short slotN;
    short statusDuration;
    byte slotP;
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
