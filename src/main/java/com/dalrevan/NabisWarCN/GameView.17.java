package com.dalrevan.NabisWarCN;

import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.BitmapHolder;
import engine.InputManager;
import engine.Renderer;
import engine.SoundPlayer;
import java.util.Random;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    static int cameraPixelX;
    static int cameraPixelY;
    static int cameraTileX;
    static int cameraTileY;
    static TrackState talkUnit;
    static SoundPlayer sound = new SoundPlayer();
    static InputManager input = new InputManager();
    static Renderer canvas = new Renderer();
    static SpriteBank sprites = new SpriteBank();
    static StageData gameData = new StageData();
    static ScriptRunner camera = new ScriptRunner();
    static Actor drawParams = new Actor();
    TrackState cursorUnit;
    private GameThread gameThread;
    private TextView statusText;
    private Paint paint;
    TrackState activeUnit;
    int selectedSlot;
    int pendingEvent;
    String scrollText;
    public int runState = 1;
    int tick = 0;
    byte difficulty = 3;
    GameState gameState = new GameState();
    EventScript eventScript = new EventScript();
    Random random = new Random();
    private int frameCounter = 0;
    int turn = 0;
    int talkId = 0;
    int phase = 0;
    int firstSetting = 0;
    int secondSetting = 0;
    boolean loaded = false;
    int viewWidth = Renderer.screenWidth;
    int viewHeight = Renderer.screenHeight;
    boolean firstFrame = true;
    boolean needsRedraw = false;
    TileMap map = new TileMap();
    int unitCount = 0;
    /**
     * unitCount must stay at or below 128.
     */
    TrackState[] units = new TrackState[128];
    SpatialGrid aiPlanner = new SpatialGrid();
    int effectCount = 0;
    int[] effectQueue = new int[50];
    final int[] moveRanges = {7, 7, 7, 7, 7, 12, 12};
    int[] animFrames2 = new int[2];
    boolean victory = false;
    int roundCount = 0;
    int phaseTimer = 0;
    int waitTimer = 0;
    int shakeX = 0;
    int shakeY = 0;
    int[] menuSelection = new int[6];
    int[] menuSize = new int[6];
    int menuDepth = 0;
    int menuTimer = 0;
    int actionMask = 2;
    final int formection_x[] = { 0, 3, 5, 6, 4 };
    int cursorX3 = 0;
    int cursorY3 = 0;
    int[][] tileGrid;
    int systemMenuState;
    int systemMenuIndex;
    int systemMenuCount;
    boolean autoPlay;
    int targetX;
    int targetY;
    int targetRange;
    int[] pathX;
    int[] pathY;
    int[] pathCost;
    int pathLength;
    int shopMode;
    int attackState;
    int cursorY2;
    int dialogMode;
    int direction;
    int energyValue;
    int alertTimer;
    int labelWidth2;
    int scrollText_x;
    int openCount;
    int[][] listBuffer;
    int listIndex;
    int firstVisible;
    int listLimit;
    int unitListState;
    TrackState[] selectedUnits;
    int selectedCount;
    int unitListCursor;
    int unitListScroll;
    int unitListLastPage;
    UnitMenu unitMenu;
    int combatMode;
    int moraleBonus;
    int expGain;
    int[] bonusCounts;
    int[] baseCounts;
    private SurfaceHolder surfaceHolder;

    void drawScreen2() {
        int adX, worldX;
        canvas.fillRect(0, 0, Renderer.screenWidth, Renderer.screenHeight, canvas.makeColor(143, 47, 47));

        BitmapHolder nil = sprites.loadImage(26);
        // One extra tile covers a partial column. For a width of 480 this draws 13 tiles, reaching
        // 520.
        for (int iterator_00 = 0, length_21 = (Renderer.screenWidth / 40) + 1; iterator_00 < length_21; iterator_00++) {
            canvas.drawRegion(nil, 0, 0, 40, 40, iterator_00 * 40, 0, 0);
            canvas.drawRegion(nil, 0, 40, 40, 40, iterator_00 * 40, Renderer.screenHeight -40, 0);
        }

        sprites.drawSprite(1, cursorY2 * 2 + 9, 3, 3, 0);

        nil = sprites.loadImage(99);
        canvas.drawImage(nil, Renderer.screenWidth - 16, 5);
        drawScore(Renderer.screenWidth - 18, 5, aiPlanner.gold, 1, 2);

        // tabX is indexed by dialogMode, so dialogMode must be 0 or 1.
        int[] tabX = {156, Renderer.screenWidth - 36 - 34 -120};
        sprites.drawSprite(2, 49, tabX[0], 36, 0);
        sprites.drawSprite(2, 50, tabX[1], 36, 0);
        sprites.drawSprite(2, 35, tabX[dialogMode], 36, 0);

        // This centres the 192-wide list box. For a width of 480, x is 144.
        worldX = (Renderer.screenWidth - 192) >> 1;
        MessageWindow.drawBox(worldX, 48 + 8, 16, 13, 0);

        // scroll markers
        if(firstVisible > 0) {
            adX = worldX + 192 - 6;
            drawCursor(adX, 68, 0);
        }

        if(firstVisible < listLimit - 1 && openCount > 8) {
            adX = worldX + 192 - 6;
            drawCursor(adX, 196, 1);
        }

        adX = 64;
        RecordData record = new RecordData();
        // Up to eight rows are drawn, 18 px apart from y 64. A record that fails to load leaves an
        // empty row, because adX still advances.
        for (int iterator_1 = firstVisible, length_22 = firstVisible + 8; 
                iterator_1 < length_22 && iterator_1 < openCount; iterator_1++, adX += 18) {
            if (gameData.loadRecord(listBuffer[iterator_1][0], record)) {
                if (dialogMode == 0) {
                    // An entry is greyed when gold is below its price. The tint is set just before
                    // the tinted frame draw.
                    if (aiPlanner.gold >= record.slotC) {
                        sprites.drawSprite(record.valueG, record.valueH, worldX + 16, adX, 0);
                    } else {
                        sprites.setTint(48, 48, 48);
                        sprites.drawSpriteFrame(record.valueG, record.valueH, worldX + 16, adX, 0, 4, 0);
                    }

                    drawScore(worldX + 192 - 16, adX + 3, record.slotC, 2, 2);
                } else {
                    sprites.drawSprite(record.valueG, record.valueH, worldX + 16, adX, 0);
    
                    drawScore(worldX + 192 - 48, adX + 6, 12, 0, 4);
                    drawScore(worldX + 192 - 16, adX + 4, listBuffer[iterator_1][1], 2, 2);
                }

                // The selection arrow is hidden once the quantity dialog opens at attackState 30.
                if (listIndex == iterator_1 && this.attackState < 30) {
                    drawArrow(worldX, adX + 2, 12, 0);
                }
            }
        }

        
        // The text scrolls 2 px left per frame. It restarts at the right edge once fully past the
        // left.
        if ((scrollText_x -= 2) < -labelWidth2) {
            scrollText_x = Renderer.screenWidth;
        }
        canvas.drawText(scrollText, scrollText_x, Renderer.screenHeight - 48, 16777215, 0);

        // quantity dialog
        if (attackState >= 30 && attackState < 40) {
            adX = Renderer.screenWidth - 192 - 12;
            // worldX is reused as a y value. It matches the selected list row, 64 plus 18 per row
            // below firstVisible.
            worldX = 48 + 16 + ((listIndex - firstVisible) * 18);

            canvas.drawRect(adX - 2, worldX - 2, 172, 20, 16711935);
            MessageWindow.drawPanel(adX, worldX + 20, 16, 4, 0, 21);
            int c1 = adX + 20 + 0;
            int r1 = worldX + 20 + 6;
            drawCursor(c1, r1, 0);
            drawCursor(c1, r1 + 24, 1);
            drawScore(c1 + 7, r1 + 10, alertTimer, 0, 2);

            nil = sprites.loadImage(15);
            canvas.drawImage(nil, adX + 36, worldX + 34);

            drawScore(adX + 120, worldX + 36, energyValue, 1, 2);
            sprites.drawSprite(1, 21, adX + 120, worldX + 36, 0);
            
            nil = sprites.loadImage(37);
            canvas.drawImage(nil, adX + 90, worldX + 48);
            nil = sprites.loadImage(38);
            canvas.drawImage(nil, adX + 90 + 30, worldX + 48);
            // The shifts sum to direction * 28. Direction 0 puts the arrow at adX + 74, and 1 puts
            // it at adX + 102.
            drawArrow(adX + 90 - 16 + (direction <<4) + (direction <<3) + (direction <<2), worldX + 49, 12, 0);
        }
    }

    void moveX(TrackState unit, int dx) {
        unit.posX += dx;
    }

    boolean isButtonPressed() {
        return input.isJustPressed(12);
    }

    void drawInfoPanel() {

        int i, j, k;

        // The panel is drawn only while combatMode is 10..99 and a unit is active.
        if (combatMode < 10 || combatMode >= 100 || activeUnit == null) {
            return;
        }

        j = (Renderer.screenWidth - 156) >> 1;
        // moraleBonus shifts the whole panel and the marker below vertically.
        i = ((Renderer.screenHeight - 156) >> 1) + moraleBonus - 16;
        MessageWindow.drawPanel(j, i, 13, 13, 2, 21);
        sprites.drawSprite(3, 2, j + 72, i, 0);
        
        drawParams.id = activeUnit.leftActor.id;
        drawParams.posX = 2;
        camera.run(drawParams, null);

        drawActor(drawParams, j + 36, i + 50, 8, activeUnit.hitPoints);
        BitmapHolder nil = sprites.loadImage(27);
        canvas.drawImage(nil, j + 2, i + 58);
        
        k = activeUnit.unitType;
        sprites.drawSprite(
            StageData.tileFlags[k][0], 
            StageData.tileFlags[k][1], 
            j + 16, i + 55, 0);

        k = i + 28;
        sprites.drawSprite(2, 3, j + 72 + 20, k, 0);
        // Rank - 1 and rank sit on either side of sprite (3,11), the same pattern as base and base
        // plus bonus below.
        drawScore(j + 72 + 18, k + 2, activeUnit.rank - 1, 1, 2);
        sprites.drawSprite(3, 11, j + 72 + 20 + 15, k + 2, 0);
        
        sprites.drawSprite(2, 3, j + 72 + 32 + 30 , k, 0);
        drawScore(j + 72 + 30 + 30, k + 2, activeUnit.rank, 1, 2);
        
        k += 14;
        nil = sprites.loadImage(105);
        canvas.drawMirrored(nil, 1, 12, 11, j + 40 + 24, k);
        // Rows use baseCounts[8] and [9] and the loop uses 0..7, so both arrays need at least 10
        // entries.
        drawScore(j + 102, k + 3, baseCounts[8], 1, 2);
        if(bonusCounts[8] > 0) {
            sprites.drawSprite(3, 11, j + 72 + 20 + 15, k + 2, 0);
            drawScore(j + 72 + 40 + 30 , k + 3, baseCounts[8] + bonusCounts[8], 1, 2);
        }

        k += 14;
        canvas.drawMirrored(nil, 2, 12, 11, j + 40 + 24, k);
        drawScore(j + 72 + 30, k + 3, baseCounts[9], 1, 2);
        if(bonusCounts[9] > 0) {
            sprites.drawSprite(3, 11, j + 72 + 20 + 15, k + 2, 0);
            drawScore(j + 72 + 40 + 30 , k + 3, baseCounts[9] + bonusCounts[9], 1, 2);
        }
        
        // stat label sprites, 0 leaves no row
        int[] ats = {4, 5, 8, 9, 6, 0, 7, 10};

        j += 42;
        k = k + 10 + 10;
        for (i = 0; i < 8; i++, k += 10) {
            if (ats[i] == 0) {
                k -= 10;
                continue;
            }
            sprites.drawSprite(2, ats[i], j, k, 0);
            drawScore(j + 44, k, baseCounts[i], 0, 2);

            if (bonusCounts[i] > 0) {
                sprites.drawSprite(3, 11, j + 44 + 12, k + 2, 0);
                drawScore(j + 44 + 12 + 32, k, baseCounts[i] + bonusCounts[i], 0, 2);
            }
        }

        i = ((Renderer.screenWidth - 11) >> 1);
        k = (Renderer.screenHeight - 156) >> 1;
        drawMarker(i, k + 156 + moraleBonus, 1);

        if (expGain > 0) {
            k = k + moraleBonus - 16 + 156;
            BitmapHolder expa = sprites.loadImage(19);
            i = sprites.spriteWidth(cursorX3, cursorY3) + 11;
            // The bar is 108 wide: a 12 px left cap, seven 12 px middle pieces and a right cap at
            // 96.
            j = (Renderer.screenWidth - 108) / 2;
            canvas.drawClip(expa, 0, 0, 12, 24, j, k);
            for (int n = 1; n < 8; n++) {
                canvas.drawClip(expa, 12, 0, 12, 24, n * 12 + j, k);
            }
            canvas.drawClip(expa, 24, 0, 12, 24, j + 96, k);

            nil = sprites.loadImage(107);
            canvas.drawImage(nil, j + 12, k + 6);

            // i is the label width plus 11, and the label is centred on it.
            sprites.drawSprite(cursorX3, cursorY3, (Renderer.screenWidth + 24 - i) / 2, k + 6, 0);
        }
    }

    void moveY(TrackState unit, int dy) {
        unit.posY += dy;
    }

    boolean isLeftPressed() {
        return input.isRepeat(21, actionMask) || input.isRepeat(11, actionMask);
    }

    boolean updateSystemMenu() {
        switch (systemMenuState) {
            case 5:
                // Both key pairs move this list, so left and right also step the index. The index
                // wraps at both ends.
                if (input.isRepeat(19, actionMask) || input.isRepeat(21, actionMask)) {
                    sound.play(21);
                    if (--systemMenuIndex < 0) {
                        systemMenuIndex = systemMenuCount - 1;
                    }
                }
                if (input.isRepeat(20, actionMask) || input.isRepeat(22, actionMask)) {
                    sound.play(21);
                    if (++systemMenuIndex == systemMenuCount) {
                        systemMenuIndex = 0;
                    }
                }
                if (isButtonPressed()) {
                    sound.play(22);
                    if (systemMenuIndex == 0) {
                        frameCounter = 110;
                        selectedCount = 0;
                        // Only units with flags bit 0 enter the list. selectedUnits needs room for
                        // up to unitCount entries.
                        for (int i = 0; i < unitCount; i++) {
                            if ((units[i].flags & 1) != 0) {
                                selectedUnits[selectedCount] = units[i];
                                applyItem(units[i], units[i].primaryItem);
                                applyItem(units[i], units[i].secondaryItem);
                                selectedCount++;
                            }
                        }
                        unitListCursor = 0;
                        unitListScroll = 0;
                        // This is the start index of the last page of four. For example, 9
                        // selected units give 8.
                        if ((unitListLastPage = selectedCount / 4 * 4) <= 0) {
                            unitListLastPage = 0;
                        }
                        cursorUnit = null;
                        unitMenu.reset();
                        unitListState = 0;
                    } else if (systemMenuIndex == 1) {
                        systemMenuState = 40;
                        menuSelection[0] = 0;
                        menuSize[0] = 2;
                    } else if (systemMenuIndex == 2) {
                        setGameMode(1, false);
                    } else if (systemMenuIndex == 3) {
                        // menuSelection[0] is not reset on entry, so the confirm keeps its last
                        // value from state 40.
                        systemMenuState = 60;
                    }
                }
                break;
            case 30:
                systemMenuState = 5;
                break;
            case 40:
                if (isCancelPressed()) {
                    sound.play(21);
                    systemMenuState = 5;
                }
                if (isUpPressed()) {
                    sound.play(21);
                    menuSelection[0]--;
                    if (menuSelection[0] < 0) {
                        menuSelection[0] = menuSize[0] - 1;
                    }
                }
                if (isDownPressed()) {
                    sound.play(21);
                    menuSelection[0]++;
                    if (menuSelection[0] >= menuSize[0]) {
                        menuSelection[0] = 0;
                    }
                }
                if (isButtonPressed()) {
                    sound.play(22);
                    if (menuSelection[0] == 0) {
                        applySetting(0, firstSetting);
                    } else if (menuSelection[0] == 1) {
                        applySetting(1, secondSetting);
                    }
                }
                break;
            case 60:
                if (isLeftPressed() || isRightPressed()) {
                    sound.play(21);
                    // + binds before &, so this toggles between 0 and 1.
                    menuSelection[0] = menuSelection[0] + 1 & 1;
                }
                if (isButtonPressed()) {
                    sound.play(22);
                    if (menuSelection[0] == 0) {
                        systemMenuState = 80;
                    }
                    if (menuSelection[0] == 1) {
                        systemMenuState = 5;
                    }
                }
                break;
            case 80:
                // The talk starts here, and true is reported only on the next call, from state
                // 100.
                eventScript.startTalk(talkUnit, talkId);
                systemMenuState = 100;
                break;
            case 100:
                return true;
        }
        return false;
    }

    boolean isRightPressed() {
        return input.isRepeat(22, actionMask) || input.isRepeat(13, actionMask);
    }

    void drawArrow(int x, int y, int tail, int args) {
        if((args & 4) != 0) {
            return;
        }

        int[] xs = { 0, 1, 2, 3, 2, 1 };

        int i = 0;
        BitmapHolder nros = sprites.loadImage(25);
        // Flag 8 cancels the bob offset below, so the single arrow stays at x.
        if((args & 8) != 0) {
            i = -xs[animFrames2[0]];
        }

        // Flag 1 draws a pair that moves toward each other while the counter rises.
        if((args & 1) != 0) {
            canvas.drawClip(nros, 0, 0, 12, 11, x + xs[animFrames2[0]], y);
            canvas.drawClip(nros, 12, 0, 12, 11,  x + tail + 5 - xs[animFrames2[0]], y);
        } else {
            canvas.drawClip(nros, 12, 0, 12, 11,  x + i + xs[animFrames2[0]], y + 0);
        }

        // All arrows share one counter that cycles 0..5. Each drawArrow call advances it, so
        // several arrows in one frame animate faster.
        if(animFrames2[0] == 5) {
            animFrames2[0] = 0;
        } else {
            animFrames2[0]++;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    class EventScript {
        int waitTime;
        int choice;
        int choiceCount;
        int portraitId;
        int portraitSide;
        int scrollSteps;
        int scrollDelay;
        int scrollTileX;
        int scrollTileY;
        int delayCounter;
        int scrollDir;
        int mode;
        TrackState speaker = null;
        byte[] talkData = null;
        int lineIndex = 0;
        int charIndex = 0;
        TrackState narrator = new TrackState();
        // tile step per scroll direction
        final int[] dirX = {0, 1, -1, 0};
        final int[] dirY = {-1, 0, 0, 1};
        final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128};
        // event flags, one bit per index
        byte[] eventFlags = new byte[512];

        int setTalkOffset(TrackState unit, int offset) {
            unit.talkOffset = offset;
            unit.talkStep = 0;
            return offset;
        }

        void startTalk(TrackState unit, int id) {
            if (id == 0) {
                return;
            }
            if (talkData == null) {
                talkData = input.loadBytes("talks.dat");
            }
            if (unit != null) {
                speaker = unit;
            } else {
                // With no unit, the single shared narrator takes the talk, so a new narrator talk
                // replaces any earlier one.
                speaker = narrator;
            }
            TrackState target = speaker;
            target.flags |= 0x20000000;
            // The talk file starts with a table of 16-bit offsets, one per talk id at byte id * 2.
            // Id 0 returns early above, so its entry is never read here.
            target.talkOffset = InputManager.readShort(talkData, id * 2);
            speaker.talkStep = 0;
        }

        void startScroll(int dir, int steps, int delay) {
            // Mode is overwritten, not OR-ed, so any pending bit-1 wait is dropped. The first step
            // comes only after the delay.
            mode = 2;
            scrollSteps = steps;
            scrollTileX = cameraTileX;
            scrollTileY = cameraTileY;
            delayCounter = delay;
            scrollDelay = delay;
            scrollDir = dir;
        }

        void clearFlag(int index) {
            // Subtraction binds tighter than &, so this is (255 - mask) & byte. For index 10 that
            // is byte 1 and mask 4, and 251 clears only bit 2 of that byte. The result stays in
            // 0..255 before the cast.
            eventFlags[index >> 3] = (byte) (255 - bitMasks[index & 7] & eventFlags[index >> 3]);
        }

        void setFlag(int index) {
            eventFlags[index >> 3] = (byte) (bitMasks[index & 7] | eventFlags[index >> 3]);
        }

        boolean isFlagSet(int index) {
            return (bitMasks[index & 7] & eventFlags[index >> 3]) != 0;
        }

        TrackState findUnit(short id) {
            for (int i = 0; i < unitCount; i++) {
                // The first unit with a matching id wins, and null is returned when none match.
                if (units[i].id == id) {
                    return units[i];
                }
            }
            return null;
        }

        boolean update() {
            // Bit 1 is checked first and returns in both branches, so the stepping in bit 2 never
            // runs while bit 1 is set.
            if ((mode & 1) != 0) {
                if (isScrolling()) {
                    centerOn(scrollTileX, scrollTileY);
                    return false;
                }
                return true;
            }
            if ((mode & 2) == 0) {
                return false;
            }
            // A delay of 3 waits three calls and steps on the fourth. The counter is reloaded
            // after each step.
            if (delayCounter > 0) {
                delayCounter--;
                return true;
            }
            delayCounter = scrollDelay;
            scrollTileX += dirX[scrollDir];
            scrollTileY += dirY[scrollDir];
            cameraPixelX = scrollTileX * TileMap.tileWidth;
            cameraPixelY = scrollTileY * TileMap.tileHeight;
            TileMap.scrollTo(cameraPixelX, cameraPixelY);
            // The tile position is derived from the pixel position by division after the scroll.
            // scrollTileX keeps its own running count.
            cameraTileX = cameraPixelX / TileMap.tileWidth;
            cameraTileY = cameraPixelY / TileMap.tileHeight;
            centerOn(cameraTileX, cameraTileY);
            // At least one step is always taken, even when steps is 0 or negative. Clearing bit 2
            // ends the scroll and returns false.
            if (--scrollSteps <= 0) {
                mode &= ~2;
                return false;
            }
            return true;
        }
    }
}
