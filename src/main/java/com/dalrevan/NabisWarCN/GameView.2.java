package com.dalrevan.NabisWarCN;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.draw.Actor;
import app.draw.BitmapHolder;
import app.draw.Canvas;
import app.draw.Engine;

public class GameView extends SurfaceView
implements SurfaceHolder.Callback {
    static int[][] costMap;
    static int cursorX2;
    static int cursorY2;
    static TrackState selectedUnit;
    static final int[] frameIndices = {29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52,
            53, 54};
    static Engine input = new Engine();
    static Canvas canvas = new Canvas();
    static GraphicsLoader sprites = new GraphicsLoader();
    static StageData gameData = new StageData();
    static MessageWindow textLoader = new MessageWindow();
    public static long lastCheckTime;
    int pathCost;
    int targetX;
    int targetY;
    private AdManager gameLoop;
    int projState;
    int projX;
    int projY;
    int aimX;
    int aimY;
    int projVelX;
    int projVelY;
    byte speedLevel = 3;
    boolean paused = false;
    TrackState[] units = new TrackState[128];
    Buffer effectList = new Buffer();
    FrameInfo[] effects = new FrameInfo[64];
    int effectHead = 0;
    int effectTail = 0;
    boolean pathFound = false;
    int pathLength = 0;
    int[] pathX = new int[50];
    int[] pathY = new int[50];
    final int[] digitWidths = {7, 7, 7, 7, 7, 12, 12};
    final int[] attackCostTable = {7, 7, 8, 8, 8, 11, 11};
    int[][] digitCache = new int[7][];
    int[] menuSelection = new int[6];
    int stateIndex = 0;
    boolean enabled = true;
    boolean flagged = false;
    int frameCounter = 0;
    int maxSteps = 5;
    int attackFlag = 0;
    final int[] offsetTable = {0, 30, -1, 28};
    int counter = 0;
    int[][] blockedCells;
    int[][] terrainMap;
    int[][] tileFlags2;
    int[][] colorMap;
    int[] levelBounds;
    int listOffset;
    int[] activeTiles;
    Buffer[] saveSlots;
    int scrollX;
    int scrollY;
    int scrollLimitX;
    int scrollLimitY;
    int attackRange2;
    int sideCount;
    int ownerParam;
    int selectedIndex;
    int bountyGold;
    int itemSelect;
    int[][] itemList;
    int itemScroll;
    int itemPageEnd;
    String itemDesc;
    int itemDescWidth;
    int itemDescLimit;
    int bonusValue;
    final int[] digitStrides;
    int[][] digitOffsets;
    int projKind;
    int networkState;
    int bannerHeight;

    // Filters the live units in candidates. Mode 8 keeps the first unit of the active side,
    // 10 keeps units below the health threshold, 11 keeps all; modes 1-7 sort by a key
    // (even modes 2, 4, 6 descending).
    int selectSprites(TrackState source, int[] candidates, int count, int mode) {
        boolean sortDesc;
        TrackState ss;
        sortDesc = false;
        int resultCount = 0;
        TrackState trackState = source;
        if (mode == 2 || mode == 4 || mode == 6) {
            sortDesc = true;
        }
        // The scratch buffers hold 60 entries, so count must not exceed 60 in mode 10 and up or in
        // the sort modes.
        int[] filtered = new int[60];
        int[] sortKeys = new int[60];
        if (mode == 8) {
            int foundIdx = -1;
            int i = 0;
            while (i < count) {
                ss = this.units[candidates[i]];
                if ((ss.stateFlags & 0x38) == 0 && ss.owner == this.attackRange2) {
                    foundIdx = candidates[i];
                    break;
                }
                ++i;
            }
            if (foundIdx >= 0) {
                candidates[0] = foundIdx;
                resultCount = 1;
            }
            return resultCount;
        }
        if (mode >= 10) {
            int resultCount2 = 0;
            int i = 0;
            while (i < count) {
                ss = this.units[candidates[i]];
                if ((ss.stateFlags & 0x38) == 0) {
                    if (mode == 10) {
                        // The threshold is an integer percentage of param1. Example: param1 200
                        // and ownerParam 30 give 60, so hp 59 is kept and hp 60 is not.
                        if (ss.hp < ss.param1 * this.ownerParam / 100) {
                            filtered[resultCount2++] = candidates[i];
                        }
                    } else if (mode == 11) {
                        filtered[resultCount2++] = candidates[i];
                    }
                }
                ++i;
            }
            for (int j = 0; j < resultCount2; ++j) {
                candidates[j] = filtered[j];
            }
            return resultCount2;
        }
        int resultCount2 = 0;
        int i = 0;
        while (i < count) {
            ss = this.units[candidates[i]];
            if ((ss.stateFlags & 0x38) == 0 && source != ss) {
                if (mode == 1) {
                    sortKeys[resultCount2] = this.distanceSteps(trackState.posX, trackState.posY, ss.posX, ss.posY);
                } else if (mode == 2 || mode == 3) {
                    sortKeys[resultCount2] = ss.priority;
                } else if (mode == 4 || mode == 5) {
                    sortKeys[resultCount2] = ss.hp;
                } else if (mode == 6 || mode == 7) {
                    sortKeys[resultCount2] = ss.tick;
                }
                // Compacting in place works because the write index never passes the read index.
                // The source unit is excluded only in these sort modes.
                candidates[resultCount2] = candidates[i];
                ++resultCount2;
            }
            ++i;
        }
        // shell sort of the kept candidates by their keys
        int gap = resultCount2 / 2;
        while (gap > 0) {
            int j = 0;
            while (j < gap) {
                for (int k = j + gap; k < resultCount2; k += gap) {
                    for (int l = k - gap; l >= j; l -= gap) {
                        // The strict comparison leaves equal keys where they are within one gap
                        // pass, but the shell sort as a whole does not keep the original order of
                        // ties.
                        if (sortDesc ? sortKeys[l] < sortKeys[l + gap] : sortKeys[l] > sortKeys[l + gap]) {
                            int tmp = candidates[l];
                            candidates[l] = candidates[l + gap];
                            candidates[l + gap] = tmp;
                            tmp = sortKeys[l];
                            sortKeys[l] = sortKeys[l + gap];
                            sortKeys[l + gap] = tmp;
                            continue;
                        }
                        break;
                    }
                }
                ++j;
            }
            gap /= 2;
        }
        return resultCount2;
    }

    /**
     * Draws value left-aligned at x, using image 110 plus variant as the digit strip.
     */
    void drawNumber(int x, int y, int value, int variant) {
        int[] digits = new int[10];
        int charIdx = 0;
        if (this.digitCache[variant] == null) {
            this.digitCache[variant] = new int[12];
            int i = 0;
            while (i < 12) {
                // Glyph d starts at width*d in the strip, so digit 3 of a 12-wide variant starts
                // at 36. The same offsets also space the drawn characters from x.
                this.digitCache[variant][i] = this.digitWidths[variant] * i;
                ++i;
            }
        }
        int imgIdx = variant & 0xF;
        // Only the magnitude is drawn. No sign cell is used here.
        if (value < 0) {
            value = -value;
        }
        int digitCount = 0;
        while (digitCount < 10) {
            digits[digitCount] = value % 10;
            ++digitCount;
            if ((value /= 10) != 0) continue;
            break;
        }
        BitmapHolder img = this.sprites.loadImage(imgIdx + 110);
        if (img != null) {
            // Digits were collected lowest first, so drawing walks them backwards.
            int i = digitCount - 1;
            while (i >= 0) {
                this.canvas.drawRegion(img, this.digitCache[imgIdx][digits[i]], 0, this.digitWidths[imgIdx], this.attackCostTable[imgIdx], x + this.digitCache[imgIdx][charIdx], y);
                --i;
                ++charIdx;
            }
        }
    }

    void initSprites() {
        Actor sp = new Actor();
        this.input.setScene(0);
        int i = 0;
        while (i < 5) {
            sp.reset();
            sp.key = Integer.MIN_VALUE;
            sp.frame = frameIndices[i];
            // Five 52-wide cells start at originX+218, each one 52 further right. All sit 130
            // below originY.
            sp.x = i * 52 + (Canvas.originX + 244) - 26 - 0;
            sp.y = Canvas.originY + 150 - 20;
            sp.width = 52;
            sp.height = 160;
            this.input.addSprite(sp);
            ++i;
        }
        this.attackFlag = 0;
    }

    // Fills itemList with entries of the given category; 0x400 / 0x800 read the unit's own lists.
    int collectSprites(TrackState unit, int category) {
        RecordData rec = new RecordData();
        this.bountyGold = 0;
        this.itemSelect = 0;
        this.itemList[0][0] = 0;
        this.itemList[0][1] = 0;
        int total = this.effectList.size;
        if (unit != null && category != -1) {
            if ((category & 0x400) != 0) {
                total = unit.keyCount;
            } else if ((category & 0x800) != 0) {
                total = unit.valueCount;
            }
        }
        int i = 0;
        // The scan stops at the first record that fails to load rather than skipping it, so one
        // bad entry hides every entry after it. Categories 0x400 and 0x800 read unit.keys or
        // unit.values, so those need a non-null unit.
        while (i < total && ((category & 0x400) != 0 && category != -1 ? this.gameData.loadFrame(unit.keys[i], rec) : ((category & 0x800) != 0 && category != -1 ? this.gameData.loadFrame(unit.values[i], rec) : this.gameData.loadFrame(this.effectList.entries[i][0], rec)))) {
            if (unit != null && (category & 0xC00) == 0) {
                // keep only entries whose linked record allows the unit's side
                boolean accept = false;
                short xid = rec.slotA;
                RecordData trecord = new RecordData();
                if (this.gameData.loadFrame(xid, trecord) && (trecord.slotB & 0x300) != 0) {
                    // The shift binds after the subtraction, so owner 2 tests bit 1 (mask 2). A
                    // slotD of 0 admits every side.
                    if (trecord.slotD == 0 || (trecord.slotD & 1 << unit.owner - 1) != 0) {
                        accept = true;
                    }
                }
                if (!accept) {
                    ++i;
                    continue;
                }
            }
            if ((category & 0xC00) != 0 && category != -1) {
                this.itemList[this.bountyGold][0] = rec.slotA;
                this.itemList[this.bountyGold][1] = rec.slotM;
            } else {
                if ((rec.slotB & category) == 0) {
                    ++i;
                    continue;
                }
                this.itemList[this.bountyGold][0] = this.effectList.entries[i][0];
                this.itemList[this.bountyGold][1] = this.effectList.entries[i][1];
            }
            ++this.bountyGold;
            ++i;
        }
        this.itemScroll = 0;
        int found = this.bountyGold;
        // Rounds down to a whole page of three, so 7 entries give 6.
        if ((this.itemPageEnd = found / 3 * 3) <= 0) {
            this.itemPageEnd = 0;
        }
        // With nothing found, the description stays empty and its width is measured from that.
        this.itemDesc = "";
        if (found > 0 && this.gameData.loadFrame(this.itemList[this.itemSelect][0], rec)) {
            this.itemDesc = this.textLoader.loadMessage(rec.valueJ);
        }
        this.itemDescWidth = this.canvas.stringWidth(this.itemDesc);
        this.itemDescLimit = Canvas.width;
        return this.bountyGold;
    }

    // format: 1 = plus sign, 2 = right-aligned at x, 4 = alternate digit set, exactly 4 = draw value as one cell
    void drawScore(int x, int y, int value, int type, int format) {
        int sign;
        int i;
        int[] digit = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        BitmapHolder img = this.sprites.loadImage(type + 110);
        int ww = new int[]{7, 7, 7, 7, 7, 7, 12, 12}[type];
        int wh = new int[]{7, 7, 8, 8, 8, 8, 11, 11}[type];
        if (format == 4) {
            this.canvas.drawCell(img, value, ww, wh, x, y);
            return;
        }
        if (value < 0) {
            value = -value;
            sign = -1;
        } else {
            sign = 0;
        }
        int n = 0;
        int i2 = 0;
        while (i2 < 10) {
            digit[n] = value % 10;
            if ((format & 4) != 0) {
                int n2 = n;
                digit[n2] = digit[n2] + 10;
            }
            ++n;
            if ((value /= 10) != 0) {
                ++i2;
                continue;
            }
            break;
        }
        if ((format & 2) != 0) {
            // Right-aligned output starts one cell left of x and moves left, then puts the sign
            // left of the top digit. Example: -42 at width 7 and x 100 draws 2 at 93, 4 at 86 and
            // the minus at 79.
            i2 = x - ww;
            i = 0;
            while (i < n) {
                this.canvas.drawCell(img, digit[i], ww, wh, i2, y);
                ++i;
                i2 -= ww;
            }
            if (sign < 0) {
                this.canvas.drawCell(img, 11, ww, wh, i2, y);
            } else if ((format & 1) != 0) {
                this.canvas.drawCell(img, 10, ww, wh, i2, y);
            }
        } else {
            if (sign < 0) {
                this.canvas.drawCell(img, 11, ww, wh, x, y);
                x += ww;
            } else if ((format & 1) != 0) {
                this.canvas.drawCell(img, 10, ww, wh, x, y);
                x += ww;
            }
            int i3 = n - 1;
            int _i = 0;
            while (i3 >= 0) {
                this.canvas.drawCell(img, digit[i3], ww, wh, _i * ww + x, y);
                --i3;
                ++_i;
            }
        }
    }

    /**
     * A forced check that finds a connected, available network shows the banner and reserves its
     * height. Any other outcome hides the banner and reserves nothing.
     */
    void checkNetwork(int forceCheck) {
        this.bannerHeight = this.gameLoop.bannerHeight;
        boolean connected = false;
        // With forceCheck 0 no query is made and the banner is always hidden. getActiveNetworkInfo
        // returns null when no network is active.
        if (forceCheck != 0) {
            ConnectivityManager mgr = (ConnectivityManager) this.gameLoop.context.getSystemService("connectivity");
            NetworkInfo info = mgr.getActiveNetworkInfo();
            if (info != null && info.isConnected() && info.isAvailable()) {
                connected = true;
            }
        }
        if (connected) {
            this.networkState = 1;
            // The timestamp is refreshed only after a successful check.
            lastCheckTime = System.currentTimeMillis();
            this.canvas.setBannerHeight(this.bannerHeight);
            this.gameLoop.showBanner();
        } else {
            this.canvas.setBannerHeight(0);
            this.gameLoop.hideBanner();
            this.networkState = 0;
        }
    }

    // Reads the unit's type-10 spawn commands unlocked by its tick into the per-type tables.
    void loadSpriteRecords(TrackState unit) {
        RecordData rec = new RecordData();
        // The short at dataOffset*2 is the byte offset of this unit's command list.
        int cmds = Engine.readShort(StageData.spawnData, unit.dataOffset * 2);
        // Only the counts for types 0 and 1 are cleared, so a type must be 0 or 1 for its table to
        // start empty.
        this.levelBounds[0] = 0;
        this.levelBounds[1] = 0;
        // Each command is 8 bytes: opcode, minimum tick, type and record id. The list ends at the
        // first opcode other than 10. Commands whose tick is not yet reached are skipped, but the
        // scan goes on.
        while (Engine.readShort(StageData.spawnData, cmds) == 10) {
            if (unit.tick >= Engine.readShort(StageData.spawnData, cmds + 2)) {
                short type = Engine.readShort(StageData.spawnData, cmds + 4);
                short param = Engine.readShort(StageData.spawnData, cmds + 6);
                this.gameData.loadFrame(param, rec);
                this.blockedCells[type][this.levelBounds[type]] = param;
                this.terrainMap[type][this.levelBounds[type]] = rec.valueG;
                this.tileFlags2[type][this.levelBounds[type]] = rec.valueH;
                this.colorMap[type][this.levelBounds[type]] = rec.slotM;
                int n = type;
                this.levelBounds[n] = this.levelBounds[n] + 1;
            }
            cmds += 8;
        }
    }

    // Draws value shifted right so that it fills a field of the given digit width.
    void drawPaddedNumber(int x, int y, int variant, int value, int width) {
        int digitCount = 1;
        int rest = value;
        while (true) {
            rest /= 10;
            if (rest == 0) {
                if (this.digitOffsets == null) {
                    this.digitOffsets = new int[7][7];
                    // Only rows 0-2 are filled, so the other variants keep zero offsets and are
                    // drawn unshifted. Example: width 4, value 42 and a stride of 7 give pad 2 and
                    // a shift of 14.
                    for (int row = 0; row < 3; row++) {
                        int stride = this.digitStrides[row];
                        for (int col = 0; col < 7; col++) {
                            this.digitOffsets[row][col] = col * stride;
                        }
                    }
                }
                int pad = width - digitCount;
                // A value with more digits than the field gets no shift. A pad above 6 would index
                // past the 7-entry row.
                int padIndex = pad >= 0 ? pad : 0;
                drawNumber(x + this.digitOffsets[variant][padIndex], y, value, variant);
                return;
            }
            digitCount++;
        }
    }

    /**
     * A plain launch uses kind 0.
     */
    void launchProjectile(int x, int y, int aimX, int aimY, int speed) {
        launchProjectileWithKind(x, y, aimX, aimY, speed, 0);
    }

    // Turns the found path into step pairs in unit.moveSteps: a duration (4, 8 or 12 by height
    // change) and a direction with 4 = up / 8 = down, ended by -1, -1.
    int buildPath(TrackState unit, int fromX, int fromY, int toX, int toY) {
        this.pathLength = 0;
        this.targetX = toX;
        this.targetY = toY;
        // Example: costs 20 and 50 give pathCost 3. A zero or negative cost skips the search,
        // leaving pathLength 0, so only the -1, -1 terminator is written.
        if ((this.pathCost = (costMap[toY][toX] - costMap[fromY][fromX]) / 10) > 0) {
            this.pathFound = false;
            searchPath(fromX, fromY, -1, -1);
        }
        unit.moveIndex = 0;
        int step = 0;
        int stepCount;
        while (true) {
            stepCount = this.pathLength;
            if (step >= stepCount) {
                break;
            }
            if (step > 0) {
                fromX = this.pathX[step - 1];
                fromY = this.pathY[step - 1];
            }
            // One path step can change both x and y, so it may emit two pairs. moveSteps needs
            // room for four entries per step plus the terminator. Codes are x up 1, x down 2, y
            // down 0 and y up 3. A height change of 3 or more gets duration 4 like flat ground.
            if (this.pathX[step] != fromX) {
                int heightDiff = Math.abs(TileMap.heightAt(this.pathX[step], this.pathY[step]) - TileMap.heightAt(fromX, fromY));
                if (heightDiff == 1) {
                    unit.moveSteps[unit.moveIndex] = 8;
                } else if (heightDiff == 2) {
                    unit.moveSteps[unit.moveIndex] = 12;
                } else {
                    unit.moveSteps[unit.moveIndex] = 4;
                }
                if (this.pathX[step] > fromX) {
                    unit.moveSteps[unit.moveIndex + 1] = 1;
                } else if (this.pathX[step] < fromX) {
                    unit.moveSteps[unit.moveIndex + 1] = 2;
                }
                if (heightDiff > 0) {
                    if (TileMap.heightAt(this.pathX[step], this.pathY[step]) - TileMap.heightAt(fromX, fromY) > 0) {
                        unit.moveSteps[unit.moveIndex + 1] |= 4;
                    } else {
                        unit.moveSteps[unit.moveIndex + 1] |= 8;
                    }
                }
                unit.moveIndex += 2;
            }
            if (this.pathY[step] != fromY) {
                int heightDiff = Math.abs(TileMap.heightAt(this.pathX[step], this.pathY[step]) - TileMap.heightAt(fromX, fromY));
                if (heightDiff == 1) {
                    unit.moveSteps[unit.moveIndex] = 8;
                } else if (heightDiff == 2) {
                    unit.moveSteps[unit.moveIndex] = 12;
                } else {
                    unit.moveSteps[unit.moveIndex] = 4;
                }
                if (this.pathY[step] < fromY) {
                    unit.moveSteps[unit.moveIndex + 1] = 0;
                } else if (this.pathY[step] > fromY) {
                    unit.moveSteps[unit.moveIndex + 1] = 3;
                }
                if (heightDiff > 0) {
                    if (TileMap.heightAt(this.pathX[step], this.pathY[step]) - TileMap.heightAt(fromX, fromY) > 0) {
                        unit.moveSteps[unit.moveIndex + 1] |= 4;
                    } else {
                        unit.moveSteps[unit.moveIndex + 1] |= 8;
                    }
                }
                unit.moveIndex += 2;
            }
            step++;
        }
        unit.moveSteps[unit.moveIndex] = -1;
        unit.moveSteps[unit.moveIndex + 1] = -1;
        // Rewound so playback starts at the first pair. The return value counts path steps, not
        // pairs.
        unit.moveIndex = 0;
        return stepCount;
    }

    /**
     * Draws the save or load screen: a bordered background, a slot summary panel and a two-option
     * box.
     */
    void drawSaveSlotScreen(boolean saveMode) {
        Canvas screen = this.canvas;
        screen.fillRect(0, 0, Canvas.width, Canvas.height, screen.rgb(143, 47, 47));
        BitmapHolder border = this.sprites.loadImage(26);
        // border strips along the top and bottom edges
        int i = 0;
        // One extra 40-pixel tile covers the remainder when the width is not a multiple of 40.
        // Example: width 480 draws 13 tiles.
        while (i < Canvas.width / 40 + 1) {
            int tileX = i * 40;
            this.canvas.drawRegionTransformed(border, 0, 0, 40, 40, tileX, 16, 0);
            this.canvas.drawRegionTransformed(border, 0, 40, 40, 40, tileX, Canvas.height - 40 - 16, 0);
            i++;
        }
        this.canvas.fillRect(0, 0, Canvas.width, 16, 0);
        this.canvas.fillRect(0, Canvas.height - 16, Canvas.width, 16, 0);
        this.canvas.fillRect(0, 0, Canvas.width, 16, 0);
        this.canvas.fillRect(0, Canvas.height - 16, Canvas.width, 16, 0);
        if (saveMode) {
            this.sprites.drawFrame(13, 15, 8, 1, 0);
        } else {
            this.sprites.drawFrame(13, 17, 8, 1, 0);
        }
        Buffer slot = this.saveSlots[0];
        int panelX = (Canvas.width - 156 >> 1) + 4;
        int panelY = (Canvas.height - 52 >> 1) - 52;
        MessageWindow.drawWindow(panelX, panelY, 13, 4, 0, 22);
        BitmapHolder icon = this.sprites.loadImage(11);
        this.canvas.drawImage(icon, panelX + 10, panelY + 12);
        // A zero first entry shows the empty-slot frame instead of the slot details.
        if (this.activeTiles[0] == 0) {
            this.sprites.drawFrame(13, 10, panelX + 58, panelY + 20, 0);
        } else {
            BitmapHolder badge = this.sprites.loadImage(12);
            this.canvas.drawImage(badge, panelX + 38, panelY + 15);
            short itemValue = StageData.itemTable[slot.typeId][1];
            drawScore(panelX + 78, panelY + 18, itemValue, 0, 2);
            this.sprites.drawFrame(13, 4, panelX + 80, panelY + 15, 0);
            drawScore(panelX + 128, panelY + 18, slot.level / 2 + 1, 0, 2);
            this.sprites.drawFrame(13, 11, panelX + 130, panelY + 16, 0);
            BitmapHolder coin = this.sprites.loadImage(99);
            this.canvas.drawImage(coin, panelX + 130, panelY + 32);
            drawScore(panelX + 128, panelY + 32, slot.amount, 1, 2);
        }
        int boxX = (Canvas.width - 108) / 2;
        int boxY = (Canvas.height - 48) / 2;
        MessageWindow.drawWindow(boxX, boxY, 9, 4, 0, 21);
        BitmapHolder label = this.sprites.loadImage(31);
        this.canvas.drawRegion(label, 0, 0, 24, 12, boxX + 13, boxY + 11);
        this.canvas.drawRegion(label, 72, 0, 12, 12, boxX + 13 + 24, boxY + 11);
        BitmapHolder leftOption = this.sprites.loadImage(37);
        this.canvas.drawImage(leftOption, boxX + 58, boxY + 28);
        BitmapHolder rightOption = this.sprites.loadImage(38);
        this.canvas.drawImage(rightOption, boxX + 83, boxY + 28);
        // Option 0 puts the cursor at boxX+46 and option 1 at boxX+71, 12 pixels left of each
        // option image.
        drawCursor(this.menuSelection[0] * 25 + (boxX + 46), boxY + 28, 0, 0);
    }

    /**
     * Aims from (x, y) at (aimX, aimY), lifted by the cursor tile's height, and stores the start
     * position in fixed point.
     */
    void launchProjectileWithKind(int x, int y, int aimX, int aimY, int speed, int kind) {
        int[] dir = new int[2];
        this.aimX = aimX;
        this.aimY = aimY;
        this.projKind = kind;
        int level = TileMap.heightAt(cursorX2, cursorY2) - 1;
        // Heights of 0 or 1 give no lift.
        if (level < 0) {
            level = 0;
        }
        // raise the aim point by the height of the cursor tile
        this.aimX = TileMap.heightShiftX * level + this.aimX;
        this.aimY -= level * TileMap.heightShiftY;
        computeDirection(x, y, this.aimX, this.aimY, dir);
        // Doubles the direction whenever it has any horizontal part and its vertical part stays
        // within -127..127. A purely vertical direction is never doubled.
        if (dir[0] > 0 && dir[1] > -128 && dir[1] < 128 || dir[0] < 0 && dir[1] > -128 && dir[1] < 128) {
            dir[0] *= 2;
            dir[1] *= 2;
        }
        this.projVelX = dir[0] * speed;
        this.projVelY = dir[1] * speed;
        // position in 8-bit fixed point
        this.projX = x << 8;
        this.projY = y << 8;
    }
}
