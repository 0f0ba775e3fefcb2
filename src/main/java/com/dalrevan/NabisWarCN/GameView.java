package com.dalrevan.NabisWarCN;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import app.draw.BitmapHolder;
import app.draw.Canvas;
import app.draw.Engine;
import app.draw.FrameTimer;
import app.draw.SoundPlayer;
import java.lang.reflect.Array;
import java.util.Random;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static Context appContext;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Move costs per cell; every tile starts at 10.
     */
    static int[][] costGrid;
    /**
     * Flood-fill values per cell: 990 minus the move cost from the start cell, -1 where unreached.
     */
    static int[][] distanceGrid;
    /**
     * Reach distances written by markReachable from distanceGrid, -1 beyond the range. Cleared
     * by clearMarks(true) after every finished or cancelled move.
     */
    static int[][] costMap;
    static int[][] rangeMap;
    public static Thread gameThread;
    static byte[] mapData;
    static int cursorScreenX;
    static int cursorScreenY;
    static int cameraX;
    static int cameraY;
    static int cursorX;
    static int cursorY;
    /**
     * lastCursorX and lastCursorY hold the cursor position from the previous check; followCursor
     * compares against them to tell the direction of movement.
     */
    static int lastCursorX;
    static int lastCursorY;
    static int cursorFlags;
    /**
     * The cell the active unit started its move from. The undo in state 41 puts the unit back
     * there. Between phases 26 and 31 originX and originY hold the target cell instead.
     */
    static int originX;
    static int originY;
    /**
     * The unit under focus. Several states fall back to activeUnit when this is null.
     */
    static TrackState selectedUnit;
    /**
     * The unit whose move is in progress. Set in subState 42 and cleared on cancel.
     */
    static TrackState actingUnit; //現在行動中のユニット
    public static int frameCount;
    /**
     * The low bit is the side to move. Parity decides the music and when timers tick.
     */
    static int turnCount;
    public static String contentUrl = "http://games.example/?game_content_id=86008&op=0";
    static byte[] aiData;
    /**
     * Twenty-five input ids, 29 to 54 without 43. The title menu uses the first five.
     */
    static final int[] buttonIds = {29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54};
    static byte[] configData = new byte[]{1, -1, 3, 0, 0, 0, 0, 0};
    public static boolean isSoundEnabled = false;
    public static boolean inGame = false;
    public static boolean paused = false;
    public static boolean paused2 = false;
    static SoundPlayer soundPlayer = new SoundPlayer();
    static Engine engine = new Engine();
	// canvas
    static Canvas canvas = new Canvas();
    static FrameTimer frameTimer = new FrameTimer();
    static SpriteSheet sprites = new SpriteSheet();
    static GameData gameData = new GameData();
    static ScriptRunner scriptRunner = new ScriptRunner();
    static Actor sharedActor = new Actor();
		/**
		 * 20 entries, matching the 20 units written to each save record.
		 */
    static TrackState[] unitRecords = new TrackState[20];
    static MessageWindow messageWindow = new MessageWindow();
    static Section dialog = new Section();
    static byte currentTrack;
    static String message;
    public static final int colorPrimary = 0x000000;
    public static final int colorAccent = 0xFFFFFF;
    public static final int colorSecondary = 0x000000;
    /**
     * This is the menu choice for phase 21: -1 waits for input, below -1 leaves, and 0 or more is
     * the record id.
     */
    static int listChoice = 0;
    /**
     * This is true between phases 35 and 40.
     */
    static boolean isLoaded = false;
    static boolean applyToGroup = false;
    /**
     * Value stack for script command 81. There is room for ten values, so stackSize must be below
     * 10 before each push.
     */
    static int[] stack = new int[10];
    static int stackSize = 0;
    public static long lastCheckTime;
    static int launchMode;
    static int pageCount;
    static int pageIndex;
    static int introStep;
    static boolean levelLoadedFlag;
    static BitmapBank bitmapBank = new BitmapBank();
    static int[][] factionBonus;
    String mapName;
    int pathCost;
    int targetX;
    int targetY;
    int[][] tileFlags;
    String[] labels;
    int autoMode;
    TrackState targetUnit;
    private AdManager adManager;
    private TextView statusText;
    private Paint paint; //画笔
    int pendingDelay;
    /**
     * Set while a computer unit is handled. It decides whether states with no unit return to
     * subState 20 or 30.
     */
    TrackState activeUnit;
    int attackState;
    String itemDescription;
    int scrollPosX;
    int scrollPosY;
    int scrollTargetX;
    int scrollTargetY;
    int scrollVelX;
    int scrollVelY;
    int dirIndex;
    public int gameState = 1;
    int requestState = 0;
    byte volume = 3;
    Animator transition = new Animator();
    Mover mover = new Mover();
    Random random = new Random();
    int scene = 0;
    int stageTalkId = 0;
    int talkId = 0;
    int options = 0;
    int winCondition = 0;
    int loseCondition = 0;
    boolean menuItemsShown = false;
    /**
     * Copied when the view is built and refreshed once the canvas is initialised; later changes
     * to Canvas.width do not reach it.
     */
    int viewWidth = Canvas.width; //画面幅
    int viewHeight = Canvas.height; //画面高
    /** 加载进度计数 */
    int loadProgress = 0;
    /** 地图资源是否已加载 */
    boolean mapLoaded = false;
    boolean soundOn = true;
    boolean menuShown = false;
    int unitCount = 0;
    /**
     * 地图上的单位，按图层中的编号（从1开始）索引
     * Unit slots. The map stores a unit as its slot index plus one, so 0 means an empty tile, and
     * only the first unitCount slots are in use. Slots 0 to unitCount-1 are read without null
     * checks, so all of them must be filled. Capacity is 128, so unitCount must stay at or below
     * 128.
     */
    TrackState[] units = new TrackState[128];
    Buffer inventory = new Buffer();
    int projectileCount = 0;
    /**
     * Holds at most 64 effects. Entries are indexed by a unit's slot. Phases 61 and 65 wait on
     * them for projectiles. Free slots are null. advanceState walks all 64.
     */
    Projectile[] effects = new Projectile[64];
    /** 当前关卡 */
    int stage = 0;
    int previousStageId = 0;
    boolean pathFound = false;
    int pathLength = 0;
    int[] pathX = new int[50];
    int[] pathY = new int[50];
    final int[] digitWidths = {7, 7, 7, 7, 7, 12, 12};
    final int[] digitHeights = {7, 7, 8, 8, 8, 11, 11};
    int[][] digitCache = new int[7][];
    int[] arrowFrames = new int[2];
    int loadStep = 0;
    boolean restored = false;
    int bannerState = 0;
    int bannerIndex = 0;
    /**
     * subState is the turn step while state is 10, but the return state while state is 110.
     */
    int state = 0;
    int subState = 0;
    int nextSubState = 0;
    int[] bannerWidths = {99, 103, 59, 60, 0};
    int frameDelay = 4;
    /**
     * Paired with diagonalDy by index: (-1,-1), (1,-1), (-1,1), (1,1).
     */
    final int[] diagonalDx = {-1, 1, -1, 1};
    final int[] diagonalDy = {-1, -1, 1, 1};
    /**
     * Direction index to tile step, paired with dirDy: direction i is (dirDx[i], dirDy[i]), so 0
     * is (0,-1), 1 is (+1,0), 2 is (-1,0) and 3 is (0,+1), and index 3 - i is always the reverse
     * of i. directionTo returns the same codes, and buildPath writes them as the direction half of
     * each pair. Script commands that take a direction byte index these arrays, so the byte must
     * be 0 to 3.
     */
    // step offsets for the four directions
    final int[] dirDx = {0, 1, -1, 0};
    final int[] dirDy = {-1, 0, 0, 1};
    int messageState = -1;
    int menuStep = 0;
    int creditsScroll = 0;
    int[] endCounters = new int[6];
    int[] slotY = new int[6];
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
    int menuItemCount = 5;
    int menuSelection = 0;
    int titlePhase = 0;
    int actionMask = 2;
    int boxSize = 12;
    int phase = 0; //そのプレイヤーフェイズ中の行動段階
    int resumePhase = 0; //スクロール終了後に移る行動段階
    Actor cursorPos = new Actor();
    boolean confirmed = false;
    boolean skillsUsable = true;
    ItemInfo itemInfo = new ItemInfo();
    /**
     * Indices into units collected by the target-collection helpers for the current action or
     * group. Only the first candidateCount are valid, and decodeScript resets the count before
     * each search. Phase 26 and the hit loops use them, and effect commands 95 to 99 walk this
     * list when isLoaded is set.
     */
    int[] candidates = new int[50];
    int candidateCount = 0;
    /**
     * Entry 4 is the alternate frame used for slot 1 once skillsUsable is cleared.
     */
    final int[] cursorShift = {0, 3, 5, 6, 4};
    final int[] iconOffsetX = {0, 30, -1, 28};
    final int[] iconOffsetY = {0, 0, 11, 11};
    int iconSheet = 0;
    int iconIndex = 0;
    int visibleRows = 8;
    int listRowCount = 0;
    int listMenuState = 0;
    int[][] listIds = new int[2][20];
    int[][] listIconSheets = new int[2][20];
    int[][] listIconFrames = new int[2][20];
    int[][] listValues = new int[2][20];
    int[] listCounts = new int[2];
    int listRow;
    int shakeTime;
    int shakeX;
    int shakeY;
    int shakeStrength;
    Buffer[] saveSlots = new Buffer[6];
    int[] slotUsed = new int[6];
    int saveStep;
    int returnScene;
    boolean saveMode;
    int confirmChoice;
    int slotIndex;
    int slotScroll;
    int fadeCounter;
    int[] slideOffsets = new int[3];
    int[] slideStates = new int[3];
    int endingStep;
    int shopStep;
    int shopId;
    int shopMode;
    int shopChoice;
    int totalPrice;
    int quantity;
    int maxQuantity;
    ItemInfo shopItemInfo = new ItemInfo();
    int descWidth;
    int descScrollX;
    int listSize;
    int[][] shopList = new int[99][2];
    int listCursor;
    int listScroll;
    int maxScroll;
    int messageIndex;
    int equipMenuState;
    int equipScreenTop;
    int equipTab;
    TrackState[] partyUnits = new TrackState[128];
    int partyCount;
    int partyIndex;
    int partyScroll;
    int partyPages;
    int equipSlot;
    int itemCount;
    int commandIndex;
    int itemSelect;
    int[][] itemList = new int[99][2];
    int itemScroll;
    int itemPages;
    int slideOffset;
    StatPreview statPreview = new StatPreview();
    String labelText;
    int labelWidth;
    int labelScrollX;
    int aiGoalX;
    int aiCommand;
    int aiActionOtherSide;
    int aiTargetId;
    int aiHpPercent;
    /**
     * The target cell for computer units, read in subState 43.
     */
    int destX;
    int destY;
    int[] commandHistory = new int[128];
    int lastDigitX;
    private SurfaceHolder surfaceHolder;
    int markX = 0;
    int markY = 0;
    int[][] cachedMap;
    int listOffset;
    int gameTime;
    // per facing, the order in which the four directions are tried
    /**
     * For a target facing 0 up, 1 right, 2 left or 3 down: the sides to approach it from, behind
     * first, then the two flanks, the front last.
     */
    final int[][] directionOrder = {{3, 1, 2, 0}, {2, 0, 3, 1}, {1, 0, 3, 2}, {0, 1, 2, 3}};
    int lowHealthPercent;
    int rewardExp;
    static int charsPerLine;
    static int difficulty;
    static int frameIndex;
    int creditsState = 0;
    Actor[] effectQueues = new Actor[32];
    int dialogX;
    int dialogY;
    final int[] allyIds = {0, 1, 2, 3};
    int turnStep;
    int extraStates;
    int rightStand;
    int travelTick;
    int levelUpState;
    int levelUpY;
    int newSkillCount;
    int[] statGains = new int[10];
    int[] oldStats = new int[10];
    int[] newSkills = new int[20];
    int dialogCooldown = 0;
    int lootPhase;
    int lootRemaining;
    int lootOffset;
    int lootTimer;
    int expGained;
    int[] lootItems = new int[20];
    /**
     * The number of valid entries in lootItems.
     */
    int lootItemCount;
    int lootGold;
    TrackState levelUpUnit;
    int defeatedCount;
    int extraPoints;
    int savedLayer;
    int systemMenuState;
    int systemMenuIndex;
    int systemMenuCount;
    int moraleBonus;
    int expGain;
    final int[] digitStrides = {7, 7, 7};
    int[][] digitOffsets;
    int networkState;
    int bannerHeight;
    int messageId = 0;
    int messageFlags = 0;
    int keyHoldDelay = 0;
    int[] panelCounts = new int[3];
    int panelTimer;
    int panelShown;
    int rewardState = 0;
    int allyCount = 0;
    int rewardTotal = 0;
    int rewardShare = 0;
    int shopCursor;
    int resumeDelay;
    int aboutState;
    int optionsState;
    boolean savedSoundEnabled;
    int savedMode;
    int savedVolume;
    int sliderPos;
    int sliderStep;
    int panelX;
    int panelY;
    int battleMode = 0;
    int eventStep = 0;
    int gameOverStep = 0;
    /**
     * Outputs of decodeScript: aiMoveMode and aiActionMode hold the first action of each kind the
     * script chose, with 0 meaning none. plannedX/plannedY hold the planned x/y and destX/destY
     * the final one.
     */
    int aiMoveMode;
    int aiActionMode;
    int plannedX;
    int plannedY;
    int aiGoalY;
    int aiChoice;
    int aiMoveOtherSide;
    int backdropMode;
    int gameRunning;
    int bannerSize;
    int cityCount = 0;
    int animFrame;
    int alertLevel;
    int dialogTimer;
    int dialogItemIndex;
    int dialogOffsetY;
    int[] dialogItems;


    void drawGameFrame() {
        int shakeOffsetX = 0;
        int shakeOffsetY = 0;
        if (this.shakeTime > 0) {
            int randomY;
            int randomX;
            // screen shake: random offsets within the current shake range
            if (this.shakeStrength > 0) {
                // nextInt() can be negative, so each offset falls in the open range
                // -shakeStrength..shakeStrength; only the vertical one is clamped to zero or above
                // further down.
                randomX = this.random.nextInt() % this.shakeStrength;
                randomY = this.random.nextInt() % this.shakeStrength;
            } else {
                randomY = 0;
                randomX = 0;
            }
            int shakeDecrement;
            // Every other frame the shake range grows by one until it reaches 3, so offsets stay
            // within -2..2.
            if (3 > this.shakeStrength && (GameView.frameCount & 1) == 0) {
                this.shakeStrength = this.shakeStrength + 1;
            }

            // While bit 512 is clear, shakeTime counts down once per frame and the shake ends at
            // zero. While it is set, shakeTime holds and, while shakeX is 0, shakeY counts down
            // instead; when it runs out, shakeX is set to 1 and shakeY starts again at 15.
            if ((this.inventory.count & 512) == 0) {
                shakeDecrement = 1;
            } else {
                shakeDecrement = 0;
                if (this.shakeX == 0 && this.shakeY > 0) {
                    --this.shakeY;
                    if (this.shakeY <= 0) {
                        this.shakeX = 1;
                        this.shakeY = 15;
                    }
                }
            }

            shakeOffsetX = randomX;
            shakeOffsetY = randomY;
            this.shakeTime -= shakeDecrement;
            if (shakeOffsetY <= 0) {
                shakeOffsetY = 0;
            }
        }

        // Bits are tested in the order 4, 32, 16, 8, so the first one set chooses the backdrop.
        // The title is centred because >> binds looser than the subtraction.
        if ((this.options & 4) != 0) {
            canvas.fillRect(0, 0, screenWidth, screenHeight, canvas.rgb(45, 134, 208));
            BitmapHolder title = sprites.loadImage(120);
            this.canvas.drawBitmap(title, this.viewWidth - title.getWidth() >> 1, 0);
        } else if ((this.options & 32) != 0) {
            canvas.fillRect(0, 0, screenWidth, screenHeight, canvas.rgb(70, 79, 88));
            BitmapHolder title = sprites.loadImage(122);
            this.canvas.drawBitmap(title, this.viewWidth - title.getWidth() >> 1, 0);
        } else if ((this.options & 16) != 0) {
            canvas.fillRect(0, 0, screenWidth, screenHeight, canvas.rgb(0, 0, 0));
            BitmapHolder title = sprites.loadImage(121);
            this.canvas.drawBitmap(title, this.viewWidth - title.getWidth() >> 1, 0);
        } else if ((this.options & 8) != 0) {
            canvas.fillRect(0, 0, screenWidth, screenHeight, canvas.rgb(230, 134, 146));
            BitmapHolder title = sprites.loadImage(123);
            this.canvas.drawBitmap(title, this.viewWidth - title.getWidth() >> 1, 0);
        } else {
            canvas.fillRect(0, 0, screenWidth, screenHeight, canvas.rgb(0, 0, 0));
        }

        Camera.drawMap(shakeOffsetX, shakeOffsetY);

        Projectile[] effectArray = this.effects;
        effectLoop:
        for (int index = 63; index >= 0; index--) {
            Projectile effect = effectArray[index];
            if (effect == null) {
                continue;
            }
            int flags = effect.left;
            if ((flags & 4096) != 0) {
                continue;
            }
            int drawX = effect.hitX + shakeOffsetX;
            int drawY = effect.hitY + shakeOffsetY;
            if ((flags & 65536) != 0) {
                // floating number: positive, negative or zero value
                short value = effect.tileZ;
                if (value > 0) {
                    this.drawPaddedNumber(drawX, drawY, 5, value, 3);
                } else if (value < 0) {
                    this.drawPaddedNumber(drawX, drawY, 6, value, 3);
                } else if (value == 0) {
                    // A zero value is shown as a sprite rather than as digits.
                    sprites.drawSprite(2, 27, drawX, drawY, 0);
                }
            } else {
                if ((flags & 16384) != 0) {
                    // stacked sprite drawn repeatedly upwards until the stop line
                    byte kind = effect.kind;
                    int stopY;
                    if (kind == 0) {
                        drawActor(effect.sprite, drawX, drawY, 0, 0);
                        // Kind 0 repeats the sprite up to just past the top edge; any kind other
                        // than 0, 1 or 2 stops at y = 0.
                        stopY = -effect.sprite.height;
                    } else if (kind == 1) {
                        Actor sprite = effect.sprite;
                        short height = sprite.height;
                        // Rows needed to reach the top, rounded up: drawY 100 with height 32 gives
                        // 3 rows plus a remainder, so 4. A zero height throws here.
                        int rows = drawY / height;
                        if (drawY % height > 0) {
                            rows++;
                        }
                        int shown = effect.flagBits;
                        // Only the last flagBits rows are kept on screen, so the column appears to
                        // grow downwards, one row each time the bottom countdown passes below zero
                        // and is reset to tileZ.
                        drawY -= (rows - shown) * height;
                        if (--effect.bottom < 0) {
                            effect.bottom = effect.tileZ;
                            shown++;
                            effect.flagBits = shown;
                            if (shown > rows) {
                                effect.flagBits = rows;
                            }
                        }
                        drawActor(sprite, drawX, drawY, 8, effect.offsetY);
                        stopY = -effect.sprite.height;
                    } else if (kind != 2) {
                        stopY = 0;
                    } else {
                        if (--effect.bottom < 0) {
                            effect.bottom = effect.tileZ;
                            effect.flagBits++;
                        }
                        drawActor(effect.sprite, drawX, drawY, 8, effect.offsetY);
                        short height = effect.sprite.height;
                        // This column grows upwards by one row per countdown, but stopY never goes
                        // above one sprite height past the top edge.
                        stopY = drawY - effect.flagBits * height;
                        if (stopY <= -height) {
                            stopY = -height;
                        }
                    }
                    // Each pass moves up by the sprite's height and stops once at or above
                    // stopY, then skips to the next effect without reaching the plain draw below.
                    // The height must be positive or this loop never ends.
                    while (true) {
                        Actor sprite = effect.sprite;
                        drawY -= sprite.height;
                        if (drawY <= stopY) {
                            continue effectLoop;
                        }
                        drawActor(sprite, drawX, drawY, 8, effect.offsetY);
                    }
                }
                drawActor(effect.sprite, drawX, drawY, 0, 0);
            }
        }

        if ((this.options & 32) != 0) {
            BitmapHolder rain = sprites.loadImage(117);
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
                    canvas.drawTile(rain, this.animFrame, 32, 32, column << 5, row << 5, 0);
                }
            }
        }

        if (this.phase != 0) {
            int menuSlot;
            // The four slots are drawn darkened, with slot 1 using the alternate frame at
            // cursorShift[4] once skillsUsable is cleared; the selected slot is then redrawn on top
            // with frame + 7, undimmed.
            if (this.phase <= 10 && this.autoMode == 0) {
                for (menuSlot = 3; menuSlot >= 0; --menuSlot) {
                    sprites.setTint(60, 60, 60);
                    if (!this.skillsUsable) {
                        if (menuSlot == 1) {
                            sprites.drawSpriteFrame(4, this.cursorShift[4], this.endCounters[menuSlot], this.slotY[menuSlot], 0, 4, 0);
                        } else {
                            sprites.drawSpriteFrame(4, this.cursorShift[menuSlot], this.endCounters[menuSlot], this.slotY[menuSlot], 0, 4, 0);
                        }
                    } else {
                        sprites.drawSpriteFrame(4, this.cursorShift[menuSlot], this.endCounters[menuSlot], this.slotY[menuSlot], 0, 4, 0);
                    }
                }

                menuSlot = this.menuSelection;
                if (menuSlot == 1) {
                    if (this.skillsUsable) {
                        sprites.drawSprite(4, this.cursorShift[menuSlot] + 7, this.endCounters[menuSlot], this.slotY[menuSlot], 0);
                    } else {
                        sprites.drawSprite(4, this.cursorShift[4] + 7, this.endCounters[menuSlot], this.slotY[menuSlot], 0);
                    }
                } else {
                    sprites.drawSprite(4, this.cursorShift[menuSlot] + 7, this.endCounters[menuSlot], this.slotY[menuSlot], 0);
                }
            }

            if (this.phase == 21 && listChoice < 0) {
                if (this.listMenuState != 0 && this.listMenuState < 80) {
                    int frameRows = this.listCounts[this.menuSelection] + 2;
                    // The window is at most 10 rows tall; listRowCount keeps the usable row count,
                    // so 8 means the list fills the window and scroll arrows apply.
                    if ((frameRows - 2) > 8) {
                        this.listRowCount = 8;
                        frameRows = 10;
                    } else {
                        this.listRowCount = (frameRows - 2);
                    }

                    MessageWindow.drawFrame(174, 4, 11, frameRows, 0, 21);
                    int listTop;
                    int listShift;
                    if (this.attackState != 0) {
                        listTop = -3;
                        listShift = -2;
                    } else {
                        sprites.drawSprite(2, 37, 186, 2, 0);
                        sprites.drawSprite(2, 38, 223, 2, 0);

                        if (((frameCount & 2) >> 1) == 0)
                            sprites.drawSprite(2, 35, this.menuSelection * 37 + 186, 2, 0);
                        listTop = 4;
                        listShift = 0;
                    }

                    // endCounters[1] is the scroll offset into the selected list; at most
                    // visibleRows entries are shown from there.
                    int visibleCount = this.listCounts[this.menuSelection];
                    int maxVisible = this.visibleRows;
                    if (visibleCount > maxVisible) {
                        visibleCount = maxVisible;
                    }

                    // Row y is row * 12 + listTop + 17 + listShift; with attackState 0, row 2 sits
                    // at 45.
                    for (int row = 0; row < visibleCount; ++row) {
                        if (this.attackState != 0) {
                            sprites.drawSprite(this.listIconSheets[this.menuSelection][this.endCounters[1] + row], this.listIconFrames[this.menuSelection][this.endCounters[1] + row], 186, row * 12 + (listTop + 17) + listShift, 0);
                        } else if (actingUnit.energy < this.listValues[this.menuSelection][this.endCounters[1] + row]) {
                            sprites.setTint(60, 60, 60);
                            sprites.drawSpriteFrame(this.listIconSheets[this.menuSelection][this.endCounters[1] + row], this.listIconFrames[this.menuSelection][this.endCounters[1] + row], 186, row * 12 + (listTop + 17) + listShift, 0, 4, 0);
                        } else {
                            sprites.drawSprite(this.listIconSheets[this.menuSelection][this.endCounters[1] + row], this.listIconFrames[this.menuSelection][this.endCounters[1] + row], 186, row * 12 + (listTop + 17) + listShift, 0);
                        }

                        this.drawPaddedNumber(272, row * 12 + (listTop + 19), 2, this.listValues[this.menuSelection][this.endCounters[1] + row], 3);
                    }

                    this.drawArrow(170, this.listRow * 12 + listTop + 18, 10, 0);
                    BitmapHolder arrows = sprites.loadImage(39);
                    if (this.listRowCount >= 8) {
                        // scroll arrows, blinking every other frame pair
                        int blink = (frameCount & 2) >> 1;
                        if (this.endCounters[1] != 0) {
                            if (this.endCounters[1] < this.listCounts[this.menuSelection] - this.visibleRows && this.endCounters[1] != this.listCounts[this.menuSelection] - this.visibleRows) {
                                canvas.drawRegion(arrows, 0, 4, 7, 4, 124, blink + 106, 0);
                            }
                        } else {
                            canvas.drawRegion(arrows, 0, 4, 7, 4, 124, blink + 106, 0);
                        }

                        if (this.endCounters[1] == this.listCounts[this.menuSelection] - this.visibleRows || this.endCounters[1] < this.listCounts[this.menuSelection] - this.visibleRows && this.endCounters[1] != 0) {
                            canvas.drawRegion(arrows, 0, 0, 7, 4, 124, (blink + 1 & 1) + 25, 0);
                        }
                    }
                }
            }

            if (this.phase == 30) {
                BitmapHolder banner = sprites.loadImage(19);
                int textWidth = sprites.findFrameWidth(this.iconSheet, this.iconIndex) + 11;
                // The banner is 84 px wide: a 12 px left cap, five 12 px middles and a 12 px right
                // cap, centred.
                int left = (Canvas.width - 84) / 2;
                canvas.drawRegion(banner, 0, 0, 12, 24, left, 4, 0);

                for (int part = 1; part < 6; ++part) {
                    canvas.drawRegion(banner, 12, 0, 12, 24, part * 12 + left, 4, 0);
                }

                canvas.drawRegion(banner, 24, 0, 12, 24, left + 72, 4, 0);
                sprites.drawSprite(this.iconSheet, this.iconIndex, (Canvas.width - textWidth) / 2, 10, 0);
            }

            // Reads selectedUnit as left by the previous frame, before it is recomputed below, so
            // it must be non-null whenever phase is 400. The slot indexes the four-entry
            // iconOffsetX and iconOffsetY tables, and the marker bobs by 1 px with bit 1 of frameCount.
            if (this.phase == 400 && selectedUnit.aiMode == 0) {
                BitmapHolder marker = sprites.loadImage(103);
                canvas.drawBitmap(marker, selectedUnit.screenX - 20, selectedUnit.screenY - 16);
                marker = sprites.loadImage(102);
                byte slot = selectedUnit.direction;
                canvas.drawRegion(marker, slot * 14, 0, 14, 8, selectedUnit.screenX - 20 + this.iconOffsetX[slot], selectedUnit.screenY - 16 + iconOffsetY[slot] - ((frameCount & 2) >> 1), 0);
            }
        }

        if ((this.options & 2) == 0 && mover.scriptUnit == null) {
            BitmapHolder turnIcons = sprites.loadImage(8);
            canvas.drawRegion(turnIcons, 33, 0, 11, 11, Canvas.width - 12, 2, 0);
            if ((turnCount & 1) == 0) {
                canvas.drawRegion(turnIcons, 11, 0, 11, 11, Canvas.width - 24, 15, 0);
            } else {
                canvas.drawRegion(turnIcons, 0, 0, 11, 11, Canvas.width - 24, 15, 0);
            }

            canvas.drawRegion(turnIcons, 22, 0, 11, 11, Canvas.width - 12, 15, 0);
            // Two turns make one round: turnCount 5 shows round 3, and its parity picks the side
            // icon.
            this.drawPaddedNumber(Canvas.width - 33, 4, 0, turnCount / 2 + 1, 3);
            // getTileUnit gives a unit index plus one, so zero means no unit. The selection is
            // cleared every frame and dropped while dirIndex is set or any flag in the mask is on.
            int unitIndex = Camera.getTileUnit(cursorX, cursorY) - 1;
            selectedUnit = null;
            if (unitIndex >= 0 && this.dirIndex == 0) {
                selectedUnit = this.units[unitIndex];
                if ((selectedUnit.flags & 2097208) != 0) {
                    selectedUnit = null;
                }
            }

            if (selectedUnit != null && (selectedUnit.flags & 56) == 0 && isLoaded) {
                BitmapHolder panel = sprites.loadImage(104);
                int panelShift = Canvas.height - panel.getHeight();
                // panelShift equals Canvas.height minus the panel height, so the panel lands at y
                // = 0 and every "Canvas.height - N - panelShift" below works out to panel height
                // minus N; with a 48 px panel the HP digits sit at y = 25.
                canvas.drawBitmap(panel, 0, Canvas.height - panel.getHeight() - panelShift);
                int[][] spriteTable = GameData.portraits;
                short frameIdx = selectedUnit.spriteIndex;
                sprites.drawSprite(spriteTable[frameIdx][0], spriteTable[frameIdx][1], 21, Canvas.height - 42 - panelShift, 0);
                BitmapHolder image = sprites.loadImage(106);
                canvas.drawBitmap(image, 2, Canvas.height - 21 - panelShift);
                image = sprites.loadImage(106);
                canvas.drawBitmap(image, 2, Canvas.height - 9 - panelShift);
                int barTop = Canvas.height - 21;
                // Two-tone bar: a 1 px light line scaled to 64 px over a 2 px dark line scaled to
                // 66 px, e.g. 30 of 60 HP gives 32 and 33 px. maxHp must not be zero.
                int barWidth = selectedUnit.hp * 64 / selectedUnit.maxHp;
                canvas.fillRegion(5, barTop + 3 - panelShift, barWidth + 5, barTop + 4 - panelShift, canvas.rgb(152, 236, 148));
                barWidth = selectedUnit.hp * 66 / selectedUnit.maxHp;
                canvas.fillRegion(5, barTop + 4 - panelShift, 5 + barWidth, barTop + 6 - panelShift, canvas.rgb(71, 165, 67));
                short maxEnergy = selectedUnit.maxEnergy;
                // Units with no energy capacity get no energy bar, which also avoids dividing by
                // zero.
                if (maxEnergy > 0) {
                    barWidth = selectedUnit.energy * 64 / maxEnergy;
                    int energyTop = barTop + 12;
                    canvas.fillRegion(5, energyTop + 3 - panelShift, barWidth + 5, energyTop + 4 - panelShift, canvas.rgb(250, 246, 108));
                    barWidth = selectedUnit.energy * 66 / selectedUnit.maxEnergy;
                    canvas.fillRegion(5, energyTop + 4 - panelShift, 5 + barWidth, energyTop + 6 - panelShift, canvas.rgb(250, 190, 22));
                }

                this.drawPaddedNumber(27, Canvas.height - 23 - panelShift, 0, selectedUnit.hp, 3);
                this.drawPaddedNumber(54, Canvas.height - 23 - panelShift, 0, selectedUnit.maxHp, 3);
                image = sprites.loadImage(110);
                canvas.drawRegion(image, 91, 0, 7, 7, 48, Canvas.height - 23 - panelShift, 0);
                this.drawPaddedNumber(27, Canvas.height - 11 - panelShift, 0, selectedUnit.energy, 3);
                this.drawPaddedNumber(54, Canvas.height - 11 - panelShift, 0, selectedUnit.maxEnergy, 3);
                image = sprites.loadImage(110);
                canvas.drawRegion(image, 91, 0, 7, 7, 48, Canvas.height - 11 - panelShift, 0);
                image = sprites.loadImage(105);
                canvas.drawRegion(image, 12, 0, 12, 11, 0, Canvas.height - 24 - panelShift, 0);
                image = sprites.loadImage(105);
                canvas.drawRegion(image, 24, 0, 12, 11, 0, Canvas.height - 11 - panelShift, 0);
                image = sprites.loadImage(100);
                canvas.drawBitmap(image, 76, Canvas.height - 17 - panelShift);
                image = sprites.loadImage(101);
                // exp is a percentage mapped onto 28 px, e.g. 50 gives 14.
                barWidth = selectedUnit.exp * 28 / 100;
                canvas.drawRegion(image, 0, 0, barWidth, 3, 77, Canvas.height - 16 - panelShift, 0);
                sprites.drawSprite(2, 3, 81, Canvas.height - 28 - panelShift, 0);
                this.drawPaddedNumber(92, Canvas.height - 25 - panelShift, 0, selectedUnit.level, 2);
                image = sprites.loadImage(40);
                canvas.drawRegion(image, selectedUnit.rank * 10, 0, 10, 10, 76, barTop + 11 - panelShift, 0);
                this.drawPaddedNumber(79, barTop + 14 - panelShift, 0, selectedUnit.rank, 2);
                sprites.drawSprite(2, 4, 108, Canvas.height - 32 + 12 - panelShift, 0);
                ItemInfo recordData = new ItemInfo();
                // One record is reused: the first stat comes from weaponItem and the second from
                // armorItem, each plus the unit's own bonus.
                gameData.loadItem(selectedUnit.weaponItem, recordData);
                this.drawPaddedNumber(118, Canvas.height - 31 + 12 - panelShift, 0, recordData.attack + selectedUnit.attack, 3);
                sprites.drawSprite(2, 5, 108, Canvas.height - 21 + 12 - panelShift, 0);
                gameData.loadItem(selectedUnit.armorItem, recordData);
                this.drawPaddedNumber(118, Canvas.height - 20 + 12 - panelShift, 0, recordData.defense + selectedUnit.defense, 3);
            }
        }

        if (this.bannerState > 0) {
            if (this.bannerState < 30) {
                BitmapHolder strip = sprites.loadImage(this.bannerIndex + 45);
                for (int column = 0; column < this.endCounters[0]; column++) {
                    canvas.drawBitmap(strip, column * 30, (Canvas.height - 30) / 2);
                }
            }
            if (this.bannerState >= 20) {
                if (this.bannerState < 30) {
                    // two interlaced halves sliding into place
                    BitmapHolder banner = sprites.loadImage(this.bannerIndex + 41);
                    for (int half = 0; half < 2; half++) {
                        // Pass 0 draws the even lines at endCounters[1], pass 1 the odd lines at
                        // endCounters[2].
                        for (int line = half; line < banner.getHeight(); line += 2) {
                            canvas.drawRegion(banner, 0, line, banner.getWidth(), 1, this.endCounters[half + 1], (Canvas.height - banner.getHeight()) / 2 + line, 0);
                        }
                    }
                }
                // At 30 the banner flashes white-tinted, at 31 it is drawn plain at
                // endCounters[3]; past 31 nothing is drawn here.
                if (this.bannerState == 30) {
                    sprites.setTint(250, 250, 250);
                    BitmapHolder banner = sprites.loadImageVariant(this.bannerIndex + 41, 1);
                    canvas.drawBitmap(banner, this.endCounters[3], (Canvas.height - banner.getHeight()) / 2);
                } else if (this.bannerState == 31) {
                    BitmapHolder banner = sprites.loadImage(this.bannerIndex + 41);
                    canvas.drawBitmap(banner, this.endCounters[3], (Canvas.height - banner.getHeight()) / 2);
                }
            }
        }

        if (this.lootPhase >= 10) {
            // Centres a 120 by 36 px box, shifted vertically by lootOffset.
            int boxX = Canvas.width - 120 >> 1;
            int boxY = (Canvas.height - 36 >> 1) + this.lootOffset;
            MessageWindow.drawFrame(boxX, boxY, 10, 3, 0, 22);
            ItemInfo recordData = new ItemInfo();
            BitmapHolder icon = sprites.loadImage(14);
            canvas.drawBitmap(icon, boxX + 20, boxY + 12);
            gameData.loadItem(this.lootItems[this.lootRemaining], recordData);
            sprites.drawSprite(recordData.iconSprite, recordData.iconFrame, boxX + 50, boxY + 10, 0);
        }
        // These are drawn last so they sit above the map, effects and HUD.
        this.drawMenu();
        this.drawLevelUpPanel();
        this.drawHud();
    }

    /**
     * Stores the unit as activeUnit even when it is null. Returns true only for a full exp of
     * 100 or more, with levelUpState 5; a lower exp sets 100, and null leaves levelUpState
     * unchanged.
     */
    boolean checkLevelUp(TrackState unit) {
        if ((this.activeUnit = unit) == null) {
            return false;
        } else {
            if (this.activeUnit.exp >= 100) {
                this.levelUpState = 5;
            } else {
                this.levelUpState = 100;
                return false;
            }

            return true;
        }
    }


    // Filters the live units in candidates. Mode 8 keeps the first unit whose id is aiTargetId,
    // 10 keeps units below the health threshold, 11 keeps all; modes 1-7 sort by a key
    // (even modes 2, 4, 6 descending).
    int filterCandidates(TrackState source, int[] candidates, int count, int mode) {
        boolean sortDesc;
        TrackState unit;
        sortDesc = false;
        int resultCount = 0;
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
                unit = this.units[candidates[i]];
                if ((unit.flags & 0x38) == 0 && unit.id == this.aiTargetId) {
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
            int keptCount = 0;
            int i = 0;
            while (i < count) {
                unit = this.units[candidates[i]];
                if ((unit.flags & 0x38) == 0) {
                    if (mode == 10) {
                        // The threshold is an integer percentage of maxHp. Example: maxHp 200
                        // and aiHpPercent 30 give 60, so hp 59 is kept and hp 60 is not.
                        if (unit.hp < unit.maxHp * this.aiHpPercent / 100) {
                            filtered[keptCount++] = candidates[i];
                        }
                    } else if (mode == 11) {
                        filtered[keptCount++] = candidates[i];
                    }
                }
                ++i;
            }
            for (int j = 0; j < keptCount; ++j) {
                candidates[j] = filtered[j];
            }
            return keptCount;
        }
        int keptCount = 0;
        int i = 0;
        while (i < count) {
            unit = this.units[candidates[i]];
            if ((unit.flags & 0x38) == 0 && source != unit) {
                if (mode == 1) {
                    sortKeys[keptCount] = this.approxDistance(source.tileX, source.tileY, unit.tileX, unit.tileY);
                } else if (mode == 2 || mode == 3) {
                    sortKeys[keptCount] = unit.priority;
                } else if (mode == 4 || mode == 5) {
                    sortKeys[keptCount] = unit.hp;
                } else if (mode == 6 || mode == 7) {
                    sortKeys[keptCount] = unit.level;
                }
                // Compacting in place works because the write index never passes the read index.
                // The source unit is excluded only in these sort modes.
                candidates[keptCount] = candidates[i];
                ++keptCount;
            }
            ++i;
        }
        // shell sort of the kept candidates by their keys
        int gap = keptCount / 2;
        while (gap > 0) {
            int j = 0;
            while (j < gap) {
                for (int k = j + gap; k < keptCount; k += gap) {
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
        return keptCount;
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
                this.canvas.drawRegion(img, this.digitCache[imgIdx][digits[i]], 0, this.digitWidths[imgIdx], this.digitHeights[imgIdx], x + this.digitCache[imgIdx][charIdx], y, 0);
                --i;
                ++charIdx;
            }
        }
    }

    void initTitleButtons() {
        app.draw.Actor button = new app.draw.Actor();
        this.engine.setScene(0);
        int i = 0;
        while (i < 5) {
            button.reset();
            button.flags = Integer.MIN_VALUE;
            button.id = buttonIds[i];
            // Five 52-wide cells start at Canvas.originX+218, each one 52 further right. All sit
            // 130 below Canvas.originY.
            button.x = i * 52 + (Canvas.originX + 244) - 26;
            button.y = Canvas.originY + 150 - 20;
            button.width = 52;
            button.height = 160;
            this.engine.addSprite(button);
            ++i;
        }
        this.titlePhase = 0;
    }

    // Fills itemList with entries of the given category; 0x400 / 0x800 read the unit's own lists.
    int buildItemList(TrackState unit, int category) {
        ItemInfo rec = new ItemInfo();
        this.itemCount = 0;
        this.itemSelect = 0;
        this.itemList[0][0] = 0;
        this.itemList[0][1] = 0;
        int total = this.inventory.bottom;
        if (unit != null && category != -1) {
            if ((category & 0x400) != 0) {
                total = unit.skillCount;
            } else if ((category & 0x800) != 0) {
                total = unit.magicCount;
            }
        }
        int i = 0;
        // The scan stops at the first record that fails to load rather than skipping it, so one
        // bad entry hides every entry after it. Categories 0x400 and 0x800 read unit.skillIds or
        // unit.magicIds, so those need a non-null unit.
        while (i < total && ((category & 0x400) != 0 && category != -1 ? this.gameData.loadItem(unit.skillIds[i], rec) : ((category & 0x800) != 0 && category != -1 ? this.gameData.loadItem(unit.magicIds[i], rec) : this.gameData.loadItem(this.inventory.cells[i][0], rec)))) {
            if (unit != null && (category & 0xC00) == 0) {
                // keep only entries whose linked record allows the unit's side
                boolean accept = false;
                short linkedId = rec.id;
                ItemInfo linked = new ItemInfo();
                if (this.gameData.loadItem(linkedId, linked) && (linked.flags & 0x300) != 0) {
                    // The shift binds after the subtraction, so owner 2 tests bit 1 (mask 2). A
                    // userMask of 0 admits every side.
                    if (linked.userMask == 0 || (linked.userMask & 1 << unit.id - 1) != 0) {
                        accept = true;
                    }
                }
                if (!accept) {
                    ++i;
                    continue;
                }
            }
            if ((category & 0xC00) != 0 && category != -1) {
                this.itemList[this.itemCount][0] = rec.id;
                this.itemList[this.itemCount][1] = rec.cost;
            } else {
                if ((rec.flags & category) == 0) {
                    ++i;
                    continue;
                }
                this.itemList[this.itemCount][0] = this.inventory.cells[i][0];
                this.itemList[this.itemCount][1] = this.inventory.cells[i][1];
            }
            ++this.itemCount;
            ++i;
        }
        this.itemScroll = 0;
        int found = this.itemCount;
        // Rounds down to a whole page of three, so 7 entries give 6.
        if ((this.itemPages = found / 3 * 3) <= 0) {
            this.itemPages = 0;
        }
        // With nothing found, the description stays empty and its width is measured from that.
        this.labelText = "";
        if (found > 0 && this.gameData.loadItem(this.itemList[this.itemSelect][0], rec)) {
            this.labelText = this.messageWindow.loadMessage(rec.descriptionId);
        }
        this.labelWidth = this.canvas.stringWidth(this.labelText);
        this.labelScrollX = Canvas.width;
        return this.itemCount;
    }

    // format: 1 = plus sign, 2 = right-aligned at x, 4 = alternate digit set, exactly 4 = draw value as one cell
    void drawScore(int x, int y, int value, int type, int format) {
        int sign;
        int i;
        int[] digit = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        BitmapHolder img = this.sprites.loadImage(type + 110);
        int cellWidth = new int[]{7, 7, 7, 7, 7, 7, 12, 12}[type];
        int cellHeight = new int[]{7, 7, 8, 8, 8, 8, 11, 11}[type];
        if (format == 4) {
            this.canvas.drawTile(img, value, cellWidth, cellHeight, x, y, 0);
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
                digit[n] += 10;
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
            i2 = x - cellWidth;
            i = 0;
            while (i < n) {
                this.canvas.drawTile(img, digit[i], cellWidth, cellHeight, i2, y, 0);
                ++i;
                i2 -= cellWidth;
            }
            if (sign < 0) {
                this.canvas.drawTile(img, 11, cellWidth, cellHeight, i2, y, 0);
            } else if ((format & 1) != 0) {
                this.canvas.drawTile(img, 10, cellWidth, cellHeight, i2, y, 0);
            }
        } else {
            if (sign < 0) {
                this.canvas.drawTile(img, 11, cellWidth, cellHeight, x, y, 0);
                x += cellWidth;
            } else if ((format & 1) != 0) {
                this.canvas.drawTile(img, 10, cellWidth, cellHeight, x, y, 0);
                x += cellWidth;
            }
            int digitIndex = n - 1;
            int cell = 0;
            while (digitIndex >= 0) {
                this.canvas.drawTile(img, digit[digitIndex], cellWidth, cellHeight, cell * cellWidth + x, y, 0);
                --digitIndex;
                ++cell;
            }
        }
    }

    /**
     * A forced check that finds a connected, available network shows the banner and reserves its
     * height. Any other outcome hides the banner and reserves nothing.
     */
    void checkNetwork(int forceCheck) {
        this.bannerHeight = this.adManager.bannerHeight;
        boolean connected = false;
        // With forceCheck 0 no query is made and the banner is always hidden. getActiveNetworkInfo
        // returns null when no network is active.
        if (forceCheck != 0) {
            ConnectivityManager mgr = (ConnectivityManager) this.adManager.context.getSystemService("connectivity");
            NetworkInfo info = mgr.getActiveNetworkInfo();
            if (info != null && info.isConnected() && info.isAvailable()) {
                connected = true;
            }
        }
        if (connected) {
            this.networkState = 1;
            // The timestamp is refreshed only after a successful check.
            lastCheckTime = System.currentTimeMillis();
            this.canvas.reserveBanner(this.bannerHeight);
            this.adManager.showBanner();
        } else {
            this.canvas.reserveBanner(0);
            this.adManager.hideBanner();
            this.networkState = 0;
        }
    }

    // Reads the unit's type-10 spawn commands unlocked by its level into the per-type tables.
    void loadSkillLists(TrackState unit) {
        ItemInfo rec = new ItemInfo();
        // The short at skillTableId*2 is the byte offset of this unit's command list.
        int pos = Engine.readShort(GameData.skillData, unit.skillTableId * 2);
        // Only the counts for types 0 and 1 are cleared, so a type must be 0 or 1 for its table to
        // start empty.
        this.listCounts[0] = 0;
        this.listCounts[1] = 0;
        // Each command is 8 bytes: opcode, minimum level, type and record id. The list ends at the
        // first opcode other than 10. Commands whose level is not yet reached are skipped, but the
        // scan goes on.
        while (Engine.readShort(GameData.skillData, pos) == 10) {
            if (unit.level >= Engine.readShort(GameData.skillData, pos + 2)) {
                short type = Engine.readShort(GameData.skillData, pos + 4);
                short recordId = Engine.readShort(GameData.skillData, pos + 6);
                this.gameData.loadItem(recordId, rec);
                this.listIds[type][this.listCounts[type]] = recordId;
                this.listIconSheets[type][this.listCounts[type]] = rec.iconSprite;
                this.listIconFrames[type][this.listCounts[type]] = rec.iconFrame;
                this.listValues[type][this.listCounts[type]] = rec.cost;
                this.listCounts[type]++;
            }
            pos += 8;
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
    void startScroll(int x, int y, int aimX, int aimY, int speed) {
        startScroll(x, y, aimX, aimY, speed, 0);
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
            findPathToTarget(fromX, fromY, -1, -1);
        }
        unit.stepIndex = 0;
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
            // One path step can change both x and y, so it may emit two pairs. history needs
            // room for four entries per step plus the terminator. Codes are x up 1, x down 2, y
            // down 0 and y up 3. A height change of 3 or more gets duration 4 like flat ground.
            if (this.pathX[step] != fromX) {
                int heightDiff = Math.abs(Camera.getStackHeight(this.pathX[step], this.pathY[step]) - Camera.getStackHeight(fromX, fromY));
                if (heightDiff == 1) {
                    unit.moveSteps[unit.stepIndex] = 8;
                } else if (heightDiff == 2) {
                    unit.moveSteps[unit.stepIndex] = 12;
                } else {
                    unit.moveSteps[unit.stepIndex] = 4;
                }
                if (this.pathX[step] > fromX) {
                    unit.moveSteps[unit.stepIndex + 1] = 1;
                } else if (this.pathX[step] < fromX) {
                    unit.moveSteps[unit.stepIndex + 1] = 2;
                }
                if (heightDiff > 0) {
                    if (Camera.getStackHeight(this.pathX[step], this.pathY[step]) - Camera.getStackHeight(fromX, fromY) > 0) {
                        unit.moveSteps[unit.stepIndex + 1] |= 4;
                    } else {
                        unit.moveSteps[unit.stepIndex + 1] |= 8;
                    }
                }
                unit.stepIndex += 2;
            }
            if (this.pathY[step] != fromY) {
                int heightDiff = Math.abs(Camera.getStackHeight(this.pathX[step], this.pathY[step]) - Camera.getStackHeight(fromX, fromY));
                if (heightDiff == 1) {
                    unit.moveSteps[unit.stepIndex] = 8;
                } else if (heightDiff == 2) {
                    unit.moveSteps[unit.stepIndex] = 12;
                } else {
                    unit.moveSteps[unit.stepIndex] = 4;
                }
                if (this.pathY[step] < fromY) {
                    unit.moveSteps[unit.stepIndex + 1] = 0;
                } else if (this.pathY[step] > fromY) {
                    unit.moveSteps[unit.stepIndex + 1] = 3;
                }
                if (heightDiff > 0) {
                    if (Camera.getStackHeight(this.pathX[step], this.pathY[step]) - Camera.getStackHeight(fromX, fromY) > 0) {
                        unit.moveSteps[unit.stepIndex + 1] |= 4;
                    } else {
                        unit.moveSteps[unit.stepIndex + 1] |= 8;
                    }
                }
                unit.stepIndex += 2;
            }
            step++;
        }
        unit.moveSteps[unit.stepIndex] = -1;
        unit.moveSteps[unit.stepIndex + 1] = -1;
        // Rewound so playback starts at the first pair. The return value counts path steps, not
        // pairs.
        unit.stepIndex = 0;
        return stepCount;
    }

    /**
     * Draws the save or load screen: a bordered background, a slot summary panel and a two-option
     * box.
     */
    void drawSaveSlotScreen(boolean saveMode) {
        this.canvas.fillRect(0, 0, Canvas.width, Canvas.height, this.canvas.rgb(143, 47, 47));
        BitmapHolder border = this.sprites.loadImage(26);
        // border strips along the top and bottom edges
        int i = 0;
        // One extra 40-pixel tile covers the remainder when the width is not a multiple of 40.
        // Example: width 480 draws 13 tiles.
        while (i < Canvas.width / 40 + 1) {
            int tileX = i * 40;
            this.canvas.drawRegion(border, 0, 0, 40, 40, tileX, 16, 0);
            this.canvas.drawRegion(border, 0, 40, 40, 40, tileX, Canvas.height - 40 - 16, 0);
            i++;
        }
        this.canvas.fillRect(0, 0, Canvas.width, 16, 0);
        this.canvas.fillRect(0, Canvas.height - 16, Canvas.width, 16, 0);
        if (saveMode) {
            this.sprites.drawSprite(13, 15, 8, 1, 0);
        } else {
            this.sprites.drawSprite(13, 17, 8, 1, 0);
        }
        Buffer slot = this.saveSlots[0];
        int panelX = (Canvas.width - 156 >> 1) + 4;
        int panelY = (Canvas.height - 52 >> 1) - 52;
        MessageWindow.drawFrame(panelX, panelY, 13, 4, 0, 22);
        BitmapHolder icon = this.sprites.loadImage(11);
        this.canvas.drawBitmap(icon, panelX + 10, panelY + 12);
        // A zero first entry shows the empty-slot frame instead of the slot details.
        if (this.slotUsed[0] == 0) {
            this.sprites.drawSprite(13, 10, panelX + 58, panelY + 20, 0);
        } else {
            BitmapHolder badge = this.sprites.loadImage(12);
            this.canvas.drawBitmap(badge, panelX + 38, panelY + 15);
            short itemValue = GameData.stages[slot.left][1];
            drawScore(panelX + 78, panelY + 18, itemValue, 0, 2);
            this.sprites.drawSprite(13, 4, panelX + 80, panelY + 15, 0);
            drawScore(panelX + 128, panelY + 18, slot.top / 2 + 1, 0, 2);
            this.sprites.drawSprite(13, 11, panelX + 130, panelY + 16, 0);
            BitmapHolder coin = this.sprites.loadImage(99);
            this.canvas.drawBitmap(coin, panelX + 130, panelY + 32);
            drawScore(panelX + 128, panelY + 32, slot.right, 1, 2);
        }
        int boxX = (Canvas.width - 108) / 2;
        int boxY = (Canvas.height - 48) / 2;
        MessageWindow.drawFrame(boxX, boxY, 9, 4, 0, 21);
        BitmapHolder label = this.sprites.loadImage(31);
        this.canvas.drawRegion(label, 0, 0, 24, 12, boxX + 13, boxY + 11, 0);
        this.canvas.drawRegion(label, 72, 0, 12, 12, boxX + 13 + 24, boxY + 11, 0);
        BitmapHolder leftOption = this.sprites.loadImage(37);
        this.canvas.drawBitmap(leftOption, boxX + 58, boxY + 28);
        BitmapHolder rightOption = this.sprites.loadImage(38);
        this.canvas.drawBitmap(rightOption, boxX + 83, boxY + 28);
        // Option 0 puts the cursor at boxX+46 and option 1 at boxX+71, 12 pixels left of each
        // option image.
        drawArrow(this.endCounters[0] * 25 + (boxX + 46), boxY + 28, 0, 0);
    }

    /**
     * Aims from (x, y) at (aimX, aimY), lifted by the cursor tile's height, and stores the start
     * position in fixed point.
     */
    void startScroll(int x, int y, int aimX, int aimY, int speed, int kind) {
        int[] dir = new int[2];
        this.scrollTargetX = aimX;
        this.scrollTargetY = aimY;
        this.dirIndex = kind;
        int level = Camera.getStackHeight(cursorX, cursorY) - 1;
        // Heights of 0 or 1 give no lift.
        if (level < 0) {
            level = 0;
        }
        // raise the aim point by the height of the cursor tile
        this.scrollTargetX = Camera.heightOffsetX * level + this.scrollTargetX;
        this.scrollTargetY -= level * Camera.rowPitch;
        computeStep(x, y, this.scrollTargetX, this.scrollTargetY, dir);
        // Doubles the direction whenever it has any horizontal part and its vertical part stays
        // within -127..127. A purely vertical direction is never doubled.
        if (dir[0] > 0 && dir[1] > -128 && dir[1] < 128 || dir[0] < 0 && dir[1] > -128 && dir[1] < 128) {
            dir[0] *= 2;
            dir[1] *= 2;
        }
        this.scrollVelX = dir[0] * speed;
        this.scrollVelY = dir[1] * speed;
        // position in 8-bit fixed point
        this.scrollPosX = x << 8;
        this.scrollPosY = y << 8;
    }


    void handleKey(int keyCode) {
        // Key 8 starts an 80-tick hold delay; any other key cancels it.
        if (keyCode == 8) {
            this.keyHoldDelay = 80;
        } else {
            this.keyHoldDelay = 0;
        }
    }

    /**
     * Returns true once: either when the panel timer runs down, or on button 12 while no timer
     * runs. The panel is hidden in both cases.
     */
    boolean tickPanel() {
        boolean pressed = false;
        if (this.panelTimer > 0) {
            this.panelTimer--;
            if (this.panelTimer <= 0) {
                this.panelShown = 0;
                return true;
            }
        } else if (engine.isJustPressed(12)) {
            soundPlayer.playEffect(22);
            pressed = true;
            this.panelShown = 0;
        }
        return pressed;
    }

    void resetInput() {
        this.markX = 0;
        this.markY = 0;
        this.endCounters[1] = 0;
        this.endCounters[0] = 0;
        soundPlayer.playInternal(4, false, false);
    }

    // Lays out a straight path of the given number of steps in direction and stores it as (speed, direction) pairs, ended by -1, -1.
    void startUnitMove(TrackState unit, int direction, int steps) {
        unit.stepIndex = 0;
        int x = unit.tileX;
        int y = unit.tileY;
        for (int i = 0; i < steps; i++) {
            if (i > 0) {
                this.pathX[i] = this.pathX[i - 1] + this.dirDx[direction];
                this.pathY[i] = this.pathY[i - 1] + this.dirDy[direction];
            } else {
                this.pathX[i] = this.dirDx[direction] + x;
                this.pathY[i] = this.dirDy[direction] + y;
            }
        }
        unit.stepIndex = 0;
        for (int step = 0; step < steps; step++) {
            if (step > 0) {
                x = this.pathX[step - 1];
                y = this.pathY[step - 1];
            }
            // x, y is the cell the step starts from: the unit's own tile for the first step, the
            // previous path cell after that. The speed comes from the tile-index difference: 1
            // gives 8, 2 gives 12, 0 or more than 2 gives 4. Bit 4 marks a rise in tile index and
            // bit 8 a fall, OR'd onto the direction code.
            if (this.pathX[step] != x) {
                int heightDiff = Math.abs(Camera.getStackHeight(this.pathX[step], this.pathY[step]) - Camera.getStackHeight(x, y));
                if (heightDiff == 1) {
                    unit.moveSteps[unit.stepIndex] = 8;
                } else if (heightDiff == 2) {
                    unit.moveSteps[unit.stepIndex] = 12;
                } else {
                    unit.moveSteps[unit.stepIndex] = 4;
                }
                if (this.pathX[step] > x) {
                    unit.moveSteps[unit.stepIndex + 1] = 1;
                } else if (this.pathX[step] < x) {
                    unit.moveSteps[unit.stepIndex + 1] = 2;
                }
                if (heightDiff > 0) {
                    if (Camera.getStackHeight(this.pathX[step], this.pathY[step]) - Camera.getStackHeight(x, y) > 0) {
                        unit.moveSteps[unit.stepIndex + 1] |= 4;
                    } else {
                        unit.moveSteps[unit.stepIndex + 1] |= 8;
                    }
                }
                unit.stepIndex += 2;
            }
            if (this.pathY[step] != y) {
                int heightDiff = Math.abs(Camera.getStackHeight(this.pathX[step], this.pathY[step]) - Camera.getStackHeight(x, y));
                if (heightDiff == 1) {
                    unit.moveSteps[unit.stepIndex] = 8;
                } else if (heightDiff == 2) {
                    unit.moveSteps[unit.stepIndex] = 12;
                } else {
                    unit.moveSteps[unit.stepIndex] = 4;
                }
                if (this.pathY[step] < y) {
                    unit.moveSteps[unit.stepIndex + 1] = 0;
                } else if (this.pathY[step] > y) {
                    unit.moveSteps[unit.stepIndex + 1] = 3;
                }
                if (heightDiff > 0) {
                    if (Camera.getStackHeight(this.pathX[step], this.pathY[step]) - Camera.getStackHeight(x, y) > 0) {
                        unit.moveSteps[unit.stepIndex + 1] |= 4;
                    } else {
                        unit.moveSteps[unit.stepIndex + 1] |= 8;
                    }
                }
                unit.stepIndex += 2;
            }
        }
        unit.moveSteps[unit.stepIndex] = -1;
        unit.moveSteps[unit.stepIndex + 1] = -1;
        // Rewound so the mover reads the pairs from the first one.
        unit.stepIndex = 0;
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
            short[] conditionIcons = GameData.conditionIcons[GameData.stages[this.stage][7]];
            // The 156x156 panel is centred, and so is the image within it. If image 27 is missing
            // the frame and legend are still drawn.
            int x = (Canvas.width - 156) >> 1;
            int y = (Canvas.height - 156) >> 1;
            MessageWindow.drawFrame(x, y, 13, 13, 0, 21);
            BitmapHolder image = sprites.loadImage(27);
            if (image != null) {
                int sx = (156 - image.getWidth()) >> 1;
                canvas.drawBitmap(image, x + sx, y + 14);
                sprites.drawSprite(3, 0, x + 49, y + 12, 0);
                sprites.drawSprite(conditionIcons[0], conditionIcons[1], x + 78, y + 32, 0);
                canvas.drawBitmap(image, x + sx, y + 76);
                sprites.drawSprite(3, 1, x + 49, y + 74, 0);
                sprites.drawSprite(conditionIcons[2], conditionIcons[3], x + 78, y + 94, 0);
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

    void spawnEntity(int image, int sequence, int type, int x, int y, byte kind) {
        // Only the low five bits of type choose the mode. Other values return without adding
        // anything. x and y are taken as the position.
        int mode = type & 31;
        Projectile e = new Projectile();
        Actor actor = new Actor();
        e.sprite = actor;
        e.tileZ = 0;
        switch (mode) {
            case 0:
                actor.id = image;
                actor.pose = sequence;
                scriptRunner.step(actor);
                // This kind places by hitWidth/hitHeight and leaves hitX and hitY unset.
                e.hitWidth = x;
                e.hitHeight = y;
                e.kind = kind;
                e.top = 0;
                e.right = 0;
                e.tileX = 0;
                e.tileY = 0;
                e.offsetX = 99;
                e.left = 1;
                e.offsetY = 0;
                addEffect(e, -1);
                return;
            case 1:
                int[] step = new int[2];
                actor.id = image;
                actor.pose = sequence;
                scriptRunner.runDefault(actor);
                e.hitX = x;
                e.hitY = y;
                e.kind = kind;
                computeStep(x, y, e.tileX, e.tileY, step);
                // computeStep gives 256 on the longer axis, so times 8 this is 8 whole units per
                // tick in the 8.8 scale that bottom/flagBits use.
                step[0] *= 8;
                step[1] *= 8;
                e.top = step[0];
                e.right = step[1];
                e.bottom = x << 8;
                e.flagBits = y << 8;
                e.offsetX = 99;
                e.left = 2;
                e.offsetY = 0;
                addEffect(e, -1);
                return;
            case 2:
                actor.id = image;
                actor.pose = sequence;
                scriptRunner.step(actor);
                e.hitX = x;
                e.hitY = y;
                e.kind = kind;
                e.top = 0;
                e.right = 0;
                e.tileX = 0;
                e.tileY = 0;
                e.offsetX = 99;
                e.left = 1;
                e.offsetY = 0;
                addEffect(e, -1);
                return;
            case 3:
                e.hitX = x;
                e.hitY = y;
                e.kind = kind;
                e.top = 0;
                e.right = -8;
                e.tileX = 0;
                e.tileY = (short) y;
                e.offsetX = 99;
                e.left = 65539;
                e.offsetY = 0;
                addEffect(e, -1);
                return;
            case 26:
                e.kind = kind;
                e.top = 0;
                e.right = 0;
                e.tileX = 0;
                e.tileY = 0;
                e.offsetX = 99;
                e.left = 131091;
                e.offsetY = 0;
                addEffect(e, -1);
                return;
            default:
                return;
        }
    }

    void updateScene() {
        drawGameFrame();
        // Bit 256 covers the frame just drawn with a filled background.
        if ((this.inventory.count & 256) != 0) {
            canvas.fillRect(0, 0, this.viewWidth, this.viewHeight, 0);
        }
        if (this.messageState == 10) {
            if ((this.attackState & 15) < 4) {
                messageWindow.draw();
            } else if (dialog.index != 0) {
                int step = dialog.kind;
                if (step == 0) {
                    dialog.title = dialog.slots[0].loadMessage(dialog.index);
                    dialog.startX = 0;
                    // The first segment goes to speaker 1, the right-hand window at dialog.width -
                    // 48.
                    dialog.startY = 1;
                    dialog.kind++;
                } else if (step == 1) {
                    // The script holds the lines of both speakers, split by "%S".
                    int pos = dialog.title.indexOf("%S", dialog.startX);
                    if (pos > 0) {
                        dialog.label = dialog.title.substring(dialog.startX, pos);
                        dialog.startX = pos + 2;
                    } else {
                        dialog.label = dialog.title.substring(dialog.startX, dialog.title.length());
                        dialog.startX = pos;
                    }
                    int speaker = dialog.startY;
                    int flags;
                    int x;
                    if (speaker == 0) {
                        flags = 834;
                        x = 0;
                    } else {
                        x = dialog.width - 48;
                        flags = 538;
                    }
                    MessageWindow window = dialog.slots[speaker];
                    // Each window gets setText only the first time. Later segments reuse it and
                    // reset only text, paging and flags.
                    if (window.text == null) {
                        window.setText(dialog.label, 0, x, 0, x, 0, dialog.height, 48, 0L, flags);
                    } else {
                        window.text = dialog.label;
                        window.pageEnd = 0;
                        window.charIndex = 0;
                        window.flags = flags;
                    }
                    // Bits 1 and 2 stay set once a side has spoken, so both windows remain drawn
                    // while the other one talks.
                    if (dialog.startY == 0) {
                        dialog.offsetX |= 1;
                    } else {
                        dialog.offsetX |= 2;
                    }
                    dialog.kind++;
                } else if (step == 2) {
                    MessageWindow window = dialog.slots[dialog.startY];
                    // Both window bits must be set before the dialogue moves on.
                    if ((window.flags & 0x10000000) != 0 && (window.flags & 0x8000000) != 0) {
                        if (dialog.startX < 0) {
                            dialog.kind++;
                            dialog.offsetX |= 16;
                        } else {
                            dialog.startY = (dialog.startY + 1) & 1;
                            dialog.kind = 4;
                            dialog.offsetY = 5;
                        }
                    }
                } else if (step == 3) {
                    dialog.title = null;
                    dialog.label = null;
                    for (int i = 0; i < 2; i++) {
                        dialog.slots[i].finish();
                    }
                    dialog.kind = 10;
                } else if (step == 4) {
                    dialog.offsetY--;
                    if (dialog.offsetY == 0) {
                        dialog.kind = 1;
                    }
                }
                if ((dialog.offsetX & 1) != 0) {
                    dialog.slots[0].draw();
                }
                if ((dialog.offsetX & 2) != 0) {
                    dialog.slots[1].draw();
                }
            }
        } else if (this.messageState == 20) {
            String text = message;
            if (text != null) {
                canvas.drawText(text, (Canvas.width - canvas.stringWidth(text)) / 2, (Canvas.height - Canvas.fontHeight) / 2, 16777215, 0);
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
        // to 12 only when bit 16 of attackState is set. 80 and 100 clear and return true exactly
        // once, then messageState is -1.
        int flags = this.messageFlags | 0x22;
        int step = this.messageState;
        if (step == 0) {
            int type = this.attackState;
            int y;
            // Type 0 sits at the bottom, type 2 is centred in the lower half, and other types sit
            // at the top. Example: with height 320, half is 160 and type 2 gets y = 160 + 32 =
            // 192.
            if (type == 0) {
                y = Canvas.height - 96;
            } else if (type == 2) {
                int half = Canvas.height >> 1;
                y = ((half - 96) >> 1) + half;
            } else {
                y = 0;
            }
            if (type < 4) {
                if (type == 1) {
                    message = messageWindow.loadMessage(this.messageId);
                    this.messageState = 20;
                    this.pendingDelay = 10;
                    return false;
                }
                MessageWindow window = messageWindow;
                window.iconIndex = -1;
                window.text = null;
                window.text = window.loadMessage(this.messageId);
                window.flags = flags;
                window.lineSpace = 1;
                window.lineHeight = Canvas.fontHeight + 1;
                window.width = 240;
                window.height = 96;
                window.visibleCols = 20;
                window.rows = 8;
                window.totalCols = 20;
                if ((flags & 0x70) != 0) {
                    window.visibleCols = 0;
                }
                window.delay = 0L;
                window.elapsed = 0L;
                window.originX = 0;
                window.originY = y;
                // Colours and line limits get defaults only when both of a pair are zero, so
                // values set earlier are kept.
                if (window.textColor == 0 && window.shadowColor == 0) {
                    window.textColor = MessageWindow.textColors[0];
                    window.shadowColor = MessageWindow.shadowColors[0];
                }
                if (window.paddingX == 0 && window.paddingY == 0) {
                    window.paddingX = 20;
                    window.paddingY = 10;
                }
                window.charIndex = 0;
                window.pageEnd = 0;
                Actor anchor = window.portrait;
                anchor.id = 592;
                anchor.pose = 0;
                MessageWindow.handler.run(anchor, null);
                messageWindow.charDelay = 1;
                messageWindow.delayCounter = 1;
            } else {
                dialog.kind = 0;
                dialog.startX = 0;
                dialog.index = this.messageId;
                dialog.offsetX = 0;
                dialog.slots[0].windowId = 6;
                dialog.slots[1].windowId = 7;
            }
            messageWindow.lineSpace = 3;
            this.messageState = 10;
        } else if (step == 20) {
            // Ends when the delay runs out or select is pressed, whichever comes first.
            if (!consumeDelay() || isSelectPressed()) {
                this.messageState = 80;
            }
        } else if (step == 80 || step == 100) {
            message = null;
            this.messageState = -1;
            return true;
        } else if (step == 10) {
            if ((this.attackState & 15) < 4) {
                messageWindow.update();
                if ((messageWindow.flags & 0x1000000) != 0) {
                    this.messageState = 80;
                }
            } else {
                if (dialog.index != 0) {
                    dialog.slots[0].update();
                    dialog.slots[1].update();
                }
                if ((dialog.offsetX & 16) != 0) {
                    this.messageState = 80;
                }
            }
        } else if (step == 11) {
            if ((this.attackState & 16) == 0) {
                this.messageState = 80;
            } else {
                this.messageState = step + 1;
            }
        }
        return false;
    }

    void resetLevel() {
        this.state = 10;
        if ((this.options & 2) != 0) {
            this.subState = 10;
            currentTrack = 1;
            soundPlayer.playInternal(1, true, false);
        } else {
            this.subState = 0;
        }
        this.scene = 20;
        // Units with flag bit 1 get their action and move points refilled only on a fresh start. A
        // restored game keeps the points it was saved with.
        if ((this.options & 2) != 0 && !this.restored) {
            this.systemMenuState = 0;
            this.systemMenuIndex = 0;
            this.systemMenuCount = 4;
            this.systemMenuState = 5;
            this.endCounters[0] = 0;
            for (int i = 0; i < this.unitCount; i++) {
                if ((this.units[i].flags & 1) != 0) {
                    this.units[i].hp = this.units[i].maxHp;
                    this.units[i].energy = this.units[i].maxEnergy;
                }
            }
        }
        initSpriteLayout();
        turnCount = 0;
    }

    void initPositions() {
        // While autoMode is positive the markers keep their current places.
        if (this.autoMode > 0) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            this.endCounters[i] = 0;
            this.slotY[i] = 0;
        }
        // actingUnit is kept if already set, else selectedUnit, else activeUnit. One of them must
        // be non-null, or the reads below throw NullPointerException.
        if (actingUnit == null && (actingUnit = selectedUnit) == null) {
            actingUnit = this.activeUnit;
        }
        // Only markers 0 to 3 are placed; 4 and 5 stay at zero, matching menuItemCount 4.
        for (int i = 0; i < 4; i++) {
            this.endCounters[i] = actingUnit.screenX - 9;
            this.slotY[i] = actingUnit.screenY - 44 - 14;
        }
        this.menuSelection = 0;
        this.menuItemCount = 4;
    }


    int loadSaveSlot(int slot, int mode) {
        Buffer[] slots = this.saveSlots;
        // Slots past the array end report no save. A missing Buffer is created on first use.
        if (slot >= slots.length) {
            return 0;
        }
        try {
            if (slots[slot] == null) {
                slots[slot] = new Buffer();
            }
            Buffer buffer = this.saveSlots[slot];
            byte[] fileData = new byte[16384];
            if (!Engine.initSaveFile("save_63temp" + slot)) {
                return 0;
            }
            Engine.readFile(fileData, 16384);
            int header = Engine.readInt(fileData, 0);
            // A zero header means no save. The header is also the return value, and startSession
            // treats any positive result as an existing save.
            if (header == 0) {
                return 0;
            }
            buffer.left = Engine.readInt(fileData, 4);
            buffer.right = Engine.readInt(fileData, 8);
            int pos = 12;
            for (int i = 0; i < 4; i++) {
                buffer.flags[i] = fileData[pos];
                pos++;
            }
            if (mode == 1) {
                // Mode 1 reads only the summary. 16 + 1312 = 1328 is the offset where the full
                // layout stores turnCount: 99 item pairs (792 bytes), 512 flag bytes, then
                // inventory.bottom and mover.scriptCounter come first. That int lands in buffer.top.
                buffer.top = Engine.readInt(fileData, pos + 1312);
            }
            if (mode == 0) {
                for (int i = 0; i < 99; i++) {
                    this.inventory.cells[i][0] = Engine.readInt(fileData, pos);
                    pos += 4;
                    this.inventory.cells[i][1] = Engine.readInt(fileData, pos);
                    pos += 4;
                }
                for (int i = 0; i < 512; i++) {
                    this.mover.eventFlags[i] = fileData[pos];
                    pos++;
                }
                this.inventory.bottom = Engine.readInt(fileData, pos);
                pos += 4;
                this.mover.scriptCounter = Engine.readInt(fileData, pos);
                pos += 4;
                turnCount = Engine.readInt(fileData, pos);
                pos += 4;
                cursorX = Engine.readInt(fileData, pos);
                pos += 4;
                cursorY = Engine.readInt(fileData, pos);
                pos += 4;
                this.unitCount = Engine.readInt(fileData, pos);
                pos += 4;
                // unitCount comes straight from the file and sizes this loop. units holds 128
                // entries, and the 16384-byte buffer fits about 70 records after offset 1344.
                for (int i = 0; i < this.unitCount; i++) {
                    // Each unit record is 53 four-byte ints (212 bytes): 34 scalar fields, 8
                    // buffTimers, 7 statusTimers, then weaponItem, armorItem and two items. Units start at offset 1344,
                    // so adding or reordering a field shifts every later unit and the trailing
                    // totals.
                    TrackState unit = new TrackState();
                    this.units[i] = unit;
                    scriptRunner.reset(unit.sprite);
                    // Every field is stored as a full int and narrowed by its cast, so a value
                    // outside the field's range wraps instead of failing.
                    unit.id = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.classId = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.skillSource = (byte) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.sprite.id = Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.flags = Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.status = Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.tileX = Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.tileY = Engine.readInt(fileData, pos);
                    pos += 4;
                    byte dir = unit.direction = (byte) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.sprite.pose = dir;
                    unit.moveType = (byte) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.armorType = (byte) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.hp = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.maxHp = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.energy = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.maxEnergy = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.exp = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.level = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.moveRange = (byte) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.attack = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.defense = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.magic = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.magicDefense = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.hit = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.evasion = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.speed = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.resistSlot26 = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.baseMoveRange = (byte) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.baseAttack = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.baseDefense = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.baseMagic = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.baseMagicDefense = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.baseHit = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.baseEvasion = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.baseSpeed = (short) Engine.readInt(fileData, pos);
                    pos += 4;
                    for (int j = 0; j < 8; j++) {
                        unit.buffTimers[j] = Engine.readInt(fileData, pos);
                        pos += 4;
                    }
                    for (int j = 0; j < 7; j++) {
                        unit.statusTimers[j] = Engine.readInt(fileData, pos);
                        pos += 4;
                    }
                    unit.weaponItem = Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.armorItem = Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.item1 = Engine.readInt(fileData, pos);
                    pos += 4;
                    unit.item2 = Engine.readInt(fileData, pos);
                    pos += 4;
                    short type = unit.classId;
                    // Units with classId 0 or below skip every table-derived field and keep only
                    // what was read.
                    if (type > 0) {
                        short[][] table = GameData.unitClasses;
                        setClassMembers(unit, type);
                        // The double cast keeps only the low 8 bits with sign, so a table value of
                        // 200 becomes -56.
                        unit.side = (short) (byte) table[type][15];
                        unit.aiType = table[type][17];
                        unit.rank = table[type][24];
                        // debug setting: boost the player's own units
                        if ((GameConfig.debugFlags & 2) != 0 && unit.id == 1) {
                            unit.level = 10;
                            unit.rank = 8;
                            unit.hp = 2000;
                            unit.maxHp = 2000;
                            unit.energy = 1000;
                            unit.maxEnergy = 1000;
                            unit.moveRange = 30;
                            unit.weaponItem = 60;
                        }
                        short[] abilities = unit.rewards;
                        short[][] types = GameData.unitClasses;
                        abilities[0] = types[type][18];
                        abilities[1] = types[type][19];
                        unit.eventId = types[type][25];
                        if (unit.skillSource <= 0) {
                            // loadSkillLists runs first. The copies below take whatever
                            // listCounts counts and listIds rows hold after it.
                            loadSkillLists(unit);
                            for (int j = 0; j < this.listCounts[0]; j++) {
                                unit.skillIds[j] = this.listIds[0][j];
                            }
                            int j = 0;
                            int[] counts;
                            while (true) {
                                counts = this.listCounts;
                                if (j >= counts[1]) {
                                    break;
                                }
                                unit.magicIds[j] = this.listIds[1][j];
                                j++;
                            }
                            unit.skillCount = counts[0];
                            unit.magicCount = counts[1];
                        } else {
                            ItemInfo record = new ItemInfo();
                            unit.skillCount = 0;
                            unit.magicCount = 0;
                            // Table columns 26 to 29 hold the ids stored in magicIds and 30 to 33
                            // their magicChances. An id whose item has flag 0x800 counts in magicCount;
                            // otherwise flag 0x400 counts it in skillCount; otherwise in neither.
                            for (int j = 0; j < 4; j++) {
                                short[][] rows = GameData.unitClasses;
                                short unitType = unit.classId;
                                short[] row = rows[unitType];
                                int column = j + 26;
                                // magicIds keeps the column position j, so a zero column leaves a
                                // gap while magicCount and skillCount count only the nonzero ids.
                                if (row[column] > 0) {
                                    int[] ids = unit.magicIds;
                                    ids[j] = rows[unitType][column];
                                    unit.magicChances[j] = rows[unitType][j + 30];
                                    gameData.loadItem(ids[j], record);
                                    short flags = record.flags;
                                    if ((flags & 0x800) != 0) {
                                        unit.magicCount++;
                                    } else if ((flags & 0x400) != 0) {
                                        unit.skillCount++;
                                    }
                                }
                            }
                        }
                        short[][] rows = GameData.unitClasses;
                        short unitType = unit.classId;
                        unit.aiMode = rows[unitType][34];
                        unit.aiGoal = rows[unitType][35];
                    }
                }
                this.mover.regionLeft = Engine.readInt(fileData, pos);
                pos += 4;
                this.mover.regionTop = Engine.readInt(fileData, pos);
                pos += 4;
                this.mover.regionRight = Engine.readInt(fileData, pos);
                pos += 4;
                this.mover.regionBottom = Engine.readInt(fileData, pos);
                // This is the last field, read at pos + 4 without advancing, so regionBottom and
                // regionTerrain are the final two ints of the record.
                this.mover.regionTerrain = Engine.readInt(fileData, pos + 4);
            }
            return header;
        } catch (Exception e) {
            return 0;
        }
    }

    void prepareActionList(int listMode) {
        ItemInfo record = new ItemInfo();
        this.listMenuState = 0;
        this.menuItemCount = 2;
        this.menuSelection = 0;
        this.attackState = listMode;
        this.listRow = 0;
        // Mode 1 lists owned items from inventory into row 0 only. Any other mode copies both the
        // keys and values lists from actingUnit.
        if (listMode == 1) {
            this.listCounts[0] = 0;
            int i = 0;
            int j = 0;
            while (true) {
                Buffer data = this.inventory;
                if (i >= data.bottom) {
                    break;
                }
                gameData.loadItem(data.cells[i][0], record);
                // Only items whose frame has neither 0x100 nor 0x200 set and whose id is not
                // negative are listed, packed from index 0. items[i][1] supplies the amount.
                if ((record.flags & 0x300) == 0) {
                    int[][] items = this.inventory.cells;
                    if (items[i][0] >= 0) {
                        this.listIds[0][j] = record.id;
                        this.listIconSheets[0][j] = record.iconSprite;
                        this.listIconFrames[0][j] = record.iconFrame;
                        this.listValues[0][j] = items[i][1];
                        j++;
                    }
                }
                i++;
            }
            int[] counts = this.listCounts;
            counts[0] = j;
            counts[1] = 0;
            if (counts[0] == 0) {
                // 81 marks an empty owned-item list; the unit path below uses 80 for empty.
                this.listMenuState = 81;
            } else {
                this.listMenuState = 0;
            }
            return;
        }
        int[] counts = this.listCounts;
        TrackState unit = actingUnit;
        counts[0] = unit.skillCount;
        counts[1] = unit.magicCount;
        for (int i = 0; i < this.listCounts[0]; i++) {
            int[][] ids = this.listIds;
            ids[0][i] = actingUnit.skillIds[i];
            gameData.loadItem(ids[0][i], record);
            this.listIconSheets[0][i] = record.iconSprite;
            this.listIconFrames[0][i] = record.iconFrame;
            this.listValues[0][i] = record.cost;
        }
        int i = 0;
        int[] totals;
        while (true) {
            totals = this.listCounts;
            if (i >= totals[1]) {
                break;
            }
            int[][] ids = this.listIds;
            ids[1][i] = actingUnit.magicIds[i];
            gameData.loadItem(ids[1][i], record);
            this.listIconSheets[1][i] = record.iconSprite;
            this.listIconFrames[1][i] = record.iconFrame;
            this.listValues[1][i] = record.cost;
            i++;
        }
        // 80 is set only when both lists are empty.
        if (totals[0] + totals[1] == 0) {
            this.listMenuState = 80;
        } else {
            this.listMenuState = 0;
        }
    }

    boolean isBlocked(int tx, int ty) {
        // Any of the low three mark bits marks the tile blocked.
        return isBlockedFor(tx, ty, 7);
    }

    /**
     * Removes an item's stat bonuses from st. Returns false without changes when the frame is
     * missing or its flags carry neither 0x100 nor 0x200.
     */
    boolean removeEquipStats(TrackState st, int id) {
        ItemInfo record = new ItemInfo();
        if (!gameData.loadItem(id, record)) {
            return false;
        }
        short flags = record.flags;
        if ((flags & 0x300) == 0) {
            return false;
        }
        if ((flags & 0x100) != 0) {
            st.weaponItem = 0;
        }
        if ((flags & 0x200) != 0) {
            st.armorItem = 0;
        }
        // Compound subtraction narrows to each field's type, so a byte field such as moveRange
        // at -100 minus 50 wraps to 106.
        st.attack -= record.attack;
        st.defense -= record.defense;
        st.magic -= record.magic;
        st.magicDefense -= record.magicDefense;
        st.hit -= record.hit;
        st.evasion -= record.evasion;
        st.speed -= record.speed;
        st.moveRange -= record.moveRange;
        st.maxHp -= record.maxHp;
        st.maxEnergy -= record.maxEnergy;
        return true;
    }

    void startSession(int action, boolean isNew) {
        // Action 8 leaves the game and ends the session without touching the menus.
        if (action == 8) {
            inGame = false;
            this.menuShown = false;
            return;
        }
        this.onTitle = isNew;
        this.menuShown = true;
        if (isNew) {
            turnCount = 0;
            soundPlayer.playInternal(0, true, false);
            this.menuState = 10;
            this.confirmState = 0;
            setLightMode(0);
            this.menuItemCount = 4;
            this.actionMask = 3;
            this.menuSelection = 0;
            this.boxSize = 0;
            // hasSave reflects only slot 0, read in summary mode 1.
            if (loadSaveSlot(0, 1) > 0) {
                this.hasSave = true;
            } else {
                this.hasSave = false;
            }
            // launchMode 2 is consumed here and reset, so it applies once.
            if (launchMode == 2) {
                this.mapLoaded = true;
                launchMode = 0;
            } else {
                this.mapLoaded = true;
            }
            initTitleButtons();
        } else {
            inGame = true;
            this.mapLoaded = true;
            this.menuState = 20;
            // Options bit 2 selects menuItemCount 5, otherwise 6.
            if ((this.options & 2) != 0) {
                this.menuItemCount = 5;
            } else {
                this.menuItemCount = 6;
            }
            this.actionMask = 3;
            this.menuSelection = 0;
            initSpriteLayout();
        }
        this.boxSize = 12;
    }

    boolean hasTileFlag(int tx, int ty, int mask) {
        if (Camera.getTileUnit(tx, ty) > 0) {
            return false;
        }
        // Bit 0x08 is masked off, so a mask of 0x08 alone always gives false. An occupied tile
        // gives false before the attribute is read.
        return (Camera.getTileMarks(tx, ty) & 0xf7 & mask) > 0;
    }

    /** True when the cell carries any bit of mask, whether or not a unit stands on it. */
    boolean isBlockedFor(int tx, int ty, int mask) {
        return (Camera.getTileMarks(tx, ty) & mask) > 0;
    }

    boolean consumeDelay() {
        int count = this.pendingDelay;
        // Never drops below zero; returns false when nothing is pending.
        if (count > 0) {
            this.pendingDelay = count - 1;
            return true;
        }
        return false;
    }

    void consumeMP(TrackState st) {
        st.moveState = 0;
        st.offsetX = 0;
        // Clears remaining movement and marks the unit with bit 0x4000000; other flag bits are
        // kept.
        st.flags |= 0x4000000;
        st.stepCounters[0] = 0;
    }

    /**
     * Returns true only when no plate targets (x, y), with y shifted by selectedUnit.direction in
     * mode 1. Matching plates may also have offsetX reset to -1.
     */
    boolean isTileClear(int x, int y, int mode) {
        byte extraY = mode == 1 ? selectedUnit.direction : (byte) 0;
        int matches = 0;
        // All 64 slots are scanned even after a match so that every matching plate gets the reset.
        for (int i = 63; i >= 0; i--) {
            Projectile plate = this.effects[i];
            if (plate != null) {
                Actor target = plate.sprite;
                if (target.id == x && target.pose == y + extraY) {
                    int status = plate.left;
                    // A 0x2000 plate is reset only when target.image is odd. Any other plate needs
                    // both 0x40000 and 0x80000 set.
                    if ((status & 0x2000) != 0) {
                        if ((target.image & 1) != 0) {
                            plate.offsetX = -1;
                        }
                    } else if ((0x40000 & status) != 0 && (0x80000 & status) != 0) {
                        plate.offsetX = -1;
                    }
                    matches++;
                }
            }
        }
        return matches == 0;
    }

    void startBanner(int index) {
        this.bannerState = 0;
        this.bannerIndex = index;
    }

    /**
     * rangeMap is cleared and refilled on every call. The result reads bit 0x10 of each
     * candidate's tile after fillArea, and st itself never counts.
     */
    boolean checkRange(TrackState st, int range, int side) {
        buildWalkMask(rangeMap);
        fillArea(st.tileX, st.tileY, range, 0, 2, 16, 0, 0, 0);
        for (int i = 0; i < this.unitCount; i++) {
            TrackState[] units = this.units;
            // Units with any of bits 0x200038 are skipped.
            if ((units[i].flags & 0x200038) == 0 && matchesSide(units[i], side)) {
                TrackState[] others = this.units;
                if (st != others[i] && (Camera.getTileMarks(others[i].tileX, others[i].tileY) & 0x10) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    void openSaveScreen(int action, boolean saveMode, int returnScene) {
        initShortSpriteLayout();
        this.returnScene = returnScene;
        // Action 8 sets saveStep to 80 and leaves saveMode as it was. returnScene and the control layout
        // apply on both paths.
        if (action == 8) {
            this.saveStep = 80;
            return;
        }
        this.saveMode = saveMode;
        this.saveStep = 0;
    }

    int findUnitsInRange(TrackState st, int range, int side) {
        // The cost limit is ten per range step: range 3 accepts a unit whose fill value is 960 or
        // more, since 990 - 960 = 30.
        int limit = range * 10;
        this.candidateCount = 0;
        for (int i = 0; i < this.unitCount; i++) {
            TrackState[] units = this.units;
            if ((units[i].flags & 0x200038) == 0 && matchesSide(units[i], side)) {
                TrackState[] others = this.units;
                if (st != others[i]) {
                    TrackState other = others[i];
                    // A fresh map sized mapHeight by mapWidth, indexed [y][x], is built for each
                    // candidate because markBlockedExcept takes both st and other.
                    int[][] costs = new int[Camera.mapHeight][Camera.mapWidth];
                    buildWalkMask(costs);
                    markBlockedExcept(st, other, costs);
                    propagateMoveCosts(costs, st.tileX, st.tileY);
                    // the flood fill counts down from 990
                    if (990 - costs[other.tileY][other.tileX] <= limit) {
                        int[] found = this.candidates;
                        int count = this.candidateCount;
                        // candidates stores indices into units. The list is reset at the start of
                        // each call.
                        found[count] = i;
                        this.candidateCount = count + 1;
                    }
                }
            }
        }
        return this.candidateCount;
    }

    void startMapIntro(int startIndex, int pathId) {
        this.scene = 100;
        this.shopStep = 0;
        this.messageIndex = startIndex;
        this.shopId = pathId;
        this.shopMode = 0;
        this.listCursor = 0;
        this.listScroll = 0;
        if ((GameConfig.debugFlags & 2) != 0) {
            this.inventory.right = 999999;
        }
        this.listSize = gameData.loadShop(pathId, this.shopList);
        this.itemDescription = "";
        if (gameData.loadItem(this.shopList[this.listCursor][0], this.shopItemInfo)) {
            this.itemDescription = messageWindow.loadMessage(this.shopItemInfo.descriptionId);
        }
        this.descWidth = canvas.stringWidth(this.itemDescription);
        this.descScrollX = Canvas.width;
        // Rounds listSize down to a multiple of 6, so 17 gives 12. Java division truncates toward
        // zero, so a negative count stays non-positive and is clamped to 0.
        this.maxScroll = this.listSize / 6 * 6;
        if (this.maxScroll <= 0) {
            this.maxScroll = 0;
        }
    }

    /**
     * Side 0 selects units without bit 4; any other side value selects units with it.
     */
    boolean matchesSide(TrackState st, int side) {
        if (side == 0) {
            if ((st.flags & 4) != 0) {
                return false;
            }
        } else if ((st.flags & 4) == 0) {
            return false;
        }
        return true;
    }

    void openShop(int action) {
        initShortSpriteLayout();
        // Action 8 sets loadStep to 80 without calling setLightMode.
        if (action == 8) {
            this.loadStep = 80;
            return;
        }
        setLightMode(1);
        this.shopCursor = 0;
        this.loadStep = 0;
    }

    /**
     * Not symmetric, and true when b stands on a's side (see isSameSide): if a has bit 1 or 2, b
     * counts when it lacks bit 4; otherwise b counts only when it has bit 4.
     */
    boolean sharesSide(TrackState a, TrackState b) {
        if ((a.flags & 3) != 0) {
            if ((b.flags & 4) != 0) {
                return false;
            }
        } else if ((b.flags & 4) == 0) {
            return false;
        }
        return true;
    }

    boolean isSameSide(TrackState a, TrackState b) {
        return sharesSide(a, b);
    }

    void countSides(int duration) {
        this.panelShown = 1;
        this.panelTimer = duration;
        int[] counts = this.panelCounts;
        counts[2] = 0;
        counts[1] = 0;
        counts[0] = 0;
        for (int i = 0; i < this.unitCount; i++) {
            int flags = this.units[i].flags;
            // Bit 4 wins over bits 1 and 2, and bit 1 over bit 2, so each unit counts once. Units
            // with none of them count nowhere.
            if ((flags & 4) != 0) {
                this.panelCounts[2]++;
            } else if ((flags & 1) != 0) {
                this.panelCounts[0]++;
            } else if ((flags & 2) != 0) {
                this.panelCounts[1]++;
            }
        }
    }

    /**
     * Returns false when the frame cannot be loaded, so a missing id never matches.
     */
    boolean hasItemFlag(int id, int mask) {
        ItemInfo record = new ItemInfo();
        if (!gameData.loadItem(id, record)) {
            return false;
        }
        return (record.flags & mask) != 0;
    }

    void giveStageReward(int action) {
        if (action == 8) {
            this.rewardState = 80;
            return;
        }
        this.allyCount = 0;
        for (int i = 0; i < this.unitCount; i++) {
            if ((this.units[i].flags & 1) != 0) {
                this.allyCount++;
            }
        }
        // The reward row comes from column 6 of the stage entry. Column 0 is split evenly among
        // units with bit 1.
        this.rewardTotal = GameData.stageRewards[GameData.stages[this.previousStageId][6]][0];
        // Integer division drops the remainder, so 100 among 3 gives 33 each. With no bit-1 unit,
        // allyCount is 0 and the division throws ArithmeticException.
        this.rewardShare = this.rewardTotal / this.allyCount;
        for (int i = 0; i < this.unitCount; i++) {
            TrackState[] units = this.units;
            if ((units[i].flags & 1) != 0) {
                units[i].exp += this.rewardShare;
            }
        }
        // Column 1 goes to inventory.right. Columns 2 to 4 are item ids and 5 to 7 their amounts;
        // ids of 0 or below are skipped.
        this.inventory.right += GameData.stageRewards[GameData.stages[this.previousStageId][6]][1];
        ItemInfo record = new ItemInfo();
        for (int i = 0; i < 3; i++) {
            int itemId = GameData.stageRewards[GameData.stages[this.previousStageId][6]][i + 2];
            if (itemId > 0) {
                gameData.loadItem(itemId, record);
                addItem(record.id, GameData.stageRewards[GameData.stages[this.previousStageId][6]][i + 5]);
            }
        }
        this.rewardState = 0;
    }


    /**
     * Runs one frame. In the menu, every path returns before the play update below is reached.
     */
    public void update() {
        boolean finished = false;
        if (menuShown) {
            int state = menuState;
            if (state == 0) {
                if (engine.anyRepeat(5)) {
                    menuState = 20;
                }
            } else if (state != 60 && state != 40) {
                if (state == 50) {
                    if (engine.anyRepeat(5)) {
                        int page = ++pageIndex;
                        int pages = pageCount;
                        // Stepping past the last page returns to the menu with the page index back
                        // at 0.
                        if (page >= pages) {
                            pageIndex = 0;
                            menuState = 20;
                        }
                    }
                } else if (state == 20) {
                    this.menuItemsShown = true;
                    if (onTitle) {
                        int phase = titlePhase;
                        boolean activate;
                        if (phase != 0) {
                            if (phase == 20) {
                                // the first press selects a title button, a second press on it confirms
                                boolean pressedAgain = false;
                                for (int button = 0; button < 5; button++) {
                                    if (!engine.isJustPressed(buttonIds[button])) {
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
                                engine.setScene(1);
                                menuState = 21;
                                startOption = 0;
                                app.draw.Actor button = new app.draw.Actor();
                                // Earlier buttons are cleared before this screen's buttons are
                                // registered.
                                engine.setScene(0);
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
                                button.image = 120;
                                button.frame = 60;
                                button.srcX = centerX;
                                button.srcY = centerY;
                                engine.addSprite(button);
                                this.introState = 0;
                                // A new game starts with all four stage record flags cleared.
                                for (int slot = 0; slot < 4; slot++) {
                                    inventory.flags[slot] = 0;
                                }
                                canvas.setFont(20, false);
                            } else if (selection == 1) {
                                slotUsed[0] = loadSaveSlot(0, 1);
                                if (hasSave) {
                                    engine.setScene(1);
                                    soundPlayer.playEffect(22);
                                    menuState = 48;
                                    confirmState = 49;
                                    this.pendingDelay = 1;
                                    this.endCounters[0] = 1;
                                    initSpriteLayout();
                                } else {
                                    soundPlayer.playEffect(21);
                                    initTitleButtons();
                                }
                            } else if (selection == 2) {
                                soundPlayer.playEffect(22);
                                engine.setScene(1);
                                menuState = 21;
                                startOption = 4;
                            } else if (selection == 3) {
                                // options screen: remember the current settings so that cancel can restore them
                                soundPlayer.playEffect(22);
                                this.optionsState = 0;
                                savedSoundEnabled = soundOn;
                                this.savedMode = RegionChecker.regionCode;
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
                                BitmapHolder panel = sprites.loadImage(55);
                                // Centres the panel image in the view. The buttons below are
                                // placed relative to this corner.
                                panelX = (Canvas.width - panel.getWidth()) / 2;
                                panelY = (Canvas.height - panel.getHeight()) / 2;
                                app.draw.Actor button = new app.draw.Actor();
                                engine.setScene(0);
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
                                button.image = 120;
                                button.frame = 40;
                                button.srcX = okX;
                                button.srcY = okY;
                                engine.addSprite(button);
                                button.reset();
                                button.flags = Integer.MIN_VALUE;
                                button.id = 30;
                                int cancelX = left + 272 - 43 - 28;
                                button.x = cancelX - 20;
                                button.y = buttonY;
                                button.width = 100;
                                button.height = 60;
                                button.image = 120;
                                button.frame = 42;
                                button.srcX = cancelX;
                                button.srcY = okY;
                                engine.addSprite(button);
                                button.reset();
                                button.flags = Integer.MIN_VALUE;
                                button.id = 31;
                                // The sound on and off buttons have no image and sit side by side
                                // on one row.
                                button.x = left + 45;
                                int toggleY = button.y = top + 96 - 10;
                                button.width = 110;
                                button.height = 60;
                                engine.addSprite(button);
                                button.reset();
                                button.flags = Integer.MIN_VALUE;
                                button.id = 32;
                                button.x = left + 160;
                                button.y = toggleY;
                                button.width = 110;
                                button.height = 60;
                                engine.addSprite(button);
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
                                button.image = 120;
                                button.frame = 52;
                                button.srcX = knobX;
                                button.srcY = knobY;
                                engine.addSprite(button);
                                menuState = 160;
                            } else if (selection == 4) {
                                soundPlayer.playEffect(22);
                                app.draw.Actor button = new app.draw.Actor();
                                engine.setScene(0);
                                button.reset();
                                button.flags = Integer.MIN_VALUE;
                                button.id = 30;
                                int closeX = Canvas.originX + 348;
                                button.x = closeX - 20;
                                int closeY = Canvas.originY + Canvas.height - 80;
                                button.y = closeY - 20;
                                button.width = 150;
                                button.height = 100;
                                button.image = 120;
                                button.frame = 38;
                                button.srcX = closeX;
                                button.srcY = closeY;
                                engine.addSprite(button);
                                this.aboutState = 0;
                                menuState = 170;
                            }
                        }
                    } else {
                        // Bit 1 of options selects the five-entry menu. Otherwise the six-entry
                        // menu below is used, so the same selection index means different actions.
                        checkMenuInput(1);
                        if (isSelectPressed()) {
                            soundPlayer.playEffect(22);
                            if ((options & 2) != 0) {
                                switch (menuSelection) {
                                    case 0:
                                        startSession(8, false);
                                        resumeDelay = 30;
                                        break;
                                    case 1:
                                        restoreBaseStats();
                                        saveUnitRecords();
                                        // Saving first restores the units' base stats and copies
                                        // them to unitRecords. Case 2 opens loading without that.
                                        openSaveScreen(1, true, scene);
                                        startSession(8, false);
                                        scene = 300;
                                        break;
                                    case 2:
                                        openSaveScreen(1, false, scene);
                                        startSession(8, false);
                                        scene = 300;
                                        break;
                                    case 3:
                                        // Turning sound back on restarts the current track from
                                        // the player.
                                        if (soundOn) {
                                            soundOn = false;
                                            soundPlayer.stopAll();
                                            soundPlayer.setEnabled(false);
                                        } else {
                                            soundOn = true;
                                            soundPlayer.setEnabled(true);
                                            soundPlayer.playInternal(currentTrack, true, false);
                                        }
                                        break;
                                    case 4:
                                        menuState = 40;
                                        confirmState = 43;
                                        this.endCounters[0] = 1;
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
                                        this.endCounters[0] = 1;
                                        break;
                                    case 2:
                                        menuState = 45;
                                        confirmState = 46;
                                        this.endCounters[0] = 1;
                                        this.pendingDelay = 1;
                                        slotUsed[0] = loadSaveSlot(0, 1);
                                        break;
                                    case 3:
                                        if (soundOn) {
                                            soundOn = false;
                                            soundPlayer.stopAll();
                                            soundPlayer.setEnabled(false);
                                        } else {
                                            soundOn = true;
                                            soundPlayer.setEnabled(true);
                                            soundPlayer.playInternal(currentTrack, true, false);
                                        }
                                        break;
                                    case 4:
                                        // States 30 and 31 then show the summary until
                                        // tickPanel reports it is done.
                                        countSides(0);
                                        menuState = 30;
                                        break;
                                    case 5:
                                        menuState = 40;
                                        confirmState = 43;
                                        this.endCounters[0] = 1;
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
                if (tickPanel()) {
                    menuState = 20;
                }
            } else {
                switch (current) {
                    case 45:
                    case 48:
                        // While the file dialog reports true, the frame ends here. Otherwise
                        // control falls through to the yes/no handling.
                        if (consumeDelay()) {
                            return;
                        }
                        break;
                    // State 41 only runs the shared yes/no dialog below.
                    case 41:
                        break;
                    case 46:
                        if (saveSlots.length > 0) {
                            // save layout: total length, stage, record, AI state, cursor, then every unit
                            byte[] data = new byte[16384];
                            Engine.initSaveFile("save_63temp0");
                            // Placeholder for the total length, overwritten once the end offset is
                            // known.
                            Engine.writeInt(0, data, 0);
                            Engine.writeInt(stage, data, 4);
                            Engine.writeInt(inventory.right, data, 8);
                            int offset = 12;
                            for (int i = 0; i < 4; i++) {
                                data[offset] = inventory.flags[i];
                                offset++;
                            }
                            for (int i = 0; i < 99; i++) {
                                Engine.writeInt(inventory.cells[i][0], data, offset);
                                offset += 4;
                                Engine.writeInt(inventory.cells[i][1], data, offset);
                                offset += 4;
                            }
                            for (int i = 0; i < 512; i++) {
                                data[offset] = mover.eventFlags[i];
                                offset++;
                            }
                            Engine.writeInt(inventory.bottom, data, offset);
                            offset += 4;
                            Engine.writeInt(mover.scriptCounter, data, offset);
                            offset += 4;
                            Engine.writeInt(turnCount, data, offset);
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
                                    Engine.writeInt(unit.id, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.classId, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.skillSource, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.sprite.id, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.flags, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.status, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.tileX, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.tileY, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.direction, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.moveType, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.armorType, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.hp, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.maxHp, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.energy, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.maxEnergy, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.exp, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.level, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.moveRange, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.attack, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.defense, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.magic, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.magicDefense, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.hit, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.evasion, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.speed, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.resistSlot26, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.baseMoveRange, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.baseAttack, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.baseDefense, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.baseMagic, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.baseMagicDefense, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.baseHit, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.baseEvasion, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.baseSpeed, data, offset);
                                    offset += 4;
                                    for (int k = 0; k < 8; k++) {
                                        Engine.writeInt(unit.buffTimers[k], data, offset);
                                        offset += 4;
                                    }
                                    for (int k = 0; k < 7; k++) {
                                        Engine.writeInt(unit.statusTimers[k], data, offset);
                                        offset += 4;
                                    }
                                    Engine.writeInt(unit.weaponItem, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.armorItem, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.item1, data, offset);
                                    offset += 4;
                                    Engine.writeInt(unit.item2, data, offset);
                                    offset += 4;
                                }
                            }
                            Engine.writeInt(mover.regionLeft, data, offset);
                            offset += 4;
                            Engine.writeInt(mover.regionTop, data, offset);
                            offset += 4;
                            Engine.writeInt(mover.regionRight, data, offset);
                            offset += 4;
                            Engine.writeInt(mover.regionBottom, data, offset);
                            offset += 4;
                            Engine.writeInt(mover.regionTerrain, data, offset);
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
                        startSession(8, false);
                        return;
                    case 160: {
                        int optionsStep = this.optionsState;
                        if (optionsStep == 0) {
                            this.optionsState = 20;
                        } else if (optionsStep == 20) {
                            if (engine.isJustPressed(29)) {
                                soundPlayer.playEffect(22);
                                // Byte 0 of the config holds the sound flag and byte 4 the volume,
                                // written whole to "cfg".
                                Engine.initSaveFile("cfg");
                                if (soundOn) {
                                    configData[0] = 1;
                                } else {
                                    configData[0] = 0;
                                }
                                configData[4] = this.volume;
                                Log.d("save v:", new StringBuilder("vol:").append(configData[4]).toString());
                                Engine.writeFile(configData, configData.length);
                                if (RegionChecker.regionCode == 0) {
                                    canvas.setFont(16, true);
                                } else {
                                    canvas.setFont(20, false);
                                }
                                // States 90 and 95 each take one frame before 100 closes the
                                // screen, so OK and cancel both leave two frames later.
                                this.optionsState = 90;
                            } else if (engine.isJustPressed(30)) {
                                soundPlayer.playEffect(21);
                                this.optionsState = 80;
                            } else {
                                if (engine.isJustPressed(31)) {
                                    soundPlayer.playEffect(21);
                                    soundOn = true;
                                    soundPlayer.setEnabled(true);
                                    if (onTitle) {
                                        soundPlayer.playInternal(0, true, false);
                                    } else {
                                        soundPlayer.playInternal(1, true, false);
                                    }
                                } else if (engine.isJustPressed(32)) {
                                    soundPlayer.playEffect(21);
                                    soundOn = false;
                                    soundPlayer.stopAll();
                                    soundPlayer.setEnabled(false);
                                }
                                if (engine.isDown(33)) {
                                    // dragging the volume slider
                                    int sliderLeft = panelX + 48;
                                    int sliderTop = panelY + 191 - 30;
                                    int pointerX = engine.touchX;
                                    int pointerY = engine.touchY;
                                    // Drags count only inside the 166x60 strip the knob was laid
                                    // out on, so the geometry here must match the knob button
                                    // built for the options screen. Position 0..165 divided by the
                                    // step gives the volume, e.g. 165 / 11 = 15.
                                    if (pointerX >= sliderLeft && pointerY >= sliderTop && pointerX < sliderLeft + 166
                                            && pointerY < sliderTop + 60) {
                                        int position = pointerX - sliderLeft;
                                        sliderPos = position;
                                        app.draw.Actor knob = null;
                                        // The knob is the fifth button added to the options screen
                                        // (id 33), so it sits at index 4.
                                        if (4 < engine.spriteCount) {
                                            knob = engine.sprites[4];
                                        }
                                        int knobX = sliderLeft + position;
                                        knob.x = knobX - 30;
                                        knob.srcX = knobX;
                                        byte level = this.volume = (byte) (position / sliderStep);
                                        NabisWar.audioManager.setStreamVolume(3, level, 0);
                                    }
                                }
                            }
                        } else if (optionsStep == 80) {
                            // cancel: restore the settings remembered when the screen opened
                            if (!(soundOn = savedSoundEnabled)) {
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
                            RegionChecker.regionCode = this.savedMode;
                            byte level = this.volume = (byte) this.savedVolume;
                            NabisWar.audioManager.setStreamVolume(3, level, 0);
                            this.optionsState = 95;
                        } else if (optionsStep == 90) {
                            this.optionsState = 100;
                        } else if (optionsStep == 95) {
                            this.optionsState = 100;
                        } else if (optionsStep == 100) {
                            finished = true;
                        }
                        if (finished) {
                            // The title sprites are rebuilt before returning to the menu.
                            initTitleButtons();
                            menuState = 20;
                        }
                        return;
                    }
                    case 170: {
                        int about = this.aboutState;
                        if (about == 0) {
                            this.aboutState = 20;
                        } else if (about == 20) {
                            if (engine.isJustPressed(30)) {
                                soundPlayer.playEffect(21);
                                this.aboutState = 80;
                            }
                        } else if (about == 80) {
                            this.aboutState = 100;
                        } else if (about == 100) {
                            finished = true;
                        }
                        if (finished) {
                            initTitleButtons();
                            menuState = 20;
                        }
                        return;
                    }
                    case 60: {
                        int intro = this.introState;
                        if (intro == 0) {
                            // A negative value plays the scrolling intro text first. Otherwise
                            // that level is loaded straight away.
                            if (GameData.gameParams[17] < 0) {
                                this.introState = 1;
                                FrameTimer.count = 0;
                                message = messageWindow.loadMessage(1);
                            } else {
                                startSession(8, false);
                                transition.init(12);
                                restored = true;
                                // mapLoaded is false for the duration of the load and true only
                                // afterwards.
                                mapLoaded = false;
                                loadLevel(GameData.gameParams[17]);
                                mapLoaded = true;
                                updateUnits();
                                scene = 20;
                            }
                        } else if (intro == 1) {
                            this.introState = 2;
                            introNext = 2;
                            // Line count for wrapping at the screen width minus a 10 px margin on
                            // each side.
                            introLines = canvas.countLines(message, screenWidth - 20);
                            introRemaining = 1;
                            introScroll = 0;
                            Canvas.textStyle = 3;
                            Canvas.outlineColor = colorPrimary;
                            soundPlayer.playInternal(0, true, false);
                            transition.init(12);
                        } else if (intro == 2) {
                            if (transition.update()) {
                                this.introState = 20;
                            }
                        } else if (intro == 20) {
                            if (engine.isJustPressed(29)) {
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
                                        FrameTimer.count = 0;
                                    }
                                    if (isSelectPressed()) {
                                        this.introState = 80;
                                        introNext = 100;
                                    }
                                }
                            }
                        } else if (intro == 100) {
                            // Waits more than one tick after the fade before leaving the title.
                            if (FrameTimer.count > 1) {
                                onTitle = false;
                                message = null;
                                soundPlayer.stopAll();
                                finished = true;
                            }
                        } else if (intro == 80) {
                            // Starts the fade out and a 1000 interval hold. State 81 waits for
                            // both to finish, then jumps to introNext.
                            transition.init(13);
                            this.introState++;
                            frameTimer.setInterval(1000);
                        } else if (intro == 81 && !frameTimer.isHeld() && transition.update()) {
                            this.introState = introNext;
                            FrameTimer.count = 0;
                        }
                        if (finished) {
                            menuState = 61;
                        }
                        return;
                    }
                    case 61:
                        mapLoaded = false;
                        menuState = 85;
                        return;
                    case 80:
                        transition.init(13);
                        menuState = 81;
                        return;
                    case 81:
                        if (transition.update()) {
                            menuState = 60;
                        }
                        return;
                    case 40:
                        menuState = 41;
                        return;
                    case 42: {
                        // focus the first free unit of the side to move and mark the side's units
                        for (int i = 0; i < unitCount; i++) {
                            if ((units[i].flags & 0x38) != 0 || (units[i].status & 0x20) != 0
                                    || !matchesSide(units[i], turnCount & 1)) {
                                continue;
                            }
                            if (actingUnit == null) {
                                actingUnit = units[i];
                            }
                            if (selectedUnit == null) {
                                selectedUnit = units[i];
                            }
                            break;
                        }
                        // This marking pass ignores status bit 5, so it covers more units than the
                        // focus search.
                        int side = turnCount & 1;
                        for (int i = 0; i < unitCount; i++) {
                            if ((units[i].flags & 0x38) == 0 && matchesSide(units[i], side)) {
                                units[i].flags |= 0x1000000;
                            }
                        }
                        if (selectedUnit == null) {
                            selectedUnit = actingUnit;
                        }
                        TrackState focus = selectedUnit;
                        // The cursor moves to the focused unit and the view scrolls to it.
                        scrollTo(cursorX = focus.tileX, cursorY = focus.tileY);
                        mover.startTalk(selectedUnit, talkId);
                        this.state = 85;
                        startSession(8, false);
                        return;
                    }
                    case 43:
                        startSession(1, true);
                        scene = 10;
                        return;
                    case 83:
                        transition.init(13);
                        menuState = 84;
                        return;
                    case 84:
                        if (transition.update()) {
                            mapLoaded = false;
                            menuState = 85;
                        }
                        return;
                    case 85:
                        // The level loads again every frame until mapLoaded is set. Only then
                        // does the mode change.
                        loadLevel(GameData.gameParams[15]);
                        if (mapLoaded) {
                            startSession(8, false);
                        }
                        return;
                    default:
                        return;
                }
                // yes/no dialog: left/right toggles the choice, confirm applies it
                if (isLeftPressed() || isRightPressed()) {
                    soundPlayer.playEffect(21);
                    // Toggles the choice between 0 and 1.
                    this.endCounters[0] = this.endCounters[0] + 1 & 1;
                }
                if (isSelectPressed()) {
                    // Choice 0 proceeds to the stored confirmState. Choice 1 backs out to the
                    // menu.
                    if (this.endCounters[0] == 0) {
                        initSpriteLayout();
                        soundPlayer.playEffect(22);
                        menuState = confirmState;
                    }
                    if (this.endCounters[0] == 1) {
                        soundPlayer.playEffect(21);
                        // Backing out rebuilds the title sprites on the title screen. Otherwise it
                        // only closes the dialog.
                        if (onTitle) {
                            initTitleButtons();
                        } else {
                            initSpriteLayout();
                        }
                        menuState = 20;
                    }
                }
            }
            return;
        }
        // No play update runs while paused is set.
        if (paused) {
            return;
        }
        int mode = scene;
        if (mode == 0) {
            return;
        }
        // The sound plays on every press of button 54. The mode changes only when state is 10 and
        // subState is 30.
        if (mode == 20 && engine.isJustPressed(54)) {
            soundPlayer.playEffect(23);
            if (state == 10 && subState == 30) {
                startSession(1, false);
            }
        }
    }


    /** 技能效果计算 */
    int applySkillEffect(TrackState attacker, TrackState target, int skillId) {
        if (attacker == null || target == null) return 0;
        int damage = 0;
        ItemInfo attackerItem = new ItemInfo();
        ItemInfo targetItem = new ItemInfo();
        ItemInfo skillItem = new ItemInfo();
        gameData.loadItem(skillId, skillItem);
        gameData.loadItem(attacker.weaponItem, attackerItem);
        gameData.loadItem(target.armorItem, targetItem);
        short skillFlags = skillItem.flags;

        // A unit may only target itself with a skill that has at least one of flags 1, 2, 4 or 16.
        if (((skillFlags & 0x17) == 0) && (attacker == target)) return 0;

        int quality = 0;

        // 0x500 is 256|1024, the same bits that select the physical branch, and 2048 selects the
        // magic branch. So whichever branch runs, quality is already set from the matching flag.
        if ((skillFlags & 0x500) != 0) {
            quality = 85 + randomInt(30);
        } else if ((skillFlags & (2048)) != 0) {
            quality = 75 + randomInt(50);
        }
        byte atkProp = 0;
        byte defProp = 0;
        int atkTypeValue = 0;
        int defTypeValue = 0;

        if ((skillFlags & 256) != 0) {
            atkProp = attacker.armorType;
            defProp = target.armorType;
            atkTypeValue = attacker.weaponLevel;
            defTypeValue = target.weaponLevel;
        } else if ((skillFlags & 3072) != 0) {
            if (((skillFlags & 65536) != 0)) {
                atkTypeValue = skillItem.elementLevel0;
            }
            if ((skillFlags & 131072) != 0) {
                atkTypeValue = skillItem.elementLevel1;
                atkProp = 1;
            }
            if ((skillFlags & 262144) != 0) {
                atkTypeValue = skillItem.elementLevel2;
                atkProp = 2;
            }
            if ((skillFlags & 524288) != 0) {
                atkTypeValue = skillItem.elementLevel3;
                atkProp = 3;
            }
            if ((skillFlags & 1048576) != 0) {
                atkTypeValue = skillItem.elementLevel4;
                atkProp = 4;
            }
            defProp = target.armorType;
            defTypeValue = target.weaponLevel;
        }

        int classBonus = 100;
        int attributeScale = 100;
        int classScale = 100;

        // The attacker pairs below and the defender pairs after them never share an (atkProp,
        // defProp) pair, so at most one sets attributeScale. With the attacker's edge, level 1 gives
        // 110 and level 3 gives 90. With the defender's edge, level 1 gives 90 and level 2 gives 80.
        if ((atkProp == 0) && (defProp == 1)) {
            attributeScale = 110 - ((atkTypeValue - 1) * 10);
        }
        if ((atkProp == 1) && (defProp == 4)) {
            attributeScale = 110 - ((atkTypeValue - 1) * 10);
        }
        if ((atkProp == 2) && (defProp == 3)) {
            attributeScale = 110 - ((atkTypeValue - 1) * 10);
        }
        if ((atkProp == 3) && (defProp == 0)) {
            attributeScale = 110 - ((atkTypeValue - 1) * 10);
        }
        if ((atkProp == 5) && (defProp == 2)) {
            attributeScale = 110 - ((atkTypeValue - 1) * 10);
        }
        if ((defProp == 0) && (atkProp == 1)) {
            attributeScale = 90 - ((defTypeValue - 1) * 10);
        }
        if ((defProp == 1) && (atkProp == 4)) {
            attributeScale = 90 - ((defTypeValue - 1) * 10);
        }
        if ((defProp == 2) && (atkProp == 3)) {
            attributeScale = 90 - ((defTypeValue - 1) * 10);
        }
        if ((defProp == 3) && (atkProp == 0)) {
            attributeScale = 90 - ((defTypeValue - 1) * 10);
        }
        if ((defProp == 5) && (atkProp == 2)) {
            attributeScale = 90 - ((defTypeValue - 1) * 10);
        }

        byte atkClass = attacker.moveType;
        byte defClass = target.moveType;

        // Same class gives 120 and +20 hit. Classes 0 and 3 against 1 and 2 give 110 and +10.
        // Other mixed pairs, such as 0 against 3, keep 100 and 0.
        if (atkClass == defClass) {
            classScale = 120;
            classBonus = 20;
        } else {
            classScale = 100;
            classBonus = 0;
        }

        if (((defClass == 0) || (defClass == 3)) && ((atkClass == 2) || (atkClass
            == 1))) {
            classScale = 110;
            classBonus = 10;
        }
        if (((defClass == 2) || (defClass == 1)) && ((atkClass == 0) || (atkClass
            == 3))) {
            classScale = 110;
            classBonus = 10;
        }

        // Integer division truncates at every step. For example, atk 50 + item 10 = 60, and
        // attributeScale 110 makes 66. Resist is 40/2 + 5 = 25, giving 41. Then 41*120/100 = 49,
        // and quality 100 keeps 49.
        if ((skillFlags & 1280) != 0) {
            int attack = (attacker.attack + attackerItem.attack + 0) * 1;
            attack = (attack * attributeScale) / 100;
            int resist = (target.defense / 2 + targetItem.defense + 0) * 1;
            damage = attack - resist;

            if ((skillFlags & 1024) != 0) {
                damage = skillItem.amountMode == 2
                    ? (attack * skillItem.attack) / 100
                    : attack;
                damage -= resist;
                // amountMode 0 makes the record's attack a flat amount. It ignores attack and resist, but class and
                // quality scaling still apply.
                damage = (skillItem.amountMode == 0) ? skillItem.attack : damage;
            }

            damage = (damage * classScale) / 100 * quality / 100;
            damage = (damage * 100) / 100 - 0;
            // The floor of 1 comes before the hit roll, so only a miss gives 0.
            if (damage < 1) damage = 1;

            int hitChance = 100;
            attacker.height = (short) Camera.getStackHeight(attacker.tileX, attacker.tileY);
            target.height = (short) Camera.getStackHeight(target.tileX, target.tileY);
            if ((skillFlags & 256) != 0) {
                hitChance = ((attacker.hit + attackerItem.hit + attacker.baseHit - (target.evasion + targetItem.evasion + attacker.baseEvasion))) + ((attacker.height - target.height) * 2) + classBonus;
            } else if ((skillFlags & 1024) != 0) {
                hitChance = (attacker.hit + attackerItem.hit + attacker.baseHit * 1) - (target.evasion + targetItem.evasion + attacker.baseEvasion) + ((attacker.height - target.height) * 2) + classBonus;
            }

            // hitChance never drops below 5, even when evasion far exceeds hit.
            if (hitChance < 5) hitChance = 5;
            if ((randomInt(100)) > hitChance) damage = 0;
        } else if ((skillFlags & (2048)) != 0) {
            damage = (attacker.magic + attackerItem.magic + 0);
            damage = (damage * attributeScale) / 100;
            int resist = (target.magicDefense / 2 + targetItem.magicDefense + 0) * 1;
            damage = skillItem.amountMode == 2 ? (damage * skillItem.magic) / 100 : damage;
            damage = damage - resist;
            damage = skillItem.amountMode == 0 ? skillItem.magic : damage;
            damage = (damage * quality) / 100;
            if (damage < 1) damage = 1;
        }

        // This runs before flag 1, so a skill with both flags raises the cap first and then heals
        // up to the new cap.
        if ((skillFlags & 4) != 0) {
            if (skillItem.maxHp > 0) {
                target.maxHp = (short) (target.maxHp + skillItem.maxHp);
                damage = skillItem.maxHp;
            }
            if (skillItem.maxEnergy > 0) {
                target.maxEnergy = (short) (target.maxEnergy + skillItem.maxEnergy);
                damage = skillItem.maxEnergy;
            }
        }
        if ((skillFlags & 1) != 0) {
            // 回复
            if (skillItem.maxHp > 0) {
                target.hp = (short) (target.hp + skillItem.maxHp);
                // Restored hp and mp are clamped to their maximums.
                if (target.hp >= target.maxHp) target.hp = target.maxHp;
                damage = skillItem.maxHp;
            }
            if (skillItem.maxEnergy > 0) {
                target.energy = (short) (target.energy + skillItem.maxEnergy);
                if (target.energy >= target.maxEnergy) target.energy = target.maxEnergy;
                damage = skillItem.maxEnergy;
            }
        }
        // Clears the state bits named in rangeShape; flag 16 below sets the same bits.
        if ((skillFlags & 2) != 0) {
            int neg = skillItem.rangeShape;
            if ((neg & 2) != 0) {
                target.status &= 0xFFFFFFFD;
            }
            if ((neg & 8) != 0) {
                target.status &= 0xFFFFFFF7;
            }
            if ((neg & 32) != 0) {
                target.status &= 0xFFFFFFDF;
            }
        }
        if ((skillFlags & 16) != 0) {
            int influence = skillItem.rangeShape;
            // Status bits 2, 8 and 32 time out in slots 1, 3 and 5 of statusTimers.
            if ((influence & 2) != 0) {
                target.status |= 2;
                if (skillItem.statusDuration > 0) target.statusTimers[1] = skillItem.statusDuration;
            }
            if ((influence & 8) != 0) {
                target.status |= 8;
                if (skillItem.statusDuration > 0) target.statusTimers[3] = skillItem.statusDuration;
            }
            if ((influence & 32) != 0) {
                target.status |= 32;
                if (skillItem.statusDuration > 0) target.statusTimers[5] = skillItem.statusDuration;
            }
            if ((influence & 32768) != 0) {
                // The original value is recorded only while the saved field is 0. Stacked buffs
                // keep the first baseline, but a stat whose original is 0 is saved again on each
                // buff.
                if (target.baseMoveRange == 0) {
                    target.baseMoveRange = target.moveRange;
                }
                target.buffTimers[0] = skillItem.statusDuration;
                target.moveRange += skillItem.moveRange;
            }
            if ((influence & 256) != 0) {
                if (target.baseAttack == 0) {
                    target.baseAttack = target.attack;
                }
                target.buffTimers[1] = skillItem.statusDuration;
                // amountMode 0 adds a flat value and amountMode 2 scales by a percentage. For example, atk
                // 40 with attack 150 becomes 60. Any other amountMode records the effect but leaves the
                // stat unchanged.
                if (skillItem.amountMode == 0) target.attack += skillItem.attack;
                else if (skillItem.amountMode == 2)
                    target.attack = (short) ((target.attack * skillItem.attack) / 100);
            }
            if ((influence & 512) != 0) {
                if (target.baseDefense == 0) {
                    target.baseDefense = target.defense;
                }
                target.buffTimers[2] = skillItem.statusDuration;
                if (skillItem.amountMode == 0) target.defense += skillItem.defense;
                else if (skillItem.amountMode == 2)
                    target.defense = (short) ((target.defense * skillItem.defense) / 100);
            }
            if ((influence & 1024) != 0) {
                if (target.baseMagic == 0) {
                    target.baseMagic = target.magic;
                }
                target.buffTimers[3] = skillItem.statusDuration;
                if (skillItem.amountMode == 0) target.magic += skillItem.magic;
                else if (skillItem.amountMode == 2)
                    target.magic = (short) ((target.magic * skillItem.magic) / 100);
            }
            if ((influence & 2048) != 0) {
                if (target.baseMagicDefense == 0) {
                    target.baseMagicDefense = target.magicDefense;
                }
                target.buffTimers[4] = skillItem.statusDuration;
                if (skillItem.amountMode == 0) target.magicDefense += skillItem.magicDefense;
                else if (skillItem.amountMode == 2)
                    target.magicDefense = (short) ((target.magicDefense * skillItem.magicDefense) / 100);
            }
            if ((influence & 4096) != 0) {
                if (target.baseHit == 0) target.baseHit = target.hit;
                target.buffTimers[5] = skillItem.statusDuration;
                if (skillItem.amountMode == 0) target.hit += skillItem.hit;
                else if (skillItem.amountMode == 2)
                    target.hit = (short) ((target.hit * skillItem.hit) / 100);
            }
            if ((influence & 8192) != 0) {
                if (target.baseEvasion == 0) target.baseEvasion = target.evasion;
                target.buffTimers[6] = skillItem.statusDuration;
                if (skillItem.amountMode == 0) target.evasion += skillItem.evasion;
                else if (skillItem.amountMode == 2)
                    target.evasion = (short) ((target.evasion * skillItem.evasion) / 100);
            }
            if ((influence & 16384) != 0) {
                if (target.baseSpeed == 0) target.baseSpeed = target.speed;
                target.buffTimers[7] = skillItem.statusDuration;
                if (skillItem.amountMode == 0) target.speed += skillItem.speed;
                else if (skillItem.amountMode == 2)
                    target.speed = (short) ((target.speed * skillItem.speed) / 100);
            }
        }
        if ((skillFlags & 8) != 0) {
            damage = -damage;
        }
        return damage;
    }

    /**
     * Stamps -0x7F on tiles held by a unit of the other side, or by any unit with status bit 0x08.
     * The exception's own tile is skipped. Other cells are left untouched, so the caller prepares
     * marks, which is indexed [y][x].
     */
    void markBlockedExcept(TrackState actionUnit, TrackState exception, int[][] marks) {
        int mapWidth = Camera.mapWidth;
        int mapHeight = Camera.mapHeight;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int unitIndex = Camera.getTileUnit(x, y);
                if (unitIndex != 0) {
                    // Layer values are 1-based unit numbers and 0 means an empty tile.
                    TrackState unit = units[unitIndex - 1];
                    if (!(unit == exception)) {
                        if (!isSameSide(actionUnit, unit) || ((unit.flags & 0x08) != 0)) {
                            marks[y][x] = -0x7F;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the mover's event flags and region before releasing resources so none carries into
     * the new stage.
     */
    public void loadLevel(int levelNo) {
        stage = levelNo;
        sharedActor.id = 612;
        sharedActor.pose = 0;

        int i;
        for (i = 0; i < mover.eventFlags.length; ++i) {
            mover.eventFlags[i] = 0;
        }
        mover.regionRight = mover.regionBottom = mover.regionLeft = mover.regionTop = mover.regionTerrain = 0;

        releaseResources(1);
        // maps.dat is read only once; mapLoaded stays true afterwards, so later stages reuse mapData.
        if (!mapLoaded) {
            // Nineteen 1 ms pauses, each advancing the progress counter, plus one more after the
            // load, give 20 steps.
            for (i = 19; i > 0; i -= 1) {
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {
                }

                loadProgress += 1;
            }
            System.gc();
            clearUnits();
            // Drops the old buffer before the load so it is not held while loadAsset allocates the
            // new one.
            mapData = null;
            mapData = engine.loadAsset("maps.dat");
            clearProjectiles();
            loadProgress += 1;
            mapLoaded = true;
        }

        loadLevel(stage, 0);
    }

    /**
     * Copies costMap back over tileFlags, undoing any marks made on it. Both must be at least
     * mapHeight by mapWidth.
     */
    void restoreMap() {
        int mapWidth = Camera.mapWidth;
        int mapHeight = Camera.mapHeight;
        for (int iy = mapHeight - 1; iy >= 0; iy--) {
            for (int ix = mapWidth - 1; ix >= 0; ix--) {
                tileFlags[iy][ix] = costMap[iy][ix];
            }
        }
    }
    
    /**
     * Works like markBlockedExcept but has no exception, so every occupied tile is tested.
     */
    void markBlockedCells(TrackState actionUnit, int[][] marks) {
        int mapWidth = Camera.mapWidth;
        int mapHeight = Camera.mapHeight;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int unitIndex = Camera.getTileUnit(x, y);
                if (unitIndex != 0) {
                    TrackState unit = units[unitIndex - 1];
                    if (!isSameSide(actionUnit, unit) || ((unit.flags & 0x08) != 0)) {
                        marks[y][x] = -0x7F;
                    }
                }
            }
        }
    }



	void setLightMode(int lightMode) {
		int cx = cursorX, cy = cursorY;
		// Masking with 0xF7 keeps only the low byte and clears bit 3, so any mode other than 1
		// leaves that bit off.
		int attr = Camera.getTileMarks(cx, cy) & 0xF7;
		cursorFlags = lightMode;
		if (lightMode == 1) {
			Camera.setTileMarks(cx, cy, attr | 0x08);
		} else {
			Camera.setTileMarks(cx, cy, attr);
		}
	}

	// Copies every positive saved base stat back into its current stat.
	void restoreBaseStats() {
		// Only the first unitCount slots are visited, and each of them must hold a non-null entry.
		for (int i = 0; i < unitCount; i++) {
			TrackState u = units[i];
			if (u.baseMoveRange > 0) u.moveRange = u.baseMoveRange;
			if (u.baseAttack > 0) u.attack = u.baseAttack;
			if (u.baseDefense > 0) u.defense = u.baseDefense;
			if (u.baseMagic > 0) u.magic = u.baseMagic;
			if (u.baseMagicDefense > 0) u.magicDefense = u.baseMagicDefense;
			if (u.baseHit > 0) u.hit = u.baseHit;
			if (u.baseEvasion > 0) u.evasion = u.baseEvasion;
			if (u.baseSpeed > 0) u.speed = u.baseSpeed;
		}
	}


	    /** Per-frame update: steps the game through its scenes and their sub-steps. */
	    public void updateGame(){
	    	// A request takes two frames: 10 calls prepare, then on the next frame 20 calls
	    	// setGameState(0), posts message 1 to uiHandler and clears the request.
	    	switch(requestState)
	    	{
	    	case 0:
	    		break;
	    	case 10:
	    	{
				adManager.prepare();
				requestState=20;
	    		break;
	    	}
	    	case 20:
	    	{
	    		setGameState(0);
    			uiHandler.sendEmptyMessage(1);
	    		requestState=0;
	    		break;
	    	}
	    	}
	    	
	    	 // Checked after request handling, so pending requests still advance while paused;
	    	 // only scene updates stop.
	    	 if(paused)
		     {
		     	return;	
		     }
	    	 switch(scene)
		     {
		     case 0:{
		     	
		     	// A value of 1 in gameParams[9] plays the intro scene with mapLoaded set; any
		     	// other value goes straight to scene 10.
		     	if(GameData.gameParams[9]==1)
		     	{
		     		scene=5;
		     		mapLoaded=true;
		     	}
		     	else
		     	{
		     		startSession(1,true);
		     		scene=10;
		     	}
		     	break;
		     }
		     case 5:
		     {
		     	switch(introStep)
		     	{
		     	case 0:
		     	{
		     		currentTrack=20;
		     		FadeState.state=0;
		     		FadeState.step=0;
		     		FadeState.flags=0;
		     		FadeState.alpha=255;
		     		
		     		// introThreadStarted makes sure IntroThread is started at most once for this
		     		// adManager.
		     		if(!adManager.introThreadStarted)
		     		{
		     			adManager.introThreadStarted=true;
		     			adManager.introPending=1;
		     			new IntroThread(adManager).start();
		     		}
		     		introStep++;
		     		break;
		     	}
		     	case 1:
		     	{
		     		soundPlayer.playInternal(currentTrack, false, false);
		     		// soundThreadStarted is static, so the thread starts only on the first pass
		     		// that finds sound enabled and loaded.
		     		if(adManager.soundEnabled&&adManager.soundLoaded&&!AdManager.soundThreadStarted)
		     		{
		     			AdManager.soundThreadStarted=true;
		     			new SoundThread(adManager).start();
		     		}
		     		introStep++;
		     		break;
		     	}
		     	case 2:
		     	{
		     		// wait until the fade has finished
		     		if((FadeState.flags&1)!=0)
		     		{
		     			if(adManager.soundEnabled&&!AdManager.soundThread2Started)
		     			{
		     				AdManager.soundThread2Started=true;
		     				new SoundThread2(adManager).start();
		     			}
		     			adManager.finish();
		     			introStep++;
		     		}
		     		break;
		     	}
		     	case 3:
		     	{
		     		byte[] frameData=GameData.gameParams;
		     		// A negative level skips loading and goes to step 40, which joins the normal
		     		// path to scene 10.
		     		if(frameData[16]<0)
		     		{
		     			introStep=40;
		     			break;
		     		}
		     		levelLoadedFlag=true;
		     		// mapLoaded is held false for the duration of loadLevel and set true after
		     		// it.
		     		mapLoaded=false;
		     		loadLevel(frameData[16]);
		     		mapLoaded=true;
		     		updateUnits();
		     		scene=20;
		     		break;
		     	}
		     	case 10:
		     	{
		     		if(isSelectPressed())
		     		{
		     			introStep=20;
		     		}
		     		break;
		     	}
		     	case 20:
		     	{
		     		if(transition.update())
		     		{
		     			introStep=30;
		     		}
		     		break;
		     	}
		     	case 30:
		     	case 40:
		     	{
		     		startSession(1,true);
		     		scene=10;
		     		break;
		     	}
		     	}
		     	break;
		     }
		     
		     case 10:
		     {
		    	 // Scene 10 idles until menuShown is cleared.
		    	 if(!menuShown)
		    	 {
		    		 checkNetwork(1);
		    		 adManager.finish();
		    		 scene=18;
		    	 }
		    	 break;
		     }
		     case 18:
			     {
			    boolean done=false;
		     	switch(loadStep)
		     	{
		     	case 0:
		     	{
		     		restored=false;
		     		// With stageTalkId above 0 this jumps straight to scene 20 without prepare or
		     		// resetLevel. loadStep stays 1, so the next pass through scene 18 finishes at
		     		// once.
		     		if(stageTalkId>0)
		     		{
		     			loadStep=1;
		     			restored=true;
		     			scene=20;
		     			bannerState=10;
		     			bannerIndex=0;
		     			battleMode=0;
		     		}
		     		else
		     		{
		     			loadStep=5;
		     		}
		     		break;
		     	}
		     	case 1:
		     	{
		     		restored=true;
		     		done=true;
		     		break;
		     	}
		     	case 5:
		     	{
		     		transition.init(12);
		     		loadStep=15;
		     		pendingDelay=20;
		     		break;
		     	}
		     	case 15:
		     	{
		     		if(transition.update())
		     		{
		     			loadStep=80;
		     		}
		     		break;
		     	}
		     	case 16:
		     	{
		     		loadStep=80;
		     		break;
		     	}
		     	case 20:
		     	{
		     		loadStep=80;
		     		break;
		     	}
		     	case 80:
		     	case 100:
		     	{
		     		// loadStep returns to 0 so the next entry to scene 18 checks stageTalkId
		     		// again.
		     		loadStep=0;
		     		done=true;
		     		break;
		     	}
		     	}
		    	 
		    	 // The scene is not changed here.
		    	 if(done)
		    	 {
		    		 adManager.prepare();
		    		 resetLevel();
		    	 }
		    	 break;
		     }
		     case 20:
		     {
		    	 advanceState();
		    	 break;
		     }
		     case 21:
		     {
		     	if(transition.update())
		     	{
		     		scene=5;
		     		introStep=20;
		     	}
		     	break;
		     }
		     case 22:
		     	{
		     		if(transition.update())
		     		{
		     			loadLevel(GameData.gameParams[15]);
		     			checkNetwork(1);
		     			scene=18;
		     			loadStep=5;
		     		}
		     		break;
		     	}
		     case 30:
		     	{
		     		loadLevel(stage);
		     		scene=32;
		     		break;
		     	}
		     case 32:
		     {
		    	 checkNetwork(1);
		    	 scene=18;
		    	 loadStep=0;
		    	 break;
		     }
		     case 35:
		     {
		    	 transition.init(12);
		    	 scene=36;
		    	 break;
		     }
		     case 36:
		     {
		    	 if(transition.update())
		    	 {
		    		 scene=20;
		    		 bannerState=10;
		    		 bannerIndex=0;
		    		 battleMode=10;
		    	 }
		    	 break;
		     }
		     case 50:
		     {
		    	 updateBanner();
		    	 break;
		     }
		     case 71:
		     {
		    	 if(updateMenu())
		    	 {
		    		 scene=20;
		    	 }
		    	 break;
		     }
		     case 90:
		     {
		    	 if(updateMenu())
		    	 {
		    		 scene=20;
		    	 }
		    	 break;
		     }
		     case 100:
		     {
		    	// shop: buy (shopMode 0) or sell (shopMode 1)
		     	boolean done=false;
		     	switch(shopStep)
		     	{
		     	case 0:
		     	{
		     		shopStep=20;
		     		break;
		     	}
		     	case 20:
		     	{
		     		// Keys 21 and 22 switch between the buy and sell lists, 19 and 20 move the
		     		// cursor, 12 confirms and 10 leaves.
		     		if(engine.isRepeat(KeyEvent.KEYCODE_DPAD_LEFT, actionMask))
		     		{
		     			soundPlayer.playEffect(21);
		     			shopMode=0;
		     			listCursor=0;
		     			listSize=gameData.loadShop(shopId, shopList);
		     			listScroll=0;
		     			// Rounds the count down to a multiple of six, the window size used below:
		     			// 14 items give 12, 5 give 0. listScroll is never allowed past this value.
		     			maxScroll=listSize/6*6;
		     			if(maxScroll<=0)
		     			{
		     				maxScroll=0;
		     			}
		     			// The description is cleared on a tab switch and refilled only when the
		     			// cursor moves.
		     			itemDescription="";
		     		}
		     		if(engine.isRepeat(KeyEvent.KEYCODE_DPAD_RIGHT, actionMask))
		     		{
		     			soundPlayer.playEffect(21);
		     			shopMode=1;
		     			listCursor=0;
		     			listSize=inventory.bottom;
		     			for(int k=0;k<inventory.bottom;k++)
		     			{
		     				// Only inventory.bottom rows are copied; shopList needs room for all
		     				// of them.
		     				shopList[k][0]=inventory.cells[k][0];
		     				shopList[k][1]=inventory.cells[k][1];
		     			}
		     			listScroll=0;
		     			maxScroll=listSize/6*6;
		     			if(maxScroll<=0)
		     			{
		     				maxScroll=0;
		     			}
		     			itemDescription="";
		     		}
		     		if(engine.isRepeat(KeyEvent.KEYCODE_DPAD_UP, actionMask))
		     		{
		     			soundPlayer.playEffect(21);
		     			if(listSize<=0)
		     			{
		     				// Inside the switch this break ends the whole shop step for this
		     				// frame, so with an empty list the later checks for keys 20, 12 and 10
		     				// are skipped until the next frame.
		     				break;
		     			}
		     			if(--listCursor<=0)
		     			{
		     				listCursor=0;
		     			}
		     			if(listCursor<=listScroll-1)
		     			{
		     				listScroll=listScroll-1;
		     				if(listScroll<=0)
		     				{
		     					listScroll=0;
		     				}
		     			}
		     			itemDescription="";
		     			if(gameData.loadItem(shopList[listCursor][0], shopItemInfo))
		     			{
		     				itemDescription=messageWindow.loadMessage(shopItemInfo.descriptionId);
		     			}
		     			descWidth=canvas.stringWidth(itemDescription);
		     			descScrollX=Canvas.fontHeight;
		     		}
		     		if(engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, actionMask))
		     		{
		     			soundPlayer.playEffect(21);
		     			if(listSize<=0)
		     			{
		     				break;
		     			}
		     			// Clamps the cursor to the last index.
		     			if(++listCursor>=listSize-1)
		     			{
		     				listCursor=listSize-1;
		     			}
		     			if(listCursor<=0)
		     			{
		     				listCursor=0;
		     			}
		     			// Scrolls one row once the cursor is six or more rows below the top of the
		     			// window.
		     			if(listCursor-listScroll>=6)
		     			{
		     				listScroll++;
		     			}
		     			if(listScroll>=maxScroll)
		     			{
		     				listScroll=maxScroll;
		     			}
		     			itemDescription="";
		     			if(gameData.loadItem(shopList[listCursor][0], shopItemInfo))
		     			{
		     				itemDescription=messageWindow.loadMessage(shopItemInfo.descriptionId);
		     			}
		     			descWidth=canvas.stringWidth(itemDescription);
		     			descScrollX=Canvas.fontHeight;
		     		}
		     		if(engine.isJustPressed(12))
		     		{
		     			soundPlayer.playEffect(22);
		     			if(listSize<=0)
		     			{
		     				break;
		     			}
		     			// The result is not checked, so shopItemInfo is used in whatever state
		     			// loadItem leaves it.
		     			gameData.loadItem(shopList[listCursor][0], shopItemInfo);
		     			if(shopMode==0)
		     			{
		     				quantity=1;
		     				// Buying starts at one unit. If even one is unaffordable, the break
		     				// leaves the step, so key 10 is ignored this frame. maxQuantity is how
		     				// many the gold covers, capped at 99: gold 250 at price 30 gives 8,
		     				// and a price of 0 allows 99.
		     				totalPrice=shopItemInfo.price*1;
		     				int gold=inventory.right;
		     				if(gold-totalPrice<0)
		     				{
		     					break;
		     				}
		     				maxQuantity=99;
		     				if(totalPrice>0)
		     				{
		     					maxQuantity=gold/totalPrice;
		     				}
		     				if(maxQuantity>=99)
		     				{
		     					maxQuantity=99;
		     				}
		     			}
		     			else
		     			{
		     				// Selling starts with the whole held stack and can never exceed it.
		     				// Multiplying before dividing drops fractions only at the end: price
		     				// 25 for 3 units pays 75*60/100 = 45, and price 7 for 1 unit pays 4.
		     				quantity=shopList[listCursor][1];
		     				maxQuantity=shopList[listCursor][1];
		     				// selling pays 60% of the price
		     				totalPrice=shopItemInfo.price*quantity*60/100;
		     			}
		     			shopChoice=0;
		     			shopStep=30;
		     		}
		     		if(engine.isJustPressed(10))
		     		{
		     			soundPlayer.playEffect(21);
		     			shopStep=100;
		     		}
		     		break;
		     	}
		     	case 30:
		     	{
		     		if(engine.isRepeat(KeyEvent.KEYCODE_DPAD_LEFT, actionMask))
		     		{
		     			soundPlayer.playEffect(21);
		     			shopChoice=0;
		     		}
		     		if(engine.isRepeat(KeyEvent.KEYCODE_DPAD_RIGHT, actionMask))
		     		{
		     			soundPlayer.playEffect(21);
		     			shopChoice=1;
		     		}
		     		if(engine.isRepeat(KeyEvent.KEYCODE_DPAD_UP, actionMask))
		     		{
		     			soundPlayer.playEffect(21);
		     			// Quantity never drops below 1.
		     			if(--quantity<=1)
		     			{
		     				quantity=1;
		     			}
		     			if(shopMode==0)
		     			{
		     				totalPrice=shopItemInfo.price*quantity;
		     			}
		     			else
		     			{
		     				totalPrice=shopItemInfo.price*quantity*60/100;
		     			}
		     		}
		     		if(engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, actionMask))
		     		{
		     			soundPlayer.playEffect(21);
		     			if(++quantity>=maxQuantity)
		     			{
		     				quantity=maxQuantity;
		     			}
		     			if(shopMode==0)
		     			{
		     				totalPrice=shopItemInfo.price*quantity;
		     			}
		     			else
		     			{
		     				totalPrice=shopItemInfo.price*quantity*60/100;
		     			}
		     		}
		     		if(engine.isJustPressed(12))
		     		{
		     			soundPlayer.playEffect(22);
		     			if(shopChoice==0)
		     			{
		     				// The total is recomputed from the final quantity before any gold
		     				// changes hands.
		     				if(shopMode==0)
		     				{
		     					totalPrice=shopItemInfo.price*quantity;
		     				}
		     				else
		     				{
		     					totalPrice=shopItemInfo.price*quantity*60/100;
		     				}
		     				if(shopMode!=0)
		     				{
		     					// A sale credits gold and removes the quantity from stock. It then
		     					// rebuilds the sell list from the player's items with the cursor
		     					// back at 0.
		     					inventory.right+=totalPrice;
		     					addItem(shopItemInfo.id, -quantity);
		     					listCursor=0;
		     					listSize=inventory.bottom;
		     					for(int k=0;k<inventory.bottom;k++)
		     					{
		     						shopList[k][0]=inventory.cells[k][0];
		     						shopList[k][1]=inventory.cells[k][1];
		     					}
		     				}
		     				else
		     				{
		     					// A purchase is checked again against current gold; if short,
		     					// nothing changes but the step still returns to the list.
		     					int rest=inventory.right-totalPrice;
		     					if(rest>=0)
		     					{
		     						inventory.right=rest;
		     						addItem(shopItemInfo.id, quantity);
		     					}
		     				}
		     			}
		     			// Both choices return to the item list; only shopStep 100, reached with
		     			// key 10 on the list, leaves the shop.
		     			shopStep=20;
		     		}
		     		break;
		     	}
		     	case 100:
		     	{
		     		done=true;
		     		break;
		     	}
		     	}
		     	if(done)
		     	{
		     		scene=20;
		     	}
		     	break;
		     }
		     case 110:
		     	{
		    		if(updateEquipMenu())
		    		{
		    			scene=20;
		    		}
		    		break;
		     	}
		     case 200:
		     {
		    	boolean done=false;
		    	switch(eventStep)
		    	{
		    	case 0:
		    	{
		    		eventStep=5;
		    		soundPlayer.playInternal(5, false, false);
		    		startBanner(2);
		    		break;
		    	}
		    	case 5:
		    	{
		    		if(updateBanner())
					{
						eventStep=10;
					}
		    		break;
		    	}
		    	case 10:
		    	{
		    		if(isSelectPressed())
					{
		    			eventStep=15;
					}
		    		break;
		    	}
		    	case 15:
		    	{
		    		eventStep=30;
		    		for(int k=0;k<unitCount;k++)
		    		{
		    			// Only units with bit 0 of flags take part. Finding one hands over to step
		    			// 20, and each finished phase rescans from the first unit, so the event
		    			// moves on only when no flagged unit returns true.
		    			if((units[k].flags&1)!=0&&checkLevelUp(units[k]))
		    			{
		    				eventStep=20;
		    				break;
		    			}
		    		}
		    		break;
		    	}
		    	case 20:
		    	{
		    		if(updateLevelUp())
		    		{
		    			eventStep=15;
		    		}
		    		break;
		    	}
		    	case 30:
		    	{
		    		restoreBaseStats();
		    		saveUnitRecords();
		    		eventStep=50;
		    		break;
		    	}
		    	case 50:
		    	{
		    		transition.init(13);
		    		eventStep=80;
		    		break;
		    	}
		    	case 80:
		    	{
		    		if(transition.update())
		    		{
		    			eventStep=100;
		    		}
		    		break;
		    	}
		    	case 100:
		    	{
		    		eventStep=0;
				    done=true;
		    		break;
		    	}
		    	}
		    	if(done)
		    	{
		    	 	loadLevel(stage, 0);
		    	 	checkNetwork(1);
		    	 	scene=18;
		    	}
		     	break;
		     }
		     case 300:
		     {
		    	 // save / load menu; saveMode selects saving, otherwise loading
		    	 if(inventory==null)
		    	 {
		    		 break;
		    	 }
		     	switch(saveStep)
		     	{
		     	case 0:
		     	{
		     		for(int k=0;k<saveSlots.length;k++)
		     		{
		     			saveSlots[k]=new Buffer();
		     		}
		     		fadeCounter=0;
		     		slotIndex=0;
		     		confirmChoice=0;
		     		slotScroll=0;
		     		saveStep=10;
		     		break;
		     	}
		     	case 10:
		     	{
		     		saveStep=11;
		     		break;
		     	}
		     	case 11:
		     	{
		     		// Marks six slots; slotUsed needs at least six entries and at least
		     		// saveSlots.length, because step 100 clears it up to saveSlots.length.
		     		for(int k=0;k<6;k++)
		     		{
		     			slotUsed[k]=loadSave(k, 1);
		     		}
		     		// Saving shows the fade and confirm first and then picks a slot; loading picks
		     		// a slot first and then fades and confirms.
		     		if(saveMode)
		     		{
		     			// fadeCounter falls by 2 per frame, so 12 lasts six frames.
		     			fadeCounter=12;
		     			saveStep=20;
		     			break;
		     		}
		     		// The three rows start above the top, staggered 64 and 96 further. At 32 per
		     		// frame with a fontHeight of 16 they reach 0 after 1, 3 and 4 frames.
		     		int top=-Canvas.fontHeight;
		     		slideOffsets[0]=top;
		     		slideOffsets[1]=top-64;
		     		slideOffsets[2]=top-96;
		     		slideStates[2]=0;
		     		slideStates[1]=0;
		     		slideStates[0]=0;
		     		saveStep=30;
		     		break;
		     	}
		     	case 20:
		     	{
		     		fadeCounter-=2;
		     		if(fadeCounter<=0)
		     		{
		     			fadeCounter=0;
		     			saveStep=21;
		     		}
		     		break;
		     	}
		     	case 21:
		     	{
		     		saveStep=22;
		     		break;
		     	}
		     	case 22:
		     	{
		     		if(engine.isRepeat(KeyEvent.KEYCODE_DPAD_LEFT, 1))
		    		{
		     			soundPlayer.playEffect(21);
		     			confirmChoice=0;
		    		}
		     		if(engine.isRepeat(KeyEvent.KEYCODE_DPAD_RIGHT, 1))
		     		{
		     			soundPlayer.playEffect(21);
		     			confirmChoice=1;
		     		}
		    		if(engine.isJustPressed(10))
		    		{
		    			soundPlayer.playEffect(21);
		    			confirmChoice=1;
		    			menuItemsShown=true;
		    			saveStep=80;
		    			break;
		    		}
		    		if(engine.isJustPressed(12))
		    		{
		    			soundPlayer.playEffect(22);
			    		if(confirmChoice==0)
			    		{
			    			int top=-Canvas.fontHeight;
			    			slideOffsets[0]=top;
			    			slideOffsets[1]=top-64;
			    			slideOffsets[2]=top-96;
			    			slideStates[2]=0;
			    			slideStates[1]=0;
			    			slideStates[0]=0;
				    		if(saveMode)
				    		{
				    			saveStep=30;
				    		}
				    		else
				    		{
				    			saveStep=50;
				    		}
			    		}
			    		else
			    		{
			    			saveStep=80;
			    		}
		    		}
		     		break;
		     	}
		     	case 30:
		     	{
		     		// slide the slot list in
		     		slideOffsets[0]+=32;if(slideOffsets[0]>=0){slideOffsets[0]=0;}
		     		slideOffsets[1]+=32;if(slideOffsets[1]>=0){slideOffsets[1]=0;}
		     		slideOffsets[2]+=32;if(slideOffsets[2]>=0){slideOffsets[2]=0;}
		  	    	
		  	    	// Input is ignored until all three rows have settled.
		  	    	if(slideOffsets[0]==0&&slideOffsets[1]==0&&slideOffsets[2]==0)
		  	    	{
		  	    		if(engine.isRepeat(KeyEvent.KEYCODE_DPAD_UP, 2))
		  	    		{
		  	    			soundPlayer.playEffect(21);
		  	    			if(--slotIndex<=0)
		  	    			{
		  	    				slotIndex=0;
		  	    			}
		  	    			if(slotIndex<=slotScroll-1)
		  	    			{
		  	    				slotScroll=slotScroll-1;
		  	    				if(slotScroll<=0)
			  	    			{
			  	    				slotScroll=0;
			  	    			}
		  	    			}
		  	    		}
		  	    		if(engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, 2))
		  	    		{
		  	    			soundPlayer.playEffect(21);
		  	    			// slotIndex stays within 0..5. Each downward move that lands on index
		  	    			// 3 or more scrolls by one, up to 3.
		  	    			if(++slotIndex>=5)
		  	    			{
		  	    				slotIndex=5;
		  	    			}
		  	    			if(slotIndex>=3)
			     			{
			     				slotScroll++;
			     			}
		  	    			if(slotScroll>=3)
			     			{
			     				slotScroll=3;
			     			}
		  	    		}
		  	    		if(engine.isJustPressed(10))
		  	    		{
		  	    			soundPlayer.playEffect(21);
		  	    			confirmChoice=1;
		  	    			menuItemsShown=true;
		  	    			saveStep=80;
		  	    			break;
		  	    		}
		  	    		if(engine.isJustPressed(12))
		  	    		{
		  	    			soundPlayer.playEffect(22);
		  	    			if(confirmChoice==0)
				     		{
		  	    				if(saveMode)
		  	    				{
		  	    					saveStep=50;
		  	    					break;
		  	    				}
		  	    				fadeCounter=12;
		  	    				saveStep=20;
		  	    				break;
				     		}
		  	    			saveStep=80;
		  	    		}
		  	    	}
		     		break;
		     	}
		     	case 50:
		     	{
		     		// Loading an empty slot holds the frame timer with 1500 and then leaves
		     		// without loading.
		     		if(slotUsed[slotIndex]==0&&!saveMode)
		     		{
		     			frameTimer.setHoldMode(1500);
		     			saveStep=60;
		     			break;
		     		}
		     		if(saveMode)
		     		{
		     			saveStep=51;
		     			break;
		     		}
		     		saveStep=80;
		     		break;
		     	}
		     	case 51:
		     	{
		     		int slot=slotIndex;
		     		if(slot<saveSlots.length)
		     		{
		     			// Record layout: length int at 0, stage at 4, gold at 8, four flag bytes
		     			// at 12, then 99 item pairs of two ints from 16 to 808. After that come
		     			// 512 mover bytes to 1320, the item count to 1324, and 20 units of 19 ints
		     			// (76 bytes each) to 2844. Changing any size or order shifts every later
		     			// offset.
		     			byte[] data=new byte[4096];
		     			// Each slot has its own record name, suffixed with the slot index.
		     			Engine.initSaveFile("save_63-"+slot);
		     			Engine.writeInt(0, data, 0);
		     			Engine.writeInt(stage, data, 4);
		     			Engine.writeInt(inventory.right, data, 8);
		     			int offset=12;
		     			for(int k=0;k<4;k++)
		     			{
		     				data[offset]=inventory.flags[k];
		     				offset++;
		     			}
		     			for(int k=0;k<99;k++)
		     			{
		     				Engine.writeInt(inventory.cells[k][0], data, offset);
		     				offset+=4;
		     				Engine.writeInt(inventory.cells[k][1], data, offset);
		     				offset+=4;
		     			}
		     			for(int k=0;k<512;k++)
		     			{
		     				data[offset]=mover.eventFlags[k];
		     				offset++;
		     			}
		     			Engine.writeInt(inventory.bottom, data, offset);
		     			offset+=4;
		     			for(int k=0;k<20;k++)
		     			{
		     				// unitRecords is checked once per unit, but each element is read without
		     				// a check, so all 20 entries must be set when saving. Without
		     				// unitRecords the record ends at 1324.
		     				if(unitRecords!=null)
		     				{
		     					Engine.writeInt(unitRecords[k].id, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].maxHp, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].maxEnergy, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].moveType, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].armorType, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].moveRange, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].attack, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].defense, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].magic, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].magicDefense, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].hit, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].evasion, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].speed, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].level, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].exp, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].weaponItem, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].armorItem, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].item1, data, offset);
		     					offset+=4;
		     					Engine.writeInt(unitRecords[k].item2, data, offset);
		     					offset+=4;
		     				}
		     			}
		     			// Written only when the data fits the 4096-byte buffer; otherwise nothing
		     			// is saved but the step still moves to 80. The full layout of 2844 bytes
		     			// fits.
		     			if(offset<4096)
		     			{
		     				// the first int holds the record length
		     				Engine.writeInt(offset, data, 0);
		     				Engine.writeFile(data, offset);
		     			}
		     		}
		     		saveStep=80;
		     		break;
		     	}
		     	case 60:
		     	{
		     		if(!frameTimer.isHeld())
		     		{
		     			saveStep=80;
		     		}
		     		break;
		     	}
		     	case 80:
		     	{
		     		saveStep=100;
		     		break;		     		
		     	}	     	
		     	case 100:
		     	{
		     		if(saveMode)
		     		{
		     			scene=returnScene;
		     		}
		     		else if(confirmChoice==0&&slotUsed[slotIndex]!=0)
		     		{
		     			// save is fetched before loadSave, but its fields are read after it.
		     			// Stage, gold and flags come from the slot; scene 30 then loads the level
		     			// again and scene 32 restarts through scene 18.
		     			int slot=slotIndex;
		     			Buffer save=saveSlots[slot];
		     			loadSave(slot, 0);
		     			releaseResources(1);
		     			restored=true;
		     			mapLoaded=false;
		     			transition.mode=11;
		     			stage=save.left;
		     			inventory.right=save.right;
		     			for(int k=0;k<4;k++)
		     			{
		     				inventory.flags[k]=save.flags[k];
		     			}
		     			loadLevel(stage, 1);
		     			scene=30;
		     			mover.finish();
		     			initSpriteLayout();
		     		}
		     		else if(returnScene==10)
		     		{
		     			soundPlayer.playInternal(0, true, false);
		     			startSession(1, true);
		     			scene=returnScene;
		     		}
		     		else
		     		{
		     			initSpriteLayout();
		     			scene=returnScene;
		     		}
		     		// Slots are dropped on exit; step 0 creates fresh buffers on the next entry.
		     		for(int k=0;k<saveSlots.length;k++)
		     		{
		     			saveSlots[k]=null;
		     			slotUsed[k]=0;
		     		}
		     		break;
		     	}
		     	}
		     	break;
		     }
		     case 400:
		     	{
		    	 	messageWindow.update();
		    	 	// Closes only after the window sets bit 0x4000000. From then on the timer
		    	 	// counts down every frame and select closes it early; because ||
		    	 	// short-circuits, select is not polled once the timer has run out.
		    	 	if((messageWindow.flags&0x4000000)!=0&&(--messageWindow.reserved<=0||isSelectPressed()))
		    	 	{
		    	 		scene=20;
		    	 	}
		     		break;
		     	}
		     case 700:
		     	{
		     		if(updateTitleScreen())
		     		{
		     			startSession(1,true);
		     			scene=10;
		     		}
		     		break;
		     	}
		     case 800:
		     	{
		     		boolean done=false;
		     		switch(endingStep)
		     		{
		     		case 0:
		     		{
		     			endingStep=10;
		     			// The delay of 48 is spent through consumeDelay before returning to scene
		     			// 10.
		     			pendingDelay=48;
		     			break;
		     		}
		     		case 10:
		     		{
		     			if(!consumeDelay())
		     			{
		     				endingStep=100;
		     			}
		     			break;
		     		}
		     		case 100:
		     		{
		     			done=true;
		     			break;
		     		}
		     		}
		     		if(done)
		     		{
		     			startSession(1, true);
		     			scene=10;
		     		}
		     		break;
		     	}
		     case 1000:
		     	{
		     		if(updateMenuState())
		     		{
		     			startSession(1, true);
		     			scene=10;
		     		}
		     		break;
		     	}
		     case 7777:
		     	{
		     		if(updateEndScreen())
		     		{
		     			// Scene 0 repeats the start-up choice between the intro and scene 10.
		     			scene=0;
		     		}
		     		break;
		     	}
		     case 9999:
		     	{
		     		switch(gameOverStep)
		     		{
		     		case 0:
		     		{
		     			// endCounters[1] rises only while endCounters[0] is 0; once it passes 8,
		     			// select returns to scene 10.
		     			if(endCounters[0]==0)
			     		{
			     			endCounters[1]++;
			     		}
			     		if(endCounters[1]>8)
			     		{
			     			gameOverStep=10;
			     		}
		     			break;
		     		}
		     		case 10:
		     		{
		     			if(isSelectPressed())
			     		{
			     			startSession(1, true);
			     			scene=10;
			     		}
		     			break;
		     		}
		     		}		     		
		     		break;
		     	}
		     default:
		    	 break;
		     }

	    }


    /**
     * Returns false and leaves unit untouched when the record fails to load or has neither 0x100
     * nor 0x200 set in flags. With 0x100 set, id becomes the unit's weaponItem; with 0x200 set,
     * its armorItem; both may apply.
     */
    boolean applyEquipStats(TrackState unit, int id) {
        ItemInfo rec = new ItemInfo();
        if (!gameData.loadItem(id, rec)) {
            return false;
        }
        short flagsB = rec.flags;
        if ((flagsB & 768) == 0) {
            return false;
        }
        if ((flagsB & 256) != 0) {
            unit.weaponItem = id;
        }
        if ((flagsB & 512) != 0) {
            unit.armorItem = id;
        }
        // The ten slots are added rather than assigned, so each call stacks on earlier ones. For
        // example, applying a record with attack 3 twice raises attack by 6.
        unit.attack += rec.attack;
        unit.defense += rec.defense;
        unit.magic += rec.magic;
        unit.magicDefense += rec.magicDefense;
        unit.hit += rec.hit;
        unit.evasion += rec.evasion;
        unit.speed += rec.speed;
        unit.moveRange += rec.moveRange;
        unit.maxHp += rec.maxHp;
        unit.maxEnergy += rec.maxEnergy;
        return true;
    }

    // Runs the active unit's AI script, then picks its move destination and attack target.
    boolean decodeScript() {
        // Always returns true. An exception, such as an argument index past the end of aiData,
        // ends decoding with the fields as set so far.
        try {
            ItemInfo rec = new ItemInfo();
            TrackState unit = activeUnit;
            byte[] code = aiData;
            // The script entry is a 2-byte offset from a table at the start of aiData, indexed by
            // aiType. For example, aiType 3 reads bytes 6 and 7.
            unit.scriptPos = Engine.readShort(code, unit.aiType << 1);
            // Planned, goal and final positions all start at the unit's own position, so an action
            // whose search finds nothing leaves the unit where it stands.
            int startX = unit.tileX;
            plannedX = startX;
            int startY = unit.tileY;
            plannedY = startY;
            // Zero means nothing is chosen yet. Each opcode below fills aiMoveMode or aiActionMode
            // only while it is still zero, so the first successful roll in script order wins.
            aiMoveMode = 0;
            aiActionMode = 0;
            aiTargetId = 0;
            aiGoalX = startX;
            aiGoalY = startY;
            destX = startX;
            destY = startY;
            aiChoice = 0;
            aiCommand = 0;
            aiMoveOtherSide = 0;
            aiActionOtherSide = 0;
            // Opcode layout: a 2-byte opcode at scriptPos, then byte arguments. Most ops take 3
            // bytes, with a percent chance at +2 compared with randomInt(100). Ops 13, 20, 31,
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
                                                                // Ops 8/15, 9/16 and 10/17 set aiMoveMode to 1, 2
                                                                // and 3, and ops 11 and 12 set it to 4 and 5. The
                                                                // lower code of each pair sets aiMoveOtherSide 1, which
                                                                // aims at side (turnCount & 1) ^ 1. The higher code
                                                                // sets aiMoveOtherSide 0, which aims at side turnCount &
                                                                // 1.
                                                                switch (op) {
                                                                    case 8:
                                                                        break endOp;
                                                                    case 9:
                                                                        break altOp;
                                                                    case 10:
                                                                        break;
                                                                    case 11: {
                                                                        int roll = randomInt(100);
                                                                        int pos = unit.scriptPos;
                                                                        if (roll < code[pos + 2] && aiMoveMode == 0) {
                                                                            aiMoveMode = 4;
                                                                            // op is always 11 inside this case, so aiMoveOtherSide is
                                                                            // always 1 here; case 12 behaves the same way.
                                                                            if (op == 11) {
                                                                                aiMoveOtherSide = 1;
                                                                            } else {
                                                                                aiMoveOtherSide = 0;
                                                                            }
                                                                        }
                                                                        pos += 3;
                                                                        unit.scriptPos = pos;
                                                                        continue scan;
                                                                    }
                                                                    case 12: {
                                                                        int roll = randomInt(100);
                                                                        int pos = unit.scriptPos;
                                                                        if (roll < code[pos + 2] && aiMoveMode == 0) {
                                                                            aiMoveMode = 5;
                                                                            if (op == 12) {
                                                                                aiMoveOtherSide = 1;
                                                                            } else {
                                                                                aiMoveOtherSide = 0;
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
                                                                                    // Ops 50-55 and 56-61 set aiActionMode to 1, 4, 5, 6, 7
                                                                                    // and 10. The 50-55 forms set aiActionOtherSide 1 and aim
                                                                                    // at the other side; the 56-61 forms aim at the
                                                                                    // current side. Only 55 and 61 carry an extra
                                                                                    // argument, aiHpPercent at +2.
                                                                                    case 50:
                                                                                    case 56: {
                                                                                        int roll = randomInt(100);
                                                                                        int pos = unit.scriptPos;
                                                                                        if (roll < code[pos + 2] && aiActionMode == 0) {
                                                                                            aiActionMode = 1;
                                                                                            if (op == 50) {
                                                                                                aiActionOtherSide = 1;
                                                                                            } else {
                                                                                                aiActionOtherSide = 0;
                                                                                            }
                                                                                        }
                                                                                        pos += 3;
                                                                                        unit.scriptPos = pos;
                                                                                        continue scan;
                                                                                    }
                                                                                    case 51:
                                                                                    case 57: {
                                                                                        int roll = randomInt(100);
                                                                                        int pos = unit.scriptPos;
                                                                                        if (roll < code[pos + 2] && aiActionMode == 0) {
                                                                                            aiActionMode = 4;
                                                                                            if (op == 51) {
                                                                                                aiActionOtherSide = 1;
                                                                                            } else {
                                                                                                aiActionOtherSide = 0;
                                                                                            }
                                                                                        }
                                                                                        pos += 3;
                                                                                        unit.scriptPos = pos;
                                                                                        continue scan;
                                                                                    }
                                                                                    case 52:
                                                                                    case 58: {
                                                                                        int roll = randomInt(100);
                                                                                        int pos = unit.scriptPos;
                                                                                        if (roll < code[pos + 2] && aiActionMode == 0) {
                                                                                            aiActionMode = 5;
                                                                                            if (op == 52) {
                                                                                                aiActionOtherSide = 1;
                                                                                            } else {
                                                                                                aiActionOtherSide = 0;
                                                                                            }
                                                                                        }
                                                                                        pos += 3;
                                                                                        unit.scriptPos = pos;
                                                                                        continue scan;
                                                                                    }
                                                                                    case 53:
                                                                                    case 59: {
                                                                                        int roll = randomInt(100);
                                                                                        int pos = unit.scriptPos;
                                                                                        if (roll < code[pos + 2] && aiActionMode == 0) {
                                                                                            aiActionMode = 6;
                                                                                            if (op == 53) {
                                                                                                aiActionOtherSide = 1;
                                                                                            } else {
                                                                                                aiActionOtherSide = 0;
                                                                                            }
                                                                                        }
                                                                                        pos += 3;
                                                                                        unit.scriptPos = pos;
                                                                                        continue scan;
                                                                                    }
                                                                                    case 54:
                                                                                    case 60: {
                                                                                        int roll = randomInt(100);
                                                                                        int pos = unit.scriptPos;
                                                                                        if (roll < code[pos + 2] && aiActionMode == 0) {
                                                                                            aiActionMode = 7;
                                                                                            if (op == 54) {
                                                                                                aiActionOtherSide = 1;
                                                                                            } else {
                                                                                                aiActionOtherSide = 0;
                                                                                            }
                                                                                        }
                                                                                        pos += 3;
                                                                                        unit.scriptPos = pos;
                                                                                        continue scan;
                                                                                    }
                                                                                    case 55:
                                                                                    case 61: {
                                                                                        int roll = randomInt(100);
                                                                                        int pos = unit.scriptPos;
                                                                                        if (roll < code[pos + 3] && aiActionMode == 0) {
                                                                                            aiActionMode = 10;
                                                                                            aiHpPercent = code[pos + 2];
                                                                                            if (op == 55) {
                                                                                                aiActionOtherSide = 1;
                                                                                            } else {
                                                                                                aiActionOtherSide = 0;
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
                                                                int roll = randomInt(100);
                                                                int pos = unit.scriptPos;
                                                                if (roll < code[pos + 2] && aiMoveMode == 0) {
                                                                    aiMoveMode = 3;
                                                                    if (op == 10) {
                                                                        aiMoveOtherSide = 1;
                                                                    } else {
                                                                        aiMoveOtherSide = 0;
                                                                    }
                                                                }
                                                                pos += 3;
                                                                unit.scriptPos = pos;
                                                                continue scan;
                                                            }
                                                            // Ops 9 and 16 arrive here.
                                                            int roll = randomInt(100);
                                                            int pos = unit.scriptPos;
                                                            if (roll < code[pos + 2] && aiMoveMode == 0) {
                                                                aiMoveMode = 2;
                                                                if (op == 9) {
                                                                    aiMoveOtherSide = 1;
                                                                } else {
                                                                    aiMoveOtherSide = 0;
                                                                }
                                                            }
                                                            pos += 3;
                                                            unit.scriptPos = pos;
                                                            continue scan;
                                                        }
                                                        // Ops 8 and 15 arrive here.
                                                        int roll = randomInt(100);
                                                        int pos = unit.scriptPos;
                                                        if (roll < code[pos + 2] && aiMoveMode == 0) {
                                                            aiMoveMode = 1;
                                                            if (op == 8) {
                                                                aiMoveOtherSide = 1;
                                                            } else {
                                                                aiMoveOtherSide = 0;
                                                            }
                                                        }
                                                        pos += 3;
                                                        unit.scriptPos = pos;
                                                        continue scan;
                                                    }
                                                    // Op 31 sets aiMoveMode 6 and keeps the byte at +2
                                                    // as a unit id to search for later.
                                                    int roll = randomInt(100);
                                                    int pos = unit.scriptPos;
                                                    if (roll < code[pos + 3] && aiMoveMode == 0) {
                                                        aiMoveMode = 6;
                                                        aiTargetId = code[pos + 2];
                                                    }
                                                    pos += 4;
                                                    unit.scriptPos = pos;
                                                    continue scan;
                                                }
                                                // Op 30 sets aiMoveMode 8 and keeps two argument
                                                // bytes, at +2 and +3, for findNearestTarget.
                                                int roll = randomInt(100);
                                                int pos = unit.scriptPos;
                                                if (roll < code[pos + 4] && aiMoveMode == 0) {
                                                    aiMoveMode = 8;
                                                    aiGoalX = code[pos + 2];
                                                    aiGoalY = code[pos + 3];
                                                }
                                                pos += 5;
                                                unit.scriptPos = pos;
                                                continue scan;
                                            }
                                            running = 0;
                                            continue;
                                        }
                                        // Op 80 is a conditional jump. If checkRange passes for
                                        // the byte at +2 against the other side, scriptPos becomes
                                        // the 4-byte absolute offset at +3. Otherwise all 7 bytes
                                        // are skipped: 2 for the opcode, 1 for the argument and 4
                                        // for the target.
                                        if (checkRange(unit, code[unit.scriptPos + 2], turnCount & 1 ^ 1)) {
                                            unit.scriptPos = Engine.readInt(code, unit.scriptPos + 3);
                                            continue scan;
                                        }
                                        unit.scriptPos += 7;
                                        continue scan;
                                    }
                                    // Op 70 sets aiCommand 2. It takes item1 as the choice only
                                    // when both item1 and item2 are positive; otherwise
                                    // aiChoice stays -1 and the mode is dropped later. There
                                    // is no first-wins guard here, so a later op 67 or 70
                                    // overwrites it.
                                    int roll = randomInt(100);
                                    int pos = unit.scriptPos;
                                    if (roll < code[pos + 2]) {
                                        aiCommand = 2;
                                        aiChoice = -1;
                                        int itemId = unit.item1;
                                        if (itemId > 0 && unit.item2 > 0) {
                                            aiChoice = itemId;
                                        }
                                    }
                                    pos += 3;
                                    unit.scriptPos = pos;
                                    continue scan;
                                }
                                // Op 67 is skipped when status bit 0x8 is set or magicCount is 0.
                                // Otherwise it tries slots 0-3 in order and takes the first with a
                                // record id, energy at least the record's cost, and a second roll
                                // under magicChances[slot]. If none passes, it falls back to slot magicCount
                                // - 1 when that slot is affordable, without a roll. aiChoice
                                // -1 means no slot fits.
                                int roll = randomInt(100);
                                int pos = unit.scriptPos;
                                if (roll < code[pos + 2] && (unit.status & 8) == 0) {
                                    if (unit.magicCount <= 0) {
                                        pos += 3;
                                        unit.scriptPos = pos;
                                        continue scan;
                                    }
                                    aiCommand = 1;
                                    aiChoice = -1;
                                    for (int slot = 0; slot < 4; slot++) {
                                        int[] values = unit.magicIds;
                                        if (values[slot] > 0) {
                                            gameData.loadItem(values[slot], rec);
                                            if (unit.energy >= rec.cost && randomInt(100) < unit.magicChances[slot]) {
                                                aiChoice = slot;
                                                break;
                                            }
                                        }
                                    }
                                    if (aiChoice < 0) {
                                        int last = unit.magicCount - 1;
                                        int[] values = unit.magicIds;
                                        if (values[last] > 0) {
                                            gameData.loadItem(values[last], rec);
                                            if (unit.energy >= rec.cost) {
                                                aiChoice = last;
                                            }
                                        }
                                    }
                                }
                                unit.scriptPos += 3;
                                continue scan;
                            }
                            // Op 65 sets aiActionMode 8, with its chance at +3.
                            int roll = randomInt(100);
                            int pos = unit.scriptPos;
                            if (roll < code[pos + 3] && aiActionMode == 0) {
                                aiActionMode = 8;
                            }
                            pos += 4;
                            unit.scriptPos = pos;
                            continue scan;
                        }
                    }
                    // Ops 13 and 20 land here: op 13 comes through the switch, and op 20 skips the
                    // whole if chain. Both set aiMoveMode 7 with lowHealthPercent from +2, and only op
                    // 13 aims at the other side.
                    int roll = randomInt(100);
                    int pos = unit.scriptPos;
                    if (roll < code[pos + 3] && aiMoveMode == 0) {
                        aiMoveMode = 7;
                        lowHealthPercent = code[pos + 2];
                        if (op == 13) {
                            aiMoveOtherSide = 1;
                        } else {
                            aiMoveOtherSide = 0;
                        }
                    }
                    pos += 4;
                    unit.scriptPos = pos;
                    continue scan;
                }
                // result holds an x/y pair, and result[0] < 0 means no position was found.
                int[] result = new int[2];
                int actionType = aiMoveMode;
                // Movement phase. For kind 6, the first unit whose id matches the op 31 argument
                // replaces the target from selectTargetUnit; if no unit matches, the selected
                // target stays.
                if (actionType > 0) {
                    candidateCount = 0;
                    int turn = turnCount & 1;
                    int target = selectTargetUnit(unit, aiMoveOtherSide == 1 ? turn ^ 1 : turn, actionType);
                    int kind = aiMoveMode;
                    if (kind == 8) {
                        findNearestTarget(unit, aiGoalX, aiGoalY, costMap, result);
                    } else {
                        if (kind == 6) {
                            for (int idx = 0; idx < unitCount; idx++) {
                                if (units[idx].id == aiTargetId) {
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
                        plannedX = unit.tileX;
                        plannedY = unit.tileY;
                    } else {
                        plannedX = result[0];
                        plannedY = result[1];
                    }
                }
                // Action phase, reached only when an aiActionMode op fired. aiActionOtherSide picks the side
                // the same way aiMoveOtherSide does.
                if (aiActionMode > 0) {
                    int turn = turnCount & 1;
                    int moveTurn = aiActionOtherSide == 1 ? turn ^ 1 : turn;
                    int[] list = new int[60];
                    candidateCount = 0;
                    int mode = aiCommand;
                    int slot;
                    int count;
                    // Slot-based modes (1 from op 67, 2 from op 70) need a chosen slot. Anything
                    // else resets aiChoice and aiCommand to 0, which routes to the general
                    // search below.
                    if ((mode == 1 || mode == 2) && (slot = aiChoice) >= 0) {
                        if (mode == 1) {
                            gameData.loadItem(unit.magicIds[slot], rec);
                        } else {
                            gameData.loadItem(unit.item1, rec);
                        }
                        // The reach extension comes from record bits: bit 0 adds range and bit 1
                        // adds areaRange. For example, shapeFlags 3 with range 2 and areaRange 1 gives 3, while
                        // shapeFlags 2 gives 1.
                        byte moveFlags = rec.shapeFlags;
                        int baseOffset;
                        if ((moveFlags & 1) != 0) {
                            baseOffset = rec.range;
                        } else {
                            baseOffset = 0;
                        }
                        int totalOffset = (moveFlags & 2) != 0 ? baseOffset + rec.areaRange : baseOffset;
                        // If targets are in reach from the current position, the move is cancelled
                        // and the planned position is reset to the current one. Only when none are
                        // found is the search repeated from the planned position.
                        if (collectMoveTargets(unit.tileX, unit.tileY, moveTurn, totalOffset, rec) <= 0) {
                            collectMoveTargets(plannedX, plannedY, moveTurn, totalOffset, rec);
                        } else {
                            plannedX = unit.tileX;
                            plannedY = unit.tileY;
                        }
                        int found = candidateCount;
                        if (found > 0) {
                            candidateCount = filterCandidates(unit, candidates, found, aiActionMode);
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
                            aiChoice = 0;
                            aiCommand = 0;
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
                            result[0] = pool[pick].tileX;
                            result[1] = pool[pick].tileY;
                            // Bit 0x10000000 in flags marks a candidate whose pushX/pushY shift
                            // the aim point, and the bit is cleared once used.
                            if ((pool[pick].flags & 268435456) != 0) {
                                result[0] += pool[pick].pushX;
                                result[1] += pool[pick].pushY;
                                pool[pick].flags &= -268435457;
                            }
                        } else {
                            aiChoice = 0;
                            aiCommand = 0;
                        }
                        // Clears that bit on every unit, including those not picked, so no mark
                        // survives into the next decode.
                        for (int k = 0; k < unitCount; k++) {
                            TrackState[] pool = units;
                            if ((pool[k].flags & 268435456) != 0) {
                                pool[k].flags &= -268435457;
                            }
                        }
                        clearMarks(true);
                    } else {
                        aiChoice = 0;
                        aiCommand = 0;
                        count = 0;
                    }
                    // The sum is 0 only when no slot-based mode remains, because a kept mode has
                    // aiCommand 1 or 2 and aiChoice 0 or more.
                    if (aiChoice + aiCommand == 0) {
                        gameData.loadItem(unit.weaponItem, rec);
                        // General action: collects targets within the unit's moveRange on the other
                        // side, using the unit's weaponItem record loaded just above.
                        int hit = findUnitsInRange(unit, unit.moveRange, turnCount & 1 ^ 1);
                        if (hit > 0) {
                            candidateCount = filterCandidates(unit, candidates, candidateCount, aiActionMode);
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
                                plannedX = result[0];
                                plannedY = result[1];
                                hit = 1;
                            } else {
                                hit = 0;
                            }
                        }
                        // When nothing is in reach, findAttackTarget searches from the planned
                        // position. Setting count to 0 makes the aim below use candidates[0]
                        // instead of list.
                        if (hit <= 0 && findAttackTarget(unit, rec, plannedX, plannedY, result)) {
                            plannedX = result[0];
                            plannedY = result[1];
                            hit = 1;
                            count = 0;
                        }
                        // aiCommand 4 marks that no target was settled.
                        if (hit <= 0) {
                            aiCommand = 4;
                        }
                        if (candidateCount > 0) {
                            if (count > 0) {
                                TrackState[] pool = units;
                                result[0] = pool[list[0]].tileX;
                                result[1] = pool[list[0]].tileY;
                            } else {
                                TrackState[] pool = units;
                                int[] candidateList = candidates;
                                result[0] = pool[candidateList[0]].tileX;
                                result[1] = pool[candidateList[0]].tileY;
                            }
                        } else {
                            aiCommand = 4;
                        }
                        clearMarks(true);
                    }
                    // The final position is result as the branch above left it. In the general
                    // path, that is the first candidate's position whenever any candidate remains.
                    destX = result[0];
                    destY = result[1];
                    return true;
                }
                // No aiActionMode op fired, so nothing is settled this turn.
                aiCommand = 4;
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
    public void renderFrame() {
        if (paused) {
            return;
        }
        if (canvas.attachSurface(surfaceHolder) == null) {
            return;
        }
        frameCount++;
        // With backdropMode 2, the backdrop is drawn first every frame. With backdropMode 1, the backdrop
        // is drawn once, after the first drawFrame, and the state then moves to 2.
        if (backdropMode == 2) {
            canvas.getClass();
            Canvas.targetCanvas.drawBitmap(Canvas.backdrop, 0.0F, 0.0F, null);
        }
        bitmapBank.getClass();
        drawFrame();
        if (backdropMode == 1) {
            canvas.getClass();
            Canvas.targetCanvas.drawBitmap(Canvas.backdrop, 0.0F, 0.0F, null);
            backdropMode = 2;
        }
        canvas.getClass();
        canvas.showFrame();
        if (networkState != 0) {
            bannerSize = adManager.size;
            // Uses elapsed whole seconds modulo 60, so the check fires from 11 to 59 seconds into
            // each minute. For example, 75 s gives 15 and fires, while 65 s gives 5 and does not.
            // Resetting lastCheckTime after acting makes the next attempt wait at least 11 s.
            if ((System.currentTimeMillis() - lastCheckTime) / 1000L % 60L > 10L) {
                AdManager ads = adManager;
                // Acts only when the ad is not both ready and active. Stages below 3 advance;
                // stage 3 or higher wraps back through reset.
                if (!ads.ready || !ads.active) {
                    if (ads.stage < 3) {
                        ads.advance();
                        canvas.reserveBanner(bannerSize);
                    } else {
                        ads.reset();
                        canvas.reserveBanner(0);
                    }
                    lastCheckTime = System.currentTimeMillis();
                }
            }
            // Every running frame ends with a reserveBanner call: bannerSize while isDone and stage is
            // under 3, and 0 otherwise.
            if (adManager.isDone()) {
                AdManager ads = adManager;
                if (ads.stage < 3) {
                    canvas.reserveBanner(bannerSize);
                } else {
                    ads.reset();
                    canvas.reserveBanner(0);
                }
            } else {
                canvas.reserveBanner(0);
            }
        }
    }


	/**
	 * Runs one frame of the equipment menu as a state machine on equipMenuState: 0 start, 20 unit
	 * select, 25 panel opening, 30 list, 31 use confirm, 32 equip change, 40 panel closing, 100
	 * exit. It returns true only on the frame that handles state 100.
	 */
	boolean updateEquipMenu() {
		int state = equipMenuState;
		int index = 0;
		if (state != 0) {
			if (state != 20) {
				if (state != 25) {
					if (state != 40) {
						if (state == 100) {
							// 装備品のボーナスを外し、装備中のアイテムIDは保持する
							for (; index < unitCount; index++) {
								TrackState[] unitArray = units;
								// Only units with bit 1 of flags set are processed.
								if ((unitArray[index].flags & 1) != 0) {
									// The item IDs are saved first and written back afterwards, so
									// each unit keeps its equipped IDs whatever removeEquipStats
									// does to these fields.
									int weapon = unitArray[index].weaponItem;
									int armor = unitArray[index].armorItem;
									removeEquipStats(unitArray[index], unitArray[index].weaponItem);
									removeEquipStats(unitArray[index], unitArray[index].armorItem);
									unitArray[index].weaponItem = weapon;
									unitArray[index].armorItem = armor;
								}
							}
							return true;
						}
						switch (state) {
							case 30: // アイテム/装備リスト
								if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_LEFT, actionMask)) {
									soundPlayer.playEffect(21);
									int tab = equipTab - 1;
									equipTab = tab;
									// Moving left past the first tab closes the panel.
									if (tab < 0) {
										equipTab = 0;
										labelText = "";
										equipMenuState = 40;
										break;
									}
									// Tab 1 keeps the current list, because it selects a slot
									// rather than listing items.
									if (tab == 0) {
										buildItemList(null, -1);
									} else if (tab == 2) {
										buildItemList(targetUnit, 1024);
									} else if (tab == 3) {
										buildItemList(targetUnit, 2048);
									}
								}
								if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_RIGHT, actionMask)) {
									soundPlayer.playEffect(21);
									if (++equipTab >= 3) {
										equipTab = 3;
									}
									int tab = equipTab;
									if (tab == 0) {
										buildItemList(null, -1);
									} else if (tab == 2) {
										buildItemList(targetUnit, 1024);
									} else if (tab == 3) {
										buildItemList(targetUnit, 2048);
									}
								}
								if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_UP, actionMask)) {
									soundPlayer.playEffect(21);
									int tab = equipTab;
									if (tab == 0) {
										if (itemCount > 0) {
											if (--itemSelect <= 0) {
												itemSelect = 0;
											}
											int select = itemSelect;
											int scroll = itemScroll;
											// The list scrolls up one row only when the selection
											// moves above the first visible row, and it never goes
											// below 0.
											if (select <= scroll - 1 && (itemScroll = scroll - 1) <= 0) {
												itemScroll = 0;
											}
											labelText = "";
											ItemInfo item = new ItemInfo();
											// Column 0 of itemList holds the item ID. The label
											// stays empty if the item is not found.
											if (gameData.loadItem(itemList[select][0], item)) {
												labelText = messageWindow.loadMessage(item.descriptionId);
											}
											labelWidth = canvas.stringWidth(labelText);
											labelScrollX = Canvas.fontHeight;
										}
									} else if (tab == 1) {
										if (--equipSlot <= 0) {
											equipSlot = 0;
										}
									} else if ((tab == 2 || tab == 3) && itemCount > 0) {
										if (--itemSelect <= 0) {
											itemSelect = 0;
										}
										int select = itemSelect;
										int scroll = itemScroll;
										if (select <= scroll - 1 && (itemScroll = scroll - 1) <= 0) {
											itemScroll = 0;
										}
										labelText = "";
										ItemInfo item = new ItemInfo();
										if (gameData.loadItem(itemList[select][0], item)) {
											labelText = messageWindow.loadMessage(item.descriptionId);
										}
										labelWidth = canvas.stringWidth(labelText);
										labelScrollX = Canvas.fontHeight;
									}
								}
								if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, actionMask)) {
									soundPlayer.playEffect(21);
									int tab = equipTab;
									if (tab == 0) {
										int total = itemCount;
										if (total > 0) {
											// The selection is clamped to the last entry. For
											// example, with 8 items itemSelect stops at 7.
											if (++itemSelect >= total - 1) {
												itemSelect = total - 1;
											}
											int select = itemSelect;
											int scroll = itemScroll;
											// The item list shows 5 rows. Once the selection is 5
											// past the scroll position, it scrolls by one, up to
											// itemPages.
											if (select - scroll >= 5) {
												itemScroll = scroll + 1;
											}
											int newScroll = itemScroll;
											int scrollMax = itemPages;
											if (newScroll >= scrollMax) {
												itemScroll = scrollMax;
											}
											labelText = "";
											ItemInfo item = new ItemInfo();
											if (gameData.loadItem(itemList[select][0], item)) {
												labelText = messageWindow.loadMessage(item.descriptionId);
											}
											labelWidth = canvas.stringWidth(labelText);
											labelScrollX = Canvas.fontHeight;
										}
									} else if (tab == 1) {
										// equipSlot is only ever 0 or 1.
										if (++equipSlot >= 1) {
											equipSlot = 1;
										}
									} else if (tab == 2 || tab == 3) {
										int total = itemCount;
										if (total > 0) {
											if (++itemSelect >= total - 1) {
												itemSelect = total - 1;
											}
											int select = itemSelect;
											int scroll = itemScroll;
											if (select - scroll >= 5) {
												itemScroll = scroll + 1;
											}
											int newScroll = itemScroll;
											int scrollMax = itemPages;
											if (newScroll >= scrollMax) {
												itemScroll = scrollMax;
											}
											labelText = "";
											ItemInfo item = new ItemInfo();
											if (gameData.loadItem(itemList[select][0], item)) {
												labelText = messageWindow.loadMessage(item.descriptionId);
											}
											labelWidth = canvas.stringWidth(labelText);
											labelScrollX = Canvas.fontHeight;
										}
									}
								}
								if (engine.isJustPressed(12)) {
									soundPlayer.playEffect(22);
									int tab = equipTab;
									if (tab == 0) {
										if (itemCount > 0) {
											commandIndex = 0;
											equipMenuState = 31;
										}
									} else if (tab == 1) {
										int slot = equipSlot;
										if (slot == 0) {
											// Mask 256 lists items for the weapon slot and mask
											// 512 for the armor slot. State 32 is entered even
											// when the list is empty.
											if (buildItemList(targetUnit, 256) > 0) {
												compareItems(targetUnit.weaponItem, itemList[itemSelect][0], statPreview);
											}
										} else if (slot == 1 && buildItemList(targetUnit, 512) > 0) {
											compareItems(targetUnit.armorItem, itemList[itemSelect][0], statPreview);
										}
										// The list slides in from half a font height, 20 per
										// frame.
										slideOffset = Canvas.fontHeight / 2;
										equipMenuState = 32;
									}
								}
								if (engine.isJustPressed(10)) {
									soundPlayer.playEffect(21);
									labelText = "";
									equipMenuState = 40;
								}
								break;
							case 31: // アイテム使用の確認
								if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_UP, actionMask)) {
									soundPlayer.playEffect(21);
									if (--commandIndex <= 0) {
										commandIndex = 0;
									}
								}
								if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, actionMask)) {
									soundPlayer.playEffect(21);
									// commandIndex ranges from 0 to 2. Choice 0 uses one item, 1
									// discards one, and 2 only returns to the list.
									if (++commandIndex >= 2) {
										commandIndex = 2;
									}
								}
								if (engine.isJustPressed(12)) {
									soundPlayer.playEffect(22);
									int choice = commandIndex;
									if (choice == 0) {
										// If the item fails the mask-7 check, nothing is used or
										// consumed.
										if (hasItemFlag(itemList[itemSelect][0], 7)) {
											int itemId = itemList[itemSelect][0];
											TrackState unit = targetUnit;
											StatPreview preview = statPreview;
											preview.clear();
											ItemInfo item = new ItemInfo();
											if (gameData.loadItem(itemId, item)) {
												byte kind = item.amountMode;
												if (kind == 1) {
													// 能力値を永続的に上げる
													short hpGain = item.maxHp;
													short mpGain = item.maxEnergy;
													// Each chained assignment also stores the gain in
													// the preview so it can be shown. The current HP and
													// MP are not raised, only their maxima.
													short attack = preview.attack = item.attack;
													short defense = preview.defense = item.defense;
													short magic = preview.magic = item.magic;
													short magicDefense = preview.magicDefense = item.magicDefense;
													short hit = preview.hit = item.hit;
													short evasion = preview.evasion = item.evasion;
													short speed = preview.speed = item.speed;
													unit.maxHp += hpGain;
													unit.maxEnergy += mpGain;
													unit.attack += attack;
													unit.defense += defense;
													unit.evasion += evasion;
													unit.magic += magic;
													unit.magicDefense += magicDefense;
													unit.hit += hit;
													unit.speed += speed;
													unit.moveRange += item.moveRange;
												} else if (kind == 2) {
													// 最大値に対する割合で回復
													short maxHp = unit.maxHp;
													// This is a percentage of the maximum. For example,
													// item.maxHp 30 with maxHp 200 heals 60, and the result
													// is clamped to the maximum below.
													short hpGain = (short) (item.maxHp * maxHp / 100);
													short maxMp = unit.maxEnergy;
													short mpGain = (short) (item.maxEnergy * maxMp / 100);
													if ((unit.hp += hpGain) > maxHp) {
														unit.hp = maxHp;
													}
													if ((unit.energy += mpGain) > maxMp) {
														unit.energy = maxMp;
													}
												} else {
													short hpGain = item.maxHp;
													short mpGain = item.maxEnergy;
													short hp = unit.hp += hpGain;
													short maxHp = unit.maxHp;
													if (hp > maxHp) {
														unit.hp = maxHp;
													}
													short mp = unit.energy += mpGain;
													short maxMp = unit.maxEnergy;
													if (mp > maxMp) {
														unit.energy = maxMp;
													}
													// Bit 2 of the item flags means the item also clears
													// the statuses in rangeShape.
													if ((item.flags & 2) != 0) {
														unit.status &= ~item.rangeShape;
													}
												}
											}
											// One is consumed whenever the flag check passed, even
											// if the item lookup failed. The list is rebuilt
											// because the count may have dropped to zero.
											addItem(itemList[itemSelect][0], -1);
											buildItemList(null, -1);
										}
									} else if (choice == 1) {
										addItem(itemList[itemSelect][0], -1);
										buildItemList(null, -1);
									}
									equipMenuState = 30;
								}
								if (engine.isJustPressed(10)) {
									soundPlayer.playEffect(21);
									equipMenuState = 30;
								}
								break;
							case 32: // 装備の変更
								if ((slideOffset -= 20) <= 0) {
									slideOffset = 0;
								}
								if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_UP, actionMask) && itemCount > 0) {
									soundPlayer.playEffect(21);
									if (--itemSelect <= 0) {
										itemSelect = 0;
									}
									int select = itemSelect;
									int scroll = itemScroll;
									if (select <= scroll - 1 && (itemScroll = scroll - 1) <= 0) {
										itemScroll = 0;
									}
									int slot = equipSlot;
									if (slot == 0) {
										compareItems(targetUnit.weaponItem, itemList[select][0], statPreview);
									} else if (slot == 1) {
										compareItems(targetUnit.armorItem, itemList[select][0], statPreview);
									}
								}
								if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, actionMask) && itemCount > 0) {
									soundPlayer.playEffect(21);
									int next = ++itemSelect;
									int total = itemCount;
									if (next >= total - 1) {
										itemSelect = total - 1;
									}
									int select = itemSelect;
									int scroll = itemScroll;
									// The equip list shows only 3 rows, so it scrolls earlier than
									// the item list.
									if (select - scroll >= 3) {
										itemScroll = scroll + 1;
									}
									int newScroll = itemScroll;
									int scrollMax = itemPages;
									if (newScroll >= scrollMax) {
										itemScroll = scrollMax;
									}
									int slot = equipSlot;
									if (slot == 0) {
										compareItems(targetUnit.weaponItem, itemList[select][0], statPreview);
									} else if (slot == 1) {
										compareItems(targetUnit.armorItem, itemList[select][0], statPreview);
									}
								}
								if (engine.isJustPressed(12)) {
									soundPlayer.playEffect(22);
									int newItem = itemList[itemSelect][0];
									// An ID of zero or less, or an empty list, ends the confirm
									// without changing anything.
									if (newItem <= 0 || itemCount <= 0) {
										break;
									}
									int slot = equipSlot;
									int oldItem;
									if (slot == 0) {
										oldItem = targetUnit.weaponItem;
									} else if (slot == 1) {
										oldItem = targetUnit.armorItem;
									} else {
										oldItem = 0;
									}
									// 新しい装備を所持品から外し、古い装備を戻す
									addItem(newItem, -1);
									addItem(oldItem, 1);
									removeEquipStats(targetUnit, oldItem);
									applyEquipStats(targetUnit, newItem);
									// The list is rebuilt because the counts just changed, and the
									// preview is recomputed for the new selection.
									int currentSlot = equipSlot;
									if (currentSlot == 0) {
										if (buildItemList(targetUnit, 256) > 0) {
											compareItems(targetUnit.weaponItem, itemList[itemSelect][0], statPreview);
										}
									} else if (currentSlot == 1 && buildItemList(targetUnit, 512) > 0) {
										compareItems(targetUnit.armorItem, itemList[itemSelect][0], statPreview);
									}
								}
								// Clearing the preview keeps stale stat differences off the list
								// screen.
								if (engine.isJustPressed(10)) {
									soundPlayer.playEffect(21);
									statPreview.clear();
									equipMenuState = 30;
								}
								break;
							default:
								break;
						}
					} else if ((equipScreenTop += 20) >= 0) {
						// パネルを閉じ終えたらユニット選択に戻る
						equipScreenTop = 0;
						targetUnit = null;
						statPreview.clear();
						equipMenuState = 20;
					}
				} else if ((equipScreenTop -= 20) <= -120) {
					// パネルを開き終えたらアイテムリストへ
					equipScreenTop = -120;
					equipSlot = 0;
					equipTab = 0;
					buildItemList(null, -1);
					equipMenuState = 30;
				}
			} else {
				// ユニット選択
				if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_UP, actionMask)) {
					soundPlayer.playEffect(21);
					if (--partyIndex <= 0) {
						partyIndex = 0;
					}
					int select = partyIndex;
					int scroll = partyScroll;
					if (select <= scroll - 1 && (partyScroll = scroll - 1) <= 0) {
						partyScroll = 0;
					}
				}
				if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, actionMask)) {
					soundPlayer.playEffect(21);
					int next = ++partyIndex;
					int count = partyCount;
					if (next >= count - 1) {
						partyIndex = count - 1;
					}
					int select = partyIndex;
					int scroll = partyScroll;
					// The unit list shows 4 rows.
					if (select - scroll >= 4) {
						partyScroll = scroll + 1;
					}
					int newScroll = partyScroll;
					int scrollMax = partyPages;
					if (newScroll >= scrollMax) {
						partyScroll = scrollMax;
					}
				}
				if (engine.isJustPressed(12)) {
					soundPlayer.playEffect(22);
					equipScreenTop = 0;
					// The unit is fetched from the roster by its ID, so edits made in the menu go
					// to the roster's object.
					targetUnit = mover.findUnit(partyUnits[partyIndex].id);
					equipMenuState = 25;
				}
				if (engine.isJustPressed(10)) {
					soundPlayer.playEffect(21);
					// Cancel here exits through state 100 on the next call.
					equipMenuState = 100;
				}
			}
		} else {
			// The first call only enters unit selection, and no input is read on that frame.
			equipMenuState = 20;
		}
		return false;
	}


    //行動段階ごとの処理。段階の終了時に true を返す
    boolean updatePhase() {
        // Any exception thrown by a step is caught below, and the call returns false with phase
        // unchanged, so the same step runs again on the next call. Only a cancel in phase 10 and
        // the end step 500 return true.
        try {
            switch (phase) {
                case 0: {
                    listMenuState = 85;
                    // The icon offsets are added to the positions set by initPositions, so that
                    // call must come first. Icons 0 and 3 move 22 out and 11 down, icons 1 and 2
                    // move 9 out and 3 up, and icons 4 and 5 keep their base place.
                    initPositions();
                    endCounters[0] -= 22;
                    slotY[0] += 11;
                    endCounters[1] -= 9;
                    slotY[1] -= 3;
                    endCounters[2] += 9;
                    slotY[2] -= 3;
                    endCounters[3] += 22;
                    slotY[3] += 11;
                    // This returns false, so the menu starts on the next call. The action's EXP
                    // and loot totals are reset every time.
                    phase = 10;
                    expGained = 0;
                    lootGold = 0;
                    for (int i = 0; i < lootItems.length; i++) {
                        lootItems[i] = 0;
                    }
                    lootItemCount = 0;
                    return false;
                }

                case 10: {                //コマンドメニュー
                    if (autoMode > 0) {
                        // skillsUsable is set so entry 1 passes the check below in automatic play.
                        skillsUsable = true;
                        // aiCommand 4, 1 and 2 choose menu entries 3, 1 and 2. Entry 0 is chosen
                        // only when aiChoice plus aiCommand is 0; otherwise the previous
                        // menuSelection stays.
                        int command = aiCommand;
                        if (command == 4) {
                            menuSelection = 3;
                        } else if (command == 1) {
                            menuSelection = 1;
                        } else if (command == 2) {
                            menuSelection = 2;
                        } else if (aiChoice + command == 0) {
                            menuSelection = 0;
                        }
                    } else {
                        checkMenuInput(1);
                        if (isCancelPressed()) {
                            soundPlayer.playSoundEffect(21);
                            // Cancel from the menu ends this call with true and confirmed set. The
                            // cancels in later phases only return to phase 0.
                            phase = 0;
                            initPositions();
                            state = 10;
                            subState = 40;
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
                        // This falls back to selectedUnit when no unit is acting yet. weaponItem
                        // picks the record loaded into itemInfo.
                        if (actingUnit == null) {
                            actingUnit = selectedUnit;
                        }
                        gameData.loadItem(actingUnit.weaponItem, itemInfo);
                        phase = 50;
                    } else if (selection == 3) {
                        phase = 400;
                    } else if (selection == 1) {
                        if (skillsUsable) {
                            phase = 20;
                            if (autoMode > 0) {
                                phase = 21;
                            } else {
                                prepareActionList(0);
                                // listChoice -1 makes phase 21 poll the menu just opened.
                                listChoice = -1;
                            }
                        }
                    } else if (selection == 2) {
                        phase = 20;
                        if (autoMode > 0) {
                            phase = 21;
                        } else {
                            prepareActionList(1);
                            listChoice = -1;
                        }
                    }
                    break;
                }

                case 11: {                //向きの指定
                    if (autoMode == 0) {
                        byte targetType = itemInfo.rangeShape;
                        if (targetType == 3 || targetType == 4) {
                            if (isLeftPressed() || isRightPressed() || isUpPressed() || isDownPressed()) {
                                soundPlayer.playSoundEffect(21);
                                // Going back to phase 21 without resetting listChoice makes it
                                // reuse the same choice, redraw the range for the new facing, and
                                // return here.
                                phase = 21;
                                clearMarks(true);
                                if (isLeftPressed()) {
                                    actingUnit.direction = 2;
                                } else if (isRightPressed()) {
                                    actingUnit.direction = 1;
                                } else if (isUpPressed()) {
                                    actingUnit.direction = 0;
                                } else if (isDownPressed()) {
                                    actingUnit.direction = 3;
                                }
                                actingUnit.sprite.pose = actingUnit.direction;
                            }
                            if (isCancelPressed()) {
                                soundPlayer.playSoundEffect(21);
                                phase = 21;
                                clearMarks(true);
                                listChoice = -1;
                                // Cancel restores the facing saved in phase 21 and sets listChoice
                                // to -1, so phase 21 opens the menu again.
                                actingUnit.sprite.pose = actingUnit.direction = actingUnit.savedFacing;
                            } else if (isSelectPressed()) {
                                soundPlayer.playSoundEffect(22);
                                // Bit 8 of flags picks the side to collect. Set means the side
                                // whose turn it is (turnCount & 1); clear means the other side.
                                // Example: on turn 5, the bit set gives side 1 and clear gives
                                // side 0.
                                if (collectVisibleSprites((itemInfo.flags & 8) != 0 ? turnCount & 1 : (turnCount & 1) ^ 1) > 0) {
                                    phase = 26;
                                    cursorX = units[candidates[0]].tileX;
                                    cursorY = units[candidates[0]].tileY;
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
                    if (autoMode == 0) {
                        if (isCancelPressed()) {
                            soundPlayer.playSoundEffect(21);
                            phase = 0;
                            initPositions();
                            clearMarks(true);
                            listChoice = -1;
                            listMenuState = 85;
                            break;
                        }
                        // listChoice -1 means no choice yet, so the menu is polled. A result below
                        // -1 leaves the menu; -1 again just waits for the next call.
                        if (listChoice < 0) {
                            listChoice = pollMenuChoice();
                        }
                        if (listChoice < -1) {
                            phase = 0;
                            initPositions();
                            clearMarks(true);
                            listChoice = -1;
                            break;
                        }
                    } else {
                        // In automatic play (autoMode above 0) the choice comes straight from the
                        // unit's list at aiChoice, and the cursor is placed on destX, destY.
                        listChoice = actingUnit.magicIds[aiChoice];
                    }
                    int choice = listChoice;
                    if (choice >= 0) {
                        gameData.loadItem(choice, itemInfo);
                        iconSheet = itemInfo.iconSprite;
                        iconIndex = itemInfo.iconFrame;
                        if (autoMode > 0) {
                            cursorX = destX;
                            cursorY = destY;
                        }
                        // Without bit 1 of shapeFlags no range is drawn around the unit; phase 25 marks
                        // only the area at the cursor.
                        if ((itemInfo.shapeFlags & 1) == 0) {
                            phase = 25;
                            break;
                        }
                        TrackState unit = actingUnit;
                        fillArea(unit.tileX, unit.tileY, itemInfo.range, itemInfo.minRange, itemInfo.rangeShape, itemInfo.rangeMarks, unit.direction, 0,
                                0);
                        byte areaFlags = itemInfo.shapeFlags;
                        // With bits 1 and 2 both set, the effect area is also drawn at the cursor.
                        if ((areaFlags & 1) != 0 && (areaFlags & 2) != 0) {
                            fillArea(cursorX, cursorY, itemInfo.areaRange, 0, itemInfo.areaShape, 4194304, 0,
                                    0, 0);
                        }
                        phase = 22;
                        if (autoMode == 0) {
                            byte targetType = itemInfo.rangeShape;
                            if (targetType != 3 && targetType != 4) {
                                break;
                            }
                            // Target types 3 and 4 pick a facing first. The current facing is
                            // saved so a cancel in phase 11 can restore it.
                            phase = 11;
                            actingUnit.savedFacing = actingUnit.direction;
                        }
                    }
                    break;
                }

                case 22: {                //対象の選択
                    if (autoMode == 0) {
                        handleMove();
                        byte areaFlags = itemInfo.shapeFlags;
                        if ((areaFlags & 1) != 0 && (areaFlags & 2) != 0) {
                            int lastX = lastCursorX;
                            // lastCursorX and lastCursorY are read as the previous cursor cell. The
                            // area is redrawn only when the cursor has moved: 8388608 at the old
                            // cell, and 4194304 at the new one only when isBlockedFor returns true
                            // for rangeMarks.
                            if (lastX != cursorX || lastCursorY != cursorY) {
                                fillArea(lastX, lastCursorY, itemInfo.areaRange, 0, itemInfo.areaShape, 8388608, 0, 0, 0);
                                if (isBlockedFor(cursorX, cursorY, itemInfo.rangeMarks)) {
                                    fillArea(cursorX, cursorY, itemInfo.areaRange, 0, itemInfo.areaShape, 4194304, 0, 0, 0);
                                }
                            }
                        }
                        followCursor();
                        if (isCancelPressed()) {
                            soundPlayer.playSoundEffect(21);
                            // Cancel returns the camera to the unit and resumes at phase 20, which
                            // goes on to 21. listChoice -1 reopens the menu.
                            cursorX = actingUnit.tileX;
                            cursorY = actingUnit.tileY;
                            startScroll(cameraX, cameraY, Camera.tilePixelW * cursorX, cursorY * Camera.tilePixelH, 26);
                            phase = 23;
                            resumePhase = 20;
                            listChoice = -1;
                            clearMarks(true);
                            break;
                        }
                        if (!isSelectPressed()) {
                            break;
                        }
                        soundPlayer.playSoundEffect(22);
                        if (collectVisibleSprites((itemInfo.flags & 8) != 0 ? turnCount & 1 : (turnCount & 1) ^ 1)
                                <= 0) {
                            break;
                        }
                        phase = 26;
                        cursorX = units[candidates[0]].tileX;
                        cursorY = units[candidates[0]].tileY;
                    } else {
                        // Automatic play collects candidates without waiting for input and goes
                        // straight to confirmation.
                        collectVisibleSprites((itemInfo.flags & 8) != 0 ? turnCount & 1 : (turnCount & 1) ^ 1);
                    }
                    startScroll(cameraX, cameraY, Camera.tilePixelW * cursorX, Camera.tilePixelH * cursorY, 26);
                    phase = 23;
                    resumePhase = 26;
                    break;
                }

                // This is a shared wait. Callers start a camera move, set resumePhase to the phase
                // to resume, and come here. resumePhase is reset to 0 before resuming, which is
                // what makes phase 61 start at its first sub-step.
                case 23:                //カメラのスクロール完了を待つ
                    if (scrollView()) {
                        phase = resumePhase;
                        resumePhase = 0;
                        moveCursorTo(cursorX, cursorY);
                    }
                    break;

                case 25:
                    fillArea(cursorX, cursorY, itemInfo.areaRange, 0, itemInfo.areaShape, itemInfo.areaMarks, 0, 0, 0);
                    phase = 26;
                    break;

                case 26: {                //使用の確定
                    if (autoMode == 0 && isCancelPressed()) {
                        soundPlayer.playSoundEffect(21);
                        clearMarks(true);
                        cursorX = actingUnit.tileX;
                        cursorY = actingUnit.tileY;
                        startScroll(cameraX, cameraY, Camera.tilePixelW * cursorX, cursorY * Camera.tilePixelH, 26);
                        phase = 23;
                        // Cancel here leaves listChoice holding the chosen id, so phase 21 redraws
                        // the same choice instead of reopening the menu.
                        resumePhase = 21;
                    } else if (candidateCount > 0) {
                        clearMarks(true);
                        // Either of bits 0x400 or 0x800 in flags charges cost from energy. Otherwise
                        // consumeCount of item id is taken from stock.
                        if ((itemInfo.flags & 0xc00) != 0) {
                            actingUnit.energy -= itemInfo.cost;
                        } else {
                            addItem(itemInfo.id, -itemInfo.consumeCount);
                        }
                        if ((actingUnit.flags & 1) != 0) {
                            int hitMode = (itemInfo.flags & 8) != 0 ? -1 : 0;
                            // gainExp gets the same arguments on every pass, once per
                            // collected candidate. hitMode is -1 when bit 8 is set, else 0.
                            for (int n = 0; n < candidateCount; n++) {
                                gainExp(actingUnit, itemInfo.flags, hitMode);
                            }
                        }
                        setPendingDelay(6);
                        TrackState unit = actingUnit;
                        unit.sprite.pose = unit.direction = directionTo(unit, cursorX, cursorY);
                        // The target cell is kept in originX, originY while the camera goes back to the
                        // unit. Phase 31 moves the cursor back to it.
                        originX = cursorX;
                        originY = cursorY;
                        cursorX = actingUnit.tileX;
                        cursorY = actingUnit.tileY;
                        startScroll(cameraX, cameraY, Camera.tilePixelW * cursorX, cursorY * Camera.tilePixelH, 26);
                        phase = 23;
                        resumePhase = 30;
                    }
                    break;
                }

                case 30:
                    if (!consumeDelay()) {
                        phase = 31;
                        short actionFlags = itemInfo.flags;
                        // The pose offset is added to the facing: 24 for bit 0x400, 28 for 0x800,
                        // 32 otherwise. Example: facing 1 with 0x800 gives pose 29.
                        if ((actionFlags & 0x400) != 0) {
                            actingUnit.sprite.pose = actingUnit.direction + 24;
                        } else if ((actionFlags & 0x800) != 0) {
                            actingUnit.sprite.pose = actingUnit.direction + 28;
                        } else {
                            actingUnit.sprite.pose = actingUnit.direction + 32;
                        }
                    }
                    break;

                case 31:
                    // Facing values are 0 to 3, and poses are those plus 24, 28, 32 or 44. A pose
                    // of 3 or less therefore means the pose set in phase 30 is no longer showing.
                    if (actingUnit.sprite.pose <= 3) {
                        clearMarks(true);
                        cursorX = originX;
                        cursorY = originY;
                        startScroll(cameraX, cameraY, Camera.tilePixelW * cursorX, cursorY * Camera.tilePixelH, 26);
                        phase = 23;
                        resumePhase = 35;
                    }
                    break;

                case 35:
                    // isLoaded stays true from here until phase 40, covering the whole battle
                    // sequence.
                    isLoaded = true;
                    mover.startTalk(actingUnit, itemInfo.talkId);
                    phase = 36;
                    break;

                case 36:
                    // This runs every call until the battle reports finished.
                    playActionFrame(actingUnit, itemInfo.id);
                    if (mover.run()) {
                        phase = 37;
                        setPendingDelay(10);
                    }
                    break;

                case 37:
                    if (consumeDelay()) {
                        break;
                    }
                    clearMarks(true);
                    cursorX = actingUnit.tileX;
                    cursorY = actingUnit.tileY;
                    startScroll(cameraX, cameraY, Camera.tilePixelW * cursorX, cursorY * Camera.tilePixelH, 26);
                    phase = 23;
                    resumePhase = 40;
                    break;

                case 40:
                    phase = 500;
                    isLoaded = false;
                    break;

                case 50:
                    // rangeMarks is overwritten in the loaded record. It is 3 by default, or 2 when
                    // flags has any of 0x100, 0x400 or 0x800 (mask 0xd00). Phase 52 passes it to
                    // fillArea.
                    itemInfo.rangeMarks = 3;
                    if ((itemInfo.flags & 0xd00) != 0) {
                        itemInfo.rangeMarks = 2;
                    }
                    if ((1 & itemInfo.shapeFlags) != 0) {
                        phase = 52;
                    } else {
                        phase = 80;
                    }
                    break;

                case 52: {
                    short actionFlags = itemInfo.flags;
                    // Example: flags 0x100 gives 1, while 0x1100 gives 0 because bit 0x1000 is
                    // also set.
                    int singleTarget = (actionFlags & 0x100) != 0 && (actionFlags & 0x1000) == 0 ? 1 : 0;
                    TrackState unit = actingUnit;
                    fillArea(unit.tileX, unit.tileY, itemInfo.range, itemInfo.minRange, itemInfo.rangeShape, itemInfo.rangeMarks, unit.direction, 0, singleTarget);
                    phase = 60;
                    break;
                }

                case 60: {                //対象の決定
                    if (autoMode == 0) {
                        byte targetType = itemInfo.rangeShape;
                        // Types 3 and 4 turn the unit and redraw the range through phase 52. Type
                        // 5 keeps the cursor fixed; other types move it freely.
                        if (targetType != 3 && targetType != 4) {
                            if (targetType != 5) {
                                handleMove();
                                followCursor();
                            }
                        } else if (isLeftPressed() || isRightPressed() || isUpPressed() || isDownPressed()) {
                            soundPlayer.playSoundEffect(21);
                            phase = 52;
                            if (isLeftPressed()) {
                                actingUnit.direction = 2;
                            } else if (isRightPressed()) {
                                actingUnit.direction = 1;
                            } else if (isUpPressed()) {
                                actingUnit.direction = 0;
                            } else if (isDownPressed()) {
                                actingUnit.direction = 3;
                            }
                        }
                        if (isCancelPressed()) {
                            soundPlayer.playSoundEffect(21);
                            // Cancel acts only when the menu choice was 0. It clears the marks and
                            // goes back to phase 0 once the camera returns.
                            if (menuSelection == 0) {
                                clearMarks(true);
                                moveCursorTo(cursorX = actingUnit.tileX, cursorY = actingUnit.tileY);
                                startScroll(cameraX, cameraY, Camera.tilePixelW * cursorX, Camera.tilePixelH * cursorY, 26);
                                phase = 23;
                                resumePhase = 0;
                                break;
                            }
                        }
                        if (!isSelectPressed()) {
                            break;
                        }
                        soundPlayer.playSoundEffect(22);
                        // Without bit 2 of shapeFlags, a selected unit is required before continuing.
                        if ((itemInfo.shapeFlags & 2) == 0 && selectedUnit == null) {
                            break;
                        }
                    } else {
                        // In automatic play, a unit with weaponItem 0 ends the action at phase 40.
                        if (actingUnit.weaponItem == 0) {
                            phase = 40;
                            break;
                        }
                        // The roles shift: actingUnit takes selectedUnit, and selectedUnit
                        // becomes the unit on destX, destY.
                        actingUnit = selectedUnit;
                        // Ids read from tileUnits are one above the index into units. An id of
                        // 0 makes the index -1; the exception is caught below and this phase runs
                        // again next call.
                        int unitId = Camera.getTileUnit(destX, destY);
                        selectedUnit = units[unitId - 1];
                        cursorX = destX;
                        cursorY = destY;
                    }
                    // This branch needs type 3 or above and candidates on the current side. When
                    // none of 0x100, 0x400 or 0x800 is set, the marks are cleared and the phase
                    // stays 60.
                    if (itemInfo.rangeShape >= 3 && collectVisibleSprites(turnCount & 1) > 0) {
                        if ((itemInfo.flags & 8) != 0) {
                            selectedUnit.flags |= 0x2000000;
                        }
                        assignTarget(actingUnit, selectedUnit);
                        clearMarks(true);
                        short actionFlags = itemInfo.flags;
                        if ((actionFlags & 0x100) != 0) {
                            phase = 61;
                            actingUnit.sprite.pose = actingUnit.direction + 44;
                            break;
                        }
                        if ((actionFlags & 0x400) != 0) {
                            phase = 100;
                            actingUnit.sprite.pose = actingUnit.direction + 24;
                            break;
                        }
                        if ((actionFlags & 0x800) != 0) {
                            phase = 100;
                            actingUnit.sprite.pose = actingUnit.direction + 28;
                        }
                        break;
                    }
                    // The cell must be blocked. With bit 8 set, it must also hold a unit of the
                    // other side.
                    if (isBlocked(cursorX, cursorY) && ((itemInfo.flags & 8) == 0
                            || !isSameSide(actingUnit, selectedUnit))) {
                        clearMarks(true);
                        short actionFlags = itemInfo.flags;
                        if ((actionFlags & 0x100) != 0) {
                            assignTarget(actingUnit, selectedUnit);
                            int unitId = Camera.getTileUnit(cursorX, cursorY);
                            candidateCount = 1;
                            candidates[0] = unitId - 1;
                            phase = 61;
                            resumePhase = 0;
                            TrackState unit = actingUnit;
                            byte direction = unit.direction;
                            unit.sprite.pose = direction + 44;
                            short rangeFlags = itemInfo.flags;
                            // Bit 0x1000 sends a projectile through phase 70 once the camera
                            // reaches the target. Otherwise, with bit 8, the range is redrawn for
                            // the facing and targets are marked.
                            if ((rangeFlags & 0x1000) != 0) {
                                cursorX = selectedUnit.tileX;
                                cursorY = selectedUnit.tileY;
                                startScroll(cameraX, cameraY, Camera.tilePixelW * cursorX, cursorY * Camera.tilePixelH, 26);
                                phase = 23;
                                resumePhase = 70;
                            } else if ((rangeFlags & 8) != 0) {
                                fillArea(unit.tileX, unit.tileY, itemInfo.range, itemInfo.minRange, 4, 16, direction, 1, 1);
                                markNearbyTargets(actingUnit);
                            }
                        } else if ((actionFlags & 0x400) != 0) {
                            phase = 100;
                            actingUnit.sprite.pose = actingUnit.direction + 24;
                        } else if ((actionFlags & 0x800) != 0) {
                            phase = 100;
                            actingUnit.sprite.pose = actingUnit.direction + 28;
                        }
                    }
                    break;
                }

                case 61: {                //効果の適用と反撃
                    // Here resumePhase doubles as a sub-step. 0 waits for the attack pose and any
                    // projectile, then applies hits. 5 waits for the delay and checks the target.
                    // 10 tries a counterattack. Any other value stays in this phase without doing
                    // anything.
                    int step = resumePhase;
                    if (step != 0) {
                        if (step != 5) {
                            if (step != 10) {
                                break;
                            }
                            TrackState target = selectedUnit = actingUnit.target;
                            ItemInfo targetInfo = new ItemInfo();
                            gameData.loadItem(target.weaponItem, targetInfo);
                            TrackState counter = selectedUnit;
                            if (counter.sprite.pose <= 3) {
                                phase = 62;
                                int canCounter;
                                if (counter.weaponItem > 0) {
                                    // If the target's own record has bit 0x1000, range is set to 0
                                    // when the attacker is fewer than 2 steps away. Only the local
                                    // targetInfo is changed.
                                    int ranged = targetInfo.flags & 0x1000;
                                    int singleTarget = ranged == 0 ? 1 : 0;
                                    if (ranged != 0) {
                                        if (approxDistance(counter.tileX, counter.tileY, actingUnit.tileX, actingUnit.tileY) < 2) {
                                            targetInfo.range = 0;
                                        }
                                    }
                                    fillArea(selectedUnit.tileX, selectedUnit.tileY, targetInfo.range, targetInfo.minRange, targetInfo.rangeShape, 64, 0, 0, singleTarget);
                                    // A counter happens only when drawing the target's range with
                                    // value 64 sets flag 0x40 on the attacker's cell. The marks
                                    // are cleared right after.
                                    canCounter = (Camera.getTileMarks(actingUnit.tileX, actingUnit.tileY) & 0x40) != 0 ? 1 : 0;
                                    clearMarks(true);
                                } else {
                                    canCounter = 0;
                                }
                                if (canCounter > 0) {
                                    TrackState attacker = selectedUnit;
                                    if (attacker.weaponItem != 0) {
                                        if ((targetInfo.flags & 8) != 0) {
                                            actingUnit.flags |= 0x2000000;
                                        }
                                        assignTarget(attacker, actingUnit);
                                        // The candidate list is cut to the attacker alone, so the
                                        // hit loop in phase 65 runs once.
                                        for (int n = 0; n < unitCount; n++) {
                                            if (units[n] == actingUnit) {
                                                candidateCount = 1;
                                                candidates[0] = n;
                                                break;
                                            }
                                        }
                                        TrackState counterUnit = selectedUnit;
                                        counterUnit.sprite.pose = counterUnit.direction + 44;
                                        phase = 65;
                                        // With bit 0x1000 the counter is a projectile through
                                        // phase 71.
                                        if ((targetInfo.flags & 0x1000) != 0) {
                                            actingUnit.target = counterUnit;
                                            cursorX = actingUnit.tileX;
                                            cursorY = actingUnit.tileY;
                                            startScroll(cameraX, cameraY, Camera.tilePixelW * cursorX, cursorY * Camera.tilePixelH, 26, 1);
                                            phase = 23;
                                            resumePhase = 71;
                                        }
                                        break;
                                    }
                                }
                                cursorX = actingUnit.tileX;
                                cursorY = actingUnit.tileY;
                                startScroll(cameraX, cameraY, Camera.tilePixelW * cursorX, cursorY * Camera.tilePixelH, 26);
                                phase = 23;
                                resumePhase = 62;
                            }
                            break;
                        }
                        if (!consumeDelay()) {
                            TrackState target = selectedUnit;
                            // A missing or defeated target skips the counter and ends the action
                            // through phase 62.
                            if (target == null || target.hp <= 0) {
                                cursorX = actingUnit.tileX;
                                cursorY = actingUnit.tileY;
                                startScroll(cameraX, cameraY, Camera.tilePixelW * cursorX, cursorY * Camera.tilePixelH, 26);
                                phase = 23;
                                resumePhase = 62;
                            } else {
                                resumePhase = 10;
                            }
                        }
                        break;
                    }
                    if ((itemInfo.flags & 0x1000) != 0) {
                        TrackState unit = actingUnit;
                        int slot = unit.effectSlot;
                        // A unit with a projectile waits here until its effect has both bits of
                        // 0xc0000 set. A null effect entry does not hold the step back.
                        if (effects[slot] != null) {
                            if ((effects[slot].left & 0xc0000) != 0xc0000) {
                                break;
                            }
                            effects[slot].offsetX = -1;
                            unit.sprite.state |= 0x20;
                        }
                    }
                    TrackState unit = actingUnit;
                    if (unit.sprite.pose <= 3) {
                        // Step 0 also clears bits 0x300 on the unit and zeroes the saved unit at its
                        // cell.
                        unit.flags &= ~0x300;
                        Camera.setTileSavedUnit(unit.tileX, unit.tileY, 0);
                        if ((actingUnit.flags & 1) != 0) {
                            int hitMode = -1;
                            if ((itemInfo.flags & 8) == 0) {
                                hitMode = 0;
                            }
                            for (int n = 0; n < candidateCount; n++) {
                                gainExp(actingUnit, itemInfo.flags, hitMode);
                            }
                        }
                        resumePhase = 5;
                        // The window is 15 for projectile attacks and 4 otherwise.
                        if ((itemInfo.flags & 0x1000) != 0) {
                            setPendingDelay(15);
                        } else {
                            setPendingDelay(4);
                        }
                    }
                    break;
                }

                case 62:
                    if (scrollView()) {
                        actingUnit.sprite.pose = actingUnit.direction;
                        moveCursorTo(cursorX, cursorY);
                        phase = 500;
                    }
                    break;

                case 65: {                //反撃の効果
                    ItemInfo targetInfo = new ItemInfo();
                    // The target's record is reloaded into a new ItemInfo on every call while
                    // waiting.
                    gameData.loadItem(actingUnit.target.weaponItem, targetInfo);
                    if ((targetInfo.flags & 0x1000) != 0) {
                        TrackState target = actingUnit.target;
                        int slot = target.effectSlot;
                        if (effects[slot] != null) {
                            if ((effects[slot].left & 0xc0000) != 0xc0000) {
                                // Returning false here has the same effect as breaking, since the
                                // call ends with false.
                                return false;
                            }
                            effects[slot].offsetX = -1;
                            target.sprite.state |= 0x20;
                        }
                    }
                    TrackState target = actingUnit.target;
                    if (target.sprite.pose <= 3) {
                        target.flags &= ~0x300;
                        Camera.setTileSavedUnit(target.tileX, target.tileY, 0);
                        if ((1 & actingUnit.target.flags) != 0) {
                            int hitMode = (targetInfo.flags & 8) != 0 ? -1 : 0;
                            for (int n = 0; n < candidateCount; n++) {
                                gainExp(actingUnit.target, targetInfo.flags, hitMode);
                            }
                        }
                        cursorX = actingUnit.tileX;
                        cursorY = actingUnit.tileY;
                        startScroll(cameraX, cameraY, Camera.tilePixelW * cursorX, cursorY * Camera.tilePixelH, 26);
                        phase = 23;
                        // resumePhase 500 takes the action straight to its end once the camera is
                        // back on the attacker.
                        resumePhase = 500;
                    }
                    break;
                }

                case 70: {
                    TrackState unit = actingUnit;
                    TrackState target = unit.target;
                    selectedUnit = target;
                    launchProjectile(unit, 619, unit.direction + 22, target.screenX, target.screenY, 2, 16, 0);
                    // The unit's slot becomes the current projectileCount. Phase 61 reads effects
                    // at that slot to wait for the projectile.
                    actingUnit.effectSlot = projectileCount;
                    phase = 61;
                    break;
                }

                case 71: {
                    TrackState unit = actingUnit;
                    TrackState target = unit.target;
                    selectedUnit = target;
                    // This mirrors phase 70 with the roles swapped: the counterattacker fires at
                    // the attacker, and phase 65 waits on its slot.
                    launchProjectile(target, 619, target.direction + 22, unit.screenX, unit.screenY, 2, 16, 0);
                    selectedUnit.effectSlot = projectileCount;
                    phase = 65;
                    travelTick = 0;
                    break;
                }

                case 400: {                //待機時の向き
                    TrackState target = selectedUnit;
                    // A unit with pending moves skips the facing choice and ends at once.
                    if (target.aiMode > 0) {
                        target.sprite.pose = target.direction;
                        phase = 500;
                    } else if (isCancelPressed()) {
                        soundPlayer.playSoundEffect(21);
                        phase = 10;
                        selectedUnit.sprite.pose = selectedUnit.direction = selectedUnit.savedFacing;
                    } else {
                        // Select ends the action, but direction keys are still read in the same
                        // call, so a facing pressed together with select is kept.
                        if (isSelectPressed()) {
                            soundPlayer.playSoundEffect(22);
                            phase = 500;
                        }
                        if (isLeftPressed()) {
                            soundPlayer.playSoundEffect(21);
                            selectedUnit.direction = 2;
                        } else if (isRightPressed()) {
                            soundPlayer.playSoundEffect(21);
                            selectedUnit.direction = 1;
                        } else if (isUpPressed()) {
                            selectedUnit.direction = 0;
                        } else if (isDownPressed()) {
                            soundPlayer.playSoundEffect(21);
                            selectedUnit.direction = 3;
                        }
                        selectedUnit.sprite.pose = selectedUnit.direction;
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


	// wrap == 0 clamps the cursor at both ends, otherwise it wraps around
	boolean checkMenuInput(int wrap) {
        // Returns true when an up/left or down/right repeat fired this call. Both are checked in
        // the same call, so both may apply.
        boolean moved = false;
        boolean ret = true;
        if (wrap == 0) {
            if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_UP, actionMask) || engine.isRepeat(KeyEvent.KEYCODE_DPAD_LEFT, actionMask)) {
                soundPlayer.playEffect(21);
                menuSelection--;
                if (menuSelection <= 0) {
                    menuSelection = 0;
                }
                moved = true;
            }
            if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, actionMask) || engine.isRepeat(KeyEvent.KEYCODE_DPAD_RIGHT, actionMask)) {
                soundPlayer.playEffect(21);
                menuSelection++;
                if (menuSelection >= menuItemCount) {
                    menuSelection = menuItemCount - 1;
                }
            } else {
                // Reached only without down/right, so the result falls back to whether up/left
                // moved.
                ret = moved;
            }
        } else {
            if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_UP, actionMask) || engine.isRepeat(KeyEvent.KEYCODE_DPAD_LEFT, actionMask)) {
                soundPlayer.playEffect(21);
                --menuSelection;
                if (menuSelection < 0) {
                    menuSelection = menuItemCount - 1;
                }
                moved = true;
            }
            if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, actionMask) || engine.isRepeat(KeyEvent.KEYCODE_DPAD_RIGHT, actionMask)) {
                soundPlayer.playEffect(21);
                menuSelection++;
                // Equality is enough because the cursor grows by one per call from inside
                // 0..menuItemCount-1.
                if (menuSelection == menuItemCount) {
                    menuSelection = 0;
                }
            } else {
                ret = moved;
            }
        }
        return ret;
    }

	void drawEquipScreen() {
		ItemInfo record = new ItemInfo();
		canvas.fillRect(0, 0, Canvas.width, Canvas.height, canvas.rgb(143, 47, 47));

		// top and bottom border strips
		BitmapHolder border = sprites.loadImage(26);
		// One extra tile covers the remainder: a width of 240 draws 7 tiles (280 px), with the
		// last one cut off at the edge.
		int tiles = Canvas.width / 40 + 1;
		for (int t = 0; t < tiles; t++) {
			int x = t * 40;
			canvas.drawRegion(border, 0, 0, 40, 40, x, 0, 0);
			canvas.drawRegion(border, 0, 40, 40, 40, x, Canvas.height - 40, 0);
		}

		int y = equipScreenTop;
		sprites.drawSprite(2, 1, 3, y + 3, 0);
		int rowY = y + 6;
		drawScore(188, rowY, partyIndex + 1, 0, 2);
		drawScore(190, rowY, 13, 0, 4);
		drawScore(198, rowY, partyCount, 0, 0);
		sprites.drawSprite(2, 2, 212, rowY, 0);

		// party list
		int listX = (Canvas.width - 168) >> 1;
		int listY = y + 32;
		MessageWindow.drawFrame(listX, listY, 14, 7, 0, 22);
		int lineY = listY + 10;
		// At most 4 party rows are drawn, 16 px apart, starting at partyScroll.
		for (int n = partyScroll; n < partyScroll + 4 && n < partyCount; n++, lineY += 16) {
			short type = partyUnits[n].spriteIndex;
			int[][] table = GameData.portraits;
			sprites.drawSprite(table[type][0], table[type][1], listX + 20, lineY, 0);
			if (partyIndex == n) {
				drawArrow(listX, lineY + 2, 12, 0);
			}
		}
		if (partyScroll > 0) {
			drawCursor(listX + 168 - 6, listY + 12, 0);
		}
		if (partyScroll < partyPages - 1 && partyCount > 4) {
			drawCursor(listX + 168 - 6, listY + 84 - 16, 1);
		}
		// partyIndex must lie within the party list.
		drawUnitPanel(mover.findUnit(partyUnits[partyIndex].id), statPreview, (Canvas.width - 168) >> 1, y + 84 + 42);
		// Everything below reads targetUnit's slots, so the tabs are left out when there is none.
		// The unit panel above is still drawn.
		if (targetUnit == null) {
			return;
		}

		// tabs
		y += 215;
		int[] tabIcons = {47, 40, 37, 38};
		for (int t = 0, tabX = 162; t < 4; t++, tabX += 40) {
			sprites.drawSprite(2, tabIcons[t], tabX, y, 0);
			if (equipTab == t) {
				sprites.drawSprite(2, 35, tabX, y, 0);
			}
		}

		if (equipTab == 0) {
			int x = (Canvas.width - 168) >> 1;
			int top = y + 18;
			MessageWindow.drawFrame(x, top, 14, 9, 2, 23);
			if (itemScroll > 0) {
				drawCursor(x + 168 - 6, y + 20 + 12, 0);
			}
			if (itemScroll < itemPages - 1 && itemCount > 5) {
				drawCursor(x + 168 - 6, y + 20 + 108 - 16, 1);
			}
			top += 8;
			// The loop stops at the first item whose record fails to load, so later rows are not
			// drawn either.
			for (int n = itemScroll; n < itemScroll + 5 && n < itemCount && gameData.loadItem(itemList[n][0], record); n++, top += 17) {
				// Items without flag 7 are drawn through the grey 48,48,48 filter.
				if (hasItemFlag(itemList[n][0], 7)) {
					sprites.drawSprite(record.iconSprite, record.iconFrame, x + 16, top, 0);
				} else {
					sprites.setTint(48, 48, 48);
					sprites.drawSpriteFrame(record.iconSprite, record.iconFrame, x + 16, top, 0, 4, 0);
				}
				int right = x + 168;
				int numY = top + 2;
				drawScore(right - 42, numY, 12, 2, 4);
				drawScore(right - 12, numY, itemList[n][1], 2, 2);
				if (itemSelect == n) {
					// State 31 marks the chosen row with a box instead of the cursor while the
					// command menu is open.
					if (equipMenuState == 31) {
						canvas.drawRect(x + 16, top - 1, 140, 17, 0xFF00FF);
					} else {
						drawArrow(x, top + 3, 12, 0);
					}
				}
			}
			if (equipMenuState >= 30) {
				// scrolling message line
				if ((labelScrollX -= 2) < -labelWidth) {
					labelScrollX = Canvas.width;
				}
				canvas.drawText(labelText, labelScrollX, Canvas.height - Canvas.fontHeight - 16, 0xFFFFFF, 0);
			}
			if (equipMenuState == 31) {
				int[] commandRows = {0, 13, 39};
				int commandX = Canvas.width - 48 - 12;
				y += 16;
				MessageWindow.drawFrame(commandX, y, 4, 6, 2, 21);
				BitmapHolder labels = sprites.loadImage(36);
				for (int c = 0; c < 3; c++, y += 16) {
					int commandY = y + 12;
					canvas.drawRegion(labels, 0, commandRows[c], 25, 13, commandX + 12, commandY, 0);
					if (c == commandIndex) {
						drawArrow(commandX, commandY, 12, 0);
					}
				}
			}
		} else if (equipTab == 1) {
			int x = (Canvas.width - 168) >> 1;
			int top = y + 18;
			MessageWindow.drawFrame(x, top, 7, 9, 2, 23);
			int labelX = x + 30;
			int slotY = top + 8;
			sprites.drawSprite(2, 15, labelX, slotY, 0);
			if (gameData.loadItem(targetUnit.weaponItem, record)) {
				sprites.drawSprite(record.iconSprite, record.iconFrame, x + 8, slotY + 12, 0);
			}
			int secondSlotY = slotY + 32;
			sprites.drawSprite(2, 16, labelX, secondSlotY, 0);
			if (gameData.loadItem(targetUnit.armorItem, record)) {
				sprites.drawSprite(record.iconSprite, record.iconFrame, x + 8, secondSlotY + 12, 0);
			}
			// equipSlot 0 is the weapon row and 1 the armor row, 32 px apart. It also indexes
			// equipped below, so it must stay 0 or 1.
			if (equipMenuState == 32) {
				canvas.drawRect(x + 6, equipSlot * 32 + (top + 4), 72, 32, 0xFF00FF);
			} else {
				drawArrow(x + 8, equipSlot * 32 + slotY, 12, 0);
			}
			x += 86;
			if (equipMenuState == 32) {
				// item picker sliding in beside the slots
				int panelX = x + slideOffset;
				MessageWindow.drawFrame(panelX, top, 7, 9, 2, 22);
				int itemY = top + 12;
				for (int n = itemScroll; n < itemScroll + 3 && n < itemCount && gameData.loadItem(itemList[n][0], record); n++, itemY += 26) {
					sprites.drawSprite(record.iconSprite, record.iconFrame, panelX + 6, itemY, 0);
					int right = panelX + 84;
					int numY = itemY + 4 + 8;
					drawScore(right - 30, numY, 12, 2, 4);
					drawScore(right - 8, numY, itemList[n][1], 2, 2);
					if (itemSelect == n) {
						drawArrow(panelX - 2, itemY + 3, 12, 0);
					}
				}
				if (itemScroll > 0) {
					drawCursor(panelX + 84 - 6, y + 20 + 12, 0);
				}
				if (itemScroll < itemPages && itemCount > 3) {
					drawCursor(panelX + 84 - 6, y + 20 + 108 - 16, 1);
				}
			} else {
				// bonuses of the item in the selected slot
				MessageWindow.drawFrame(x, top, 7, 9, 2, 23);
				int[] equipped = new int[2];
				equipped[0] = targetUnit.weaponItem;
				equipped[1] = targetUnit.armorItem;
				// Only nonzero bonuses get a row, each 16 px high, so the list packs up with no
				// gaps.
				if (gameData.loadItem(equipped[equipSlot], record)) {
					int bonusX = x + 8;
					if (record.attack != 0) {
						sprites.drawSprite(2, 24, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.attack, 2, 3);
						slotY += 16;
					}
					if (record.defense != 0) {
						sprites.drawSprite(2, 25, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.defense, 2, 3);
						slotY += 16;
					}
					if (record.magic != 0) {
						sprites.drawSprite(2, 26, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.magic, 2, 3);
						slotY += 16;
					}
					if (record.magicDefense != 0) {
						sprites.drawSprite(2, 27, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.magicDefense, 2, 3);
						slotY += 16;
					}
					if (record.hit != 0) {
						sprites.drawSprite(2, 28, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.hit, 2, 3);
						slotY += 16;
					}
					if (record.evasion != 0) {
						sprites.drawSprite(2, 29, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.evasion, 2, 3);
						slotY += 16;
					}
					if (record.speed != 0) {
						sprites.drawSprite(2, 30, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.speed, 2, 3);
						slotY += 16;
					}
					if (record.maxHp != 0) {
						sprites.drawSprite(2, 31, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.maxHp, 2, 3);
						slotY += 16;
					}
					if (record.maxEnergy != 0) {
						sprites.drawSprite(2, 32, bonusX, slotY, 0);
					}
				}
			}
		} else if (equipTab == 2 || equipTab == 3) {
			int x = (Canvas.width - 168) >> 1;
			int top = y + 18;
			MessageWindow.drawFrame(x, top, 14, 9, 2, 23);
			if (itemScroll > 0) {
				drawCursor(x + 168 - 6, y + 20 + 12, 0);
			}
			if (itemScroll < itemPages && itemCount > 5) {
				drawCursor(x + 168 - 6, y + 20 + 108 - 16, 1);
			}
			top += 8;
			for (int n = itemScroll; n < itemScroll + 5 && n < itemCount && gameData.loadItem(itemList[n][0], record); n++, top += 17) {
				sprites.drawSprite(record.iconSprite, record.iconFrame, x + 16, top, 0);
				drawScore(x + 168 - 12, top + 2, itemList[n][1], 2, 2);
				if (itemSelect == n) {
					drawArrow(x, top + 3, 12, 0);
				}
			}
			if ((labelScrollX -= 2) < -labelWidth) {
				labelScrollX = Canvas.width;
			}
			canvas.drawText(labelText, labelScrollX, Canvas.height - Canvas.fontHeight - 16, 0xFFFFFF, 0);
		}
	}

	void clearUnits() {
		// Every slot is nulled, not just the first unitCount, so no old actor reference remains.
		for (int i = 127; i >= 0; i--) {
			units[i] = null;
		}
		unitCount = 0;
	}

	// Level-up sequence: 0 start, 5 roll gains, 10 slide in, 20 wait for key, 100 done
	boolean updateLevelUp() {
		switch (levelUpState) {
		case 0:
			levelUpState = 5;
			break;
		case 5: {
			TrackState unit = activeUnit;
			// Below 100 exp, the sequence goes straight to 100 without changing the unit.
			if (unit.exp >= 100) {
				// The panel starts one screen height above and slides down in state 10.
				levelUpY = -Canvas.height;

				// roll stat gains from the unit's growth table
				int[] gains = statGains;
				byte[] table = GameData.levelData;
				int rolled = 0;
				if (table != null && gains != null) {
					// The table starts with one 2-byte offset per growthId, read unsigned so
					// offsets up to 65535 work.
					int pos = Engine.unsignedShort(Engine.readShort(table, unit.growthId << 1));
					while (true) {
						short tag = Engine.readShort(table, pos);
						// A tag-10 block holds 10 entries of 6 bytes each: base, spread and
						// chance. A later block overwrites the gains. Only the 32767 terminator
						// makes the roll count; any other tag drops it and the unit is left
						// unchanged.
						if (tag == 10) {
							pos += 2;
							for (int k = 0; k < 10; k++, pos += 6) {
								gains[k] = 0;
								short chance = Engine.readShort(table, pos + 4);
								// The mask keeps the random value non-negative before %, so the
								// roll is 0..99. A chance of 0 still passes on a roll of 0, and 99
								// or more always passes.
								if ((gameData.rng.nextInt() & 0x7fffffff) % 100 <= chance) {
									short base = Engine.readShort(table, pos);
									short spread = Engine.readShort(table, pos + 2);
									if (spread > 0) {
										// The gain is base plus 0..spread-1, so base 2 with spread
										// 3 gives 2, 3 or 4.
										gains[k] = (0x7fffffff & gameData.rng.nextInt()) % spread + base;
									} else {
										gains[k] = base;
									}
								}
							}
							continue;
						}
						if (tag == 32767) {
							rolled = 1;
						}
						break;
					}
				}

				if (rolled == 1) {
					// Slot 5 of the rolled gains and of oldStats is neither applied nor filled
					// here.
					int[] old = oldStats;
					old[0] = unit.attack;
					old[1] = unit.defense;
					old[2] = unit.speed;
					old[3] = unit.evasion;
					old[4] = unit.magic;
					old[6] = unit.magicDefense;
					old[7] = unit.hit;
					old[8] = unit.maxHp;
					old[9] = unit.maxEnergy;
					unit.attack += gains[0];
					unit.defense += gains[1];
					unit.speed += gains[2];
					unit.evasion += gains[3];
					unit.magic += gains[4];
					unit.magicDefense += gains[6];
					unit.hit += gains[7];
					unit.maxHp += gains[8];
					unit.maxEnergy += gains[9];
					unit.level++;
					// Subtracting keeps surplus exp, so 230 becomes 130 and state 20 sends the
					// unit back to 5 for another level.
					unit.exp -= 100;
					// Only a positive buff value is raised with the gain; a value of 0 or below
					// stays as it is.
					if (unit.baseAttack > 0) {
						unit.baseAttack += gains[0];
					}
					if (unit.baseDefense > 0) {
						unit.baseDefense += gains[1];
					}
					if (unit.baseMagic > 0) {
						unit.baseMagic += gains[4];
					}
					if (unit.baseMagicDefense > 0) {
						unit.baseMagicDefense += gains[6];
					}
					if (unit.baseHit > 0) {
						unit.baseHit += gains[7];
					}
					if (unit.baseEvasion > 0) {
						unit.baseEvasion += gains[3];
					}
					if (unit.baseSpeed > 0) {
						unit.baseSpeed += gains[2];
					}

					// skills learned at the new level
					int[] skills = newSkills;
					ItemInfo record = new ItemInfo();
					// Skill records are 8 bytes: tag 10, level, a short that is read but not used,
					// and the skill id. The scan ends at the first tag other than 10, and
					// newSkills must have room for every skill of that level.
					int pos = Engine.readShort(GameData.skillData, unit.skillTableId * 2);
					int count = 0;
					for (; Engine.readShort(GameData.skillData, pos) == 10; pos += 8) {
						if (unit.level == Engine.readShort(GameData.skillData, pos + 2)) {
							Engine.readShort(GameData.skillData, pos + 4);
							short skillId = Engine.readShort(GameData.skillData, pos + 6);
							gameData.loadItem(skillId, record);
							skills[count] = skillId;
							count++;
						}
					}
					newSkillCount = count;
					// The first new skill's icon is kept for the level-up display.
					if (count > 0) {
						ItemInfo first = new ItemInfo();
						gameData.loadItem(newSkills[0], first);
						iconSheet = first.iconSprite;
						iconIndex = first.iconFrame;
					}

					// After loadSkillLists runs for the unit, its skill and magic lists are
					// overwritten from listIds rows 0 and 1.
					loadSkillLists(activeUnit);
					for (int i = 0; i < listCounts[0]; i++) {
						activeUnit.skillIds[i] = listIds[0][i];
					}
					for (int i = 0; i < listCounts[1]; i++) {
						activeUnit.magicIds[i] = listIds[1][i];
					}
					activeUnit.skillCount = listCounts[0];
					activeUnit.magicCount = listCounts[1];
					levelUpState = 10;
					// Returning here skips the fall-through into state 100.
					return false;
				}
			}
			levelUpState = 100;
			break;
		}
		case 10:
			// The panel slides 40 px per call, so a 320-high screen takes 8 calls, and it is
			// clamped to exactly 0.
			if ((levelUpY += 40) >= 0) {
				levelUpY = 0;
				levelUpState = 20;
			}
			break;
		case 20:
			if (engine.anyRepeat(actionMask)) {
				if (activeUnit.exp >= 100) {
					levelUpState = 5;
				} else {
					levelUpState = 100;
				}
			}
			break;
		case 100:
			levelUpY = -Canvas.height;
			levelUpState = 0;
			return true;
		}
		return false;
	}


	// Draws a unit's status panel: portrait, HP/MP bars, level values and
	// the stat values, highlighted when a modifier raises or lowers them
	void drawUnitPanel(TrackState unit, StatPreview preview, int x, int y) {
		MessageWindow.drawFrame(x, y, 14, 7, 0, 22);
		// Panel contents sit 8 pixels left of the frame origin; every offset below is relative to
		// px, not x
		int px = x - 8;
		int hpWidth;
		int hpLowerWidth;
		int mpWidth;
		int mpLowerWidth;
		sprites.drawSprite(GameData.portraits[unit.spriteIndex][0],
				GameData.portraits[unit.spriteIndex][1],
				px + 81, y, 0);
		BitmapHolder image = sprites.loadImage(106);
		canvas.drawBitmap(image, px + 73, y + 28);
		// Bar width is hp scaled to 64 pixels, e.g. hp 30 of maxHp 120 gives 16; maxHp must be
		// nonzero or the integer division throws
		hpWidth = (unit.hp << 6) / unit.maxHp;
		canvas.fillRegion(px + 73 + 3, y + 31, (px + 73 + 3) + hpWidth, (y + 31) + 1,
				canvas.rgb(152, 236, 148));
		// The second row scales to 66 pixels instead of 64, so a full bar (hp 60 of 60) is 64 wide
		// on top and 66 below
		hpLowerWidth = (unit.hp * 66) / unit.maxHp;
		canvas.fillRegion(px + 73 + 3, (y + 31) + 1, (px + 73 + 3) + hpLowerWidth,
				(y + 31) + 3, canvas.rgb(71, 165, 67));
		image = sprites.loadImage(106);
		canvas.drawBitmap(image, px + 73, y + 28 + 11);
		// Units with no MP skip both bars to avoid dividing by zero, but their MP digits are still
		// drawn
		if (unit.maxEnergy > 0) {
			mpWidth = (unit.energy << 6) / unit.maxEnergy;
			canvas.fillRegion(px + 73 + 3, y + 42, (px + 73 + 3) + mpWidth,
					(y + 42) + 1, canvas.rgb(250, 246, 108));
			mpLowerWidth = (unit.energy * 66) / unit.maxEnergy;
			canvas.fillRegion(px + 73 + 3, (y + 42) + 1, (px + 73 + 3) + mpLowerWidth,
					(y + 42) + 3, canvas.rgb(250, 190, 22));
		}
		drawPaddedNumber(px + 119, y + 26, 2, unit.hp, 3);
		drawPaddedNumber(px + 143, y + 26, 2, unit.maxHp, 3);
		image = sprites.loadImage(112);
		// The same 7x8 region sits between the current and maximum values on both the HP and MP
		// rows
		canvas.drawRegion(image, 91, 0, 7, 8, px + 137, y + 26, 0);
		drawPaddedNumber(px + 119, y + 37, 2, unit.energy, 3);
		drawPaddedNumber(px + 143, y + 37, 2, unit.maxEnergy, 3);
		image = sprites.loadImage(112);
		canvas.drawRegion(image, 91, 0, 7, 8, px + 137, y + 37, 0);
		image = sprites.loadImage(105);
		canvas.drawRegion(image, 0, 0, 12, 11, px + 61, y + 15, 0);
		canvas.drawRegion(image, 12, 0, 12, 11, px + 61, y + 26, 0);
		canvas.drawRegion(image, 24, 0, 12, 11, px + 61, y + 37, 0);
		image = sprites.loadImage(100);
		canvas.drawBitmap(image, px + 73, y + 19);
		image = sprites.loadImage(101);
		canvas.drawRegion(image, 0, 0, 20, 3, px + 74, y + 20, 0);
		sprites.drawSprite(2, 3, px + 123, y + 14, 0);
		drawPaddedNumber(px + 106, y + 16, 0, unit.level, 2);
		image = sprites.loadImage(40);
		// rank picks a 10-pixel-wide cell from image 40, e.g. rank 3 starts at x 30
		canvas.drawRegion(image, unit.rank * 10, 0, 10, 10, px + 145, y + 15, 0);
		drawPaddedNumber(px + 146, y + 18, 0, unit.exp, 2);
		sprites.drawSprite(2, 4, px + 13, y + 49, 0);
		// A raised stat is drawn in style 4 and a lowered one in style 3, each showing stat plus
		// modifier and a second glyph at the same spot; an unchanged stat uses style 2 alone
		if (preview.attack > 0) {
			drawScore(px + 56, y + 50, unit.attack + preview.attack, 4, 2);
			drawScore(px + 56, y + 50, 14, 4, 4);
		} else if (preview.attack < 0) {
			drawScore(px + 56, y + 50, unit.attack + preview.attack, 3, 2);
			drawScore(px + 56, y + 50, 14, 3, 4);
		} else {
			drawScore(px + 56, y + 50, unit.attack, 2, 2);
		}

		sprites.drawSprite(2, 5, px + 13 + 53, y + 49, 0);
		if (preview.defense > 0) {
			drawScore(px + 56 + 51, y + 50, unit.defense + preview.defense, 4, 2);
			drawScore(px + 56 + 51, y + 50, 14, 4, 4);
		} else if (preview.defense < 0) {
			drawScore(px + 56 + 51, y + 50, unit.defense + preview.defense, 3, 2);
			drawScore(px + 56 + 51, y + 50, 14, 3, 4);
		} else {
			drawScore(px + 56 + 51, y + 50, unit.defense, 2, 2);
		}

		sprites.drawSprite(2, 8, px + 13, y + 49 + 10, 0);
		if (preview.speed > 0) {
			drawScore(px + 56, y + 50 + 10, unit.speed + preview.speed, 4, 2);
			drawScore(px + 56, y + 50 + 10, 14, 4, 4);
		} else if (preview.speed < 0) {
			drawScore(px + 56, y + 50 + 10, unit.speed + preview.speed, 3, 2);
			drawScore(px + 56, y + 50 + 10, 14, 3, 4);
		} else {
			drawScore(px + 56, y + 50 + 10, unit.speed, 2, 2);
		}

		sprites.drawSprite(2, 9, px + 13 + 53, y + 49 + 10, 0);
		if (preview.evasion > 0) {
			drawScore(px + 56 + 51, y + 50 + 10, unit.evasion + preview.evasion, 4, 2);
			drawScore(px + 56 + 51, y + 50 + 10, 14, 4, 4);
		} else if (preview.evasion < 0) {
			drawScore(px + 56 + 51, y + 50 + 10, unit.evasion + preview.evasion, 3, 2);
			drawScore(px + 56 + 51, y + 50 + 10, 14, 3, 4);
		} else {
			drawScore(px + 56 + 51, y + 50 + 10, unit.evasion, 2, 2);
		}

		sprites.drawSprite(2, 6, px + 117, y + 49, 0);
		if (preview.magic > 0) {
			drawScore(px + 56 + 103, y + 50, unit.magic + preview.magic, 4, 2);
			drawScore(px + 56 + 103, y + 50, 14, 4, 4);
		} else if (preview.magic < 0) {
			drawScore(px + 56 + 103, y + 50, unit.magic + preview.magic, 3, 2);
			drawScore(px + 56 + 103, y + 50, 14, 3, 4);
		} else {
			drawScore(px + 56 + 103, y + 50, unit.magic, 2, 2);
		}

		sprites.drawSprite(2, 7, px + 117, y + 49 + 10, 0);
		if (preview.magicDefense > 0) {
			drawScore(px + 56 + 103, y + 50 + 10, unit.magicDefense + preview.magicDefense, 4, 2);
			drawScore(px + 56 + 103, y + 50 + 10, 14, 4, 4);
		} else if (preview.magicDefense < 0) {
			drawScore(px + 56 + 103, y + 50 + 10, unit.magicDefense + preview.magicDefense, 3, 2);
			drawScore(px + 56 + 103, y + 50 + 10, 14, 3, 4);
		} else {
			drawScore(px + 56 + 103, y + 50 + 10, unit.magicDefense, 2, 2);
		}

		sprites.drawSprite(2, 10, px + 13, y + 49 + 20, 0);
		if (preview.hit > 0) {
			drawScore(px + 56, y + 50 + 20, unit.hit + preview.hit, 4, 2);
			drawScore(px + 56, y + 50 + 20, 14, 4, 4);
		} else if (preview.hit < 0) {
			drawScore(px + 56, y + 50 + 20, unit.hit + preview.hit, 3, 2);
			drawScore(px + 56, y + 50 + 20, 14, 3, 4);
		} else {
			drawScore(px + 56, y + 50 + 20, unit.hit, 2, 2);
		}

		sprites.drawSprite(2, 11, px + 13 + 53, y + 49 + 20, 0);
		if (preview.moveRange > 0) {
			drawScore(px + 56 + 51, y + 50 + 20, unit.moveRange + preview.moveRange, 4, 2);
			drawScore(px + 56 + 51, y + 50 + 20, 14, 4, 4);
		} else if (preview.moveRange < 0) {
			drawScore(px + 56 + 51, y + 50 + 20, unit.moveRange + preview.moveRange, 3, 2);
			drawScore(px + 56 + 51, y + 50 + 20, 14, 3, 4);
		} else {
			drawScore(px + 56 + 51, y + 50 + 20, unit.moveRange, 2, 2);
		}

		// sharedActor is one static Actor shared by every call, so id and pose are overwritten here
		// and must be set before scriptRunner.step reads them
		sharedActor.id = unit.sprite.id;
		sharedActor.pose = 2;
		scriptRunner.step(sharedActor);
		drawActor(sharedActor, px + 37, y + 47, 8, unit.direction);
	}


    /**
     * Runs each unit's scripted movement, hit resolution, death and animation for one frame. Units
     * with life at or below zero are skipped entirely.
     */
    void updateUnits() {
        TrackState[] unitArray = this.units;
        for (int index = this.unitCount - 1; index >= 0; index--) {
            TrackState unit = unitArray[index];
            if (unit.maxHp > 0) {
                int flags = unit.flags;
                if ((flags & 67108864) != 0) {
                    int moveState = unit.moveState;
                    switch (moveState) {
                        case 0:
                            int[] pending = unit.stepCounters;
                            if (pending[0] == 0) {
                                int[] script = unit.moveSteps;
                                int historyAt = unit.stepIndex;
                                int opCode = script[historyAt];
                                // The script is read in pairs: an opcode, then a parameter word. A
                                // negative opcode ends the script. The parameter's low two bits
                                // give the direction, and bits 4 and 8 choose the drift or jump
                                // variant.
                                if (opCode < 0) {
                                    unit.stepIndex = 0;
                                    unit.moveState = 30;
                                    break;
                                }
                                // Start the next scripted step
                                unit.flags = flags | 1024;
                                historyAt++;
                                byte direction = (byte) (script[historyAt] & 3);
                                unit.direction = direction;
                                unit.sprite.pose = opCode + direction;
                                pending[0] = 0;
                                unit.offsetX = 0;
                                unit.offsetY = 0;
                                if (opCode == 4) {
                                    unit.animState = 21;
                                    // For directions 2 and 3 (screen-downward, dirY = +1) the tile
                                    // occupancy moves when the step starts. For directions 0 and 1
                                    // it moves only when the step ends.
                                    if (direction == 2 || direction == 3) {
                                        // Occupancy hand-over: the old tile's unit is restored from
                                        // its saved unit, which is cleared. The new tile's
                                        // previous unit is saved, then the moving unit's id
                                        // is written to its unit and to Attr5. Flag 512 records that
                                        // Attr5 is set.
                                        int movingId = Camera.getTileUnit(unit.tileX, unit.tileY);
                                        int savedId = Camera.getTileSavedUnit(unit.tileX, unit.tileY);
                                        Camera.setTileSavedUnit(unit.tileX, unit.tileY, 0);
                                        Camera.setTileUnit(unit.tileX, unit.tileY, savedId);
                                        unit.tileX += this.dirDx[unit.direction];
                                        unit.tileY += this.dirDy[unit.direction];
                                        int occupantId = Camera.getTileUnit(unit.tileX, unit.tileY);
                                        Camera.setTileSavedUnit(unit.tileX, unit.tileY, occupantId);
                                        Camera.setTileAttr5(unit.tileX, unit.tileY, movingId);
                                        Camera.setTileUnit(unit.tileX, unit.tileY, movingId);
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
                                        int movingId = Camera.getTileUnit(unit.tileX, unit.tileY);
                                        int savedId = Camera.getTileSavedUnit(unit.tileX, unit.tileY);
                                        Camera.setTileSavedUnit(unit.tileX, unit.tileY, 0);
                                        Camera.setTileUnit(unit.tileX, unit.tileY, savedId);
                                        unit.tileX += this.dirDx[unit.direction];
                                        unit.tileY += this.dirDy[unit.direction];
                                        int occupantId = Camera.getTileUnit(unit.tileX, unit.tileY);
                                        Camera.setTileSavedUnit(unit.tileX, unit.tileY, occupantId);
                                        Camera.setTileAttr5(unit.tileX, unit.tileY, movingId);
                                        Camera.setTileUnit(unit.tileX, unit.tileY, movingId);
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
                                    moveX(unit, this.diagonalDx[unit.direction] * this.frameDelay);
                                    moveY(unit, this.diagonalDy[unit.direction] * (this.frameDelay / 2));
                                    unit.stepCounters[0] += this.frameDelay;
                                    // The step ends once the travelled amount reaches
                                    // Camera.halfTileWidth, so it takes halfTileWidth / frameDelay
                                    // frames. The script then advances by one pair, and flags 1024
                                    // and 512 and the Attr5 mark are cleared.
                                    if (unit.stepCounters[0] >= Camera.halfTileWidth) {
                                        unit.stepCounters[0] = 0;
                                        unit.stepIndex += 2;
                                        unit.flags &= -1025;
                                        unit.offsetX = 0;
                                        unit.offsetY = 0;
                                        if (unit.direction == 0 || unit.direction == 1) {
                                            int movingId = Camera.getTileUnit(unit.tileX, unit.tileY);
                                            int savedId = Camera.getTileSavedUnit(unit.tileX, unit.tileY);
                                            Camera.setTileSavedUnit(unit.tileX, unit.tileY, 0);
                                            Camera.setTileUnit(unit.tileX, unit.tileY, savedId);
                                            unit.tileX += this.dirDx[unit.direction];
                                            unit.tileY += this.dirDy[unit.direction];
                                            int occupantId = Camera.getTileUnit(unit.tileX, unit.tileY);
                                            Camera.setTileSavedUnit(unit.tileX, unit.tileY, occupantId);
                                            Camera.setTileUnit(unit.tileX, unit.tileY, movingId);
                                        }
                                        Camera.setTileAttr5(unit.tileX, unit.tileY, 0);
                                        unit.flags &= -513;
                                        if (unit.moveSteps[unit.stepIndex] < 0) {
                                            unit.stepIndex = 0;
                                            unit.moveState = 30;
                                        }
                                    }
                                    break;
                                case 22:
                                    moveX(unit, this.diagonalDx[unit.direction] * this.frameDelay);
                                    moveY(unit, this.diagonalDy[unit.direction] * (this.frameDelay / 2));
                                    moveY(unit, unit.drift);
                                    unit.stepCounters[0] += this.frameDelay;
                                    if (unit.stepCounters[0] >= Camera.halfTileWidth) {
                                        unit.stepCounters[0] = 0;
                                        unit.stepIndex += 2;
                                        unit.flags &= -1025;
                                        unit.offsetX = 0;
                                        unit.offsetY = 0;
                                        if (unit.direction == 0 || unit.direction == 1) {
                                            int movingId = Camera.getTileUnit(unit.tileX, unit.tileY);
                                            int savedId = Camera.getTileSavedUnit(unit.tileX, unit.tileY);
                                            Camera.setTileSavedUnit(unit.tileX, unit.tileY, 0);
                                            Camera.setTileUnit(unit.tileX, unit.tileY, savedId);
                                            unit.tileX += this.dirDx[unit.direction];
                                            unit.tileY += this.dirDy[unit.direction];
                                            int occupantId = Camera.getTileUnit(unit.tileX, unit.tileY);
                                            Camera.setTileSavedUnit(unit.tileX, unit.tileY, occupantId);
                                            Camera.setTileUnit(unit.tileX, unit.tileY, movingId);
                                        }
                                        Camera.setTileAttr5(unit.tileX, unit.tileY, 0);
                                        unit.flags &= -513;
                                        if (unit.moveSteps[unit.stepIndex] < 0) {
                                            unit.stepIndex = 0;
                                            unit.moveState = 30;
                                        }
                                    }
                                    break;
                                case 23:
                                    // Waits until bit 0 of the actor state is set, then adds 4 to
                                    // the pose to move from the take-off pose to the airborne one.
                                    if ((unit.sprite.state & 1) != 0) {
                                        unit.sprite.pose += 4;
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
                                    moveX(unit, this.diagonalDx[unit.direction] * 2);
                                    if (unit.stepCounters[2] < unit.stepCounters[3]) {
                                        moveY(unit, this.diagonalDy[unit.direction] * 2);
                                        moveY(unit, unit.accum);
                                    }
                                    unit.stepCounters[0] = unit.stepCounters[0] + 1;
                                    unit.stepCounters[2] = unit.stepCounters[2] + 1;
                                    // A jump hands the tile over at the midpoint whatever the
                                    // direction. With pending[1] = 10 that is frame 5.
                                    if (unit.stepCounters[0] == unit.stepCounters[1] / 2) {
                                        int movingId = Camera.getTileUnit(unit.tileX, unit.tileY);
                                        int savedId = Camera.getTileSavedUnit(unit.tileX, unit.tileY);
                                        Camera.setTileSavedUnit(unit.tileX, unit.tileY, 0);
                                        Camera.setTileUnit(unit.tileX, unit.tileY, savedId);
                                        unit.tileX += this.dirDx[unit.direction];
                                        unit.tileY += this.dirDy[unit.direction];
                                        int occupantId = Camera.getTileUnit(unit.tileX, unit.tileY);
                                        Camera.setTileSavedUnit(unit.tileX, unit.tileY, occupantId);
                                        Camera.setTileAttr5(unit.tileX, unit.tileY, movingId);
                                        Camera.setTileUnit(unit.tileX, unit.tileY, movingId);
                                        unit.flags |= 512;
                                    }
                                    if (unit.stepCounters[0] >= unit.stepCounters[1]) {
                                        unit.animState = 25;
                                        unit.sprite.pose = unit.direction + 20;
                                        unit.flags &= -1025;
                                        Camera.setTileAttr5(unit.tileX, unit.tileY, 0);
                                        unit.flags &= -513;
                                        unit.offsetX = 0;
                                        unit.offsetY = 0;
                                    }
                                    break;
                                case 25:
                                    // The landing pose (direction + 20) must set bit 0 before the
                                    // script moves to the next pair.
                                    if ((unit.sprite.state & 1) != 0) {
                                        unit.stepCounters[0] = 0;
                                        unit.stepIndex += 2;
                                        if (unit.moveSteps[unit.stepIndex] < 0) {
                                            unit.stepIndex = 0;
                                            unit.moveState = 30;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 30:
                            unit.flags &= -1025;
                            unit.sprite.pose = unit.direction + 0;
                            // With flag 2048 the camera scrolls to the unit's final tile and the
                            // unit waits in state 31. Without it the unit goes straight to state
                            // 40.
                            if ((unit.flags & 2048) != 0) {
                                cursorX = unit.tileX;
                                cursorY = unit.tileY;
                                startScroll(cameraX, cameraY, Camera.tilePixelW * cursorX, cursorY * Camera.tilePixelH, 26);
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
                Actor actor = unit.sprite;
                byte state = actor.state;
                // Bit 32 of the actor state is a one-shot hit trigger. It is cleared before the
                // hit is applied, so each trigger resolves once.
                if ((state & 32) != 0) {
                    actor.state = (byte) (state & -33);
                    if (unit.target != null) {
                        ItemInfo recordData = new ItemInfo();
                        gameData.loadItem(unit.weaponItem, recordData);
                        int effectZ = applySkillEffect(unit, unit.target, recordData.id);
                        short kind = recordData.flags;
                        if ((kind & 9) != 0 && (kind & 32) == 0) {
                            TrackState target = unit.target;
                            spawnEntity(0, 0, 3, target.screenX - 10, target.screenY - target.sprite.height - 16, (byte) 0);
                            effects[projectileCount].tileZ = (short) effectZ;
                        }
                        // This reads the effects slot at projectileCount whether or not an effect
                        // was spawned above. A negative tileZ there puts the target into its hit
                        // pose (direction + 36), clears its bit 25 and adjusts its speed.
                        if (effects[projectileCount].tileZ != 0 && effects[projectileCount].tileZ < 0) {
                            unit.target.sprite.pose = unit.target.direction + 36;
                            unit.target.flags &= -33554433;
                        }
                        effects[projectileCount].offsetX = 15;
                        if (effects[projectileCount].tileZ < 0) {
                            adjustHp(unit.target, effects[projectileCount].tileZ);
                        }
                        // Damage and event collection run only once the target's hp is at or
                        // below zero and it is not already dying (bit 30).
                        if (unit.target.hp <= 0 && (unit.target.flags & 1073741824) == 0) {
                            awardKillExp(unit, unit.target);
                            collectEvent(unit.target);
                        }
                    }
                }
                int currentFlags = unit.flags;
                // While bit 2097152 is clear and hp is at or below zero, the death pose
                // (direction + 48) is held and bit 30 marks the unit as dying. Once bit 0 of the
                // actor state is set, the tile's unit is cleared.
                if ((2097152 & currentFlags) == 0 && unit.hp <= 0) {
                    Actor dyingActor = unit.sprite;
                    dyingActor.pose = unit.direction + 48;
                    unit.flags = currentFlags | 1073741824;
                    if ((dyingActor.state & 1) != 0) {
                        int slot = this.unitCount;
                        while (--slot >= 0 && unit != units[slot]) {
                        }
                        // 2097168 is 2097152 | 16. Bit 2097152 stops this death block from running
                        // again, and bit 16 removes the unit from collectMoveTargets.
                        unit.flags |= 2097168;
                        Camera.setTileUnit(unit.tileX, unit.tileY, 0);
                    }
                }
                Actor currentActor = unit.sprite;
                // When bit 0 of the actor state is set, the pose drops back to the idle pose for
                // its direction and bit 27 is cleared.
                if ((currentActor.state & 1) != 0) {
                    currentActor.pose = unit.direction;
                    unit.flags &= -134217729;
                }
                scriptRunner.run(currentActor, unit);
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
    int collectMoveTargets(int x, int y, int type, int speed, ItemInfo record) {
        int[] dx = {0, 1, 0, -1};
        int[] dy = {-1, 0, 1, 0};
        int columns = Camera.mapWidth;
        for (int row = Camera.mapHeight - 1; row >= 0; row--) {
            for (int col = columns - 1; col >= 0; col--) {
                distanceGrid[row][col] = -1;
            }
        }
        int[][] grid = distanceGrid;
        int width = Camera.mapWidth;
        int height = Camera.mapHeight;
        // Flood fill of remaining movement points. The start cell holds 990, every other cell
        // starts at -1, and each neighbour keeps the larger of its value and the current cell's
        // value minus that neighbour's costGrid entry. A cell 990 - d therefore has cost d from
        // the start: a path crossing costs 10 and 20 leaves 960.
        grid[y][x] = 990;
        // Spread the remaining movement points with alternating forward and backward sweeps
        for (int pass = 0; pass < 2; pass++) {
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int value = grid[row][col];
                    if (col + 1 < width) {
                        int cost = value - costGrid[row][col + 1];
                        if (grid[row][col + 1] < cost) {
                            grid[row][col + 1] = cost;
                        }
                    }
                    if (row + 1 < height) {
                        int cost = value - costGrid[row + 1][col];
                        if (grid[row + 1][col] < cost) {
                            grid[row + 1][col] = cost;
                        }
                    }
                }
            }
            for (int row = height - 1; row >= 0; row--) {
                for (int col = width - 1; col >= 0; col--) {
                    int value = grid[row][col];
                    if (value > -127) {
                        if (col - 1 >= 0) {
                            int cost = value - costGrid[row][col - 1];
                            if (grid[row][col - 1] < cost) {
                                grid[row][col - 1] = cost;
                            }
                        }
                        if (row - 1 >= 0) {
                            int cost = value - costGrid[row - 1][col];
                            if (grid[row - 1][col] < cost) {
                                grid[row - 1][col] = cost;
                            }
                        }
                    }
                }
            }
        }
        // A unit counts as in range when 990 minus its cell value is at most speed * 10. For speed
        // 4 that allows a total cost of 40, so a cell at 950 passes and one at 949 does not.
        int range = speed * 10;
        for (int index = 0; index < this.unitCount; index++) {
            // 56 is bits 8, 16 and 32. A unit whose death animation has finished carries bit 16
            // (see updateUnits), so it is never collected.
            if ((this.units[index].flags & 56) == 0 && matchesSide(this.units[index], type) && 990 - distanceGrid[this.units[index].tileY][this.units[index].tileX] <= range) {
                // With shapeFlags bit 1, an area from (x, y) is marked with 16, and a unit standing on
                // a marked cell is taken without the push test.
                if ((record.shapeFlags & 1) != 0) {
                    fillArea(x, y, record.range, 0, record.rangeShape, 16, 0, 0, 0);
                    if (isBlockedFor(this.units[index].tileX, this.units[index].tileY, 16)) {
                        this.candidates[this.candidateCount] = index;
                        this.candidateCount++;
                        continue;
                    }
                }
                if ((record.shapeFlags & 2) != 0) {
                    // With shapeFlags bit 2, a unit qualifies if some cell areaRange tiles away is marked.
                    // Up, right, down and left are tried in that order, and the first hit sets the
                    // push offset and bit 268435456.
                    for (int dir = 0; dir < 4; dir++) {
                        if (isBlockedFor(dx[dir] * record.areaRange + this.units[index].tileX, dy[dir] * record.areaRange + this.units[index].tileY, 16)) {
                            this.units[index].pushX = dx[dir] * record.areaRange;
                            this.units[index].pushY = dy[dir] * record.areaRange;
                            this.units[index].flags |= 268435456;
                            this.candidates[this.candidateCount] = index;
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
    boolean updateBanner() {
        switch (bannerState) {
            case 0: {
                endCounters[0] = 2;
                endCounters[1] = 26;
                // endCounters[2] starts 26 pixels from the right edge minus the banner width, and
                // endCounters[3] is the centred x.
                endCounters[2] = (Canvas.width - 26) - bannerWidths[bannerIndex];
                endCounters[3] = (Canvas.width - bannerWidths[bannerIndex]) / 2;
                if (bannerIndex == 0 || bannerIndex == 1) {
                    soundPlayer.playEffect(26);
                }
                bannerState = 10;
                break;
            }
            case 10:
                endCounters[0] += 8;
                if (endCounters[0] > Canvas.width / 30) {
                    bannerState = 20;
                    break;
                }
                break;
            case 20:
                endCounters[1] += 32;
                // Both ends move 32 per frame and clamp at the centre, and the next state begins
                // when both have clamped. For example, with width 480 and banner width 99 the
                // centre is 190. From 26 and 355 both clamp after 6 frames.
                int leftClamped = 0 + (endCounters[1] > (Canvas.width - bannerWidths[bannerIndex]) / 2 ? 1 : 0);
                if (endCounters[1] > (Canvas.width - bannerWidths[bannerIndex]) / 2) {
                    endCounters[1] = (Canvas.width - bannerWidths[bannerIndex]) / 2;
                }
                endCounters[2] -= 32;
                int clampedEnds = endCounters[2] < (Canvas.width - bannerWidths[bannerIndex]) / 2 ? leftClamped + 1 : leftClamped;
                if (endCounters[2] < (Canvas.width - bannerWidths[bannerIndex]) / 2) {
                    endCounters[2] = (Canvas.width - bannerWidths[bannerIndex]) / 2;
                }
                if (clampedEnds >= 2) {
                    bannerState = 30;
                    break;
                }
                break;
            case 30:
                bannerState = 31;
                if (bannerIndex == 0 || bannerIndex == 1) {
                    soundPlayer.playEffect(27);
                }
                pendingDelay = 20;
                break;
            // Returns to state 0 once the delay runs out, so the next call restarts the banner.
            case 31:
                if (!consumeDelay()) {
                    bannerState = 0;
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
    void drawTitleMenu() {
        canvas.fillRect(0, 0, viewWidth, viewHeight, 0);
        BitmapHolder centerImage = sprites.loadImage(3);
        canvas.drawBitmap(centerImage, (viewWidth - centerImage.getWidth()) / 2, (viewHeight - centerImage.getHeight()) / 2);
        BitmapHolder leftImage = sprites.loadImage(4);
        canvas.drawBitmap(leftImage, -8, 48);
        BitmapHolder rightImage = sprites.loadImage(5);
        canvas.drawBitmap(rightImage, (viewWidth - rightImage.getWidth()) - 2, 292);
        Actor itemActor = new Actor();
        for (int i = 0; i < 5; i++) {
            if (menuSelection == i) {
                cursorPos.id = 120;
                // titlePhase at 80 or above switches the selected item to its second pose set (i +
                // 20 instead of i + 10).
                if (titlePhase >= 80) {
                    cursorPos.pose = i + 20;
                } else {
                    cursorPos.pose = i + 10;
                }
                scriptRunner.step(cursorPos);
                drawActor(cursorPos, (i * 52) + 244, 150, 0, 0);
            } else {
                itemActor.id = 120;
                itemActor.pose = i;
                scriptRunner.run(itemActor, null);
                drawActor(itemActor, (i * 52) + 244, 150, 0, 0);
            }
        }
    }

    /**
     * Writes into result the masked cell with the largest distanceGrid value whose tile holds no unit.
     * If no masked cell is free, result is left unchanged.
     */
    void findNearestTarget(TrackState unit, int x, int y, int[][] mask, int[] result) {
        // At most 1600 masked cells fit, for example every cell of a 40x40 map.
        int[] distances = new int[1600];
        int[] cols = new int[1600];
        int[] rows = new int[1600];
        buildWalkMask(distanceGrid);
        markBlockedCells(unit, distanceGrid);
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
            if (Camera.getTileUnit(cols[i], rows[i]) == 0) {
                result[0] = cols[i];
                result[1] = rows[i];
                break;
            }
        }
    }


    // Runs one tick of the battle state machine, then updates units and effects.
    void advanceState() {
        int currentState = this.state;
        if (currentState != 10) {
            if (currentState != 20) {
                if (currentState != 90) {
                    if (currentState != 115) {
                        if (currentState != 40) {
                            if (currentState != 41) {
                                if (currentState != 84) {
                                    if (currentState != 85) {
                                        switch (currentState) {
                                            case 80:
                                                {
                                                    // This is set first so that every early break below
                                                    // (no unit, nothing gained) lands on the level-up
                                                    // check.
                                                    this.state = 81;
                                                    for (int i = 0; i < unitCount; i++) {
                                                        TrackState[] list = units;
                                                        list[i].flags &= ~0x300;
                                                        Camera.setTileSavedUnit(list[i].tileX, list[i].tileY, 0);
                                                    }
                                                    if (GameView.selectedUnit == null) {
                                                        GameView.selectedUnit = GameView.actingUnit;
                                                    }
                                                    TrackState selected = GameView.selectedUnit;
                                                    if (selected != null) {
                                                        // Collect the loot lying on the selected unit's cell
                                                        int lootCell = Camera.getTileLoot(selected.tileX, selected.tileY);
                                                        // lootCell is a 1-based unit index, and 0 means
                                                        // nothing lies there. A cell value of 3 reads
                                                        // units[2].
                                                        if (lootCell > 0) {
                                                            TrackState looter = GameView.selectedUnit;
                                                            // A looter carrying flag 4 leaves the loot on the
                                                            // cell.
                                                            if ((looter.flags & 4) == 0) {
                                                                TrackState[] list = units;
                                                                int index = lootCell - 1;
                                                                // A rewards[0] above zero is an item id. Exactly zero
                                                                // means rewards[1] is a gold amount. Each item needs a
                                                                // free slot in lootItems at index lootItemCount.
                                                                if (list[index].rewards[0] > 0) {
                                                                    int[] items = lootItems;
                                                                    int count = lootItemCount;
                                                                    items[count] = list[index].rewards[0];
                                                                    lootItemCount = count + 1;
                                                                }
                                                                if (list[index].rewards[0] == 0) {
                                                                    lootGold += list[index].rewards[1];
                                                                }
                                                                // Bit 0x200000 marks the dropping unit's loot as
                                                                // taken. Clearing the cell stops it from being
                                                                // collected a second time.
                                                                list[index].flags |= 0x200000;
                                                                Camera.setTileLoot(looter.tileX, looter.tileY, 0);
                                                            }
                                                        }
                                                        // With nothing gained, the state stays 81 as set
                                                        // above.
                                                        if (expGained <= 0 && lootGold <= 0 && lootItemCount <= 0) {
                                                            break;
                                                        }
                                                        // Gold and items are credited here, before any
                                                        // message is shown. States 111 and 115 only report
                                                        // them.
                                                        int gold = lootGold;
                                                        if (gold > 0) {
                                                            inventory.right += gold;
                                                        }
                                                        for (int i = 0; i < lootItemCount; i++) {
                                                            addItem(lootItems[i], 1);
                                                        }
                                                        if (expGained > 0) {
                                                            String text = new StringBuilder("\u5f97\u5230 ")
                                                                    .append(expGained).append(" \u9ede\u7d93\u9a57\u503c")
                                                                    .toString();
                                                            messageWindow.setText(text, 0, 0, 0, 0, 0, canvas.stringWidth(text) + 24, 48, 20L, 6);
                                                        }
                                                        // State 110 waits for the message window and then
                                                        // jumps to whatever state subState holds. Here
                                                        // subState is a return state, not a turn step.
                                                        this.state = 110;
                                                        this.subState = 111;
                                                    }
                                                    break;
                                                }
                                            case 81:
                                                if (GameView.selectedUnit == null) {
                                                    GameView.selectedUnit = GameView.actingUnit;
                                                }
                                                // checkLevelUp is given levelUpUnit, not
                                                // selectedUnit.
                                                if (checkLevelUp(levelUpUnit)) {
                                                    this.state = 82;
                                                    break;
                                                }
                                                this.state = 84;
                                                break;
                                            case 82:
                                                if (updateLevelUp()) {
                                                    this.state = 84;
                                                }
                                                break;
                                            default:
                                                switch (currentState) {
                                                    case 110:
                                                        // Bit 0x1000000 of the window flags releases the
                                                        // wait. messageWindow.update runs at the end of each
                                                        // tick, so the flag seen here was left by the
                                                        // previous tick.
                                                        if ((messageWindow.flags & 0x1000000) != 0) {
                                                            this.state = this.subState;
                                                        }
                                                        break;
                                                    case 111:
                                                        // State 112 is the default next step. With gold, its
                                                        // message is shown first, and state 110 returns to
                                                        // 112.
                                                        this.state = 112;
                                                        if (lootGold > 0) {
                                                            String text = new StringBuilder("\u5f97\u5230\u91d1\u9322 ")
                                                                    .append(lootGold).append(" \u5169").toString();
                                                            messageWindow.setText(text, 0, 0, 0, 0, 0, canvas.stringWidth(text) + 24, 48, 20L, 6);
                                                            this.state = 110;
                                                            this.subState = 112;
                                                        }
                                                        break;
                                                    case 112:
                                                        {
                                                            this.state = 81;
                                                            // lootRemaining counts the items shown after the
                                                            // first, so 3 items give 2. Phase 80 starts once a
                                                            // slide ends with it at zero.
                                                            int items = lootItemCount;
                                                            if (items > 0) {
                                                                lootPhase = 0;
                                                                lootRemaining = items - 1;
                                                                this.state = 115;
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                break;
                                        }
                                    } else if (mover.run()) {
                                        this.state = 90;
                                        TrackState selected = GameView.selectedUnit;
                                        // After the dialog the cursor goes back onto the unit, and
                                        // state 90 then runs the end-of-action timers.
                                        moveCursorTo(GameView.cursorX = selected.tileX, GameView.cursorY = selected.tileY);
                                    }
                                } else {
                                    if (GameView.selectedUnit == null) {
                                        GameView.selectedUnit = GameView.actingUnit;
                                    }
                                    TrackState selected = GameView.selectedUnit;
                                    moveCursorTo(GameView.cursorX = selected.tileX, GameView.cursorY = selected.tileY);
                                    TrackState actor = GameView.selectedUnit;
                                    // Bit 0x1000000 marks the unit as done for this turn.
                                    // SubStates 6 and 20 skip such units, subState 44 will not
                                    // move them, and subState 15 clears the bit for the previous
                                    // side when the next turn starts.
                                    actor.flags |= 0x1000000;
                                    mover.startTalk(actor, talkId);
                                    this.state = 85;
                                }
                            } else if (updatePhase()) {
                                if (confirmed) {
                                    // Undo the move: put the unit back on its starting cell
                                    this.state = 10;
                                    this.subState = 40;
                                    clearMarks(true);
                                    buildWalkMask(distanceGrid);
                                    TrackState walker = GameView.actingUnit;
                                    // The unit value must be read before the cell is zeroed.
                                    // Swapping these two steps would write 0 to the origin.
                                    int unitCell = Camera.getTileUnit(walker.tileX, walker.tileY);
                                    TrackState moved = GameView.actingUnit;
                                    Camera.setTileUnit(moved.tileX, moved.tileY, 0);
                                    Camera.setTileUnit(GameView.originX, GameView.originY, unitCell);
                                    int startX = GameView.originX;
                                    GameView.cursorX = startX;
                                    int startY = GameView.originY;
                                    GameView.cursorY = startY;
                                    TrackState unit = GameView.actingUnit;
                                    GameView.selectedUnit = unit;
                                    unit.tileX = startX;
                                    unit.tileY = startY;
                                    moveCursorTo(startX, startY);
                                    TrackState selected = GameView.selectedUnit;
                                    // savedFacing was stored in subState 42, so the unit turns
                                    // back to its facing from before the move.
                                    byte facing = selected.direction = selected.savedFacing;
                                    Actor animation = selected.sprite;
                                    animation.pose = facing + 0;
                                    scriptRunner.run(animation, null);
                                } else {
                                    this.state = 80;
                                }
                            }
                        } else {
                            // This clears bit 0 of the cursor cell, the target mark set in
                            // subState 43, and keeps the other bits.
                            int cellFlags = Camera.getTileMarks(GameView.cursorX, GameView.cursorY) & 0xfe;
                            Camera.setTileMarks(GameView.cursorX, GameView.cursorY, cellFlags);
                            confirmed = false;
                            menuSelection = 0;
                            // autoMode keeps the unit's aiMode as it was when the menu opened.
                            autoMode = GameView.selectedUnit.aiMode;
                            initSpriteLayout();
                            isLoaded = false;
                            listChoice = -1;
                            TrackState selected = GameView.selectedUnit;
                            // Skills are offered only when the unit has some skill and status bit
                            // 8 is clear. That bit is removed when statusTimers[3] runs out.
                            if (selected.skillCount + selected.magicCount != 0 && (selected.status & 8) == 0) {
                                skillsUsable = true;
                            } else {
                                skillsUsable = false;
                            }
                            iconSheet = 0;
                            iconIndex = 0;
                            if (GameView.actingUnit == null) {
                                GameView.actingUnit = selected;
                            }
                            this.state = 41;
                        }
                    } else {
                        // Show the collected items one after another
                        int phase = lootPhase;
                        int finished;
                        // Phase 0 sets up, 20 slides an item in, and 10 waits. Phase 80 waits for
                        // animations to end and then returns to state 81.
                        if (phase != 0) {
                            if (phase != 10) {
                                if (phase != 20) {
                                    if (phase == 80 && !consumeDelay()) {
                                        lootPhase = 0;
                                        finished = 1;
                                    } else {
                                        finished = 0;
                                    }
                                } else {
                                    // lootOffset falls by 16 per tick from 36 (36, 20, 4, -12), so
                                    // a slide lasts three ticks.
                                    if ((lootOffset -= 16) <= 0) {
                                        lootPhase = 10;
                                        lootTimer = 10;
                                        // This is checked at the end of a slide, so the last item
                                        // is still slid in before the pause.
                                        if (lootRemaining <= 0) {
                                            lootPhase = 80;
                                            this.pendingDelay = 10;
                                        }
                                    }
                                    finished = 0;
                                }
                            } else {
                                lootTimer--;
                                // The next item comes after 10 ticks or on select, whichever comes
                                // first.
                                if (isSelectPressed() || lootTimer <= 0) {
                                    soundPlayer.playEffect(22);
                                    lootRemaining--;
                                    lootOffset = 36;
                                    lootPhase = 20;
                                }
                                finished = 0;
                            }
                        } else {
                            lootTimer = 0;
                            lootPhase = 20;
                            lootOffset = 36;
                            finished = 0;
                        }
                        if (finished == 1) {
                            this.state = 81;
                        }
                    }
                } else {
                    // Count down buff and status timers and restore the base values when they run out
                    if (countMovableUnits(GameView.turnCount) <= 0) {
                        int turn = GameView.turnCount;
                        // Timers tick only when countMovableUnits reports nothing left to act and
                        // the turn is odd or zero. So they tick after the side with low bit 1
                        // finishes, not after every action. The damage pass below uses the same
                        // test.
                        if ((turn & 1) != 0 || turn <= 0) {
                            for (int i = 0; i < unitCount; i++) {
                                TrackState unit = units[i];
                                for (int slot = 0; slot < 8; slot++) {
                                    int[] timers = unit.buffTimers;
                                    if (timers[slot] > 0) {
                                        timers[slot]--;
                                        if (timers[slot] == 0) {
                                            // Each buff slot restores its stat from the matching
                                            // base field and then zeroes that field. Base fields
                                            // therefore hold a value only while their timer runs.
                                            // The slots are: 0 moveRange, 1 attack, 2 defense, 3
                                            // accuracy, 4 evasion, 5 critical, 6 attackRange, 7
                                            // speed.
                                            if (slot == 0) {
                                                unit.moveRange = unit.baseMoveRange;
                                                unit.baseMoveRange = 0;
                                            } else if (slot == 1) {
                                                unit.attack = unit.baseAttack;
                                                unit.baseAttack = 0;
                                            } else if (slot == 2) {
                                                unit.defense = unit.baseDefense;
                                                unit.baseDefense = 0;
                                            } else if (slot == 3) {
                                                unit.magic = unit.baseMagic;
                                                unit.baseMagic = 0;
                                            } else if (slot == 4) {
                                                unit.magicDefense = unit.baseMagicDefense;
                                                unit.baseMagicDefense = 0;
                                            } else if (slot == 5) {
                                                unit.hit = unit.baseHit;
                                                unit.baseHit = 0;
                                            } else if (slot == 6) {
                                                unit.evasion = unit.baseEvasion;
                                                unit.baseEvasion = 0;
                                            } else if (slot == 7) {
                                                unit.speed = unit.baseSpeed;
                                                unit.baseSpeed = 0;
                                            }
                                        }
                                    }
                                }
                                for (int slot = 0; slot < 7; slot++) {
                                    int[] timers = unit.statusTimers;
                                    if (timers[slot] > 0) {
                                        timers[slot]--;
                                        if (timers[slot] == 0) {
                                            // Only status slots 1, 3 and 5 own a status bit (2, 8
                                            // and 0x20). The other slots just count down. Bit 8 is
                                            // the one that blocks skills in state 40.
                                            if (slot == 1) {
                                                unit.status &= ~2;
                                            }
                                            if (slot == 3) {
                                                unit.status &= ~8;
                                            }
                                            if (slot == 5) {
                                                unit.status &= ~0x20;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (countMovableUnits(GameView.turnCount) <= 0) {
                        int turn = GameView.turnCount;
                        if ((turn & 1) != 0 || turn <= 0) {
                            for (int i = 0; i < unitCount; i++) {
                                TrackState[] list = units;
                                // The timer pass runs first. A unit whose status slot 1 timer
                                // reaches zero on this tick has already lost status bit 2, so it
                                // takes no damage.
                                if ((list[i].status & 2) != 0) {
                                    // This is an integer percentage of current hp, rounded down.
                                    // With gameParams[27] at 10, hp 57 loses 5 and hp 9 loses 0. While
                                    // gameParams[27] stays between 0 and 100, the loss cannot exceed
                                    // hp.
                                    int damage = list[i].hp * GameData.gameParams[27] / 100;
                                    list[i].hp -= damage;
                                }
                            }
                        }
                    }
                    this.state = 10;
                    this.subState = 17;
                }
            } else if ((GameView.actingUnit.flags & 0x4000000) == 0) {
                this.state = 40;
            }
        } else {
            int currentSubState = this.subState;
            if (currentSubState != 0) {
                if (currentSubState != 1) {
                    if (currentSubState == 6) {
                        // Look for the leader of the side to move, else its first unit
                        setLightMode(0);
                        int side = GameView.turnCount & 1;
                        int firstIndex = -1;
                        int index = 0;
                        // The first pass looks at units of the side to move that have none of the
                        // bits 0x1000038, and stops at the first one carrying 0x80. The second
                        // pass runs only when the first finds nothing: it looks at units of the
                        // other side and tests only 0x38.
                        search: while (true) {
                            if (index < unitCount) {
                                TrackState[] list = units;
                                if ((list[index].flags & 0x1000038) == 0 && matchesSide(list[index], side)) {
                                    if (firstIndex < 0) {
                                        firstIndex = index;
                                    }
                                    if ((units[index].flags & 0x80) != 0) {
                                        break;
                                    }
                                }
                                index++;
                                continue;
                            }
                            if (firstIndex < 0) {
                                for (index = 0; index < unitCount; index++) {
                                    TrackState[] list = units;
                                    if ((list[index].flags & 0x38) == 0 && !matchesSide(list[index], side)) {
                                        if (firstIndex < 0) {
                                            firstIndex = index;
                                        }
                                        if ((units[index].flags & 0x80) != 0) {
                                            break search;
                                        }
                                    }
                                }
                            }
                            // Without a 0x80 unit, the first match is used. If both passes find
                            // nothing, index is -1. So at least one unit without the bits 0x38
                            // must exist here.
                            index = firstIndex;
                            break;
                        }
                        TrackState[] list = units;
                        int x = GameView.cursorX = list[index].tileX;
                        int y = GameView.cursorY = list[index].tileY;
                        // The scroll target is the tile's pixel origin, so tile 5 with a
                        // Camera.tilePixelW of 24 gives 120.
                        startScroll(GameView.cameraX, GameView.cameraY, Camera.tilePixelW * x, y * Camera.tilePixelH, 26);
                        this.subState = 7;
                    } else if (currentSubState != 7) {
                        if (currentSubState != 10) {
                            if (currentSubState == 20) {
                                int side = GameView.turnCount & 1;
                                int index = 0;
                                while (true) {
                                    if (index >= unitCount) {
                                        index = -1;
                                        break;
                                    }
                                    TrackState[] list = units;
                                    // Only units with aiMode above zero are handled by the
                                    // computer. Units with aiMode 0 are left to the player in
                                    // subState 30.
                                    if ((list[index].flags & 0x1000038) == 0 && matchesSide(list[index], side) && units[index].aiMode > 0) {
                                        break;
                                    }
                                    index++;
                                }
                                if (index < 0) {
                                    int turn = GameView.turnCount;
                                    // When no unit is left for the computer, the even side hands
                                    // control to the cursor. The odd side only advances turnCount
                                    // and stays in subState 20, so it bypasses subStates 17, 6 and
                                    // 15 with their onTenthTurn, beginTurn and music calls.
                                    if ((turn & 1) == 0) {
                                        this.subState = 31;
                                        int unitIndex = findFirstReadyUnit(turn);
                                        TrackState[] list = units;
                                        GameView.cursorX = list[unitIndex].tileX;
                                        GameView.cursorY = list[unitIndex].tileY;
                                    } else {
                                        GameView.turnCount = turn + 1;
                                    }
                                } else {
                                    TrackState unit = units[index];
                                    GameView.selectedUnit = unit;
                                    GameView.cursorX = unit.tileX;
                                    GameView.cursorY = unit.tileY;
                                    this.subState = 22;
                                    this.activeUnit = unit;
                                }
                            } else if (currentSubState != 22) {
                                if (currentSubState != 50) {
                                    if (currentSubState != 51) {
                                        switch (currentSubState) {
                                            case 15:
                                                {
                                                    int turn = GameView.turnCount;
                                                    if (turn > 0) {
                                                        // Turn 0 has no previous side. After it, the done
                                                        // bit 0x1000000 is cleared for the side that just
                                                        // played, so its units can act at that side's next
                                                        // turn.
                                                        int previousSide = turn - 1 & 1;
                                                        for (int i = 0; i < unitCount; i++) {
                                                            TrackState[] list = units;
                                                            if ((list[i].flags & 0x38) == 0 && matchesSide(list[i], previousSide)) {
                                                                units[i].flags &= 0xfeffffff;
                                                            }
                                                        }
                                                    }
                                                    startBanner(GameView.turnCount & 1);
                                                    this.subState = 16;
                                                    // Music 2 plays for the even side and 3 for the odd
                                                    // side.
                                                    if ((GameView.turnCount & 1) == 0) {
                                                        currentTrack = 2;
                                                    } else {
                                                        currentTrack = 3;
                                                    }
                                                    soundPlayer.playInternal(currentTrack, true, false);
                                                    break;
                                                }
                                            case 16:
                                                if (updateBanner()) {
                                                    this.subState = 17;
                                                }
                                                break;
                                            case 17:
                                                // When no units are pending, the side is finished.
                                                if (countMovableUnits(GameView.turnCount) < 1) {
                                                    // This is a pre-increment, so going from 9 to 10
                                                    // calls onTenthTurn. It fires on turns 10, 20, 30
                                                    // and so on.
                                                    if (++GameView.turnCount % 10 == 0) {
                                                        adManager.onTenthTurn();
                                                    }
                                                    this.subState = 6;
                                                    break;
                                                }
                                                this.subState = 20;
                                                break;
                                            default:
                                                switch (currentSubState) {
                                                    case 30:
                                                        // Player input is handled only while no dialog is
                                                        // current.
                                                        if (mover.scriptUnit == null && currentSubState == 30) {
                                                            handleMove();
                                                            followCursor();
                                                            TrackState selected = GameView.selectedUnit;
                                                            // Select hands a unit on here only when its aiMode is
                                                            // 0.
                                                            if (selected != null && selected.aiMode == 0 && isSelectPressed()) {
                                                                soundPlayer.playEffect(22);
                                                                this.subState = 40;
                                                            }
                                                        }
                                                        // Clearing activeUnit makes subStates 40 and 42 fall
                                                        // back to 30 rather than 20.
                                                        this.activeUnit = null;
                                                        break;
                                                    case 31:
                                                        {
                                                            int fromX = GameView.cameraX;
                                                            int fromY = GameView.cameraY;
                                                            int tileX = GameView.cursorX;
                                                            int toX = Camera.tilePixelW * tileX;
                                                            int tileY = GameView.cursorY;
                                                            startScroll(fromX, fromY, toX, Camera.tilePixelH * tileY, 24);
                                                            this.subState = 32;
                                                            break;
                                                        }
                                                    case 32:
                                                        if (scrollView()) {
                                                            this.subState = 30;
                                                            moveCursorTo(GameView.cursorX, GameView.cursorY);
                                                            setLightMode(1);
                                                        }
                                                        break;
                                                    default:
                                                        switch (currentSubState) {
                                                            case 40:
                                                                {
                                                                    // With no unit, control returns to the loop that
                                                                    // came here: 20 for the computer, 30 for the player.
                                                                    if (GameView.selectedUnit == null) {
                                                                        if (this.activeUnit == null) {
                                                                            this.subState = 30;
                                                                            break;
                                                                        }
                                                                        this.subState = 20;
                                                                        break;
                                                                    }
                                                                    int fromX = GameView.cameraX;
                                                                    int fromY = GameView.cameraY;
                                                                    int tileX = GameView.cursorX;
                                                                    int toX = Camera.tilePixelW * tileX;
                                                                    int tileY = GameView.cursorY;
                                                                    startScroll(fromX, fromY, toX, Camera.tilePixelH * tileY, 24);
                                                                    // SubState 41 is a generic wait that jumps to
                                                                    // nextSubState when the scroll ends.
                                                                    this.subState = 41;
                                                                    nextSubState = 42;
                                                                    break;
                                                                }
                                                            case 41:
                                                                if (scrollView()) {
                                                                    this.subState = nextSubState;
                                                                }
                                                                break;
                                                            case 42:
                                                                {
                                                                    TrackState selected = GameView.selectedUnit;
                                                                    if (selected == null) {
                                                                        if (this.activeUnit == null) {
                                                                            this.subState = 30;
                                                                            break;
                                                                        }
                                                                        this.subState = 20;
                                                                        break;
                                                                    }
                                                                    // Remember the start cell and mark the reachable area
                                                                    selected.savedFacing = selected.direction;
                                                                    GameView.originX = GameView.cursorX;
                                                                    GameView.originY = GameView.cursorY;
                                                                    GameView.actingUnit = selected;
                                                                    // Each of these steps needs the one before it:
                                                                    // distanceGrid is cleared, filled with the unit's move
                                                                    // costs and expanded from the origin, and then the
                                                                    // cells within moveRange are marked, with their
                                                                    // distances in costMap.
                                                                    buildWalkMask(distanceGrid);
                                                                    markBlockedCells(GameView.actingUnit, distanceGrid);
                                                                    propagateMoveCosts(distanceGrid, GameView.originX, GameView.originY);
                                                                    markReachable(distanceGrid, costMap, GameView.actingUnit.moveRange, 1);
                                                                    restoreMap();
                                                                    this.subState = 43;
                                                                    // Computer units pause 6 ticks before moving, player
                                                                    // units 2.
                                                                    if (GameView.selectedUnit.aiMode > 0) {
                                                                        this.pendingDelay = 6;
                                                                        break;
                                                                    }
                                                                    this.pendingDelay = 2;
                                                                    break;
                                                                }
                                                            case 43:
                                                                if (!consumeDelay()) {
                                                                    TrackState selected = GameView.selectedUnit;
                                                                    if (selected.aiMode > 0) {
                                                                        int x = plannedX;
                                                                        GameView.cursorX = x;
                                                                        int y = plannedY;
                                                                        GameView.cursorY = y;
                                                                        // A computer unit whose target is its own cell skips
                                                                        // walking and goes straight to the command menu.
                                                                        if (selected.tileX == x && selected.tileY == y) {
                                                                            this.state = 40;
                                                                            clearMarks(true);
                                                                            buildWalkMask(distanceGrid);
                                                                        } else {
                                                                            startScroll(GameView.cameraX, GameView.cameraY, x * Camera.tilePixelW, y * Camera.tilePixelH, 32);
                                                                            this.subState = 50;
                                                                            clearMarks(false);
                                                                            moveCursorTo(GameView.cursorX, GameView.cursorY);
                                                                        }
                                                                        // Bit 0 marks the target cell. State 40 or subState
                                                                        // 51 clears it again.
                                                                        int cellFlags = Camera.getTileMarks(GameView.cursorX, GameView.cursorY) & 0xfe;
                                                                        Camera.setTileMarks(GameView.cursorX, GameView.cursorY, cellFlags | 1);
                                                                    } else {
                                                                        this.subState = 44;
                                                                    }
                                                                }
                                                                break;
                                                            case 44:
                                                                if (isCancelPressed()) {
                                                                    soundPlayer.playEffect(21);
                                                                    this.subState = 30;
                                                                    GameView.actingUnit = null;
                                                                    clearMarks(true);
                                                                    buildWalkMask(distanceGrid);
                                                                    break;
                                                                }
                                                                handleMove();
                                                                followCursor();
                                                                if (isSelectPressed()) {
                                                                    soundPlayer.playEffect(22);
                                                                    // A unit already done this turn can be looked at but
                                                                    // not moved, so select just returns to 30.
                                                                    if ((GameView.actingUnit.flags & 0x1000000) == 0) {
                                                                        // A target is accepted only when its cell flags are
                                                                        // nonzero once bit 3 is masked off.
                                                                        if ((Camera.getTileMarks(GameView.cursorX, GameView.cursorY) & 0xf7) > 0
                                                                                && GameView.actingUnit != null) {
                                                                            this.subState = 45;
                                                                        }
                                                                    } else {
                                                                        this.subState = 30;
                                                                        GameView.actingUnit = null;
                                                                        clearMarks(true);
                                                                        buildWalkMask(distanceGrid);
                                                                    }
                                                                }
                                                                break;
                                                            case 45:
                                                                {
                                                                    // Start walking the unit along its path
                                                                    TrackState walker = GameView.actingUnit;
                                                                    walker.flags |= 0x400;
                                                                    walker.moveState = 0;
                                                                    buildPath(walker, GameView.originX, GameView.originY, GameView.cursorX, GameView.cursorY);
                                                                    GameView.actingUnit.flags |= 0x800;
                                                                    clearMarks(true);
                                                                    TrackState moving = GameView.actingUnit;
                                                                    moving.offsetX = 0;
                                                                    moving.offsetY = 0;
                                                                    // This sets the moving flag that state 20 waits on.
                                                                    moving.flags |= 0x4000000;
                                                                    moving.stepCounters[0] = 0;
                                                                    // subState is reset to 0 here. After the action,
                                                                    // state 90 resumes the turn flow at subState 17.
                                                                    this.state = 20;
                                                                    this.subState = 0;
                                                                    break;
                                                                }
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                }
                                                break;
                                        }
                                    } else {
                                        // The target mark from subState 43 is cleared before the
                                        // walk starts.
                                        this.subState = 45;
                                        int cellFlags = Camera.getTileMarks(GameView.cursorX, GameView.cursorY) & 0xfe;
                                        Camera.setTileMarks(GameView.cursorX, GameView.cursorY, cellFlags);
                                    }
                                } else if (scrollView()) {
                                    this.subState = 51;
                                }
                            } else if (GameView.selectedUnit == null) {
                                if (this.activeUnit == null) {
                                    this.subState = 30;
                                } else {
                                    this.subState = 20;
                                }
                            } else {
                                // After the plan, subState 40 runs the same move steps as for the
                                // player, with activeUnit as selectedUnit.
                                decodeScript();
                                this.subState = 40;
                                TrackState unit = this.activeUnit;
                                GameView.selectedUnit = unit;
                                GameView.cursorX = unit.tileX;
                                GameView.cursorY = unit.tileY;
                            }
                        } else {
                            // camp maps: the camp system menu
                            updateSystemMenu();
                        }
                    } else if (scrollView()) {
                        moveCursorTo(GameView.cursorX, GameView.cursorY);
                        if (GameView.selectedUnit.aiMode == 0) {
                            setLightMode(1);
                        }
                        this.subState = 15;
                    }
                } else {
                    this.subState = 6;
                }
            } else if (!restored) {
                this.subState = 1;
            }
            // The turn dialog reopens whenever dialogCooldown is 0. This method sets it to 10 but
            // does not count it down.
            if (dialogCooldown == 0) {
                mover.startTalk(null, stageTalkId);
                dialogCooldown = 10;
            }
            // levelLoadedFlag is checked before restored, so it takes priority when both are
            // set.
            if (levelLoadedFlag) {
                if (mover.run() || engine.isJustPressed(3)) {
                    levelLoadedFlag = false;
                    transition.init(13);
                    scene = 21;
                }
            } else if (restored) {
                if (mover.run()) {
                    restored = false;
                    checkNetwork(1);
                    scene = 18;
                    loadStep = 16;
                }
            } else {
                mover.run();
            }
        }
        // Units and effects update on every tick, whatever the state.
        updateUnits();
        Projectile[] list = effects;
        // offsetX holds the remaining life and is decremented first. Types 1, 2 and 18 add the
        // tick back, so time never ends them. The low five bits of left hold the type.
        for (int i = 63; i >= 0; i--) {
            if (list[i] != null) {
                Projectile effect = list[i];
                int life = effect.offsetX - 1;
                effect.offsetX = life;
                int type = list[i].left & 0x1f;
                if (life > 0) {
                    if (type != 1) {
                        if (type != 2) {
                            if (type != 3) {
                                if (type != 18) {
                                    // Type 21 waits tileX ticks and then ends once bit 0 of its
                                    // animation's state (reader.state) is set. Its life keeps counting down
                                    // in the meantime.
                                    if (type == 21) {
                                        int delay = effect.tileX;
                                        if (delay > 0) {
                                            delay--;
                                            effect.tileX = (short) delay;
                                        } else if ((effect.sprite.state & 1) != 0) {
                                            effect.offsetX = -1;
                                        }
                                    }
                                } else {
                                    life++;
                                    effect.offsetX = life;
                                    // Setting -1 makes the removal pass below free this effect on
                                    // the same tick.
                                    if ((effect.sprite.state & 1) != 0) {
                                        effect.offsetX = -1;
                                    }
                                }
                            } else {
                                // Falling effect that bounces on reaching its limit
                                int velocity = effect.right + 3;
                                effect.right = velocity;
                                int step = effect.top += velocity;
                                int position = effect.hitY += step;
                                short limit = effect.tileY;
                                if (position >= limit) {
                                    effect.hitY = limit;
                                    effect.right = -velocity / 2;
                                    effect.top = 0;
                                }
                            }
                        } else {
                            life++;
                            effect.offsetX = life;
                            int[] edges = new int[1];
                            // Positions are fixed point with 8 fractional bits, so a bottom of
                            // 1280 draws at pixel 5. Bit 0 of edges is read after the x call and
                            // bit 1 after the y call.
                            effect.bottom = advance(effect.top, effect.tileX, effect.bottom, 0, edges);
                            if ((edges[0] & 1) != 0) {
                                effect.left |= 0x40000;
                            }
                            int fixedY = effect.flagBits = advance(effect.right, effect.tileY, effect.flagBits, 1, edges);
                            if ((edges[0] & 2) != 0) {
                                effect.left |= 0x80000;
                            }
                            effect.hitX = (short) (effect.bottom >> 8);
                            effect.hitY = (short) (fixedY >> 8);
                        }
                    } else {
                        life++;
                        effect.offsetX = life;
                    }
                    // Only effects still alive after this tick are advanced.
                    scriptRunner.step(effect.sprite);
                }
            }
        }
        // Removal is a separate pass, so effects that ran out or were set to -1 above are freed on
        // the same tick.
        for (int i = 0; i < 64; i++) {
            Projectile[] current = effects;
            if (current[i] != null && current[i].offsetX <= 0) {
                // Effects with bit 0x1000 sit on a map cell. Layer 0 clears the lower effect
                // layer, and any other layer clears the upper one.
                if ((current[i].left & 0x1000) != 0) {
                    if (current[i].kind == 0) {
                        Camera.setTileLowerEffect(current[i].hitWidth, current[i].hitHeight, 0);
                    } else {
                        Camera.setTileUpperEffect(current[i].hitWidth, current[i].hitHeight, 0);
                    }
                }
                Projectile[] remaining = effects;
                remaining[i].sprite = null;
                remaining[i] = null;
            }
        }
        // The window is updated last, so state 110 sees the window as this call leaves it on the
        // next tick.
        messageWindow.update();
    }


	void setPendingDelay(int delay) {
		this.pendingDelay = delay;
	}

	/**
	 * The members a unit takes from its class row at each fill: its skill list (column 12), power
	 * (column 8) and weapon level (column 14); its growth table and portrait are its class's.
	 */
	static void setClassMembers(TrackState unit, short classId) {
		short[] row = GameData.unitClasses[classId];
		unit.skillTableId = row[12];
		unit.spriteIndex = unit.growthId = classId;
		unit.power = row[8];
		unit.weaponLevel = row[14];
	}

	/**
	 * A positive first reward is appended to the action's lootItems; otherwise the second reward is
	 * added to its lootGold.
	 */
	void collectEvent(TrackState unit) {
		short[] rewards = unit.rewards;
		if (rewards[0] > 0) {
			lootItems[lootItemCount++] = rewards[0];
		} else {
			lootGold += rewards[1];
		}
	}

	/**
	 * Builds the grids for the map of page pageNum. When isStory is 0, it also replaces the units
	 * with those read from maps.dat. A nonzero isStory keeps the current units and starts the
	 * cursor at cursorX, cursorY.
	 */
	void loadLevel(int pageNum, int isStory) {
		short unitListIndex;
		releaseResources(1);
		paused2 = false;
		if (isStory == 0)
			clearUnits();

		Camera.loadMap(GameData.stages[pageNum][2]);
		Camera.setTileSize(Camera.tilePixelW, Camera.tilePixelH);

		// All grids are indexed [y][x] and rebuilt at the map's size, so values from the previous
		// level are dropped.
		costGrid = new int[Camera.mapHeight][Camera.mapWidth];
		distanceGrid = new int[Camera.mapHeight][Camera.mapWidth];
		costMap = new int[Camera.mapHeight][Camera.mapWidth];
		rangeMap = new int[Camera.mapHeight][Camera.mapWidth];
		this.tileFlags = new int[Camera.mapHeight][Camera.mapWidth];

		this.buildWalkMask(distanceGrid);

		for (int y = 0; y < Camera.mapHeight; y++) {
			for (int x = 0; x < Camera.mapWidth; x++) {
				// Every tile starts with a cost of 10.
				costGrid[y][x] = 10;
			}
		}
		if (isStory == 0)
		{
			unitListIndex = GameData.stages[pageNum][3];
			// Column 3 is a record index, and zero or less means the level places no units. The
			// word at unitListIndex * 2 holds the byte offset of the first record.
			if (unitListIndex > 0)
			{
				mapData = null;
				mapData = engine.loadAsset("maps.dat");
				this.clearUnits();
				short marker;
				byte recordBytes[] = new byte[18];
				// Records of 18 bytes, each preceded by a 2-byte marker; 32767 ends the list
				for (int i = app.draw.Engine.readShort(mapData, unitListIndex * 2); i < mapData.length;)
				{
					marker = app.draw.Engine.readShort(mapData, i);
					i += 2;
					if (marker == 32767)
						break;
					System.arraycopy(mapData, i, recordBytes, 0, 18);
					// Records after the 128th are read but not stored. The offset still advances
					// by 18 below, so the list stays in step.
					if (unitCount < 128)
					{
						TrackState unit = new TrackState();
						units[unitCount] = unit;
						scriptRunner.reset(unit.sprite);
						unit.id = app.draw.Engine.readShort(recordBytes, 0);
						// Adding 256 and masking with 255 reads a byte as unsigned, so -1 becomes
						// 255.
						unit.classId = (short) ((recordBytes[2] + 256) & 255);
						unit.tileX = app.draw.Engine.readShort(recordBytes, 3);
						unit.tileY = app.draw.Engine.readShort(recordBytes, 5);
						unit.flags = (recordBytes[15] + 256) & 255;
						// Byte 15 is the low half of the flags and byte 16 the high half; 0x05 and
						// 0x01 give 0x0105.
						unit.flags = ((((recordBytes[16] + 256) & 255) << 8) & 0xff00) | unit.flags;
						unit.param = (recordBytes[17] + 256) & 255;
						unit.direction = recordBytes[8];
						unit.sprite.id = app.draw.Engine.readShort(recordBytes, 9);
						unit.sprite.pose = unit.direction + 0;
						byte preset = unit.skillSource = recordBytes[14];
						// Pixel position is tile times tile size; tile 3 with 24-pixel tiles gives
						// 72.
						unit.pixelX = (short) (unit.tileX * Camera.tilePixelW);
						unit.pixelY = (short) (unit.tileY * Camera.tilePixelH);
						short classId = unit.classId;
						if (classId != 0) {
							short typeId;
							// Stats come from the per-type record unless flag 64 is set or the
							// type is above 100; otherwise they come from the class row of
							// GameData.unitClasses.
							if ((unit.flags & 64) == 0 && (typeId = unit.id) <= 100)
							{
								TrackState record = unitRecords[typeId];
								unit.maxHp = unit.hp = record.maxHp;
								unit.maxEnergy = unit.energy = record.maxEnergy;
								unit.moveType = record.moveType;
								unit.armorType = record.armorType;
								unit.moveRange = record.moveRange;
								unit.attack = record.attack;
								unit.defense = record.defense;
								unit.magic = record.magic;
								unit.magicDefense = record.magicDefense;
								unit.hit = record.hit;
								unit.evasion = record.evasion;
								unit.speed = record.speed;
								unit.level = record.level;
								unit.exp = record.exp;
								unit.weaponItem = record.weaponItem;
								unit.armorItem = record.armorItem;
								unit.item1 = record.item1;
								unit.item2 = record.item2;
							} else {
								short[][] mapFlags = GameData.unitClasses;
								unit.maxHp = unit.hp = mapFlags[classId][0];
								unit.maxEnergy = unit.energy = mapFlags[classId][1];
								unit.moveType = (byte) mapFlags[classId][2];
								unit.armorType = (byte) mapFlags[classId][3];
								unit.moveRange = (byte) mapFlags[classId][13];
								unit.attack = mapFlags[classId][4];
								unit.defense = mapFlags[classId][5];
								unit.magic = mapFlags[classId][6];
								unit.magicDefense = mapFlags[classId][7];
								unit.hit = mapFlags[classId][9];
								unit.evasion = mapFlags[classId][10];
								unit.speed = mapFlags[classId][11];
								unit.level = (short) (byte) mapFlags[classId][16];
								unit.exp = 0;
								unit.weaponItem = mapFlags[classId][20];
								unit.armorItem = mapFlags[classId][21];
								unit.item1 = mapFlags[classId][22];
								unit.item2 = mapFlags[classId][23];
							}
							// A unit with no positive max HP gets fixed fallback stats, so it does
							// not start with zero HP.
							if (unit.maxHp <= 0)
							{
								unit.hp = 100;
								unit.maxHp = 100;
								unit.energy = 50;
								unit.maxEnergy = 50;
								unit.moveRange = 5;
							}
							// Status counters start cleared for every loaded unit.
							unit.baseMoveRange = 0;
							unit.baseAttack = 0;
							unit.baseDefense = 0;
							unit.baseMagic = 0;
							unit.baseMagicDefense = 0;
							unit.baseHit = 0;
							unit.baseEvasion = 0;
							unit.baseSpeed = 0;
							setClassMembers(unit, classId);
							unit.side = (short) (byte) GameData.unitClasses[classId][15];
							unit.aiType = GameData.unitClasses[classId][17];
							unit.rank = GameData.unitClasses[classId][24];
							if ((GameConfig.debugFlags & 2) != 0 && unit.id == 1)
							{
								unit.level = 10;
								unit.rank = 8;
								unit.hp = 2000;
								unit.maxHp = 2000;
								unit.energy = 1000;
								unit.maxEnergy = 1000;
								unit.moveRange = 30;
								unit.weaponItem = 60;
								unit.weaponItem = 76;
							}
							unit.rewards[0] = GameData.unitClasses[classId][18];
							unit.rewards[1] = GameData.unitClasses[classId][19];
							unit.eventId = GameData.unitClasses[classId][25];
							// A preset of zero or less takes the shared default spells and skills.
							// Otherwise up to four skills come from columns 26 to 29 of the class
							// row, with their use chances in columns 30 to 33.
							if (preset <= 0)
							{
								loadSkillLists(unit);
								for (int x = 0; x < listCounts[0]; x++) {
									unit.skillIds[x] = listIds[0][x];
								}
								for (int x = 0; x < listCounts[1]; x++) {
									unit.magicIds[x] = listIds[1][x];
								}
								unit.skillCount = listCounts[0];
								unit.magicCount = listCounts[1];
							} else {
								ItemInfo itemData = new ItemInfo();
								unit.skillCount = 0;
								unit.magicCount = 0;
								for (int x = 0; x < 4; x++) {
									short[] row = GameData.unitClasses[unit.classId];
									if (row[26 + x] > 0) {
										unit.magicIds[x] = GameData.unitClasses[unit.classId][26 + x];
										unit.magicChances[x] = GameData.unitClasses[unit.classId][30 + x];
										gameData.loadItem(unit.magicIds[x], itemData);
										short slotFlags = itemData.flags;
										// A listed skill is counted as a skill when its record has
										// bit 0x800, or as a spell when it has 0x400. Other slots
										// are stored but not counted.
										if ((slotFlags & 0x800) != 0)
											unit.magicCount++;
										else if ((slotFlags & 0x400) != 0)
											unit.skillCount++;
									}
								}
							}
							unit.aiMode = GameData.unitClasses[unit.classId][34];
							unit.aiGoal = GameData.unitClasses[unit.classId][35];
						}
						scriptRunner.run(unit.sprite, unit);

						// Debug bit 2 also raises the stats of every unit with flag bit 1.
						if ((GameConfig.debugFlags & 2) != 0 && (unit.flags & 1) != 0)
						{
							unit.maxHp = 5000;
							unit.hp = 5000;
							unit.attack = 400;
							unit.defense = 300;
							unit.magicDefense = 300;
							unit.hit = 100;
							unit.evasion = 100;
							unit.speed = 100;
						}
						unitCount += 1;
					}
					i += 18;
				}
				mapData = null;
			}
		} else {
			mapLoaded = true;
		}

		options = GameData.stages[pageNum][8];
		// Bit 1 of the map's column 8 selects the alternate renderer, and bit 2 selects light mode
		// 0.
		if ((options & 1) != 0)
			Camera.altRender = true;
		else
			Camera.altRender = false;
		this.stageTalkId = GameData.stages[pageNum][9];
		this.talkId = GameData.stages[pageNum][10];
		if (isStory == 0)
			mover.focusOn(GameData.stages[pageNum][4], GameData.stages[pageNum][5], 0);
		else {
			mover.focusOn(cursorX, cursorY, 0);
			sharedActor.id = 612;
			sharedActor.pose = 0;
		}

		clearProjectiles();
		moveCursorTo(cursorX, cursorY);

		if ((this.options & 2) != 0) {
			setLightMode(0);
		} else {
			setLightMode(1);
		}

		for (int i = 0; i < unitCount; i++) {
			if (units[i] != null) {
				// Units with flag 2097152 are not placed on the map. The tile stores the unit
				// index plus one, so 0 means an empty tile. Flags 16 and 32 choose which tile
				// layer holds the unit.
				if ((units[i].flags & 2097152) == 0)
				{
					if ((units[i].flags & 16) != 0) {
						Camera.setTileHiddenUnit(units[i].tileX, units[i].tileY, i + 1);
					} else if ((units[i].flags & 32) != 0) {
						Camera.setTileAttr6(units[i].tileX, units[i].tileY, i + 1);
					} else {
						Camera.setTileUnit(units[i].tileX, units[i].tileY, i + 1);
					}
				}
			}
		}
		if (isStory == 0)
		{
			mover.scriptCounter = 0;
			listChoice = 0;
		}
	}

	/**
	 * Only tiles whose index lies within value of radius are changed; for radius 5 and value 2,
	 * indexes 3 to 7 qualify. Coordinates off the map are ignored.
	 */
	void applyTileFlag(int tx, int ty, int flag, int radius, int value) {
		if (tx >= 0 && ty >= 0 && tx < Camera.mapWidth && ty < Camera.mapHeight) {
			if (Math.abs(Camera.getStackHeight(tx, ty) - radius) > value)
				return;

			if ((flag & 8388608) != 0) {
				// Masking with 191 clears bit 0x40 and every bit above 0x80.
				int tile = Camera.getTileMarks(tx, ty) & 191;
				Camera.setTileMarks(tx, ty, tile);
			} else if ((flag & 4194304) != 0) {
				int tile = Camera.getTileMarks(tx, ty) & 191;
				Camera.setTileMarks(tx, ty, tile | 0x40);
			} else if (distanceGrid[ty][tx] > -127 && Camera.getStackHeight(tx, ty) > 0) {
				// Otherwise the tile takes flag outright, keeping only its bit 8, and only where
				// the walk mask is above -127 and the tile index is positive.
				Camera.setTileMarks(tx, ty, flag | Camera.getTileMarks(tx, ty) & 8);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		NabisWar activity = NabisWar.instance;
		activity.screenWidth = width;
		activity.screenHeight = height;
		// Draws to a fixed 480 by 320 canvas that is scaled to the surface size.
		canvas.init(width, height, 480, 320, true);
		canvas.setClip(0, 0, 480, 320);
		if (RegionChecker.regionCode == 0)
			canvas.setFont(16, true);
		else
			canvas.setFont(20, false);
		try {
			if (adManager != null)
			{
				canvas.setLayer(0);
				if (adManager.isPlaying())
				{
					// From stage 3 on, the loop is finished and the layer is reset to 0; earlier
					// stages get savedLayer back.
					if (adManager.stage >= 3)
					{
						adManager.finish();
						canvas.setLayer(0);
					} else {
						canvas.setLayer(savedLayer);
					}
				} else
					canvas.setLayer(0);
			}
		} catch (Exception e) {}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The thread is static, so it is created only once across views. It is started only when
		// gameState is 1.
		if (gameThread == null)
		{
			surfaceHolder = getHolder();
			surfaceHolder.addCallback(this);
			gameThread = new RenderThread(this); // 创建游戏刷新线程
		}
		if (gameState == 1)
		{
			gameThread.start();
			setGameState(2);
		}
	}

	boolean gainExp(TrackState src, int type, int tileValue) {
		int gained = 0;
		// Units with flag bit 2 or 4 gain nothing and return false.
		if ((src.flags & 6) != 0) {
			return false;
		}
		// Searches the level ranges until one contains the unit's level
		int hitIndex = 0;
		// The loop has no bound, so unitTable must have a range covering every level a unit can
		// reach.
		while (true) {
			int[][] table = gameData.unitTable;
			if (src.level >= table[hitIndex][0]
					&& src.level <= table[hitIndex][1]) {
				if (tileValue < 0) {
					// Column 2 counts only for a negative tileValue, and column 6 is added when
					// type has bit 0x400 or 0x800. The total goes to both expGained and the unit's
					// exp.
					gained = 0 + table[hitIndex][2];
				}
				if ((type & 3072) != 0) {
					gained += table[hitIndex][6];
				}
				expGained += gained;
				src.exp += gained;
				levelUpUnit = src;
				return true;
			}
			hitIndex++;
		}
	}

	/**
	 * Steps through 20, 80, 81 and 100 on successive calls. It returns true only when the last
	 * delay runs out, resetting to 0 for the next run.
	 */
	boolean updateMenuState() {
		if (this.menuStep != 0) {
			switch (this.menuStep) {
			case 20:
				if (updateBanner()) {
					this.menuStep = 80;
					pendingDelay = 10;
				}
				break;
			case 80:
				if (!consumeDelay())
				{
					this.menuStep = 81;
					this.transition.init(13);
				}
				break;
			case 81:
				if (this.transition.update()) {
					pendingDelay = 10;
					this.menuStep = 100;
				}
				break;
			case 100:
				if (!consumeDelay()) {
					this.menuStep = 0;
					return true;
				}
				break;
			}
		} else {
			soundPlayer.playInternal(6, false, false);
			startBanner(3);
			this.menuStep = 20;
		}
		return false;
	}

	void markNearbyTargets(TrackState unit) {
		for (int j = 0; j < Camera.mapHeight; j++) {
			for (int i = 0; i < Camera.mapWidth; i++) {
				// Marks with bit 33554432 each other-side unit standing on a tile with mark
				// bit 16. The unit index is read from tileUnits as index plus one.
				if ((Camera.getTileMarks(i, j) & 16) > 0) {
					int index = Camera.getTileUnit(i, j);
					if (index > 0) {
						index--;
						// The break ends only the current row, so tiles later in that row are
						// skipped once a same-side unit is found.
						if (isSameSide(unit, units[index]))
							break;
						units[index].flags |= 33554432;
					}
				}
			}
		}
	}

	void addEffect(Projectile effectActor, int slot) {
		if (slot >= 0) {
			effects[slot] = effectActor;
			this.projectileCount = slot;
		} else {
			// With no slot given, the highest free one of the 64 is used. If all are taken, the
			// effect is dropped and projectileCount keeps its value.
			for (int x = 63; x >= 0; x--) {
				if (effects[x] == null) {
					effects[x] = effectActor;
					this.projectileCount = x;
					break;
				}
			}
		}
	}

	int collectVisibleSprites(int side) {
		this.candidateCount = 0;
		for (int i = 0; i < this.unitCount; i++) {
			// Skips units with any of the flags 0x200038, units on the given side, and units on
			// tiles lacking mark bit 64. Matching indexes go to candidates.
			if ((this.units[i].flags & 0x200038) != 0 || matchesSide(units[i], side)
					|| (Camera.getTileMarks(units[i].tileX, units[i].tileY) & 64) == 0)
				continue;
			this.candidates[this.candidateCount++] = i;
		}
		return this.candidateCount;
	}

	/**
	 * Lays out the touch controls in canvas coordinates: a 120 by 120 area with action 0 and
	 * buttons for actions 20, 22 and 24. The one actor is reset and refilled for each control.
	 */
	void initSpriteLayout() {
		engine.setScene(0);
		app.draw.Actor actor = new app.draw.Actor();
		actor.reset();
		actor.flags = -2129657856;
		actor.id = 0;
		actor.x = app.draw.Canvas.originX + 68;
		actor.y = app.draw.Canvas.originY + 254;
		actor.width = 120;
		actor.height = 120;
		actor.layer = 121;
		actor.image = 0;
		actor.srcX = actor.x;
		actor.srcY = actor.y;
		engine.addSprite(actor);

		actor.reset();
		actor.flags = -2146435072;
		actor.id = 12;
		actor.x = app.draw.Canvas.originX + 408 + 30;
		actor.y = app.draw.Canvas.originY + 190 + 25;
		actor.width = 40;
		actor.height = 40;
		actor.layer = 121;
		actor.image = 20;
		actor.srcX = actor.x;
		actor.srcY = actor.y;
		engine.addSprite(actor);

		actor.reset();
		actor.flags = -2146435072;
		actor.id = 10;
		actor.x = app.draw.Canvas.originX + 335 + 30;
		actor.y = app.draw.Canvas.originY + 252 + 25;
		actor.width = 40;
		actor.height = 40;
		actor.layer = 121;
		actor.image = 22;
		actor.srcX = actor.x;
		actor.srcY = actor.y;
		engine.addSprite(actor);

		actor.reset();
		actor.flags = -2146435072;
		actor.id = 54;
		actor.x = app.draw.Canvas.originX + 415;
		actor.y = app.draw.Canvas.originY + 30;
		actor.width = 60;
		actor.height = 50;
		actor.layer = 121;
		actor.image = 24;
		actor.srcX = actor.x;
		actor.srcY = actor.y;
		engine.addSprite(actor);
	}

	/**
	 * Changes hp by v and keeps it within 0 to maxHp.
	 */
	void adjustHp(TrackState unit, int v) {
		unit.hp += v;
		if (unit.hp < 0) {
			unit.hp = 0;
		}
		if (unit.hp >= unit.maxHp) {
			unit.hp = unit.maxHp;
		}
	}

	boolean isCancelPressed() {
		return engine.isJustPressed(10);
	}

	/**
	 * Same layout as initSpriteLayout, without the top-right button for action 24.
	 */
	void initShortSpriteLayout() {
		engine.setScene(0);
		app.draw.Actor actor = new app.draw.Actor();
		actor.reset();
		actor.flags = -2129657856;
		actor.id = 0;
		actor.x = app.draw.Canvas.originX + 68;
		actor.y = app.draw.Canvas.originY + 254;
		actor.width = 120;
		actor.height = 120;
		actor.layer = 121;
		actor.image = 0;
		actor.srcX = actor.x;
		actor.srcY = actor.y;
		engine.addSprite(actor);

		actor.reset();
		actor.flags = -2146435072;
		actor.id = 12;
		actor.x = app.draw.Canvas.originX + 408 + 30;
		actor.y = app.draw.Canvas.originY + 190 + 25;
		actor.width = 40;
		actor.height = 40;
		actor.layer = 121;
		actor.image = 20;
		actor.srcX = actor.x;
		actor.srcY = actor.y;
		engine.addSprite(actor);

		actor.reset();
		actor.flags = -2146435072;
		actor.id = 10;
		actor.x = app.draw.Canvas.originX + 335 + 30;
		actor.y = app.draw.Canvas.originY + 252 + 25;
		actor.width = 40;
		actor.height = 40;
		actor.layer = 121;
		actor.image = 22;
		actor.srcX = actor.x;
		actor.srcY = actor.y;
		engine.addSprite(actor);
	}

	/**
	 * Keeps key and count pairs, and rejects keys of zero or less.
	 */
	boolean addItem(int key, int amount) {
		if (key <= 0)
			return false;

		int x, fillSlot;
		for (x = 0; x < inventory.bottom; x++) {
			if (inventory.cells[x][0] == key) {
				inventory.cells[x][1] += amount;
				// An entry whose count falls to zero or below is removed. The shift reads the row
				// at bottom, so cells needs one spare row past the last entry.
				if (inventory.cells[x][1] <= 0) {
					// Shift the following entries down over the emptied one
					for (fillSlot = x; fillSlot < inventory.bottom; fillSlot++) {
						inventory.cells[fillSlot][0] = inventory.cells[fillSlot + 1][0];
						inventory.cells[fillSlot][1] = inventory.cells[fillSlot + 1][1];
					}
					inventory.bottom--;
				}
				return true;
			}
		}
		// A new key is added only for a nonnegative amount and only while fewer than 100 rows are
		// used.
		if (amount < 0)
			return false;
		if (x > 99)
			return false;
		inventory.cells[x][0] = key;
		inventory.cells[x][1] += amount;
		inventory.bottom += 1;
		return true;
	}

	boolean isDownPressed() {
		return engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, this.actionMask)
				|| engine.isRepeat(15, this.actionMask);
	}


    void drawShop() {
        int adX, worldX;
        canvas.fillRect(0, 0, Canvas.width, Canvas.height, canvas.rgb(143, 47, 47));

        BitmapHolder image = sprites.loadImage(26);
        // One extra tile covers a partial column. For a width of 480 this draws 13 tiles, reaching
        // 520.
        for (int i = 0, tiles = (Canvas.width / 40) + 1; i < tiles; i++) {
            canvas.drawRegion(image, 0, 0, 40, 40, i * 40, 0, 0);
            canvas.drawRegion(image, 0, 40, 40, 40, i * 40, Canvas.height -40, 0);
        }

        sprites.drawSprite(1, messageIndex * 2 + 9, 3, 3, 0);

        image = sprites.loadImage(99);
        canvas.drawBitmap(image, Canvas.width - 16, 5);
        drawScore(Canvas.width - 18, 5, inventory.right, 1, 2);

        // tabX is indexed by shopMode, so shopMode must be 0 or 1.
        int[] tabX = {156, Canvas.width - 36 - 34 -120};
        sprites.drawSprite(2, 49, tabX[0], 36, 0);
        sprites.drawSprite(2, 50, tabX[1], 36, 0);
        sprites.drawSprite(2, 35, tabX[shopMode], 36, 0);

        // This centres the 192-wide list box. For a width of 480, x is 144.
        worldX = (Canvas.width - 192) >> 1;
        MessageWindow.drawDefaultFrame(worldX, 48 + 8, 16, 13, 0);

        // scroll markers
        if(listScroll > 0) {
            adX = worldX + 192 - 6;
            drawCursor(adX, 68, 0);
        }

        if(listScroll < maxScroll - 1 && listSize > 8) {
            adX = worldX + 192 - 6;
            drawCursor(adX, 196, 1);
        }

        adX = 64;
        ItemInfo record = new ItemInfo();
        // Up to eight rows are drawn, 18 px apart from y 64. A record that fails to load leaves an
        // empty row, because adX still advances.
        for (int row = listScroll, end = listScroll + 8; 
                row < end && row < listSize; row++, adX += 18) {
            if (gameData.loadItem(shopList[row][0], record)) {
                if (shopMode == 0) {
                    // An entry is greyed when gold is below its price. The tint is set just before
                    // the tinted frame draw.
                    if (inventory.right >= record.price) {
                        sprites.drawSprite(record.iconSprite, record.iconFrame, worldX + 16, adX, 0);
                    } else {
                        sprites.setTint(48, 48, 48);
                        sprites.drawSpriteFrame(record.iconSprite, record.iconFrame, worldX + 16, adX, 0, 4, 0);
                    }

                    drawScore(worldX + 192 - 16, adX + 3, record.price, 2, 2);
                } else {
                    sprites.drawSprite(record.iconSprite, record.iconFrame, worldX + 16, adX, 0);
    
                    drawScore(worldX + 192 - 48, adX + 6, 12, 0, 4);
                    drawScore(worldX + 192 - 16, adX + 4, shopList[row][1], 2, 2);
                }

                // The selection arrow is hidden once the quantity dialog opens at shopStep 30.
                if (listCursor == row && this.shopStep < 30) {
                    drawArrow(worldX, adX + 2, 12, 0);
                }
            }
        }

        
        // The text scrolls 2 px left per frame. It restarts at the right edge once fully past the
        // left.
        if ((descScrollX -= 2) < -descWidth) {
            descScrollX = Canvas.width;
        }
        canvas.drawText(itemDescription, descScrollX, Canvas.height - 48, 16777215, 0);

        // quantity dialog
        if (shopStep >= 30 && shopStep < 40) {
            adX = Canvas.width - 192 - 12;
            // worldX is reused as a y value. It matches the selected list row, 64 plus 18 per row
            // below listScroll.
            worldX = 48 + 16 + ((listCursor - listScroll) * 18);

            canvas.drawRect(adX - 2, worldX - 2, 172, 20, 16711935);
            MessageWindow.drawFrame(adX, worldX + 20, 16, 4, 0, 21);
            int c1 = adX + 20 + 0;
            int r1 = worldX + 20 + 6;
            drawCursor(c1, r1, 0);
            drawCursor(c1, r1 + 24, 1);
            drawScore(c1 + 7, r1 + 10, quantity, 0, 2);

            image = sprites.loadImage(15);
            canvas.drawBitmap(image, adX + 36, worldX + 34);

            drawScore(adX + 120, worldX + 36, totalPrice, 1, 2);
            sprites.drawSprite(1, 21, adX + 120, worldX + 36, 0);
            
            image = sprites.loadImage(37);
            canvas.drawBitmap(image, adX + 90, worldX + 48);
            image = sprites.loadImage(38);
            canvas.drawBitmap(image, adX + 90 + 30, worldX + 48);
            // The shifts sum to shopChoice * 28. Choice 0 puts the arrow at adX + 74, and 1 puts
            // it at adX + 102.
            drawArrow(adX + 90 - 16 + (shopChoice <<4) + (shopChoice <<3) + (shopChoice <<2), worldX + 49, 12, 0);
        }
    }

    void moveX(TrackState unit, int dx) {
        unit.offsetX += dx;
    }

    boolean isSelectPressed() {
        return engine.isJustPressed(12);
    }

    void drawLevelUpPanel() {

        int i, j, k;

        // The panel is drawn only while levelUpState is 10..99 and a unit is active.
        if (levelUpState < 10 || levelUpState >= 100 || activeUnit == null) {
            return;
        }

        j = (Canvas.width - 156) >> 1;
        // levelUpY shifts the whole panel and the marker below vertically.
        i = ((Canvas.height - 156) >> 1) + levelUpY - 16;
        MessageWindow.drawFrame(j, i, 13, 13, 2, 21);
        sprites.drawSprite(3, 2, j + 72, i, 0);
        
        sharedActor.id = activeUnit.sprite.id;
        sharedActor.pose = 2;
        scriptRunner.run(sharedActor, null);

        drawActor(sharedActor, j + 36, i + 50, 8, activeUnit.direction);
        BitmapHolder image = sprites.loadImage(27);
        canvas.drawBitmap(image, j + 2, i + 58);
        
        k = activeUnit.spriteIndex;
        sprites.drawSprite(
            GameData.portraits[k][0], 
            GameData.portraits[k][1], 
            j + 16, i + 55, 0);

        k = i + 28;
        sprites.drawSprite(2, 3, j + 72 + 20, k, 0);
        // Level - 1 and level sit on either side of sprite (3,11), the same pattern as base and base
        // plus bonus below.
        drawScore(j + 72 + 18, k + 2, activeUnit.level - 1, 1, 2);
        sprites.drawSprite(3, 11, j + 72 + 20 + 15, k + 2, 0);
        
        sprites.drawSprite(2, 3, j + 72 + 32 + 30 , k, 0);
        drawScore(j + 72 + 30 + 30, k + 2, activeUnit.level, 1, 2);
        
        k += 14;
        image = sprites.loadImage(105);
        canvas.drawTile(image, 1, 12, 11, j + 40 + 24, k, 0);
        // Rows use oldStats[8] and [9] and the loop uses 0..7, so both arrays need at least 10
        // entries.
        drawScore(j + 102, k + 3, oldStats[8], 1, 2);
        if(statGains[8] > 0) {
            sprites.drawSprite(3, 11, j + 72 + 20 + 15, k + 2, 0);
            drawScore(j + 72 + 40 + 30 , k + 3, oldStats[8] + statGains[8], 1, 2);
        }

        k += 14;
        canvas.drawTile(image, 2, 12, 11, j + 40 + 24, k, 0);
        drawScore(j + 72 + 30, k + 3, oldStats[9], 1, 2);
        if(statGains[9] > 0) {
            sprites.drawSprite(3, 11, j + 72 + 20 + 15, k + 2, 0);
            drawScore(j + 72 + 40 + 30 , k + 3, oldStats[9] + statGains[9], 1, 2);
        }
        
        // stat label sprites, 0 leaves no row
        int[] statLabels = {4, 5, 8, 9, 6, 0, 7, 10};

        j += 42;
        k = k + 10 + 10;
        for (i = 0; i < 8; i++, k += 10) {
            if (statLabels[i] == 0) {
                k -= 10;
                continue;
            }
            sprites.drawSprite(2, statLabels[i], j, k, 0);
            drawScore(j + 44, k, oldStats[i], 0, 2);

            if (statGains[i] > 0) {
                sprites.drawSprite(3, 11, j + 44 + 12, k + 2, 0);
                drawScore(j + 44 + 12 + 32, k, oldStats[i] + statGains[i], 0, 2);
            }
        }

        i = ((Canvas.width - 11) >> 1);
        k = (Canvas.height - 156) >> 1;
        drawDirectionArrow(i, k + 156 + levelUpY, 1);

        if (newSkillCount > 0) {
            k = k + levelUpY - 16 + 156;
            BitmapHolder bar = sprites.loadImage(19);
            i = sprites.findFrameWidth(iconSheet, iconIndex) + 11;
            // The bar is 108 wide: a 12 px left cap, seven 12 px middle pieces and a right cap at
            // 96.
            j = (Canvas.width - 108) / 2;
            canvas.drawRegion(bar, 0, 0, 12, 24, j, k, 0);
            for (int n = 1; n < 8; n++) {
                canvas.drawRegion(bar, 12, 0, 12, 24, n * 12 + j, k, 0);
            }
            canvas.drawRegion(bar, 24, 0, 12, 24, j + 96, k, 0);

            image = sprites.loadImage(107);
            canvas.drawBitmap(image, j + 12, k + 6);

            // i is the label width plus 11, and the label is centred on it.
            sprites.drawSprite(iconSheet, iconIndex, (Canvas.width + 24 - i) / 2, k + 6, 0);
        }
    }

    void moveY(TrackState unit, int dy) {
        unit.offsetY += dy;
    }

    boolean isLeftPressed() {
        return engine.isRepeat(KeyEvent.KEYCODE_DPAD_LEFT, actionMask) || engine.isRepeat(11, actionMask);
    }

    boolean updateSystemMenu() {
        switch (systemMenuState) {
            case 5:
                // Both key pairs move this list, so left and right also step the index. The index
                // wraps at both ends.
                if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_UP, actionMask) || engine.isRepeat(KeyEvent.KEYCODE_DPAD_LEFT, actionMask)) {
                    soundPlayer.playEffect(21);
                    if (--systemMenuIndex < 0) {
                        systemMenuIndex = systemMenuCount - 1;
                    }
                }
                if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, actionMask) || engine.isRepeat(KeyEvent.KEYCODE_DPAD_RIGHT, actionMask)) {
                    soundPlayer.playEffect(21);
                    if (++systemMenuIndex == systemMenuCount) {
                        systemMenuIndex = 0;
                    }
                }
                if (isSelectPressed()) {
                    soundPlayer.playEffect(22);
                    if (systemMenuIndex == 0) {
                        scene = 110;
                        partyCount = 0;
                        // Only units with flags bit 0 enter the list. partyUnits needs room for
                        // up to unitCount entries.
                        for (int i = 0; i < unitCount; i++) {
                            if ((units[i].flags & 1) != 0) {
                                partyUnits[partyCount] = units[i];
                                applyEquipStats(units[i], units[i].weaponItem);
                                applyEquipStats(units[i], units[i].armorItem);
                                partyCount++;
                            }
                        }
                        partyIndex = 0;
                        partyScroll = 0;
                        // This is the start index of the last page of four. For example, 9
                        // selected units give 8.
                        if ((partyPages = partyCount / 4 * 4) <= 0) {
                            partyPages = 0;
                        }
                        targetUnit = null;
                        statPreview.clear();
                        equipTab = 0;
                        equipMenuState = 0;
                    } else if (systemMenuIndex == 1) {
                        systemMenuState = 40;
                        endCounters[0] = 0;
                        slotY[0] = 2;
                    } else if (systemMenuIndex == 2) {
                        startSession(1, false);
                    } else if (systemMenuIndex == 3) {
                        // endCounters[0] is not reset on entry, so the confirm keeps its last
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
                    soundPlayer.playEffect(21);
                    systemMenuState = 5;
                }
                if (isUpPressed()) {
                    soundPlayer.playEffect(21);
                    endCounters[0]--;
                    if (endCounters[0] < 0) {
                        endCounters[0] = slotY[0] - 1;
                    }
                }
                if (isDownPressed()) {
                    soundPlayer.playEffect(21);
                    endCounters[0]++;
                    if (endCounters[0] >= slotY[0]) {
                        endCounters[0] = 0;
                    }
                }
                if (isSelectPressed()) {
                    soundPlayer.playEffect(22);
                    if (endCounters[0] == 0) {
                        startMapIntro(0, winCondition);
                    } else if (endCounters[0] == 1) {
                        startMapIntro(1, loseCondition);
                    }
                }
                break;
            case 60:
                if (isLeftPressed() || isRightPressed()) {
                    soundPlayer.playEffect(21);
                    // + binds before &, so this toggles between 0 and 1.
                    endCounters[0] = endCounters[0] + 1 & 1;
                }
                if (isSelectPressed()) {
                    soundPlayer.playEffect(22);
                    if (endCounters[0] == 0) {
                        systemMenuState = 80;
                    }
                    if (endCounters[0] == 1) {
                        systemMenuState = 5;
                    }
                }
                break;
            case 80:
                // The talk starts here, and true is reported only on the next call, from state
                // 100.
                mover.startTalk(selectedUnit, talkId);
                systemMenuState = 100;
                break;
            case 100:
                return true;
        }
        return false;
    }

    boolean isRightPressed() {
        return engine.isRepeat(KeyEvent.KEYCODE_DPAD_RIGHT, actionMask) || engine.isRepeat(13, actionMask);
    }

    void drawArrow(int x, int y, int width, int flags) {
        if((flags & 4) != 0) {
            return;
        }

        int[] bob = { 0, 1, 2, 3, 2, 1 };

        int offset = 0;
        BitmapHolder arrows = sprites.loadImage(25);
        // Flag 8 cancels the bob offset below, so the single arrow stays at x.
        if((flags & 8) != 0) {
            offset = -bob[arrowFrames[0]];
        }

        // Flag 1 draws a pair that moves toward each other while the counter rises.
        if((flags & 1) != 0) {
            canvas.drawRegion(arrows, 0, 0, 12, 11, x + bob[arrowFrames[0]], y, 0);
            canvas.drawRegion(arrows, 12, 0, 12, 11,  x + width + 5 - bob[arrowFrames[0]], y, 0);
        } else {
            canvas.drawRegion(arrows, 12, 0, 12, 11,  x + offset + bob[arrowFrames[0]], y + 0, 0);
        }

        // All arrows share one counter that cycles 0..5. Each drawArrow call advances it, so
        // several arrows in one frame animate faster.
        if(arrowFrames[0] == 5) {
            arrowFrames[0] = 0;
        } else {
            arrowFrames[0]++;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }



    /**
     * Builds the whole runtime in a fixed order. Canvas must be initialised before
     * Canvas.width/height are read, the save file read before sound and volume are set, and
     * misc.dat parsed before gameParams[10] is used for frameDelay.
     */
    private void initGame() {
        setFocusable(true);
        System.out.println("start app:");
        GameView.paused2 = false;
        GameView.paused = false;
        GameView.engine.clearTouches();
        if (!isSoundEnabled) {
            isSoundEnabled = true;
        }
        int surfaceWidth = NabisWar.instance.screenWidth;
        int surfaceHeight = NabisWar.instance.screenHeight;
        int logicalWidth = 480;
        int logicalHeight = 320;
        // Drawing uses a fixed 480x320 logical surface, which the canvas maps onto the real screen
        // size.
        GameView.canvas.init(surfaceWidth, surfaceHeight, logicalWidth, logicalHeight, true);
        GameView.canvas.setClip(0, 0, logicalWidth, logicalHeight);

        mapLoaded = false;
        setGameState(1);
        engine.init(appContext);
        for (int i = 0; i < 55; i++) {
            Engine.indexes[i] = i;
        }
        // The field initialisers copied Canvas.width/height before init ran. These refresh them
        // from the initialised canvas.
        screenWidth = viewWidth = Canvas.width;
        screenHeight = viewHeight = Canvas.height;
        soundPlayer.init(appContext, new int[]{
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
                -1, -1, -1, -1, -1, 20, 21, 22, 23, 24, 25, 26, 27,
                -1, -1, -1, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
                48, 49, 50, 51, 52, 53, 54, 55, 56, 57
        });
        Context context = appContext;
        if (RegionChecker.regionCode < 0) {
            // "phone" is the telephony service. SIM state 5 is ready. This lookup runs only while
            // regionCode is negative.
            TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
            int simState = tm.getSimState();
            if (simState == 5) {
                String name = tm.getSimCountryIso();
                System.out.println("Locale code:" + name);
                if (name.equals("tw")) {
                    RegionChecker.regionCode = 1;
                }
            }
        }
        RegionChecker.regionCode = 1;
        boolean saveExists = Engine.initSaveFile("cfg");
        byte[] config = configData;
        // config is configData itself, so the read and the defaults below update the shared static
        // array.
        Engine.readFile(config, config.length);
        // Defaults are applied after the read, so on first run they win over whatever readFile
        // left in those bytes.
        if (!saveExists) {
            config[0] = 1;
            config[4] = 3;
            Log.d("first", "initial!");
        }
        label0:
        {
            // Byte 0 equal to 1 sets soundOn, which is what enables the sound player below.
            if (config[0] == 1) {
                soundOn = true;
                break label0;
            }
            soundOn = false;
        }
        // Byte 4 is the volume, 3 when no save file existed.
        volume = config[4];
        canvas.setFont(20, false);

        soundPlayer.setEnabled(soundOn);
        frameTimer.reset();
        frameTimer.setInterval(24L);

        SpriteSheet.resources = engine;
        SpriteSheet.renderer = canvas;
        // Caches are emptied before System.gc so the dropped bitmaps can be collected. Errors from
        // the sleep are ignored.
        for (int i = 0; i < SpriteSheet.imageCache.length; i++) {
            SpriteSheet.imageCache[i] = null;
            SpriteSheet.tintedImageCache[i] = null;
        }
        for (int i = 0; i < SpriteSheet.spriteCache.length; i++) {
            sprites.unloadSprite(i);
        }
        for (int index = 0; index < 4; index++) {
            SpriteSheet.imageChunks[index] = null;
        }
        for (int chunkIndex = 0; chunkIndex < SpriteSheet.pakChunks.length; chunkIndex++) {
            SpriteSheet.pakChunks[chunkIndex] = null;
        }
        try {
            System.gc();
            Thread.sleep(50L);
        } catch (Exception err) {
        }

        // The message windows share the same canvas, loader, timer, input, script runner, sound
        // and stage objects as the rest of the game.
        messageWindow.setup(canvas, sprites, frameTimer, engine, scriptRunner, soundPlayer, gameData);

        for (int slot = 0; slot < 2; slot++) {
            dialog.slots[slot] = new MessageWindow();
            dialog.slots[slot].setup(canvas, sprites, frameTimer, engine, scriptRunner, soundPlayer, gameData);
        }
        dialog.width = Canvas.width;
        dialog.height = Canvas.height;

        Camera.init(engine, sprites, units, canvas, effects);

        byte[] frameBytes = GameData.packedSine;
        // The expanded size is read as an int at offset 4 of the packed data. On failure only a
        // message is printed and loading continues.
        if (!Engine.expandRle(frameBytes, new byte[Engine.readInt(frameBytes, 4)])) {
            System.out.println("checksum error!");
        }
        byte[] pathData = GameData.packedCosine;
        if (!Engine.expandRle(pathData, new byte[Engine.readInt(pathData, 4)])) {
            System.out.println("checksum error!");
        }

        // This must be set before GameData.creditsText is read through textLoader.loadMessage below.
        gameData.textLoader = messageWindow;
        byte[] miscData = engine.loadAsset("misc.dat");

        // Each table: its offset is in the header, the entry count at offset + 2,
        // and the records start at offset + 4, each led by a two-byte tag.
        int base = Engine.readShort(miscData, 0);
        // `+` binds tighter than `&`, so this reads the byte as unsigned: -1 gives 255. A table
        // therefore holds at most 255 entries.
        int count = miscData[base + 2] + 256 & 0xff;
        GameData.stages = new short[count][];
        int pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(miscData, base + pos);
            pos += 2;
            // A record with an unexpected tag ends the table. The rows after it stay null here,
            // and stay zero in the tables allocated with fixed columns.
            if (tag != 1) {
                break;
            }
            GameData.stages[i] = new short[11];
            int dataOffset = 0;
            for (int col = 0; col < 11; col++) {
                // columns 4 and 5 are two-byte values, the others single bytes
                if (col != 4 && col != 5) {
                    GameData.stages[i][col] = (short) (miscData[base + pos + dataOffset] + 256 & 0xff);
                    dataOffset++;
                } else {
                    GameData.stages[i][col] = Engine.readShort(miscData, base + pos + dataOffset);
                    dataOffset += 2;
                }
            }
            // 13 bytes of data follow each tag: nine single bytes plus two two-byte values (9 +
            // 2*2).
            pos += 13;
        }

        base = Engine.readShort(miscData, 4);
        count = miscData[base + 2] + 256 & 0xff;
        GameData.unitClasses = new short[count][];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(miscData, base + pos);
            pos += 2;
            if (tag != 10) {
                break;
            }
            // 36 two-byte values, 72 bytes per record.
            GameData.unitClasses[i] = new short[36];
            for (int col = 0; col < 36; col++) {
                GameData.unitClasses[i][col] = Engine.readShort(miscData, base + pos);
                pos += 2;
            }
        }

        base = Engine.readShort(miscData, 6);
        GameData.gameParams = new byte[28];
        for (int i = 0; i < 28; i++) {
            // Copied as-is from offset + 2, with no count or tag check.
            GameData.gameParams[i] = miscData[base + 2 + i];
        }

        base = Engine.readShort(miscData, 16);
        count = miscData[base + 2] + 256 & 0xff;
        GameData.mapCodes = new short[count][5];
        GameData.mapIndex = new int[256][4];
        // Codes that never appear in the table keep 10 in their first column.
        for (int i = 0; i < 256; i++) {
            GameData.mapIndex[i][0] = 10;
        }
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(miscData, base + pos);
            pos += 2;
            if (tag != 60) {
                break;
            }
            for (int col = 0; col < 5; col++) {
                GameData.mapCodes[i][col] = Engine.readShort(miscData, base + pos);
                pos += 2;
            }
            for (int col = 0; col < 4; col++) {
                // The code in column 0 indexes mapIndex directly, so it must be in 0..255.
                GameData.mapIndex[GameData.mapCodes[i][0]][col] = GameData.mapCodes[i][col + 1];
            }
        }

        base = Engine.readShort(miscData, 8);
        count = miscData[base + 2] + 256 & 0xff;
        GameData.conditionIcons = new short[count][4];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(miscData, base + pos);
            pos += 2;
            if (tag != 21) {
                break;
            }
            int at = base + pos;
            GameData.conditionIcons[i][0] = Engine.readShort(miscData, at + 0);
            GameData.conditionIcons[i][1] = Engine.readShort(miscData, at + 2);
            GameData.conditionIcons[i][2] = Engine.readShort(miscData, at + 4);
            GameData.conditionIcons[i][3] = Engine.readShort(miscData, at + 6);
            // Four two-byte values, 8 bytes per record.
            pos += 8;
        }

        base = Engine.readShort(miscData, 2);
        count = miscData[base + 2] + 256 & 0xff;
        GameData.stageRewards = new int[count][9];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(miscData, base + pos);
            pos += 2;
            if (tag != 20) {
                break;
            }
            int at = base + pos;
            GameData.stageRewards[i][0] = Engine.unsignedShort(Engine.readShort(miscData, at + 0));
            GameData.stageRewards[i][1] = Engine.unsignedShort(Engine.readShort(miscData, at + 2));
            for (int col = 2; col < 8; col++) {
                GameData.stageRewards[i][col] = Engine.readShort(miscData, at + col * 2);
            }
            // Eight two-byte values, 16 bytes. Column 8 of each row is never written and stays 0.
            pos += 16;
        }

        base = Engine.readShort(miscData, 12);
        count = miscData[base + 2] + 256 & 0xff;
        GameData.portraits = new int[count][2];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(miscData, base + pos);
            pos += 2;
            if (tag != 65) {
                break;
            }
            int at = base + pos;
            GameData.portraits[i][0] = Engine.readShort(miscData, at + 0);
            GameData.portraits[i][1] = Engine.readShort(miscData, at + 2);
            // Tag-65 tables here and below share this layout: two two-byte values, 4 bytes per
            // record.
            pos += 4;
        }

        base = Engine.readShort(miscData, 24);
        count = miscData[base + 2] + 256 & 0xff;
        GameData.tileHeights = new int[count][2];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(miscData, base + pos);
            pos += 2;
            if (tag != 65) {
                break;
            }
            int at = base + pos;
            GameData.tileHeights[i][0] = Engine.readShort(miscData, at + 0);
            GameData.tileHeights[i][1] = Engine.readShort(miscData, at + 2);
            pos += 4;
        }

        base = Engine.readShort(miscData, 26);
        count = miscData[base + 2] + 256 & 0xff;
        GameData.tileOffsets = new int[count][2];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(miscData, base + pos);
            pos += 2;
            if (tag != 65) {
                break;
            }
            int at = base + pos;
            GameData.tileOffsets[i][0] = Engine.readShort(miscData, at + 0);
            GameData.tileOffsets[i][1] = Engine.readShort(miscData, at + 2);
            pos += 4;
        }

        base = Engine.readShort(miscData, 28);
        count = miscData[base + 2] + 256 & 0xff;
        GameData.tileAttrs = new int[count][2];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(miscData, base + pos);
            pos += 2;
            if (tag != 65) {
                break;
            }
            int at = base + pos;
            GameData.tileAttrs[i][0] = Engine.readShort(miscData, at + 0);
            GameData.tileAttrs[i][1] = Engine.readShort(miscData, at + 2);
            pos += 4;
        }

        base = Engine.readShort(miscData, 14);
        count = miscData[base + 2] + 256 & 0xff;
        GameData.tileLayer = new int[count][3];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(miscData, base + pos);
            pos += 2;
            if (tag != 30) {
                break;
            }
            for (int col = 0; col < 3; col++) {
                GameData.tileLayer[i][col] = Engine.readShort(miscData, base + pos);
                pos += 2;
            }
        }

        GameData.skillData = engine.loadAsset("skill.dat");
        byte[] colors = engine.loadAsset("color.dat");

        GameData.colorTables = new int[20][][];
        for (int i = 0; i < 20; i++) {
            base = Engine.readShort(colors, i * 2);
            // 32767 at a table's offset marks it absent, and colorTables[i] stays null.
            if (Engine.readShort(colors, base) != 32767) {
                count = colors[base + 2] + 256 & 0xff;
                GameData.colorTables[i] = new int[count][2];
                pos = 4;
                for (int entry = 0; entry < count; entry++) {
                    short tag = Engine.readShort(colors, base + pos);
                    pos += 2;
                    if (tag != 10) {
                        break;
                    }
                    // two colours per entry, each stored as three RGB bytes
                    int at = base + pos;
                    int red = colors[at + 0] + 256 & 0xff;
                    int green = colors[at + 1] + 256 & 0xff;
                    // Packs red, green and blue as 0xRRGGBB. Bytes 0x12, 0x34, 0x56 give 0x123456.
                    GameData.colorTables[i][entry][0] = colors[at + 2] + 256 & 0xff | (green << 8 | red << 16);
                    GameData.colorTables[i][entry][1] = (colors[at + 3] + 256 & 0xff) << 16
                            | (colors[at + 4] + 256 & 0xff) << 8
                            | colors[at + 5] + 256 & 0xff;
                    pos += 6;
                }
            }
        }

        GameData.creditsText = gameData.textLoader.loadMessage(2);
        GameData.itemData = engine.loadAsset("item.dat");
        GameData.shopData = engine.loadAsset("shops.dat");
        GameData.levelData = engine.loadAsset("lv.dat");
        scriptRunner.loader = engine;

        Animator.screen = canvas;
        Animator.sprites = sprites;
        transition.mode = 11;
        transition.mode = 10;

        // Relies on misc.dat having filled gameParams above.
        frameDelay = GameData.gameParams[10];

        aiData = null;
        aiData = engine.loadAsset("ai.dat");

        for (int i = 0; i < 20; i++) {
            unitRecords[i] = new TrackState();
        }

        scene = 0;
        adManager = NabisWar.instance.adManager;

        statusText = new TextView(appContext);
        statusText.setTextColor(0xFF8888FF);
        statusText.setTextSize(24.0F);
        statusText.setVisibility(View.INVISIBLE);

        paint = new Paint();
        paint.setTextSize(14.0F);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    /**
     * Draws one actor and then, recursively, its child chain. A null actor draws nothing. An actor
     * whose chain loops back to itself would recurse without end.
     */
    static void drawActor(Actor actor, int screenX, int screenY, int flipX, int group) {
        if (actor == null) {
            return;
        }

        // Bit 256 of flip writes the actor's scale and alpha into the shared Canvas statics.
        // Nothing here resets them, so they remain in effect for later draws.
        if ((actor.flip & 256) != 0) {
            Canvas.scale = actor.scale;
            Canvas.alpha = actor.alpha;
        }

        int offR = 0;
        int offG = 0;
        int offB = 0;

        // Bits 0 or 2 (mask 5) of flipX tint by faction. This needs group >= 1 and factionBonus
        // loaded. Otherwise the tint is 0,0,0, and because setTint always runs, an earlier tint is
        // cleared.
        if ((flipX & 5) != 0) {
            offR = factionBonus[group - 1][0];
            offG = factionBonus[group - 1][1];
            offB = factionBonus[group - 1][2];
        }

        sprites.setTint(offR, offG, offB);
        // Bits 1 or 3 (mask 10) select the group's colour table. colorTables[group] is null for a
        // group whose table in color.dat was marked 32767. The listValues is not changed when these
        // bits are clear.
        if ((flipX & 10) != 0) {
            SpriteSheet.colorMap = GameData.colorTables[group];
        }

        // Image ids above 1000 name an animation rather than an image. For example, 1007 draws
        // animation 7.
        if (actor.image > 1000) {
            sprites.drawSpriteFrame(actor.image - 1000, actor.frame, actor.offsetX + screenX,
                actor.offsetY + screenY, actor.flip, flipX, group);
        } else {
            // This branch returns early, so a pending sound is not played and the child
            // is not drawn.
            if ((actor.state & 8) != 0) {
                sprites.drawImage(actor.image, actor.clipX, actor.clipY, actor.width, actor.height,
                    screenX + actor.offsetX, screenY + actor.offsetY, actor.flip, flipX);
                return;
            } else if ((actor.state & 2) == 0) {
                sprites.drawImage(actor.image, actor.frameX, actor.frameY, actor.width, actor.height,
                    screenX + actor.offsetX, screenY + actor.offsetY, actor.flip, flipX);
            } else {
                // Frames are stacked vertically, each height pixels tall. Frame 3 with height
                // 16 starts at source y 48.
                sprites.drawImage(actor.image, 0,
                    actor.frame * actor.height, actor.width, actor.height,
                    screenX + actor.offsetX, screenY + actor.offsetY, actor.flip, flipX);
            }
        }

        // Clearing sound after playing makes each queued sound fire once, not on every frame.
        if (actor.sound != 0) {
            soundPlayer.playEffect(actor.sound);
            actor.sound = 0;
        }

        if (actor.child != null) {
            Actor child = actor.child;
            // Child offsets are relative to the parent's screen position. Flags and group are
            // passed as 0, so a child is never tinted or recoloured.
            int childX = child.rangeX + screenX;
            int childY = child.rangeY + screenY;
            drawActor(child, childX, childY, 0, 0);
        }
    }

    void drawMenu() {
        // The menu shows only while bit 2 of options is set and mover has no current sprite.
        if ((options & 2) != 0 && mover.scriptUnit == null) {
            MessageWindow.drawFrame(10, 4, 4, 8, 0, 22);
            BitmapHolder bg = sprites.loadImage(27);
            // Rows are 19 pixels apart. systemMenuIndex 2 puts the highlight at y 56 (2*19 + 18).
            int highlightY = ((systemMenuIndex * 19 + 2) + 4) + 12;
            canvas.drawBitmap(bg, -21, highlightY);

            for (int i = 0; i < 4; i++) {
                int icon = allyIds[i];
                int rowY = (i * 19 + 4) + 11;
                sprites.drawSprite(1, icon, 21, rowY, 0);
            }

            // From systemMenuState 10 on, flag 8 holds the arrow still instead of bobbing.
            int arrowFlags = systemMenuState < 10 ? 0 : 8;
            int markerY = ((systemMenuIndex * 19 + 2) + 4) + 11;
            drawArrow(6, markerY, 0, arrowFlags);

            if (systemMenuState == 40) {
                int cx = (Canvas.width - 48) / 2;
                int cy = (Canvas.height - 60) / 2;
                MessageWindow.drawFrame(cx, cy, 4, 5, 0, 22);
                int iconX = cx + 11;
                int iconY = cy + 12;
                sprites.drawSprite(1, 8, iconX, iconY, 0);
                iconY = cy + 30;
                sprites.drawSprite(1, 10, iconX, iconY, 0);
                int arrowX = cx - 3;
                // Arrow rows in this box are 18 pixels apart, selected by endCounters[0].
                int arrowY = cy + 13 + endCounters[0] * 18;
                drawArrow(arrowX, arrowY, 0, 0);
            }

            if (systemMenuState == 60) {
                MessageWindow.drawFrame(56, 127, 9, 4, 0, 22);
                BitmapHolder icon1 = sprites.loadImage(31);
                canvas.drawBitmap(icon1, 69, 138);
                BitmapHolder icon2 = sprites.loadImage(37);
                canvas.drawBitmap(icon2, 114, 155);
                BitmapHolder icon3 = sprites.loadImage(38);
                canvas.drawBitmap(icon3, 139, 155);
                // Arrow columns here are 25 pixels apart, starting at x 102.
                int arrowX = 102 + endCounters[0] * 25;
                int arrowY = 155;
                drawArrow(arrowX, arrowY, 0, 0);
            }
        }
    }

    boolean isUpPressed() {
        // Either key 19 or key 9 counts as up.
        return engine.isRepeat(KeyEvent.KEYCODE_DPAD_UP, actionMask) || engine.isRepeat(9, actionMask);
    }

    void drawCursor(int x, int y, int frame) {
        BitmapHolder sprite = sprites.loadImage(39);
        // Nothing is drawn until image 39 is loaded.
        if (sprite == null) {
            return;
        }
        // tick & 7 cycles 0..7, so idx >> 2 is 0 for four ticks and 1 for the next four. This bobs
        // the cursor by one pixel. Frame 0 uses the top 4-pixel strip and moves down; the other
        // frame uses the strip at y 4 and moves up.
        int idx = FrameTimer.count & 7;
        if (frame == 0) {
            canvas.drawRegion(sprite, 0, 0, 7, 4, x, y + (idx >> 2), 0);
        } else {
            canvas.drawRegion(sprite, 0, 4, 7, 4, x, y - (idx >> 2), 0);
        }
    }



    /**
     * Steps by lastDigitX: 0 builds the buttons, 10 waits for a choice, 20 waits out pendingDelay,
     * 30 moves on. Returns true only once it reaches 100.
     */
    boolean updateTitleScreen() {
        switch (this.lastDigitX) {
            case 0:
                this.lastDigitX = 10;
                app.draw.Actor inputstate = new app.draw.Actor();
                Engine input2 = this.engine;
                input2.setScene(0);
                inputstate.reset();
                inputstate.flags = -2146435072;
                inputstate.id = 7;
                // The buttons sit a quarter screen left and right of centre, pulled 56 pixels
                // inward; on a 480-wide screen x is 176 and 304.
                inputstate.x = (Canvas.width / 2) - (Canvas.width / 4) + 56;
                inputstate.y = (Canvas.height / 2) + 10;
                inputstate.width = 60;
                inputstate.height = 60;
                this.engine.addSprite(inputstate);
                inputstate.flags = -2146435072;
                inputstate.id = 8;
                inputstate.x = (Canvas.width / 2) + (Canvas.width / 4) - 56;
                inputstate.y = (Canvas.height / 2) + 10;
                inputstate.width = 60;
                inputstate.height = 60;
                this.engine.addSprite(inputstate);
                break;
            case 10:
                if (this.engine.isJustPressed(7) || this.engine.isJustPressed(8)) {
                    if (this.engine.isJustPressed(7)) {
                        this.gameTime = 0;
                    }
                    // Checked after button 7, so if both are pressed gameTime ends as 1 and the
                    // delay step is skipped.
                    if (this.engine.isJustPressed(8)) {
                        this.gameTime = 1;
                    }
                    if (0 == this.gameTime) {
                        this.lastDigitX = 20;
                        this.pendingDelay = 10;
                    } else {
                        this.lastDigitX = 100;
                    }
                }
                break;
            case 20:
                if (!consumeDelay()) {
                    this.lastDigitX = 30;
                    break;
                }
                break;
            case 30:
                this.lastDigitX = 100;
                break;
            case 100:
                return true;
        }
        return false;
    }


    boolean findBestMoveTarget(TrackState actor, ItemInfo skill, int[] indices, int count, int[] pos) {
        int maxCost = actor.moveRange * 10;
        int range = skill.range + skill.areaRange;
        int capacity = count * 4;
        int[] targets = new int[capacity];
        int[] sides = new int[capacity];
        int[] steps = new int[capacity];
        int[] xs = new int[capacity];
        int[] ys = new int[capacity];
        int found = 0;
        int[][] grid = (int[][]) Array.newInstance(int.class, new int[]{Camera.mapHeight, Camera.mapWidth});

        for (int i = 0; i < count; i++) {
            TrackState target = this.units[indices[i]];
            // only units with none of the 0x38 state bits set
            if (0 == (target.flags & 0x38) && actor != target) {
                buildWalkMask(grid);
                markBlockedCells(actor, grid);
                propagateMoveCosts(grid, actor.tileX, actor.tileY);
                byte facing = target.direction;
                for (int k = 0; k < 4; k++) {
                    // walk inwards from the farthest cell in this direction
                    for (int l = range; l > 0; l--) {
                        int cellX = target.tileX + (this.dirDx[this.directionOrder[facing][k]] * l);
                        int cellY = target.tileY + (this.dirDy[this.directionOrder[facing][k]] * l);
                        // Offsets past the map edge are clamped, so near an edge several values of
                        // l can test the same edge cell.
                        cellX = cellX < 0 ? 0 : cellX;
                        cellY = cellY < 0 ? 0 : cellY;
                        cellX = cellX > Camera.mapWidth - 1 ? Camera.mapWidth - 1 : cellX;
                        cellY = cellY > Camera.mapHeight - 1 ? Camera.mapHeight - 1 : cellY;
                        // A cell qualifies when 990 minus its grid value is within movePoints *
                        // 10; with 3 move points the value must be at least 960. The height
                        // difference must be under 2 unless the skill has bit 0x1000.
                        if (990 - grid[cellY][cellX] <= maxCost
                                && (Math.abs(Camera.getStackHeight(target.tileX, target.tileY) - Camera.getStackHeight(cellX, cellY)) < 2
                                        || (skill.flags & 0x1000) != 0)) {
                            // getTileUnit is one-based: p below 0 means an empty cell. The
                            // actor's own cell also counts as free.
                            int p = Camera.getTileUnit(cellX, cellY) - 1;
                            // The stand cell must be more than half the range away; with range 5
                            // that means at least 3 steps.
                            if ((0 > p || this.units[p] == actor) && approxDistance(cellX, cellY, target.tileX, target.tileY) > range / 2) {
                                targets[found] = i;
                                sides[found] = k;
                                steps[found] = l;
                                xs[found] = cellX;
                                ys[found] = cellY;
                                found++;
                                // Only the farthest qualifying cell in each direction is kept, so
                                // a target adds at most four candidates, which is what capacity =
                                // count * 4 allows.
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (found > 1) {
            int[] keys = new int[found];
            int[] order = new int[found];
            for (int i = 0; i < found; i++) {
                keys[i] = steps[i];
                order[i] = i;
            }

            int last = found - 1;

            // sort by step count
            QuickSort.sort(keys, order, 0, last);

            // then by direction slot
            int[] candTarget = new int[found];
            for (int i = 0; i < found; i++) {
                keys[i] = sides[order[i]];
                candTarget[i] = order[i];
            }

            // pos takes candTarget[0], the lowest direction slot. The earlier step order only
            // matters among equal slots, and only if QuickSort keeps it.
            QuickSort.sort(keys, candTarget, 0, last);

            pos[0] = xs[candTarget[0]];
            pos[1] = ys[candTarget[0]];
        } else if (1 == found) {
            pos[0] = xs[0];
            pos[1] = ys[0];
        }

        // pos is left untouched when no candidate is found.
        return 0 < found;
    }


    void drawDirectionArrow(int screenX, int screenY, int direction) {
        // (count & 7) >> 2 is 0 for four frames, then 1 for four, so the arrow bobs by one pixel.
        // Directions other than 0 to 3 draw nothing.
        int bob = (FrameTimer.count & 7) >> 2;
        if (0 == direction) {
            BitmapHolder image = sprites.loadImage(24);
            this.canvas.drawRegion(image, 0, 0, 11, 12, screenX, screenY + bob, 0);
        } else if (1 == direction) {
            BitmapHolder image = sprites.loadImage(24);
            this.canvas.drawRegion(image, 0, 12, 11, 12, screenX, screenY - bob, 0);
        } else if (2 == direction) {
            BitmapHolder image = sprites.loadImage(25);
            this.canvas.drawRegion(image, 0, 0, 12, 11, screenX, screenY + bob, 0);
        } else if (3 == direction) {
            BitmapHolder image = sprites.loadImage(25);
            this.canvas.drawRegion(image, 12, 0, 12, 11, screenX, screenY - bob, 0);
        }
    }


    /**
     * Steps by rewardExp. The call after a choice stops sound, sets state 3 and finishes the
     * activity. The next call clears buttons and returns true.
     */
    boolean updateEndScreen() {
        switch (this.rewardExp) {
            case 0:
                this.rewardExp = 20;
                break;
            case 20:
                // Button 29 is checked first and wins if both are pressed; it opens contentUrl
                // through a VIEW intent.
                if (this.engine.isJustPressed(29)) {
                    Uri uri = Uri.parse(contentUrl);
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    NabisWar.instance.startActivity(intent);
                    this.soundPlayer.playEffect(28);
                    this.rewardExp = 80;
                    break;
                } else if (this.engine.isJustPressed(30)) {
                    this.soundPlayer.playEffect(22);
                    this.rewardExp = 80;
                    break;
                }
                break;
            case 80:
                this.rewardExp = 100;
                this.soundPlayer.stopAll();
                setGameState(3);
                NabisWar.instance.finish();
                break;
            case 100:
                this.engine.setScene(0);
                return true;
        }
        return false;
    }


    /**
     * Returns -1 when mode is 6 or 8 or nothing matches. Units with any 0x38 state bit set, and
     * from itself, are never candidates.
     */
    int selectTargetUnit(TrackState from, int targetMask, int mode) {
        int[][] grid = (int[][]) Array.newInstance(int.class, new int[]{Camera.mapHeight, Camera.mapWidth});
        int[] indices = new int[60];
        int[] scores = new int[60];
        // These statics and actingUnit are set before the grids are rebuilt and stay set after
        // return.
        cursorX = from.tileX;
        cursorY = from.tileY;
        GameView.originX = cursorX;
        GameView.originY = cursorY;

        actingUnit = from;

        // distanceGrid and costMap are static, so each call overwrites what the last call left.
        buildWalkMask(distanceGrid);
        markBlockedCells(from, distanceGrid);
        propagateMoveCosts(distanceGrid, originX, originY);
        markReachable(distanceGrid, costMap, from.moveRange, 0);

        if (6 != mode && 8 != mode) {
            int index = 0;
            int count = 0;
            for (; index < unitCount; index++) {
                if (0 == (units[index].flags & 0x38) && matchesSide(units[index], targetMask)) {
                    if (from != units[index]) {
                        indices[count] = index;
                        if (1 == mode) {
                            buildWalkMask(grid);
                            markBlockedExcept(from, units[index], grid);
                            propagateMoveCosts(grid, originX, originY);
                            int reach = grid[units[index].tileY][units[index].tileX];
                            // A negative value at the unit's cell drops it. count is not advanced,
                            // so its indices slot is overwritten by the next match.
                            if (reach < 0) {
                                continue;
                            }
                            scores[count] = 990 - reach;
                        } else if (2 != mode && 3 != mode) {
                            if (7 == mode) {
                                // Only units below lowHealthPercent of maxHp are candidates; with
                                // maxHp 80 and 25 percent, hp must be under 20.
                                if (units[index].hp < units[index].maxHp * lowHealthPercent / 100) {
                                    scores[count] = units[index].hp;
                                } else {
                                    continue;
                                }
                            } else if (4 == mode || 5 == mode) {
                                scores[count] = units[index].power;
                            }
                        } else {
                            scores[count] = units[index].hp;
                        }
                        count++;
                    }
                }
            }

            if (count <= 0) {
                return -1;
            }
            int last = count - 1;
            QuickSort.sort(scores, indices, 0, last);
            // odd modes take the lowest score, modes 2 and 4 the highest
            if (1 != mode && 3 != mode && 5 != mode && 7 != mode) {
                if (2 == mode || 4 == mode) {
                    index = indices[last];
                }
            } else {
                index = indices[0];
            }
            return index;
        }
        return -1;
    }


    static {
        soundPlayer = new SoundPlayer();
        engine = new Engine();
        canvas = new Canvas();
    }

    void startMessage(int type, int id, int flags) {
        this.messageId = id;
        messageState = 0;
        this.attackState = type;
        this.messageFlags = flags;
        canvas.setFont(20, false);
    }

    /**
     * Menu state lives in listMenuState: 0 sets up the list and moves to 10, 10 handles browsing
     * and selection, 80 and 81 show an empty-list message and move to 85, and 85 waits for bit
     * 0x1000000 of messageWindow.flags. Returns -1 while open, -2 once the message is done, otherwise
     * the chosen listIds entry, with the state reset to 0.
     */
    int pollMenuChoice() {
        int state = this.listMenuState;
        if (state != 0) {
            if (state != 10) {
                if (state != 85) {
                    if (state != 80) {
                        if (state == 81) {
                            messageWindow.setText("無道具可選", 0, 0, 0, 0, 0, canvas.stringWidth("無道具可選") + 24, 48, 10L, 6);
                            this.listMenuState = 85;
                        }
                    } else {
                        messageWindow.setText("無絕學可選", 0, 0, 0, 0, 0, canvas.stringWidth("無絕學可選") + 24, 48, 10L, 6);
                        this.listMenuState = 85;
                    }
                } else if ((messageWindow.flags & 0x1000000) != 0) {
                    return -2;
                }
            } else {
                if (isUpPressed()) {
                    soundPlayer.playEffect(21);
                    int row = this.listRow;
                    int[] counters = this.endCounters;
                    // On the top visible row the offset shrinks while above 0.
                    if (row == 0 && counters[1] > 0) {
                        counters[1]--;
                    }
                    if ((this.listRow = row - 1) < 0) {
                        this.listRow = 0;
                    }
                }
                if (isDownPressed()) {
                    soundPlayer.playEffect(21);
                    int row = this.listRow;
                    int count = this.listRowCount;
                    // listRowCount is the visible row count and endCounters[1] the scroll offset.
                    // On the last visible row the offset grows while under the entry count minus
                    // that count; 10 entries and 6 rows allow offsets 0 to 4.
                    if (row == count - 1) {
                        int[] counters = this.endCounters;
                        if (counters[1] < listCounts[menuSelection] - count) {
                            counters[1]++;
                        }
                    }
                    if ((this.listRow = row + 1) >= count) {
                        this.listRow = count - 1;
                    }
                }
                if (isLeftPressed() && listCounts[0] > 0) {
                    soundPlayer.playEffect(21);
                    menuSelection = 0;
                }
                if (isRightPressed() && listCounts[1] > 0) {
                    soundPlayer.playEffect(21);
                    menuSelection = 1;
                }
                // After a column switch the row is clamped to the new column's last entry; the
                // offset is left as it is.
                if (isLeftPressed() || isRightPressed()) {
                    int row = this.listRow;
                    int[] levels = listCounts;
                    int index = menuSelection;
                    if (row > levels[index] - 1) {
                        this.listRow = levels[index] - 1;
                    }
                }
                if (isSelectPressed()) {
                    soundPlayer.playEffect(22);
                    // With attackState 0 an entry needs the active unit's energy to reach its
                    // listValues cost; otherwise the press is ignored and the list stays open.
                    if (attackState != 0) {
                        int target = listIds[menuSelection][this.listRow + this.endCounters[1]];
                        this.listMenuState = 0;
                        return target;
                    } else {
                        short energy = actingUnit.energy;
                        int[][] colors = this.listValues;
                        int[] colorRow = colors[menuSelection];
                        int row = this.listRow;
                        int[] counters = this.endCounters;
                        if (energy >= colorRow[counters[1] + row]) {
                            int target = listIds[menuSelection][counters[1] + row];
                            this.listMenuState = 0;
                            return target;
                        }
                    }
                }
            }
        } else {
            // Column 1 is used if column 0 is empty, column 0 if column 1 is; with both filled the
            // previous column stays.
            int[] levels = listCounts;
            if (levels[0] == 0) {
                menuSelection = 1;
            } else if (levels[1] == 0) {
                menuSelection = 0;
            }
            this.listMenuState = 10;
            this.endCounters[1] = 0;
        }
        return -1;
    }

    /**
     * Layout, ints 4 bytes each: result at 0, left at 4, right at 8, four flag bytes at 12 to 15.
     * Mode 0 goes on with 99 int pairs (16 to 807), 512 flag bytes (808 to 1319), bottom (1320)
     * and 20 unitRecords of 19 ints each (1324 to 2843), all inside the 4096-byte buffer. Any other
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
                saveSlots[index] = new Buffer();
            }
            Buffer saveSlot = saveSlots[index];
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
                    inventory.cells[k][0] = Engine.readInt(bytes, offset);
                    offset += 4;
                    inventory.cells[k][1] = Engine.readInt(bytes, offset);
                    offset += 4;
                }
                for (int k = 0; k < 512; k++) {
                    mover.eventFlags[k] = bytes[offset];
                    offset++;
                }
                inventory.bottom = Engine.readInt(bytes, offset);
                int pos = offset + 4;
                for (int n = 0; n < 20; n++) {
                    // Every particle field is stored as a full int and narrowed here, so values
                    // outside short or byte range wrap on load.
                    unitRecords[n].id = (short) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].maxHp = (short) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].maxEnergy = (short) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].moveType = (byte) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].armorType = (byte) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].moveRange = (byte) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].attack = (short) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].defense = (short) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].magic = (short) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].magicDefense = (short) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].hit = (short) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].evasion = (short) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].speed = (short) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].level = (short) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].exp = (short) Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].weaponItem = Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].armorItem = Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].item1 = Engine.readInt(bytes, pos);
                    pos += 4;
                    unitRecords[n].item2 = Engine.readInt(bytes, pos);
                    pos += 4;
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
        scrollPosX = advance(scrollVelX, (short) scrollTargetX, scrollPosX, 0, moved);
        int y = scrollPosY = advance(scrollVelY, (short) scrollTargetY, scrollPosY, 1, moved);
        int newX = scrollPosX >> 8;
        int newY = y >> 8;
        cameraX = newX;
        cameraY = newY;
        Camera.computeViewport(newX, newY);
        // True only once both axes have arrived. The cursor tile is then taken as the settled
        // position, and with dirIndex 0 the unit standing on it is selected.
        if ((moved[0] & 3) == 3) {
            cameraX = newX;
            cameraY = newY;
            int cx = lastCursorX = cursorX;
            int cy = lastCursorY = cursorY;
            if (dirIndex == 0) {
                int layer = Camera.getTileUnit(cx, cy);
                if (layer > 0) {
                    GameView.selectedUnit = units[layer - 1];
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
        int tileIndex = Camera.getStackHeight(centerX, centerY);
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
        // tileMarks cleared again, leaving a ring. Example: radius 2 and minRadius 1 keep tiles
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
     * The hit source is effects[slot] when present (owned 1), else the sprite of units[slot]
     * (owned 0); bit 0x20 of its state means a hit is pending. A projectile's bit is cleared per
     * candidate; a unit-held bit stays set through the loop and is cleared once afterwards, only
     * when the last slot examined was unit-held.
     */
    void playActionFrame(TrackState unit, int frameIndex) {
        Actor effect = null;
        int owned = 0;
        for (int idx = 0; idx < candidateCount; idx++) {
            TrackState[] unitArr = units;
            TrackState other = unitArr[candidates[idx]];
            if (other != null) {
                int slot = other.effectSlot;
                if (slot > 0) {
                    Projectile[] projs = effects;
                    if (projs[slot] == null) {
                        if (unitArr[slot] != null) {
                            effect = unitArr[slot].sprite;
                        }
                        owned = 0;
                    } else {
                        if (projs[slot].sprite != null) {
                            effect = projs[slot].sprite;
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
                            gameData.loadItem(frameIndex, info);
                            int hit = applySkillEffect(unit, other, info.id);
                            short bits = info.flags;
                            if ((bits & 9) != 0 && (bits & 0x20) == 0) {
                                spawnEntity(0, 0, 3, other.screenX - 10, other.screenY - other.sprite.height - 16, (byte) 0);
                                Projectile[] list = effects;
                                int p = projectileCount;
                                list[p].tileZ = (short) hit;
                                list[p].offsetX = 15;
                            }
                            Projectile[] list = effects;
                            int p = projectileCount;
                            if (list[p].tileZ != 0 && list[p].tileZ < 0) {
                                other.sprite.pose = other.direction + 36;
                                other.flags &= 0xfdffffff;
                            }
                            if (list[p].tileZ < 0) {
                                adjustHp(other, list[p].tileZ);
                            }
                            // Units carrying flag 0x40000000 are passed over here even at zero hp.
                            if (other.hp <= 0 && (other.flags & 0x40000000) == 0) {
                                awardKillExp(unit, other);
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
        if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_RIGHT, 2) && engine.isRepeat(KeyEvent.KEYCODE_DPAD_UP, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getStackHeight(cursorX + 1, cursorY) > 0) {
                moveCursorTo(++cursorX, cursorY);
            }
        } else if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_RIGHT, 2) && engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getStackHeight(cursorX, cursorY + 1) > 0) {
                moveCursorTo(cursorX, ++cursorY);
            }
        } else if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_LEFT, 2) && engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getStackHeight(cursorX - 1, cursorY) > 0) {
                moveCursorTo(--cursorX, cursorY);
            }
        } else if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_LEFT, 2) && engine.isRepeat(KeyEvent.KEYCODE_DPAD_UP, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getStackHeight(cursorX, cursorY - 1) > 0) {
                moveCursorTo(cursorX, --cursorY);
            }
        } else if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getStackHeight(cursorX, cursorY + 1) > 0) {
                moveCursorTo(cursorX, ++cursorY);
            }
        } else if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_RIGHT, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getStackHeight(cursorX + 1, cursorY) > 0) {
                moveCursorTo(++cursorX, cursorY);
            }
        } else if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_LEFT, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getStackHeight(cursorX - 1, cursorY) > 0) {
                moveCursorTo(--cursorX, cursorY);
            }
        } else if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_UP, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getStackHeight(cursorX, cursorY - 1) > 0) {
                moveCursorTo(cursorX, --cursorY);
            }
        } else if (engine.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, 2)) {
            soundPlayer.playEffect(25);
            if (Camera.getStackHeight(cursorX, cursorY + 1) > 0) {
                moveCursorTo(cursorX, ++cursorY);
            }
        }
    }

    /**
     * Keeps only the 8 bit of each tile's marks, the cursor mark set by moveCursorTo. With reset,
     * costMap returns to -1, which markReachable reads as distance 991, beyond the limit for any
     * range below 100.
     */
    void clearMarks(boolean reset) {
        for (int row = Camera.mapHeight - 1; row >= 0; row--) {
            for (int col = Camera.mapWidth - 1; col >= 0; col--) {
                Camera.setTileMarks(col, row, Camera.getTileMarks(col, row) & 8);
                if (reset) {
                    costMap[row][col] = -1;
                }
            }
        }
    }

    /**
     * Scrolls only when cursorScreenX or cursorScreenY lie near an edge and the cursor has moved toward it:
     * within 48 px of left or right, under 80 px from the top, within 48 px of the bottom.
     * Horizontal steps are one tile width, vertical ones half. Nothing moves while a talk script
     * runs (mover.scriptUnit is set).
     */
    void followCursor() {
        int camX = cameraX;
        int camY = cameraY;
        if (mover.scriptUnit != null) {
            return;
        }
        int step = Camera.tilePixelW;
        int px = cursorScreenX;
        int half;
        if (px >= 48) {
            if (px > Canvas.width - 48) {
                if (cursorX > lastCursorX) {
                    camX += step;
                }
                if (cursorY > lastCursorY) {
                    half = step / 2;
                    camY += half;
                }
            } else {
                int py = cursorScreenY;
                if (py < 80) {
                    if (cursorX > lastCursorX) {
                        camX += step;
                    }
                    if (cursorY < lastCursorY) {
                        half = step / 2;
                        camY -= half;
                    }
                } else if (py > Canvas.height - 48) {
                    if (cursorX < lastCursorX) {
                        camX -= step;
                    }
                    if (cursorY > lastCursorY) {
                        half = step / 2;
                        camY += half;
                    }
                }
            }
        } else {
            if (cursorX < lastCursorX) {
                camX -= step;
            }
            if (cursorY < lastCursorY) {
                half = step / 2;
                camY -= half;
            }
        }
        Camera.computeViewport(camX, camY);
        cameraX = camX;
        cameraY = camY;
        int prevX = lastCursorX;
        int curX = cursorX;
        if (prevX != curX || lastCursorY != cursorY) {
            lastCursorX = curX;
            // The previous position advances only on change; isLoaded then tells whether a unit
            // stands on the new tile.
            if (Camera.getTileUnit(curX, lastCursorY = cursorY) > 0) {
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
                if (Camera.getTileData(col, row) == 0 && Camera.getStackHeight(col, row) != 0) {
                    mask[row][col] = -1;
                } else {
                    mask[row][col] = -127;
                }
            }
        }
    }

    /**
     * markX and markY hold the tile last given the 8 bit; it is cleared there before the
     * new tile is marked. Masking with 0xf7 also drops any mark bits above 0xff.
     */
    void moveCursorTo(int x, int y) {
        int oldX = markX;
        if (oldX != x || markY != y) {
            int cleared = Camera.getTileMarks(oldX, markY) & 0xf7;
            Camera.setTileMarks(markX, markY, cleared);
            markX = x;
            markY = y;
        }
        cursorX = x;
        cursorY = y;
        int attr = Camera.getTileMarks(x, y) & 0xf7;
        if ((cursorFlags & 1) == 0) {
            Camera.setTileMarks(x, y, attr);
        } else {
            Camera.setTileMarks(x, y, attr | 8);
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
        if (x >= 0 && y >= 0 && x < Camera.mapWidth && y < Camera.mapHeight && distanceGrid[y][x] > -127 && Camera.getStackHeight(x, y) > 0) {
            Camera.setTileMarks(x, y, Camera.getTileMarks(x, y) & 8);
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
                int layer = Camera.getTileUnit(col, row);
                if (distance <= limit) {
                    distances[row][col] = distance;
                    if (mark > 0 && (distance >= 0 && layer == 0 || distance == 0 && layer > 0)) {
                        Camera.setTileMarks(col, row, Camera.getTileMarks(col, row) & 8 | mark);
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
        int remaining = MathUtil.power(x - x1, 2) + MathUtil.power(y - y1, 2) - 1;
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
    void compareItems(int fromIndex, int toIndex, StatPreview delta) {
        ItemInfo from = new ItemInfo();
        ItemInfo to = new ItemInfo();
        delta.clear();
        if (!gameData.loadItem(fromIndex, from)) {
            return;
        }
        if (!gameData.loadItem(toIndex, to)) {
            return;
        }
        delta.speed = (short) (to.speed - from.speed);
        delta.moveRange = (short) (to.moveRange - from.moveRange);
        delta.attack = (short) (to.attack - from.attack);
        delta.defense = (short) (to.defense - from.defense);
        delta.magic = (short) (to.magic - from.magic);
        delta.magicDefense = (short) (to.magicDefense - from.magicDefense);
        delta.hit = (short) (to.hit - from.hit);
        delta.evasion = (short) (to.evasion - from.evasion);
    }

    /**
     * Clearing the sign bit keeps the result in 0 to |bound| - 1; a bound of 0 throws
     * ArithmeticException.
     */
    int randomInt(int bound) {
        return (random.nextInt() & 0x7fffffff) % bound;
    }



	/**
	 * Returns at once while paused, so nothing is drawn and play time does not advance. Otherwise
	 * play time advances by one tick per call, even when mapLoaded is false and the view is only
	 * cleared.
	 */
	public void drawFrame() {
        if (paused) return;
		if( mapLoaded ){
			// "break menu" jumps past the rest of this block, including the menuItemsShown reset below,
			// to the overlays keyed by scene.
			menu: {
			if( menuShown) {
				int state = menuState;
				if( state == 160 ){
					if( onTitle ){ 
						drawTitleMenu();
					} else {
						drawGameFrame();
					}
					BitmapHolder bm = sprites.loadImage(55);
					int sx = panelX;
					int sy = panelY;
					canvas.drawBitmap( bm, sx, sy );
					BitmapHolder arrow = sprites.loadImage(58);
					if( soundOn)  canvas.drawBitmap( arrow, sx+110, sy+105 );
					else canvas.drawBitmap( arrow, sx+193, sy+105 );
				} else if( state == 170 ){
					canvas.drawBitmap( sprites.loadImage(50), 0, 0 );
				} else if( state == 35 ){
					int sx = ( Canvas.width - 156 ) / 2;
					int sy = ( Canvas.height - 84 ) / 2;
					MessageWindow.drawDefaultFrame( sx,sy, 13,7, 0 );					
					canvas.drawText("ExampleGames\u9928\u9023\u7dda\u4e2d", (Canvas.width - canvas.stringWidth("ExampleGames\u9928\u9023\u7dda\u4e2d") )/ 2 , sy+24, canvas.rgb( 253, 250, 5), canvas.rgb( 253, 120, 1) );
					canvas.drawText("http://wap.games.example", (Canvas.width - canvas.stringWidth("http://wap.games.example") )/ 2 , sy+72-24, canvas.rgb( 253, 250, 5), canvas.rgb( 253, 120, 1) );
					// The same frame moves on to state 36, which waits out pendingDelay.
					pendingDelay = 10;
					menuState = 36;
					menuItemsShown = false;
				} else if( state == 36 ){
					// The view intent is started only once consumeDelay() returns false; the menu
					// then goes back to state 21 with startOption at 5.
					if( !consumeDelay() ) {					
						Uri uri =Uri.parse( "http://wap.games.example" ); 
				    	Intent intent =  new Intent ( Intent.ACTION_VIEW ,  uri); 
				    	NabisWar.instance.startActivity(intent); 
						menuState = 21;
						startOption = 5;
					}
					menuItemsShown = false;
				} else if( state == 31 ){
                	drawHud();
					menuItemsShown = false;
				} else if( state == 41 ){
					int sx = ( Canvas.width - 108 ) / 2;
					int sy = ( Canvas.height - 48 ) / 2;
					MessageWindow.drawFrame( sx,sy, 9, 4, 0, 21 );
					BitmapHolder bm = sprites.loadImage(31);
					canvas.drawRegion( bm, 0, 0, 24, 12, sx+13,sy+11 , 0);
					canvas.drawRegion( bm, 72, 0, 12, 12, sx+13+24,sy+11 , 0);  
					canvas.drawBitmap( sprites.loadImage(37), sx + 58,sy+28 );
					canvas.drawBitmap( sprites.loadImage(38), sx + 83,sy+28 );  
					drawArrow( endCounters[0] * 25 + (sx + 46), sy+28, 0, 0 );
					menuItemsShown = false;
				} else if( state == 45 ){
					drawSaveSlotScreen( true ); 
					menuItemsShown = false;					
				} else if( state == 48 ){
					drawSaveSlotScreen( false ); 					
				} else {
					if( state == 49 ){
						loadSaveSlot( 0, 1 );
						if( hasSave ){
							// Takes slot 0 before clearUnits() and the second loadSaveSlot() call,
							// so the stage, progress and play time copied below come from this
							// read.
							Buffer save = saveSlots[0];
							clearUnits();
							loadSaveSlot( 0, 0 );
							releaseResources( 1 );
							restored = false;
							mapLoaded = false;
							menuShown = false;
							transition.mode = 11;
							stage = save.left;
							inventory.right = save.right;
							// Only the first four play time entries are carried over.
							for( int t = 0; t < 4; t++ ){
								inventory.flags[t] = save.flags[t];
							}
							loadLevel( stage, 1 );
							// fill the AI region of the map with its tile value
							int left = mover.regionLeft;
							int top = mover.regionTop;
							int right = mover.regionRight;
							int bottom = mover.regionBottom;
							int value = mover.regionTerrain;
							// Both bounds are inclusive, so left == right still fills one column.
							for( int ty = top; ty <= bottom; ty++ ){
								for( int tx = left; tx <= right; tx++ ){
									Camera.setTileData( tx, ty, value );
								}
							}
							// Stops this branch from running again once the load is done.
							scene = 35;
							mover.finish();
						}
					} else if( state == 50 ){
						int cells = confirmState;
						// Window side in pixels is 12 per cell. The text area is 24 pixels
						// narrower.
						int side = 12 * cells;
						int  sx = ( Canvas.width - side ) >> 1; 
						int  sy = ( Canvas.height - side ) >> 1;
						MessageWindow.drawFrame( sx, sy, cells, cells ,0 ,21);
						side -= 24;
						if( confirmState == 19 ) {
							// Here charsPerLine holds lines per page and frameIndex the page
							// shown, so the first line drawn is lines * page.
							int lines = charsPerLine;
							int page = frameIndex;
							int tx = sx + 12;
							sy += 14;
							canvas.drawText(labels[ page ], tx, sy, canvas.rgb( 245, 98, 138),canvas.rgb( 92,  0, 43) );
							int color = canvas.rgb( 119, 0, 0);
							Canvas.textStyle = 3;Canvas.outlineColor= color;
							int lineHeight = Canvas.fontHeight;
							canvas.drawScrollText(mapName, lineHeight-1, 0, side, lines * page, charsPerLine, tx, sy + 3 + lineHeight, canvas.rgb( 248, 174,0 ), 0);
						} else {
							if( confirmState == 1 ){
								String text = mapName = messageWindow.loadMessage(5);
								// Lines per page: with screenHeight 320 and lineHeight 16, (320 -
								// 48) / 16 - 1 = 16.
								charsPerLine = ( screenHeight - 48 ) / Canvas.fontHeight - 1;
								int lineCount = canvas.countLines(text,144);
								// Page count is rounded up: 40 lines at 16 per page gives 2 pages
								// plus 8 lines, so 3 pages.
								difficulty = lineCount / charsPerLine;
								if( lineCount % charsPerLine > 0 )
									difficulty++ ;
								labels = new String[ difficulty ];
								for ( int page = 0; page < difficulty; page++) {
									labels[page] = "\u64cd\u4f5c\u8aaa\u660e <"+( page + 1 )+"/"+ difficulty +">";
								}
							}
							// The window grows 4 cells a frame from 1 (1, 5, 9, 13, 17) and stops
							// at 19, where the text is drawn. The page setup above runs only on
							// the first frame, at 1.
							if( ( confirmState += 4 ) > 19  )
								confirmState = 19;
						}
					} else if( state >= 60 && state <= 62 ){
						canvas.fillRect(  0, 0,Canvas.width,Canvas.height, canvas.rgb( 143, 47, 47 ) );
						BitmapHolder bm = sprites.loadImage(26);
						// One more tile than fits whole, so a partial tile covers the right edge.
						int columns = (Canvas.width / 40) + 1;							
						for( int i = 0; i < columns; i++ ){
							canvas.drawRegion( bm, 0, 0, 40, 40, (i*40), 24, 0 );						
							canvas.drawRegion( bm, 0, 40,40,40,(i*40), Canvas.height - 40 - 24, 0 );
						}
						int step = introNext;
						if( step == 2 || step == 20 ) {
							int textWidth = Canvas.width - 20;
							if( message != null )
								introRemaining = canvas.drawScrollText( message, Canvas.fontHeight, 0, textWidth, 0, introLines, (Canvas.width-textWidth)/2, introScroll+Canvas.height, 0xFFFFFF, 1 );
						}
						// The black bars are drawn after the scrolling text so it is hidden under
						// the top and bottom 24 pixels.
						canvas.fillRect(  0, 0,Canvas.width,24, 0);
						canvas.fillRect(  0, Canvas.height-24,Canvas.width,24, 0);
		                transition.paint();
					} else if( state >= 80 && state < 90 ){
						if( state < 85 ) transition.paint();
						else canvas.fillRect( 0, 0, viewWidth, viewHeight, 0 );
					} else if( state >= 20 ){
						if( onTitle ) {
							drawTitleMenu();
							int current = menuState;
							// State 21 moves to 23 on the next frame. State 23 grows boxSize by 4
							// and acts on startOption.
							if( current != 21 ){
								if( current == 23 ){
									boxSize += 4;
									int option = startOption;
									if( option == 0){				
										menuState = 80;
									} else if( option == 1){				
										menuState = 50;
									} else if( option == 4){		
										openSaveScreen( 1, false, scene );			
										startSession( 8 ,false);
										scene = 300; 
										break menu;
									} else if( option == 5){
										break menu;
									}
								}
							} else {
								menuState = 23;
							}
						} else {
							// menuItemCount must stay at most 7, the length of altRows, since both tables
							// are indexed by item number.
							int rows[] = { 0, 1, 2, 3, 5, 6, 7, 7 };					
							int altRows[] = { 0, 2, 8, 4, 6, 7, 7 };					
							int next = boxSize + 2;
							// The box grows 2 cells a frame up to 13. The items appear only once
							// it is full size and menuItemsShown is set.
							if( next >= 13 ){ 
								boxSize = 13;
								menuItemsShown = true;						
							} else if( next < 13 )
								boxSize = next; 
							int size = boxSize;
							int side = (size * 12);
							int sx = ( Canvas.width - side ) >> 1;
							int sy = ( Canvas.height - side ) >> 1;
							int offset = (screenWidth - 156) / 12;
							int tx = sx + 54;
							// Centres menuItemCount rows of 19 pixels in a 156 pixel box. With menuItemCount
							// 5, (156 - 95) >> 1 = 30.
							int dy = sy + (( 156 - menuItemCount * 19 ) >> 1);
							int dx = dy - 3 + 5;
							MessageWindow.drawFrame( sx, sy, size, size , 0, 21);

							BitmapHolder bm = sprites.loadImage(35);
							if( menuItemsShown ) {
								for ( int i = 0; i < menuItemCount; i++, dy+= 19 )
								{
									// Item 3 shows row 4 or 7 depending on soundOn. The other
									// items take their row from altRows while bit 1 of options is
									// set, and from rows otherwise. Rows are 12 pixels tall in
									// image 35.
									int row = i == 3 ? soundOn ? 4 : 7 : ( options & 2)!= 0?altRows[i]:rows[i];
									canvas.drawRegion( bm, 0, 12*row ,47,12,tx,dy  , 0);
								} 
								tx -= 16;
								drawArrow( tx, menuSelection * 19 + dx - 2, 10, 0 ); 
							}
						}
					} else if( state == 10 ){
						int step = confirmState;
						if( step == 0 ){
							canvas.fillRect( 0, 0, screenWidth, screenHeight, 0 );
							if( GameData.gameParams[ 9 ] == 1 )
								confirmState++;
							else
								confirmState = 2;
						} else if( step == 1 ){
							drawTitleMenu();
							if( transition.update() )
								confirmState++;
						} else if( step == 2 ){
							menuState = 20;
							confirmState = 1;
						}
						transition.paint();
					}
					menuItemsShown = false;
				}
			} else {
				switch( scene ){ 
					case 5:
						if(  introStep >= 10 ) {
							drawGameFrame();
							messageWindow.draw();
							transition.paint();
						}else if( introStep != 0 ){
							canvas.fillRect( 0, 0, Canvas.width, Canvas.height, 0xFFFFFF);
							// logo fade: fade in, hold, fade out, hold
							switch( FadeState.state ){
								case 0:
									FadeState.state = 10;
									FadeState.alpha = 255;
									break;
								case 10:
									if( (FadeState.alpha -=30) <= 0 ){
										FadeState.alpha = 0;
										FadeState.state = 20;
										FadeState.timer = 30;
									}
									break;
								case 20:
									if( --FadeState.timer <= 0 )
										FadeState.state = 30;
									break;
								case 30:
									if( (FadeState.alpha +=30) >= 255 ){
										FadeState.alpha = 255;
										FadeState.state = 35;
										FadeState.timer = 30;
										FadeState.flags |= 1;
									}
									break;
								case 35:
									if( --FadeState.timer <= 0 )
										FadeState.state = 100;
									break;
							}
							BitmapHolder bm = sprites.loadImage(1);
							canvas.drawBitmap( bm, (Canvas.width-bm.getWidth())/2, (Canvas.height-bm.getHeight())/2 );
							canvas.setAlpha( FadeState.alpha );
							canvas.drawBitmap( sprites.loadImage(228), 0,0 );
							canvas.setAlpha( 255 );
		
							int flags = FadeState.flags;
							if( (flags & 2 ) == 0 ){
								int sequence[] = FadeState.sequence;
								int step = FadeState.step;
								// Step advances only across zero entries, and bit 2 is set once it
								// passes the last one. A nonzero entry counts holdTimer down and
								// sends step back to 0 when it reaches 0.
								if( sequence[step] == 0 ){
									int nextStep = FadeState.step = step + 1;
									FadeState.holdTimer = 30;
									if( nextStep == sequence.length ) {
										FadeState.flags = flags | 2;
										FadeState.step = 0;
									}
								} else {
									if( FadeState.holdTimer > 0 ) 
										FadeState.holdTimer--;									
									if( FadeState.holdTimer == 0 )
										FadeState.step = 0;
								}
							}					
							// Bit 4 makes sound 22 play only once after bit 2 is set.
							if( (FadeState.flags & 2 ) != 0 && (FadeState.flags & 4 ) == 0 ){
								soundPlayer.playEffect( 22 );
								FadeState.flags |= 4;
							}
						}
						break;
					case 300:
						drawScreenState();
						break; 
					case 400:
						messageWindow.draw();
						break; 
					case 1000:
						if (menuStep < 80) drawGameFrame();
						else transition.paint();
						break;
					case 100:
						drawShop();
						break;  
					case 110:
						drawEquipScreen();
						break;  
					case 90:
						updateScene();
						break; 
					case 700:
						// A value of 100 hides this dialog. The text depends on whether the value
						// is 20.
						if(  lastDigitX != 100 ){
							MessageWindow.drawFrame( ( Canvas.width - 228 ) / 2, ( Canvas.height - 156 ) / 2, 19, 13,0 ,21);
							String s = lastDigitX == 20 ? "\u6b63\u5728\u9023\u7dda..." : "\u662f\u5426\u8cfc\u8cb7\u5b8c\u6574\u7248 ?";
							canvas.drawText( s, (Canvas.width - canvas.stringWidth(s) ) / 2 , 112, canvas.rgb(255, 255, 255), canvas.rgb(0, 0, 0) );	
							// A button is drawn 1.2 times larger while its key (7 or 8) is
							// touched.
							if( engine.isFlagged(7))
								canvas.drawScaled( sprites.loadImage(37), 156, 182, 1.2f, 1.2f );
							else
								canvas.drawBitmap( sprites.loadImage(37), 156, 182 );
							if( engine.isFlagged(8))
								canvas.drawScaled( sprites.loadImage(38), 306, 182, 1.2f, 1.2f );
							else
								canvas.drawBitmap( sprites.loadImage(38), 306, 182 );
						}					
						break;
					case 800: {
						int sx = ( Canvas.width - 120 ) / 2;
						int sy = ( Canvas.height - 60 ) / 2;
						MessageWindow.drawFrame( sx,sy, 10, 5,0 ,21);	
						String s = "\u8a66\u73a9\u7d50\u675f.";
						canvas.drawText( s, (Canvas.width-canvas.stringWidth(s))/2, sy+16, canvas.rgb(255, 255, 255), canvas.rgb(0, 0, 0) );
						break;
					}
					default:
						if( scene >= 18 ){
							drawGameFrame();
							messageWindow.draw();
							transition.paint();
						}
						break;
			    }
			}
			}
			// Drawn after either branch above, and also reached by "break menu".
			int mode = scene;
			if( mode == 18 ){ 
				if (loadStep < 5) {
                    // Below loadStep 5 the view is cleared only for stages whose column 1 is
                    // positive.
                    if (GameData.stages[ stage ][ 1 ] > 0)
                        canvas.fillRect(0, 0, viewWidth, viewHeight, 0);
                } else 	transition.paint();	
      		} else if (mode == 200) {				
				if( eventStep == 10 ){
                    int sx = Canvas.width - 144 >> 1; 
                    int sy = Canvas.height - 168 >> 1;
                    MessageWindow.drawFrame( sx,sy, 12, 12,0 ,21);
					BitmapHolder bm = sprites.loadImage(27);  
					if( bm != null ) {
						canvas.drawBitmap( bm, (( 144 - bm.getWidth() ) >> 1) + sx - 23, sy+22 );
						canvas.drawBitmap( bm, (( 144 - bm.getWidth() ) >> 1) + sx - 23, sy+50 );
						canvas.drawBitmap( bm, (( 144 - bm.getWidth() ) >> 1) + sx, sy+76 );
					}
					int top = sy - 4;
					sprites.drawSprite( 3, 5, sx+50, top, 0 );
					sprites.drawSprite( 3, 8, sx+15, sy+16, 0 );
                    drawScore( sx + 100, sy + 25, rewardShare, 1,0);
                    sprites.drawSprite( 3, 7, sx+18, sy+44, 0 );
                    // Reward row is chosen by column 6 of the stage. Column 1 is drawn as a score,
                    // columns 2 to 4 are item ids and columns 5 to 7 their counts.
                    drawScore( sx + 96, sy + 53, GameData.stageRewards[ GameData.stages[previousStageId][6] ][1], 1,0);
                    sprites.drawSprite( 3, 4, sx+120, sy+53, 0 );                	
                    sprites.drawSprite( 3, 6, sx+42, sy+70, 0 );    
                    ItemInfo item = new ItemInfo();
                    for ( int k = 0; k < 3; k++) {
						// An item id of 0 leaves that reward line empty.
						if( GameData.stageRewards[ GameData.stages[previousStageId][6] ][ k+2 ] > 0 ){
							gameData.loadItem( GameData.stageRewards[ GameData.stages[previousStageId][6] ][ k+2 ], item); 								
							sprites.drawSprite( item.iconSprite, item.iconFrame, sx+42, top+98 + (k*13), 0 ); 
							drawScore( sx + 116, sy + 100+(k*13), GameData.stageRewards[ GameData.stages[previousStageId][6] ][ k+5 ], 1,0);
						}
					}  
				}
				transition.paint();
			} else if (mode == 7777 ) {
				int sx = Canvas.width - 288 >> 1;
				int sy = Canvas.height - 144 >> 1;
				MessageWindow.drawFrame( sx,sy, 24, 12,0 ,21);	
				String s = "\u8cfc\u8cb7\u5b8c\u6574\u7248?";
				canvas.drawText( s, sx + (( 288 - canvas.stringWidth(s)) >> 1),sy+24 ,0xFFFFFF, canvas.rgb(20,0,200) );
			} else if (mode == 9999 ) {
			    canvas.fillRect( 0, 0, Canvas.width, Canvas.height, 0);
                if (gameOverStep == 0) {
                	// scrolling credits text, faster while a scroll key is held
                    Canvas.textStyle = 6;
                    Canvas.outlineColor = colorSecondary;
                    int textWidth = Canvas.width - 20;
                    int lines = canvas.countLines(GameData.creditsText, textWidth);
                    // Text starts one screen height below the top and scrolls up as creditsScroll falls.
                    // The line count returned is kept in endCounters[0].
                    endCounters[0] = canvas.drawScrollText(GameData.creditsText, Canvas.fontHeight, 0, textWidth, 0, lines, (Canvas.width - textWidth) / 2, creditsScroll + Canvas.height, colorAccent, 1);
                    // Scrolls 1 pixel a frame, or 9 while key 12 or 23 is held.
                    if  (!engine.isFlagged(12) && !engine.isFlagged(23) ){
                        creditsScroll--;
                    }else{
                        creditsScroll -= 9;
                    }
                } else if (gameOverStep == 10) {
                    BitmapHolder bm = sprites.loadImage(13);
                    canvas.drawBitmap(bm, (Canvas.width - bm.getWidth()) / 2, (Canvas.height - bm.getHeight()) / 2);
                }
			}
		}  
		else canvas.fillRect(0, 0, viewWidth, viewHeight, 0);
		if( GameData.gameParams[ 8 ] == 1 ){
            long elapsed = System.currentTimeMillis() - 0L; 
            drawNumber( 40, 10, (int)( 1000L / (elapsed < 41L ? 41L : elapsed )), 1 );
        }  
		// Filled on first use. effectQueues must be at least as long as engine.spriteCount, since the
		// entries are indexed by actor.
		if( effectQueues[ 0 ] == null )
			for (int i = 0; i < effectQueues.length; i++) 
				effectQueues[ i ] = new Actor();

		for ( int i = 0; i < engine.spriteCount; i++ ) {
		
			app.draw.Actor sprite = engine.sprites[i];		
			int flags = sprite.flags;
			// Only actors with the top flag bit set are drawn, and sprite id 0 is skipped.
			if( (0x80000000 & flags) == 0 ) continue;
			int index = sprite.image;
   
			if( index == 0 ) continue;			
			Actor actor = effectQueues[ i ];
			// This flag draws two layers, frame and frame + 10. Each layer adds frameOffset while
			// any of keys 19 to 22 is active.
			if( (flags & 0x01000000) != 0 ) {
				actor.id = index;
				actor.pose = sprite.frame;
				
				if( engine.isDown(KeyEvent.KEYCODE_DPAD_UP) || engine.isDown(KeyEvent.KEYCODE_DPAD_DOWN) || engine.isDown(KeyEvent.KEYCODE_DPAD_LEFT) || engine.isDown(KeyEvent.KEYCODE_DPAD_RIGHT)){
					actor.pose = sprite.frame + sprite.frameOffset;
				}
				scriptRunner.run( actor, null );
				drawActor( actor, sprite.x, sprite.y, 0,0 );
				actor.id = sprite.image;				
				actor.pose = sprite.frame + 10;
				
				if( engine.isDown(KeyEvent.KEYCODE_DPAD_UP) || engine.isDown(KeyEvent.KEYCODE_DPAD_DOWN) || engine.isDown(KeyEvent.KEYCODE_DPAD_LEFT) || engine.isDown(KeyEvent.KEYCODE_DPAD_RIGHT)){
					actor.pose = sprite.frame + 10 + sprite.frameOffset;
				}
				scriptRunner.run( actor, null );
				drawActor( actor, sprite.x, sprite.y, 0,0 );
			} else {
				actor.id = index;									
				actor.pose = sprite.frame; 
				// The next frame is shown while the actor's own key is active.
				if( engine.isDown( sprite.id )) {
					actor.pose++;
				}
				scriptRunner.run( actor, null );
				drawActor( actor, sprite.x, sprite.y, 0,0 );
			}
			
		}   		
 
		// play time: ticks, seconds, minutes, hours
		byte time[] = inventory.flags;
    	// Index 3 wraps after 24, so 25 calls make one second. Seconds and minutes wrap at 59, and
    	// hours stop at 99, which keeps every entry within a byte.
    	time[3]++; 
    	if ( time[3] > 24 ){
    		time[3] = 0;
    		time[0]++;
    	}
    	if ( time[0] > 59 ){
    		time[0] = 0;
    		time[1]++;
    	}
    	if ( time[1] > 59 ){
    		time[1] = 0;
    		time[2]++;
    	}
    	if ( time[2] > 99 ){			
    		time[2] = 99;
    	}     
    }


    void saveUnitRecords() {
        for (int i = 0; i < this.unitCount; ++i) {
            // Only units with flag bit 1 and an id of at most 10 are copied. The id indexes
            // unitRecords, which has 20 entries.
            if ((this.units[i].flags & 1) != 0 && this.units[i].id <= 10) {
                TrackState unit = this.units[i];
                if (unit != null) {
                    TrackState particle = unitRecords[unit.id];
                    particle.maxHp = unit.maxHp;
                    particle.maxEnergy = unit.maxEnergy;
                    particle.moveType = unit.moveType;
                    particle.armorType = unit.armorType;
                    particle.moveRange = unit.moveRange;
                    particle.attack = unit.attack;
                    particle.defense = unit.defense;
                    particle.magic = unit.magic;
                    particle.magicDefense = unit.magicDefense;
                    particle.hit = unit.hit;
                    particle.evasion = unit.evasion;
                    particle.speed = unit.speed;
                    particle.level = unit.level;
                    particle.exp = unit.exp;
                    particle.weaponItem = unit.weaponItem;
                    particle.armorItem = unit.armorItem;
                    particle.item1 = unit.item1;
                    particle.item2 = unit.item2;
                }
            }
        }

    }

    void fillMoveCostFromUnit(TrackState unit, int slot, int[][] grid, int[] result) {
        // The position comes from the unit in the given slot, not from the unit passed in.
        this.findNearestTarget(unit, units[slot].tileX, units[slot].tileY, grid, result);
    }

    void drawScreenState() {
        // States 20 to 79 are dialogs: 50 to 59 saving, 60 an empty-save notice, 20 to 29 a
        // confirm box, and 30 the slot list. Other values in that range draw nothing. Outside it,
        // a message box shows only while dirty is false.
        int state = this.saveStep;
        if (state >= 20 && state < 80) {
            if (state >= 50 && state < 60) {
                int x = Canvas.width - 144 >> 1;
                int y = Canvas.height - 36 >> 1;
                MessageWindow.drawFrame(x, y, 12, 3, 0, 21);
                int textX = Canvas.width - canvas.stringWidth("\u8cc7\u6599\u5132\u5b58\u4e2d...") >> 1;
                canvas.drawText("\u8cc7\u6599\u5132\u5b58\u4e2d...",
                    textX,
                    y + (36 - Canvas.fontHeight >> 1),
                    0xFFFFFF,
                    canvas.rgb(0xFF, 0, 0));
                return;
            }
            if (state == 60) {
                int x = Canvas.width - 144 >> 1;
                int y = Canvas.height - 36 >> 1;
                MessageWindow.drawFrame(x, y, 12, 3, 0, 21);
                int textX = Canvas.width - canvas.stringWidth("\u6c92\u6709\u5b58\u6a94\u8cc7\u6599...") >> 1;
                canvas.drawText("\u6c92\u6709\u5b58\u6a94\u8cc7\u6599...",
                    textX,
                    y + (36 - Canvas.fontHeight >> 1),
                    0xFFFFFF,
                    canvas.rgb(0xFF, 0, 0));
                return;
            }
            if (state >= 20 && state < 30) {
                int width = Canvas.width;
                int frame = this.fadeCounter;
                int y = Canvas.height - 72 >> 1;
                // Each step of fadeCounter narrows the box by one 12 pixel tile. At frame 2 it
                // is 120 pixels wide and 10 tiles. Its contents appear only once the frame reaches
                // 0.
                MessageWindow.drawFrame(width - (144 - frame * 12) >> 1, y, 12 - frame, 6, 0, 21);
                if (this.fadeCounter > 0) {
                    return;
                }

                if (saveMode) {
                    sprites.drawSprite(13, 14, Canvas.width / 2, y + 16, 0);
                } else {
                    sprites.drawSprite(13, 13, Canvas.width / 2, y + 16, 0);
                }

                int x = Canvas.width - 60 >> 1;
                y += 40;
                BitmapHolder first = sprites.loadImage(37);
                canvas.drawBitmap(first, x, y);
                BitmapHolder second = sprites.loadImage(38);
                canvas.drawBitmap(second, x + 48, y);
                // confirmChoice selects which of the two buttons the arrow points at.
                drawArrow(this.confirmChoice * 46 + (x - 16), y + 1, 12, 0);
            } else if (state == 30) {
                canvas.fillRect(0, 0, Canvas.width, Canvas.height, canvas.rgb(143, 47, 47));
                BitmapHolder border = sprites.loadImage(26);
                // One extra column covers the partial tile at the right edge.
                int columns = Canvas.width / 40 + 1;

                for (int column = 0; column < columns; ++column) {
                    int borderX = column * 40;
                    canvas.drawRegion(border, 0, 0, 40, 40, borderX, 16, 0);
                    canvas.drawRegion(border, 0, 40, 40, 40, borderX, Canvas.height - 40 - 16, 0);
                }

                // The black bars are drawn after the border so they cover its overhang at the top
                // and bottom.
                canvas.fillRect(0, 0, Canvas.width, 16, 0);
                canvas.fillRect(0, Canvas.height - 16, Canvas.width, 16, 0);
                if (saveMode) {
                    sprites.drawSprite(13, 8, 8, 1, 0);
                } else {
                    sprites.drawSprite(13, 9, 8, 1, 0);
                }

                // three save slots are visible at a time, starting at slotScroll
                for (int slot = this.slotScroll; slot < this.slotScroll + 3; ++slot) {
                    Buffer save = this.saveSlots[slot];
                    // slideOffsets and slideStates are indexed by the visible row 0 to 2, not by slot.
                    // They hold per-row offsets.
                    int x = this.slideOffsets[slot - this.slotScroll] + (Canvas.width - 156 >> 1) + 4;
                    int y = (slot - this.slotScroll) * 52
                        + (this.slideStates[slot - this.slotScroll] + (Canvas.height - 156 >> 1));
                    if (this.slotIndex == slot) {
                        x -= 4;
                    }

                    MessageWindow.drawFrame(x, y, 13, 4, 0, 22);
                    BitmapHolder slotIcon = sprites.loadImage(11);
                    canvas.drawBitmap(slotIcon, x + 10, y + 12);
                    if (this.slotIndex == slot) {
                        drawArrow(x - 8, y + 16, 0, 0);
                    }

                    drawScore(x, y, slot + 1, 6, 0);
                    if (this.slotUsed[slot] == 0) {
                        sprites.drawSprite(13, 10, x + 58, y + 20, 0);
                    } else {
                        BitmapHolder stageIcon = sprites.loadImage(12);
                        canvas.drawBitmap(stageIcon, x + 38, y + 15);

                        drawScore(x + 78, y + 18, GameData.stages[save.left][1], 0, 2);
                        sprites.drawSprite(13, 4, x + 80, y + 15, 0);
                        BitmapHolder digits = sprites.loadImage(110);
                        // single digit values get a leading zero
                        if (save.flags[2] < 10) {
                            canvas.drawRegion(digits, 0, 0, 7, 8, x + 118 - 14, y + 18, 0);
                        }

                        if (save.flags[1] < 10) {
                            canvas.drawRegion(digits, 0, 0, 7, 8, x + 138 - 14, y + 18, 0);
                        }

                        drawScore(x + 118, y + 18, save.flags[2], 0, 2);
                        drawScore(x + 138, y + 18, save.flags[1], 0, 2);
                        BitmapHolder separator = sprites.loadImage(110);
                        canvas.drawRegion(separator, 98, 0, 7, 8, x + 118, y + 18, 0);
                        BitmapHolder scoreIcon = sprites.loadImage(99);
                        canvas.drawBitmap(scoreIcon, x + 130, y + 32);
                        drawScore(x + 128, y + 32, save.right, 1, 2);
                    }
                }

                // Only one arrow is drawn. The up arrow wins whenever slotScroll is above 0, and
                // the down arrow shows only at 0.
                if (this.slotScroll > 0) {
                    drawDirectionArrow(Canvas.width - 21 >> 1, 4, 0);
                    return;
                }
                if (this.slotScroll < 3) {
                    drawDirectionArrow(Canvas.width - 21 >> 1, Canvas.height - 16, 1);
                }
            }
            return;
        }

        if (!this.saveMode) {
            int x = Canvas.width - 144 >> 1;
            int y = Canvas.height - 36 >> 1;
            MessageWindow.drawFrame(x, y, 12, 3, 0, 21);
            int textX = Canvas.width - canvas.stringWidth("\u8cc7\u6599\u8b80\u53d6\u4e2d...") >> 1;
            canvas.drawText("\u8cc7\u6599\u8b80\u53d6\u4e2d...",
                textX,
                y + (36 - Canvas.fontHeight >> 1),
                0xFFFFFF,
                canvas.rgb(0xFF, 0, 0));
        }
    }

    // Scans away from the nearer map edge for an empty, unoccupied tile.
    void findNearestFreeTile(int x, int y, int[] result) {
        int width = Camera.mapWidth;
        int height = Camera.mapHeight;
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
            if (Camera.getTileData(column, y) == 0) {
                if (Camera.getTileUnit(column, y) <= 0) {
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

    void spawnEffect(int image, int sequence, int posX, int posY, int layer, int paletteGroup) {
        this.spawnEntity(image, sequence, 0, posX, posY, (byte) layer);
        this.effects[this.projectileCount].offsetY = paletteGroup;
        this.effects[this.projectileCount].left |= 0x3000;
        // The tile stores the index plus one, so a stored zero never names effect 0. layer 0 selects
        // the lower effect layer, and any other value the upper one.
        if (layer == 0) {
            Camera.setTileLowerEffect(posX, posY, this.projectileCount + 1);
        } else {
            Camera.setTileUpperEffect(posX, posY, this.projectileCount + 1);
        }

    }

    /**
     * Each cell ends up holding the move points left on arrival. The start gets 990, and a
     * neighbour gets its source value minus that neighbour's costGrid entry; for example 990, then
     * 987 after a cost of 3, then 985 after a cost of 2. Cells at -127 or lower never change and
     * never spread. A step is only taken between tiles whose getStackHeight values differ by at most
     * 2.
     */
    public void propagateMoveCosts(int[][] grid, int x, int y) {
        int width = Camera.mapWidth;
        int height = Camera.mapHeight;
        grid[y][x] = 990;

        // two forward and backward sweeps spread the remaining move points over the map
        for (int pass = 0; pass < 2; ++pass) {
            for (int row = 0; row < height; ++row) {
                for (int col = 0; col < width; ++col) {
                    int value = grid[row][col];
                    if (value > -127) {
                        int right = col + 1;
                        if (right < width
                            && Math.abs(Camera.getStackHeight(right, row) - Camera.getStackHeight(col, row)) <= 2) {
                            int cost = value - costGrid[row][right];
                            if (grid[row][right] < cost && grid[row][right] > -127) {
                                grid[row][right] = cost;
                            }
                        }

                        int down = row + 1;
                        if (down < height
                            && Math.abs(Camera.getStackHeight(col, down) - Camera.getStackHeight(col, row)) <= 2) {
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
                            && Math.abs(Camera.getStackHeight(left, row) - Camera.getStackHeight(col, row)) <= 2) {
                            int cost = value - costGrid[row][left];
                            if (grid[row][left] < cost && grid[row][left] > -127) {
                                grid[row][left] = cost;
                            }
                        }

                        int up = row - 1;
                        if (up >= 0
                            && Math.abs(Camera.getStackHeight(col, up) - Camera.getStackHeight(col, row)) <= 2) {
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

    void launchProjectile(TrackState unit, int frameId, int animIndex, int fromX, int fromY, int originMode, int stepScale, int paletteGroup) {
        Projectile projectile = new Projectile();
        Actor actor = new Actor();
        projectile.sprite = actor;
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
            startX = Canvas.width;
            int gap = startX - fromX;
            if (gap <= fromY) {
                startY = fromY - gap;
            } else {
                startX = fromX + fromY;
                startY = 0;
            }
        } else if (originMode == 2) {
            startX = unit.screenX;
            startY = unit.screenY;
        } else {
            startX = 0;
            startY = 0;
        }

        int[] step = new int[2];
        actor.id = frameId;
        actor.pose = animIndex;
        scriptRunner.runDefault(actor);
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
        projectile.offsetY = paletteGroup;
        this.addEffect(projectile, -1);
    }

    boolean findAttackTarget(TrackState unit, ItemInfo record, int goalX, int goalY, int[] result) {
        // If a target is already in reach from the current tile, result is the unit's own position
        // and the method returns true. When it returns false, result is left untouched.
        int side = (record.flags & 0x1000) != 0 ? 0 : 1;
        this.clearMarks(true);
        this.fillArea(unit.tileX, unit.tileY, record.range, record.minRange, record.rangeShape, 80, unit.direction, 0, side);
        int visible = this.collectVisibleSprites(turnCount & 1);
        if (visible <= 0) {
            int[][] grid = new int[Camera.mapHeight][Camera.mapWidth];
            this.buildWalkMask(grid);
            this.markBlockedCells(unit, grid);
            this.propagateMoveCosts(grid, unit.tileX, unit.tileY);
            this.markReachable(grid, costMap, unit.moveRange, 1);
            this.restoreMap();
            int pathSide = (record.flags & 0x1000) != 0 ? 0 : 1;
            this.buildPath(unit, unit.tileX, unit.tileY, goalX, goalY);
            int x = unit.tileX;
            int y = unit.tileY;
            int step = 0;

            // walk the planned path and stop at the first free tile from which a target is in reach
            while (true) {
                // history holds pairs. A negative first entry ends the path, and the low two bits
                // of the second entry index dirDx and dirDy (0 up, 1 right, 2 left, 3 down).
                int[] history = unit.moveSteps;
                if (history[step] < 0) {
                    break;
                }

                int dir = history[step + 1] & 3;
                x += this.dirDx[dir];
                y += this.dirDy[dir];
                // Only tiles with no layer value above zero are tried as stopping points. Occupied
                // tiles on the path are passed through.
                if (Camera.getTileUnit(x, y) <= 0) {
                    this.clearMarks(true);
                    this.fillArea(x, y, record.range, record.minRange, record.rangeShape, 80, unit.direction, 0, pathSide);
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

        result[0] = unit.tileX;
        result[1] = unit.tileY;
        return true;
    }

    /**
     * Depth-first search, where success is signalled through pathFound. Only the call that
     * completes the path returns pathLength, and every caller up the chain still returns 0. With
     * fromX negative the call is the root, and its own cell is not added to the path.
     */
    int findPathToTarget(int x, int y, int fromX, int fromY) {
        if (this.pathFound) {
            return 0;
        } else if (y >= 0 && y < Camera.mapHeight && x >= 0 && x < Camera.mapWidth && this.tileFlags[y][x] >= 0) {
            if (fromX >= 0) {
                if (this.tileFlags[y][x] < 0) {
                    return 0;
                }

                // A step may never go to a cell whose flag is lower than the cell it came from.
                if (this.tileFlags[y][x] < this.tileFlags[fromY][fromX]) {
                    return 0;
                }

                if (Math.abs(Camera.getStackHeight(x, y) - Camera.getStackHeight(fromX, fromY)) > 2) {
                    return 0;
                }

                this.pathX[this.pathLength] = x;
                this.pathY[this.pathLength++] = y;
                // The path is complete once it holds pathCost cells, so pathCost must not exceed
                // the 50 slots of pathX and pathY. It only counts as found if it ends on
                // (targetX, targetY); any other end cell is flipped negative and dropped.
                if (this.pathLength == this.pathCost) {
                    if (x == this.targetX && y == this.targetY) {
                        this.pathFound = true;
                        return this.pathLength;
                    }

                    this.tileFlags[y][x] = -this.tileFlags[y][x];
                    --this.pathLength;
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
            if (!this.pathFound) {
                --this.pathLength;
            }

            return 0;
        } else {
            return 0;
        }
    }

    void spawnAttachedEffect(TrackState unit, int image, int sequence, int posX, int posY, int kind, int lifetime, int paletteGroup) {
        this.spawnEntity(image, sequence, 2, posX, posY, (byte) kind);
        this.effects[this.projectileCount].offsetY = paletteGroup;
        this.effects[this.projectileCount].left |= 0x6000;
        this.effects[this.projectileCount].tileZ = (short) lifetime;
        this.effects[this.projectileCount].bottom = this.effects[this.projectileCount].tileZ;
        this.effects[this.projectileCount].flagBits = 1;
        // The unit keeps the effect index so the effect can be found from the unit later.
        unit.effectSlot = this.projectileCount;
    }

    void clearProjectiles() {
        // 63 is the last index of the 64-entry effects array. The sprite is detached before the
        // entry is dropped.
        for (int i = 63; i >= 0; --i) {
            if (this.effects[i] != null) {
                this.effects[i].sprite = null;
            }

            this.effects[i] = null;
        }

        this.projectileCount = 0;
    }

    public void setGameState(int state) {
        int previous = this.gameState;
        this.gameState = state;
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
            engine.clearTouches();
            return;
        }
        if (state == 0) {
            System.out.println("pause all");
            soundPlayer.pause();
        }
    }

    void spawnEffectAt(int image, int sequence, int posX, int posY, int faceUnit, int slot, int paletteGroup) {
        Projectile effect = new Projectile();
        Actor actor = new Actor();
        effect.sprite = actor;
        actor.id = image;
        actor.pose = sequence;
        if (faceUnit == 1) {
            actor.pose = sequence + selectedUnit.direction;
        }

        scriptRunner.runDefault(actor);
        effect.hitX = posX;
        effect.hitY = posY;
        effect.kind = 0;
        effect.bottom = 0;
        effect.flagBits = 0;
        effect.left = 8193;
        effect.offsetX = 99;
        effect.offsetY = paletteGroup;
        this.addEffect(effect, slot);
    }

    void releaseResources(int gcHint) {
        // A hint of 1 also resets the map renderer, in addition to the image caches.
        if (gcHint == 1) {
            Camera.reset();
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

        this.cachedMap = null;
        System.gc();
        Thread.yield();
    }

    void assignTarget(TrackState attacker, TrackState target) {
        attacker.target = target;
        attacker.direction = this.directionTo(attacker, target.tileX, target.tileY);
        // Sets flag bits 0x100 and 0x200 and copies the tile's unit into its saved unit.
        attacker.flags |= 0x300;
        int z = Camera.getTileUnit(attacker.tileX, attacker.tileY);
        Camera.setTileSavedUnit(attacker.tileX, attacker.tileY, z);
    }

    boolean awardKillExp(TrackState attacker, TrackState target) {
        // Attackers with flag bit 2 or 4 set get nothing, and levelUpUnit stays unchanged.
        if ((attacker.flags & 6) != 0) {
            return false;
        }

        // The row search has no upper bound, so the attacker's level must fall inside the
        // [0]..[1] range of some unitTable row.
        int row = 0;
        while (true) {
            short level = attacker.level;
            int[][] unitTable = gameData.unitTable;
            if (level >= unitTable[row][0] && level <= unitTable[row][1]) {
                int diff = level - target.level;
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

                int gained = gameData.unitTable[row][3] * gameData.rangeTable[column][1] / 100;
                // The result is added to the attacker's exp and to expGained, not to the target.
                this.expGained += gained;
                attacker.exp += gained;
                this.levelUpUnit = attacker;
                return true;
            }
            row++;
        }
    }


    static {
        soundPlayer = new SoundPlayer();
        engine = new Engine();
        canvas = new Canvas();
        sprites = new SpriteSheet();
        gameData = new GameData();
        scriptRunner = new ScriptRunner();
        unitRecords = new TrackState[20];
    }


    /** Raised on destroy before pause(1), so that the frame thread ends. */
    static boolean exiting;
    /** Armed to 20 by the back key; the frame that sees 20 closes the menu layer and opens the exit prompt. */
    int backKeyTimer;
    Handler uiHandler = new Handler(Looper.getMainLooper());

    public GameView(Context context) {
        super(context);
        appContext = context;
        getHolder().addCallback(this);
        initGame();
    }

    /** One frame's work: the timer tick, the keys, the menu layer or else the scene, the back key, then the drawing. */
    void frame() {
        frameTimer.tick();
        engine.update(System.currentTimeMillis());
        boolean menuOpen = menuShown;
        update();
        // While the menu layer is up, and in the frame that closes it, the scene under it waits.
        if (!menuOpen && !menuShown) {
            updateGame();
        }
        if (backKeyTimer > 0 && backKeyTimer-- == 20 && scene != 7777) {
            startSession(8, false);
            scene = 7777;
            // The prompt's buttons: OK (29) opens the link, Cancel (30) leaves.
            engine.setScene(0);
            app.draw.Actor button = new app.draw.Actor();
            for (int id = 29; id <= 30; id++) {
                button.reset();
                button.flags = Integer.MIN_VALUE;
                button.id = id;
                button.x = (Canvas.width - 288 >> 1) + (id == 29 ? 48 : 180);
                button.y = (Canvas.height - 144 >> 1) + 90;
                button.width = 60;
                button.height = 30;
                button.image = 120;
                button.frame = id == 29 ? 40 : 42;
                engine.addSprite(button);
            }
        }
        renderFrame();
    }

    /** Stops the frame thread and waits for it to end. */
    void pause(int stop) {
        if (stop != 0) {
            setGameState(3);
        }
        try {
            if (gameThread != null) {
                gameThread.join(1000);
            }
        } catch (InterruptedException e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        engine.setFlag(keyCode, (byte) 1);
        handleKey(keyCode);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        engine.setFlag(keyCode, (byte) 2);
        return true;
    }

    /** Shows message id through the message scene 90; the script goes on once that scene hands back. */
    boolean playDialog(short id, int side, int flags) {
        startMessage(side, id, flags);
        scene = 90;
        return true;
    }

    void openMenu(int index) {
        systemMenuState = 5;
        systemMenuIndex = index;
    }

    /** Shows message id in the timed message scene 400 for two seconds, or until select. */
    void startEvent(short id) {
        String text = messageWindow.loadMessage(id);
        messageWindow.setText(text, 0, 0, 0, 0, 0, canvas.stringWidth(text) + 24, 48, 10L, 6);
        messageWindow.reserved = 50;
        scene = 400;
    }

    boolean isEventRunning() {
        return scene == 400;
    }

    /** The frame loop: 25 frames a second while the run state is 2; it ends on exiting or run state 3. */
    static class RenderThread extends Thread {
        final GameView view;

        RenderThread(GameView view) {
            this.view = view;
        }

        @Override
        public void run() {
            while (!exiting && view.gameState != 3) {
                long start = System.currentTimeMillis();
                if (view.gameState == 2) {
                    view.frame();
                }
                long wait = 40 - (System.currentTimeMillis() - start);
                try {
                    Thread.sleep(wait > 0 ? wait : 1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The intro's loader: it marks the intro's sounds loaded and the requested change done. */
    static class IntroThread extends Thread {
        final AdManager host;

        IntroThread(AdManager host) {
            this.host = host;
        }

        @Override
        public void run() {
            host.soundLoaded = true;
            host.introPending = 0;
        }
    }

    static class SoundThread extends IntroThread {
        SoundThread(AdManager host) {
            super(host);
        }
    }

    static class SoundThread2 extends IntroThread {
        SoundThread2(AdManager host) {
            super(host);
        }
    }


    /**
     * Runs one unit's event script and keeps the camera focus and effect palette group that those
     * scripts change. scriptUnit is the unit whose script runs; while it is null, run() has
     * nothing to do.
     */
    class Mover {
        int regionLeft;
        int regionTop;
        int regionRight;
        int regionBottom;
        int regionTerrain;
        int panSteps;
        int focusSpeed;
        int focusTargetX;
        int focusTargetY;
        int panDelay;
        int panDirection;
        int focusMode;
        TrackState scriptUnit = null;
        byte[] script = null;
        int scriptCounter = 0;
        int paletteGroup = 0;
        TrackState narrator = new TrackState();
        // tile step per scroll direction
        final int[] stepX = {0, 1, -1, 0};
        final int[] stepY = {-1, 0, 0, 1};
        final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128};
        // event flags, one bit per index
        byte[] eventFlags = new byte[512];


        int jumpScript(TrackState unit, int offset) {
            unit.scriptBase = offset;
            unit.scriptOffset = 0;
            return offset;
        }

        void startTalk(TrackState unit, int id) {
            if (id == 0) {
                return;
            }
            if (script == null) {
                script = engine.loadAsset("talks.dat");
            }
            if (unit != null) {
                scriptUnit = unit;
            } else {
                // With no unit, the single shared narrator takes the talk, so a new narrator talk
                // replaces any earlier one.
                scriptUnit = narrator;
            }
            TrackState target = scriptUnit;
            target.flags |= 0x20000000;
            // The talk file starts with a table of 16-bit offsets, one per talk id at byte id * 2.
            // Id 0 returns early above, so its entry is never read here.
            target.scriptBase = Engine.readShort(script, id * 2);
            scriptUnit.scriptOffset = 0;
        }

        void panCamera(int dir, int steps, int delay) {
            // Mode is overwritten, not OR-ed, so any pending bit-1 wait is dropped. The first step
            // comes only after the delay.
            focusMode = 2;
            panSteps = steps;
            focusTargetX = cursorX;
            focusTargetY = cursorY;
            panDelay = delay;
            focusSpeed = delay;
            panDirection = dir;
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

        boolean isBusy() {
            // Bit 1 is checked first and returns in both branches, so the stepping in bit 2 never
            // runs while bit 1 is set.
            if ((focusMode & 1) != 0) {
                if (scrollView()) {
                    moveCursorTo(focusTargetX, focusTargetY);
                    return false;
                }
                return true;
            }
            if ((focusMode & 2) == 0) {
                return false;
            }
            // A delay of 3 waits three calls and steps on the fourth. The counter is reloaded
            // after each step.
            if (panDelay > 0) {
                panDelay--;
                return true;
            }
            panDelay = focusSpeed;
            focusTargetX += stepX[panDirection];
            focusTargetY += stepY[panDirection];
            cameraX = focusTargetX * Camera.tilePixelW;
            cameraY = focusTargetY * Camera.tilePixelH;
            Camera.computeViewport(cameraX, cameraY);
            // The tile position is derived from the pixel position by division after the scroll.
            // focusTargetX and focusTargetY keep their own running count.
            cursorX = cameraX / Camera.tilePixelW;
            cursorY = cameraY / Camera.tilePixelH;
            moveCursorTo(cursorX, cursorY);
            // At least one step is always taken, even when steps is 0 or negative. Clearing bit 2
            // ends the scroll and returns false.
            if (--panSteps <= 0) {
                focusMode &= ~2;
                return false;
            }
            return true;
        }

        // Runs the unit's script from its saved offset. Returns false when the script yields,
        // true when it has ended or there is nothing to run. A command whose opcode has 8000
        // added was already started and is being waited on.
        boolean run() {
            TrackState unit = scriptUnit;
            // Computed once per call and used to clear bit 0 of an actor's state after a wait
            // on that animation ends.
            int loopMask = Engine.invert(1);
            if (unit != null && script != null) {
                // pos always equals scriptBase + scriptOffset. Every command advances both by its
                // length so that, after a yield, the next call resumes at the same byte. A new
                // command must advance the two together.
                int pos = unit.scriptBase + unit.scriptOffset;
                // One pass per command. index and yielded are reset here, so a count in command 16
                // always starts from unit 0.
                nextOp: while (true) {
                    int index = 0;
                    int yielded = 0;
                    // A command that ends in "break handled" falls to the yield below, and run()
                    // returns false with the offset already moved past it, or left on it while it
                    // waits. A command that ends in "continue nextOp" lets the next command run in
                    // the same call.
                    while (yielded == 0) {
                        short opcode = Engine.readShort(script, pos);
                        if (opcode != 1) {
                            if (opcode != 2) {
                                if (opcode != 3) {
                                    if (opcode != 10) {
                                        if (opcode != 11) {
                                            handled: {
                                                if (opcode != 70) {
                                                    if (opcode != 71) {
                                                        if (opcode == 80) {
                                                            // Command 80 is four bytes long and goes straight on
                                                            // to the next command.
                                                            byte first = script[pos + 2];
                                                            byte second = script[pos + 3];
                                                            pos += 4;
                                                            unit.scriptOffset += 4;
                                                            continue nextOp;
                                                        }
                                                        if (opcode == 81) {
                                                            // Command 81 pushes its signed operand byte and goes
                                                            // straight on.
                                                            int[] values = GameView.stack;
                                                            int size = GameView.stackSize;
                                                            values[size] = script[pos + 2];
                                                            GameView.stackSize = size + 1;
                                                            pos += 3;
                                                            unit.scriptOffset += 3;
                                                            continue nextOp;
                                                        }
                                                        // From here the opcode is tested in a chain of
                                                        // switches. Each opcode, and its started form plus
                                                        // 8000, must be matched in exactly one place, or it
                                                        // reaches the two-byte default at the end.
                                                        opcode15: switch (opcode) {
                                                            case 15:
                                                                break;
                                                            case 16: {
                                                                // Command 16 has six bytes: a team at +2, a
                                                                // threshold at +3, and a flag id at +4. The team
                                                                // goes through MathUtil.power(2, …) so it compares
                                                                // directly with the low three bits of a unit's
                                                                // flags.
                                                                int team = MathUtil.power(2, script[pos + 2]);
                                                                int count = 0;
                                                                while (true) {
                                                                    if (index >= GameView.this.unitCount) {
                                                                        break;
                                                                    }
                                                                    TrackState[] all = GameView.this.units;
                                                                    // Counts units of that team that are not hidden (bit
                                                                    // 0x10 is set by hide commands 65 and 68).
                                                                    if ((all[index].flags & 0x10) == 0
                                                                            && (all[index].flags & 7) == team) {
                                                                        count++;
                                                                    }
                                                                    index++;
                                                                }
                                                                // With a threshold of 0, the flag is set only once
                                                                // no visible unit of that team is left.
                                                                if (count <= script[pos + 3]) {
                                                                    setFlag(Engine.readShort(script, pos + 4));
                                                                }
                                                                pos += 6;
                                                                unit.scriptOffset += 6;
                                                                continue nextOp;
                                                            }
                                                            case 17: {
                                                                // Two turns make one round: turnCount 0 and 1 give
                                                                // round 1, and 2 and 3 give round 2.
                                                                int round = GameView.turnCount / 2 + 1;
                                                                // The flag is set on every round from the given one
                                                                // onward, not only on that round.
                                                                if (round >= script[pos + 2]) {
                                                                    setFlag(Engine.readShort(script, pos + 3));
                                                                }
                                                                pos += 5;
                                                                unit.scriptOffset += 5;
                                                                continue nextOp;
                                                            }
                                                            case 18: {
                                                                // Command 18 has nine bytes: a rectangle at +2 to
                                                                // +5, a team at +6, and a flag id at +7.
                                                                // selectedUnit must not be null when this runs.
                                                                int team = MathUtil.power(2, script[pos + 6]);
                                                                TrackState selected = GameView.selectedUnit;
                                                                if ((selected.flags & 7) == team) {
                                                                    byte left = script[pos + 2];
                                                                    byte top = script[pos + 3];
                                                                    byte right = script[pos + 4];
                                                                    byte bottom = script[pos + 5];
                                                                    int x = selected.tileX;
                                                                    // Both edges are inclusive. For example, left 3 and
                                                                    // right 5 accept tileX 3, 4 and 5.
                                                                    if (x >= left && x <= right) {
                                                                        int y = selected.tileY;
                                                                        if (y >= top && y <= bottom) {
                                                                            setFlag(Engine.readShort(script, pos + 7));
                                                                        }
                                                                    }
                                                                }
                                                                pos += 9;
                                                                unit.scriptOffset += 9;
                                                                continue nextOp;
                                                            }
                                                            default:
                                                                opcode27: {
                                                                    if (opcode != 8027) {
                                                                        opcode28: {
                                                                            if (opcode != 8028) {
                                                                                opcode42: switch (opcode) {
                                                                                    case 20: {
                                                                                        // Command 20 starts the shake with 20 ticks at
                                                                                        // strength 3 and sets status bit 0x200. Command 21
                                                                                        // clears that bit and the shake offsets.
                                                                                        GameView.this.inventory.count |= 0x200;
                                                                                        GameView.this.shakeTime = 20;
                                                                                        GameView.this.shakeStrength = 3;
                                                                                        pos += 2;
                                                                                        unit.scriptOffset += 2;
                                                                                        break handled;
                                                                                    }
                                                                                    case 21: {
                                                                                        GameView.this.shakeX = 0;
                                                                                        GameView.this.shakeY = 0;
                                                                                        GameView.this.inventory.count &= ~0x200;
                                                                                        pos += 2;
                                                                                        unit.scriptOffset += 2;
                                                                                        break handled;
                                                                                    }
                                                                                    case 22: {
                                                                                        Animator state = GameView.this.transition;
                                                                                        // The transition changes only from mode 11 to
                                                                                        // mode 12 here, and from mode 10 to mode 13 in
                                                                                        // command 23. Any other mode is left as it is, while
                                                                                        // bit 0x100 is still cleared or set.
                                                                                        if (state.mode == 11) {
                                                                                            state.init(12);
                                                                                        }
                                                                                        GameView.this.inventory.count &= ~0x100;
                                                                                        pos += 2;
                                                                                        unit.scriptOffset += 2;
                                                                                        break handled;
                                                                                    }
                                                                                    case 23: {
                                                                                        Animator state = GameView.this.transition;
                                                                                        if (state.mode == 10) {
                                                                                            state.init(13);
                                                                                        }
                                                                                        GameView.this.inventory.count |= 0x100;
                                                                                        pos += 2;
                                                                                        unit.scriptOffset += 2;
                                                                                        break handled;
                                                                                    }
                                                                                    case 24:
                                                                                        if (GameView.this.transition.update()) {
                                                                                            pos += 2;
                                                                                            unit.scriptOffset += 2;
                                                                                            break handled;
                                                                                        }
                                                                                        continue;
                                                                                    case 25: {
                                                                                        // Command 25 has six bytes: a unit id at +2, a
                                                                                        // scroll speed at +4, and a mode at +5. A mode of 1
                                                                                        // scrolls at that speed, and any other value jumps.
                                                                                        TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                                                        if (target != null) {
                                                                                            if (script[pos + 5] == 1) {
                                                                                                // The speed must be set before focusOn, because the
                                                                                                // scroll started there reads focusSpeed.
                                                                                                setFocusSpeed(script[pos + 4]);
                                                                                                focusOn(target.tileX, target.tileY, 1);
                                                                                            } else {
                                                                                                focusOnUnit(target, 0);
                                                                                            }
                                                                                        }
                                                                                        pos += 6;
                                                                                        unit.scriptOffset += 6;
                                                                                        break handled;
                                                                                    }
                                                                                    case 26: {
                                                                                        byte x = script[pos + 2];
                                                                                        byte y = script[pos + 3];
                                                                                        // getTileUnit returns a slot index plus one, and 0 for an
                                                                                        // empty tile. If the tile is empty, the current
                                                                                        // selection stays as it was.
                                                                                        int found = Camera.getTileUnit(x, y);
                                                                                        focusOn(x, y, 0);
                                                                                        if (found > 0) {
                                                                                            found--;
                                                                                            GameView.selectedUnit = GameView.this.units[found];
                                                                                        }
                                                                                        pos += 4;
                                                                                        unit.scriptOffset += 4;
                                                                                        break handled;
                                                                                    }
                                                                                    case 27:
                                                                                        break opcode27;
                                                                                    case 28:
                                                                                        break opcode28;
                                                                                    case 29:
                                                                                        // Command 29 has no start step, so it is never
                                                                                        // rewritten. It stays on the same two bytes until
                                                                                        // the camera is no longer busy.
                                                                                        if (!isBusy()) {
                                                                                            pos += 2;
                                                                                            unit.scriptOffset += 2;
                                                                                        }
                                                                                        break handled;
                                                                                    case 30: {
                                                                                        int trackPos = pos + 2;
                                                                                        // Command 30 has four bytes: a track at +2, then a
                                                                                        // byte whose sign picks the boolean passed to play.
                                                                                        // Bytes 0x80 to 0xFF read as negative and pass true.
                                                                                        GameView.currentTrack = script[trackPos];
                                                                                        if (script[pos + 3] < 0) {
                                                                                            GameView.soundPlayer.play(script[trackPos], true);
                                                                                        } else {
                                                                                            GameView.soundPlayer.play(script[trackPos], false);
                                                                                        }
                                                                                        pos += 4;
                                                                                        unit.scriptOffset += 4;
                                                                                        break handled;
                                                                                    }
                                                                                    case 31: {
                                                                                        // Saved before stage is overwritten, so the stage
                                                                                        // being left stays known.
                                                                                        GameView.this.previousStageId = GameView.this.stage;
                                                                                        GameView.this.stage = script[pos + 2];
                                                                                        // When the second byte is 1, the new stage starts in
                                                                                        // place and this script carries on past the
                                                                                        // four-byte command on the next call.
                                                                                        if (script[pos + 3] == 1) {
                                                                                            GameView.this.giveStageReward(1);
                                                                                            GameView.this.scene = 200;
                                                                                            pos += 4;
                                                                                            unit.scriptOffset += 4;
                                                                                            break handled;
                                                                                        }
                                                                                        GameView.this.scene = 30;
                                                                                        GameView.this.transition.mode = 11;
                                                                                        // Otherwise the script is shut down before the stage
                                                                                        // is rebuilt. finish() clears scriptUnit, so the
                                                                                        // method returns at once without moving the offset.
                                                                                        finish();
                                                                                        GameView.this.restoreBaseStats();
                                                                                        GameView.this.saveUnitRecords();
                                                                                        if (GameView.this.restored) {
                                                                                            GameView.this.restored = false;
                                                                                        }
                                                                                        return false;
                                                                                    }
                                                                                    case 32: {
                                                                                        // Victory (32) and defeat (33) end the script
                                                                                        // without advancing. Because finish() clears
                                                                                        // scriptUnit, later calls return true straight
                                                                                        // away.
                                                                                        GameView.this.scene = 1000;
                                                                                        finish();
                                                                                        break handled;
                                                                                    }
                                                                                    case 33: {
                                                                                        GameView.this.scene = 9999;
                                                                                        finish();
                                                                                        break handled;
                                                                                    }
                                                                                    case 34:
                                                                                        // A signed add. For example, a byte of 0xFF takes
                                                                                        // one from scriptCounter.
                                                                                        scriptCounter += script[pos + 2];
                                                                                        pos += 3;
                                                                                        unit.scriptOffset += 3;
                                                                                        break handled;
                                                                                    case 35: {
                                                                                        // Commands 35, 36 and 37 compare scriptCounter with a
                                                                                        // signed byte (greater, equal, less) and set the
                                                                                        // flag id at +3. Each is five bytes.
                                                                                        if (scriptCounter > script[pos + 2]) {
                                                                                            setFlag(Engine.readShort(script, pos + 3));
                                                                                        }
                                                                                        pos += 5;
                                                                                        unit.scriptOffset += 5;
                                                                                        break handled;
                                                                                    }
                                                                                    case 36: {
                                                                                        if (scriptCounter == script[pos + 2]) {
                                                                                            setFlag(Engine.readShort(script, pos + 3));
                                                                                        }
                                                                                        pos += 5;
                                                                                        unit.scriptOffset += 5;
                                                                                        break handled;
                                                                                    }
                                                                                    case 37: {
                                                                                        if (scriptCounter < script[pos + 2]) {
                                                                                            setFlag(Engine.readShort(script, pos + 3));
                                                                                        }
                                                                                        pos += 5;
                                                                                        unit.scriptOffset += 5;
                                                                                        break handled;
                                                                                    }
                                                                                    case 38:
                                                                                        GameView.this.winCondition = script[pos + 2];
                                                                                        pos += 3;
                                                                                        unit.scriptOffset += 3;
                                                                                        break handled;
                                                                                    case 39:
                                                                                        GameView.this.loseCondition = script[pos + 2];
                                                                                        pos += 3;
                                                                                        unit.scriptOffset += 3;
                                                                                        break handled;
                                                                                    case 40: {
                                                                                        // The speaker byte at +4 must be 0, 1 or 2, which
                                                                                        // map to sides 0, 3 and 1.
                                                                                        int[] speakers = {0, 3, 1};
                                                                                        int boxFlags;
                                                                                        // A first byte of 1 adds box flag 2048. The text id
                                                                                        // at +3 is read unsigned, so from 0 to 255.
                                                                                        if (script[pos + 2] == 1) {
                                                                                            boxFlags = 2048;
                                                                                        } else {
                                                                                            boxFlags = 0;
                                                                                        }
                                                                                        int side = speakers[script[pos + 4]];
                                                                                        GameView.this.startMessage(side, Engine.unsignedByte(script[pos + 3]), boxFlags);
                                                                                        GameView.this.scene = 90;
                                                                                        pos += 5;
                                                                                        unit.scriptOffset += 5;
                                                                                        break handled;
                                                                                    }
                                                                                    case 41:
                                                                                        // Command 41 waits on the same two bytes until the
                                                                                        // message box reports it is closed.
                                                                                        if (GameView.messageWindow.isFinished()) {
                                                                                            pos += 2;
                                                                                            unit.scriptOffset += 2;
                                                                                        }
                                                                                        break handled;
                                                                                    case 42:
                                                                                        break;
                                                                                    default: {
                                                                                        opcode53: {
                                                                                            opcode56: {
                                                                                                opcode63: {
                                                                                                    opcode100: switch (opcode) {
                                                                                                        case 68: {
                                                                                                            TrackState selected = GameView.selectedUnit;
                                                                                                            if (selected != null) {
                                                                                                                selected.flags |= 0x10;
                                                                                                                int found = Camera.getTileUnit(selected.tileX, selected.tileY);
                                                                                                                Camera.setTileUnit(selected.tileX, selected.tileY, 0);
                                                                                                                Camera.setTileHiddenUnit(selected.tileX, selected.tileY, found);
                                                                                                            }
                                                                                                            pos += 2;
                                                                                                            unit.scriptOffset += 2;
                                                                                                            continue nextOp;
                                                                                                        }
                                                                                                        case 105:
                                                                                                        case 8105:
                                                                                                            // Command 105 is marked as started before the first
                                                                                                            // playDialog call, and playDialog is then called on
                                                                                                            // every frame with the same arguments until it
                                                                                                            // returns true.
                                                                                                            if (opcode < 8000) {
                                                                                                                Engine.writeShort((short) 8105, script, pos);
                                                                                                            }
                                                                                                            if (GameView.this.playDialog(Engine.readShort(script, pos + 2),
                                                                                                                    Engine.unsignedByte(script[pos + 4]), 1)) {
                                                                                                                // The plain opcode is written back on completion, so
                                                                                                                // a later jump to this command starts it afresh.
                                                                                                                Engine.writeShort((short) 105, script, pos);
                                                                                                                pos += 5;
                                                                                                                unit.scriptOffset += 5;
                                                                                                            }
                                                                                                            break handled;
                                                                                                        case 110:
                                                                                                        case 8110:
                                                                                                            if (opcode < 8000) {
                                                                                                                // The menu opens only on the first pass. Later
                                                                                                                // frames only check whether it has been closed.
                                                                                                                GameView.this.openMenu(0);
                                                                                                                Engine.writeShort((short) 8110, script, pos);
                                                                                                            }
                                                                                                            if (GameView.this.updateSystemMenu()) {
                                                                                                                Engine.writeShort((short) 110, script, pos);
                                                                                                                pos += 2;
                                                                                                                unit.scriptOffset += 2;
                                                                                                            }
                                                                                                            break handled;
                                                                                                        // The started forms of commands 15, 42, 53, 56, 63
                                                                                                        // and 100 come through here and are sent to the same
                                                                                                        // handlers as their plain forms, which tell the two
                                                                                                        // apart by opcode < 8000.
                                                                                                        case 8015:
                                                                                                            break opcode15;
                                                                                                        case 8042:
                                                                                                            break opcode42;
                                                                                                        case 8053:
                                                                                                            break opcode53;
                                                                                                        case 8056:
                                                                                                            break opcode56;
                                                                                                        case 8063:
                                                                                                            break opcode63;
                                                                                                        case 8100:
                                                                                                            break;
                                                                                                        // End-of-script marker: this shuts the script down
                                                                                                        // and reports completion.
                                                                                                        case 32767:
                                                                                                            finish();
                                                                                                            return true;
                                                                                                        default:
                                                                                                            switch (opcode) {
                                                                                                                // Command 120 has four bytes: a unit id at +2 and a
                                                                                                                // switch byte at +3. Only the first unit whose id
                                                                                                                // equals that signed byte is changed, so ids outside
                                                                                                                // -128 to 127 never match.
                                                                                                                case 120: {
                                                                                                                    int k = 0;
                                                                                                                    while (true) {
                                                                                                                        if (k >= GameView.this.unitCount) {
                                                                                                                            break;
                                                                                                                        }
                                                                                                                        short id = GameView.this.units[k].id;
                                                                                                                        if (id != script[pos + 2]) {
                                                                                                                            k++;
                                                                                                                            continue;
                                                                                                                        }
                                                                                                                        if (script[pos + 3] == 0) {
                                                                                                                            // Link tiles are placed relative to the running
                                                                                                                            // script unit, not the matched one: (-2,+1) when it
                                                                                                                            // faces direction 2, otherwise (-1,-2). Clearing
                                                                                                                            // always clears both.
                                                                                                                            Camera.setTileAttr5(unit.tileX - 2, unit.tileY + 1, 0);
                                                                                                                            Camera.setTileAttr5(unit.tileX - 1, unit.tileY - 2, 0);
                                                                                                                            GameView.this.units[k].flags &= ~0x200;
                                                                                                                        } else {
                                                                                                                            if (unit.direction == 2) {
                                                                                                                                // The link stores the matched slot plus one, so 0
                                                                                                                                // can stand for no link.
                                                                                                                                Camera.setTileAttr5(unit.tileX - 2, unit.tileY + 1, k + 1);
                                                                                                                            } else {
                                                                                                                                Camera.setTileAttr5(unit.tileX - 1, unit.tileY - 2, k + 1);
                                                                                                                            }
                                                                                                                            GameView.this.units[k].flags |= 0x200;
                                                                                                                        }
                                                                                                                        break;
                                                                                                                    }
                                                                                                                    pos += 4;
                                                                                                                    unit.scriptOffset += 4;
                                                                                                                    break;
                                                                                                                }
                                                                                                                case 121: {
                                                                                                                    // Command 121 selects the unit on the tile at +2,+3,
                                                                                                                    // and keeps the current selection if the tile is
                                                                                                                    // empty.
                                                                                                                    int found = Camera.getTileUnit(script[pos + 2], script[pos + 3]);
                                                                                                                    if (found > 0) {
                                                                                                                        found--;
                                                                                                                        GameView.selectedUnit = GameView.this.units[found];
                                                                                                                    }
                                                                                                                    pos += 4;
                                                                                                                    unit.scriptOffset += 4;
                                                                                                                    break;
                                                                                                                }
                                                                                                                case 122: {
                                                                                                                    TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                                                                                    if (target != null) {
                                                                                                                        // Bit 0x200 is the same bit that command 120
                                                                                                                        // toggles.
                                                                                                                        target.flags |= 0x600;
                                                                                                                        int xPos = pos + 4;
                                                                                                                        byte x = script[xPos];
                                                                                                                        int yPos = pos + 5;
                                                                                                                        int found = Camera.getTileUnit(x, script[yPos]);
                                                                                                                        // The saved unit takes whatever getTileUnit returned for
                                                                                                                        // that tile, which is 0 when the tile is empty.
                                                                                                                        Camera.setTileSavedUnit(script[xPos], script[yPos], found);
                                                                                                                    }
                                                                                                                    pos += 6;
                                                                                                                    unit.scriptOffset += 6;
                                                                                                                    break;
                                                                                                                }
                                                                                                                default:
                                                                                                                    switch (opcode) {
                                                                                                                        case 51: {
                                                                                                                            // Commands 51 and 52 still use all their bytes (six
                                                                                                                            // and five) when no unit has the id, so the script
                                                                                                                            // stays aligned.
                                                                                                                            TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                                                                                            if (target == null) {
                                                                                                                                pos += 6;
                                                                                                                                unit.scriptOffset += 6;
                                                                                                                                break;
                                                                                                                            }
                                                                                                                            Actor actor = target.sprite;
                                                                                                                            if (actor != null) {
                                                                                                                                actor.id = Engine.readShort(script, pos + 4);
                                                                                                                                GameView.scriptRunner.step(target.sprite);
                                                                                                                            }
                                                                                                                            pos += 6;
                                                                                                                            unit.scriptOffset += 6;
                                                                                                                            break;
                                                                                                                        }
                                                                                                                        case 52: {
                                                                                                                            TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                                                                                            if (target == null) {
                                                                                                                                pos += 5;
                                                                                                                                unit.scriptOffset += 5;
                                                                                                                                break;
                                                                                                                            }
                                                                                                                            Actor actor = target.sprite;
                                                                                                                            if (actor != null) {
                                                                                                                                actor.frame = -1;
                                                                                                                                actor.pose = script[pos + 4];
                                                                                                                            }
                                                                                                                            pos += 5;
                                                                                                                            unit.scriptOffset += 5;
                                                                                                                            break;
                                                                                                                        }
                                                                                                                        case 53:
                                                                                                                            break opcode53;
                                                                                                                        case 54: {
                                                                                                                            TrackState selected = GameView.selectedUnit;
                                                                                                                            if (selected == null) {
                                                                                                                                pos += 4;
                                                                                                                                unit.scriptOffset += 4;
                                                                                                                                break;
                                                                                                                            }
                                                                                                                            Actor actor = selected.sprite;
                                                                                                                            if (actor != null) {
                                                                                                                                actor.id = Engine.readShort(script, pos + 2);
                                                                                                                                GameView.scriptRunner.step(selected.sprite);
                                                                                                                            }
                                                                                                                            pos += 4;
                                                                                                                            unit.scriptOffset += 4;
                                                                                                                            break;
                                                                                                                        }
                                                                                                                        case 55: {
                                                                                                                            TrackState selected = GameView.selectedUnit;
                                                                                                                            if (selected == null) {
                                                                                                                                pos += 3;
                                                                                                                                unit.scriptOffset += 3;
                                                                                                                                break;
                                                                                                                            }
                                                                                                                            Actor actor = selected.sprite;
                                                                                                                            if (actor != null) {
                                                                                                                                actor.frame = -1;
                                                                                                                                // The sequence is offset by the selected unit's
                                                                                                                                // facing, so the script gives the base of four
                                                                                                                                // direction-ordered sequences.
                                                                                                                                actor.pose = script[pos + 2] + selected.direction;
                                                                                                                            }
                                                                                                                            pos += 3;
                                                                                                                            unit.scriptOffset += 3;
                                                                                                                            break;
                                                                                                                        }
                                                                                                                        case 56:
                                                                                                                            break opcode56;
                                                                                                                        case 57: {
                                                                                                                            // Turns the unit into another unit type with that type's stats.
                                                                                                                            TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                                                                                            if (target != null) {
                                                                                                                                // Command 57 has six bytes: a unit id at +2 and a
                                                                                                                                // new type at +4. The type indexes GameData.unitClasses
                                                                                                                                // and must be a valid row.
                                                                                                                                short type = Engine.readShort(script, pos + 4);
                                                                                                                                target.classId = type;
                                                                                                                                short[][] stats = GameData.unitClasses;
                                                                                                                                // HP and MP are set to the new maximums, so the unit
                                                                                                                                // comes out fully healed.
                                                                                                                                target.maxHp = target.hp = stats[type][0];
                                                                                                                                target.maxEnergy = target.energy = stats[type][1];
                                                                                                                                target.moveType = (byte) stats[type][2];
                                                                                                                                target.armorType = (byte) stats[type][3];
                                                                                                                                target.attack = stats[type][4];
                                                                                                                                target.defense = stats[type][5];
                                                                                                                                target.magic = stats[type][6];
                                                                                                                                target.magicDefense = stats[type][7];
                                                                                                                                target.hit = stats[type][9];
                                                                                                                                target.evasion = stats[type][10];
                                                                                                                                target.speed = stats[type][11];
                                                                                                                                setClassMembers(target, type);
                                                                                                                                target.moveRange = (byte) stats[type][13];
                                                                                                                                // These columns pass through a byte, so only values
                                                                                                                                // from -128 to 127 come through unchanged. For
                                                                                                                                // example, 200 becomes -56.
                                                                                                                                target.side = (short) (byte) stats[type][15];
                                                                                                                                target.level = (short) (byte) stats[type][16];
                                                                                                                                target.weaponItem = stats[type][20];
                                                                                                                                target.armorItem = stats[type][21];
                                                                                                                                target.item1 = stats[type][22];
                                                                                                                                target.item2 = stats[type][23];
                                                                                                                                target.rank = stats[type][24];
                                                                                                                                short[] rewards = target.rewards;
                                                                                                                                rewards[0] = (short) (byte) stats[type][18];
                                                                                                                                rewards[1] = (short) (byte) stats[type][19];
                                                                                                                                target.eventId = stats[type][25];
                                                                                                                            }
                                                                                                                            pos += 6;
                                                                                                                            unit.scriptOffset += 6;
                                                                                                                            break;
                                                                                                                        }
                                                                                                                        case 58: {
                                                                                                                            TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                                                                                            if (target != null) {
                                                                                                                                // The low three bits hold the team. They are cleared
                                                                                                                                // first so that old and new team bits do not mix.
                                                                                                                                target.flags &= ~7;
                                                                                                                                target.flags |= MathUtil.power(2, script[pos + 3] & 7);
                                                                                                                                // Changing team resets aiMode to 0. Command 59 sets
                                                                                                                                // aiMode directly from the byte at +4.
                                                                                                                                target.aiMode = 0;
                                                                                                                            }
                                                                                                                            pos += 5;
                                                                                                                            unit.scriptOffset += 5;
                                                                                                                            break;
                                                                                                                        }
                                                                                                                        case 59: {
                                                                                                                            TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                                                                                            if (target != null) {
                                                                                                                                target.aiMode = script[pos + 4];
                                                                                                                            }
                                                                                                                            pos += 5;
                                                                                                                            unit.scriptOffset += 5;
                                                                                                                            break;
                                                                                                                        }
                                                                                                                        default:
                                                                                                                            switch (opcode) {
                                                                                                                                case 61: {
                                                                                                                                    // Command 61 has six bytes: a unit id at +2, a
                                                                                                                                    // direction at +4, and a step count at +5. The two
                                                                                                                                    // marks set just below are what command 63 waits on.
                                                                                                                                    TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                                                                                                    if (target != null) {
                                                                                                                                        target.scriptFlags |= 0x100;
                                                                                                                                        target.flags |= 0x4000000;
                                                                                                                                        int dirPos = pos + 4;
                                                                                                                                        byte direction = script[dirPos];
                                                                                                                                        int stepsPos = pos + 5;
                                                                                                                                        GameView.this.startUnitMove(target, direction, script[stepsPos]);
                                                                                                                                        int dx = 0;
                                                                                                                                        int dy = 0;
                                                                                                                                        // The destination is the direction step times the
                                                                                                                                        // count. For example, direction 1 with 3 steps gives
                                                                                                                                        // dx 3 and dy 0. A count of 0 or less leaves the
                                                                                                                                        // destination on the unit's own tile.
                                                                                                                                        for (int step = 0; step < script[stepsPos]; step++) {
                                                                                                                                            dx += GameView.this.dirDx[script[dirPos]];
                                                                                                                                            dy += GameView.this.dirDy[script[dirPos]];
                                                                                                                                        }
                                                                                                                                        // A unit standing on the destination is pushed to a free tile.
                                                                                                                                        int found = Camera.getTileUnit(target.tileX + dx, target.tileY + dy);
                                                                                                                                        if (found > 0) {
                                                                                                                                            int[] free = new int[2];
                                                                                                                                            // The occupant's map id and its tile fields are
                                                                                                                                            // moved together. found is reduced by one to turn
                                                                                                                                            // the map id back into a slot index.
                                                                                                                                            GameView.this.findNearestFreeTile(target.tileX + dx, target.tileY + dy, free);
                                                                                                                                            Camera.setTileUnit(target.tileX + dx, target.tileY + dy, 0);
                                                                                                                                            Camera.setTileUnit(free[0], free[1], found);
                                                                                                                                            TrackState[] all = GameView.this.units;
                                                                                                                                            found--;
                                                                                                                                            all[found].tileX = free[0];
                                                                                                                                            all[found].tileY = free[1];
                                                                                                                                        }
                                                                                                                                        // Called after the map has been changed, once the
                                                                                                                                        // destination tile no longer holds the other unit's
                                                                                                                                        // id.
                                                                                                                                        GameView.this.consumeMP(target);
                                                                                                                                    }
                                                                                                                                    pos += 6;
                                                                                                                                    unit.scriptOffset += 6;
                                                                                                                                    break;
                                                                                                                                }
                                                                                                                                case 62: {
                                                                                                                                    TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                                                                                                    if (target != null) {
                                                                                                                                        // Command 62 has six bytes and places the unit on
                                                                                                                                        // the tile at +4,+5 at once. Any id already stored
                                                                                                                                        // for that tile is replaced.
                                                                                                                                        int found = Camera.getTileUnit(target.tileX, target.tileY);
                                                                                                                                        Camera.setTileUnit(target.tileX, target.tileY, 0);
                                                                                                                                        byte x = (byte) (target.tileX = script[pos + 4]);
                                                                                                                                        byte y = (byte) (target.tileY = script[pos + 5]);
                                                                                                                                        Camera.setTileUnit(x, y, found);
                                                                                                                                    }
                                                                                                                                    pos += 6;
                                                                                                                                    unit.scriptOffset += 6;
                                                                                                                                    break;
                                                                                                                                }
                                                                                                                                case 63:
                                                                                                                                    break opcode63;
                                                                                                                                case 64: {
                                                                                                                                    TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                                                                                                    if (target != null) {
                                                                                                                                        // Command 64 has four bytes and shows a unit hidden
                                                                                                                                        // by 65 or 68 again. A unit that is not hidden is
                                                                                                                                        // left as it is.
                                                                                                                                        int flags = target.flags;
                                                                                                                                        if ((flags & 0x10) != 0) {
                                                                                                                                            target.flags = flags & Engine.invert(16);
                                                                                                                                            // The id is taken from the hidden layer and that
                                                                                                                                            // layer is cleared before anything else moves.
                                                                                                                                            int hidden = Camera.getTileHiddenUnit(target.tileX, target.tileY);
                                                                                                                                            Camera.setTileHiddenUnit(target.tileX, target.tileY, 0);
                                                                                                                                            int occupant = Camera.getTileUnit(target.tileX, target.tileY);
                                                                                                                                            // A unit that walked onto the tile while it was
                                                                                                                                            // hidden is moved to a free tile. Its old entry here
                                                                                                                                            // is overwritten by the restore below, so it needs
                                                                                                                                            // no separate clear.
                                                                                                                                            if (occupant > 0) {
                                                                                                                                                int[] free = new int[2];
                                                                                                                                                GameView.this.findNearestFreeTile(target.tileX, target.tileY, free);
                                                                                                                                                Camera.setTileUnit(free[0], free[1], occupant);
                                                                                                                                                TrackState[] all = GameView.this.units;
                                                                                                                                                occupant--;
                                                                                                                                                all[occupant].tileX = free[0];
                                                                                                                                                all[occupant].tileY = free[1];
                                                                                                                                            }
                                                                                                                                            Camera.setTileUnit(target.tileX, target.tileY, hidden);
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                    pos += 4;
                                                                                                                                    unit.scriptOffset += 4;
                                                                                                                                    continue nextOp;
                                                                                                                                }
                                                                                                                                case 65: {
                                                                                                                                    TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                                                                                                    if (target != null) {
                                                                                                                                        // Hiding moves the map id from the unit layer to the
                                                                                                                                        // hidden layer. getTileUnit then reads the tile as empty,
                                                                                                                                        // and command 64 can still bring the unit back.
                                                                                                                                        target.flags |= 0x10;
                                                                                                                                        int found = Camera.getTileUnit(target.tileX, target.tileY);
                                                                                                                                        Camera.setTileUnit(target.tileX, target.tileY, 0);
                                                                                                                                        Camera.setTileHiddenUnit(target.tileX, target.tileY, found);
                                                                                                                                    }
                                                                                                                                    pos += 4;
                                                                                                                                    unit.scriptOffset += 4;
                                                                                                                                    continue nextOp;
                                                                                                                                }
                                                                                                                                case 66: {
                                                                                                                                    TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                                                                                                    if (target != null) {
                                                                                                                                        byte direction = target.direction = script[pos + 4];
                                                                                                                                        Actor actor = target.sprite;
                                                                                                                                        actor.pose = actor.pose / 4 + direction;
                                                                                                                                        GameView.scriptRunner.step(actor);
                                                                                                                                    }
                                                                                                                                    pos += 5;
                                                                                                                                    unit.scriptOffset += 5;
                                                                                                                                    break;
                                                                                                                                }
                                                                                                                                default:
                                                                                                                                    switch (opcode) {
                                                                                                                                        case 89:
                                                                                                                                            // Command 89 sets the palette group that effect commands 90
                                                                                                                                            // to 99 attach to their effects, until finish()
                                                                                                                                            // resets it to 0.
                                                                                                                                            paletteGroup = script[pos + 2];
                                                                                                                                            pos += 3;
                                                                                                                                            unit.scriptOffset += 3;
                                                                                                                                            continue nextOp;
                                                                                                                                        case 90: {
                                                                                                                                            short x = Engine.readShort(script, pos + 5);
                                                                                                                                            short y = Engine.readShort(script, pos + 7);
                                                                                                                                            short image = Engine.readShort(script, pos + 2);
                                                                                                                                            int sequence = Engine.unsignedByte(script[pos + 4]);
                                                                                                                                            int layerPos = pos + 9;
                                                                                                                                            // Relies on spawnEntity leaving projectileCount on the
                                                                                                                                            // slot it filled, since that slot is changed
                                                                                                                                            // straight after.
                                                                                                                                            GameView.this.spawnEntity(image, sequence, 0, x, y, script[layerPos]);
                                                                                                                                            Projectile[] list = GameView.this.effects;
                                                                                                                                            int last = GameView.this.projectileCount;
                                                                                                                                            list[last].offsetY = paletteGroup;
                                                                                                                                            list[last].left |= 0x3000;
                                                                                                                                            // A layer byte of 0 records the effect on the ground
                                                                                                                                            // layer, and any other value on the air layer. Both
                                                                                                                                            // store slot plus one, so 0 means no effect.
                                                                                                                                            if (script[layerPos] == 0) {
                                                                                                                                                last++;
                                                                                                                                                Camera.setTileLowerEffect(x, y, last);
                                                                                                                                            } else {
                                                                                                                                                last++;
                                                                                                                                                Camera.setTileUpperEffect(x, y, last);
                                                                                                                                            }
                                                                                                                                            pos += 10;
                                                                                                                                            unit.scriptOffset += 10;
                                                                                                                                            continue nextOp;
                                                                                                                                        }
                                                                                                                                        case 91: {
                                                                                                                                            Projectile effect = new Projectile();
                                                                                                                                            effect.sprite = new Actor();
                                                                                                                                            short startX = Engine.readShort(script, pos + 5);
                                                                                                                                            short startY = Engine.readShort(script, pos + 7);
                                                                                                                                            short targetX = Engine.readShort(script, pos + 9);
                                                                                                                                            // Command 91 has fourteen bytes: an image at +2, a
                                                                                                                                            // sequence at +4, a start at +5, a target at +9, and
                                                                                                                                            // a speed factor at +13.
                                                                                                                                            short targetY = Engine.readShort(script, pos + 11);
                                                                                                                                            int[] velocity = new int[2];
                                                                                                                                            byte speedFactor = script[pos + 13];
                                                                                                                                            effect.sprite.id = Engine.readShort(script, pos + 2);
                                                                                                                                            effect.sprite.pose = Engine.unsignedByte(script[pos + 4]);
                                                                                                                                            GameView.scriptRunner.step(effect.sprite);
                                                                                                                                            // The drawn position is the script point moved by
                                                                                                                                            // 156 and 45. For example, (10, 20) becomes (166,
                                                                                                                                            // 65).
                                                                                                                                            int x = effect.hitX = startX + 156;
                                                                                                                                            int y = effect.hitY = startY + 45;
                                                                                                                                            effect.kind = 0;
                                                                                                                                            short toX = effect.tileX = targetX;
                                                                                                                                            short toY = effect.tileY = targetY;
                                                                                                                                            GameView.this.computeStep(x, y, toX, toY, velocity);
                                                                                                                                            // The velocity from computeStep is scaled by the
                                                                                                                                            // signed speed factor. A factor of 3 triples both
                                                                                                                                            // parts.
                                                                                                                                            velocity[0] *= speedFactor;
                                                                                                                                            velocity[1] *= speedFactor;
                                                                                                                                            effect.top = velocity[0];
                                                                                                                                            effect.right = velocity[1];
                                                                                                                                            // The start in 8-bit fixed point. For example, x 10
                                                                                                                                            // becomes 2560.
                                                                                                                                            effect.bottom = startX << 8;
                                                                                                                                            effect.flagBits = startY << 8;
                                                                                                                                            effect.left = 2;
                                                                                                                                            effect.offsetX = 99;
                                                                                                                                            effect.offsetY = paletteGroup;
                                                                                                                                            GameView.this.addEffect(effect, -1);
                                                                                                                                            pos += 14;
                                                                                                                                            unit.scriptOffset += 14;
                                                                                                                                            continue nextOp;
                                                                                                                                        }
                                                                                                                                        case 92: {
                                                                                                                                            short x = Engine.readShort(script, pos + 5);
                                                                                                                                            short y = Engine.readShort(script, pos + 7);
                                                                                                                                            GameView.this.spawnEntity(Engine.readShort(script, pos + 2),
                                                                                                                                                    Engine.unsignedByte(script[pos + 4]), 2, x + 156,
                                                                                                                                                    y + 45, script[pos + 9]);
                                                                                                                                            Projectile[] list = GameView.this.effects;
                                                                                                                                            int last = GameView.this.projectileCount;
                                                                                                                                            list[last].offsetY = paletteGroup;
                                                                                                                                            list[last].left |= 0x6000;
                                                                                                                                            // The lifetime is a signed byte, so 0x80 to 0xFF
                                                                                                                                            // give negative values. bottom and flagBits are seeded
                                                                                                                                            // from it and from 1.
                                                                                                                                            list[last].tileZ = (short) script[pos + 10];
                                                                                                                                            list[last].bottom = list[last].tileZ;
                                                                                                                                            list[last].flagBits = 1;
                                                                                                                                            pos += 11;
                                                                                                                                            unit.scriptOffset += 11;
                                                                                                                                            continue nextOp;
                                                                                                                                        }
                                                                                                                                        case 93: {
                                                                                                                                            Projectile effect = new Projectile();
                                                                                                                                            effect.sprite = new Actor();
                                                                                                                                            short x = Engine.readShort(script, pos + 5);
                                                                                                                                            short y = Engine.readShort(script, pos + 7);
                                                                                                                                            effect.sprite.id = Engine.readShort(script, pos + 2);
                                                                                                                                            effect.sprite.pose = Engine.unsignedByte(script[pos + 4]);
                                                                                                                                            GameView.scriptRunner.step(effect.sprite);
                                                                                                                                            effect.hitX = x + 156;
                                                                                                                                            effect.hitY = y + 45;
                                                                                                                                            effect.kind = 0;
                                                                                                                                            effect.bottom = 0;
                                                                                                                                            effect.flagBits = 0;
                                                                                                                                            // Flags 8193, while a projectile uses 2. The byte at
                                                                                                                                            // +9 is passed to addEffect in place of the
                                                                                                                                            // projectile's -1.
                                                                                                                                            effect.left = 8193;
                                                                                                                                            effect.offsetX = 99;
                                                                                                                                            byte attach = script[pos + 9];
                                                                                                                                            effect.offsetY = paletteGroup;
                                                                                                                                            GameView.this.addEffect(effect, attach);
                                                                                                                                            pos += 10;
                                                                                                                                            unit.scriptOffset += 10;
                                                                                                                                            continue nextOp;
                                                                                                                                        }
                                                                                                                                        default:
                                                                                                                                            switch (opcode) {
                                                                                                                                                case 95: {
                                                                                                                                                    // In group mode, each member gets its own tile
                                                                                                                                                    // effect. Its effectSlot records the slot that
                                                                                                                                                    // spawnEffect leaves in projectileCount.
                                                                                                                                                    if (GameView.isLoaded) {
                                                                                                                                                        for (int k = 0; k < GameView.this.candidateCount; k++) {
                                                                                                                                                            short image = Engine.readShort(script, pos + 2);
                                                                                                                                                            int sequence = Engine.unsignedByte(script[pos + 4]);
                                                                                                                                                            TrackState[] all = GameView.this.units;
                                                                                                                                                            int[] members = GameView.this.candidates;
                                                                                                                                                            GameView.this.spawnEffect(image, sequence, all[members[k]].tileX, all[members[k]].tileY,
                                                                                                                                                                    script[pos + 5], paletteGroup);
                                                                                                                                                            GameView.this.units[GameView.this.candidates[k]].effectSlot = GameView.this.projectileCount;
                                                                                                                                                        }
                                                                                                                                                        pos += 6;
                                                                                                                                                        unit.scriptOffset += 6;
                                                                                                                                                        continue;
                                                                                                                                                    }
                                                                                                                                                    if (GameView.selectedUnit == null) {
                                                                                                                                                        continue;
                                                                                                                                                    }
                                                                                                                                                    short image = Engine.readShort(script, pos + 2);
                                                                                                                                                    int sequence = Engine.unsignedByte(script[pos + 4]);
                                                                                                                                                    TrackState selected = GameView.selectedUnit;
                                                                                                                                                    GameView.this.spawnEffect(image, sequence, selected.tileX, selected.tileY, script[pos + 5], paletteGroup);
                                                                                                                                                    pos += 6;
                                                                                                                                                    unit.scriptOffset += 6;
                                                                                                                                                    continue nextOp;
                                                                                                                                                }
                                                                                                                                                case 96: {
                                                                                                                                                    if (GameView.isLoaded) {
                                                                                                                                                        for (int k = 0; k < GameView.this.candidateCount; k++) {
                                                                                                                                                            TrackState member = GameView.this.units[GameView.this.candidates[k]];
                                                                                                                                                            short image = Engine.readShort(script, pos + 2);
                                                                                                                                                            int sequence = Engine.unsignedByte(script[pos + 4]);
                                                                                                                                                            TrackState[] all = GameView.this.units;
                                                                                                                                                            int[] members = GameView.this.candidates;
                                                                                                                                                            int px = all[members[k]].screenX;
                                                                                                                                                            int py = all[members[k]].screenY;
                                                                                                                                                            GameView.this.launchProjectile(member, image, sequence, px, py, script[pos + 5], script[pos + 6],
                                                                                                                                                                    paletteGroup);
                                                                                                                                                            GameView.this.units[GameView.this.candidates[k]].effectSlot = GameView.this.projectileCount;
                                                                                                                                                        }
                                                                                                                                                        pos += 7;
                                                                                                                                                        unit.scriptOffset += 7;
                                                                                                                                                        continue;
                                                                                                                                                    }
                                                                                                                                                    TrackState selected = GameView.selectedUnit;
                                                                                                                                                    if (selected == null) {
                                                                                                                                                        continue;
                                                                                                                                                    }
                                                                                                                                                    // Command 96 has seven bytes: an image at +2, a
                                                                                                                                                    // sequence at +4, a start mode at +5, and a speed
                                                                                                                                                    // factor at +6. The shot always ends at the selected
                                                                                                                                                    // unit's pixel position.
                                                                                                                                                    Projectile effect = new Projectile();
                                                                                                                                                    Actor actor = effect.sprite = new Actor();
                                                                                                                                                    int startPos = pos + 5;
                                                                                                                                                    int startX;
                                                                                                                                                    int startY;
                                                                                                                                                    // The shot starts at the top edge, or at the right edge along a diagonal.
                                                                                                                                                    if (script[startPos] == 0) {
                                                                                                                                                        startX = selected.screenX;
                                                                                                                                                        startY = 0;
                                                                                                                                                    } else if (script[startPos] == 1) {
                                                                                                                                                        // Mode 1 goes back along a 45° line to the first
                                                                                                                                                        // screen edge it meets. With a width of 240 and the
                                                                                                                                                        // unit at (200,100): the gap of 40 is not above 100,
                                                                                                                                                        // so the start is (240,60). With the unit at
                                                                                                                                                        // (50,30): the gap of 190 is above 30, so the start
                                                                                                                                                        // is (80,0).
                                                                                                                                                        int gap = Canvas.width - selected.screenX;
                                                                                                                                                        if (gap <= selected.screenY) {
                                                                                                                                                            startX = Canvas.width;
                                                                                                                                                            startY = selected.screenY - gap;
                                                                                                                                                        } else {
                                                                                                                                                            startX = selected.screenX + selected.screenY;
                                                                                                                                                            startY = 0;
                                                                                                                                                        }
                                                                                                                                                    } else {
                                                                                                                                                        // Any other mode starts the shot at the screen
                                                                                                                                                        // origin.
                                                                                                                                                        startX = 0;
                                                                                                                                                        startY = 0;
                                                                                                                                                    }
                                                                                                                                                    int targetX = selected.screenX;
                                                                                                                                                    int targetY = selected.screenY;
                                                                                                                                                    int[] velocity = new int[2];
                                                                                                                                                    byte speedFactor = script[pos + 6];
                                                                                                                                                    actor.id = Engine.readShort(script, pos + 2);
                                                                                                                                                    effect.sprite.pose = Engine.unsignedByte(script[pos + 4]);
                                                                                                                                                    GameView.scriptRunner.step(effect.sprite);
                                                                                                                                                    effect.hitX = startX;
                                                                                                                                                    effect.hitY = startY;
                                                                                                                                                    effect.kind = 0;
                                                                                                                                                    short toX = effect.tileX = (short) targetX;
                                                                                                                                                    short toY = effect.tileY = (short) targetY;
                                                                                                                                                    GameView.this.computeStep(startX, startY, toX, toY, velocity);
                                                                                                                                                    velocity[0] *= speedFactor;
                                                                                                                                                    velocity[1] *= speedFactor;
                                                                                                                                                    effect.top = velocity[0];
                                                                                                                                                    effect.right = velocity[1];
                                                                                                                                                    effect.bottom = startX << 8;
                                                                                                                                                    effect.flagBits = startY << 8;
                                                                                                                                                    effect.left = 2;
                                                                                                                                                    effect.offsetX = 99;
                                                                                                                                                    effect.offsetY = paletteGroup;
                                                                                                                                                    GameView.this.addEffect(effect, -1);
                                                                                                                                                    pos += 7;
                                                                                                                                                    unit.scriptOffset += 7;
                                                                                                                                                    continue nextOp;
                                                                                                                                                }
                                                                                                                                                case 97: {
                                                                                                                                                    if (GameView.isLoaded) {
                                                                                                                                                        for (int k = 0; k < GameView.this.candidateCount; k++) {
                                                                                                                                                            TrackState member = GameView.this.units[GameView.this.candidates[k]];
                                                                                                                                                            short image = Engine.readShort(script, pos + 2);
                                                                                                                                                            int sequence = Engine.unsignedByte(script[pos + 4]);
                                                                                                                                                            TrackState[] all = GameView.this.units;
                                                                                                                                                            int[] members = GameView.this.candidates;
                                                                                                                                                            int px = all[members[k]].screenX;
                                                                                                                                                            int py = all[members[k]].screenY;
                                                                                                                                                            GameView.this.spawnAttachedEffect(member, image, sequence, px, py, script[pos + 5], script[pos + 6],
                                                                                                                                                                    paletteGroup);
                                                                                                                                                            GameView.this.units[GameView.this.candidates[k]].effectSlot = GameView.this.projectileCount;
                                                                                                                                                        }
                                                                                                                                                        pos += 7;
                                                                                                                                                        unit.scriptOffset += 7;
                                                                                                                                                        continue;
                                                                                                                                                    }
                                                                                                                                                    TrackState selected = GameView.selectedUnit;
                                                                                                                                                    if (selected == null) {
                                                                                                                                                        continue;
                                                                                                                                                    }
                                                                                                                                                    int px = selected.screenX;
                                                                                                                                                    int py = selected.screenY;
                                                                                                                                                    GameView.this.spawnEntity(Engine.readShort(script, pos + 2),
                                                                                                                                                            Engine.unsignedByte(script[pos + 4]), 2, px, py, script[pos + 5]);
                                                                                                                                                    Projectile[] list = GameView.this.effects;
                                                                                                                                                    int last = GameView.this.projectileCount;
                                                                                                                                                    // Unlike commands 92 and 98, the palette group comes from
                                                                                                                                                    // the running script unit's eventId, not from
                                                                                                                                                    // paletteGroup.
                                                                                                                                                    list[last].offsetY = unit.eventId;
                                                                                                                                                    list[last].left |= 0x6000;
                                                                                                                                                    list[last].tileZ = (short) script[pos + 6];
                                                                                                                                                    list[last].bottom = list[last].tileZ;
                                                                                                                                                    list[last].flagBits = 1;
                                                                                                                                                    pos += 7;
                                                                                                                                                    unit.scriptOffset += 7;
                                                                                                                                                    continue nextOp;
                                                                                                                                                }
                                                                                                                                                case 98:
                                                                                                                                                case 99: {
                                                                                                                                                    if (GameView.isLoaded) {
                                                                                                                                                        // In group mode, command 99 passes 1 so that each
                                                                                                                                                        // effect follows its member's facing. Command 98
                                                                                                                                                        // passes 0.
                                                                                                                                                        int faceUnit = opcode == 99 ? 1 : 0;
                                                                                                                                                        for (int k = 0; k < GameView.this.candidateCount; k++) {
                                                                                                                                                            short image = Engine.readShort(script, pos + 2);
                                                                                                                                                            int sequence = Engine.unsignedByte(script[pos + 4]);
                                                                                                                                                            TrackState[] all = GameView.this.units;
                                                                                                                                                            int[] members = GameView.this.candidates;
                                                                                                                                                            GameView.this.spawnEffectAt(image, sequence, all[members[k]].screenX, all[members[k]].screenY, faceUnit,
                                                                                                                                                                    script[pos + 5], paletteGroup);
                                                                                                                                                            GameView.this.units[GameView.this.candidates[k]].effectSlot = GameView.this.projectileCount;
                                                                                                                                                        }
                                                                                                                                                        pos += 6;
                                                                                                                                                        unit.scriptOffset += 6;
                                                                                                                                                        continue;
                                                                                                                                                    }
                                                                                                                                                    TrackState selected = GameView.selectedUnit;
                                                                                                                                                    if (selected == null) {
                                                                                                                                                        continue;
                                                                                                                                                    }
                                                                                                                                                    Projectile effect = new Projectile();
                                                                                                                                                    Actor actor = effect.sprite = new Actor();
                                                                                                                                                    int x = selected.screenX;
                                                                                                                                                    int y = selected.screenY;
                                                                                                                                                    actor.id = Engine.readShort(script, pos + 2);
                                                                                                                                                    effect.sprite.pose = Engine.unsignedByte(script[pos + 4]);
                                                                                                                                                    // Only command 99 adds the selected unit's facing to
                                                                                                                                                    // the sequence.
                                                                                                                                                    if (opcode == 99) {
                                                                                                                                                        effect.sprite.pose += GameView.selectedUnit.direction;
                                                                                                                                                    }
                                                                                                                                                    GameView.scriptRunner.step(effect.sprite);
                                                                                                                                                    effect.hitX = x;
                                                                                                                                                    effect.hitY = y;
                                                                                                                                                    effect.kind = 0;
                                                                                                                                                    effect.bottom = 0;
                                                                                                                                                    effect.flagBits = 0;
                                                                                                                                                    effect.left = 8193;
                                                                                                                                                    effect.offsetX = 99;
                                                                                                                                                    byte attach = script[pos + 5];
                                                                                                                                                    effect.offsetY = paletteGroup;
                                                                                                                                                    GameView.this.addEffect(effect, attach);
                                                                                                                                                    pos += 6;
                                                                                                                                                    unit.scriptOffset += 6;
                                                                                                                                                    continue nextOp;
                                                                                                                                                }
                                                                                                                                                case 100:
                                                                                                                                                    break opcode100;
                                                                                                                                                case 101:
                                                                                                                                                    // Command 101 is three bytes and goes straight on.
                                                                                                                                                    pos += 3;
                                                                                                                                                    unit.scriptOffset += 3;
                                                                                                                                                    continue nextOp;
                                                                                                                                                default:
                                                                                                                                                    // An opcode not matched anywhere is treated as a
                                                                                                                                                    // two-byte command and yields, so the script still
                                                                                                                                                    // moves forward one step per call.
                                                                                                                                                    pos += 2;
                                                                                                                                                    unit.scriptOffset += 2;
                                                                                                                                                    break handled;
                                                                                                                                            }
                                                                                                                                    }
                                                                                                                            }
                                                                                                                            break;
                                                                                                                    }
                                                                                                                    break;
                                                                                                            }
                                                                                                            break handled;
                                                                                                    }
                                                                                                    // Command 100: the same start-then-wait pattern as
                                                                                                    // 105, but playDialog is given 0 instead of 1.
                                                                                                    if (opcode < 8000) {
                                                                                                        Engine.writeShort((short) 8100, script, pos);
                                                                                                    }
                                                                                                    if (GameView.this.playDialog(Engine.readShort(script, pos + 2),
                                                                                                            Engine.unsignedByte(script[pos + 4]), 0)) {
                                                                                                        Engine.writeShort((short) 100, script, pos);
                                                                                                        pos += 5;
                                                                                                        unit.scriptOffset += 5;
                                                                                                    }
                                                                                                    break handled;
                                                                                                }
                                                                                                if (opcode < 8000) {
                                                                                                    Engine.writeShort((short) 8063, script, pos);
                                                                                                }
                                                                                                // Waits for the units that command 61 marked with
                                                                                                // scriptFlags 0x100. A unit counts as arrived once its
                                                                                                // 0x4000000 flag is no longer set.
                                                                                                for (int k = GameView.this.unitCount - 1; k >= 0; k--) {
                                                                                                    TrackState member = GameView.this.units[k];
                                                                                                    if ((member.scriptFlags & 0x100) != 0) {
                                                                                                        int flags = member.flags;
                                                                                                        if ((flags & 0x4000000) == 0) {
                                                                                                            member.flags = flags & Engine.invert(67108864);
                                                                                                            member.scriptFlags &= Engine.invert(256);
                                                                                                            Engine.writeShort((short) 63, script, pos);
                                                                                                            pos += 2;
                                                                                                            unit.scriptOffset += 2;
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                                break handled;
                                                                                            }
                                                                                            // Command 56 waits on the selected unit's animation
                                                                                            // and is two bytes. With no selected unit or no
                                                                                            // actor, it is passed over.
                                                                                            TrackState selected = GameView.selectedUnit;
                                                                                            if (selected == null) {
                                                                                                pos += 2;
                                                                                                unit.scriptOffset += 2;
                                                                                                break handled;
                                                                                            }
                                                                                            if (selected.sprite == null) {
                                                                                                pos += 2;
                                                                                                unit.scriptOffset += 2;
                                                                                                break handled;
                                                                                            }
                                                                                            if (opcode < 8000) {
                                                                                                Engine.writeShort((short) 8056, script, pos);
                                                                                            }
                                                                                            Actor actor = selected.sprite;
                                                                                            byte state = actor.state;
                                                                                            // The wait ends once bit 0 of state is set. That
                                                                                            // bit is cleared with loopMask, so a later wait does
                                                                                            // not finish at once.
                                                                                            if ((state & 1) != 0) {
                                                                                                actor.state = (byte) (state & loopMask);
                                                                                                Engine.writeShort((short) 56, script, pos);
                                                                                                pos += 2;
                                                                                                unit.scriptOffset += 2;
                                                                                            }
                                                                                            break handled;
                                                                                        }
                                                                                        // Command 53 is the same wait for the unit with the
                                                                                        // id at +2, and is four bytes.
                                                                                        TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                                                        if (target == null) {
                                                                                            pos += 4;
                                                                                            unit.scriptOffset += 4;
                                                                                            break handled;
                                                                                        }
                                                                                        if (target.sprite == null) {
                                                                                            pos += 4;
                                                                                            unit.scriptOffset += 4;
                                                                                            break handled;
                                                                                        }
                                                                                        if (opcode < 8000) {
                                                                                            Engine.writeShort((short) 8053, script, pos);
                                                                                        }
                                                                                        Actor actor = target.sprite;
                                                                                        byte state = actor.state;
                                                                                        if ((state & 1) != 0) {
                                                                                            actor.state = (byte) (state & loopMask);
                                                                                            Engine.writeShort((short) 53, script, pos);
                                                                                            pos += 4;
                                                                                            unit.scriptOffset += 4;
                                                                                        }
                                                                                        break handled;
                                                                                    }
                                                                                }
                                                                                // The event starts and the command yields without
                                                                                // checking it. isEventRunning is first asked on the
                                                                                // next call.
                                                                                if (opcode < 8000) {
                                                                                    GameView.this.startEvent(Engine.readShort(script, pos + 2));
                                                                                    Engine.writeShort((short) 8042, script, pos);
                                                                                    break handled;
                                                                                }
                                                                                if (!GameView.this.isEventRunning()) {
                                                                                    Engine.writeShort((short) 42, script, pos);
                                                                                    pos += 4;
                                                                                    unit.scriptOffset += 4;
                                                                                }
                                                                                break handled;
                                                                            }
                                                                        }
                                                                        // Command 28 has five bytes: a tile at +2,+3 and a
                                                                        // speed at +4. The scroll starts once, then the
                                                                        // command waits until the camera is no longer busy.
                                                                        if (opcode < 8000) {
                                                                            setFocusSpeed(script[pos + 4]);
                                                                            focusOn(script[pos + 2], script[pos + 3], 1);
                                                                            Engine.writeShort((short) 8028, script, pos);
                                                                        }
                                                                        if (!isBusy()) {
                                                                            Engine.writeShort((short) 28, script, pos);
                                                                            pos += 5;
                                                                            unit.scriptOffset += 5;
                                                                        }
                                                                        break handled;
                                                                    }
                                                                }
                                                                // Command 27 is five bytes. panCamera runs only on
                                                                // the first pass, then the command waits in the same
                                                                // way as 28.
                                                                if (opcode < 8000) {
                                                                    panCamera(script[pos + 2], script[pos + 3], script[pos + 4]);
                                                                    Engine.writeShort((short) 8027, script, pos);
                                                                }
                                                                if (!isBusy()) {
                                                                    Engine.writeShort((short) 27, script, pos);
                                                                    pos += 5;
                                                                    unit.scriptOffset += 5;
                                                                }
                                                                break handled;
                                                        }
                                                        // Command 15 has six bytes: a unit id at +2 and a
                                                        // flag id at +4. When no unit has that id, it is
                                                        // passed over.
                                                        TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                        if (target != null) {
                                                            if (target.hp <= 0) {
                                                                if (opcode < 8000) {
                                                                    Engine.writeShort((short) 8015, script, pos);
                                                                }
                                                            } else {
                                                                pos += 6;
                                                                unit.scriptOffset += 6;
                                                            }
                                                            if ((target.flags & 0x200000) != 0) {
                                                                setFlag(Engine.readShort(script, pos + 4));
                                                                Engine.writeShort((short) 15, script, pos);
                                                                pos += 6;
                                                                unit.scriptOffset += 6;
                                                            }
                                                        } else {
                                                            pos += 6;
                                                            unit.scriptOffset += 6;
                                                        }
                                                    } else {
                                                        // Command 71 has seven bytes. It fills an inclusive
                                                        // rectangle with one terrain value and keeps the
                                                        // rectangle in the region fields. If left is greater
                                                        // than right, or top greater than bottom, no tile is
                                                        // written.
                                                        byte left = script[pos + 2];
                                                        int top = script[pos + 3];
                                                        byte right = script[pos + 4];
                                                        byte bottom = script[pos + 5];
                                                        byte terrain = script[pos + 6];
                                                        regionLeft = left;
                                                        regionTop = top;
                                                        this.regionRight = right;
                                                        this.regionBottom = bottom;
                                                        this.regionTerrain = terrain;
                                                        for (int y = top; y <= bottom; y++) {
                                                            for (int x = left; x <= right; x++) {
                                                                Camera.setTileData(x, y, terrain);
                                                            }
                                                        }
                                                        pos += 7;
                                                        unit.scriptOffset += 7;
                                                    }
                                                } else {
                                                    // Command 70 is three bytes. Like every command in
                                                    // this block, it yields after running.
                                                    GameView.this.setLightMode(script[pos + 2]);
                                                    pos += 3;
                                                    unit.scriptOffset += 3;
                                                }
                                            }
                                            // Ends this call. The offset points either past the
                                            // command or, for a wait that is not finished, still
                                            // at it.
                                            yielded = 1;
                                            continue;
                                        }
                                        // Commands 10 and 11 set and clear the flag whose id is
                                        // the unsigned byte at +2, so from 0 to 255. Both are four
                                        // bytes.
                                        clearFlag(Engine.unsignedByte(script[pos + 2]));
                                        pos += 4;
                                        unit.scriptOffset += 4;
                                        continue nextOp;
                                    }
                                    setFlag(Engine.unsignedByte(script[pos + 2]));
                                    pos += 4;
                                    unit.scriptOffset += 4;
                                    continue nextOp;
                                }
                                // Command 3 jumps when the flag is clear, and command 2 when it is
                                // set. The four-byte target at +4 is an absolute index into
                                // script, not an offset from scriptBase. When no jump is taken,
                                // the command is eight bytes.
                                if (!isFlagSet(Engine.unsignedByte(script[pos + 2]))) {
                                    pos += 4;
                                    pos = Engine.readInt(script, pos);
                                    // jumpScript must leave scriptBase + scriptOffset equal to
                                    // pos, because the next command is read from pos.
                                    jumpScript(unit, pos);
                                    continue nextOp;
                                }
                                pos += 8;
                                unit.scriptOffset += 8;
                                continue nextOp;
                            }
                            if (isFlagSet(Engine.unsignedByte(script[pos + 2]))) {
                                pos += 4;
                                pos = Engine.readInt(script, pos);
                                jumpScript(unit, pos);
                                continue nextOp;
                            }
                            pos += 8;
                            unit.scriptOffset += 8;
                            continue nextOp;
                        }
                        // Command 1 always jumps, using the absolute target stored at +2.
                        pos += 2;
                        pos = Engine.readInt(script, pos);
                        jumpScript(unit, pos);
                        continue nextOp;
                    }
                    return false;
                }
            }
            // Reached only when there is no unit or no script.
            return true;
        }

        // Mode 0 jumps the camera to the tile at once; any other mode scrolls to it.
        void focusOn(int tileX, int tileY, int mode) {
            if (mode == 0) {
                focusMode = 4;
                // Height levels above the first move the scriptRunner. A getStackHeight of 0 or less gives no
                // shift, and 3 gives 2 levels.
                int height = Camera.getStackHeight(tileX, tileY) - 1;
                if (height < 0) {
                    height = 0;
                }
                GameView.cameraX = Camera.tilePixelW * tileX;
                GameView.cameraY = Camera.tilePixelH * tileY;
                System.out.println(tileX + "," + tileY + "goto:" + Camera.tilePixelW + "," + Camera.tilePixelH);
                int pixelX = GameView.cameraX;
                // The focus tile is taken before the height shift, so it stays the requested tile.
                // For example, with tilePixelW 16, tileX 5, heightOffsetX 2 and 2 levels: cursorX is
                // 5 and cameraX is 80 + 4 = 84.
                GameView.cursorX = pixelX / Camera.tilePixelW;
                GameView.cursorY = GameView.cameraY / Camera.tilePixelH;
                System.out.println(new StringBuilder("org:").append(GameView.cameraX).append(",").append(GameView.cameraY)
                        .toString());
                int baseX = GameView.cameraX;
                GameView.cameraX = Camera.heightOffsetX * height + baseX;
                GameView.cameraY -= height * Camera.rowPitch;
                System.out.println(new StringBuilder("aft:").append(GameView.cameraX).append(",").append(GameView.cameraY)
                        .toString());
                Camera.computeViewport(GameView.cameraX, GameView.cameraY);
                int found = Camera.getTileUnit(GameView.cursorX, GameView.cursorY);
                // The selection changes only when the focused tile holds a unit.
                if (found > 0) {
                    GameView.selectedUnit = GameView.this.units[found - 1];
                }
                GameView.this.moveCursorTo(GameView.cursorX, GameView.cursorY);
            } else {
                focusMode = 1;
                GameView.cursorX = tileX;
                GameView.cursorY = tileY;
                int fromX = GameView.cameraX;
                int fromY = GameView.cameraY;
                // Scrolls from the current camera to the tile's pixel origin at focusSpeed, so
                // setFocusSpeed must come first.
                GameView.this.startScroll(fromX, fromY, tileX * Camera.tilePixelW, tileY * Camera.tilePixelH, this.focusSpeed);
                focusTargetX = tileX;
                focusTargetY = tileY;
            }
        }

        /**
         * Uses the unit's tile at the time of the call. Later moves of the unit are not followed.
         */
        void focusOnUnit(TrackState target, int mode) {
            focusOn(target.tileX, target.tileY, mode);
        }

        void setFocusSpeed(int speed) {
            this.focusSpeed = speed;
        }

        /**
         * Ends the running script. With scriptUnit null, every later run() returns true until a
         * new unit is set.
         */
        void finish() {
            GameView.this.shakeTime = 0;
            GameView.this.shakeStrength = 0;
            GameView.this.shakeX = 0;
            // Input goes back to mode 1 unless bit 2 of options is set.
            if ((GameView.this.options & 2) == 0) {
                GameView.this.setLightMode(1);
            }
            paletteGroup = 0;
            scriptUnit = null;
        }
    }
}
