package com.dalrevan.NabisWarCN;

import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.BitmapHolder;
import app.draw.Canvas;
import app.draw.Engine;
import draw.SoundPlayer;
import java.util.Random;

/**
 * The services (sound, input, canvas, sprites, message windows) and the selected and focus units
 * are static, so every view shares them and they outlive any one view.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    static TrackState selectedUnit;
    static TrackState focusUnit;
    static int turnCount;
    static SoundPlayer sound = new SoundPlayer();
    static Engine softButton = new Engine();
    static Canvas canvas = new Canvas();
    static GraphicsLoader sprites = new GraphicsLoader();
    static ScriptRunner camera = new ScriptRunner();
    static MessageWindow messageWindow = new MessageWindow();
    static Section dialogue = new Section();
    static byte musicState;
    static String message;
    int alertTimer;
    int attackCellX;
    int attackCellY;
    int cursorLock;
    private GameThread gameLoop;
    private TextView statusText;
    private Paint paint;
    int messageDelay;
    TrackState hitUnit;
    int messageType;
    public int arrowAngle = 1;
    int phase = 0;
    byte speedLevel = 3;
    Effect player = new Effect();
    Random random = new Random();
    private int frameCounter = 0;
    int scrollX = 0;
    int scrollY = 0;
    int stageFlags = 0;
    int menuIndex = 0;
    int menuCount = 0;
    boolean paused = false;
    int viewWidth = Canvas.screenWidth;
    int viewHeight = Canvas.screenHeight;
    int waitFrames = 0;
    boolean dragging = false;
    boolean soundEnabled = true;
    boolean gameOver = false;
    MapRenderer map = new MapRenderer();
    int unitCount = 0;
    /**
     * Fixed capacities: at most 128 units and 64 effects.
     */
    TrackState[] units = new TrackState[128];
    EffectList effectList = new EffectList();
    int effectCount = 0;
    FrameInfo[] effects = new FrameInfo[64];
    int stageIndex = 0;
    int turnPhase = 0;
    int[] pathX = new int[50];
    int[] pathY = new int[50];
    boolean restored = false;
    int fadeSteps = 0;
    int musicFadeSteps = 0;
    /**
     * Indexed by direction: 0 is y-1, 1 is x+1, 2 is x-1, 3 is y+1. directionTo returns the same
     * codes, and buildPath writes them as the direction half of each pair.
     */
    final int[] hoverDx = {0, 1, -1, 0};
    final int[] hoverDy = {-1, 0, 0, 1};
    int messageState = -1;
    int messageId = 0;
    int messageFlags = 0;
    int keyHoldDelay = 0;
    int cursorX = 0;
    int cursorY = 0;
    int[] markerX = new int[6];
    int[] markerY = new int[6];
    int markerFrame = 0;
    int markerTimer = 0;
    int markerCount = 5;
    int markerIndex = 0;
    final int[] iconOffsetX = {0, 30, -1, 28};
    final int[] iconOffsetY = {0, 0, 11, 11};
    int blinkTimer = 0;
    int[][] areaGrid;
    int menuCursor;
    int menuScroll;
    int menuSize;
    int scoreValue;
    boolean showGrid;
    int targetIndex;
    EffectList[] effectLists;
    int bonusTimer;
    int viewOffsetX;
    int viewOffsetY;
    int viewTimer;
    int flashTimer;
    int flashCount;
    int resultCode;
    int[] panelCounts;
    int panelTimer;
    int panelShown;
    private SurfaceHolder surfaceHolder;

    void handleKey(int i) {
        // Key 8 starts an 80-tick hold delay; any other key cancels it.
        if (i == 8) {
            this.keyHoldDelay = 80;
        } else {
            this.keyHoldDelay = 0;
        }
    }

    /**
     * Returns true once: either when the panel timer runs down, or on button 12 while no timer
     * runs. The panel is hidden in both cases.
     */
    boolean tickPause() {
        boolean z = false;
        if (this.panelTimer > 0) {
            this.panelTimer--;
            if (this.panelTimer <= 0) {
                this.panelShown = 0;
                return true;
            }
        } else if (softButton.isJustPressed(12)) {
            sound.playEffect(22);
            z = true;
            this.panelShown = 0;
        }
        return z;
    }

    void resetInput() {
        this.cursorX = 0;
        this.cursorY = 0;
        this.markerX[1] = 0;
        this.markerX[0] = 0;
        sound.playInternal(4, false, false);
    }

    // Lays out a straight path of tileId steps and stores it as (speed, direction) pairs, ended by -1, -1.
    void buildPath(TrackState unit, int moveCost, int tileId) {
        unit.pathIndex = 0;
        int x = unit.tileX;
        int y = unit.tileY;
        for (int i = 0; i < tileId; i++) {
            if (i > 0) {
                this.pathX[i] = this.pathX[i - 1] + this.hoverDx[moveCost];
                this.pathY[i] = this.pathY[i - 1] + this.hoverDy[moveCost];
            } else {
                this.pathX[i] = this.hoverDx[moveCost] + x;
                this.pathY[i] = this.hoverDy[moveCost] + y;
            }
        }
        unit.pathIndex = 0;
        for (int i2 = 0; i2 < tileId; i2++) {
            if (i2 > 0) {
                x = this.pathX[i2 - 1];
                y = this.pathY[i2 - 1];
            }
            // x, y is the cell the step starts from: the unit's own tile for the first step, the
            // previous path cell after that. The speed comes from the tile-index difference: 1
            // gives 8, 2 gives 12, 0 or more than 2 gives 4. Bit 4 marks a rise in tile index and
            // bit 8 a fall, OR'd onto the direction code.
            if (this.pathX[i2] != x) {
                int cost = Math.abs(MapRenderer.getTileIndex(this.pathX[i2], this.pathY[i2]) - MapRenderer.getTileIndex(x, y));
                if (cost == 1) {
                    unit.pathSteps[unit.pathIndex] = 8;
                } else if (cost == 2) {
                    unit.pathSteps[unit.pathIndex] = 12;
                } else {
                    unit.pathSteps[unit.pathIndex] = 4;
                }
                if (this.pathX[i2] > x) {
                    unit.pathSteps[unit.pathIndex + 1] = 1;
                } else if (this.pathX[i2] < x) {
                    unit.pathSteps[unit.pathIndex + 1] = 2;
                }
                if (cost > 0) {
                    if (MapRenderer.getTileIndex(this.pathX[i2], this.pathY[i2]) - MapRenderer.getTileIndex(x, y) > 0) {
                        int[] iArr = unit.pathSteps;
                        int i3 = unit.pathIndex + 1;
                        iArr[i3] = iArr[i3] | 4;
                    } else {
                        int[] iArr2 = unit.pathSteps;
                        int i4 = unit.pathIndex + 1;
                        iArr2[i4] = iArr2[i4] | 8;
                    }
                }
                unit.pathIndex += 2;
            }
            if (this.pathY[i2] != y) {
                int cost2 = Math.abs(MapRenderer.getTileIndex(this.pathX[i2], this.pathY[i2]) - MapRenderer.getTileIndex(x, y));
                if (cost2 == 1) {
                    unit.pathSteps[unit.pathIndex] = 8;
                } else if (cost2 == 2) {
                    unit.pathSteps[unit.pathIndex] = 12;
                } else {
                    unit.pathSteps[unit.pathIndex] = 4;
                }
                if (this.pathY[i2] < y) {
                    unit.pathSteps[unit.pathIndex + 1] = 0;
                } else if (this.pathY[i2] > y) {
                    unit.pathSteps[unit.pathIndex + 1] = 3;
                }
                if (cost2 > 0) {
                    if (MapRenderer.getTileIndex(this.pathX[i2], this.pathY[i2]) - MapRenderer.getTileIndex(x, y) > 0) {
                        int[] iArr3 = unit.pathSteps;
                        int i5 = unit.pathIndex + 1;
                        iArr3[i5] = iArr3[i5] | 4;
                    } else {
                        int[] iArr4 = unit.pathSteps;
                        int i6 = unit.pathIndex + 1;
                        iArr4[i6] = iArr4[i6] | 8;
                    }
                }
                unit.pathIndex += 2;
            }
        }
        int[] iArr5 = unit.pathSteps;
        int i7 = unit.pathIndex;
        iArr5[i7] = -1;
        iArr5[i7 + 1] = -1;
        // Rewound so the mover reads the pairs from the first one.
        unit.pathIndex = 0;
    }

    /**
     * The larger axis distance wins and ties go to the vertical axis. Example: unit at (5,5),
     * target (3,4) gives 2, since |2| > |1|.
     */
    byte directionTo(TrackState unit, int targetX, int targetY) {
        if (Math.abs(unit.tileX - targetX) > Math.abs(unit.tileY - targetY)) {
            return unit.tileX > targetX ? (byte) 2 : (byte) 1;
        }
        return unit.tileY > targetY ? (byte) 0 : (byte) 3;
    }

    void drawHud() {
        if (this.panelShown != 0) {
            short[] hudIndex = StageData.mapWidths[StageData.mapHeights[this.stageIndex][7]];
            // The 156x156 panel is centred, and so is the image within it. If image 27 is missing
            // the frame and legend are still drawn.
            int x = (Canvas.screenWidth - 156) >> 1;
            int y = (Canvas.screenHeight - 156) >> 1;
            MessageWindow.drawFrame(x, y, 13, 13, 0, 21);
            BitmapHolder image = sprites.loadImage(27);
            if (image != null) {
                int sx = (156 - image.getWidth()) >> 1;
                canvas.drawImage(image, x + sx, y + 14);
                sprites.drawSprite(3, 0, x + 49, y + 12, 0);
                sprites.drawSprite(hudIndex[0], hudIndex[1], x + 78, y + 32, 0);
                canvas.drawImage(image, x + sx, y + 76);
                sprites.drawSprite(3, 1, x + 49, y + 74, 0);
                sprites.drawSprite(hudIndex[2], hudIndex[3], x + 78, y + 94, 0);
            }
            int px = x + 22;
            int py = y + 134;
            int[] colors = {
                canvas.rgb(0, 163, 231),
                canvas.rgb(0, 199, 47),
                canvas.rgb(212, 54, 95)
            };
            // Three legend swatches, 36 pixels apart, each with its count from panelCounts[0..2],
            // so panelCounts needs at least three entries.
            for (int i = 0; i < 3; i++) {
                canvas.fillRect(px, py, 7, 7, colors[i]);
                canvas.drawRect(px, py, 7, 7, canvas.rgb(44, 15, 0));
                drawScore(px + 24, py + 1, this.panelCounts[i], 0, 2);
                sprites.drawSprite(2, 2, px + 24, py + 1, 0);
                px += 36;
            }
        }
    }

    void spawnEntity(int index, int code, int type, int count, int mobType, byte dir) {
        // Only the low five bits of type choose the kind. Other values return without adding
        // anything. count and mobType are taken as the position.
        int level = type & 31;
        FrameInfo e = new FrameInfo();
        Actor actor = new Actor();
        e.actor = actor;
        e.frame = 0;
        switch (level) {
            case 0:
                actor.code = index;
                actor.param = code;
                camera.step(actor);
                // This kind places by anchorX/anchorY and leaves x and y unset.
                e.anchorX = count;
                e.anchorY = mobType;
                e.direction = dir;
                e.velocityX = 0;
                e.velocityY = 0;
                e.targetX = 0;
                e.targetY = 0;
                e.layer = 99;
                e.kind = 1;
                e.timer = 0;
                addEffect(e, -1);
                return;
            case 1:
                int[] step = new int[2];
                actor.code = index;
                actor.param = code;
                camera.runDefault(actor);
                e.x = count;
                e.y = mobType;
                e.direction = dir;
                computeStep(count, mobType, e.targetX, e.targetY, step);
                // computeStep gives 256 on the longer axis, so times 8 this is 8 whole units per
                // tick in the 8.8 scale that fixedX/fixedY use.
                step[0] *= 8;
                step[1] *= 8;
                e.velocityX = step[0];
                e.velocityY = step[1];
                e.fixedX = count << 8;
                e.fixedY = mobType << 8;
                e.layer = 99;
                e.kind = 2;
                e.timer = 0;
                addEffect(e, -1);
                return;
            case 2:
                actor.code = index;
                actor.param = code;
                camera.step(actor);
                e.x = count;
                e.y = mobType;
                e.direction = dir;
                e.velocityX = 0;
                e.velocityY = 0;
                e.targetX = 0;
                e.targetY = 0;
                e.layer = 99;
                e.kind = 1;
                e.timer = 0;
                addEffect(e, -1);
                return;
            case 3:
                e.x = count;
                e.y = mobType;
                e.direction = dir;
                e.velocityX = 0;
                e.velocityY = -8;
                e.targetX = 0;
                e.targetY = (short) mobType;
                e.layer = 99;
                e.kind = 65539;
                e.timer = 0;
                addEffect(e, -1);
                return;
            case 26:
                e.direction = dir;
                e.velocityX = 0;
                e.velocityY = 0;
                e.targetX = 0;
                e.targetY = 0;
                e.layer = 99;
                e.kind = 131091;
                e.timer = 0;
                addEffect(e, -1);
                return;
            default:
                return;
        }
    }

    void updateScene() {
        drawGameFrame();
        // Bit 256 covers the frame just drawn with a filled background.
        if ((this.effectList.count & 256) != 0) {
            canvas.fillBackground(0, 0, this.viewWidth, this.viewHeight, 0);
        }
        if (this.messageState == 10) {
            if ((this.messageType & 15) < 4) {
                messageWindow.draw();
            } else if (dialogue.messageId != 0) {
                int state = dialogue.state;
                if (state == 0) {
                    dialogue.script = dialogue.windows[0].loadMessage(dialogue.messageId);
                    dialogue.textPos = 0;
                    // The first segment goes to speaker 1, the right-hand window at areaWidth -
                    // 48.
                    dialogue.speaker = 1;
                    dialogue.state++;
                } else if (state == 1) {
                    // The script holds the lines of both speakers, split by "%S".
                    int pos = dialogue.script.indexOf("%S", dialogue.textPos);
                    if (pos > 0) {
                        dialogue.segment = dialogue.script.substring(dialogue.textPos, pos);
                        dialogue.textPos = pos + 2;
                    } else {
                        dialogue.segment = dialogue.script.substring(dialogue.textPos, dialogue.script.length());
                        dialogue.textPos = pos;
                    }
                    int speaker = dialogue.speaker;
                    int flags;
                    int x;
                    if (speaker == 0) {
                        flags = 834;
                        x = 0;
                    } else {
                        x = dialogue.areaWidth - 48;
                        flags = 538;
                    }
                    MessageWindow window = dialogue.windows[speaker];
                    // Each window gets setText only the first time. Later segments reuse it and
                    // reset only text, paging and flags.
                    if (window.text == null) {
                        window.setText(dialogue.segment, 0, x, 0, x, 0, dialogue.boxWidth, 48, 0L, flags);
                    } else {
                        window.text = dialogue.segment;
                        window.pageEnd = 0;
                        window.charIndex = 0;
                        window.flags = flags;
                    }
                    // Bits 1 and 2 stay set once a side has spoken, so both windows remain drawn
                    // while the other one talks.
                    if (dialogue.speaker == 0) {
                        dialogue.flags |= 1;
                    } else {
                        dialogue.flags |= 2;
                    }
                    dialogue.state++;
                } else if (state == 2) {
                    MessageWindow window = dialogue.windows[dialogue.speaker];
                    // Both window bits must be set before the dialogue moves on.
                    if ((window.flags & 0x10000000) != 0 && (window.flags & 0x8000000) != 0) {
                        if (dialogue.textPos < 0) {
                            dialogue.state++;
                            dialogue.flags |= 16;
                        } else {
                            dialogue.speaker = (dialogue.speaker + 1) & 1;
                            dialogue.state = 4;
                            dialogue.delay = 5;
                        }
                    }
                } else if (state == 3) {
                    dialogue.script = null;
                    dialogue.segment = null;
                    for (int i = 0; i < 2; i++) {
                        dialogue.windows[i].finish();
                    }
                    dialogue.state = 10;
                } else if (state == 4) {
                    dialogue.delay--;
                    if (dialogue.delay == 0) {
                        dialogue.state = 1;
                    }
                }
                if ((dialogue.flags & 1) != 0) {
                    dialogue.windows[0].draw();
                }
                if ((dialogue.flags & 2) != 0) {
                    dialogue.windows[1].draw();
                }
            }
        } else if (this.messageState == 20) {
            String text = message;
            if (text != null) {
                canvas.drawString(text, (Canvas.screenWidth - canvas.stringWidth(text)) / 2, (Canvas.screenHeight - Canvas.fontHeight) / 2, 16777215, 0);
            }
        }
    }

    // Step toward the target in 8.8 fixed point; the longer axis gets 256.
    void computeStep(int startX, int startY, int targetX, int targetY, int[] deltas) {
        int adx = Math.abs(targetX - startX);
        int ady = Math.abs(targetY - startY);
        int stepX = 256;
        int stepY;
        if (adx == 0) {
            stepY = 256;
        } else {
            stepY = 0;
        }
        int axisStepX;
        if (ady == 0) {
            stepY = 0;
            axisStepX = 256;
        } else {
            axisStepX = 0;
        }
        if (adx > 0 && ady > 0) {
            if (adx > ady) {
                int ratio = (adx << 8) / ady;
                if (ratio > 256) {
                    stepY = (ady << 8) / adx;
                } else {
                    stepX = ratio;
                    stepY = 256;
                }
            } else {
                stepY = (ady << 8) / adx;
                if (stepY > 256) {
                    stepX = (adx << 8) / ady;
                    stepY = 256;
                }
            }
        } else {
            stepX = axisStepX;
        }
        int signedY = targetY < startY ? -stepY : stepY;
        deltas[0] = targetX < startX ? -stepX : stepX;
        deltas[1] = signedY;
    }

    boolean updateMenu() {
        // Message steps: 0 sets up, 10 runs the window(s), 20 shows the plain string, 11 goes on
        // to 12 only when bit 16 of messageType is set. 80 and 100 clear and return true exactly
        // once, then messageState is -1.
        int flags = this.messageFlags | 0x22;
        int state = this.messageState;
        if (state == 0) {
            int type = this.messageType;
            int y;
            // Type 0 sits at the bottom, type 2 is centred in the lower half, and other types sit
            // at the top. Example: with height 320, half is 160 and type 2 gets y = 160 + 32 =
            // 192.
            if (type == 0) {
                y = Canvas.screenHeight - 96;
            } else if (type == 2) {
                int half = Canvas.screenHeight >> 1;
                y = ((half - 96) >> 1) + half;
            } else {
                y = 0;
            }
            if (type < 4) {
                if (type == 1) {
                    message = messageWindow.loadMessage(this.messageId);
                    this.messageState = 20;
                    this.messageDelay = 10;
                    return false;
                }
                MessageWindow window = messageWindow;
                window.choice = -1;
                window.text = null;
                window.text = window.loadMessage(this.messageId);
                window.flags = flags;
                window.fontScale = 1;
                window.lineHeight = Canvas.fontHeight + 1;
                window.width = (short) 240;
                window.height = (short) 96;
                window.paddingX = 20;
                window.paddingY = 8;
                window.indent = 20;
                if ((flags & 0x70) != 0) {
                    window.paddingX = 0;
                }
                window.timerStart = 0L;
                window.timerElapsed = 0L;
                window.posX = 0;
                window.posY = y;
                // Colours and line limits get defaults only when both of a pair are zero, so
                // values set earlier are kept.
                if (window.textColor == 0 && window.shadowColor == 0) {
                    window.textColor = MessageWindow.textColors[0];
                    window.shadowColor = MessageWindow.shadowColors[0];
                }
                if (window.charsPerLine == 0 && window.maxLines == 0) {
                    window.charsPerLine = 20;
                    window.maxLines = 10;
                }
                window.charIndex = 0;
                window.pageEnd = 0;
                Actor anchor = window.anchor;
                anchor.code = 592;
                anchor.param = 0;
                MessageWindow.scripts.run(anchor, null);
                messageWindow.drawState = 1;
                messageWindow.updateState = 1;
            } else {
                dialogue.state = 0;
                dialogue.textPos = 0;
                dialogue.messageId = this.messageId;
                dialogue.flags = 0;
                dialogue.windows[0].windowId = 6;
                dialogue.windows[1].windowId = 7;
            }
            messageWindow.fontScale = 3;
            this.messageState = 10;
        } else if (state == 20) {
            // Ends when the delay runs out or select is pressed, whichever comes first.
            if (!consumeDelay() || isSelectPressed()) {
                this.messageState = 80;
            }
        } else if (state == 80 || state == 100) {
            message = null;
            this.messageState = -1;
            return true;
        } else if (state == 10) {
            if ((this.messageType & 15) < 4) {
                messageWindow.update();
                if ((messageWindow.flags & 0x1000000) != 0) {
                    this.messageState = 80;
                }
            } else {
                if (dialogue.messageId != 0) {
                    dialogue.windows[0].update();
                    dialogue.windows[1].update();
                }
                if ((dialogue.flags & 16) != 0) {
                    this.messageState = 80;
                }
            }
        } else if (state == 11) {
            if ((this.messageType & 16) == 0) {
                this.messageState = 80;
            } else {
                this.messageState = state + 1;
            }
        }
        return false;
    }

    void resetLevel() {
        this.fadeSteps = 10;
        if ((this.stageFlags & 2) != 0) {
            this.musicFadeSteps = 10;
            musicState = 1;
            sound.playInternal(1, true, false);
        } else {
            this.musicFadeSteps = 0;
        }
        this.frameCounter = 20;
        // Units with flag bit 1 get their action and move points refilled only on a fresh start. A
        // restored game keeps the points it was saved with.
        if ((this.stageFlags & 2) != 0 && !this.restored) {
            this.menuCursor = 0;
            this.menuScroll = 0;
            this.menuSize = 4;
            this.menuCursor = 5;
            this.markerX[0] = 0;
            for (int count = 0; count < this.unitCount; count++) {
                if ((this.units[count].flags & 1) != 0) {
                    this.units[count].actionPoints = this.units[count].maxActionPoints;
                    this.units[count].movePoints = this.units[count].maxMovePoints;
                }
            }
        }
        initSpriteLayout();
        turnCount = 0;
    }

    void initPositions() {
        // While cursorLock is positive the markers keep their current places.
        if (this.cursorLock > 0) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            this.markerX[i] = 0;
            this.markerY[i] = 0;
        }
        // focusUnit is kept if already set, else selectedUnit, else hitUnit. One of them must be
        // non-null, or the reads below throw NullPointerException.
        if (focusUnit == null && (focusUnit = selectedUnit) == null) {
            focusUnit = this.hitUnit;
        }
        // Only markers 0 to 3 are placed; 4 and 5 stay at zero, matching markerCount 4.
        for (int i2 = 0; i2 < 4; i2++) {
            this.markerX[i2] = focusUnit.pixelX - 9;
            this.markerY[i2] = focusUnit.pixelY - 44 - 14;
        }
        this.markerIndex = 0;
        this.markerCount = 4;
    }

}
