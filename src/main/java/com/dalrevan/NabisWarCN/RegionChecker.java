package com.dalrevan.NabisWarCN;

class RegionChecker {
    /**
     * 0 draws text at 16 px anti-aliased, any other value at 20 px.
     */
    static int regionCode;
}
