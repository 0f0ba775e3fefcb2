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
    short valueG;
    short valueH;
    short valueI;
    short valueJ;
    short slotA;
    short slotB;
    int slotC;
    int slotD;
    byte slotE;
    byte slotF;
    short slotG;
    short slotH;
    byte slotI;
    byte slotJ;
    short slotK;
    byte slotL;
    short slotM;
    short slotN;
    short slotO;
    byte slotP;
    short slotQ;
    short slotR;
    short slotS;
    short slotT;
    short slotU;
    short slotV;
    short slotW;
    short slotX;
    short slotY;
    short slotZ;

}
