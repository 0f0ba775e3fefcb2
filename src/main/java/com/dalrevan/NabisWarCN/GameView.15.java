package com.dalrevan.NabisWarCN;

import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.Canvas;
import app.draw.Engine;
import draw.SoundPlayer;
import java.util.Random;

/**
 * Battle screen: a SurfaceView holding the map, units and effects, plus the per-tick state machine
 * in advanceState. Much of the battle state is static and shared by all instances.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Move costs per cell. Cleared after every finished or cancelled move.
     */
    static int[][] costMap;
    /**
     * Reach marks written by markReachable from costMap.
     */
    static int[][] distanceGrid;
    static int cameraX;
    static int cameraY;
    static int cursorX;
    static int cursorY;
    /**
     * The unit under focus. Several states fall back to activeUnit when this is null.
     */
    static TrackState selectedUnit;
    /**
     * The cell the active unit started its move from. The undo in state 41 puts the unit back
     * there.
     */
    static int originX;
    static int originY;
    /**
     * The unit whose move is in progress. Set in subState 42 and cleared on cancel.
     */
    static TrackState activeUnit;
    /**
     * The low bit is the side to move. Parity decides the music and when timers tick.
     */
    static int turnCount;
    static SoundPlayer soundPlayer = new SoundPlayer();
    static Engine input = new Engine();
    static Canvas canvas = new Canvas();
    static Camera camera = new Camera();
    static MessageWindow messageWindow = new MessageWindow();
    static boolean menuOpen = false;
    static int menuCursor = 0;
    static byte musicTrack;
    static boolean closingDialog;
    int layoutX;
    int layoutY;
    int layoutMode;
    int[][] tileBuffer;
    int panelX;
    int panelY;
    int savedCount;
    private GameHost host;
    private TextView statusText;
    private Paint paint;
    int pauseTicks;
    /**
     * Set while a computer unit is handled. It decides whether states with no unit return to
     * subState 20 or 30.
     */
    TrackState aiUnit;
    int lastTick;
    int menuCount;
    public int gameSpeed = 1;
    int frame = 0;
    byte difficulty = 3;
    Animator player = new Animator();
    DialogBox dialog = new DialogBox();
    Random random = new Random();
    private int nextScreen = 0;
    int turnDialogId = 0;
    int moveDialogId = 0;
    int touchStartX = 0;
    int touchStartY = 0;
    int touchTime = 0;
    boolean touching = false;
    /**
     * Read once when the view is built, so later changes to Canvas.screenWidth do not reach it.
     */
    int viewWidth = Canvas.screenWidth;
    int viewHeight = Canvas.screenHeight;
    int scrollSpeed = 0;
    boolean paused = false;
    boolean soundOn = true;
    boolean fastForward = false;
    MapRenderer mapRenderer = new MapRenderer();
    int unitCount = 0;
    /**
     * Slots 0 to unitCount-1 are read without null checks, so all of them must be filled. Capacity
     * is 128.
     */
    TrackState[] units = new TrackState[128];
    Buffer playerData = new Buffer();
    int effectCount = 0;
    /**
     * Free slots are null. advanceState walks all 64.
     */
    FrameInfo[] effects = new FrameInfo[64];
    int eventIndex = 0;
    int eventTimer = 0;
    boolean eventPending = false;
    int eventStep = 0;
    int[] eventFlags = new int[50];
    final int[] rowLengths = {7, 7, 7, 7, 7, 12, 12};
    final int[] columnLengths = {7, 7, 8, 8, 8, 11, 11};
    int[][] tables = new int[7][];
    int[] playerStatus = new int[2];
    int fadeTicks = 0;
    boolean openingDialog = false;
    /**
     * subState is the turn step while state is 10, but the return state while state is 110.
     */
    int state = 0;
    int subState = 0;
    int nextSubState = 0;
    /**
     * Paired with diagonalDy by index: (-1,-1), (1,-1), (-1,1), (1,1).
     */
    final int[] diagonalDx = {-1, 1, -1, 1};
    final int[] diagonalDy = {-1, -1, 1, 1};
    int dialogCooldown = 0;
    int hudMode = 0;
    int infoX = 0;
    int infoY = 0;
    int animFrame = 0;
    int animTick = 0;
    int bonusGold = 0;
    int[] partySlots = new int[6];
    int bossIndex = 0;
    int stageId = 0;
    int menuIndex = 0;
    boolean moveCancelled = false;
    boolean canUseSkill = true;
    int[] itemStock = new int[50];
    int itemStockCount = 0;
    final int[] commandIcons = {0, 3, 5, 6, 4};
    final int[] iconOffsetX = {0, 30, -1, 28};
    final int[] iconOffsetY = {0, 0, 11, 11};
    int menuPage = 0;
    int menuRow = 0;
    int visibleRows = 8;
    int listTop = 0;
    int listCursor = 0;
    int[][] terrainCosts;
    int[][] terrainBonus;
    int stageNumber;
    int lootPhase;
    int lootRemaining;
    int lootOffset;
    int lootTimer;
    int expGained;
    int[] lootItems;
    /**
     * The number of valid entries in lootItems.
     */
    int lootItemCount;
    int lootGold;
    TrackState levelUpUnit;
    /**
     * The target cell for computer units, read in subState 43.
     */
    int destX;
    int destY;
    int dialogIndex;
    private SurfaceHolder surfaceHolder;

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
                                                        MapRenderer.setHighlight(list[i].posX, list[i].posY, 0);
                                                    }
                                                    if (GameView.selectedUnit == null) {
                                                        GameView.selectedUnit = GameView.activeUnit;
                                                    }
                                                    TrackState selected = GameView.selectedUnit;
                                                    if (selected != null) {
                                                        // Collect the loot lying on the selected unit's cell
                                                        int lootCell = MapRenderer.getLootCell(selected.posX, selected.posY);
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
                                                                // A loot[0] above zero is an item id. Exactly zero
                                                                // means loot[1] is a gold amount. Each item needs a
                                                                // free slot in lootItems at index lootItemCount.
                                                                if (list[index].loot[0] > 0) {
                                                                    int[] items = lootItems;
                                                                    int count = lootItemCount;
                                                                    items[count] = list[index].loot[0];
                                                                    lootItemCount = count + 1;
                                                                }
                                                                if (list[index].loot[0] == 0) {
                                                                    lootGold += list[index].loot[1];
                                                                }
                                                                // Bit 0x200000 marks the dropping unit's loot as
                                                                // taken. Clearing the cell stops it from being
                                                                // collected a second time.
                                                                list[index].flags |= 0x200000;
                                                                MapRenderer.setLootCell(looter.posX, looter.posY, 0);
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
                                                            playerData.gold += gold;
                                                        }
                                                        for (int i = 0; i < lootItemCount; i++) {
                                                            addItem(lootItems[i], 1);
                                                        }
                                                        if (expGained > 0) {
                                                            String text = androidx.appcompat.app.j_2.a("\u5f97\u5230 ")
                                                                    .append(expGained).append(" \u9ede\u7d93\u9a57\u503c")
                                                                    .toString();
                                                            messageWindow.show(text, 0, 0, 0, 0, 0, canvas.textWidth(text.toString()) + 24, 48, 20L, 6);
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
                                                    GameView.selectedUnit = GameView.activeUnit;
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
                                                if (levelUpFinished()) {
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
                                                            String text = androidx.appcompat.app.j_2.a("\u5f97\u5230\u91d1\u9322 ")
                                                                    .append(lootGold).append(" \u5169").toString();
                                                            messageWindow.show(text, 0, 0, 0, 0, 0, canvas.textWidth(text.toString()) + 24, 48, 20L, 6);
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
                                    } else if (dialog.update()) {
                                        this.state = 90;
                                        TrackState selected = GameView.selectedUnit;
                                        // After the dialog the cursor goes back onto the unit, and
                                        // state 90 then runs the end-of-action timers.
                                        moveCursorTo(GameView.cursorX = selected.posX, GameView.cursorY = selected.posY);
                                    }
                                } else {
                                    if (GameView.selectedUnit == null) {
                                        GameView.selectedUnit = GameView.activeUnit;
                                    }
                                    TrackState selected = GameView.selectedUnit;
                                    moveCursorTo(GameView.cursorX = selected.posX, GameView.cursorY = selected.posY);
                                    TrackState actor = GameView.selectedUnit;
                                    // Bit 0x1000000 marks the unit as done for this turn.
                                    // SubStates 6 and 20 skip such units, subState 44 will not
                                    // move them, and subState 15 clears the bit for the previous
                                    // side when the next turn starts.
                                    actor.flags |= 0x1000000;
                                    dialog.open(actor, moveDialogId);
                                    this.state = 85;
                                }
                            } else if (handleCommandMenu()) {
                                if (moveCancelled) {
                                    // Undo the move: put the unit back on its starting cell
                                    this.state = 10;
                                    this.subState = 40;
                                    clearMarks(true);
                                    clearGrid(costMap);
                                    TrackState mover = GameView.activeUnit;
                                    // The unit value must be read before the cell is zeroed.
                                    // Swapping these two steps would write 0 to the origin.
                                    int unitCell = MapRenderer.getUnitCell(mover.posX, mover.posY);
                                    TrackState moved = GameView.activeUnit;
                                    MapRenderer.setUnitCell(moved.posX, moved.posY, 0);
                                    MapRenderer.setUnitCell(GameView.originX, GameView.originY, unitCell);
                                    int startX = GameView.originX;
                                    GameView.cursorX = startX;
                                    int startY = GameView.originY;
                                    GameView.cursorY = startY;
                                    TrackState unit = GameView.activeUnit;
                                    GameView.selectedUnit = unit;
                                    unit.posX = startX;
                                    unit.posY = startY;
                                    moveCursorTo(startX, startY);
                                    TrackState selected = GameView.selectedUnit;
                                    // savedFacing was stored in subState 42, so the unit turns
                                    // back to its facing from before the move.
                                    byte facing = selected.facing = selected.savedFacing;
                                    Animation animation = selected.animation;
                                    animation.action = facing + 0;
                                    camera.follow(animation, null);
                                } else {
                                    this.state = 80;
                                }
                            }
                        } else {
                            // This clears bit 0 of the cursor cell, the target mark set in
                            // subState 43, and keeps the other bits.
                            int cellFlags = MapRenderer.getCellFlags(GameView.cursorX, GameView.cursorY) & 0xfe;
                            MapRenderer.setCellFlags(GameView.cursorX, GameView.cursorY, cellFlags);
                            moveCancelled = false;
                            menuIndex = 0;
                            // savedCount keeps the unit's count as it was when the menu opened.
                            savedCount = GameView.selectedUnit.count;
                            prepareMenu();
                            menuOpen = false;
                            menuCursor = -1;
                            TrackState selected = GameView.selectedUnit;
                            // Skills are offered only when the unit has some skill and status bit
                            // 8 is clear. That bit is removed when statusTimers[3] runs out.
                            if (selected.primarySkill + selected.secondarySkill != 0 && (selected.status & 8) == 0) {
                                canUseSkill = true;
                            } else {
                                canUseSkill = false;
                            }
                            menuPage = 0;
                            menuRow = 0;
                            if (GameView.activeUnit == null) {
                                GameView.activeUnit = selected;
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
                                    if (phase == 80 && !isAnimating()) {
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
                                            this.pauseTicks = 10;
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
                    if (countPendingUnits(GameView.turnCount) <= 0) {
                        int turn = GameView.turnCount;
                        // Timers tick only when countPendingUnits reports nothing left to act and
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
                                                unit.accuracy = unit.baseAccuracy;
                                                unit.baseAccuracy = 0;
                                            } else if (slot == 4) {
                                                unit.evasion = unit.baseEvasion;
                                                unit.baseEvasion = 0;
                                            } else if (slot == 5) {
                                                unit.critical = unit.baseCritical;
                                                unit.baseCritical = 0;
                                            } else if (slot == 6) {
                                                unit.attackRange = unit.baseAttackRange;
                                                unit.baseAttackRange = 0;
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
                    if (countPendingUnits(GameView.turnCount) <= 0) {
                        int turn = GameView.turnCount;
                        if ((turn & 1) != 0 || turn <= 0) {
                            for (int i = 0; i < unitCount; i++) {
                                TrackState[] list = units;
                                // The timer pass runs first. A unit whose status slot 1 timer
                                // reaches zero on this tick has already lost status bit 2, so it
                                // takes no damage.
                                if ((list[i].status & 2) != 0) {
                                    // This is an integer percentage of current hp, rounded down.
                                    // With params[27] at 10, hp 57 loses 5 and hp 9 loses 0. While
                                    // params[27] stays between 0 and 100, the loss cannot exceed
                                    // hp.
                                    int damage = list[i].hp * GameData.params[27] / 100;
                                    list[i].hp -= damage;
                                }
                            }
                        }
                    }
                    this.state = 10;
                    this.subState = 17;
                }
            } else if ((GameView.activeUnit.flags & 0x4000000) == 0) {
                this.state = 40;
            }
        } else {
            int currentSubState = this.subState;
            if (currentSubState != 0) {
                if (currentSubState != 1) {
                    if (currentSubState == 6) {
                        // Look for the leader of the side to move, else its first unit
                        setCursorMode(0);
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
                                if ((list[index].flags & 0x1000038) == 0 && isOnSide(list[index], side)) {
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
                                    if ((list[index].flags & 0x38) == 0 && !isOnSide(list[index], side)) {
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
                        int x = GameView.cursorX = list[index].posX;
                        int y = GameView.cursorY = list[index].posY;
                        // The scroll target is the tile's pixel origin, so tile 5 with a tileWidth
                        // of 24 gives 120.
                        startScroll(GameView.cameraX, GameView.cameraY, MapRenderer.tileWidth * x, y * MapRenderer.tileHeight, 26);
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
                                    // Only units with count above zero are handled by the
                                    // computer. Units with count 0 are left to the player in
                                    // subState 30.
                                    if ((list[index].flags & 0x1000038) == 0 && isOnSide(list[index], side) && units[index].count > 0) {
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
                                        int unitIndex = findCursorUnit(turn);
                                        TrackState[] list = units;
                                        GameView.cursorX = list[unitIndex].posX;
                                        GameView.cursorY = list[unitIndex].posY;
                                    } else {
                                        GameView.turnCount = turn + 1;
                                    }
                                } else {
                                    TrackState unit = units[index];
                                    GameView.selectedUnit = unit;
                                    GameView.cursorX = unit.posX;
                                    GameView.cursorY = unit.posY;
                                    this.subState = 22;
                                    this.aiUnit = unit;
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
                                                            if ((list[i].flags & 0x38) == 0 && isOnSide(list[i], previousSide)) {
                                                                units[i].flags &= 0xfeffffff;
                                                            }
                                                        }
                                                    }
                                                    beginTurn(GameView.turnCount & 1);
                                                    this.subState = 16;
                                                    // Music 2 plays for the even side and 3 for the odd
                                                    // side.
                                                    if ((GameView.turnCount & 1) == 0) {
                                                        musicTrack = 2;
                                                    } else {
                                                        musicTrack = 3;
                                                    }
                                                    soundPlayer.playMusic(musicTrack, true, false);
                                                    break;
                                                }
                                            case 16:
                                                if (turnBannerDone()) {
                                                    this.subState = 17;
                                                }
                                                break;
                                            case 17:
                                                // When no units are pending, the side is finished.
                                                if (countPendingUnits(GameView.turnCount) < 1) {
                                                    // This is a pre-increment, so going from 9 to 10
                                                    // calls onTenthTurn. It fires on turns 10, 20, 30
                                                    // and so on.
                                                    if (++GameView.turnCount % 10 == 0) {
                                                        host.onTenthTurn();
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
                                                        if (dialog.current == null && currentSubState == 30) {
                                                            handleMove();
                                                            followCursor();
                                                            TrackState selected = GameView.selectedUnit;
                                                            // Select hands a unit on here only when its count is
                                                            // 0.
                                                            if (selected != null && selected.count == 0 && isSelectPressed()) {
                                                                soundPlayer.playEffect(22);
                                                                this.subState = 40;
                                                            }
                                                        }
                                                        // Clearing aiUnit makes subStates 40 and 42 fall
                                                        // back to 30 rather than 20.
                                                        this.aiUnit = null;
                                                        break;
                                                    case 31:
                                                        {
                                                            int fromX = GameView.cameraX;
                                                            int fromY = GameView.cameraY;
                                                            int tileX = GameView.cursorX;
                                                            int toX = MapRenderer.tileWidth * tileX;
                                                            int tileY = GameView.cursorY;
                                                            startScroll(fromX, fromY, toX, MapRenderer.tileHeight * tileY, 24);
                                                            this.subState = 32;
                                                            break;
                                                        }
                                                    case 32:
                                                        if (scrollView()) {
                                                            this.subState = 30;
                                                            moveCursorTo(GameView.cursorX, GameView.cursorY);
                                                            setCursorMode(1);
                                                        }
                                                        break;
                                                    default:
                                                        switch (currentSubState) {
                                                            case 40:
                                                                {
                                                                    // With no unit, control returns to the loop that
                                                                    // came here: 20 for the computer, 30 for the player.
                                                                    if (GameView.selectedUnit == null) {
                                                                        if (this.aiUnit == null) {
                                                                            this.subState = 30;
                                                                            break;
                                                                        }
                                                                        this.subState = 20;
                                                                        break;
                                                                    }
                                                                    int fromX = GameView.cameraX;
                                                                    int fromY = GameView.cameraY;
                                                                    int tileX = GameView.cursorX;
                                                                    int toX = MapRenderer.tileWidth * tileX;
                                                                    int tileY = GameView.cursorY;
                                                                    startScroll(fromX, fromY, toX, MapRenderer.tileHeight * tileY, 24);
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
                                                                        if (this.aiUnit == null) {
                                                                            this.subState = 30;
                                                                            break;
                                                                        }
                                                                        this.subState = 20;
                                                                        break;
                                                                    }
                                                                    // Remember the start cell and mark the reachable area
                                                                    selected.savedFacing = selected.facing;
                                                                    GameView.originX = GameView.cursorX;
                                                                    GameView.originY = GameView.cursorY;
                                                                    GameView.activeUnit = selected;
                                                                    // Each of these steps needs the one before it:
                                                                    // costMap is cleared, filled with the unit's move
                                                                    // costs and expanded from the origin, and then the
                                                                    // cells within moveRange are marked in distanceGrid.
                                                                    clearGrid(costMap);
                                                                    fillMoveCosts(GameView.activeUnit, costMap);
                                                                    computeReach(costMap, GameView.originX, GameView.originY);
                                                                    markReachable(costMap, distanceGrid, GameView.activeUnit.moveRange, 1);
                                                                    refreshHighlights();
                                                                    this.subState = 43;
                                                                    // Computer units pause 6 ticks before moving, player
                                                                    // units 2.
                                                                    if (GameView.selectedUnit.count > 0) {
                                                                        this.pauseTicks = 6;
                                                                        break;
                                                                    }
                                                                    this.pauseTicks = 2;
                                                                    break;
                                                                }
                                                            case 43:
                                                                if (!isAnimating()) {
                                                                    TrackState selected = GameView.selectedUnit;
                                                                    if (selected.count > 0) {
                                                                        int x = destX;
                                                                        GameView.cursorX = x;
                                                                        int y = destY;
                                                                        GameView.cursorY = y;
                                                                        // A computer unit whose target is its own cell skips
                                                                        // walking and goes straight to the command menu.
                                                                        if (selected.posX == x && selected.posY == y) {
                                                                            this.state = 40;
                                                                            clearMarks(true);
                                                                            clearGrid(costMap);
                                                                        } else {
                                                                            startScroll(GameView.cameraX, GameView.cameraY, x * MapRenderer.tileWidth, y * MapRenderer.tileHeight, 32);
                                                                            this.subState = 50;
                                                                            clearMarks(false);
                                                                            moveCursorTo(GameView.cursorX, GameView.cursorY);
                                                                        }
                                                                        // Bit 0 marks the target cell. State 40 or subState
                                                                        // 51 clears it again.
                                                                        int cellFlags = MapRenderer.getCellFlags(GameView.cursorX, GameView.cursorY) & 0xfe;
                                                                        MapRenderer.setCellFlags(GameView.cursorX, GameView.cursorY, cellFlags | 1);
                                                                    } else {
                                                                        this.subState = 44;
                                                                    }
                                                                }
                                                                break;
                                                            case 44:
                                                                if (isCancelPressed()) {
                                                                    soundPlayer.playEffect(21);
                                                                    this.subState = 30;
                                                                    GameView.activeUnit = null;
                                                                    clearMarks(true);
                                                                    clearGrid(costMap);
                                                                    break;
                                                                }
                                                                handleMove();
                                                                followCursor();
                                                                if (isSelectPressed()) {
                                                                    soundPlayer.playEffect(22);
                                                                    // A unit already done this turn can be looked at but
                                                                    // not moved, so select just returns to 30.
                                                                    if ((GameView.activeUnit.flags & 0x1000000) == 0) {
                                                                        // A target is accepted only when its cell flags are
                                                                        // nonzero once bit 3 is masked off.
                                                                        if ((MapRenderer.getCellFlags(GameView.cursorX, GameView.cursorY) & 0xf7) > 0
                                                                                && GameView.activeUnit != null) {
                                                                            this.subState = 45;
                                                                        }
                                                                    } else {
                                                                        this.subState = 30;
                                                                        GameView.activeUnit = null;
                                                                        clearMarks(true);
                                                                        clearGrid(costMap);
                                                                    }
                                                                }
                                                                break;
                                                            case 45:
                                                                {
                                                                    // Start walking the unit along its path
                                                                    TrackState mover = GameView.activeUnit;
                                                                    mover.flags |= 0x400;
                                                                    mover.moveStep = 0;
                                                                    buildPath(mover, GameView.originX, GameView.originY, GameView.cursorX, GameView.cursorY);
                                                                    GameView.activeUnit.flags |= 0x800;
                                                                    clearMarks(true);
                                                                    TrackState moving = GameView.activeUnit;
                                                                    moving.pixelOffsetX = 0;
                                                                    moving.pixelOffsetY = 0;
                                                                    // This sets the moving flag that state 20 waits on.
                                                                    moving.flags |= 0x4000000;
                                                                    moving.movePath[0] = 0;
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
                                        int cellFlags = MapRenderer.getCellFlags(GameView.cursorX, GameView.cursorY) & 0xfe;
                                        MapRenderer.setCellFlags(GameView.cursorX, GameView.cursorY, cellFlags);
                                    }
                                } else if (scrollView()) {
                                    this.subState = 51;
                                }
                            } else if (GameView.selectedUnit == null) {
                                if (this.aiUnit == null) {
                                    this.subState = 30;
                                } else {
                                    this.subState = 20;
                                }
                            } else {
                                // After the plan, subState 40 runs the same move steps as for the
                                // player, with aiUnit as selectedUnit.
                                planAiMove();
                                this.subState = 40;
                                TrackState unit = this.aiUnit;
                                GameView.selectedUnit = unit;
                                GameView.cursorX = unit.posX;
                                GameView.cursorY = unit.posY;
                            }
                        } else {
                            updateAi();
                        }
                    } else if (scrollView()) {
                        moveCursorTo(GameView.cursorX, GameView.cursorY);
                        if (GameView.selectedUnit.count == 0) {
                            setCursorMode(1);
                        }
                        this.subState = 15;
                    }
                } else {
                    this.subState = 6;
                }
            } else if (!openingDialog) {
                this.subState = 1;
            }
            // The turn dialog reopens whenever dialogCooldown is 0. This method sets it to 10 but
            // does not count it down.
            if (dialogCooldown == 0) {
                dialog.open(null, turnDialogId);
                dialogCooldown = 10;
            }
            // closingDialog is checked before openingDialog, so it takes priority when both are
            // set.
            if (closingDialog) {
                if (dialog.update() || input.isKeyPressed(3)) {
                    closingDialog = false;
                    player.play(13);
                    nextScreen = 21;
                }
            } else if (openingDialog) {
                if (dialog.update()) {
                    openingDialog = false;
                    changeScreen(1);
                    nextScreen = 18;
                    fadeTicks = 16;
                }
            } else {
                dialog.update();
            }
        }
        // Units and effects update on every tick, whatever the state.
        updateUnits();
        FrameInfo[] list = effects;
        // offsetX holds the remaining life and is decremented first. Types 1, 2 and 18 add the
        // tick back, so time never ends them. The low five bits of leftIndex hold the type.
        for (int i = 63; i >= 0; i--) {
            if (list[i] != null) {
                FrameInfo effect = list[i];
                int life = effect.offsetX - 1;
                effect.offsetX = life;
                int type = list[i].leftIndex & 0x1f;
                if (life > 0) {
                    if (type != 1) {
                        if (type != 2) {
                            if (type != 3) {
                                if (type != 18) {
                                    // Type 21 waits tileX ticks and then ends once bit 0 of its
                                    // animation's flagsByte is set. Its life keeps counting down
                                    // in the meantime.
                                    if (type == 21) {
                                        int delay = effect.tileX;
                                        if (delay > 0) {
                                            delay--;
                                            effect.tileX = (short) delay;
                                        } else if ((effect.animRef.flagsByte & 1) != 0) {
                                            effect.offsetX = -1;
                                        }
                                    }
                                } else {
                                    life++;
                                    effect.offsetX = life;
                                    // Setting -1 makes the removal pass below free this effect on
                                    // the same tick.
                                    if ((effect.animRef.flagsByte & 1) != 0) {
                                        effect.offsetX = -1;
                                    }
                                }
                            } else {
                                // Falling effect that bounces on reaching its limit
                                int velocity = effect.left + 3;
                                effect.left = velocity;
                                int step = effect.top += velocity;
                                int position = effect.rightIndex += step;
                                short limit = effect.topIndex;
                                if (position >= limit) {
                                    effect.rightIndex = limit;
                                    effect.left = -velocity / 2;
                                    effect.top = 0;
                                }
                            }
                        } else {
                            life++;
                            effect.offsetX = life;
                            int[] edges = new int[1];
                            // Positions are fixed point with 8 fractional bits, so a fixedX of
                            // 1280 draws at pixel 5. Bit 0 of edges is read after the x call and
                            // bit 1 after the y call.
                            effect.fixedX = advance(effect.top, effect.tileX, effect.fixedX, 0, edges);
                            if ((edges[0] & 1) != 0) {
                                effect.leftIndex |= 0x40000;
                            }
                            int fixedY = effect.fixedY = advance(effect.left, effect.topIndex, effect.fixedY, 1, edges);
                            if ((edges[0] & 2) != 0) {
                                effect.leftIndex |= 0x80000;
                            }
                            effect.pixelX = (short) (effect.fixedX >> 8);
                            effect.rightIndex = (short) (fixedY >> 8);
                            int edgeFlags = edges[0];
                        }
                    } else {
                        life++;
                        effect.offsetX = life;
                    }
                    // Only effects still alive after this tick are advanced.
                    camera.seek(effect.animRef);
                }
            }
        }
        // Removal is a separate pass, so effects that ran out or were set to -1 above are freed on
        // the same tick.
        for (int i = 0; i < 64; i++) {
            FrameInfo[] current = effects;
            if (current[i] != null && current[i].offsetX <= 0) {
                // Effects with bit 0x1000 sit on a map cell. Layer 0 clears the lower effect
                // layer, and any other layer clears the upper one.
                if ((current[i].leftIndex & 0x1000) != 0) {
                    if (current[i].layer == 0) {
                        MapRenderer.setLowerEffect(current[i].cellX, current[i].cellY, 0);
                    } else {
                        MapRenderer.setUpperEffect(current[i].cellX, current[i].cellY, 0);
                    }
                }
                FrameInfo[] remaining = effects;
                remaining[i].animRef = null;
                remaining[i] = null;
            }
        }
        // The window is updated last, so state 110 sees the window as this call leaves it on the
        // next tick.
        messageWindow.update();
    }
}
