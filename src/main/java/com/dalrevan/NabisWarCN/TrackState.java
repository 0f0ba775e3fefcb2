package com.dalrevan.NabisWarCN;

/**
 * A unit on the map. offsetX and offsetY accumulate from script opcode 0x9.
 */
class TrackState {

    byte  turn;
    byte  mode;
    int   flags;

    byte  visible;
    byte  direction;

    byte  frames;
    byte  frameLeft;

    short hp;
    short maxHp;
    short attack;
    short defense;
    byte  facing;

    short moveRange;
    short attackRange;
    short cost;
    short level;
    short rank;
    short team;
    short power;
    short range;

    short frameIndex;
    short frameCount;
    int   tileX;
    int   tileY;

    int   hold;
    int   order;
    int   queue;
    int   mass;
    int   orderBase;
    int   stockBase;
    int   massBase;
    int   stock;
    int   pitch;
    int   pitchBase;
    int   laneOffset;
    int   queueCap;
    int   lane;
    int   elapsed;
    int   seed;
    int   score;
    int   stamina;
    int   param;

    byte  moveCount;
    short spriteIndex;
    short spriteFrame;
    short kind;
    short targetX;
    short targetY;
    short priority;
    short duration;
    short startTick;
    short[] rewards = new short[2];
    int[]   buffTimers = new int[8];
    int[]   statusTimers = new int[7];
    /**
     * These fixed-size arrays are allocated per instance; writing past their lengths throws.
     * skillIds holds the unit's records with item flag 0x400, magicIds those with flag 0x800, and
     * magicChances the percent chance the AI tries each magic slot.
     */
    int[]   skillIds = new int[20];
    int[]   magicIds = new int[20];
    int[]   magicChances = new int[20];

    int  head=0;
    int  magicCount=0;
    int[] moveSteps = new int[128];
    /** Move step counters: [0] progress, [1] the jump's end frame, [2]/[3] its nudge window. */
    int[] stepCounters = new int[4];


    TrackState  target;
    Actor sprite;
    Actor statusSprite;
    int offsetX;
    int offsetY;

    int cols;
    int row;
    int ticks;
    int timer;
    int mana;
    short energy;
    int delta;
    int bonus;


    int hitCount;
    int hitLimit;

    short id;
    short classId;
    /** Zero or less: skills from skill.dat by the unit's level; above zero: the class row's. */
    byte  skillSource;
    int   status;
    int   scriptFlags;
    short aiType;
    short aiMode;
    short aiGoal;
    short side;
    short eventId;
    short skillTableId;
    short growthId;
    int   skillCount;

    short pixelX;
    short pixelY;
    int   screenX;
    int   screenY;
    byte  savedFacing;
    int   stepIndex;
    int   moveState;
    int   animState;
    int   drift;
    int   accum;
    int   pushX;
    int   pushY;
    int   cellX;
    int   cellY;
    int   cellStep;
    int   effectSlot;
    int   scriptBase;
    int   scriptOffset;
    int   scriptPos;

    short maxEnergy;
    short exp;
    short magic;
    short magicDefense;
    short hit;
    short evasion;
    short speed;
    byte  moveType;
    byte  armorType;
    int   weaponItem;
    int   armorItem;
    int   item1;
    int   item2;
    short baseMoveRange;
    short baseAttack;
    short baseDefense;
    short baseMagic;
    short baseMagicDefense;
    short baseHit;
    short baseEvasion;
    short baseSpeed;
    int   resistSlot26;
    short life;
    short height;
    short weaponLevel;

    /**
     * Both actors are created here, so sprite and statusSprite are non-null on any constructed
     * instance.
     */
    TrackState()
    {
        this.sprite = new Actor();
        this.statusSprite = new Actor();
    }
}
