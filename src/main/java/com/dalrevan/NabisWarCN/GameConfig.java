package com.dalrevan.NabisWarCN;

class GameConfig {
    /**
     * Bit 2 turns on the debug paths.
     */
    static int debugFlags;
}
