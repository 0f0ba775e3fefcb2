package com.dalrevan.NabisWarCN;

import android.graphics.Paint;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.BitmapHolder;
import app.draw.Canvas;
import app.draw.Engine;
import app.draw.FrameTimer;
import draw.SoundPlayer;
import draw.Sprite;
import java.util.Random;
import settings.ModeSetting;

/**
 * Surface view that owns the game state and steps it once per frame through menuState, playState
 * and their sub-states.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static int screenWidth;
    static int cursorX;
    static int cursorY;
    static TrackState focusUnit;
    static TrackState firstUnit;
    static int turn;
    static ModeSetting modeSetting = new ModeSetting(1);
    /**
     * Twenty-five input ids, 29 to 54 without 43. The title menu uses the first five.
     */
    static final int[] buttonIds = {29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50,
            51, 52, 53, 54};
    static byte[] configData = {1, -1, 3, 0, 0, 0, 0, 0};
    public static boolean fullLevel = false;
    static SoundPlayer soundPlayer = new SoundPlayer();
    static Engine input = new Engine();
    static Canvas mainCanvas = new Canvas();
    static FrameTimer disabledOverlay = new FrameTimer();
    static Graphics imageLoader = new Graphics();
    static MessageWindow textLoader = new MessageWindow();
    public static final int colorPrimary;
    static byte currentTrack;
    static String message;
    static int pageCount;
    static int pageIndex;
    int offsetX;
    int offsetY;
    int tileSize;
    int[][] tileMap;
    int mapWidth;
    int mapHeight;
    private GameThread gameLoop;
    private TextView statusText;
    private Paint paint;
    int dialogMode;
    TrackState currentUnit;
    public int speed = 1;
    int frameCount = 0;
    byte volume = 3;
    Animator fader = new Animator();
    AiPlayer aiPlayer = new AiPlayer();
    Random random = new Random();
    private int playState = 0;
    int stepCounter = 0;
    int controllerId = 0;
    int modeFlags = 0;
    int delayCounter = 0;
    int waitCounter = 0;
    boolean menuShown = false;
    int viewHeight = Canvas.viewHeight;
    int animFrame = 0;
    boolean levelLoaded = false;
    boolean soundEnabled = true;
    boolean inMenu = false;
    Camera camera = new Camera();
    int unitCount = 0;
    /**
     * Holds at most 128 units, and unitCount tracks how many are in use.
     */
    TrackState[] units = new TrackState[128];
    Buffer stageRecord = new Buffer();
    int effectCount = 0;
    /**
     * Holds at most 64 effects.
     */
    FrameInfo[] effects = new FrameInfo[64];
    int stageNumber = 0;
    int waitFrames = 0;
    boolean holding = false;
    int holdTime = 0;
    int[] pathX = new int[50];
    int[] pathY = new int[50];
    final int[] sizeTable = {7, 7, 7, 7, 7, 12, 12};
    final int[] stepTable = {7, 7, 8, 8, 8, 11, 11};
    int[][] tables = new int[7][];
    int[] touchPos = new int[2];
    int touchState = 0;
    boolean scenarioMode = false;
    int subTimer = 0;
    int subState = 0;
    int subStep = 0;
    int stepTimer = 0;
    int[] choice = new int[6];
    int[] choiceCount = new int[6];
    int introState = 0;
    int introNext = 0;
    int introRemaining = 0;
    int introLines = 0;
    int introScroll = 0;
    boolean onTitle = true;
    boolean hasSave = false;
    int menuState = 0;
    int confirmState = 0;
    int startOption = 0;
    int menuSelection = 0;
    int titlePhase = 0;
    Cursor cursorPos = new Cursor();
    int cursorTimer = 0;
    final int[] menuOrder = {0, 3, 5, 6, 4};
    final int[] iconOffsetsX = {0, 30, -1, 28};
    final int[] iconOffsetsY = {0, 0, 11, 11};
    int scrollStep = 8;
    int[][] distanceMap;
    int[][] reachMap;
    int resumeDelay;
    boolean fastForward;
    int[] saveSlots;
    Buffer[] records;
    int menuTop;
    int menuLeft;
    int menuWidth;
    int menuHeight;
    int aboutState;
    int optionsState;
    boolean savedSoundEnabled;
    int savedMode;
    int savedVolume;
    int sliderPos;
    int sliderStep;
    int panelX;
    int panelY;
    private SurfaceHolder surfaceHolder;

    /**
     * Runs one frame. In the menu, every path returns before the play update below is reached.
     */
    public void update() {
        boolean finished = false;
        if (inMenu) {
            int state = menuState;
            if (state == 0) {
                if (input.anyRepeat(5)) {
                    menuState = 20;
                }
            } else if (state != 60 && state != 40) {
                if (state == 50) {
                    if (input.anyRepeat(5)) {
                        int page = ++pageIndex;
                        int pages = pageCount;
                        // Stepping past the last page returns to the menu with the page index back
                        // at 0.
                        if (page >= pages) {
                            pageIndex = pages - 1;
                            pageIndex = 0;
                            menuState = 20;
                        }
                    }
                } else if (state == 20) {
                    this.menuShown = true;
                    if (onTitle) {
                        int phase = titlePhase;
                        boolean activate;
                        if (phase != 0) {
                            if (phase == 20) {
                                // the first press selects a title button, a second press on it confirms
                                boolean pressedAgain = false;
                                for (int button = 0; button < 5; button++) {
                                    if (!input.isJustPressed(buttonIds[button])) {
                                        continue;
                                    }
                                    if (menuSelection == button) {
                                        pressedAgain = true;
                                        break;
                                    }
                                    soundPlayer.playEffect(21);
                                    menuSelection = button;
                                    break;
                                }
                                if (pressedAgain) {
                                    titlePhase = 80;
                                }
                                activate = false;
                            } else if (phase != 80) {
                                activate = phase == 100;
                            } else {
                                // After the repeat press, activation waits until bit 0 of the
                                // cursor state is set. The action then runs on a later frame, once
                                // titlePhase is 100.
                                if ((cursorPos.state & 1) != 0) {
                                    titlePhase = 100;
                                }
                                activate = false;
                            }
                        } else {
                            // On the first frame the phase only advances, so no press is read that
                            // frame.
                            titlePhase = 20;
                            activate = false;
                        }
                        // True only in phase 100, so each title entry acts once the selection has
                        // been confirmed and the cursor bit seen.
                        if (activate) {
                            int selection = menuSelection;
                            if (selection == 0) {
                                soundPlayer.playEffect(22);
                                closeMenu(1);
                                menuState = 21;
                                startOption = 0;
                                Sprite button = new Sprite();
                                // Earlier buttons are cleared before this screen's buttons are
                                // registered.
                                input.clearButtons(0);
                                button.reset();
                                // Only the sign bit is set; every other flag bit starts clear.
                                button.flags = Integer.MIN_VALUE;
                                button.id = 29;
                                // The touch box starts 10 px left of and above the centre. With
                                // origin 0 that gives x 410..480 and y 0..60.
                                int centerX = Canvas.originX + 420;
                                button.x = centerX - 10;
                                int centerY = Canvas.originY + 10;
                                button.y = centerY - 10;
                                button.width = 70;
                                button.height = 60;
                                button.imageId = 120;
                                button.frame = 60;
                                button.centerX = centerX;
                                button.centerY = centerY;
                                input.addButton(button);
                                this.introState = 0;
                                // A new game starts with all four stage record flags cleared.
                                for (int slot = 0; slot < 4; slot++) {
                                    stageRecord.flags[slot] = 0;
                                }
                                mainCanvas.applyMode(20, false);
                            } else if (selection == 1) {
                                saveSlots[0] = findSlot(0, 1);
                                if (hasSave) {
                                    closeMenu(1);
                                    soundPlayer.playEffect(22);
                                    menuState = 48;
                                    confirmState = 49;
                                    this.dialogMode = 1;
                                    this.choice[0] = 1;
                                    closeDialog();
                                } else {
                                    soundPlayer.playEffect(21);
                                    initSprites();
                                }
                            } else if (selection == 2) {
                                soundPlayer.playEffect(22);
                                closeMenu(1);
                                menuState = 21;
                                startOption = 4;
                            } else if (selection == 3) {
                                // options screen: remember the current settings so that cancel can restore them
                                soundPlayer.playEffect(22);
                                this.optionsState = 0;
                                savedSoundEnabled = soundEnabled;
                                this.savedMode = ModeSetting.mode;
                                this.savedVolume = NabisWar.audioManager.getStreamVolume(3);
                                int maxVolume = NabisWar.audioManager.getStreamMaxVolume(3);
                                // Integer division, so the track may not reach 166. With a maximum
                                // of 15 the step is 11 and full volume maps to 165, which is why
                                // the maximum is clamped to 166 below.
                                int step = sliderStep = 166 / maxVolume;
                                int currentVolume = this.savedVolume;
                                // At or above the maximum the knob is pinned to the track end.
                                // Below it, the position is volume times step.
                                if (currentVolume >= maxVolume) {
                                    sliderPos = 166;
                                } else {
                                    sliderPos = currentVolume * step;
                                }
                                BitmapHolder panel = imageLoader.getImage(55);
                                // Centres the panel image in the view. The buttons below are
                                // placed relative to this corner.
                                panelX = (Canvas.viewWidth - panel.getWidth()) / 2;
                                panelY = (Canvas.viewHeight - panel.getHeight()) / 2;
                                Sprite button = new Sprite();
                                input.clearButtons(0);
                                int left = panelX;
                                int top = panelY;
                                button.reset();
                                button.flags = Integer.MIN_VALUE;
                                button.id = 29;
                                int okX = left + 28;
                                button.x = okX - 20;
                                int okY = top + 260;
                                // Kept so the cancel button shares the OK button's row.
                                int buttonY = button.y = okY - 15;
                                button.width = 100;
                                button.height = 60;
                                button.imageId = 120;
                                button.frame = 40;
                                button.centerX = okX;
                                button.centerY = okY;
                                input.addButton(button);
                                button.reset();
                                button.flags = Integer.MIN_VALUE;
                                button.id = 30;
                                int cancelX = androidx.appcompat.widget.c_2.a(left, 272, -43, -28);
                                button.x = cancelX - 20;
                                button.y = buttonY;
                                button.width = 100;
                                button.height = 60;
                                button.imageId = 120;
                                button.frame = 42;
                                button.centerX = cancelX;
                                button.centerY = okY;
                                input.addButton(button);
                                button.reset();
                                button.flags = Integer.MIN_VALUE;
                                button.id = 31;
                                // The sound on and off buttons have no image and sit side by side
                                // on one row.
                                button.x = left + 45;
                                int toggleY = button.y = top + 96 - 10;
                                button.width = 110;
                                button.height = 60;
                                input.addButton(button);
                                button.reset();
                                button.flags = Integer.MIN_VALUE;
                                button.id = 32;
                                button.x = left + 160;
                                button.y = toggleY;
                                button.width = 110;
                                button.height = 60;
                                input.addButton(button);
                                button.reset();
                                button.flags = Integer.MIN_VALUE;
                                button.id = 33;
                                // The knob centre is the track start (panel left + 48) plus the
                                // slider position. The drag handler uses the same 48 and 191
                                // offsets.
                                int knobX = left + 48 + sliderPos;
                                button.x = knobX - 30;
                                int knobY = top + 191;
                                button.y = knobY - 30;
                                button.width = 60;
                                button.height = 60;
                                button.imageId = 120;
                                button.frame = 52;
                                button.centerX = knobX;
                                button.centerY = knobY;
                                input.addButton(button);
                                menuState = 160;
                            } else if (selection == 4) {
                                soundPlayer.playEffect(22);
                                Sprite button = new Sprite();
                                input.clearButtons(0);
                                button.reset();
                                button.flags = Integer.MIN_VALUE;
                                button.id = 30;
                                int closeX = Canvas.originX + 348;
                                button.x = closeX - 20;
                                int closeY = Canvas.originY + Canvas.viewHeight - 80;
                                button.y = closeY - 20;
                                button.width = 150;
                                button.height = 100;
                                button.imageId = 120;
                                button.frame = 38;
                                button.centerX = closeX;
                                button.centerY = closeY;
                                input.addButton(button);
                                this.aboutState = 0;
                                menuState = 170;
                            }
                        }
                    } else {
                        // Bit 1 of modeFlags selects the five-entry menu. Otherwise the six-entry
                        // menu below is used, so the same selection index means different actions.
                        moveCursor(1);
                        if (confirmPressed()) {
                            soundPlayer.playEffect(22);
                            if ((modeFlags & 2) != 0) {
                                switch (menuSelection) {
                                    case 0:
                                        setGameMode(8, false);
                                        resumeDelay = 30;
                                        break;
                                    case 1:
                                        resetEffects();
                                        resetUnits();
                                        // Restart resets effects and units before the phase is
                                        // set. Case 2 sets the phase without that reset.
                                        setPhase(1, true, playState);
                                        setGameMode(8, false);
                                        playState = 300;
                                        break;
                                    case 2:
                                        setPhase(1, false, playState);
                                        setGameMode(8, false);
                                        playState = 300;
                                        break;
                                    case 3:
                                        // Turning sound back on restarts the current track from
                                        // the player.
                                        if (soundEnabled) {
                                            soundEnabled = false;
                                            soundPlayer.stopAll();
                                            soundPlayer.setEnabled(false);
                                        } else {
                                            soundEnabled = true;
                                            soundPlayer.setEnabled(true);
                                            soundPlayer.playInternal(currentTrack, true, false);
                                        }
                                        break;
                                    case 4:
                                        menuState = 40;
                                        confirmState = 43;
                                        this.choice[0] = 1;
                                        break;
                                }
                            } else {
                                switch (menuSelection) {
                                    case 0:
                                        menuState = 110;
                                        break;
                                    case 1:
                                        menuState = 40;
                                        confirmState = 42;
                                        this.choice[0] = 1;
                                        break;
                                    case 2:
                                        menuState = 45;
                                        confirmState = 46;
                                        this.choice[0] = 1;
                                        this.dialogMode = 1;
                                        saveSlots[0] = findSlot(0, 1);
                                        break;
                                    case 3:
                                        if (soundEnabled) {
                                            soundEnabled = false;
                                            soundPlayer.stopAll();
                                            soundPlayer.setEnabled(false);
                                        } else {
                                            soundEnabled = true;
                                            soundPlayer.setEnabled(true);
                                            soundPlayer.playInternal(currentTrack, true, false);
                                        }
                                        break;
                                    case 4:
                                        // States 30 and 31 then show the summary until
                                        // updateSummary reports it is done.
                                        countUnits(0);
                                        menuState = 30;
                                        break;
                                    case 5:
                                        menuState = 40;
                                        confirmState = 43;
                                        this.choice[0] = 1;
                                        break;
                                }
                            }
                        }
                    }
                }
            }
            // This second dispatch reads menuState after the first block may have changed it, so a
            // newly entered state runs its first step in the same frame. For example, entering 30
            // moves straight on to 31, and entering 160 moves optionsState from 0 to 20.
            int current = menuState;
            if (current == 30) {
                menuState = 31;
            } else if (current == 31) {
                if (updateSummary()) {
                    menuState = 20;
                }
            } else {
                switch (current) {
                    case 45:
                    case 48:
                        // While the file dialog reports true, the frame ends here. Otherwise
                        // control falls through to the yes/no handling.
                        if (updateFileDialog()) {
                            return;
                        }
                        break;
                    // State 41 only runs the shared yes/no dialog below.
                    case 41:
                        break;
                    case 46:
                        if (records.length > 0) {
                            // save layout: total length, stage, record, AI state, cursor, then every unit
                            byte[] data = new byte[16384];
                            Engine.initSaveFile("save_63temp0");
                            // Placeholder for the total length, overwritten once the end offset is
                            // known.
                            Engine.writeInt(0, data, 0);
                            Engine.writeInt(stageNumber, data, 4);
                            Engine.writeInt(stageRecord.level, data, 8);
                            int offset = 12;
                            for (int i = 0; i < 4; i++) {
                                data[offset] = stageRecord.flags[i];
                                offset++;
                            }
                            for (int i = 0; i < 99; i++) {
                                Engine.writeInt(stageRecord.history[i][0], data, offset);
                                offset += 4;
                                Engine.writeInt(stageRecord.history[i][1], data, offset);
                                offset += 4;
                            }
                            for (int i = 0; i < 512; i++) {
                                data[offset] = aiPlayer.visibility[i];
                                offset++;
                            }
                            Engine.writeInt(stageRecord.score, data, offset);
                            offset += 4;
                            Engine.writeInt(aiPlayer.turnCount, data, offset);
                            offset += 4;
                            Engine.writeInt(turn, data, offset);
                            offset += 4;
                            Engine.writeInt(cursorX, data, offset);
                            offset += 4;
                            Engine.writeInt(cursorY, data, offset);
                            offset += 4;
                            Engine.writeInt(unitCount, data, offset);
                            offset += 4;
                            // Each non-null unit writes 53 ints (212 bytes) in this fixed order. A
                            // null slot writes nothing, so the reader must follow the same order
                            // and field count.
                            for (int i = 0; i < unitCount; i++) {
                                TrackState unit = units[i];
                                if (unit != null) {
                                    Engine.writeInt(unit.kind, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.team, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.level, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.action.type, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.flags, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.statusFlags, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.tileX, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.tileY, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.hp, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.maxHp, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.attack, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.defense, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.move, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.range, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.exp, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.rank, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.ammo, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.maxAmmo, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.fuel, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.maxFuel, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.direction, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.frame, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.targetX, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.targetY, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.pathLength, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.pathStep, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.timer, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.cooldown, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.morale, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.cargoCount, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.cargoId, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.group, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.orderType, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.orderTarget, data, offset);
                                    offset += 4;
                                    for (int k = 0; k < 8; k++) {
                                        Engine.writeInt(unit.bonuses[k], data, offset);
                                        offset += 4;
                                    }
                                    for (int k = 0; k < 7; k++) {
                                        Engine.writeInt(unit.counters[k], data, offset);
                                        offset += 4;
                                    }
                                    Engine.writeInt(unit.spawnTurn, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.kills, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.homeX, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.homeY, data, offset);
                                    offset += 4;
                                }
                            }
                            Engine.writeInt(aiPlayer.targetX, data, offset);
                            offset += 4;
                            Engine.writeInt(aiPlayer.targetY, data, offset);
                            offset += 4;
                            Engine.writeInt(aiPlayer.mode, data, offset);
                            offset += 4;
                            Engine.writeInt(aiPlayer.phase, data, offset);
                            offset += 4;
                            Engine.writeInt(aiPlayer.timer, data, offset);
                            offset += 4;
                            // The file is written only if the end offset stays under the
                            // 16384-byte buffer. With 1344 fixed bytes, 212 per unit and 20
                            // trailing bytes, that holds for up to 70 units: 1344 + 70*212 + 20 =
                            // 16204.
                            if (offset < 16384) {
                                // Patches the length placeholder written at offset 0 with the
                                // final size, so a reader knows where the data ends.
                                Engine.writeInt(offset, data, 0);
                                Engine.writeFile(data, offset);
                            }
                        }
                        menuState = 20;
                        return;
                    case 110:
                        setGameMode(8, false);
                        return;
                    case 160: {
                        int options = this.optionsState;
                        if (options == 0) {
                            this.optionsState = 20;
                        } else if (options == 20) {
                            if (input.isJustPressed(29)) {
                                soundPlayer.playEffect(22);
                                // Byte 0 of the config holds the sound flag and byte 4 the volume,
                                // written whole to "cfg".
                                int length = configData.length;
                                Engine.initSaveFile("cfg");
                                if (soundEnabled) {
                                    configData[0] = 1;
                                } else {
                                    configData[0] = 0;
                                }
                                configData[4] = this.volume;
                                Log.d("save v:", androidx.appcompat.app.j_2.a("vol:").append(configData[4]).toString());
                                byte[] config = configData;
                                Engine.writeFile(config, config.length);
                                if (ModeSetting.mode == 0) {
                                    mainCanvas.applyMode(16, true);
                                } else {
                                    mainCanvas.applyMode(20, false);
                                }
                                // States 90 and 95 each take one frame before 100 closes the
                                // screen, so OK and cancel both leave two frames later.
                                this.optionsState = 90;
                            } else if (input.isJustPressed(30)) {
                                soundPlayer.playEffect(21);
                                this.optionsState = 80;
                            } else {
                                if (input.isJustPressed(31)) {
                                    soundPlayer.playEffect(21);
                                    soundEnabled = true;
                                    soundPlayer.setEnabled(true);
                                    if (onTitle) {
                                        soundPlayer.playInternal(0, true, false);
                                    } else {
                                        soundPlayer.playInternal(1, true, false);
                                    }
                                } else if (input.isJustPressed(32)) {
                                    soundPlayer.playEffect(21);
                                    soundEnabled = false;
                                    soundPlayer.stopAll();
                                    soundPlayer.setEnabled(false);
                                }
                                if (input.isDown(33)) {
                                    // dragging the volume slider
                                    int sliderLeft = panelX + 48;
                                    int sliderTop = panelY + 191 - 30;
                                    Engine engine = input;
                                    int pointerX = engine.pointerX;
                                    int pointerY = engine.pointerY;
                                    // Drags count only inside the 166x60 strip the knob was laid
                                    // out on, so the geometry here must match the knob button
                                    // built for the options screen. Position 0..165 divided by the
                                    // step gives the volume, e.g. 165 / 11 = 15.
                                    if (pointerX >= sliderLeft && pointerY >= sliderTop && pointerX < sliderLeft + 166
                                            && pointerY < sliderTop + 60) {
                                        int position = pointerX - sliderLeft;
                                        sliderPos = position;
                                        Sprite knob = null;
                                        // The knob is the fifth button added to the options screen
                                        // (id 33), so it sits at index 4.
                                        if (4 < engine.buttonCount) {
                                            knob = engine.buttons[4];
                                        }
                                        int knobX = sliderLeft + position;
                                        knob.x = knobX - 30;
                                        knob.centerX = knobX;
                                        byte level = this.volume = (byte) (position / sliderStep);
                                        NabisWar.audioManager.setStreamVolume(3, level, 0);
                                    }
                                }
                            }
                        } else if (options == 80) {
                            // cancel: restore the settings remembered when the screen opened
                            if (!(soundEnabled = savedSoundEnabled)) {
                                soundPlayer.stopAll();
                                soundPlayer.setEnabled(false);
                            } else {
                                soundPlayer.setEnabled(true);
                                if (onTitle) {
                                    soundPlayer.playInternal(0, true, false);
                                } else {
                                    soundPlayer.playInternal(1, true, false);
                                }
                            }
                            // Mode and stream volume revert to what they were when the options
                            // screen opened.
                            ModeSetting.mode = this.savedMode;
                            byte level = this.volume = (byte) this.savedVolume;
                            NabisWar.audioManager.setStreamVolume(3, level, 0);
                            this.optionsState = 95;
                        } else if (options == 90) {
                            this.optionsState = 100;
                        } else if (options == 95) {
                            this.optionsState = 100;
                        } else if (options == 100) {
                            finished = true;
                        }
                        if (finished) {
                            // The title sprites are rebuilt before returning to the menu.
                            initSprites();
                            menuState = 20;
                        }
                        return;
                    }
                    case 170: {
                        int about = this.aboutState;
                        if (about == 0) {
                            this.aboutState = 20;
                        } else if (about == 20) {
                            if (input.isJustPressed(30)) {
                                soundPlayer.playEffect(21);
                                this.aboutState = 80;
                            }
                        } else if (about == 80) {
                            this.aboutState = 100;
                        } else if (about == 100) {
                            finished = true;
                        }
                        if (finished) {
                            initSprites();
                            menuState = 20;
                        }
                        return;
                    }
                    case 60: {
                        int intro = this.introState;
                        if (intro == 0) {
                            // A negative value plays the scrolling intro text first. Otherwise
                            // that level is loaded straight away.
                            if (StageData.frameData[17] < 0) {
                                this.introState = 1;
                                FrameTimer.ticks = 0;
                                message = textLoader.loadMessage(1);
                            } else {
                                setGameMode(8, false);
                                fader.init(12);
                                scenarioMode = true;
                                // levelLoaded is false for the duration of the load and true only
                                // afterwards.
                                levelLoaded = false;
                                loadLevel(StageData.frameData[17]);
                                levelLoaded = true;
                                updateUnits();
                                playState = 20;
                            }
                        } else if (intro == 1) {
                            this.introState = 2;
                            introNext = 2;
                            // Line count for wrapping at the screen width minus a 10 px margin on
                            // each side.
                            introLines = mainCanvas.countLines(message, screenWidth - 20);
                            introRemaining = 1;
                            introScroll = 0;
                            Canvas.effectType = 3;
                            Canvas.effectColor = colorPrimary;
                            soundPlayer.playInternal(0, true, false);
                            fader.init(12);
                        } else if (intro == 2) {
                            if (fader.update()) {
                                this.introState = 20;
                            }
                        } else if (intro == 20) {
                            if (input.isJustPressed(29)) {
                                soundPlayer.playEffect(21);
                                this.introState = 80;
                                introNext = 100;
                            } else {
                                // The text scrolls up 2 px per frame.
                                introScroll -= 2;
                                // introNext counts frames up to 20. After 15 frames, the end check
                                // and confirm can leave the intro.
                                if (introNext < 20) {
                                    introNext++;
                                }
                                if (introNext > 15) {
                                    if (introRemaining <= 0) {
                                        this.introState = 80;
                                        introNext = 100;
                                        FrameTimer.ticks = 0;
                                    }
                                    if (confirmPressed()) {
                                        this.introState = 80;
                                        introNext = 100;
                                    }
                                }
                            }
                        } else if (intro == 100) {
                            // Waits more than one tick after the fade before leaving the title.
                            if (FrameTimer.ticks > 1) {
                                onTitle = false;
                                message = null;
                                soundPlayer.stopAll();
                                finished = true;
                            }
                        } else if (intro == 80) {
                            // Starts the fade out and a 1000 interval hold. State 81 waits for
                            // both to finish, then jumps to introNext.
                            fader.init(13);
                            this.introState++;
                            disabledOverlay.setInterval(1000);
                        } else if (intro == 81 && !disabledOverlay.isHeld() && fader.update()) {
                            this.introState = introNext;
                            FrameTimer.ticks = 0;
                        }
                        if (finished) {
                            menuState = 61;
                        }
                        return;
                    }
                    case 61:
                        levelLoaded = false;
                        menuState = 85;
                        return;
                    case 80:
                        fader.init(13);
                        menuState = 81;
                        return;
                    case 81:
                        if (fader.update()) {
                            menuState = 60;
                        }
                        return;
                    case 40:
                        menuState = 41;
                        return;
                    case 42: {
                        // focus the first free unit of the side to move and mark the side's units
                        for (int i = 0; i < unitCount; i++) {
                            TrackState[] all = units;
                            if ((all[i].flags & 0x38) != 0 || (all[i].statusFlags & 0x20) != 0
                                    || !isOnSide(all[i], turn & 1)) {
                                continue;
                            }
                            if (firstUnit == null) {
                                firstUnit = units[i];
                            }
                            if (focusUnit == null) {
                                focusUnit = units[i];
                            }
                            break;
                        }
                        // This marking pass ignores status bit 5, so it covers more units than the
                        // focus search.
                        int side = turn & 1;
                        for (int i = 0; i < unitCount; i++) {
                            TrackState[] all = units;
                            if ((all[i].flags & 0x38) == 0 && isOnSide(all[i], side)) {
                                units[i].flags |= 0x1000000;
                            }
                        }
                        if (focusUnit == null) {
                            focusUnit = firstUnit;
                        }
                        TrackState focus = focusUnit;
                        // The cursor moves to the focused unit and the view scrolls to it.
                        scrollTo(cursorX = focus.tileX, cursorY = focus.tileY);
                        aiPlayer.assignTarget(focusUnit, controllerId);
                        subState = 85;
                        setGameMode(8, false);
                        return;
                    }
                    case 43:
                        setGameMode(1, true);
                        playState = 10;
                        return;
                    case 83:
                        fader.init(13);
                        menuState = 84;
                        return;
                    case 84:
                        if (fader.update()) {
                            levelLoaded = false;
                            menuState = 85;
                        }
                        return;
                    case 85:
                        // The level loads again every frame until levelLoaded is set. Only then
                        // does the mode change.
                        loadLevel(StageData.frameData[15]);
                        if (levelLoaded) {
                            setGameMode(8, false);
                        }
                        return;
                    default:
                        return;
                }
                // yes/no dialog: left/right toggles the choice, confirm applies it
                if (leftPressed() || rightPressed()) {
                    soundPlayer.playEffect(21);
                    int[] choice = this.choice;
                    // Toggles the choice between 0 and 1.
                    choice[0] = choice[0] + 1 & 1;
                }
                if (confirmPressed()) {
                    // Choice 0 proceeds to the stored confirmState. Choice 1 backs out to the
                    // menu.
                    if (this.choice[0] == 0) {
                        closeDialog();
                        soundPlayer.playEffect(22);
                        menuState = confirmState;
                    }
                    if (this.choice[0] == 1) {
                        soundPlayer.playEffect(21);
                        // Backing out rebuilds the title sprites on the title screen. Otherwise it
                        // only closes the dialog.
                        if (onTitle) {
                            initSprites();
                        } else {
                            closeDialog();
                        }
                        menuState = 20;
                    }
                }
            }
            return;
        }
        // No play update runs while fullLevel is set.
        if (fullLevel) {
            return;
        }
        int mode = playState;
        if (mode == 0) {
            return;
        }
        // The sound plays on every press of button 54. The mode changes only when subState is 10
        // and subStep is 30.
        if (mode == 20 && input.isJustPressed(54)) {
            soundPlayer.playEffect(23);
            if (subState == 10 && subStep == 30) {
                setGameMode(1, false);
            }
        }
    }
}
