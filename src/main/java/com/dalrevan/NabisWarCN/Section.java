/*
 * Holds two message-window slots, a region, two strings, offsets, an index and a kind.
 */
package com.dalrevan.NabisWarCN;

class Section{

    MessageWindow slots[] = new MessageWindow[2];
    int startX;
    int startY;
    int width;
    int height;
    String title;
    String label;
    int offsetX;
    int offsetY;
    int index;
    int kind;
}
