package com.dalrevan.NabisWarCN;

/**
 * Script-driven state. lastId and lastPose hold id and pose from the last run; child is advanced
 * before this actor.
 */
class Actor{

    int id;
    int pose;
    int flip;
    byte state;
    short image;
    float scale;
    float alpha;
    short width;
    short height;
    short offsetX;
    short offsetY;
    short rangeX;
    short rangeY;
    short sound;
    short clipX;
    short clipY;
    short frame;
    short frameX;
    short frameY;
    byte repeat;
    byte repeatLeft;
    int lastId;
    int lastPose;
    int scriptPos;
    int scriptOffset;

    Actor child = null;
}
