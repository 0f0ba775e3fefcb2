package com.dalrevan.NabisWarCN;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.Canvas;
import app.draw.Engine;
import engine.SoundPlayer;
import java.util.Random;

/**
 * Cursor, camera and shared engine objects are static, so every instance sees the same values.
 */
public class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
    private GameThread gameLoop;
    int mapWidth;
    int cellSize2;
    static int playerX;
    static int playerY;
    static int cameraX;
    static int cameraY;
    static int cursorX2;
    static int cursorY2;
    /**
     * armyCount and lastCursorY hold the cursor position from the previous check; followCursor
     * compares against them to tell the direction of movement.
     */
    static int armyCount;
    static int lastCursorY;
    static int cursorFlags;
    static SoundPlayer soundPlayer;
    static Engine input;
    static Canvas canvas;
    static int[][] distanceGrid;
    static int[][] costMap;
    int cursorX;
    int attackRange;

    static {
        soundPlayer = new SoundPlayer();
        input = new Engine();
        canvas = new Canvas();
    }

    static GameData gameData = new GameData();
    static Particle[] particles = new Particle[20];
    static TextLoader textLoader = new TextLoader();
    static boolean isLoaded = false;

    int attackState;
    byte difficulty2 = 3;
    AiPlayer aiController = new AiPlayer();
    Random random = new Random();
    MessageBox[] saveSlots;
    int menuSelection = 0;
    int offsetY;
    int[] levelBounds;
    int cameraY2;
    private TextView statusText;
    private int frameCounter = 0;
    int coins = 0;
    int lastInput = 0;
    boolean paused3 = false;
    int cameraX2 = 0;
    /**
     * Tile layer values index this array plus one; layer 0 means no unit.
     */
    Unit[] units = new Unit[128];
    static Unit selectedUnit3;
    MessageBox effectList = new MessageBox();
    int projectileCount = 0;
    int dirIndex;
    Projectile[] effects = new Projectile[64];
    int menuState = 0;
    boolean busy = false;
    int sceneIndex;
    int animFrame2 = 0;
    int bannerIndex = 0;
    int[] animFrames3 = {99, 103, 59, 60, 0};
    int lastChoice = -1;
    int actionPoints = 0;
    int animX = 0;
    int animFrame4 = 0;
    int ammo = 0;
    int[] endCounters = new int[6];
    int[] slotY = new int[6];
    int shakeTimer = 0;
    int comboCount = 0;
    int enemyCount;
    int menuSelection2;
    boolean firstFrame = true;
    ItemInfo actionIndex = new ItemInfo();
    int actionCount2 = 0;
    int[] candidates = new int[50];
    int candidateCount = 0;
    static Unit activeUnit;
    final int[] cursorShift = {0, 3, 5, 6, 4};
    final int[] buttonCodes = {0, 30, -1, 28};
    final int[] bounds = {0, 0, 11, 11};
    int animTick = 0;
    int cellSize3 = 8;
    int bonusPoints = 0;
    int[][] blockedCells;
    int[][] terrainMap;
    int[][] colorMap;
    int bgColor;
    int actionPoints2;
    int lastAlpha;
    int speedY;
    int drawOffset;
    int fadeAlpha;

    void beginLevel(int extraPoints, int points, int startX) {
        this.actionPoints = points;
        lastChoice = 0;
        this.actionPoints2 = extraPoints;
        this.animX = startX;
        canvas.setMode(20, false);
    }

    /**
     * Menu state lives in actionCount2: 0 sets up the list and moves to 10, 10 handles browsing
     * and selection, 80 and 81 show an empty-list message and move to 85, and 85 waits for bit
     * 0x1000000 of textLoader.flags. Returns -1 while open, -2 once the message is done, otherwise
     * the chosen blockedCells entry, with the state reset to 0.
     */
    int pollMenuChoice() {
        int state = this.actionCount2;
        if (state != 0) {
            if (state != 10) {
                if (state != 85) {
                    if (state != 80) {
                        if (state == 81) {
                            textLoader.setText("無道具可選", 0, 0, 0, 0, 0, canvas.textWidth("無道具可選") + 24, 48, 10L, 6);
                            this.actionCount2 = 85;
                        }
                    } else {
                        textLoader.setText("無絕學可選", 0, 0, 0, 0, 0, canvas.textWidth("無絕學可選") + 24, 48, 10L, 6);
                        this.actionCount2 = 85;
                    }
                } else if ((textLoader.flags & 0x1000000) != 0) {
                    return -2;
                }
            } else {
                if (isActionPressed()) {
                    soundPlayer.playEffect(21);
                    int row = this.enemyCount;
                    int[] counters = this.endCounters;
                    if (row == counters[1] && counters[1] > 0) {
                        counters[1]--;
                    }
                    if ((this.enemyCount = row - 1) < 0) {
                        this.enemyCount = 0;
                    }
                }
                if (checkLoadState()) {
                    soundPlayer.playEffect(21);
                    int row = this.enemyCount;
                    int count = this.bonusPoints;
                    // bonusPoints is the visible row count and endCounters[1] the scroll offset.
                    // On the last visible row the offset grows while under the entry count minus
                    // that count; 10 entries and 6 rows allow offsets 0 to 4.
                    if (row == count - 1) {
                        int[] counters = this.endCounters;
                        if (counters[1] < levelBounds[menuSelection] - count) {
                            counters[1]++;
                        }
                    }
                    if ((this.enemyCount = row + 1) >= count) {
                        this.enemyCount = count - 1;
                    }
                }
                if (isLeftPressed() && levelBounds[0] > 0) {
                    soundPlayer.playEffect(21);
                    menuSelection = 0;
                }
                if (isRightPressed() && levelBounds[1] > 0) {
                    soundPlayer.playEffect(21);
                    menuSelection = 1;
                }
                // After a column switch the row is clamped to the new column's last entry; the
                // offset is left as it is.
                if (isLeftPressed() || isRightPressed()) {
                    int row = this.enemyCount;
                    int[] levels = levelBounds;
                    int index = menuSelection;
                    if (row > levels[index] - 1) {
                        this.enemyCount = levels[index] - 1;
                    }
                }
                if (isSelectPressed()) {
                    soundPlayer.playEffect(22);
                    // With attackState 0 an entry needs the active unit's skillPoints to reach its
                    // colorMap cost; otherwise the press is ignored and the list stays open.
                    if (attackState != 0) {
                        int target = blockedCells[menuSelection][this.enemyCount + this.endCounters[1]];
                        this.actionCount2 = 0;
                        return target;
                    } else {
                        short roll = activeUnit.skillPoints;
                        int[][] colors = this.colorMap;
                        int[] colorRow = colors[menuSelection];
                        int row = this.enemyCount;
                        int[] counters = this.endCounters;
                        if (roll >= colorRow[counters[1] + row]) {
                            int target = blockedCells[menuSelection][counters[1] + row];
                            this.actionCount2 = 0;
                            return target;
                        }
                    }
                }
            }
        } else {
            // Column 1 is used if column 0 is empty, column 0 if column 1 is; with both filled the
            // previous column stays.
            int[] levels = levelBounds;
            if (levels[0] == 0) {
                menuSelection = 1;
            } else if (levels[1] == 0) {
                menuSelection = 0;
            }
            this.actionCount2 = 10;
            this.endCounters[1] = 0;
        }
        return -1;
    }

    /**
     * Layout, ints 4 bytes each: result at 0, left at 4, right at 8, four flag bytes at 12 to 15.
     * Mode 0 goes on with 99 int pairs (16 to 807), 512 flag bytes (808 to 1319), bottom (1320)
     * and 20 particles of 19 ints each (1324 to 2843), all inside the 4096-byte buffer. Any other
     * mode stops after the header.
     */
    int loadSave(int index, int mode) {
        if (index >= saveSlots.length) {
            return 0;
        }
        // A negative index, a null particle or any read error ends in the catch and returns 0, the
        // same as a missing file or a stored 0. Fields read before the failure keep their new
        // values.
        try {
            if (saveSlots[index] == null) {
                // The slot object is created before the file check, so it exists even when 0 is
                // returned.
                saveSlots[index] = new MessageBox();
            }
            MessageBox saveSlot = saveSlots[index];
            byte[] bytes = new byte[4096];
            if (!Engine.initSaveFile("save_63-" + index)) {
                return 0;
            }
            Engine.readFile(bytes, 4096);
            // Header: returned value, two slot values and four flag bytes
            int result = Engine.readInt(bytes, 0);
            saveSlot.left = Engine.readInt(bytes, 4);
            saveSlot.right = Engine.readInt(bytes, 8);
            int offset = 12;
            for (int k = 0; k < 4; k++) {
                saveSlot.flags[k] = bytes[offset];
                offset++;
            }
            if (mode == 0) {
                for (int k = 0; k < 99; k++) {
                    effectList.cells[k][0] = Engine.readInt(bytes, offset);
                    offset += 4;
                    effectList.cells[k][1] = Engine.readInt(bytes, offset);
                    offset += 4;
                }
                for (int k = 0; k < 512; k++) {
                    aiController.flagTable[k] = bytes[offset];
                    offset++;
                }
                effectList.bottom = Engine.readInt(bytes, offset);
                int pos = offset + 4;
                for (int n = 0; n < 20; n++) {
                    // Every particle field is stored as a full int and narrowed here, so values
                    // outside short or byte range wrap on load.
                    particles[n].x = (short) Engine.readInt(bytes, pos);
                    pos += 4;
                    particles[n].y = (short) Engine.readInt(bytes, pos);
                    int pos2 = pos + 4;
                    particles[n].z = (short) Engine.readInt(bytes, pos2);
                    int pos3 = pos2 + 4;
                    particles[n].type = (byte) Engine.readInt(bytes, pos3);
                    int pos4 = pos3 + 4;
                    particles[n].state = (byte) Engine.readInt(bytes, pos4);
                    int pos5 = pos4 + 4;
                    particles[n].layer = (byte) Engine.readInt(bytes, pos5);
                    int pos6 = pos5 + 4;
                    particles[n].speedX = (short) Engine.readInt(bytes, pos6);
                    int pos7 = pos6 + 4;
                    particles[n].speedY = (short) Engine.readInt(bytes, pos7);
                    int pos8 = pos7 + 4;
                    particles[n].speedZ = (short) Engine.readInt(bytes, pos8);
                    int pos9 = pos8 + 4;
                    particles[n].targetX = (short) Engine.readInt(bytes, pos9);
                    int pos10 = pos9 + 4;
                    particles[n].targetY = (short) Engine.readInt(bytes, pos10);
                    int pos11 = pos10 + 4;
                    particles[n].life = (short) Engine.readInt(bytes, pos11);
                    int pos12 = pos11 + 4;
                    particles[n].maxLife = (short) Engine.readInt(bytes, pos12);
                    int pos13 = pos12 + 4;
                    particles[n].frame = (short) Engine.readInt(bytes, pos13);
                    int pos14 = pos13 + 4;
                    particles[n].frameCount = (short) Engine.readInt(bytes, pos14);
                    int pos15 = pos14 + 4;
                    particles[n].color = Engine.readInt(bytes, pos15);
                    int pos16 = pos15 + 4;
                    particles[n].size = Engine.readInt(bytes, pos16);
                    int pos17 = pos16 + 4;
                    particles[n].timer = Engine.readInt(bytes, pos17);
                    int pos18 = pos17 + 4;
                    particles[n].tag = Engine.readInt(bytes, pos18);
                    pos = pos18 + 4;
                }
            }
            return result;
        } catch (Exception ex) {
            return 0;
        }
    }

    boolean scrollView() {
        // A fresh array each call means only this frame's arrivals count: bit 1 is x reaching its
        // target, bit 2 is y.
        int[] moved = new int[1];
        lastAlpha = advance(speedY, (short) drawOffset, lastAlpha, 0, moved);
        int y = offsetY = advance(fadeAlpha, (short) sceneIndex, offsetY, 1, moved);
        int newX = lastAlpha >> 8;
        int newY = y >> 8;
        cameraX = newX;
        cameraY = newY;
        Camera.computeViewport(newX, newY);
        // True only once both axes have arrived. The cursor tile is then taken as the settled
        // position, and with dirIndex 0 the unit standing on it is selected.
        if ((moved[0] & 3) == 3) {
            cameraX = newX;
            cameraY = newY;
            int cx = armyCount = cursorX2;
            int cy = lastCursorY = cursorY2;
            if (dirIndex == 0) {
                int layer = Camera.getTileLayerZ(cx, cy);
                if (layer > 0) {
                    GameActivity.selectedUnit3 = units[layer - 1];
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Value is 1 in mode 1 and 99 otherwise. Shapes: 0 or 1 a plus of four arms, 2 a filled
     * diamond with |dx| + |dy| <= radius, 3 a wedge widening toward dir, 4 a straight line toward
     * dir, 5 every map tile. dir 0 is -y, 1 is +x, 2 is -x, 3 is +y; any other dir marks nothing.
     */
    void fillArea(int centerX, int centerY, int radius, int minRadius, int shape, int flags, int dir, int startRadius, int mode) {
        int tileIndex = Camera.getTileIndex(centerX, centerY);
        int step = 1;
        int value;
        if (mode == 1) {
            value = 1;
        } else {
            value = 99;
        }
        // Unless a bit of 0xc00000 is set in flags, all marks and costMap are reset first.
        if ((flags & 0xc00000) == 0) {
            clearMarks(true);
        }
        // minRadius pushes the outer edge out; for shape 2 the diamond of minRadius then has its
        // attr1 marks cleared again, leaving a ring. Example: radius 2 and minRadius 1 keep tiles
        // at distance 2 and 3.
        if (minRadius > 0) {
            radius += minRadius;
            startRadius = 0;
        }
        if (shape <= 1) {
            for (; startRadius <= radius; startRadius++) {
                applyTileFlag(centerX + startRadius, centerY, flags, tileIndex, value);
                applyTileFlag(centerX - startRadius, centerY, flags, tileIndex, value);
                applyTileFlag(centerX, centerY + startRadius, flags, tileIndex, value);
                applyTileFlag(centerX, centerY - startRadius, flags, tileIndex, value);
            }
            return;
        }
        if (shape == 2) {
            int row = 1;
            for (; radius >= startRadius; radius--) {
                for (int k = startRadius; k < row; k++) {
                    applyTileFlag(centerX + radius, centerY - k, flags, tileIndex, value);
                    applyTileFlag(centerX + k, centerY + radius, flags, tileIndex, value);
                    applyTileFlag(centerX - radius, centerY + k, flags, tileIndex, value);
                    applyTileFlag(centerX - k, centerY - radius, flags, tileIndex, value);
                }
                row++;
            }
            if (minRadius > 0) {
                for (; minRadius >= startRadius; minRadius--) {
                    for (int k = startRadius; k < step; k++) {
                        markTile(centerX + minRadius, centerY - k);
                        markTile(centerX + k, centerY + minRadius);
                        markTile(centerX - minRadius, centerY + k);
                        markTile(centerX - k, centerY - minRadius);
                    }
                    step++;
                }
            }
            return;
        }
        if (shape == 3) {
            for (int ring = 1; ring <= radius; ring++) {
                // Ring r spans 2r - 1 tiles; ring 2 with dir 1 marks x + 2 at y + 1, y and y - 1.
                for (int k = 0; k < ring * 2 - 1; k++) {
                    if (dir == 1) {
                        applyTileFlag(centerX + ring, centerY + ring - 1 - k, flags, tileIndex, value);
                    } else if (dir == 2) {
                        applyTileFlag(centerX - ring, centerY + ring - 1 - k, flags, tileIndex, value);
                    } else if (dir == 3) {
                        applyTileFlag(centerX - ring + 1 + k, centerY + ring, flags, tileIndex, value);
                    } else if (dir == 0) {
                        applyTileFlag(centerX - ring + 1 + k, centerY - ring, flags, tileIndex, value);
                    }
                }
            }
            return;
        }
        if (shape == 4) {
            for (int ring = 1; ring <= radius; ring++) {
                if (dir == 1) {
                    applyTileFlag(centerX + ring, centerY, flags, tileIndex, value);
                } else if (dir == 2) {
                    applyTileFlag(centerX - ring, centerY, flags, tileIndex, value);
                } else if (dir == 3) {
                    applyTileFlag(centerX, centerY + ring, flags, tileIndex, value);
                } else if (dir == 0) {
                    applyTileFlag(centerX, centerY - ring, flags, tileIndex, value);
                }
            }
            return;
        }
        if (shape == 5) {
            for (int row = Camera.mapHeight - 1; row >= 0; row--) {
                for (int col = Camera.mapWidth - 1; col >= 0; col--) {
                    applyTileFlag(col, row, flags, tileIndex, value);
                }
            }
        }
    }

    /**
     * The hit source is effects[slot] when present (owned 1), else the leftActor of units[slot]
     * (owned 0); bit 0x20 of its state means a hit is pending. A projectile's bit is cleared per
     * candidate; a unit-held bit stays set through the loop and is cleared once afterwards, only
     * when the last slot examined was unit-held.
     */
    void updateUnits(Unit unit, int frameIndex) {
        Effect effect = null;
        int owned = 0;
        for (int idx = 0; idx < candidateCount; idx++) {
            Unit[] unitArr = units;
            Unit other = unitArr[candidates[idx]];
            if (other != null) {
                int slot = other.effectSlot;
                if (slot > 0) {
                    Projectile[] projs = effects;
                    if (projs[slot] == null) {
                        if (unitArr[slot] != null) {
                            effect = unitArr[slot].leftActor;
                        }
                        owned = 0;
                    } else {
                        if (projs[slot].reader != null) {
                            effect = projs[slot].reader;
                        }
                        owned = 1;
                    }
                    if (effect != null) {
                        byte stateBits = effect.state;
                        if ((stateBits & 0x20) != 0) {
                            if (owned == 1) {
                                effect.state = (byte) (stateBits & ~0x20);
                            }
                            ItemInfo info = new ItemInfo();
                            gameData.loadFrame(frameIndex, info);
                            int hit = applySkillEffect(unit, other, info.slotA);
                            short bits = info.slotB;
                            if ((bits & 9) != 0 && (bits & 0x20) == 0) {
                                spawnEntity(0, 0, 3, other.drawX - 10, other.drawY - other.leftActor.duration - 16, (byte) 0);
                                Projectile[] projs1 = effects;
                                int p = projectileCount;
                                projs1[p].tileZ = (short) hit;
                                projs1[p].offsetX = 15;
                            }
                            Projectile[] projs1 = effects;
                            int p = projectileCount;
                            if (projs1[p].tileZ != 0 && projs1[p].tileZ < 0) {
                                other.leftActor.posX = other.baseX + 36;
                                other.flags &= 0xfdffffff;
                            }
                            if (projs1[p].tileZ < 0) {
                                adjustSpeed(other, projs1[p].tileZ);
                            }
                            // Units carrying flag 0x40000000 are passed over here even at zero hp.
                            if (other.hp <= 0 && (other.flags & 0x40000000) == 0) {
                                applyAttackDamage(unit, other);
                                collectEvent(other);
                            }
                        }
                    }
                }
            }
        }
        if (owned == 0 && effect != null) {
            effect.state &= ~0x20;
        }
    }

    /**
     * Pairs are tested before single keys because each pair also passes its single-key test. Each
     * pair moves along one grid axis: 22 with 19 is +x, 22 with 20 is +y, 21 with 20 is -x, 21
     * with 19 is -y. The sound plays even when the target tile has index 0 and the move is
     * refused.
     */
    void handleMove() {
        if (input.isRepeat(22, 2) && input.isRepeat(19, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getTileIndex(cursorX2 + 1, cursorY2) > 0) {
                moveCursorTo(++cursorX2, cursorY2);
            }
        } else if (input.isRepeat(22, 2) && input.isRepeat(20, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getTileIndex(cursorX2, cursorY2 + 1) > 0) {
                int newY = ++cursorY2;
                moveCursorTo(cursorX2, newY);
            }
        } else if (input.isRepeat(21, 2) && input.isRepeat(20, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getTileIndex(cursorX2 - 1, cursorY2) > 0) {
                moveCursorTo(--cursorX2, cursorY2);
            }
        } else if (input.isRepeat(21, 2) && input.isRepeat(19, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getTileIndex(cursorX2, cursorY2 - 1) > 0) {
                int newY = --cursorY2;
                moveCursorTo(cursorX2, newY);
            }
        } else if (input.isRepeat(20, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getTileIndex(cursorX2, cursorY2 + 1) > 0) {
                int newY = ++cursorY2;
                moveCursorTo(cursorX2, newY);
            }
        } else if (input.isRepeat(22, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getTileIndex(cursorX2 + 1, cursorY2) > 0) {
                moveCursorTo(++cursorX2, cursorY2);
            }
        } else if (input.isRepeat(21, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getTileIndex(cursorX2 - 1, cursorY2) > 0) {
                moveCursorTo(--cursorX2, cursorY2);
            }
        } else if (input.isRepeat(19, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getTileIndex(cursorX2, cursorY2 - 1) > 0) {
                int newY = --cursorY2;
                moveCursorTo(cursorX2, newY);
            }
        } else if (input.isRepeat(20, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getTileIndex(cursorX2, cursorY2 + 1) > 0) {
                int newY = ++cursorY2;
                moveCursorTo(cursorX2, newY);
            }
        }
    }

    /**
     * Keeps only the 8 bit of each tile's attr1, the cursor mark set by moveCursorTo. With reset,
     * costMap returns to -1, which markReachable reads as distance 991, beyond the limit for any
     * range below 100.
     */
    void clearMarks(boolean reset) {
        for (int row = Camera.mapHeight - 1; row >= 0; row--) {
            for (int col = Camera.mapWidth - 1; col >= 0; col--) {
                Camera.setTileAttr1(col, row, Camera.getTileAttr1(col, row) & 8);
                if (reset) {
                    costMap[row][col] = -1;
                }
            }
        }
    }

    /**
     * Scrolls only when playerX or playerY lie near an edge and the cursor has moved toward it:
     * within 48 px of left or right, under 80 px from the top, within 48 px of the bottom.
     * Horizontal steps are one tile width, vertical ones half. Nothing moves while aiController
     * has a pending action.
     */
    void followCursor() {
        int camX = cameraX;
        int camY = cameraY;
        if (aiController.pendingAction != null) {
            return;
        }
        int step = Camera.tilePixelW;
        int px = playerX;
        int half;
        if (px >= 48) {
            if (px > Canvas.screenWidth - 48) {
                if (cursorX2 > armyCount) {
                    camX += step;
                }
                if (cursorY2 > lastCursorY) {
                    half = step / 2;
                    camY += half;
                }
            } else {
                int py = playerY;
                if (py < 80) {
                    if (cursorX2 > armyCount) {
                        camX += step;
                    }
                    if (cursorY2 < lastCursorY) {
                        half = step / 2;
                        camY -= half;
                    }
                } else if (py > Canvas.screenHeight - 48) {
                    if (cursorX2 < armyCount) {
                        camX -= step;
                    }
                    if (cursorY2 > lastCursorY) {
                        half = step / 2;
                        camY += half;
                    }
                }
            }
        } else {
            if (cursorX2 < armyCount) {
                camX -= step;
            }
            if (cursorY2 < lastCursorY) {
                half = step / 2;
                camY -= half;
            }
        }
        Camera.computeViewport(camX, camY);
        cameraX = camX;
        cameraY = camY;
        int prevArmy = armyCount;
        int curX = cursorX2;
        if (prevArmy != curX || lastCursorY != cursorY2) {
            armyCount = curX;
            // The previous position advances only on change; isLoaded then tells whether a unit
            // stands on the new tile.
            if (Camera.getTileLayerZ(curX, lastCursorY = cursorY2) > 0) {
                isLoaded = true;
            } else {
                isLoaded = false;
            }
        }
    }

    /**
     * -1 marks tiles with no data and a nonzero index; every other tile gets -127, which markTile
     * treats as blocked when this mask is distanceGrid.
     */
    void buildWalkMask(int[][] mask) {
        int width = Camera.mapWidth;
        for (int row = Camera.mapHeight - 1; row >= 0; row--) {
            for (int col = width - 1; col >= 0; col--) {
                if (Camera.getTileData(col, row) == 0 && Camera.getTileIndex(col, row) != 0) {
                    mask[row][col] = -1;
                } else {
                    mask[row][col] = -127;
                }
            }
        }
    }

    /**
     * cursorX and attackRange hold the tile last given the 8 bit; it is cleared there before the
     * new tile is marked. Masking with 0xf7 also drops any attr1 bits above 0xff.
     */
    void moveCursorTo(int x, int y) {
        int oldX = cursorX;
        if (oldX != x || attackRange != y) {
            int cleared = Camera.getTileAttr1(oldX, attackRange) & 0xf7;
            Camera.setTileAttr1(cursorX, attackRange, cleared);
            cursorX = x;
            attackRange = y;
        }
        cursorX2 = x;
        cursorY2 = y;
        int tile = Camera.getTileAttr1(x, y) & 0xf7;
        if ((cursorFlags & 1) == 0) {
            Camera.setTileAttr1(x, y, tile);
        } else {
            Camera.setTileAttr1(x, y, tile | 8);
        }
    }

    /**
     * Steps current toward limit << 8 (8 fractional bits) by delta, and snaps to that target once
     * it is reached or passed, setting the axis bit in moved. Example: current 0x500, delta 0x80
     * and limit 6 return 0x580; the next step reaches 0x600 and snaps. A delta of 0 snaps at once.
     */
    int advance(int delta, short limit, int current, int axis, int[] moved) {
        int result = limit << 8;
        int value;
        int bound;
        if (delta > 0) {
            value = current + delta;
            bound = result;
        } else if (delta < 0) {
            bound = current + delta;
            value = result;
        } else {
            value = 0;
            bound = 0;
        }
        if (value >= bound) {
            if (axis == 0) {
                moved[0] |= 1;
            } else {
                moved[0] |= 2;
            }
        } else {
            result = current + delta;
        }
        return result;
    }

    void markTile(int x, int y) {
        if (x >= 0 && y >= 0 && x < Camera.mapWidth && y < Camera.mapHeight && distanceGrid[y][x] > -127 && Camera.getTileIndex(x, y) > 0) {
            Camera.setTileAttr1(x, y, Camera.getTileAttr1(x, y) & 8);
        }
    }

    /**
     * Costs hold 990 minus the distance: a cell with cost 960 is at distance 30, kept for range 3
     * since the limit is 30. Cells beyond the limit get -1. Marks go on empty tiles at distance 0
     * or more, and on an occupied tile only at distance 0. A cost above 990 gives a negative
     * distance that is stored but never marked.
     */
    public void markReachable(int[][] costs, int[][] distances, int range, int mark) {
        clearMarks(true);
        int width = Camera.mapWidth;
        int height = Camera.mapHeight;
        int limit = range * 10;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int distance = 990 - costs[row][col];
                int layer = Camera.getTileLayerZ(col, row);
                if (distance <= limit) {
                    distances[row][col] = distance;
                    if (mark > 0 && (distance >= 0 && layer == 0 || distance == 0 && layer > 0)) {
                        Camera.setTileAttr1(col, row, Camera.getTileAttr1(col, row) & 8 | mark);
                    }
                } else {
                    distances[row][col] = -1;
                }
            }
        }
    }

    // Approximate distance: integer square root of the squared distance,
    // found by subtracting successive odd numbers.
    int approxDistance(int x, int y, int x1, int y1) {
        // Example: points 3 and 4 apart give 25 - 1 = 24; subtracting 3, 5, 7, 9 and 11 goes
        // negative after 5 steps, so 5. A squared distance of 24 gives 4, so the result is the
        // floor of the root.
        int remaining = MathUtil.pow(x - x1, 2) + MathUtil.pow(y - y1, 2) - 1;
        int steps = 0;
        int odd = 3;
        while (remaining >= 0) {
            remaining -= odd;
            odd += 2;
            steps++;
        }
        return steps;
    }

    /**
     * delta is cleared first, so if either frame fails to load it stays all zero. Differences are
     * narrowed to short.
     */
    void compareItems(int fromIndex, int toIndex, StatDelta delta) {
        ItemInfo from = new ItemInfo();
        ItemInfo to = new ItemInfo();
        delta.clear();
        if (!gameData.loadFrame(fromIndex, from)) {
            return;
        }
        if (!gameData.loadFrame(toIndex, to)) {
            return;
        }
        delta.maxHp = (short) (to.maxHp - from.maxHp);
        delta.maxMp = (short) (to.maxMp - from.maxMp);
        delta.attack = (short) (to.attack - from.attack);
        delta.defense = (short) (to.defense - from.defense);
        delta.magic = (short) (to.magic - from.magic);
        delta.spirit = (short) (to.spirit - from.spirit);
        delta.agility = (short) (to.agility - from.agility);
        delta.luck = (short) (to.luck - from.luck);
    }

    /**
     * Clearing the sign bit keeps the result in 0 to |bound| - 1; a bound of 0 throws
     * ArithmeticException.
     */
    int randomInt(int bound) {
        return (random.nextInt() & 0x7fffffff) % bound;
    }
}
