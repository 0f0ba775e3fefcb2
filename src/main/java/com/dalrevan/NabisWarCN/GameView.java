package com.dalrevan.NabisWarCN;

import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.BitmapHolder;
import app.draw.Canvas;
import java.util.Random;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCount;
    static int cursorX2;
    static int cursorY2;
    static TrackState selectedUnit;
    static TrackState activeUnit3;
    static int turnCount;
    static Canvas canvas = new Canvas();
    static GraphicsLoader graphicsLoader = new GraphicsLoader();
    static StageData gameData = new StageData();
    static int countdown = 0;
    static boolean isLoaded = false;
    int hudMode;
    private AdManager gameLoop;
    private TextView statusView;
    private Paint paint;
    TrackState activeUnit;
    int pendingDelay;
    int attackState;
    public int speed = 1;
    int animationFrame = 0;
    byte fireCount = 3;
    Animator player = new Animator();
    AStarCalculator aiController = new AStarCalculator();
    Random random = new Random();
    private int frameCounter = 0;
    int animFrame2 = 0;
    int animTick2 = 0;
    int cursorX3 = 0;
    boolean firstFrame2 = false;
    int viewWidth = Canvas.width;
    int screenHeight2 = Canvas.height;
    boolean dirty2 = false;
    boolean dirty = true;
    boolean dirty3 = false;
    Camera camera = new Camera();
    int unitCount = 0;
    /**
     * Indexed by tile layer value minus one.
     */
    TrackState[] units = new TrackState[128];
    Animation effectList = new Animation();
    int menuIndex = 0;
    FrameInfo[] effects = new FrameInfo[64];
    int attackPower = 0;
    int animFrames = 0;
    boolean busy = false;
    int bannerTimer = 0;
    int bannerIndex = 0;
    int[] endCounters = new int[6];
    int[] slotY = new int[6];
    int menuSelection = 0;
    int cityCount = 0;
    boolean firstFrame = true;
    /**
     * Entry 4 is the alternate frame used for slot 1 once firstFrame is cleared.
     */
    final int[] cursorShift = {0, 3, 5, 6, 4};
    final int[] bounds = {0, 30, -1, 28};
    final int[] buttonCodes = {0, 0, 11, 11};
    int animFrame3 = 0;
    int animTick = 0;
    int cellSize3 = 8;
    int bonusPoints = 0;
    int actionCount2 = 0;
    int[][] terrainMap;
    int[][] tileFlags2;
    int[][] colorMap;
    int[] levelBounds;
    int enemyCount;
    int targetIndex;
    int stepCount;
    boolean moving;
    int shiftX;
    int shiftY;
    int[] valueTable;
    Animation[] animations;
    int effectTimer;
    int animFrame;
    int alertLevel;
    int actionType;
    int actionPhase;
    int actionStep;
    int actionTimer;
    int dialogTimer;
    int dialogItemIndex;
    int dialogOffsetY;
    int[] dialogItems;
    int selectX;
    int selectY;
    int stageNumber;
    int combatMode;
    int dirIndex;
    private SurfaceHolder surfaceHolder;

    void drawGameFrame() {
        int superimpose_offset = 0;
        int superimpose_offsetY = 0;
        if (this.actionType > 0) {
            int random_offset;
            int randomoffY;
            // screen shake: random offsets within the current shake range
            if (this.actionTimer > 0) {
                // nextInt() can be negative, so each offset falls in the open range
                // -actionTimer..actionTimer; only the second one is clamped to zero or above
                // further down.
                randomoffY = this.random.nextInt() % this.actionTimer;
                random_offset = this.random.nextInt() % this.actionTimer;
            } else {
                random_offset = 0;
                randomoffY = 0;
            }
            int shake_speed;
            // Every other frame the shake range grows by one until it reaches 3, so offsets stay
            // within -2..2.
            if (3 > this.actionTimer && (GameView.frameCount & 1) == 0) {
                this.actionTimer = this.actionTimer + 1;
            }

            // While bit 512 is clear, actionType counts down once per frame and the shake ends at
            // zero. While it is set, actionType holds and actionStep counts down instead; when it
            // runs out, phase 1 starts with 15 steps.
            if ((this.effectList.count & 512) == 0) {
                shake_speed = 1;
            } else {
                shake_speed = 0;
                if (this.actionPhase == 0 && this.actionStep > 0) {
                    --this.actionStep;
                    if (this.actionStep <= 0) {
                        this.actionPhase = 1;
                        this.actionStep = 15;
                    }
                }
            }

            superimpose_offset = 0 + randomoffY;
            superimpose_offsetY = 0 + random_offset;
            this.actionType -= shake_speed;
            if (superimpose_offsetY <= 0) {
                superimpose_offsetY = 0;
            }
        }

        // Bits are tested in the order 4, 32, 16, 8, so the first one set chooses the backdrop.
        // The title is centred because >> binds looser than the subtraction.
        if ((this.cursorX3 & 4) != 0) {
            canvas.fillRect(0, 0, screenWidth, screenHeight, canvas.colorOf(45, 134, 208));
            BitmapHolder title = graphicsLoader.loadImage(120);
            this.canvas.drawBitmap(title, this.viewWidth - title.getWidth() >> 1, 0);
        } else if ((this.cursorX3 & 32) != 0) {
            canvas.fillRect(0, 0, screenWidth, screenHeight, canvas.colorOf(70, 79, 88));
            BitmapHolder title = graphicsLoader.loadImage(122);
            this.canvas.drawBitmap(title, this.viewWidth - title.getWidth() >> 1, 0);
        } else if ((this.cursorX3 & 16) != 0) {
            canvas.fillRect(0, 0, screenWidth, screenHeight, canvas.colorOf(0, 0, 0));
            BitmapHolder title = graphicsLoader.loadImage(121);
            this.canvas.drawBitmap(title, this.viewWidth - title.getWidth() >> 1, 0);
        } else if ((this.cursorX3 & 8) != 0) {
            canvas.fillRect(0, 0, screenWidth, screenHeight, canvas.colorOf(230, 134, 146));
            BitmapHolder title = graphicsLoader.loadImage(123);
            this.canvas.drawBitmap(title, this.viewWidth - title.getWidth() >> 1, 0);
        } else {
            canvas.fillRect(0, 0, screenWidth, screenHeight, canvas.colorOf(0, 0, 0));
        }

        Camera.drawMap(superimpose_offset, superimpose_offsetY);
        int shakeX = superimpose_offset;
        int shakeY = 0 + superimpose_offsetY;

        FrameInfo[] effectArray = this.effects;
        effectLoop:
        for (int index = 63; index >= 0; index--) {
            FrameInfo efn = effectArray[index];
            if (efn == null) {
                continue;
            }
            int left = efn.left;
            if ((left & 4096) != 0) {
                continue;
            }
            int dis = efn.hitX + shakeX;
            int drawY = efn.hitY + shakeY;
            if ((left & 65536) != 0) {
                // floating number: positive, negative or zero value
                short value = efn.tileZ;
                if (value > 0) {
                    this.drawDigitsAt(dis, drawY, 5, value, 3);
                } else if (value < 0) {
                    this.drawDigitsAt(dis, drawY, 6, value, 3);
                } else if (value == 0) {
                    // A zero value is shown as a sprite rather than as digits.
                    graphicsLoader.drawSprite(2, 27, dis, drawY, 0);
                }
            } else {
                if ((left & 16384) != 0) {
                    // stacked sprite drawn repeatedly upwards until the stop line
                    byte kind = efn.kind;
                    int stopY;
                    if (kind == 0) {
                        drawActor(efn.reader, dis, drawY, 0, 0);
                        // Kind 0 repeats the sprite up to just past the top edge; any kind other
                        // than 0, 1 or 2 stops at y = 0.
                        stopY = -efn.reader.duration;
                    } else if (kind == 1) {
                        ActorSprite sprite = efn.reader;
                        short height = sprite.duration;
                        // Rows needed to reach the top, rounded up: drawY 100 with height 32 gives
                        // 3 rows plus a remainder, so 4. A zero height throws here.
                        int rows = drawY / height;
                        if (drawY % height > 0) {
                            rows++;
                        }
                        int shown = efn.flagBits;
                        // Only the last flagBits rows are kept on screen, so the column appears to
                        // grow downwards, one row each time the bottom countdown passes below zero
                        // and is reset to tileZ.
                        drawY -= (rows - shown) * height;
                        if (--efn.bottom < 0) {
                            efn.bottom = efn.tileZ;
                            shown++;
                            efn.flagBits = shown;
                            if (shown > rows) {
                                efn.flagBits = rows;
                            }
                        }
                        drawActor(sprite, dis, drawY, 8, efn.offsetY);
                        stopY = -efn.reader.duration;
                    } else if (kind != 2) {
                        stopY = 0;
                    } else {
                        if (--efn.bottom < 0) {
                            efn.bottom = efn.tileZ;
                            efn.flagBits++;
                        }
                        drawActor(efn.reader, dis, drawY, 8, efn.offsetY);
                        short height = efn.reader.duration;
                        // This column grows upwards by one row per countdown, but stopY never goes
                        // above one sprite height past the top edge.
                        stopY = drawY - efn.flagBits * height;
                        if (stopY <= -height) {
                            stopY = -height;
                        }
                    }
                    // Each pass moves up by the sprite's duration and stops once at or above
                    // stopY, then skips to the next effect without reaching the plain draw below.
                    // The duration must be positive or this loop never ends.
                    while (true) {
                        ActorSprite sprite = efn.reader;
                        drawY -= sprite.duration;
                        if (drawY <= stopY) {
                            continue effectLoop;
                        }
                        drawActor(sprite, dis, drawY, 8, efn.offsetY);
                    }
                }
                drawActor(efn.reader, dis, drawY, 0, 0);
            }
        }

        if ((this.cursorX3 & 32) != 0) {
            BitmapHolder rain = graphicsLoader.loadImage(117);
            // 32 px tiles; the loops run from the count down to 0 inclusive, so a 240 px width
            // gives 9 columns (288 px) and the last partial tile is covered.
            int columns = (Canvas.width >> 5) + 1;
            int rows = (Canvas.height >> 5) + 1;
            // The rain frame advances every second call, cycling 0, 1, 2.
            ++this.alertLevel;
            if (this.alertLevel >= 2) {
                this.alertLevel = 0;
                ++this.animFrame;
                if (this.animFrame > 2) {
                    this.animFrame = 0;
                }
            }

            for (int row = rows; row >= 0; --row) {
                for (int column = columns; column >= 0; --column) {
                    canvas.drawCell(rain, this.animFrame, 32, 32, column << 5, row << 5);
                }
            }
        }

        if (this.cityCount != 0) {
            int dis;
            // The four slots are drawn darkened, with slot 1 using the alternate frame at
            // cursorShift[4] once firstFrame is cleared; the selected slot is then redrawn on top
            // with frame + 7, undimmed.
            if (this.cityCount <= 10 && this.hudMode == 0) {
                for (dis = 3; dis >= 0; --dis) {
                    graphicsLoader.setTint(60, 60, 60);
                    if (!this.firstFrame) {
                        if (dis == 1) {
                            graphicsLoader.drawSpriteFrame(4, this.cursorShift[4], this.endCounters[dis], this.slotY[dis], 0, 4, 0);
                        } else {
                            graphicsLoader.drawSpriteFrame(4, this.cursorShift[dis], this.endCounters[dis], this.slotY[dis], 0, 4, 0);
                        }
                    } else {
                        graphicsLoader.drawSpriteFrame(4, this.cursorShift[dis], this.endCounters[dis], this.slotY[dis], 0, 4, 0);
                    }
                }

                dis = this.menuSelection;
                if (dis == 1) {
                    if (this.firstFrame) {
                        graphicsLoader.drawSprite(4, this.cursorShift[dis] + 7, this.endCounters[dis], this.slotY[dis], 0);
                    } else {
                        graphicsLoader.drawSprite(4, this.cursorShift[4] + 7, this.endCounters[dis], this.slotY[dis], 0);
                    }
                } else {
                    graphicsLoader.drawSprite(4, this.cursorShift[dis] + 7, this.endCounters[dis], this.slotY[dis], 0);
                }
            }

            if (this.cityCount == 21 && countdown < 0) {
                if (this.actionCount2 != 0 && this.actionCount2 < 80) {
                    int frameRows = com.google.android.gms.internal.ads.b_2.a(this.levelBounds[this.menuSelection], 12, 12, 2);
                    // The window is at most 10 rows tall; bonusPoints keeps the usable row count,
                    // so 8 means the list fills the window and scroll arrows apply.
                    if ((frameRows - 2) > 8) {
                        this.bonusPoints = 8;
                        frameRows = 10;
                    } else {
                        this.bonusPoints = (frameRows - 2);
                    }

                    MessageWindow.drawFrame(174, 4, 11, frameRows, 0, 21);
                    int listTop;
                    int listShift;
                    if (this.attackState != 0) {
                        listTop = -3;
                        listShift = -2;
                    } else {
                        graphicsLoader.drawSprite(2, 37, 186, 2, 0);
                        graphicsLoader.drawSprite(2, 38, 223, 2, 0);

                        if (((frameCount & 2) >> 1) == 0)
                            graphicsLoader.drawSprite(2, 35, this.menuSelection * 37 + 186, 2, 0);
                        listTop = 4;
                        listShift = 0;
                    }

                    // endCounters[1] is the scroll offset into the selected list; at most
                    // cellSize3 entries are shown from there.
                    int visibleCount = this.levelBounds[this.menuSelection];
                    int maxVisible = this.cellSize3;
                    if (visibleCount > maxVisible) {
                        visibleCount = maxVisible;
                    }

                    // Row y is row * 12 + listTop + 17 + listShift; with attackState 0, row 2 sits
                    // at 45.
                    for (int row = 0; row < visibleCount; ++row) {
                        if (this.attackState != 0) {
                            graphicsLoader.drawSprite(this.terrainMap[this.menuSelection][this.endCounters[1] + row], this.tileFlags2[this.menuSelection][this.endCounters[1] + row], 186, row * 12 + (listTop + 17) + listShift, 0);
                        } else if (activeUnit3.energy < this.colorMap[this.menuSelection][this.endCounters[1] + row]) {
                            graphicsLoader.setTint(60, 60, 60);
                            graphicsLoader.drawSpriteFrame(this.terrainMap[this.menuSelection][this.endCounters[1] + row], this.tileFlags2[this.menuSelection][this.endCounters[1] + row], 186, row * 12 + (listTop + 17) + listShift, 0, 4, 0);
                        } else {
                            graphicsLoader.drawSprite(this.terrainMap[this.menuSelection][this.endCounters[1] + row], this.tileFlags2[this.menuSelection][this.endCounters[1] + row], 186, row * 12 + (listTop + 17) + listShift, 0);
                        }

                        this.drawDigitsAt(272, row * 12 + (listTop + 19), 2, this.colorMap[this.menuSelection][this.endCounters[1] + row], 3);
                    }

                    this.drawArrow(170, this.enemyCount * 12 + listTop + 18, 10, 0);
                    BitmapHolder arrows = graphicsLoader.loadImage(39);
                    if (this.bonusPoints >= 8) {
                        // scroll arrows, blinking every other frame pair
                        int blink = (frameCount & 2) >> 1;
                        if (this.endCounters[1] != 0) {
                            if (this.endCounters[1] < this.levelBounds[this.menuSelection] - this.cellSize3 && this.endCounters[1] != this.levelBounds[this.menuSelection] - this.cellSize3) {
                                canvas.drawRegion(arrows, 0, 4, 7, 4, 124, blink + 106);
                            }
                        } else {
                            canvas.drawRegion(arrows, 0, 4, 7, 4, 124, blink + 106);
                        }

                        if (this.endCounters[1] == this.levelBounds[this.menuSelection] - 4 || this.endCounters[1] < this.levelBounds[this.menuSelection] - this.cellSize3 && this.endCounters[1] != 0) {
                            canvas.drawRegion(arrows, 0, 0, 7, 4, 124, (blink + 1 & 1) + 25);
                        }
                    }
                }
            }

            if (this.cityCount == 30) {
                BitmapHolder banner = graphicsLoader.loadImage(19);
                int textWidth = graphicsLoader.findFrameHeight(this.animFrame3, this.animTick) + 11;
                // The banner is 84 px wide: a 12 px left cap, five 12 px middles and a 12 px right
                // cap, centred.
                int left = (Canvas.width - 84) / 2;
                canvas.drawRegion(banner, 0, 0, 12, 24, left, 4);

                for (int part = 1; part < 6; ++part) {
                    canvas.drawRegion(banner, 12, 0, 12, 24, part * 12 + left, 4);
                }

                canvas.drawRegion(banner, 24, 0, 12, 24, left + 72, 4);
                graphicsLoader.drawSprite(this.animFrame3, this.animTick, (Canvas.width - textWidth) / 2, 10, 0);
            }

            // Reads selectedUnit as left by the previous frame, before it is recomputed below, so
            // it must be non-null whenever cityCount is 400. The slot indexes the four-entry
            // bounds and buttonCodes tables, and the marker bobs by 1 px with bit 1 of frameCount.
            if (this.cityCount == 400 && selectedUnit.team == 0) {
                BitmapHolder marker = graphicsLoader.loadImage(103);
                canvas.drawBitmap(marker, selectedUnit.drawX - 20, selectedUnit.drawY - 16);
                marker = graphicsLoader.loadImage(102);
                byte slot = selectedUnit.slot;
                canvas.drawRegion(marker, slot * 14, 0, 14, 8, selectedUnit.drawX - 20 + this.bounds[slot], selectedUnit.drawY - 16 + buttonCodes[slot] - ((frameCount & 2) >> 1));
            }
        }

        if ((this.cursorX3 & 2) == 0 && aiController.current == null) {
            BitmapHolder turnIcons = graphicsLoader.loadImage(8);
            canvas.drawRegion(turnIcons, 33, 0, 11, 11, Canvas.width - 12, 2);
            if ((turnCount & 1) == 0) {
                canvas.drawRegion(turnIcons, 11, 0, 11, 11, Canvas.width - 24, 15);
            } else {
                canvas.drawRegion(turnIcons, 0, 0, 11, 11, Canvas.width - 24, 15);
            }

            canvas.drawRegion(turnIcons, 22, 0, 11, 11, Canvas.width - 12, 15);
            // Two turns make one round: turnCount 5 shows round 3, and its parity picks the side
            // icon.
            this.drawDigitsAt(Canvas.width - 33, 4, 0, turnCount / 2 + 1, 3);
            // getTileLayerZ gives a unit index plus one, so zero means no unit. The selection is
            // cleared every frame and dropped while dirIndex is set or any flag in the mask is on.
            int unitIndex = Camera.getTileLayerZ(cursorX2, cursorY2) - 1;
            selectedUnit = null;
            if (unitIndex >= 0 && this.dirIndex == 0) {
                selectedUnit = this.units[unitIndex];
                if ((selectedUnit.flags & 2097208) != 0) {
                    selectedUnit = null;
                }
            }

            if (selectedUnit != null && (selectedUnit.flags & 56) == 0 && isLoaded) {
                BitmapHolder panel = graphicsLoader.loadImage(104);
                int panelShift = Canvas.height - panel.getHeight();
                // panelShift equals Canvas.height minus the panel height, so the panel lands at y
                // = 0 and every "Canvas.height - N - panelShift" below works out to panel height
                // minus N; with a 48 px panel the HP digits sit at y = 25.
                canvas.drawBitmap(panel, 0, Canvas.height - panel.getHeight() - panelShift);
                int[][] spriteTable = StageData.tileFlags;
                short frameIdx = selectedUnit.spriteIndex;
                graphicsLoader.drawSprite(spriteTable[frameIdx][0], spriteTable[frameIdx][1], 21, Canvas.height - 42 - panelShift, 0);
                BitmapHolder image = graphicsLoader.loadImage(106);
                canvas.drawBitmap(image, 2, Canvas.height - 21 - panelShift);
                image = graphicsLoader.loadImage(106);
                canvas.drawBitmap(image, 2, Canvas.height - 9 - panelShift);
                int barTop = Canvas.height - 21;
                // Two-tone bar: a 1 px light line scaled to 64 px over a 2 px dark line scaled to
                // 66 px, e.g. 30 of 60 HP gives 32 and 33 px. maxHp must not be zero.
                int barWidth = selectedUnit.hp * 64 / selectedUnit.maxHp;
                canvas.fillRect(5, barTop + 3 - panelShift, barWidth + 5, barTop + 4 - panelShift, canvas.colorOf(152, 236, 148));
                barWidth = selectedUnit.hp * 66 / selectedUnit.maxHp;
                canvas.fillRect(5, barTop + 4 - panelShift, 5 + barWidth, barTop + 6 - panelShift, canvas.colorOf(71, 165, 67));
                short maxEnergy = selectedUnit.maxEnergy;
                // Units with no energy capacity get no energy bar, which also avoids dividing by
                // zero.
                if (maxEnergy > 0) {
                    barWidth = selectedUnit.energy * 64 / maxEnergy;
                    int energyTop = barTop + 12;
                    canvas.fillRect(5, energyTop + 3 - panelShift, barWidth + 5, energyTop + 4 - panelShift, canvas.colorOf(250, 246, 108));
                    barWidth = selectedUnit.energy * 66 / selectedUnit.maxEnergy;
                    canvas.fillRect(5, energyTop + 4 - panelShift, 5 + barWidth, energyTop + 6 - panelShift, canvas.colorOf(250, 190, 22));
                }

                this.drawDigitsAt(27, Canvas.height - 23 - panelShift, 0, selectedUnit.hp, 3);
                this.drawDigitsAt(54, Canvas.height - 23 - panelShift, 0, selectedUnit.maxHp, 3);
                image = graphicsLoader.loadImage(110);
                canvas.drawRegion(image, 91, 0, 7, 7, 48, Canvas.height - 23 - panelShift);
                this.drawDigitsAt(27, Canvas.height - 11 - panelShift, 0, selectedUnit.energy, 3);
                this.drawDigitsAt(54, Canvas.height - 11 - panelShift, 0, selectedUnit.maxEnergy, 3);
                image = graphicsLoader.loadImage(110);
                canvas.drawRegion(image, 91, 0, 7, 7, 48, Canvas.height - 11 - panelShift);
                image = graphicsLoader.loadImage(105);
                canvas.drawRegion(image, 12, 0, 12, 11, 0, Canvas.height - 24 - panelShift);
                image = graphicsLoader.loadImage(105);
                canvas.drawRegion(image, 24, 0, 12, 11, 0, Canvas.height - 11 - panelShift);
                image = graphicsLoader.loadImage(100);
                canvas.drawBitmap(image, 76, Canvas.height - 17 - panelShift);
                image = graphicsLoader.loadImage(101);
                // gauge is a percentage mapped onto 28 px, e.g. 50 gives 14.
                barWidth = selectedUnit.gauge * 28 / 100;
                canvas.drawRegion(image, 0, 0, barWidth, 3, 77, Canvas.height - 16 - panelShift);
                graphicsLoader.drawSprite(2, 3, 81, Canvas.height - 28 - panelShift, 0);
                this.drawDigitsAt(92, Canvas.height - 25 - panelShift, 0, selectedUnit.level, 2);
                image = graphicsLoader.loadImage(40);
                canvas.drawRegion(image, selectedUnit.iconFrame * 10, 0, 10, 10, 76, barTop + 11 - panelShift);
                this.drawDigitsAt(79, barTop + 14 - panelShift, 0, selectedUnit.rank, 2);
                graphicsLoader.drawSprite(2, 4, 108, Canvas.height - 32 + 12 - panelShift, 0);
                RecordData recordData = new RecordData();
                // One record is reused: the first stat comes from itemA and the second from itemB,
                // each plus the unit's own bonus.
                gameData.loadFrame(selectedUnit.itemA, recordData);
                this.drawDigitsAt(118, Canvas.height - 31 + 12 - panelShift, 0, recordData.firstStat + selectedUnit.bonusA, 3);
                graphicsLoader.drawSprite(2, 5, 108, Canvas.height - 21 + 12 - panelShift, 0);
                gameData.loadFrame(selectedUnit.itemB, recordData);
                this.drawDigitsAt(118, Canvas.height - 20 + 12 - panelShift, 0, recordData.secondStat + selectedUnit.bonusB, 3);
            }
        }

        if (this.bannerTimer > 0) {
            if (this.bannerTimer < 30) {
                BitmapHolder strip = graphicsLoader.loadImage(this.bannerIndex + 45);
                for (int column = 0; column < this.endCounters[0]; column++) {
                    canvas.drawBitmap(strip, column * 30, (Canvas.height - 30) / 2);
                }
            }
            if (this.bannerTimer >= 20) {
                if (this.bannerTimer < 30) {
                    // two interlaced halves sliding into place
                    BitmapHolder banner = graphicsLoader.loadImage(this.bannerIndex + 41);
                    for (int half = 0; half < 2; half++) {
                        // Both passes draw only the even lines, each copy at its own x from
                        // endCounters[1] and endCounters[2].
                        for (int line = 0; line < banner.getHeight(); line += 2) {
                            canvas.drawRegion(banner, 0, line, banner.getWidth(), 1, this.endCounters[half + 1], (Canvas.height - banner.getHeight()) / 2 + line);
                        }
                    }
                }
                // At 30 the banner flashes white-tinted, at 31 it is drawn plain at
                // endCounters[3]; past 31 nothing is drawn here.
                if (this.bannerTimer == 30) {
                    graphicsLoader.setTint(250, 250, 250);
                    BitmapHolder banner = graphicsLoader.loadTintedImage(this.bannerIndex + 41, 1);
                    canvas.drawBitmap(banner, this.endCounters[3], (Canvas.height - banner.getHeight()) / 2);
                } else if (this.bannerTimer == 31) {
                    BitmapHolder banner = graphicsLoader.loadImage(this.bannerIndex + 41);
                    canvas.drawBitmap(banner, this.endCounters[3], (Canvas.height - banner.getHeight()) / 2);
                }
            }
        }

        if (this.dialogTimer >= 10) {
            // Centres a 120 by 36 px box, shifted vertically by dialogOffsetY.
            int dialogX = Canvas.width - 120 >> 1;
            int dialogY = (Canvas.height - 36 >> 1) + this.dialogOffsetY;
            MessageWindow.drawFrame(dialogX, dialogY, 10, 3, 0, 22);
            RecordData recordData = new RecordData();
            BitmapHolder icon = graphicsLoader.loadImage(14);
            canvas.drawBitmap(icon, dialogX + 20, dialogY + 12);
            gameData.loadFrame(this.dialogItems[this.dialogItemIndex], recordData);
            graphicsLoader.drawSprite(recordData.spriteGroup, recordData.spriteFrame, dialogX + 50, dialogY + 10, 0);
        }
        // These are drawn last so they sit above the map, effects and HUD.
        this.drawMenu();
        this.drawInfoPanel();
        this.drawOverlay();
    }

    /**
     * Stores the unit as activeUnit even when it is null. Returns true only for a full gauge of
     * 100 or more, with combatMode 5; a lower gauge sets 100, and null leaves combatMode
     * unchanged.
     */
    boolean updateHoveredUnit(TrackState unit) {
        if ((this.activeUnit = unit) == null) {
            return false;
        } else {
            if (this.activeUnit.gauge >= 100) {
                this.combatMode = 5;
            } else {
                this.combatMode = 100;
                return false;
            }

            return true;
        }
    }

}
