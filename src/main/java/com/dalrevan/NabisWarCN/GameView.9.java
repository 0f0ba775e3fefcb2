package com.dalrevan.NabisWarCN;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.Engine;
import engine.Renderer;
import res.BitmapBank;

/**
 * Surface-backed game view. Its static fields are shared by every instance of the class.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    static int[][] costMap;
    public static int frameCount;
    static byte[] aiData;
    static TrackState focusUnit;
    static int sharedValue;
    static int turnCount;
    static BitmapBank mFontMgr = new BitmapBank();
    public static boolean paused = false;
    static Renderer canvas = new Renderer();
    static RecordTable gameData = new RecordTable();
    public static long lastCheckTime;
    private GameThread gameLoop;
    private TextView textV;
    int selectIndex;
    TrackState activeUnit;
    int layerIndex;
    int offsetValue;
    int phase = 0;
    byte difficulty = 3;
    int cursorX = 0;
    int cursorY = 0;
    int unitCount = 0;
    /**
     * Room for 128 units; loops only visit the first unitCount entries.
     */
    TrackState[] units = new TrackState[128];
    int moveState = 0;
    /**
     * Direction i is (dirX[i], dirY[i]): 0 is (0,-1), 1 is (+1,0), 2 is (-1,0) and 3 is (0,+1), so
     * index 3 - i is always the reverse of i.
     */
    final int[] dirX = {0, 1, -1, 0};
    final int[] dirY = {-1, 0, 0, 1};
    int stepIndex = 0;
    int moveIndex = 0;
    int moveCount = 0;
    int moveTimer = 0;
    int pendingPos = 0;
    GameState gameState = new GameState();
    /**
     * Unit indices filled by the target-collection helpers. Only the first candidateCount are
     * valid, and decodeScript resets the count before each search.
     */
    int[] candidates = new int[50];
    int candidateCount = 0;
    final int[] viewBounds = {0, 0, 11, 11};
    int gridStep = 8;
    int frameIndex = 0;
    int[][] moveMap;
    int[] pathList;
    /**
     * Outputs of decodeScript: actionType2 and sinkTimer hold the first action of each kind the
     * script chose, with 0 meaning none. hullDamage/pickedY hold the planned x/y and destX/destY
     * the final one.
     */
    int actionType2;
    int sinkTimer;
    int hullDamage;
    int pickedY;
    int attackRange2;
    int bombCount;
    int pathY2;
    int destX;
    int destY;
    int cloudCover;
    int ownerParam;
    int activePlayer;
    int cameraY2;
    int fireCount;
    int bossTimer2;
    int armyCount;
    int gameRunning;
    int gridSize;
    private SurfaceHolder surfaceHolder;

    /**
     * Returns false and leaves unit untouched when the record fails to load or has neither 0x100
     * nor 0x200 set in slotB. With 0x100 set, id becomes the unit's frameX; with 0x200 set, its
     * frameY; both may apply.
     */
    boolean applyMoveData(TrackState unit, int id) {
        RecordData rec = new RecordData();
        if (!gameData.loadFrame(id, rec)) {
            return false;
        }
        short flagsB = rec.slotB;
        if ((flagsB & 768) == 0) {
            return false;
        }
        if ((flagsB & 256) != 0) {
            unit.frameX = id;
        }
        if ((flagsB & 512) != 0) {
            unit.frameY = id;
        }
        // The ten slots are added rather than assigned, so each call stacks on earlier ones. For
        // example, applying a record with slotT 3 twice raises accA by 6.
        unit.accA += rec.slotT;
        unit.accB += rec.slotU;
        unit.accC += rec.slotV;
        unit.accD += rec.slotW;
        unit.accE += rec.slotX;
        unit.accF += rec.slotY;
        unit.accG += rec.slotZ;
        unit.accH += rec.slotS;
        unit.accI += rec.slotQ;
        unit.accJ += rec.slotR;
        return true;
    }

    // Runs the active unit's AI script, then picks its move destination and attack target.
    boolean decodeScript() {
        // Always returns true. An exception, such as an argument index past the end of aiData,
        // ends decoding with the fields as set so far.
        try {
            RecordData rec = new RecordData();
            TrackState unit = activeUnit;
            byte[] code = aiData;
            // The script entry is a 2-byte offset from a table at the start of aiData, indexed by
            // startIndex. For example, startIndex 3 reads bytes 6 and 7.
            unit.scriptPos = Engine.readShort(code, unit.startIndex << 1);
            // Planned, bomb and final positions all start at the unit's own position, so an action
            // whose search finds nothing leaves the unit where it stands.
            int startX = unit.posX;
            hullDamage = startX;
            int startY = unit.posY;
            pickedY = startY;
            // Zero means nothing is chosen yet. Each opcode below fills actionType2 or sinkTimer
            // only while it is still zero, so the first successful roll in script order wins.
            actionType2 = 0;
            sinkTimer = 0;
            attackRange2 = 0;
            bombCount = startX;
            pathY2 = startY;
            destX = startX;
            destY = startY;
            activePlayer = 0;
            cameraY2 = 0;
            fireCount = 0;
            bossTimer2 = 0;
            // Opcode layout: a 2-byte opcode at scriptPos, then byte arguments. Most ops take 3
            // bytes, with a percent chance at +2 compared with randomBelow(100). Ops 13, 20, 31,
            // 55, 61 and 65 take 4 bytes, with the chance at +3. Op 30 takes 5 bytes, with the
            // chance at +4. Op 80 takes 7.
            scan:
            while (true) {
                int running = 1;
                // Op 32767 clears running to end the scan, and control falls through to the target
                // selection below.
                while (running != 0) {
                    short op = Engine.readShort(code, unit.scriptPos);
                    fixedOp:
                    {
                        if (op != 20) {
                            if (op != 65) {
                                if (op != 67) {
                                    if (op != 70) {
                                        if (op != 80) {
                                            if (op != 32767) {
                                                if (op != 30) {
                                                    if (op != 31) {
                                                        endOp:
                                                        {
                                                            altOp:
                                                            {
                                                                // Ops 8/15, 9/16 and 10/17 set actionType2 to 1, 2
                                                                // and 3, and ops 11 and 12 set it to 4 and 5. The
                                                                // lower code of each pair sets fireCount 1, which
                                                                // aims at side (turnCount & 1) ^ 1. The higher code
                                                                // sets fireCount 0, which aims at side turnCount &
                                                                // 1.
                                                                switch (op) {
                                                                    case 8:
                                                                        break endOp;
                                                                    case 9:
                                                                        break altOp;
                                                                    case 10:
                                                                        break;
                                                                    case 11: {
                                                                        int roll = randomBelow(100);
                                                                        int pos = unit.scriptPos;
                                                                        if (roll < code[pos + 2] && actionType2 == 0) {
                                                                            actionType2 = 4;
                                                                            // op is always 11 inside this case, so fireCount is
                                                                            // always 1 here; case 12 behaves the same way.
                                                                            if (op == 11) {
                                                                                fireCount = 1;
                                                                            } else {
                                                                                fireCount = 0;
                                                                            }
                                                                        }
                                                                        pos += 3;
                                                                        unit.scriptPos = pos;
                                                                        continue scan;
                                                                    }
                                                                    case 12: {
                                                                        int roll = randomBelow(100);
                                                                        int pos = unit.scriptPos;
                                                                        if (roll < code[pos + 2] && actionType2 == 0) {
                                                                            actionType2 = 5;
                                                                            if (op == 12) {
                                                                                fireCount = 1;
                                                                            } else {
                                                                                fireCount = 0;
                                                                            }
                                                                        }
                                                                        pos += 3;
                                                                        unit.scriptPos = pos;
                                                                        continue scan;
                                                                    }
                                                                    case 13:
                                                                        break fixedOp;
                                                                    default:
                                                                        switch (op) {
                                                                            case 15:
                                                                                break endOp;
                                                                            case 16:
                                                                                break altOp;
                                                                            case 17:
                                                                                break;
                                                                            default:
                                                                                switch (op) {
                                                                                    // Ops 50-55 and 56-61 set sinkTimer to 1, 4, 5, 6, 7
                                                                                    // and 10. The 50-55 forms set bossTimer2 1 and aim
                                                                                    // at the other side; the 56-61 forms aim at the
                                                                                    // current side. Only 55 and 61 carry an extra
                                                                                    // argument, ownerParam at +2.
                                                                                    case 50:
                                                                                    case 56: {
                                                                                        int roll = randomBelow(100);
                                                                                        int pos = unit.scriptPos;
                                                                                        if (roll < code[pos + 2] && sinkTimer == 0) {
                                                                                            sinkTimer = 1;
                                                                                            if (op == 50) {
                                                                                                bossTimer2 = 1;
                                                                                            } else {
                                                                                                bossTimer2 = 0;
                                                                                            }
                                                                                        }
                                                                                        pos += 3;
                                                                                        unit.scriptPos = pos;
                                                                                        continue scan;
                                                                                    }
                                                                                    case 51:
                                                                                    case 57: {
                                                                                        int roll = randomBelow(100);
                                                                                        int pos = unit.scriptPos;
                                                                                        if (roll < code[pos + 2] && sinkTimer == 0) {
                                                                                            sinkTimer = 4;
                                                                                            if (op == 51) {
                                                                                                bossTimer2 = 1;
                                                                                            } else {
                                                                                                bossTimer2 = 0;
                                                                                            }
                                                                                        }
                                                                                        pos += 3;
                                                                                        unit.scriptPos = pos;
                                                                                        continue scan;
                                                                                    }
                                                                                    case 52:
                                                                                    case 58: {
                                                                                        int roll = randomBelow(100);
                                                                                        int pos = unit.scriptPos;
                                                                                        if (roll < code[pos + 2] && sinkTimer == 0) {
                                                                                            sinkTimer = 5;
                                                                                            if (op == 52) {
                                                                                                bossTimer2 = 1;
                                                                                            } else {
                                                                                                bossTimer2 = 0;
                                                                                            }
                                                                                        }
                                                                                        pos += 3;
                                                                                        unit.scriptPos = pos;
                                                                                        continue scan;
                                                                                    }
                                                                                    case 53:
                                                                                    case 59: {
                                                                                        int roll = randomBelow(100);
                                                                                        int pos = unit.scriptPos;
                                                                                        if (roll < code[pos + 2] && sinkTimer == 0) {
                                                                                            sinkTimer = 6;
                                                                                            if (op == 53) {
                                                                                                bossTimer2 = 1;
                                                                                            } else {
                                                                                                bossTimer2 = 0;
                                                                                            }
                                                                                        }
                                                                                        pos += 3;
                                                                                        unit.scriptPos = pos;
                                                                                        continue scan;
                                                                                    }
                                                                                    case 54:
                                                                                    case 60: {
                                                                                        int roll = randomBelow(100);
                                                                                        int pos = unit.scriptPos;
                                                                                        if (roll < code[pos + 2] && sinkTimer == 0) {
                                                                                            sinkTimer = 7;
                                                                                            if (op == 54) {
                                                                                                bossTimer2 = 1;
                                                                                            } else {
                                                                                                bossTimer2 = 0;
                                                                                            }
                                                                                        }
                                                                                        pos += 3;
                                                                                        unit.scriptPos = pos;
                                                                                        continue scan;
                                                                                    }
                                                                                    case 55:
                                                                                    case 61: {
                                                                                        int roll = randomBelow(100);
                                                                                        int pos = unit.scriptPos;
                                                                                        if (roll < code[pos + 3] && sinkTimer == 0) {
                                                                                            sinkTimer = 10;
                                                                                            ownerParam = code[pos + 2];
                                                                                            if (op == 55) {
                                                                                                bossTimer2 = 1;
                                                                                            } else {
                                                                                                bossTimer2 = 0;
                                                                                            }
                                                                                        }
                                                                                        pos += 4;
                                                                                        unit.scriptPos = pos;
                                                                                        continue scan;
                                                                                    }
                                                                                    // Any other opcode repeats this inner loop without
                                                                                    // moving scriptPos, so scripts must contain only the
                                                                                    // opcodes handled here.
                                                                                    default:
                                                                                        continue;
                                                                                }
                                                                        }
                                                                        break;
                                                                }
                                                                // Ops 10 and 17 arrive here: case 10 leaves the
                                                                // outer switch directly, and case 17 leaves it
                                                                // through the break after the inner switch.
                                                                int roll = randomBelow(100);
                                                                int pos = unit.scriptPos;
                                                                if (roll < code[pos + 2] && actionType2 == 0) {
                                                                    actionType2 = 3;
                                                                    if (op == 10) {
                                                                        fireCount = 1;
                                                                    } else {
                                                                        fireCount = 0;
                                                                    }
                                                                }
                                                                pos += 3;
                                                                unit.scriptPos = pos;
                                                                continue scan;
                                                            }
                                                            // Ops 9 and 16 arrive here.
                                                            int roll = randomBelow(100);
                                                            int pos = unit.scriptPos;
                                                            if (roll < code[pos + 2] && actionType2 == 0) {
                                                                actionType2 = 2;
                                                                if (op == 9) {
                                                                    fireCount = 1;
                                                                } else {
                                                                    fireCount = 0;
                                                                }
                                                            }
                                                            pos += 3;
                                                            unit.scriptPos = pos;
                                                            continue scan;
                                                        }
                                                        // Ops 8 and 15 arrive here.
                                                        int roll = randomBelow(100);
                                                        int pos = unit.scriptPos;
                                                        if (roll < code[pos + 2] && actionType2 == 0) {
                                                            actionType2 = 1;
                                                            if (op == 8) {
                                                                fireCount = 1;
                                                            } else {
                                                                fireCount = 0;
                                                            }
                                                        }
                                                        pos += 3;
                                                        unit.scriptPos = pos;
                                                        continue scan;
                                                    }
                                                    // Op 31 sets actionType2 6 and keeps the byte at +2
                                                    // as a unit id to search for later.
                                                    int roll = randomBelow(100);
                                                    int pos = unit.scriptPos;
                                                    if (roll < code[pos + 3] && actionType2 == 0) {
                                                        actionType2 = 6;
                                                        attackRange2 = code[pos + 2];
                                                    }
                                                    pos += 4;
                                                    unit.scriptPos = pos;
                                                    continue scan;
                                                }
                                                // Op 30 sets actionType2 8 and keeps two argument
                                                // bytes, at +2 and +3, for findNearestTarget.
                                                int roll = randomBelow(100);
                                                int pos = unit.scriptPos;
                                                if (roll < code[pos + 4] && actionType2 == 0) {
                                                    actionType2 = 8;
                                                    bombCount = code[pos + 2];
                                                    pathY2 = code[pos + 3];
                                                }
                                                pos += 5;
                                                unit.scriptPos = pos;
                                                continue scan;
                                            }
                                            running = 0;
                                            continue;
                                        }
                                        // Op 80 is a conditional jump. If isEnemyNearby passes for
                                        // the byte at +2 against the other side, scriptPos becomes
                                        // the 4-byte absolute offset at +3. Otherwise all 7 bytes
                                        // are skipped: 2 for the opcode, 1 for the argument and 4
                                        // for the target.
                                        if (isEnemyNearby(unit, code[unit.scriptPos + 2], turnCount & 1 ^ 1)) {
                                            unit.scriptPos = Engine.readInt(code, unit.scriptPos + 3);
                                            continue scan;
                                        }
                                        unit.scriptPos += 7;
                                        continue scan;
                                    }
                                    // Op 70 sets cameraY2 2. It takes pendingA as the choice only
                                    // when both pendingA and pendingB are positive; otherwise
                                    // activePlayer stays -1 and the mode is dropped later. There
                                    // is no first-wins guard here, so a later op 67 or 70
                                    // overwrites it.
                                    int roll = randomBelow(100);
                                    int pos = unit.scriptPos;
                                    if (roll < code[pos + 2]) {
                                        cameraY2 = 2;
                                        activePlayer = -1;
                                        int pendingA = unit.pendingA;
                                        if (pendingA > 0 && unit.pendingB > 0) {
                                            activePlayer = pendingA;
                                        }
                                    }
                                    pos += 3;
                                    unit.scriptPos = pos;
                                    continue scan;
                                }
                                // Op 67 is skipped when unit flag 0x8 is set or tail is 0.
                                // Otherwise it tries slots 0-3 in order and takes the first with a
                                // record id, energy at least the record's slotM, and a second roll
                                // under offsets[slot]. If none passes, it falls back to slot tail
                                // - 1 when that slot is affordable, without a roll. activePlayer
                                // -1 means no slot fits.
                                int roll = randomBelow(100);
                                int pos = unit.scriptPos;
                                if (roll < code[pos + 2] && (unit.flags & 8) == 0) {
                                    if (unit.tail <= 0) {
                                        pos += 3;
                                        unit.scriptPos = pos;
                                        continue scan;
                                    }
                                    cameraY2 = 1;
                                    activePlayer = -1;
                                    for (int slot = 0; slot < 4; slot++) {
                                        int[] values = unit.values;
                                        if (values[slot] > 0) {
                                            gameData.loadFrame(values[slot], rec);
                                            if (unit.energy >= rec.slotM && randomBelow(100) < unit.offsets[slot]) {
                                                activePlayer = slot;
                                                break;
                                            }
                                        }
                                    }
                                    if (activePlayer < 0) {
                                        int last = unit.tail - 1;
                                        int[] values = unit.values;
                                        if (values[last] > 0) {
                                            gameData.loadFrame(values[last], rec);
                                            if (unit.energy >= rec.slotM) {
                                                activePlayer = last;
                                            }
                                        }
                                    }
                                }
                                unit.scriptPos += 3;
                                continue scan;
                            }
                            // Op 65 sets sinkTimer 8, with its chance at +3.
                            int roll = randomBelow(100);
                            int pos = unit.scriptPos;
                            if (roll < code[pos + 3] && sinkTimer == 0) {
                                byte opArg = code[pos + 2];
                                sinkTimer = 8;
                            }
                            pos += 4;
                            unit.scriptPos = pos;
                            continue scan;
                        }
                    }
                    // Ops 13 and 20 land here: op 13 comes through the switch, and op 20 skips the
                    // whole if chain. Both set actionType2 7 with cloudCover from +2, and only op
                    // 13 aims at the other side.
                    int roll = randomBelow(100);
                    int pos = unit.scriptPos;
                    if (roll < code[pos + 3] && actionType2 == 0) {
                        actionType2 = 7;
                        cloudCover = code[pos + 2];
                        if (op == 13) {
                            fireCount = 1;
                        } else {
                            fireCount = 0;
                        }
                    }
                    pos += 4;
                    unit.scriptPos = pos;
                    continue scan;
                }
                // result holds an x/y pair, and result[0] < 0 means no position was found.
                int[] result = new int[2];
                int actionType = actionType2;
                // Movement phase. For kind 6, the first unit whose id matches the op 31 argument
                // replaces the target from selectTargetUnit; if no unit matches, the selected
                // target stays.
                if (actionType > 0) {
                    candidateCount = 0;
                    int turn = turnCount & 1;
                    int target = selectTargetUnit(unit, fireCount == 1 ? turn ^ 1 : turn, actionType);
                    int kind = actionType2;
                    if (kind == 8) {
                        findNearestTarget(unit, bombCount, pathY2, costMap, result);
                    } else {
                        if (kind == 6) {
                            for (int idx = 0; idx < unitCount; idx++) {
                                if (units[idx].id == attackRange2) {
                                    target = idx;
                                    break;
                                }
                            }
                        }
                        if (target >= 0) {
                            fillMoveCostFromUnit(unit, target, costMap, result);
                        } else {
                            result[0] = -1;
                        }
                    }
                    // Without a found position, the plan is to stay at the unit's own position.
                    if (result[0] < 0) {
                        hullDamage = unit.posX;
                        pickedY = unit.posY;
                    } else {
                        hullDamage = result[0];
                        pickedY = result[1];
                    }
                }
                // Action phase, reached only when a sinkTimer op fired. bossTimer2 picks the side
                // the same way fireCount does.
                if (sinkTimer > 0) {
                    int turn = turnCount & 1;
                    int moveTurn = bossTimer2 == 1 ? turn ^ 1 : turn;
                    int[] list = new int[60];
                    candidateCount = 0;
                    int mode = cameraY2;
                    int slot;
                    int count;
                    // Slot-based modes (1 from op 67, 2 from op 70) need a chosen slot. Anything
                    // else resets activePlayer and cameraY2 to 0, which routes to the general
                    // search below.
                    if ((mode == 1 || mode == 2) && (slot = activePlayer) >= 0) {
                        if (mode == 1) {
                            gameData.loadFrame(unit.values[slot], rec);
                        } else {
                            gameData.loadFrame(unit.pendingA, rec);
                        }
                        // The reach extension comes from record bits: bit 0 adds slotG and bit 1
                        // adds slotK. For example, slotE 3 with slotG 2 and slotK 1 gives 3, while
                        // slotE 2 gives 1.
                        byte moveFlags = rec.slotE;
                        int baseOffset;
                        if ((moveFlags & 1) != 0) {
                            baseOffset = rec.slotG + 0;
                        } else {
                            baseOffset = 0;
                        }
                        int totalOffset = (moveFlags & 2) != 0 ? baseOffset + rec.slotK : baseOffset;
                        // If targets are in reach from the current position, the move is cancelled
                        // and the planned position is reset to the current one. Only when none are
                        // found is the search repeated from the planned position.
                        if (collectMoveTargets(unit.posX, unit.posY, moveTurn, totalOffset, rec) <= 0) {
                            collectMoveTargets(hullDamage, pickedY, moveTurn, totalOffset, rec);
                        } else {
                            hullDamage = unit.posX;
                            pickedY = unit.posY;
                        }
                        int found = candidateCount;
                        if (found > 0) {
                            candidateCount = selectSprites(unit, candidates, found, sinkTimer);
                            int k = 0;
                            while (true) {
                                count = candidateCount;
                                if (k >= count) {
                                    break;
                                }
                                list[k] = candidates[k];
                                k++;
                            }
                        } else {
                            activePlayer = 0;
                            cameraY2 = 0;
                            count = 0;
                        }
                        if (candidateCount > 0) {
                            int pick;
                            if (count > 0) {
                                pick = list[0];
                            } else {
                                pick = candidates[0];
                            }
                            TrackState[] pool = units;
                            result[0] = pool[pick].posX;
                            result[1] = pool[pick].posY;
                            // Bit 0x10000000 in stateBits marks a candidate whose offX/offY shift
                            // the aim point, and the bit is cleared once used.
                            if ((pool[pick].stateBits & 268435456) != 0) {
                                result[0] += pool[pick].offX;
                                result[1] += pool[pick].offY;
                                pool[pick].stateBits &= -268435457;
                            }
                        } else {
                            activePlayer = 0;
                            cameraY2 = 0;
                        }
                        // Clears that bit on every unit, including those not picked, so no mark
                        // survives into the next decode.
                        for (int k = 0; k < unitCount; k++) {
                            TrackState[] pool = units;
                            if ((pool[k].stateBits & 268435456) != 0) {
                                pool[k].stateBits &= -268435457;
                            }
                        }
                        clearMarks(true);
                    } else {
                        activePlayer = 0;
                        cameraY2 = 0;
                        count = 0;
                    }
                    // The sum is 0 only when no slot-based mode remains, because a kept mode has
                    // cameraY2 1 or 2 and activePlayer 0 or more.
                    if (activePlayer + cameraY2 == 0) {
                        gameData.loadFrame(unit.frameX, rec);
                        // General action: collects targets within the unit's accH on the other
                        // side, using the unit's frameX record loaded just above.
                        int hit = collectTargets(unit, unit.accH, turnCount & 1 ^ 1);
                        if (hit > 0) {
                            candidateCount = selectSprites(unit, candidates, candidateCount, sinkTimer);
                            // Only the first candidate is copied into list and passed on.
                            candidateCount = 1;
                            int k = 0;
                            while (true) {
                                count = candidateCount;
                                if (k >= count) {
                                    break;
                                }
                                list[k] = candidates[k];
                                k++;
                            }
                            if (findBestMoveTarget(unit, rec, list, count, result)) {
                                hullDamage = result[0];
                                pickedY = result[1];
                                hit = 1;
                            } else {
                                hit = 0;
                            }
                        }
                        // When nothing is in reach, findAttackTarget searches from the planned
                        // position. Setting count to 0 makes the aim below use candidates[0]
                        // instead of list.
                        if (hit <= 0 && findAttackTarget(unit, rec, hullDamage, pickedY, result)) {
                            hullDamage = result[0];
                            pickedY = result[1];
                            hit = 1;
                            count = 0;
                        }
                        // cameraY2 4 marks that no target was settled.
                        if (hit <= 0) {
                            cameraY2 = 4;
                        }
                        if (candidateCount > 0) {
                            if (count > 0) {
                                TrackState[] pool = units;
                                result[0] = pool[list[0]].posX;
                                result[1] = pool[list[0]].posY;
                            } else {
                                TrackState[] pool = units;
                                int[] candidateList = candidates;
                                result[0] = pool[candidateList[0]].posX;
                                result[1] = pool[candidateList[0]].posY;
                            }
                        } else {
                            cameraY2 = 4;
                        }
                        clearMarks(true);
                    }
                    // The final position is result as the branch above left it. In the general
                    // path, that is the first candidate's position whenever any candidate remains.
                    destX = result[0];
                    destY = result[1];
                    return true;
                }
                // No sinkTimer op fired, so nothing is settled this turn.
                cameraY2 = 4;
                return true;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Draws one frame onto the surface. While paused, or when no canvas can be attached to the
     * holder, it does nothing and the frame is not counted.
     */
    public void drawFrame2() {
        if (paused) {
            return;
        }
        if (canvas.attachSurface(surfaceHolder) == null) {
            return;
        }
        int frame = frameCount;
        int one = 1;
        frameCount = frame + 1;
        // With armyCount 2, the backdrop is drawn first every frame. With armyCount 1, hudBitmap
        // goes into hudCanvas once, after the first drawFrame, and the state then moves to 2.
        if (armyCount == 2) {
            canvas.getClass();
            Renderer.targetCanvas.drawBitmap(Renderer.backdrop, 0.0F, 0.0F, null);
        }
        mFontMgr.getClass();
        drawFrame();
        if (armyCount == 1) {
            canvas.getClass();
            Renderer.hudCanvas.drawBitmap(Renderer.hudBitmap, 0.0F, 0.0F, null);
            armyCount = 2;
        }
        canvas.getClass();
        canvas.beginFrame();
        if (gameRunning != 0) {
            gridSize = gameLoop.size;
            // Uses elapsed whole seconds modulo 60, so the check fires from 11 to 59 seconds into
            // each minute. For example, 75 s gives 15 and fires, while 65 s gives 5 and does not.
            // Resetting lastCheckTime after acting makes the next attempt wait at least 11 s.
            if ((System.currentTimeMillis() - lastCheckTime) / 1000L % 60L > 10L) {
                GameThread thread = gameLoop;
                // Acts only when the thread is not both ready and active. Stages below 3 advance;
                // stage 3 or higher wraps back through reset.
                if ((!thread.ready || !thread.active ? 0 : one) == 0) {
                    if (thread.stage < 3) {
                        thread.advance();
                        canvas.drawStage(gridSize);
                    } else {
                        thread.reset();
                        canvas.drawStage(0);
                    }
                    lastCheckTime = System.currentTimeMillis();
                }
            }
            // Every running frame ends with a drawStage call: gridSize while isDone and stage is
            // under 3, and 0 otherwise.
            if (gameLoop.isDone()) {
                GameThread thread = gameLoop;
                if (thread.stage < 3) {
                    canvas.drawStage(gridSize);
                } else {
                    thread.reset();
                    canvas.drawStage(0);
                }
            } else {
                canvas.drawStage(0);
            }
        }
    }
}
