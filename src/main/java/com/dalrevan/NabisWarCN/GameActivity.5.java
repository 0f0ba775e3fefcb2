package com.dalrevan.NabisWarCN;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.BitmapHolder;
import app.draw.Canvas;
import app.draw.Engine;
import app.draw.SoundPlayer;

public class GameActivity extends SurfaceView implements SurfaceHolder.Callback {

    static int[][] costGrid;
    static int[][] costMap;
    static TrackState selectedUnit;
    static int turnCount;

    static SoundPlayer soundPlayer;
    static Engine input;
    static Canvas canvas;
    static SpriteSheet sprites;
    static StageData gameData;
    static ScriptRunner camera;
    static ItemData[] particles;

    int mapWidth;
    int mapHeight;
    int targetY;
    int[][] tileFlags;
    private TextView statusText;
    int gameTime;
    int enemyCount;
    int cellsVisited;
    public int speed = 1;
    int cooldown = 0;
    byte difficulty = 3;
    int coins = 0;
    int scrollY = 0;
    int cursorX = 0;
    int cursorY = 0;
    int touches = 0;
    boolean paused = false;
    int screenHeight = Canvas.screenHeight;
    int unitCount = 0;
    TrackState[] units = new TrackState[128];
    int projectileCount = 0;
    FrameInfo[] effects = new FrameInfo[64];
    boolean gameOver = false;
    int bossIndex = 0;
    int[] pathX = new int[50];
    int[] pathY = new int[50];
    int lastAttackRange = 0;
    final int[] dirDx = new int[]{0, 1, -1, 0};
    final int[] dirDy = new int[]{-1, 0, 0, 1};
    int gestureStart = 0;
    int selectedUid = -1;
    int spriteIndex = 0;
    int drawFrame = 0;
    int gameFrame = 0;
    int count1 = 0;
    int count2 = 0;
    int actionPoints = 5;
    int actionPoints2 = 0;
    RecordData actionIndex = new RecordData();
    final int[] ENEMY_BUTTONS = new int[]{0, 30, -1, 28};
    final int[] ENEMY_BUTTON_ROWS = new int[]{0, 0, 11, 11};
    int animX = 0;
    int animY = 0;
    int[][] terrainMap;
    int[][] mapLayer;
    int[] levelBounds;
    int hoverY;
    int cooldown2;
    int cellSize;
    int enemyNum;
    int saveMenuState;
    boolean dirty;
    int animTicks;
    int cameraX3;
    int cameraLock;
    int animationFrame;
    int[] armyCounts;
    int[] enemyX;
    int[] activeTiles;
    Buffer[] saveSlots;
    int cityCount;
    int cityGates;
    TrackState lastAttacker;
    int pixelCount;
    int[][] cachedBitmap;

    void syncSpritesFromUnits() {
        for (int i = 0; i < this.unitCount; ++i) {
            // Only units with flag bit 1 and an id of at most 10 are copied. The id indexes
            // particles, which has 20 entries.
            if ((this.units[i].flags & 1) != 0 && this.units[i].id <= 10) {
                TrackState unit = this.units[i];
                if (unit != null) {
                    ItemData particle = particles[unit.id];
                    particle.frameY = unit.frameY;
                    particle.velocity = unit.velocity;
                    particle.tileIndex = unit.tileIndex;
                    particle.frameX = unit.frameX;
                    particle.moveType = unit.moveType;
                    particle.attackPower = unit.attackPower;
                    particle.defense = unit.defense;
                    particle.level = unit.level;
                    particle.range = unit.range;
                    particle.sprite = unit.sprite;
                    particle.palette = unit.palette;
                    particle.flags2 = unit.flags2;
                    particle.rangeKey = unit.rangeKey;
                    particle.hp = unit.hp;
                    particle.offsetX = unit.offsetX;
                    particle.offsetY = unit.offsetY;
                    particle.frameNo = unit.frameNo;
                    particle.animTick = unit.animTick;
                }
            }
        }

    }

    void fillMoveCostFromUnit(TrackState unit, int slot, int[][] grid, int[] result) {
        // The position comes from the unit in the given slot, not from the unit passed in.
        this.findNearestTarget(unit, units[slot].posX, units[slot].posY, grid, result);
    }

    void drawScreenState() {
        // States 20 to 79 are dialogs: 50 to 59 saving, 60 an empty-save notice, 20 to 29 a
        // confirm box, and 30 the slot list. Other values in that range draw nothing. Outside it,
        // a message box shows only while dirty is false.
        int state = this.saveMenuState;
        if (state >= 20 && state < 80) {
            if (state >= 50 && state < 60) {
                int x = Canvas.screenWidth - 144 >> 1;
                int y = Canvas.screenHeight - 36 >> 1;
                MessageWindow.drawFrame(x, y, 12, 3, 0, 21);
                int textX = Canvas.screenWidth - canvas.measureText("\u8cc7\u6599\u5132\u5b58\u4e2d...") >> 1;
                canvas.drawText("\u8cc7\u6599\u5132\u5b58\u4e2d...",
                    textX,
                    y + (36 - Canvas.textHeight >> 1),
                    0xFFFFFF,
                    canvas.rgb(0xFF, 0, 0));
                return;
            }
            if (state == 60) {
                int x = Canvas.screenWidth - 144 >> 1;
                int y = Canvas.screenHeight - 36 >> 1;
                MessageWindow.drawFrame(x, y, 12, 3, 0, 21);
                int textX = Canvas.screenWidth - canvas.measureText("\u6c92\u6709\u5b58\u6a94\u8cc7\u6599...") >> 1;
                canvas.drawText("\u6c92\u6709\u5b58\u6a94\u8cc7\u6599...",
                    textX,
                    y + (36 - Canvas.textHeight >> 1),
                    0xFFFFFF,
                    canvas.rgb(0xFF, 0, 0));
                return;
            }
            if (state >= 20 && state < 30) {
                int width = Canvas.screenWidth;
                int frame = this.animationFrame;
                int y = Canvas.screenHeight - 72 >> 1;
                // Each step of animationFrame narrows the box by one 12 pixel tile. At frame 2 it
                // is 120 pixels wide and 10 tiles. Its contents appear only once the frame reaches
                // 0.
                MessageWindow.drawFrame(width - (144 - frame * 12) >> 1, y, 12 - frame, 6, 0, 21);
                if (this.animationFrame > 0) {
                    return;
                }

                if (dirty) {
                    sprites.drawSprite(13, 14, Canvas.screenWidth / 2, y + 16, 0);
                } else {
                    sprites.drawSprite(13, 13, Canvas.screenWidth / 2, y + 16, 0);
                }

                int x = Canvas.screenWidth - 60 >> 1;
                y += 40;
                BitmapHolder first = sprites.loadImage(37);
                canvas.drawBitmap(first, x, y);
                BitmapHolder second = sprites.loadImage(38);
                canvas.drawBitmap(second, x + 48, y);
                // animTicks selects which of the two buttons the arrow points at.
                drawArrow(this.animTicks * 46 + (x - 16), y + 1, 12, 0);
            } else if (state == 30) {
                canvas.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight, canvas.rgb(143, 47, 47));
                BitmapHolder border = sprites.loadImage(26);
                // One extra column covers the partial tile at the right edge.
                int columns = Canvas.screenWidth / 40 + 1;

                for (int column = 0; column < columns; ++column) {
                    int borderX = column * 40;
                    canvas.drawBitmapRegion(border, 0, 0, 40, 40, borderX, 16, 0);
                    canvas.drawBitmapRegion(border, 0, 40, 40, 40, borderX, Canvas.screenHeight - 40 - 16, 0);
                }

                // The black bars are drawn after the border so they cover its overhang at the top
                // and bottom.
                canvas.fillRect(0, 0, Canvas.screenWidth, 16, 0);
                canvas.fillRect(0, Canvas.screenHeight - 16, Canvas.screenWidth, 16, 0);
                if (dirty) {
                    sprites.drawSprite(13, 8, 8, 1, 0);
                } else {
                    sprites.drawSprite(13, 9, 8, 1, 0);
                }

                // three save slots are visible at a time, starting at cameraLock
                for (int slot = this.cameraLock; slot < this.cameraLock + 3; ++slot) {
                    Buffer save = this.saveSlots[slot];
                    // armyCounts and enemyX are indexed by the visible row 0 to 2, not by slot.
                    // They hold per-row offsets.
                    int x = this.armyCounts[slot - this.cameraLock] + (Canvas.screenWidth - 156 >> 1) + 4;
                    int y = (slot - this.cameraLock) * 52
                        + (this.enemyX[slot - this.cameraLock] + (Canvas.screenHeight - 156 >> 1));
                    if (this.cameraX3 == slot) {
                        x -= 4;
                    }

                    MessageWindow.drawFrame(x, y, 13, 4, 0, 22);
                    BitmapHolder slotIcon = sprites.loadImage(11);
                    canvas.drawBitmap(slotIcon, x + 10, y + 12);
                    if (this.cameraX3 == slot) {
                        drawArrow(x - 8, y + 16, 0, 0);
                    }

                    drawScore(x, y, slot + 1, 6, 0);
                    if (this.activeTiles[slot] == 0) {
                        sprites.drawSprite(13, 10, x + 58, y + 20, 0);
                    } else {
                        BitmapHolder stageIcon = sprites.loadImage(12);
                        canvas.drawBitmap(stageIcon, x + 38, y + 15);

                        drawScore(x + 78, y + 18, StageData.mapHeights[save.stageId][1], 0, 2);
                        sprites.drawSprite(13, 4, x + 80, y + 15, 0);
                        BitmapHolder digits = sprites.loadImage(110);
                        // single digit values get a leading zero
                        if (save.flags[2] < 10) {
                            canvas.drawBitmapPart(digits, 0, 0, 7, 8, x + 118 - 14, y + 18);
                        }

                        if (save.flags[1] < 10) {
                            canvas.drawBitmapPart(digits, 0, 0, 7, 8, x + 138 - 14, y + 18);
                        }

                        drawScore(x + 118, y + 18, save.flags[2], 0, 2);
                        drawScore(x + 138, y + 18, save.flags[1], 0, 2);
                        BitmapHolder separator = sprites.loadImage(110);
                        canvas.drawBitmapPart(separator, 98, 0, 7, 8, x + 118, y + 18);
                        BitmapHolder scoreIcon = sprites.loadImage(99);
                        canvas.drawBitmap(scoreIcon, x + 130, y + 32);
                        drawScore(x + 128, y + 32, save.score, 1, 2);
                    }
                }

                // Only one arrow is drawn. The up arrow wins whenever cameraLock is above 0, and
                // the down arrow shows only at 0.
                if (this.cameraLock > 0) {
                    drawDirectionArrow(Canvas.screenWidth - 21 >> 1, 4, 0);
                    return;
                }
                if (this.cameraLock < 3) {
                    drawDirectionArrow(Canvas.screenWidth - 21 >> 1, Canvas.screenHeight - 16, 1);
                }
            }
            return;
        }

        if (!this.dirty) {
            int x = Canvas.screenWidth - 144 >> 1;
            int y = Canvas.screenHeight - 36 >> 1;
            MessageWindow.drawFrame(x, y, 12, 3, 0, 21);
            int textX = Canvas.screenWidth - canvas.measureText("\u8cc7\u6599\u8b80\u53d6\u4e2d...") >> 1;
            canvas.drawText("\u8cc7\u6599\u8b80\u53d6\u4e2d...",
                textX,
                y + (36 - Canvas.textHeight >> 1),
                0xFFFFFF,
                canvas.rgb(0xFF, 0, 0));
        }
    }

    // Scans away from the nearer map edge for an empty, unoccupied tile.
    void findNearestFreeTile(int x, int y, int[] result) {
        int width = MapRenderer.mapWidth;
        int height = MapRenderer.mapHeight;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        int spaceRight = width - x;
        int spaceBelow = height - y;
        int column;
        if (spaceRight > halfWidth) {
            column = x + 1;
        } else {
            column = x - 1;
        }

        do {
            if (MapRenderer.getTileData(column, y) == 0) {
                if (MapRenderer.getTileLayerZ(column, y) <= 0) {
                    result[0] = column;
                    result[1] = y;
                    return;
                }
            } else if (spaceBelow > halfHeight ? ++y > height : --y < 0) {
                return;
            }
        } while (spaceRight > halfWidth ? ++column <= width : --column >= 0);
    }

    int countMovableUnits(int side) {
        // Only the low bit is kept, so any int selects side 0 or 1.
        side &= 1;
        int count = 0;

        for (int i = 0; i < this.unitCount; ++i) {
            if ((this.units[i].flags & 0x38) == 0
                && (this.units[i].status & 0x20) == 0
                && this.matchesSide(this.units[i], side)
                && (this.units[i].flags & 0x1000000) == 0) {
                ++count;
            }
        }

        return count;
    }

    void spawnEffect(int frameFrame, int idx, int posX, int posY, int hp, int facing) {
        this.spawnEntity(frameFrame, idx, 0, posX, posY, (byte) hp);
        this.effects[this.projectileCount].offsetY = facing;
        this.effects[this.projectileCount].left |= 0x3000;
        // The tile stores the index plus one, so a stored zero never names effect 0. hp 0 selects
        // attribute 2, and any other value selects attribute 3.
        if (hp == 0) {
            MapRenderer.setTileAttr2(posX, posY, this.projectileCount + 1);
        } else {
            MapRenderer.setTileAttr3(posX, posY, this.projectileCount + 1);
        }

    }

    /**
     * Each cell ends up holding the move points left on arrival. The start gets 990, and a
     * neighbour gets its source value minus that neighbour's costGrid entry; for example 990, then
     * 987 after a cost of 3, then 985 after a cost of 2. Cells at -127 or lower never change and
     * never spread. A step is only taken between tiles whose getTileIndex values differ by at most
     * 2.
     */
    public void propagateMoveCosts(int[][] grid, int x, int y) {
        int width = MapRenderer.mapWidth;
        int height = MapRenderer.mapHeight;
        grid[y][x] = 990;

        // two forward and backward sweeps spread the remaining move points over the map
        for (int pass = 0; pass < 2; ++pass) {
            for (int row = 0; row < height; ++row) {
                for (int col = 0; col < width; ++col) {
                    int value = grid[row][col];
                    if (value > -127) {
                        int right = col + 1;
                        if (right < width
                            && Math.abs(MapRenderer.getTileIndex(right, row) - MapRenderer.getTileIndex(col, row)) <= 2) {
                            int cost = value - costGrid[row][right];
                            if (grid[row][right] < cost && grid[row][right] > -127) {
                                grid[row][right] = cost;
                            }
                        }

                        int down = row + 1;
                        if (down < height
                            && Math.abs(MapRenderer.getTileIndex(col, down) - MapRenderer.getTileIndex(col, row)) <= 2) {
                            int cost = value - costGrid[down][col];
                            if (grid[down][col] < cost && grid[down][col] > -127) {
                                grid[down][col] = cost;
                            }
                        }
                    }
                }
            }

            for (int row = height - 1; row >= 0; --row) {
                for (int col = width - 1; col >= 0; --col) {
                    int value = grid[row][col];
                    if (value > -127) {
                        int left = col - 1;
                        if (left >= 0
                            && Math.abs(MapRenderer.getTileIndex(left, row) - MapRenderer.getTileIndex(col, row)) <= 2) {
                            int cost = value - costGrid[row][left];
                            if (grid[row][left] < cost && grid[row][left] > -127) {
                                grid[row][left] = cost;
                            }
                        }

                        int up = row - 1;
                        if (up >= 0
                            && Math.abs(MapRenderer.getTileIndex(col, up) - MapRenderer.getTileIndex(col, row)) <= 2) {
                            int cost = value - costGrid[up][col];
                            if (grid[up][col] < cost && grid[up][col] > -127) {
                                grid[up][col] = cost;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns 0 both when unit 0 is ready and when no unit is. countMovableUnits tells the two
     * apart. The mask 0x1000038 is the same pair of flag tests that method uses.
     */
    int findFirstReadyUnit(int side) {
        side &= 1;

        for (int unitIndex = 0; unitIndex < this.unitCount; ++unitIndex) {
            if ((this.units[unitIndex].flags & 0x1000038) == 0 && (this.units[unitIndex].status & 0x20) == 0 && this.matchesSide(this.units[unitIndex], side)) {
                return unitIndex;
            }
        }

        return 0;
    }

    void launchProjectile(TrackState unit, int frameId, int animIndex, int fromX, int fromY, int originMode, int stepScale, int damage) {
        FrameInfo projectile = new FrameInfo();
        Actor actor = new Actor();
        projectile.reader = actor;
        int startX;
        int startY;
        // Mode 0 drops straight down from the top edge. Mode 1 comes in from the right edge along
        // a 45 degree line, or from the top edge when that line would start above the screen. For
        // example, with screenWidth 240, fromX 200 and fromY 100, the gap is 40 and the start is
        // (240, 60).
        if (originMode == 0) {
            startX = fromX;
            startY = 0;
        } else if (originMode == 1) {
            startX = Canvas.screenWidth;
            int gap = startX - fromX;
            if (gap <= fromY) {
                startY = fromY - gap;
            } else {
                startX = fromX + fromY;
                startY = 0;
            }
        } else if (originMode == 2) {
            startX = unit.anchorX;
            startY = unit.anchorY;
        } else {
            startX = 0;
            startY = 0;
        }

        int[] step = new int[2];
        actor.id = frameId;
        actor.posX = animIndex;
        camera.runDefault(actor);
        projectile.hitX = startX;
        projectile.hitY = startY;
        projectile.kind = 0;
        projectile.tileX = (short) fromX;
        projectile.tileY = (short) fromY;
        this.computeStep(startX, startY, projectile.tileX, projectile.tileY, step);
        // stepScale multiplies both components, so it sets the speed without changing the
        // direction.
        step[0] *= stepScale;
        step[1] *= stepScale;
        projectile.top = step[0];
        projectile.right = step[1];
        // The position is kept in fixed point with 8 fraction bits, so a startX of 240 is stored
        // as 61440.
        projectile.bottom = startX << 8;
        projectile.flagBits = startY << 8;
        projectile.left = 2;
        projectile.offsetX = 99;
        projectile.offsetY = damage;
        this.addEffect(projectile, -1);
    }

    boolean findAttackTarget(TrackState unit, RecordData record, int goalX, int goalY, int[] result) {
        // If a target is already in reach from the current tile, result is the unit's own position
        // and the method returns true. When it returns false, result is left untouched.
        int side = (record.slotB & 0x1000) != 0 ? 0 : 1;
        this.clearMarks(true);
        this.fillArea(unit.posX, unit.posY, record.slotG, record.slotH, record.slotF, 80, unit.facing, 0, side);
        int visible = this.collectVisibleSprites(turnCount & 1);
        if (visible <= 0) {
            int[][] grid = new int[MapRenderer.mapHeight][MapRenderer.mapWidth];
            this.buildWalkMask(grid);
            this.markBlockedCells(unit, grid);
            this.propagateMoveCosts(grid, unit.posX, unit.posY);
            this.computeReach(grid, costMap, unit.moveType, 1);
            this.restoreMap();
            int pathSide = (record.slotB & 0x1000) != 0 ? 0 : 1;
            this.buildPathCommands(unit, unit.posX, unit.posY, goalX, goalY);
            int x = unit.posX;
            int y = unit.posY;
            int step = 0;

            // walk the planned path and stop at the first free tile from which a target is in reach
            while (true) {
                // history holds pairs. A negative first entry ends the path, and the low two bits
                // of the second entry index dirDx and dirDy (0 up, 1 right, 2 left, 3 down).
                int[] history = unit.history;
                if (history[step] < 0) {
                    break;
                }

                int dir = history[step + 1] & 3;
                x += this.dirDx[dir];
                y += this.dirDy[dir];
                // Only tiles with no layer value above zero are tried as stopping points. Occupied
                // tiles on the path are passed through.
                if (MapRenderer.getTileLayerZ(x, y) <= 0) {
                    this.clearMarks(true);
                    this.fillArea(x, y, record.slotG, record.slotH, record.slotF, 80, unit.facing, 0, pathSide);
                    visible = this.collectVisibleSprites(turnCount & 1);
                    if (visible > 0) {
                        result[0] = x;
                        result[1] = y;
                        break;
                    }
                }

                step += 2;
            }

            return visible > 0;
        }

        result[0] = unit.posX;
        result[1] = unit.posY;
        return true;
    }

    /**
     * Depth-first search, where success is signalled through gameOver. Only the call that
     * completes the path returns bossIndex, and every caller up the chain still returns 0. With
     * fromX negative the call is the root, and its own cell is not added to the path.
     */
    int findPathToTarget(int x, int y, int fromX, int fromY) {
        if (this.gameOver) {
            return 0;
        } else if (y >= 0 && y < MapRenderer.mapHeight && x >= 0 && x < MapRenderer.mapWidth && this.tileFlags[y][x] >= 0) {
            if (fromX >= 0) {
                if (this.tileFlags[y][x] < 0) {
                    return 0;
                }

                // A step may never go to a cell whose flag is lower than the cell it came from.
                if (this.tileFlags[y][x] < this.tileFlags[fromY][fromX]) {
                    return 0;
                }

                if (Math.abs(MapRenderer.getTileIndex(x, y) - MapRenderer.getTileIndex(fromX, fromY)) > 2) {
                    return 0;
                }

                this.pathX[this.bossIndex] = x;
                this.pathY[this.bossIndex++] = y;
                // The path is complete once it holds mapWidth cells, so mapWidth must not exceed
                // the 50 slots of pathX and pathY. It only counts as found if it ends on
                // (mapHeight, targetY); any other end cell is flipped negative and dropped.
                if (this.bossIndex == this.mapWidth) {
                    if (x == this.mapHeight && y == this.targetY) {
                        this.gameOver = true;
                        return this.bossIndex;
                    }

                    this.tileFlags[y][x] = -this.tileFlags[y][x];
                    --this.bossIndex;
                    return 0;
                }
            }

            this.findPathToTarget(x, y - 1, x, y);
            this.findPathToTarget(x + 1, y, x, y);
            this.findPathToTarget(x, y + 1, x, y);
            this.findPathToTarget(x - 1, y, x, y);
            // Negating the flag makes later entry checks reject this cell. The pop is skipped
            // after success, so pathX and pathY keep the found route.
            this.tileFlags[y][x] = -this.tileFlags[y][x];
            if (!this.gameOver) {
                --this.bossIndex;
            }

            return 0;
        } else {
            return 0;
        }
    }

    void spawnAttachedEffect(TrackState unit, int frameFrame, int idx, int posX, int posY, int hp, int maxHp, int facing) {
        this.spawnEntity(frameFrame, idx, 2, posX, posY, (byte) hp);
        this.effects[this.projectileCount].offsetY = facing;
        this.effects[this.projectileCount].left |= 0x6000;
        this.effects[this.projectileCount].tileZ = (short) maxHp;
        this.effects[this.projectileCount].bottom = this.effects[this.projectileCount].tileZ;
        this.effects[this.projectileCount].flagBits = 1;
        // The unit keeps the effect index so the effect can be found from the unit later.
        unit.spawnIndex = this.projectileCount;
    }

    void clearProjectiles() {
        // 63 is the last index of the 64-entry effects array. The reader is detached before the
        // entry is dropped.
        for (int i = 63; i >= 0; --i) {
            if (this.effects[i] != null) {
                this.effects[i].reader = null;
            }

            this.effects[i] = null;
        }

        this.projectileCount = 0;
    }

    public void setGameState(int state) {
        int previous = this.speed;
        this.speed = state;
        // State 3 returns before any sound or view change.
        if (state == 3) {
            System.out.println("stop");
            return;
        }
        // State 2 only acts when entered from another state. Sound resumes only when coming from
        // 0. Visibility 4 is View.INVISIBLE.
        if (previous != 2 && state == 2) {
            System.out.println("running all");
            if (previous == 0) {
                soundPlayer.resume();
            }

            this.statusText.setVisibility(4);
            input.clearTouches();
            return;
        }
        if (state == 0) {
            System.out.println("pause all");
            soundPlayer.pause();
        }
    }

    void spawnEffectAt(int frameFrame, int posIndex, int posX, int posY, int mode, int frameId, int hp) {
        FrameInfo effect = new FrameInfo();
        Actor actor = new Actor();
        effect.reader = actor;
        actor.id = frameFrame;
        actor.posX = posIndex;
        if (mode == 1) {
            actor.posX = posIndex + selectedUnit.facing;
        }

        camera.runDefault(actor);
        effect.hitX = posX;
        effect.hitY = posY;
        effect.kind = 0;
        effect.bottom = 0;
        effect.flagBits = 0;
        effect.left = 8193;
        effect.offsetX = 99;
        effect.offsetY = hp;
        this.addEffect(effect, frameId);
    }

    void releaseResources(int gcHint) {
        // A hint of 1 also resets the map renderer, in addition to the image caches.
        if (gcHint == 1) {
            MapRenderer.reset();
        }

        int index = SpriteSheet.imageCache.length;

        while (--index >= 0) {
            SpriteSheet.imageCache[index] = null;
            SpriteSheet.tintedImageCache[index] = null;
        }

        SpriteSheet.crcTable = null;
        SpriteSheet sheet = sprites;

        for (int i = 0; i < SpriteSheet.spriteCache.length; ++i) {
            sheet.unloadSprite(i);
        }

        this.cachedBitmap = null;
        System.gc();
        Thread.yield();
    }

    void assignTarget(TrackState attackerEty, TrackState targetEty) {
        attackerEty.next = targetEty;
        attackerEty.facing = this.directionTo(attackerEty, targetEty.posX, targetEty.posY);
        // Sets flag bits 0x100 and 0x200 and copies the tile's layer Z into its layer Y.
        attackerEty.flags |= 0x300;
        int z = MapRenderer.getTileLayerZ(attackerEty.posX, attackerEty.posY);
        MapRenderer.setTileLayerY(attackerEty.posX, attackerEty.posY, z);
    }

    boolean applyAttackDamage(TrackState attacker, TrackState target) {
        // Attackers with flag bit 2 or 4 set get nothing, and lastAttacker stays unchanged.
        if ((attacker.flags & 6) != 0) {
            return false;
        }

        // The row search has no upper bound, so the attacker's rangeKey must fall inside the
        // [0]..[1] range of some unitTable row.
        int row = 0;
        while (true) {
            short key = attacker.rangeKey;
            int[][] unitTable = gameData.unitTable;
            if (key >= unitTable[row][0] && key <= unitTable[row][1]) {
                int diff = key - target.rangeKey;
                int[][] rangeTable = gameData.rangeTable;
                // The difference is clamped to -10 or 10 beyond the table's first and last
                // entries. A difference with no matching entry among the 21 rows falls back to row
                // 0.
                if (diff < rangeTable[0][0]) {
                    diff = -10;
                } else if (diff > rangeTable[20][0]) {
                    diff = 10;
                }

                int column = 0;
                while (true) {
                    if (column >= 21) {
                        column = 0;
                        break;
                    }
                    if (diff == gameData.rangeTable[column][0]) {
                        break;
                    }
                    column++;
                }

                int damage = com.google.android.gms.internal.ads.b_2.a(
                    gameData.unitTable[row][3], gameData.rangeTable[column][1], 100, 0);
                // The result is added to the attacker's hp and to cityGates, not to the target.
                this.cityGates += damage;
                attacker.hp += damage;
                this.lastAttacker = attacker;
                return true;
            }
            row++;
        }
    }


    static {
        soundPlayer = new SoundPlayer();
        input = new Engine();
        canvas = new Canvas();
        sprites = new SpriteSheet();
        gameData = new StageData();
        camera = new ScriptRunner();
        particles = new ItemData[20];
    }
}
