package com.dalrevan.NabisWarCN;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.draw.BitmapHolder;
import draw.SoundPlayer;
import draw.TextRenderer;

// Game surface view
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    static int[][] costGrid;
    static int[][] distanceGrid;
    static int cameraX;
    static int cameraY;
    static int cursorX2;
    static int cursorY2;
    static TrackState activeUnit;
    static SoundPlayer soundPlayer = new SoundPlayer();
    static TextRenderer canvas = new TextRenderer();
    static SpriteStore sprites = new SpriteStore();
    static GameData gameData = new GameData();
    static AnimationPlayer camera = new AnimationPlayer();
    int currentStage;
    String messageText;
    int pendingDelay;
    int menuTimer;
    byte speedLevel = 3;
    InputState inputState = new InputState();
    int viewOffsetX = 0;
    int viewOffsetY = 0;
    int scrollStep = 0;
    boolean paused = false;
    int viewWidth = TextRenderer.width;
    int screenHeight2 = TextRenderer.height;
    int frameCount = 0;
    boolean soundEnabled = true;
    boolean gameOver = false;
    int unitCount = 0;
    TrackState[] units = new TrackState[128];
    int projectileCount = 0;
    Effect[] effects = new Effect[64];
    int spawnCount = 0;
    boolean dialogOpen = false;
    int animFrame2 = 0;
    int bannerIndex = 0;
    int[] animFrames3 = {99, 103, 59, 60, 0};
    int frameDelay = 4;
    /**
     * dirX/dirY are the screen-space diagonal for each direction, and dirDx/dirDy the tile step
     * for the same index. Direction 0 is up, 1 is right, 2 is left and 3 is down in tiles.
     */
    final int[] dirX = {-1, 1, -1, 1};
    final int[] dirY = {-1, -1, 1, 1};
    final int[] dirDx = {0, 1, -1, 0};
    final int[] dirDy = {-1, 0, 0, 1};
    int turnCount = 0;
    int phaseTimer = 0;
    int selectTimer = 0;
    int moveTimer = 0;
    int[] endCounters = new int[6];
    int menuSelection = 0;
    int attackFlag = 0;
    Actor cursorPos = new Actor();
    int menuTick = 0;
    RecordData activeRecord = new RecordData();
    int[] candidates = new int[50];
    int candidateCount = 0;
    final int[] panelOffsets = {0, 0, 11, 11};
    int panelIndex = 0;
    int panelStep = 8;
    int[][] moveGrid;
    int[][] attackGrid;
    int[][] rangeGrid;
    int[] pathBuffer;
    boolean autoBattle;
    int battleTimer;
    int turnPhase;
    int targetX;
    int targetY;
    int targetIndex;
    RecordData pendingRecord;
    int[] stageFlags;
    int[][] cachedMap;

    /**
     * Runs each unit's scripted movement, hit resolution, death and animation for one frame. Units
     * with life at or below zero are skipped entirely.
     */
    void updateUnits() {
        TrackState[] unitArray = this.units;
        for (int index = this.unitCount - 1; index >= 0; index--) {
            TrackState unit = unitArray[index];
            if (unit.life > 0) {
                int flags = unit.flags;
                if ((flags & 67108864) != 0) {
                    int effectType = unit.moveState;
                    switch (effectType) {
                        case 0:
                            int[] pending = unit.pending;
                            if (pending[0] == 0) {
                                int[] script = unit.history;
                                int historyAt = unit.historyIndex;
                                int opCode = script[historyAt];
                                // The script is read in pairs: an opcode, then a parameter word. A
                                // negative opcode ends the script. The parameter's low two bits
                                // give the direction, and bits 4 and 8 choose the drift or jump
                                // variant.
                                if (opCode < 0) {
                                    unit.historyIndex = 0;
                                    unit.moveState = 30;
                                    break;
                                }
                                // Start the next scripted step
                                unit.flags = flags | 1024;
                                historyAt++;
                                byte direction = (byte) (script[historyAt] & 3);
                                unit.direction = direction;
                                unit.leftActor.posX = opCode + direction;
                                pending[0] = 0;
                                unit.nudgeX = 0;
                                unit.nudgeY = 0;
                                if (opCode == 4) {
                                    unit.animState = 21;
                                    // For directions 2 and 3 (screen-downward, dirY = +1) the tile
                                    // occupancy moves when the step starts. For directions 0 and 1
                                    // it moves only when the step ends.
                                    if (direction == 2 || direction == 3) {
                                        // Occupancy hand-over: the old tile's Z is restored from
                                        // its Y layer and its Y is cleared. The new tile's
                                        // previous Z is saved into its Y, then the unit's Z value
                                        // is written to its Z and to Attr5. Flag 512 records that
                                        // Attr5 is set.
                                        int tileZ = Camera.getTileLayerZ(unit.tileX, unit.tileY);
                                        int tileY = Camera.getTileLayerY(unit.tileX, unit.tileY);
                                        Camera.setTileLayerY(unit.tileX, unit.tileY, 0);
                                        Camera.setTileLayerZ(unit.tileX, unit.tileY, tileY);
                                        unit.tileX += this.dirDx[unit.direction];
                                        unit.tileY += this.dirDy[unit.direction];
                                        int tileZ2 = Camera.getTileLayerZ(unit.tileX, unit.tileY);
                                        Camera.setTileLayerY(unit.tileX, unit.tileY, tileZ2);
                                        Camera.setTileAttr5(unit.tileX, unit.tileY, tileZ);
                                        Camera.setTileLayerZ(unit.tileX, unit.tileY, tileZ);
                                        unit.flags |= 512;
                                    }
                                } else if (opCode == 8) {
                                    unit.animState = 22;
                                    if ((script[historyAt] & 4) != 0) {
                                        unit.drift = -2;
                                    } else if ((script[historyAt] & 8) != 0) {
                                        unit.drift = 2;
                                    }
                                    if (direction == 2 || direction == 3) {
                                        int tileZ3 = Camera.getTileLayerZ(unit.tileX, unit.tileY);
                                        int tileY3 = Camera.getTileLayerY(unit.tileX, unit.tileY);
                                        Camera.setTileLayerY(unit.tileX, unit.tileY, 0);
                                        Camera.setTileLayerZ(unit.tileX, unit.tileY, tileY3);
                                        unit.tileX += this.dirDx[unit.direction];
                                        unit.tileY += this.dirDy[unit.direction];
                                        int tileZ4 = Camera.getTileLayerZ(unit.tileX, unit.tileY);
                                        Camera.setTileLayerY(unit.tileX, unit.tileY, tileZ4);
                                        Camera.setTileAttr5(unit.tileX, unit.tileY, tileZ3);
                                        Camera.setTileLayerZ(unit.tileX, unit.tileY, tileZ3);
                                        unit.flags |= 512;
                                    }
                                } else if (opCode == 12) {
                                    unit.animState = 23;
                                    // The jump variants set pending[0] to its start, pending[1] to
                                    // its end frame, and pending[2]/pending[3] to the
                                    // vertical-nudge window. Bit 4 runs frames 2 to 10 from drift
                                    // -10, and bit 8 runs frames 6 to 14 from drift -8, so both
                                    // last 8 frames.
                                    if ((script[historyAt] & 4) != 0) {
                                        unit.drift = -10;
                                        pending[0] = 2;
                                        pending[1] = 10;
                                        pending[2] = 1;
                                        pending[3] = 9;
                                    } else if ((script[historyAt] & 8) != 0) {
                                        unit.drift = -8;
                                        pending[0] = 6;
                                        pending[1] = 14;
                                        pending[2] = 1;
                                        pending[3] = 9;
                                    }
                                    unit.accum = 0;
                                }
                            }
                            switch (unit.animState) {
                                case 21:
                                    // The screen offset moves 2:1 across and down. With frameDelay
                                    // 4 that is 4 pixels in x and 2 in y per frame.
                                    nudgeX(unit, this.dirX[unit.direction] * this.frameDelay);
                                    nudgeY(unit, this.dirY[unit.direction] * (this.frameDelay / 2));
                                    int[] pending2 = unit.pending;
                                    pending2[0] = pending2[0] + this.frameDelay;
                                    // The step ends once the travelled amount reaches
                                    // Camera.halfScrollX, so it takes halfScrollX / frameDelay
                                    // frames. The script then advances by one pair, and flags 1024
                                    // and 512 and the Attr5 mark are cleared.
                                    if (pending2[0] >= Camera.halfScrollX) {
                                        unit.pending[0] = 0;
                                        unit.historyIndex += 2;
                                        unit.flags &= -1025;
                                        unit.nudgeX = 0;
                                        unit.nudgeY = 0;
                                        if (unit.direction == 0 || unit.direction == 1) {
                                            int tileZ5 = Camera.getTileLayerZ(unit.tileX, unit.tileY);
                                            int tileY5 = Camera.getTileLayerY(unit.tileX, unit.tileY);
                                            Camera.setTileLayerY(unit.tileX, unit.tileY, 0);
                                            Camera.setTileLayerZ(unit.tileX, unit.tileY, tileY5);
                                            unit.tileX += this.dirDx[unit.direction];
                                            unit.tileY += this.dirDy[unit.direction];
                                            int tileZ6 = Camera.getTileLayerZ(unit.tileX, unit.tileY);
                                            Camera.setTileLayerY(unit.tileX, unit.tileY, tileZ6);
                                            Camera.setTileLayerZ(unit.tileX, unit.tileY, tileZ5);
                                        }
                                        Camera.setTileAttr5(unit.tileX, unit.tileY, 0);
                                        unit.flags &= -513;
                                        if (unit.history[unit.historyIndex] < 0) {
                                            unit.historyIndex = 0;
                                            unit.moveState = 30;
                                        }
                                    }
                                    break;
                                case 22:
                                    nudgeX(unit, this.dirX[unit.direction] * this.frameDelay);
                                    nudgeY(unit, this.dirY[unit.direction] * (this.frameDelay / 2));
                                    nudgeY(unit, unit.drift);
                                    int[] pending3 = unit.pending;
                                    pending3[0] = pending3[0] + this.frameDelay;
                                    if (unit.pending[0] >= Camera.halfScrollX) {
                                        unit.pending[0] = 0;
                                        unit.historyIndex += 2;
                                        unit.flags &= -1025;
                                        unit.nudgeX = 0;
                                        unit.nudgeY = 0;
                                        if (unit.direction == 0 || unit.direction == 1) {
                                            int tileZ7 = Camera.getTileLayerZ(unit.tileX, unit.tileY);
                                            int tileY7 = Camera.getTileLayerY(unit.tileX, unit.tileY);
                                            Camera.setTileLayerY(unit.tileX, unit.tileY, 0);
                                            Camera.setTileLayerZ(unit.tileX, unit.tileY, tileY7);
                                            unit.tileX += this.dirDx[unit.direction];
                                            unit.tileY += this.dirDy[unit.direction];
                                            int tileZ8 = Camera.getTileLayerZ(unit.tileX, unit.tileY);
                                            Camera.setTileLayerY(unit.tileX, unit.tileY, tileZ8);
                                            Camera.setTileLayerZ(unit.tileX, unit.tileY, tileZ7);
                                        }
                                        Camera.setTileAttr5(unit.tileX, unit.tileY, 0);
                                        unit.flags &= -513;
                                        if (unit.history[unit.historyIndex] < 0) {
                                            unit.historyIndex = 0;
                                            unit.moveState = 30;
                                        }
                                    }
                                    break;
                                case 23:
                                    // Waits until bit 0 of the actor state is set, then adds 4 to
                                    // the pose to move from the take-off pose to the airborne one.
                                    if ((unit.leftActor.state & 1) != 0) {
                                        unit.leftActor.posX += 4;
                                        unit.animState = 24;
                                    }
                                    break;
                                case 24:
                                    // Drift rises by 3 per frame and is capped at 6, and accum
                                    // sums it. From -10 the drift runs -7, -4, -1, 2, 5, 6, 6, 6.
                                    unit.drift += 3;
                                    if (unit.drift > 6) {
                                        unit.drift = 6;
                                    }
                                    unit.accum += unit.drift;
                                    nudgeX(unit, this.dirX[unit.direction] * 2);
                                    int[] pending4 = unit.pending;
                                    if (pending4[2] < pending4[3]) {
                                        nudgeY(unit, this.dirY[unit.direction] * 2);
                                        nudgeY(unit, unit.accum);
                                    }
                                    int[] pending5 = unit.pending;
                                    pending5[0] = pending5[0] + 1;
                                    unit.pending[2] = unit.pending[2] + 1;
                                    // A jump hands the tile over at the midpoint whatever the
                                    // direction. With pending[1] = 10 that is frame 5.
                                    if (unit.pending[0] == unit.pending[1] / 2) {
                                        int tileZ9 = Camera.getTileLayerZ(unit.tileX, unit.tileY);
                                        int tileY9 = Camera.getTileLayerY(unit.tileX, unit.tileY);
                                        Camera.setTileLayerY(unit.tileX, unit.tileY, 0);
                                        Camera.setTileLayerZ(unit.tileX, unit.tileY, tileY9);
                                        unit.tileX += this.dirDx[unit.direction];
                                        unit.tileY += this.dirDy[unit.direction];
                                        int tileZ10 = Camera.getTileLayerZ(unit.tileX, unit.tileY);
                                        Camera.setTileLayerY(unit.tileX, unit.tileY, tileZ10);
                                        Camera.setTileAttr5(unit.tileX, unit.tileY, tileZ9);
                                        Camera.setTileLayerZ(unit.tileX, unit.tileY, tileZ9);
                                        unit.flags |= 512;
                                    }
                                    if (unit.pending[0] >= unit.pending[1]) {
                                        unit.animState = 25;
                                        unit.leftActor.posX = unit.direction + 20;
                                        unit.flags &= -1025;
                                        Camera.setTileAttr5(unit.tileX, unit.tileY, 0);
                                        unit.flags &= -513;
                                        unit.nudgeX = 0;
                                        unit.nudgeY = 0;
                                    }
                                    break;
                                case 25:
                                    // The landing pose (direction + 20) must set bit 0 before the
                                    // script moves to the next pair.
                                    if ((unit.leftActor.state & 1) != 0) {
                                        unit.pending[0] = 0;
                                        unit.historyIndex += 2;
                                        if (unit.history[unit.historyIndex] < 0) {
                                            unit.historyIndex = 0;
                                            unit.moveState = 30;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 30:
                            unit.flags &= -1025;
                            unit.leftActor.posX = unit.direction + 0;
                            // With flag 2048 the camera scrolls to the unit's final tile and the
                            // unit waits in state 31. Without it the unit goes straight to state
                            // 40.
                            if ((unit.flags & 2048) != 0) {
                                cursorX2 = unit.tileX;
                                cursorY2 = unit.tileY;
                                moveSpriteBy(cameraX, cameraY, Camera.tilePixelW * cursorX2, cursorY2 * Camera.tilePixelH, 26);
                                unit.moveState = 31;
                            } else {
                                unit.moveState = 40;
                            }
                            break;
                        case 31:
                            // Marks and the walk mask are rebuilt only after scrollView reports
                            // the scroll has finished.
                            if (scrollView()) {
                                clearMarks(true);
                                buildWalkMask(distanceGrid);
                                unit.moveState = 40;
                            }
                            break;
                        case 40:
                            // Clearing bit 67108864 ends scripted movement, so later frames skip
                            // the whole state machine.
                            unit.flags &= -67108865;
                            break;
                    }
                }
                Actor actor = unit.leftActor;
                byte state = actor.state;
                // Bit 32 of the actor state is a one-shot hit trigger. It is cleared before the
                // hit is applied, so each trigger resolves once.
                if ((state & 32) != 0) {
                    actor.state = (byte) (state & -33);
                    if (unit.next != null) {
                        RecordData recordData = new RecordData();
                        gameData.loadFrame(unit.frameIndex, recordData);
                        int effectZ = applySkillEffect(unit, unit.next, recordData.slotA);
                        short kind = recordData.slotB;
                        if ((kind & 9) != 0 && (kind & 32) == 0) {
                            TrackState target = unit.next;
                            spawnEntity(0, 0, 3, target.screenX - 10, target.screenY - target.leftActor.duration - 16, (byte) 0);
                            effects[projectileCount].tileZ = (short) effectZ;
                        }
                        // This reads the effects slot at projectileCount whether or not an effect
                        // was spawned above. A negative tileZ there puts the target into its hit
                        // pose (direction + 36), clears its bit 25 and adjusts its speed.
                        if (effects[projectileCount].tileZ != 0 && effects[projectileCount].tileZ < 0) {
                            unit.next.leftActor.posX = unit.next.direction + 36;
                            unit.next.flags &= -33554433;
                        }
                        effects[projectileCount].offsetX = 15;
                        if (effects[projectileCount].tileZ < 0) {
                            adjustSpeed(unit.next, effects[projectileCount].tileZ);
                        }
                        // Damage and event collection run only once the target's timer is at or
                        // below zero and it is not already dying (bit 30).
                        if (unit.next.timer <= 0 && (unit.next.flags & 1073741824) == 0) {
                            applyAttackDamage(unit, unit.next);
                            collectEvent(unit.next);
                        }
                    }
                }
                int currentFlags = unit.flags;
                // While bit 2097152 is clear and the timer is at or below zero, the death pose
                // (direction + 48) is held and bit 30 marks the unit as dying. Once bit 0 of the
                // actor state is set, the tile's Z is cleared.
                if ((2097152 & currentFlags) == 0 && unit.timer <= 0) {
                    Actor dyingActor = unit.leftActor;
                    dyingActor.posX = unit.direction + 48;
                    unit.flags = currentFlags | 1073741824;
                    if ((dyingActor.state & 1) != 0) {
                        int slot = this.unitCount;
                        while (--slot >= 0 && unit != units[slot]) {
                        }
                        // 2097168 is 2097152 | 16. Bit 2097152 stops this death block from running
                        // again, and bit 16 removes the unit from collectMoveTargets.
                        unit.flags |= 2097168;
                        Camera.setTileLayerZ(unit.tileX, unit.tileY, 0);
                    }
                }
                Actor currentActor = unit.leftActor;
                // When bit 0 of the actor state is set, the pose drops back to the idle pose for
                // its direction and bit 27 is cleared.
                if ((currentActor.state & 1) != 0) {
                    currentActor.posX = unit.direction;
                    unit.flags &= -134217729;
                }
                camera.run(currentActor, unit);
            }
        }
    }

    /**
     * Dropping cachedMap lets the map be collected, but System.gc is only a request to the
     * runtime.
     */
    public void releaseMemory() {
        cachedMap = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Fills distanceGrid from (x, y), then appends the indexes of matching units in range to
     * candidates. It starts at the current candidateCount, so the returned count includes any
     * earlier entries. candidates holds 50 entries.
     */
    int collectMoveTargets(int x, int y, int type, int speed, RecordData record) {
        int[] kk = {0, 1, 0, -1};
        int[] mm = {-1, 0, 1, 0};
        int n = Camera.mapWidth;
        for (int h = Camera.mapHeight - 1; h >= 0; h--) {
            for (int g = n - 1; g >= 0; g--) {
                distanceGrid[h][g] = -1;
            }
        }
        int[][] grid = distanceGrid;
        int width = Camera.mapWidth;
        int totalCost = Camera.mapHeight;
        // Flood fill of remaining movement points. The start cell holds 990, every other cell
        // starts at -1, and each neighbour keeps the larger of its value and the current cell's
        // value minus that neighbour's costGrid entry. A cell 990 - d therefore has cost d from
        // the start: a path crossing costs 10 and 20 leaves 960.
        grid[y][x] = 990;
        // Spread the remaining movement points with alternating forward and backward sweeps
        for (int g2 = 0; g2 < 2; g2++) {
            for (int h2 = 0; h2 < totalCost; h2++) {
                for (int g3 = 0; g3 < width; g3++) {
                    int value = grid[h2][g3];
                    if (g3 + 1 < width) {
                        int cost = value - costGrid[h2][g3 + 1];
                        if (grid[h2][g3 + 1] < cost) {
                            grid[h2][g3 + 1] = cost;
                        }
                    }
                    if (h2 + 1 < totalCost) {
                        int cost2 = value - costGrid[h2 + 1][g3];
                        if (grid[h2 + 1][g3] < cost2) {
                            grid[h2 + 1][g3] = cost2;
                        }
                    }
                }
            }
            for (int h3 = totalCost - 1; h3 >= 0; h3--) {
                for (int g4 = width - 1; g4 >= 0; g4--) {
                    int value = grid[h3][g4];
                    if (value > -127) {
                        if (g4 - 1 >= 0) {
                            int cost3 = value - costGrid[h3][g4 - 1];
                            if (grid[h3][g4 - 1] < cost3) {
                                grid[h3][g4 - 1] = cost3;
                            }
                        }
                        if (h3 - 1 >= 0) {
                            int cost4 = value - costGrid[h3 - 1][g4];
                            if (grid[h3 - 1][g4] < cost4) {
                                grid[h3 - 1][g4] = cost4;
                            }
                        }
                    }
                }
            }
        }
        // A unit counts as in range when 990 minus its cell value is at most speed * 10. For speed
        // 4 that allows a total cost of 40, so a cell at 950 passes and one at 949 does not.
        int range = speed * 10;
        for (int n2 = 0; n2 < this.unitCount; n2++) {
            // 56 is bits 8, 16 and 32. A unit whose death animation has finished carries bit 16
            // (see updateUnits), so it is never collected.
            if ((this.units[n2].flags & 56) == 0 && matchesSide(this.units[n2], type) && 990 - distanceGrid[this.units[n2].tileY][this.units[n2].tileX] <= range) {
                // With slotE bit 1, an area from (x, y) is marked with 16, and a unit standing on
                // a marked cell is taken without the push test.
                if ((record.slotE & 1) != 0) {
                    fillArea(x, y, record.slotG, 0, record.slotF, 16, 0, 0, 0);
                    if (isBlockedFor(this.units[n2].tileX, this.units[n2].tileY, 16)) {
                        this.candidates[this.candidateCount] = n2;
                        this.candidateCount++;
                        continue;
                    }
                }
                if ((record.slotE & 2) != 0) {
                    // With slotE bit 2, a unit qualifies if some cell slotK tiles away is marked.
                    // Up, right, down and left are tried in that order, and the first hit sets the
                    // push offset and bit 268435456.
                    for (int n3 = 0; n3 < 4; n3++) {
                        if (isBlockedFor(kk[n3] * record.slotK + this.units[n2].tileX, mm[n3] * record.slotK + this.units[n2].tileY, 16)) {
                            this.units[n2].pushX = kk[n3] * record.slotK;
                            this.units[n2].pushY = mm[n3] * record.slotK;
                            this.units[n2].flags |= 268435456;
                            this.candidates[this.candidateCount] = n2;
                            this.candidateCount++;
                            break;
                        }
                    }
                }
            }
        }
        return this.candidateCount;
    }

    /**
     * Slides a banner in from both edges and returns true once, after the closing delay. Each call
     * advances the animation by one state.
     */
    boolean advanceIntro() {
        switch (animFrame2) {
            case 0: {
                endCounters[0] = 2;
                endCounters[1] = 26;
                // endCounters[2] starts 26 pixels from the right edge minus the banner width, and
                // endCounters[3] is the centred x.
                endCounters[2] = (TextRenderer.width - 26) - animFrames3[bannerIndex];
                endCounters[3] = (TextRenderer.width - animFrames3[bannerIndex]) / 2;
                if (bannerIndex == 0 || bannerIndex == 1) {
                    soundPlayer.playEffect(26);
                }
                animFrame2 = 10;
                break;
            }
            case 10:
                int[] iArr = endCounters;
                iArr[0] = iArr[0] + 8;
                if (endCounters[0] > TextRenderer.width / 30) {
                    animFrame2 = 20;
                    break;
                }
                break;
            case 20:
                int[] iArr2 = endCounters;
                iArr2[1] = iArr2[1] + 32;
                // Both ends move 32 per frame and clamp at the centre, and the next state begins
                // when both have clamped. For example, with width 480 and banner width 99 the
                // centre is 190. From 26 and 355 both clamp after 6 frames.
                int i2 = 0 + (endCounters[1] > (TextRenderer.width - animFrames3[bannerIndex]) / 2 ? 1 : 0);
                if (endCounters[1] > (TextRenderer.width - animFrames3[bannerIndex]) / 2) {
                    endCounters[1] = (TextRenderer.width - animFrames3[bannerIndex]) / 2;
                }
                int[] iArr3 = endCounters;
                iArr3[2] = iArr3[2] - 32;
                int i3 = endCounters[2] < (TextRenderer.width - animFrames3[bannerIndex]) / 2 ? i2 + 1 : i2;
                if (endCounters[2] < (TextRenderer.width - animFrames3[bannerIndex]) / 2) {
                    endCounters[2] = (TextRenderer.width - animFrames3[bannerIndex]) / 2;
                }
                if (i3 >= 2) {
                    animFrame2 = 30;
                    break;
                }
                break;
            case 30:
                animFrame2 = 31;
                if (bannerIndex == 0 || bannerIndex == 1) {
                    soundPlayer.playEffect(27);
                }
                pendingDelay = 20;
                break;
            // Returns to state 0 once the delay runs out, so the next call restarts the banner.
            case 31:
                if (!consumeDelay()) {
                    animFrame2 = 0;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * The selected item keeps one actor across frames and uses step, so its animation advances.
     * The other items use a fresh actor each frame.
     */
    void drawMenu2() {
        canvas.fillRect(0, 0, viewWidth, screenHeight2, 0);
        BitmapHolder bmp = sprites.loadImage(3);
        canvas.drawImage(bmp, (viewWidth - bmp.getWidth()) / 2, (screenHeight2 - bmp.getHeight()) / 2);
        BitmapHolder bmp2 = sprites.loadImage(4);
        canvas.drawImage(bmp2, -8, 48);
        BitmapHolder bmp3 = sprites.loadImage(5);
        canvas.drawImage(bmp3, (viewWidth - bmp3.getWidth()) - 2, 292);
        Actor til = new Actor();
        for (int i = 0; i < 5; i++) {
            if (menuSelection == i) {
                cursorPos.id = 120;
                // attackFlag at 80 or above switches the selected item to its second pose set (i +
                // 20 instead of i + 10).
                if (attackFlag >= 80) {
                    cursorPos.posX = i + 20;
                } else {
                    cursorPos.posX = i + 10;
                }
                camera.step(cursorPos);
                drawActor(cursorPos, (i * 52) + 244, 150, 0, 0);
            } else {
                til.id = 120;
                til.posX = i;
                camera.run(til, null);
                drawActor(til, (i * 52) + 244, 150, 0, 0);
            }
        }
    }

    /**
     * Writes into result the masked cell with the largest distanceGrid value whose Z layer is 0.
     * If no masked cell is free, result is left unchanged.
     */
    void findNearestTarget(TrackState trackState, int x, int y, int[][] mask, int[] result) {
        // At most 1600 masked cells fit, for example every cell of a 40x40 map.
        int[] distances = new int[1600];
        int[] cols = new int[1600];
        int[] rows = new int[1600];
        buildWalkMask(distanceGrid);
        markBlockedCells(trackState, distanceGrid);
        propagateMoveCosts(distanceGrid, x, y);
        int width = Camera.mapWidth;
        int height = Camera.mapHeight;
        int count = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                if (mask[row][col] > 0) {
                    distances[count] = distanceGrid[row][col];
                    cols[count] = col;
                    rows[count] = row;
                    count++;
                }
            }
        }
        // Shell sort of the candidate cells by distance value, ascending
        for (int gap = count / 2; gap > 0; gap >>= 1) {
            for (int start = 0; start < gap; start++) {
                for (int i = start + gap; i < count; i += gap) {
                    for (int j = i - gap; j >= start; j -= gap) {
                        int next = j + gap;
                        if (distances[j] <= distances[next]) {
                            break;
                        }
                        int tmpDistance = distances[j];
                        distances[j] = distances[next];
                        distances[next] = tmpDistance;
                        int tmpCol = cols[j];
                        cols[j] = cols[next];
                        cols[next] = tmpCol;
                        int tmpRow = rows[j];
                        rows[j] = rows[next];
                        rows[next] = tmpRow;
                    }
                }
            }
        }
        // After the ascending sort this scans from the largest value down, so the first free cell
        // found is the one kept.
        for (int i = count - 1; i >= 0; i--) {
            if (Camera.getTileLayerZ(cols[i], rows[i]) == 0) {
                result[0] = cols[i];
                result[1] = rows[i];
                break;
            }
        }
    }
}
