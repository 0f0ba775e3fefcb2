package com.dalrevan.NabisWarCN;

/**
 * What an equipment change or a stat item adds to each stat, for the unit panel: above zero is
 * drawn raised, below zero lowered.
 */
class StatPreview {
    short maxHp;
    short maxMp;
    short attack;
    short defense;
    short magic;
    short spirit;
    short agility;
    short luck;
    short evasion;

    void clear() {
        maxHp = maxMp = attack = defense = magic = spirit = agility = luck = evasion = 0;
    }
}
