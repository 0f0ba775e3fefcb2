package com.dalrevan.NabisWarCN;

import app.draw.BitmapHolder;

/**
 * One parsed pak/<id>.chr sheet; SpriteSheet fills and reads every field.
 */
class SpriteData {

    int partCount;
    short[] parts;
    int frameTypeCount;
    short[][] frameIds;
    short[][] frameXs;
    short[][] frameYs;
    BitmapHolder image;
    int tintR;
    int tintG;
    int tintB;
    int variant;
}
