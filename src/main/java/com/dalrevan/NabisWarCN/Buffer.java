/*
 * Holds a count, 99 two-int cells, four edge values and four flag bytes.
 */
package com.dalrevan.NabisWarCN;

class Buffer {

    int count;

    int[][] cells= new int[99][2];

    int top;
    int left;
    int bottom;
    int right;

    byte[] flags=new byte[4];
}
