package com.dalrevan.NabisWarCN;

/**
 * The logo fade and the sequence that plays sound 22 after it. flags bit 1 is raised when the
 * fade has finished, bit 2 when the sequence has run through, bit 4 once the sound has played.
 */
class FadeState {
    static int state;
    static int alpha;
    static int timer;
    static int flags;
    static int[] sequence = new int[1];
    static int step;
    static int holdTimer;
}
