package com.dalrevan.NabisWarCN;

import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.Canvas;
import app.draw.Engine;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    static int[][] costMap;
    static byte[] mapData;
    static Unit activeUnit;
    static Engine input = new Engine();
    static SpriteBank sprites = new SpriteBank();
    static GameData gameData = new GameData();
    static ScreenState screenState = new ScreenState();

    int phase = 0;
    byte difficulty2 = 3;
    AiPlayer aiController = new AiPlayer();

    int scrollY = 0;

    int cursorX3 = 0;
    int cursorY3 = 0;

    int lastInput = 0;

    boolean paused3 = false;
    private SurfaceHolder surfaceHolder;
    private GameThread gameLoop;
    int screenHeight2 = Canvas.screenHeight;

    /** 加载进度计数 */
    int cameraX2 = 0;
    /** 地图资源是否已加载 */
    boolean dirty2 = false;
    boolean dirty3 = false;

    /** 地图上的单位，按图层中的编号（从1开始）索引 */
    Unit[] units = new Unit[128];
    /** 当前关卡 */
    int stage = 0;

    private TextView statusText;
    private Paint paint;
    int[] animFrames3 = {99, 103, 59, 60, 0};

    int cellsVisited = 0;

    int animX = 0;
    int animY = 0;

    int bonusGold = 0;
    int cursorMode = 0;
    final int[] bounds = {0, 0, 11, 11};

    int animFrame3 = 0;
    int animTick = 0;

    int pendingDelay;
    int cellSize3 = 8;
    int[][] blockedCells;
    int[][] tileFlags;
    int[][] terrainMap;

    int bgColor;
    boolean dirty;
    int cameraX3;
    int cameraLock;
    int[] armyCounts;
    int bombCount;
    int cameraY2;
    ItemInfo cardInfo;
    int labelWidth2;
    int defaultFont;
    int combatMode;

    /** 技能效果计算 */
    int applySkillEffect(Unit attacker, Unit target, int skillId) {
        if (attacker == null || target == null) return 0;
        int damage = 0;
        ItemInfo attackerItem = new ItemInfo();
        ItemInfo targetItem = new ItemInfo();
        ItemInfo skillItem = new ItemInfo();
        gameData.loadFrame(skillId, skillItem);
        gameData.loadFrame(attacker.itemId, attackerItem);
        gameData.loadFrame(target.defenseItemId, targetItem);
        short skillFlags = skillItem.slotB;

        // A unit may only target itself with a skill that has at least one of flags 1, 2, 4 or 16.
        if (((skillFlags & 0x17) == 0) && (attacker == target)) return 0;

        int quality = 0;

        // 0x500 is 256|1024, the same bits that select the physical branch, and 2048 selects the
        // magic branch. So whichever branch runs, quality is already set from the matching flag.
        if ((skillFlags & 0x500) != 0) {
            quality = 85 + randomBelow(30);
        } else if ((skillFlags & (2048)) != 0) {
            quality = 75 + randomBelow(50);
        }
        byte atkProp = 0;
        byte defProp = 0;
        int atkTypeValue = 0;
        int defTypeValue = 0;

        if ((skillFlags & 256) != 0) {
            atkProp = attacker.weaponType;
            defProp = target.weaponType;
            atkTypeValue = attacker.weaponLevel;
            defTypeValue = target.weaponLevel;
        } else if ((skillFlags & 3072) != 0) {
            if (((skillFlags & 65536) != 0)) {
                atkTypeValue = skillItem.valueA;
            }
            if ((skillFlags & 131072) != 0) {
                atkTypeValue = skillItem.valueB;
                atkProp = 1;
            }
            if ((skillFlags & 262144) != 0) {
                atkTypeValue = skillItem.valueC;
                atkProp = 2;
            }
            if ((skillFlags & 524288) != 0) {
                atkTypeValue = skillItem.valueD;
                atkProp = 3;
            }
            if ((skillFlags & 1048576) != 0) {
                atkTypeValue = skillItem.valueE;
                atkProp = 4;
            }
            defProp = target.weaponType;
            defTypeValue = target.weaponLevel;
        }

        int classBonus = 100;
        int scale1 = 100;
        int scale2 = 100;

        // The attacker pairs below and the defender pairs after them never share an (atkProp,
        // defProp) pair, so at most one sets scale1. With the attacker's edge, level 1 gives 110
        // and level 3 gives 90. With the defender's edge, level 1 gives 90 and level 2 gives 80.
        if ((atkProp == 0) && (defProp == 1)) {
            scale1 = 110 - ((atkTypeValue - 1) * 10);
        }
        if ((atkProp == 1) && (defProp == 4)) {
            scale1 = 110 - ((atkTypeValue - 1) * 10);
        }
        if ((atkProp == 2) && (defProp == 3)) {
            scale1 = 110 - ((atkTypeValue - 1) * 10);
        }
        if ((atkProp == 3) && (defProp == 0)) {
            scale1 = 110 - ((atkTypeValue - 1) * 10);
        }
        if ((atkProp == 5) && (defProp == 2)) {
            scale1 = 110 - ((atkTypeValue - 1) * 10);
        }
        if ((defProp == 0) && (atkProp == 1)) {
            scale1 = 90 - ((defTypeValue - 1) * 10);
        }
        if ((defProp == 1) && (atkProp == 4)) {
            scale1 = 90 - ((defTypeValue - 1) * 10);
        }
        if ((defProp == 2) && (atkProp == 3)) {
            scale1 = 90 - ((defTypeValue - 1) * 10);
        }
        if ((defProp == 3) && (atkProp == 0)) {
            scale1 = 90 - ((defTypeValue - 1) * 10);
        }
        if ((defProp == 5) && (atkProp == 2)) {
            scale1 = 90 - ((defTypeValue - 1) * 10);
        }

        byte atkClass = attacker.unitClass;
        byte defClass = target.unitClass;

        // Same class gives 120 and +20 hit. Classes 0 and 3 against 1 and 2 give 110 and +10.
        // Other mixed pairs, such as 0 against 3, keep 100 and 0.
        if (atkClass == defClass) {
            scale2 = 120;
            classBonus = 20;
        } else {
            scale2 = 100;
            classBonus = 0;
        }

        if (((defClass == 0) || (defClass == 3)) && ((atkClass == 2) || (atkClass
            == 1))) {
            scale2 = 110;
            classBonus = 10;
        }
        if (((defClass == 2) || (defClass == 1)) && ((atkClass == 0) || (atkClass
            == 3))) {
            scale2 = 110;
            classBonus = 10;
        }

        // Integer division truncates at every step. For example, atk 50 + item 10 = 60, and scale1
        // 110 makes 66. Resist is 40/2 + 5 = 25, giving 41. Then 41*120/100 = 49, and quality 100
        // keeps 49.
        if ((skillFlags & 1280) != 0) {
            int attack = (attacker.atk + attackerItem.slotT + 0) * 1;
            attack = (attack * scale1) / 100;
            int resist = (target.def / 2 + targetItem.slotU + 0) * 1;
            damage = attack - resist;

            if ((skillFlags & 1024) != 0) {
                damage = skillItem.slotP == 2
                    ? (attack * skillItem.slotT) / 100
                    : attack;
                damage -= resist;
                // slotP 0 makes slotT a flat amount. It ignores attack and resist, but class and
                // quality scaling still apply.
                damage = (skillItem.slotP == 0) ? skillItem.slotT : damage;
            }

            damage = (damage * scale2) / 100 * quality / 100;
            damage = (damage * 100) / 100 - 0;
            // The floor of 1 comes before the hit roll, so only a miss gives 0.
            if (damage < 1) damage = 1;

            int hitChance = 100;
            if ((skillFlags & 256) != 0) {
                hitChance = ((attacker.agility + attackerItem.slotX + attacker.savedAgility - (target.evasion + targetItem.slotY + attacker.savedEvasion))) + ((attacker.height - target.height) * 2) + classBonus;
            } else if ((skillFlags & 1024) != 0) {
                hitChance = (attacker.agility + attackerItem.slotX + attacker.savedAgility * 1) - (target.evasion + targetItem.slotY + attacker.savedEvasion) + ((attacker.height - target.height) * 2) + classBonus;
            }

            // hitChance never drops below 5, even when evasion far exceeds agility.
            if (hitChance < 5) hitChance = 5;
            if ((randomBelow(100)) > hitChance) damage = 0;
        } else if ((skillFlags & (2048)) != 0) {
            damage = (attacker.mag + attackerItem.slotV + 0);
            damage = (damage * scale1) / 100;
            int resist = (target.magDef / 2 + targetItem.slotW + 0) * 1;
            damage = skillItem.slotP == 2 ? (damage * skillItem.slotV) / 100 : damage;
            damage = damage - resist;
            damage = skillItem.slotP == 0 ? skillItem.slotV : damage;
            damage = (damage * quality) / 100;
            if (damage < 1) damage = 1;
        }

        // This runs before flag 1, so a skill with both flags raises the cap first and then heals
        // up to the new cap.
        if ((skillFlags & 4) != 0) {
            if (skillItem.slotQ > 0) {
                target.maxHp = (short) (target.maxHp + skillItem.slotQ);
                damage = skillItem.slotQ;
            }
            if (skillItem.slotR > 0) {
                target.maxMp = (short) (target.maxMp + skillItem.slotR);
                damage = skillItem.slotR;
            }
        }
        if ((skillFlags & 1) != 0) {
            // 回复
            if (skillItem.slotQ > 0) {
                target.hp = (short) (target.hp + skillItem.slotQ);
                // Restored hp and mp are clamped to their maximums.
                if (target.hp >= target.maxHp) target.hp = target.maxHp;
                damage = skillItem.slotQ;
            }
            if (skillItem.slotR > 0) {
                target.mp = (short) (target.mp + skillItem.slotR);
                if (target.mp >= target.maxMp) target.mp = target.maxMp;
                damage = skillItem.slotR;
            }
        }
        // Clears the state bits named in slotF; flag 16 below sets the same bits.
        if ((skillFlags & 2) != 0) {
            int neg = skillItem.slotF;
            if ((neg & 2) != 0) {
                target.stateFlags &= 0xFFFFFFFD;
            }
            if ((neg & 8) != 0) {
                target.stateFlags &= 0xFFFFFFF7;
            }
            if ((neg & 32) != 0) {
                target.stateFlags &= 0xFFFFFFDF;
            }
        }
        if ((skillFlags & 16) != 0) {
            int influence = skillItem.slotF;
            if ((influence & 2) != 0) {
                target.stateFlags |= 2;
                if (skillItem.slotO > 0) target.cooldowns[influence >> 1] = skillItem.slotO;
            }
            if ((influence & 8) != 0) {
                target.stateFlags |= 8;
                if (skillItem.slotO > 0) target.cooldowns[influence >> 1] = skillItem.slotO;
            }
            if ((influence & 32) != 0) {
                target.stateFlags |= 32;
                if (skillItem.slotO > 0) target.cooldowns[influence >> 1] = skillItem.slotO;
            }
            if ((influence & 32768) != 0) {
                // The original value is recorded only while the saved field is 0. Stacked buffs
                // keep the first baseline, but a stat whose original is 0 is saved again on each
                // buff.
                if (target.savedAtkBonus == 0) {
                    target.savedAtkBonus = target.atkBonus;
                }
                target.effectIds[0] = skillItem.slotO;
                target.atkBonus += skillItem.slotS;
            }
            if ((influence & 256) != 0) {
                if (target.savedAtk == 0) {
                    target.savedAtk = target.atk;
                }
                target.effectIds[1] = skillItem.slotO;
                // slotP 0 adds a flat value and slotP 2 scales by a percentage. For example, atk
                // 40 with slotT 150 becomes 60. Any other slotP records the effect but leaves the
                // stat unchanged.
                if (skillItem.slotP == 0) target.atk += skillItem.slotT;
                else if (skillItem.slotP == 2)
                    target.atk = (short) ((target.atk * skillItem.slotT) / 100);
            }
            if ((influence & 512) != 0) {
                if (target.savedDef == 0) {
                    target.savedDef = target.def;
                }
                target.effectIds[2] = skillItem.slotO;
                if (skillItem.slotP == 0) target.def += skillItem.slotU;
                else if (skillItem.slotP == 2)
                    target.def = (short) ((target.def * skillItem.slotU) / 100);
            }
            if ((influence & 1024) != 0) {
                if (target.savedMag == 0) {
                    target.savedMag = target.mag;
                }
                target.effectIds[3] = skillItem.slotO;
                if (skillItem.slotP == 0) target.mag += skillItem.slotV;
                else if (skillItem.slotP == 2)
                    target.mag = (short) ((target.mag * skillItem.slotV) / 100);
            }
            if ((influence & 2048) != 0) {
                if (target.savedMagDef == 0) {
                    target.savedMagDef = target.magDef;
                }
                target.effectIds[4] = skillItem.slotO;
                if (skillItem.slotP == 0) target.magDef += skillItem.slotW;
                else if (skillItem.slotP == 2)
                    target.magDef = (short) ((target.magDef * skillItem.slotW) / 100);
            }
            if ((influence & 4096) != 0) {
                if (target.savedAgility == 0) target.savedAgility = target.agility;
                target.effectIds[5] = skillItem.slotO;
                if (skillItem.slotP == 0) target.agility += skillItem.slotX;
                else if (skillItem.slotP == 2)
                    target.agility = (short) ((target.agility * skillItem.slotX) / 100);
            }
            if ((influence & 8192) != 0) {
                if (target.savedEvasion == 0) target.savedEvasion = target.evasion;
                target.effectIds[6] = skillItem.slotO;
                if (skillItem.slotP == 0) target.evasion += skillItem.slotY;
                else if (skillItem.slotP == 2)
                    target.evasion = (short) ((target.evasion * skillItem.slotY) / 100);
            }
            if ((influence & 16384) != 0) {
                if (target.savedSpeed == 0) target.savedSpeed = target.speed;
                target.effectIds[7] = skillItem.slotO;
                if (skillItem.slotP == 0) target.speed += skillItem.slotZ;
                else if (skillItem.slotP == 2)
                    target.speed = (short) ((target.speed * skillItem.slotZ) / 100);
            }
        }
        if ((skillFlags & 8) != 0) {
            damage = -damage;
        }
        return damage;
    }

    /**
     * Stamps -0x7F on tiles held by a unit of the other side, or by any unit with status bit 0x08.
     * The exception's own tile is skipped. Other cells are left untouched, so the caller prepares
     * marks, which is indexed [y][x].
     */
    void markBlockedExcept(Unit actionUnit, Unit exception, int[][] marks) {
        int mapWidth = Camera.mapWidth;
        int mapHeight = Camera.mapHeight;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int unitIndex = Camera.getTileLayerZ(x, y);
                if (unitIndex != 0) {
                    // Layer values are 1-based unit numbers and 0 means an empty tile.
                    Unit unit = units[unitIndex - 1];
                    if (!(unit == exception)) {
                        if (!isSameSide(actionUnit, unit) || ((unit.statusFlags & 0x08) != 0)) {
                            marks[y][x] = -0x7F;
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the AI action queue before releasing resources so no queued action carries into the
     * new stage.
     */
    public void loadLevel(int levelNo) {
        stage = levelNo;
        ScreenState fx = screenState;
        fx.id = 612;
        fx.posX = 0;

        int i;
        for (i = 0; i < aiController.actions.length; ++i) {
            aiController.actions[i] = 0;
        }
        aiController.actionCount = aiController.actionIndex = aiController.targetX = aiController.targetY = aiController.targetUnit = 0;

        releaseResources(1);
        // maps.dat is read only once; dirty2 stays true afterwards, so later stages reuse mapData.
        if (!dirty2) {
            // Nineteen 1 ms pauses, each advancing the progress counter, plus one more after the
            // load, give 20 steps.
            for (i = 19; i > 0; i -= 1) {
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {
                }

                cameraX2 += 1;
            }
            System.gc();
            clearUnits();
            // Drops the old buffer before the load so it is not held while loadAsset allocates the
            // new one.
            mapData = null;
            mapData = input.loadAsset("maps.dat");
            clearProjectiles();
            cameraX2 += 1;
            dirty2 = true;
        }

        startLevel(stage, 0);
    }

    /**
     * Copies costMap back over tileFlags, undoing any marks made on it. Both must be at least
     * mapHeight by mapWidth.
     */
    void restoreMap() {
        int termW = Camera.mapWidth;
        int termH = Camera.mapHeight;
        for (int iy = termH - 1; iy >= 0; iy--) {
            for (int ix = termW - 1; ix >= 0; ix--) {
                tileFlags[iy][ix] = costMap[iy][ix];
            }
        }
    }
    
    /**
     * Works like markBlockedExcept but has no exception, so every occupied tile is tested.
     */
    void markBlockedCells(Unit actionUnit, int[][] marks) {
        int mapWidth = Camera.mapWidth;
        int mapHeight = Camera.mapHeight;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int unitIndex = Camera.getTileLayerZ(x, y);
                if (unitIndex != 0) {
                    Unit unit = units[unitIndex - 1];
                    if (!isSameSide(actionUnit, unit) || ((unit.statusFlags & 0x08) != 0)) {
                        marks[y][x] = -0x7F;
                    }
                }
            }
        }
    }


}
