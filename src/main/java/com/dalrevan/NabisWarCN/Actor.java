package com.dalrevan.NabisWarCN;

/**
 * Script-driven state. savedA and savedB hold id and posX from the last run; child is advanced
 * before this actor.
 */
class Actor{

    int id;
    int posX;
    int posY;
    byte state;
    short speed;
    float scale;
    float alpha;
    short delay;
    short duration;
    short valueA;
    short valueB;
    short rangeX;
    short rangeY;
    short angle;
    short hitX;
    short hitY;
    short frame;
    short velX;
    short velY;
    byte repeat;
    byte repeatLeft;
    int savedA;
    int savedB;
    int scriptPos;
    int scriptOffset;

    Actor child = null;
}
