package com.dalrevan.NabisWarCN;

import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.Canvas;
import draw.SoundPlayer;
import java.util.Random;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    static int cameraX;
    static int cameraY;
    static int cursorX2;
    static int cursorY2;
    static TrackState selectedUnit;
    static int armyCount;
    static int lastCursorY;
    /**
     * x4 and y5 hold the target cell between phases 26 and 31.
     */
    static int x4;
    static int y5;
    static TrackState activeUnit3;               //現在行動中のユニット
    static int turnCount;
    static SoundPlayer soundPlayer = new SoundPlayer();
    static GraphicsLoader sprites = new GraphicsLoader();
    static StageData gameData = new StageData();
    /**
     * This is true between phases 35 and 40.
     */
    static boolean debugFlag = false;
    /**
     * This is the menu choice for phase 21: -1 waits for input, below -1 leaves, and 0 or more is
     * the record id.
     */
    static int countdown = 0;
    String mapName;
    int hudMode;
    private GameThread gameLoop;
    private TextView statusText;
    private Paint paint;
    int tickCount;
    public int speed = 1;
    int animFrame3 = 0;
    byte difficulty2 = 3;
    Effect player = new Effect();
    MapRenderer aiController = new MapRenderer();
    Random random = new Random();
    private int frameCounter = 0;
    int coins = 0;
    int scrollY = 0;
    int cursorX3 = 0;
    int cursorY3 = 0;
    boolean paused3 = false;
    int viewWidth = Canvas.width;              //画面幅
    int screenHeight2 = Canvas.height;         //画面高
    boolean dirty2 = false;
    boolean dirty3 = false;
    int unitCount = 0;
    TrackState[] units = new TrackState[128];
    int projectileCount = 0;
    /**
     * Entries are indexed by a unit's slot. Phases 61 and 65 wait on them for projectiles.
     */
    FrameInfo[] effects = new FrameInfo[64];
    int actionCount2 = 0;
    boolean gameOver = false;
    int bossIndex = 0;
    int[] pathX = new int[50];
    boolean busy = false;
    int fadeStep = 0;
    int fadeFrames = 0;
    int afterMoveState = 0;
    int animFrame4 = 0;
    int phase2 = 0;
    int ammo = 0;
    int[] iconX = new int[6];
    int[] iconY = new int[6];
    int shakeTimer = 0;
    int comboCount = 0;
    int hoverY = 0;
    int menuSelection = 0;
    int boxSize = 12;
    int phase = 0;             //そのプレイヤーフェイズ中の行動段階
    int cursorMode = 0;        //スクロール終了後に移る行動段階
    boolean confirmed = false;
    boolean firstFrame = true;
    RecordData itemInfo = new RecordData();
    /**
     * These are indices into units collected for the current action. Phase 26 and the hit loops
     * use the first candidateCount of them.
     */
    int[] candidates = new int[50];
    int candidateCount = 0;
    final int[] cursorShift = {0, 3, 5, 6, 4};
    final int[] bounds = {0, 0, 11, 11};
    int itemValueG = 0;
    int itemValueH = 0;
    int cellSize3 = 8;
    int blinkTimer = 0;
    int[][] terrainMap;
    int pendingOrder;
    final int[] keyRepeat;
    int pendingDelay;
    boolean ready;
    int dirIndex;
    int turnStep;
    int[] commandHistory;
    int extraStates;
    int rightStand;
    int hpColor2;
    int destX;
    int destY;
    int autoItemIndex;
    int autoCommand;
    int travelTick;
    private SurfaceHolder surfaceHolder;

    //行動段階ごとの処理。段階の終了時に true を返す
    boolean updatePhase() {
        // Any exception thrown by a step is caught below, and the call returns false with phase
        // unchanged, so the same step runs again on the next call. Only a cancel in phase 10 and
        // the end step 500 return true.
        try {
            switch (phase) {
                case 0: {
                    blinkTimer = 85;
                    // The icon offsets are added to the positions set by initPositions, so that
                    // call must come first. Icons 0 and 3 move 22 out and 11 down, icons 1 and 2
                    // move 9 out and 3 up, and icons 4 and 5 keep their base place.
                    initPositions();
                    iconX[0] -= 22;
                    iconY[0] += 11;
                    iconX[1] -= 9;
                    iconY[1] -= 3;
                    iconX[2] += 9;
                    iconY[2] -= 3;
                    iconX[3] += 22;
                    iconY[3] += 11;
                    // This returns false, so the menu starts on the next call. The turn counters
                    // and command history are reset every time.
                    phase = 10;
                    turnStep = 0;
                    rightStand = 0;
                    for (int i = 0; i < commandHistory.length; i++) {
                        commandHistory[i] = 0;
                    }
                    extraStates = 0;
                    return false;
                }

                case 10: {                //コマンドメニュー
                    if (hudMode > 0) {
                        // firstFrame is set so entry 1 passes the check below in automatic play.
                        firstFrame = true;
                        // autoCommand 4, 1 and 2 choose menu entries 3, 1 and 2. Entry 0 is chosen
                        // only when autoItemIndex plus autoCommand is 0; otherwise the previous
                        // menuSelection stays.
                        int command = autoCommand;
                        if (command == 4) {
                            menuSelection = 3;
                        } else if (command == 1) {
                            menuSelection = 1;
                        } else if (command == 2) {
                            menuSelection = 2;
                        } else if (autoItemIndex + command == 0) {
                            menuSelection = 0;
                        }
                    } else {
                        moveCursor(1);
                        if (isButtonPressed()) {
                            soundPlayer.playSoundEffect(21);
                            // Cancel from the menu ends this call with true and confirmed set. The
                            // cancels in later phases only return to phase 0.
                            phase = 0;
                            initPositions();
                            fadeStep = 10;
                            fadeFrames = 40;
                            clearMarks(true);
                            confirmed = true;
                            return true;
                        }
                        if (!isSelectPressed()) {
                            return false;
                        }
                        soundPlayer.playSoundEffect(22);
                    }
                    int selection = menuSelection;
                    if (selection == 0) {
                        // This falls back to selectedUnit when no unit is acting yet. childCount
                        // picks the record loaded into itemInfo.
                        if (activeUnit3 == null) {
                            activeUnit3 = selectedUnit;
                        }
                        gameData.loadFrame(activeUnit3.childCount, itemInfo);
                        phase = 50;
                    } else if (selection == 3) {
                        phase = 400;
                    } else if (selection == 1) {
                        if (firstFrame) {
                            phase = 20;
                            if (hudMode > 0) {
                                phase = 21;
                            } else {
                                openCommandMenu(0);
                                // countdown -1 makes phase 21 poll the menu just opened.
                                countdown = -1;
                            }
                        }
                    } else if (selection == 2) {
                        phase = 20;
                        if (hudMode > 0) {
                            phase = 21;
                        } else {
                            openCommandMenu(1);
                            countdown = -1;
                        }
                    }
                    break;
                }

                case 11: {                //向きの指定
                    if (hudMode == 0) {
                        byte targetType = itemInfo.slotF;
                        if (targetType == 3 || targetType == 4) {
                            if (isLeftPressed() || isRightPressed() || isActionPressed() || checkLoadState()) {
                                soundPlayer.playSoundEffect(21);
                                // Going back to phase 21 without resetting countdown makes it
                                // reuse the same choice, redraw the range for the new facing, and
                                // return here.
                                phase = 21;
                                clearMarks(true);
                                if (isLeftPressed()) {
                                    activeUnit3.baseState = 2;
                                } else if (isRightPressed()) {
                                    activeUnit3.baseState = 1;
                                } else if (isActionPressed()) {
                                    activeUnit3.baseState = 0;
                                } else if (checkLoadState()) {
                                    activeUnit3.baseState = 3;
                                }
                                activeUnit3.leftActor.posX = activeUnit3.baseState;
                            }
                            if (isButtonPressed()) {
                                soundPlayer.playSoundEffect(21);
                                phase = 21;
                                clearMarks(true);
                                countdown = -1;
                                // Cancel restores the facing saved in phase 21 and sets countdown
                                // to -1, so phase 21 opens the menu again.
                                activeUnit3.leftActor.posX = activeUnit3.baseState = activeUnit3.savedState;
                            } else if (isSelectPressed()) {
                                soundPlayer.playSoundEffect(22);
                                // Bit 8 of slotB picks the side to collect. Set means the side
                                // whose turn it is (turnCount & 1); clear means the other side.
                                // Example: on turn 5, the bit set gives side 1 and clear gives
                                // side 0.
                                if (collectVisibleSprites((itemInfo.slotB & 8) != 0 ? turnCount & 1 : (turnCount & 1) ^ 1) > 0) {
                                    phase = 26;
                                    cursorX2 = units[candidates[0]].gridX;
                                    cursorY2 = units[candidates[0]].gridY;
                                }
                            }
                        }
                    }
                    break;
                }

                case 20:
                    // This spends one call before phase 21.
                    phase = 21;
                    break;

                case 21: {                //アイテム・スペルの選択
                    if (hudMode == 0) {
                        if (isButtonPressed()) {
                            soundPlayer.playSoundEffect(21);
                            phase = 0;
                            initPositions();
                            clearMarks(true);
                            countdown = -1;
                            blinkTimer = 85;
                            break;
                        }
                        // countdown -1 means no choice yet, so the menu is polled. A result below
                        // -1 leaves the menu; -1 again just waits for the next call.
                        if (countdown < 0) {
                            countdown = pollMenuChoice();
                        }
                        if (countdown < -1) {
                            phase = 0;
                            initPositions();
                            clearMarks(true);
                            countdown = -1;
                            break;
                        }
                    } else {
                        // In automatic play (hudMode above 0) the choice comes straight from the
                        // unit's list at autoItemIndex, and the cursor is placed on destX, destY.
                        countdown = activeUnit3.list[autoItemIndex];
                    }
                    int choice = countdown;
                    if (choice >= 0) {
                        gameData.loadFrame(choice, itemInfo);
                        itemValueG = itemInfo.valueG;
                        itemValueH = itemInfo.valueH;
                        if (hudMode > 0) {
                            cursorX2 = destX;
                            cursorY2 = destY;
                        }
                        // Without bit 1 of slotE no range is drawn around the unit; phase 25 marks
                        // only the area at the cursor.
                        if ((itemInfo.slotE & 1) == 0) {
                            phase = 25;
                            break;
                        }
                        TrackState unit = activeUnit3;
                        fillArea(unit.gridX, unit.gridY, itemInfo.slotG, itemInfo.slotH, itemInfo.slotF, itemInfo.slotI, unit.baseState, 0,
                                0);
                        byte areaFlags = itemInfo.slotE;
                        // With bits 1 and 2 both set, the effect area is also drawn at the cursor.
                        if ((areaFlags & 1) != 0 && (areaFlags & 2) != 0) {
                            fillArea(cursorX2, cursorY2, itemInfo.slotK, 0, itemInfo.slotJ, 4194304, 0,
                                    0, 0);
                        }
                        phase = 22;
                        if (hudMode == 0) {
                            byte targetType = itemInfo.slotF;
                            if (targetType != 3 && targetType != 4) {
                                break;
                            }
                            // Target types 3 and 4 pick a facing first. The current facing is
                            // saved so a cancel in phase 11 can restore it.
                            phase = 11;
                            activeUnit3.savedState = activeUnit3.baseState;
                        }
                    }
                    break;
                }

                case 22: {                //対象の選択
                    if (hudMode == 0) {
                        handleMove();
                        byte areaFlags = itemInfo.slotE;
                        if ((areaFlags & 1) != 0 && (areaFlags & 2) != 0) {
                            int lastX = armyCount;
                            // armyCount and lastCursorY are read as the previous cursor cell. The
                            // area is redrawn only when the cursor has moved: 8388608 at the old
                            // cell, and 4194304 at the new one only when isBlockedFor returns true
                            // for slotI.
                            if (lastX != cursorX2 || lastCursorY != cursorY2) {
                                fillArea(lastX, lastCursorY, itemInfo.slotK, 0, itemInfo.slotJ, 8388608, 0, 0, 0);
                                if (isBlockedFor(cursorX2, cursorY2, itemInfo.slotI)) {
                                    fillArea(cursorX2, cursorY2, itemInfo.slotK, 0, itemInfo.slotJ, 4194304, 0, 0, 0);
                                }
                            }
                        }
                        followCursor();
                        if (isButtonPressed()) {
                            soundPlayer.playSoundEffect(21);
                            // Cancel returns the camera to the unit and resumes at phase 20, which
                            // goes on to 21. countdown -1 reopens the menu.
                            cursorX2 = activeUnit3.gridX;
                            cursorY2 = activeUnit3.gridY;
                            moveSpriteBy(cameraX, cameraY, TileMap.cellWidth * cursorX2, cursorY2 * TileMap.cellHeight, 26);
                            phase = 23;
                            cursorMode = 20;
                            countdown = -1;
                            clearMarks(true);
                            break;
                        }
                        if (!isSelectPressed()) {
                            break;
                        }
                        soundPlayer.playSoundEffect(22);
                        if (collectVisibleSprites((itemInfo.slotB & 8) != 0 ? turnCount & 1 : (turnCount & 1) ^ 1)
                                <= 0) {
                            break;
                        }
                        phase = 26;
                        cursorX2 = units[candidates[0]].gridX;
                        cursorY2 = units[candidates[0]].gridY;
                    } else {
                        // Automatic play collects candidates without waiting for input and goes
                        // straight to confirmation.
                        collectVisibleSprites((itemInfo.slotB & 8) != 0 ? turnCount & 1 : (turnCount & 1) ^ 1);
                    }
                    moveSpriteBy(cameraX, cameraY, TileMap.cellWidth * cursorX2, TileMap.cellHeight * cursorY2, 26);
                    phase = 23;
                    cursorMode = 26;
                    break;
                }

                // This is a shared wait. Callers start a camera move, set cursorMode to the phase
                // to resume, and come here. cursorMode is reset to 0 before resuming, which is
                // what makes phase 61 start at its first sub-step.
                case 23:                //カメラのスクロール完了を待つ
                    if (scrollView()) {
                        phase = cursorMode;
                        cursorMode = 0;
                        moveCursorTo(cursorX2, cursorY2);
                    }
                    break;

                case 25:
                    fillArea(cursorX2, cursorY2, itemInfo.slotK, 0, itemInfo.slotJ, itemInfo.slotL, 0, 0, 0);
                    phase = 26;
                    break;

                case 26: {                //使用の確定
                    if (hudMode == 0 && isButtonPressed()) {
                        soundPlayer.playSoundEffect(21);
                        clearMarks(true);
                        cursorX2 = activeUnit3.gridX;
                        cursorY2 = activeUnit3.gridY;
                        moveSpriteBy(cameraX, cameraY, TileMap.cellWidth * cursorX2, cursorY2 * TileMap.cellHeight, 26);
                        phase = 23;
                        // Cancel here leaves countdown holding the chosen id, so phase 21 redraws
                        // the same choice instead of reopening the menu.
                        cursorMode = 21;
                    } else if (candidateCount > 0) {
                        clearMarks(true);
                        // Either of bits 0x400 or 0x800 in slotB charges slotM from mp. Otherwise
                        // slotN of item slotA is taken from stock.
                        if ((itemInfo.slotB & 0xc00) != 0) {
                            activeUnit3.mp -= itemInfo.slotM;
                        } else {
                            changeItemStock(itemInfo.slotA, -itemInfo.slotN);
                        }
                        if ((activeUnit3.flags & 1) != 0) {
                            int hitMode = (itemInfo.slotB & 8) != 0 ? -1 : 0;
                            // checkHitTile gets the same arguments on every pass, once per
                            // collected candidate. hitMode is -1 when bit 8 is set, else 0.
                            for (int n = 0; n < candidateCount; n++) {
                                checkHitTile(activeUnit3, itemInfo.slotB, hitMode);
                            }
                        }
                        appearBattleWindow(6);
                        TrackState unit = activeUnit3;
                        unit.leftActor.posX = unit.baseState = faceToward(unit, cursorX2, cursorY2);
                        // The target cell is kept in x4, y5 while the camera goes back to the
                        // unit. Phase 31 moves the cursor back to it.
                        x4 = cursorX2;
                        y5 = cursorY2;
                        cursorX2 = activeUnit3.gridX;
                        cursorY2 = activeUnit3.gridY;
                        moveSpriteBy(cameraX, cameraY, TileMap.cellWidth * cursorX2, cursorY2 * TileMap.cellHeight, 26);
                        phase = 23;
                        cursorMode = 30;
                    }
                    break;
                }

                case 30:
                    if (!consumeDelay()) {
                        phase = 31;
                        short actionFlags = itemInfo.slotB;
                        // The pose offset is added to the facing: 24 for bit 0x400, 28 for 0x800,
                        // 32 otherwise. Example: facing 1 with 0x800 gives posX 29.
                        if ((actionFlags & 0x400) != 0) {
                            activeUnit3.leftActor.posX = activeUnit3.baseState + 24;
                        } else if ((actionFlags & 0x800) != 0) {
                            activeUnit3.leftActor.posX = activeUnit3.baseState + 28;
                        } else {
                            activeUnit3.leftActor.posX = activeUnit3.baseState + 32;
                        }
                    }
                    break;

                case 31:
                    // Facing values are 0 to 3, and poses are those plus 24, 28, 32 or 44. A posX
                    // of 3 or less therefore means the pose set in phase 30 is no longer showing.
                    if (activeUnit3.leftActor.posX <= 3) {
                        clearMarks(true);
                        cursorX2 = x4;
                        cursorY2 = y5;
                        moveSpriteBy(cameraX, cameraY, TileMap.cellWidth * cursorX2, cursorY2 * TileMap.cellHeight, 26);
                        phase = 23;
                        cursorMode = 35;
                    }
                    break;

                case 35:
                    // debugFlag stays true from here until phase 40, covering the whole battle
                    // sequence.
                    debugFlag = true;
                    aiController.startBattle(activeUnit3, itemInfo.valueI);
                    phase = 36;
                    break;

                case 36:
                    // This runs every call until the battle reports finished.
                    playActionFrame(activeUnit3, itemInfo.slotA);
                    if (aiController.isFinished()) {
                        phase = 37;
                        appearBattleWindow(10);
                    }
                    break;

                case 37:
                    if (consumeDelay()) {
                        break;
                    }
                    clearMarks(true);
                    cursorX2 = activeUnit3.gridX;
                    cursorY2 = activeUnit3.gridY;
                    moveSpriteBy(cameraX, cameraY, TileMap.cellWidth * cursorX2, cursorY2 * TileMap.cellHeight, 26);
                    phase = 23;
                    cursorMode = 40;
                    break;

                case 40:
                    phase = 500;
                    debugFlag = false;
                    break;

                case 50:
                    // slotI is overwritten in the loaded record. It is 3 by default, or 2 when
                    // slotB has any of 0x100, 0x400 or 0x800 (mask 0xd00). Phase 52 passes it to
                    // fillArea.
                    itemInfo.slotI = 3;
                    if ((itemInfo.slotB & 0xd00) != 0) {
                        itemInfo.slotI = 2;
                    }
                    if ((1 & itemInfo.slotE) != 0) {
                        phase = 52;
                    } else {
                        phase = 80;
                    }
                    break;

                case 52: {
                    short actionFlags = itemInfo.slotB;
                    // Example: slotB 0x100 gives 1, while 0x1100 gives 0 because bit 0x1000 is
                    // also set.
                    int singleTarget = (actionFlags & 0x100) != 0 && (actionFlags & 0x1000) == 0 ? 1 : 0;
                    TrackState unit = activeUnit3;
                    fillArea(unit.gridX, unit.gridY, itemInfo.slotG, itemInfo.slotH, itemInfo.slotF, itemInfo.slotI, unit.baseState, 0, singleTarget);
                    phase = 60;
                    break;
                }

                case 60: {                //対象の決定
                    if (hudMode == 0) {
                        byte targetType = itemInfo.slotF;
                        // Types 3 and 4 turn the unit and redraw the range through phase 52. Type
                        // 5 keeps the cursor fixed; other types move it freely.
                        if (targetType != 3 && targetType != 4) {
                            if (targetType != 5) {
                                handleMove();
                                followCursor();
                            }
                        } else if (isLeftPressed() || isRightPressed() || isActionPressed() || checkLoadState()) {
                            soundPlayer.playSoundEffect(21);
                            phase = 52;
                            if (isLeftPressed()) {
                                activeUnit3.baseState = 2;
                            } else if (isRightPressed()) {
                                activeUnit3.baseState = 1;
                            } else if (isActionPressed()) {
                                activeUnit3.baseState = 0;
                            } else if (checkLoadState()) {
                                activeUnit3.baseState = 3;
                            }
                        }
                        if (isButtonPressed()) {
                            soundPlayer.playSoundEffect(21);
                            // Cancel acts only when the menu choice was 0. It clears the marks and
                            // goes back to phase 0 once the camera returns.
                            if (menuSelection == 0) {
                                clearMarks(true);
                                moveCursorTo(cursorX2 = activeUnit3.gridX, cursorY2 = activeUnit3.gridY);
                                moveSpriteBy(cameraX, cameraY, TileMap.cellWidth * cursorX2, TileMap.cellHeight * cursorY2, 26);
                                phase = 23;
                                cursorMode = 0;
                                break;
                            }
                        }
                        if (!isSelectPressed()) {
                            break;
                        }
                        soundPlayer.playSoundEffect(22);
                        // Without bit 2 of slotE, a selected unit is required before continuing.
                        if ((itemInfo.slotE & 2) == 0 && selectedUnit == null) {
                            break;
                        }
                    } else {
                        // In automatic play, a unit with childCount 0 ends the action at phase 40.
                        if (activeUnit3.childCount == 0) {
                            phase = 40;
                            break;
                        }
                        // The roles shift: activeUnit3 takes selectedUnit, and selectedUnit
                        // becomes the unit on destX, destY.
                        activeUnit3 = selectedUnit;
                        // Ids read from tile layer Z are one above the index into units. An id of
                        // 0 makes the index -1; the exception is caught below and this phase runs
                        // again next call.
                        int unitId = TileMap.getTileLayerZ(destX, destY);
                        selectedUnit = units[unitId - 1];
                        cursorX2 = destX;
                        cursorY2 = destY;
                    }
                    // This branch needs type 3 or above and candidates on the current side. When
                    // none of 0x100, 0x400 or 0x800 is set, the marks are cleared and the phase
                    // stays 60.
                    if (itemInfo.slotF >= 3 && collectVisibleSprites(turnCount & 1) > 0) {
                        if ((itemInfo.slotB & 8) != 0) {
                            selectedUnit.flags |= 0x2000000;
                        }
                        assignTarget(activeUnit3, selectedUnit);
                        clearMarks(true);
                        short actionFlags = itemInfo.slotB;
                        if ((actionFlags & 0x100) != 0) {
                            phase = 61;
                            activeUnit3.leftActor.posX = activeUnit3.baseState + 44;
                            break;
                        }
                        if ((actionFlags & 0x400) != 0) {
                            phase = 100;
                            activeUnit3.leftActor.posX = activeUnit3.baseState + 24;
                            break;
                        }
                        if ((actionFlags & 0x800) != 0) {
                            phase = 100;
                            activeUnit3.leftActor.posX = activeUnit3.baseState + 28;
                        }
                        break;
                    }
                    // The cell must be blocked. With bit 8 set, it must also hold a unit of the
                    // other side.
                    if (isBlocked(cursorX2, cursorY2) && ((itemInfo.slotB & 8) == 0
                            || !isSameSide(activeUnit3, selectedUnit))) {
                        clearMarks(true);
                        short actionFlags = itemInfo.slotB;
                        if ((actionFlags & 0x100) != 0) {
                            assignTarget(activeUnit3, selectedUnit);
                            int unitId = TileMap.getTileLayerZ(cursorX2, cursorY2);
                            candidateCount = 1;
                            candidates[0] = unitId - 1;
                            phase = 61;
                            cursorMode = 0;
                            TrackState unit = activeUnit3;
                            byte direction = unit.baseState;
                            unit.leftActor.posX = direction + 44;
                            short rangeFlags = itemInfo.slotB;
                            // Bit 0x1000 sends a projectile through phase 70 once the camera
                            // reaches the target. Otherwise, with bit 8, the range is redrawn for
                            // the facing and targets are marked.
                            if ((rangeFlags & 0x1000) != 0) {
                                cursorX2 = selectedUnit.gridX;
                                cursorY2 = selectedUnit.gridY;
                                moveSpriteBy(cameraX, cameraY, TileMap.cellWidth * cursorX2, cursorY2 * TileMap.cellHeight, 26);
                                phase = 23;
                                cursorMode = 70;
                            } else if ((rangeFlags & 8) != 0) {
                                fillArea(unit.gridX, unit.gridY, itemInfo.slotG, itemInfo.slotH, 4, 16, direction, 1, 1);
                                markTargets(activeUnit3);
                            }
                        } else if ((actionFlags & 0x400) != 0) {
                            phase = 100;
                            activeUnit3.leftActor.posX = activeUnit3.baseState + 24;
                        } else if ((actionFlags & 0x800) != 0) {
                            phase = 100;
                            activeUnit3.leftActor.posX = activeUnit3.baseState + 28;
                        }
                    }
                    break;
                }

                case 61: {                //効果の適用と反撃
                    // Here cursorMode doubles as a sub-step. 0 waits for the attack pose and any
                    // projectile, then applies hits. 5 waits for the delay and checks the target.
                    // 10 tries a counterattack. Any other value stays in this phase without doing
                    // anything.
                    int step = cursorMode;
                    if (step != 0) {
                        if (step != 5) {
                            if (step != 10) {
                                break;
                            }
                            TrackState target = selectedUnit = activeUnit3.next;
                            RecordData targetInfo = new RecordData();
                            gameData.loadFrame(target.childCount, targetInfo);
                            TrackState counter = selectedUnit;
                            if (counter.leftActor.posX <= 3) {
                                phase = 62;
                                int canCounter;
                                if (counter.childCount > 0) {
                                    // If the target's own record has bit 0x1000, slotG is set to 0
                                    // when the attacker is fewer than 2 steps away. Only the local
                                    // targetInfo is changed.
                                    int ranged = targetInfo.slotB & 0x1000;
                                    int singleTarget = ranged == 0 ? 1 : 0;
                                    if (ranged != 0) {
                                        if (distanceSteps(counter.gridX, counter.gridY, activeUnit3.gridX, activeUnit3.gridY) < 2) {
                                            targetInfo.slotG = 0;
                                        }
                                    }
                                    fillArea(selectedUnit.gridX, selectedUnit.gridY, targetInfo.slotG, targetInfo.slotH, targetInfo.slotF, 64, 0, 0, singleTarget);
                                    // A counter happens only when drawing the target's range with
                                    // value 64 sets flag 0x40 on the attacker's cell. The marks
                                    // are cleared right after.
                                    canCounter = (TileMap.getTileFlags(activeUnit3.gridX, activeUnit3.gridY) & 0x40) != 0 ? 1 : 0;
                                    clearMarks(true);
                                } else {
                                    canCounter = 0;
                                }
                                if (canCounter > 0) {
                                    TrackState attacker = selectedUnit;
                                    if (attacker.childCount != 0) {
                                        if ((targetInfo.slotB & 8) != 0) {
                                            activeUnit3.flags |= 0x2000000;
                                        }
                                        assignTarget(attacker, activeUnit3);
                                        // The candidate list is cut to the attacker alone, so the
                                        // hit loop in phase 65 runs once.
                                        for (int n = 0; n < unitCount; n++) {
                                            if (units[n] == activeUnit3) {
                                                candidateCount = 1;
                                                candidates[0] = n;
                                                break;
                                            }
                                        }
                                        TrackState counterUnit = selectedUnit;
                                        counterUnit.leftActor.posX = counterUnit.baseState + 44;
                                        phase = 65;
                                        // With bit 0x1000 the counter is a projectile through
                                        // phase 71.
                                        if ((targetInfo.slotB & 0x1000) != 0) {
                                            activeUnit3.next = counterUnit;
                                            cursorX2 = activeUnit3.gridX;
                                            cursorY2 = activeUnit3.gridY;
                                            moveSpriteWithMode(cameraX, cameraY, TileMap.cellWidth * cursorX2, cursorY2 * TileMap.cellHeight, 26, 1);
                                            phase = 23;
                                            cursorMode = 71;
                                        }
                                        break;
                                    }
                                }
                                cursorX2 = activeUnit3.gridX;
                                cursorY2 = activeUnit3.gridY;
                                moveSpriteBy(cameraX, cameraY, TileMap.cellWidth * cursorX2, cursorY2 * TileMap.cellHeight, 26);
                                phase = 23;
                                cursorMode = 62;
                            }
                            break;
                        }
                        if (!consumeDelay()) {
                            TrackState target = selectedUnit;
                            // A missing or defeated target skips the counter and ends the action
                            // through phase 62.
                            if (target == null || target.hp <= 0) {
                                cursorX2 = activeUnit3.gridX;
                                cursorY2 = activeUnit3.gridY;
                                moveSpriteBy(cameraX, cameraY, TileMap.cellWidth * cursorX2, cursorY2 * TileMap.cellHeight, 26);
                                phase = 23;
                                cursorMode = 62;
                            } else {
                                cursorMode = 10;
                            }
                        }
                        break;
                    }
                    if ((itemInfo.slotB & 0x1000) != 0) {
                        TrackState unit = activeUnit3;
                        int slot = unit.slot;
                        // A unit with a projectile waits here until its effect has both bits of
                        // 0xc0000 set. A null effect entry does not hold the step back.
                        if (effects[slot] != null) {
                            if ((effects[slot].left & 0xc0000) != 0xc0000) {
                                break;
                            }
                            effects[slot].offsetX = -1;
                            unit.leftActor.state |= 0x20;
                        }
                    }
                    TrackState unit = activeUnit3;
                    if (unit.leftActor.posX <= 3) {
                        // Step 0 also clears bits 0x300 on the unit and zeroes tile layer Y at its
                        // cell.
                        unit.flags &= ~0x300;
                        TileMap.setTileLayerY(unit.gridX, unit.gridY, 0);
                        if ((activeUnit3.flags & 1) != 0) {
                            int hitMode = -1;
                            if ((itemInfo.slotB & 8) == 0) {
                                hitMode = 0;
                            }
                            for (int n = 0; n < candidateCount; n++) {
                                checkHitTile(activeUnit3, itemInfo.slotB, hitMode);
                            }
                        }
                        cursorMode = 5;
                        // The window is 15 for projectile attacks and 4 otherwise.
                        if ((itemInfo.slotB & 0x1000) != 0) {
                            appearBattleWindow(15);
                        } else {
                            appearBattleWindow(4);
                        }
                    }
                    break;
                }

                case 62:
                    if (scrollView()) {
                        activeUnit3.leftActor.posX = activeUnit3.baseState;
                        moveCursorTo(cursorX2, cursorY2);
                        phase = 500;
                    }
                    break;

                case 65: {                //反撃の効果
                    RecordData targetInfo = new RecordData();
                    // The target's record is reloaded into a new RecordData on every call while
                    // waiting.
                    gameData.loadFrame(activeUnit3.next.childCount, targetInfo);
                    if ((targetInfo.slotB & 0x1000) != 0) {
                        TrackState target = activeUnit3.next;
                        int slot = target.slot;
                        if (effects[slot] != null) {
                            if ((effects[slot].left & 0xc0000) != 0xc0000) {
                                // Returning false here has the same effect as breaking, since the
                                // call ends with false.
                                return false;
                            }
                            effects[slot].offsetX = -1;
                            target.leftActor.state |= 0x20;
                        }
                    }
                    TrackState target = activeUnit3.next;
                    if (target.leftActor.posX <= 3) {
                        target.flags &= ~0x300;
                        TileMap.setTileLayerY(target.gridX, target.gridY, 0);
                        if ((1 & activeUnit3.next.flags) != 0) {
                            int hitMode = (targetInfo.slotB & 8) != 0 ? -1 : 0;
                            for (int n = 0; n < candidateCount; n++) {
                                checkHitTile(activeUnit3.next, targetInfo.slotB, hitMode);
                            }
                        }
                        cursorX2 = activeUnit3.gridX;
                        cursorY2 = activeUnit3.gridY;
                        moveSpriteBy(cameraX, cameraY, TileMap.cellWidth * cursorX2, cursorY2 * TileMap.cellHeight, 26);
                        phase = 23;
                        // cursorMode 500 takes the action straight to its end once the camera is
                        // back on the attacker.
                        cursorMode = 500;
                    }
                    break;
                }

                case 70: {
                    TrackState unit = activeUnit3;
                    TrackState target = unit.next;
                    selectedUnit = target;
                    spawnEffect(unit, 619, unit.baseState + 22, target.pixelX, target.pixelY, 2, 16, 0);
                    // The unit's slot becomes the current projectileCount. Phase 61 reads effects
                    // at that slot to wait for the projectile.
                    activeUnit3.slot = projectileCount;
                    phase = 61;
                    break;
                }

                case 71: {
                    TrackState unit = activeUnit3;
                    TrackState target = unit.next;
                    selectedUnit = target;
                    // This mirrors phase 70 with the roles swapped: the counterattacker fires at
                    // the attacker, and phase 65 waits on its slot.
                    spawnEffect(target, 619, target.baseState + 22, unit.pixelX, unit.pixelY, 2, 16, 0);
                    selectedUnit.slot = projectileCount;
                    phase = 65;
                    travelTick = 0;
                    break;
                }

                case 400: {                //待機時の向き
                    TrackState target = selectedUnit;
                    // A unit with pending moves skips the facing choice and ends at once.
                    if (target.pendingMoves > 0) {
                        target.leftActor.posX = target.baseState;
                        phase = 500;
                    } else if (isButtonPressed()) {
                        soundPlayer.playSoundEffect(21);
                        phase = 10;
                        selectedUnit.leftActor.posX = selectedUnit.baseState = selectedUnit.savedState;
                    } else {
                        // Select ends the action, but direction keys are still read in the same
                        // call, so a facing pressed together with select is kept.
                        if (isSelectPressed()) {
                            soundPlayer.playSoundEffect(22);
                            phase = 500;
                        }
                        if (isLeftPressed()) {
                            soundPlayer.playSoundEffect(21);
                            selectedUnit.baseState = 2;
                        } else if (isRightPressed()) {
                            soundPlayer.playSoundEffect(21);
                            selectedUnit.baseState = 1;
                        } else if (isActionPressed()) {
                            selectedUnit.baseState = 0;
                        } else if (checkLoadState()) {
                            soundPlayer.playSoundEffect(21);
                            selectedUnit.baseState = 3;
                        }
                        selectedUnit.leftActor.posX = selectedUnit.baseState;
                    }
                    break;
                }

                case 500: {                //行動終了
                    // Image slots 128 to 255 and sprites 91 to 114 are released before memory is
                    // freed. clearMarks runs before initPositions, as in the other resets.
                    for (int n = 128; n < 256; n++) {
                        sprites.clearImage(n);
                    }
                    for (int n = 91; n < 115; n++) {
                        sprites.unloadSprite(n);
                    }
                    releaseMemory();
                    clearMarks(true);
                    phase = 0;
                    initPositions();
                    return true;
                }

                default:
                    break;
            }
        } catch (Exception e) {
        }
        return false;
    }

}
