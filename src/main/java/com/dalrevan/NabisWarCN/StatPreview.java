package com.dalrevan.NabisWarCN;

/**
 * What an equipment change or a stat item adds to each stat, for the unit panel: above zero is
 * drawn raised, below zero lowered.
 */
class StatPreview {
    short maxHp;
    short moveRange;
    short attack;
    short defense;
    short magic;
    short magicDefense;
    short hit;
    short evasion;
    short speed;

    void clear() {
        maxHp = moveRange = attack = defense = magic = magicDefense = hit = evasion = speed = 0;
    }
}
