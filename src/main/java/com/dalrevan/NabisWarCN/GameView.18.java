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
 * Game screen and its battle state. Most of it is static and shared, so the nested Mover reads and
 * writes the same units, camera and flags as the view itself.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    static int cameraX;
    static int cameraY;
    static int focusX;
    static int focusY;
    static TrackState selectedUnit;
    static int armyCount;
    static int turnCount;
    static SoundPlayer soundPlayer = new SoundPlayer();
    static Engine engine = new Engine();
    static Canvas canvas = new Canvas();
    static AnimationManager animations = new AnimationManager();
    static MessageBox messageBox = new MessageBox();
    /**
     * Value stack for script command 81. There is room for ten values, so stackSize must be below
     * 10 before each push.
     */
    static int[] stack = new int[10];
    static int stackSize = 0;
    static boolean applyToGroup = false;
    static byte currentTrack;
    int touchX;
    int touchY;
    int touchAction;
    int[][] pathCosts;
    String[] menuLabels;
    private MainActivity activity;
    private TextView statusText;
    private Paint paint;
    int hudX;
    int hudY;
    int selectedIndex;
    int itemCount;
    public int speed = 1;
    int phase = 0;
    byte difficulty = 3;
    Effect player = new Effect();
    Random random = new Random();
    private int frameCounter = 0;
    int coins = 0;
    int scrollOffset = 0;
    int options = 0;
    int winCondition = 0;
    int loseCondition = 0;
    boolean paused = false;
    int viewWidth = Canvas.width;
    int viewHeight = Canvas.height;
    int viewX = 0;
    boolean dirty = false;
    boolean running = true;
    boolean redraw = false;
    TileMap map = new TileMap();
    int unitCount = 0;
    /**
     * Unit slots. The map stores a unit as its slot index plus one, so 0 means an empty tile, and
     * only the first unitCount slots are in use.
     */
    TrackState[] units = new TrackState[128];
    StageStatus status = new StageStatus();
    int lastEffect = 0;
    FrameInfo[] effects = new FrameInfo[64];
    int stageId = 0;
    int previousStageId = 0;
    boolean gameOver = false;
    int bossIndex = 0;
    int[][] textLines = new int[7][];
    int[] cursorPos = new int[2];
    int menuState = 0;
    boolean skipStage = false;
    int animTick = 0;
    int[] menuItems = {99, 103, 59, 60, 0};
    int tipIndex = 0;
    int countdown = 0;
    /**
     * Direction index to tile step, paired with dirY: 0 is (0,-1), 1 is (1,0), 2 is (-1,0), 3 is
     * (0,1). Script commands that take a direction byte index these arrays, so the byte must be 0
     * to 3.
     */
    final int[] dirX = {0, 1, -1, 0};
    final int[] dirY = {-1, 0, 0, 1};
    int hoverIndex = -1;
    int moveCost = 0;
    int scrollSpeed = 0;
    int scrollTick = 0;
    int turnPhase = 0;
    int actionPoints = 5;
    /**
     * Indices into units for the current group, valid up to groupSize. Effect commands 95 to 99
     * walk this list when applyToGroup is set.
     */
    int[] groupMembers = new int[50];
    int groupSize = 0;
    final int[] frameOrder = {0, 3, 5, 6, 4};
    final int[] levelBounds = {0, 0, 11, 11};
    int selectionStart = 0;
    int selectionEnd = 0;
    int cellSize = 8;
    int helpPage = 0;
    int[][] rangeMap;
    int[][] attackMap;
    int[][] dangerMap;
    int[] pathX;
    final int[] moveOrder;
    int pathLength;
    int bestScore;
    int shakeTime;
    int shakeX;
    int shakeY;
    int shakeStrength;
    int targetIndex;
    int bestX;
    int bestY;
    int bestDir;
    int candidateCount;
    int eventTimer;
    private SurfaceHolder surfaceHolder;

    /**
     * Runs one unit's event script and keeps the camera focus and effect-layer state that those
     * scripts change. currentSprite is the unit whose script runs; while it is null, run() has
     * nothing to do.
     */
    class Mover {
        int regionLeft;
        int regionTop;
        int regionRight;
        int regionBottom;
        int regionTerrain;
        int delayCounter;
        int focusSpeed;
        int focusTargetX;
        int focusTargetY;
        int offsetX;
        int offsetY;
        int focusMode;
        TrackState currentSprite = null;
        byte[] script = null;
        int dataOffset = 0;
        int dataIndex = 0;
        TrackState fallbackActor = new TrackState();
        final int[] stepX = {0, 1, -1, 0};
        final int[] stepY = {-1, 0, 0, 1};
        final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128};
        byte[] opcodeBuffer = new byte[512];

        // Runs the unit's script from its saved offset. Returns false when the script yields,
        // true when it has ended or there is nothing to run. A command whose opcode has 8000
        // added was already started and is being waited on.
        boolean run() {
            TrackState unit = currentSprite;
            // Computed once per call and used to clear bit 0 of an actor's animState after a wait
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
                                                                // goes through TeamTable.get(2, …) so it compares
                                                                // directly with the low three bits of a unit's
                                                                // flags.
                                                                int team = TeamTable.get(2, script[pos + 2]);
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
                                                                int team = TeamTable.get(2, script[pos + 6]);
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
                                                                                        GameView.this.status.flags |= 0x200;
                                                                                        GameView.this.shakeTime = 20;
                                                                                        GameView.this.shakeStrength = 3;
                                                                                        pos += 2;
                                                                                        unit.scriptOffset += 2;
                                                                                        break handled;
                                                                                    }
                                                                                    case 21: {
                                                                                        GameView.this.shakeX = 0;
                                                                                        GameView.this.shakeY = 0;
                                                                                        GameView.this.status.flags &= ~0x200;
                                                                                        pos += 2;
                                                                                        unit.scriptOffset += 2;
                                                                                        break handled;
                                                                                    }
                                                                                    case 22: {
                                                                                        Effect state = GameView.this.player;
                                                                                        // The player effect changes only from mode 11 to
                                                                                        // mode 12 here, and from mode 10 to mode 13 in
                                                                                        // command 23. Any other mode is left as it is, while
                                                                                        // bit 0x100 is still cleared or set.
                                                                                        if (state.mode == 11) {
                                                                                            state.setMode(12);
                                                                                        }
                                                                                        GameView.this.status.flags &= ~0x100;
                                                                                        pos += 2;
                                                                                        unit.scriptOffset += 2;
                                                                                        break handled;
                                                                                    }
                                                                                    case 23: {
                                                                                        Effect state = GameView.this.player;
                                                                                        if (state.mode == 10) {
                                                                                            state.setMode(13);
                                                                                        }
                                                                                        GameView.this.status.flags |= 0x100;
                                                                                        pos += 2;
                                                                                        unit.scriptOffset += 2;
                                                                                        break handled;
                                                                                    }
                                                                                    case 24:
                                                                                        if (GameView.this.player.isDone()) {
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
                                                                                        // unitAt returns a slot index plus one, and 0 for an
                                                                                        // empty tile. If the tile is empty, the current
                                                                                        // selection stays as it was.
                                                                                        int found = TileMap.unitAt(x, y);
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
                                                                                        // Saved before stageId is overwritten, so the stage
                                                                                        // being left stays known.
                                                                                        GameView.this.previousStageId = GameView.this.stageId;
                                                                                        GameView.this.stageId = script[pos + 2];
                                                                                        // When the second byte is 1, the new stage starts in
                                                                                        // place and this script carries on past the
                                                                                        // four-byte command on the next call.
                                                                                        if (script[pos + 3] == 1) {
                                                                                            GameView.this.startStage(1);
                                                                                            GameView.this.frameCounter = 200;
                                                                                            pos += 4;
                                                                                            unit.scriptOffset += 4;
                                                                                            break handled;
                                                                                        }
                                                                                        GameView.this.frameCounter = 30;
                                                                                        GameView.this.player.mode = 11;
                                                                                        // Otherwise the script is shut down before the stage
                                                                                        // is rebuilt. finish() clears currentSprite, so the
                                                                                        // method returns at once without moving the offset.
                                                                                        finish();
                                                                                        GameView.this.resetStage();
                                                                                        GameView.this.loadStage();
                                                                                        if (GameView.this.skipStage) {
                                                                                            GameView.this.skipStage = false;
                                                                                        }
                                                                                        return false;
                                                                                    }
                                                                                    case 32: {
                                                                                        // Victory (32) and defeat (33) end the script
                                                                                        // without advancing. Because finish() clears
                                                                                        // currentSprite, later calls return true straight
                                                                                        // away.
                                                                                        GameView.this.showVictory(1);
                                                                                        GameView.this.frameCounter = 1000;
                                                                                        finish();
                                                                                        break handled;
                                                                                    }
                                                                                    case 33: {
                                                                                        GameView.this.showDefeat();
                                                                                        GameView.this.frameCounter = 9999;
                                                                                        finish();
                                                                                        break handled;
                                                                                    }
                                                                                    case 34:
                                                                                        // A signed add. For example, a byte of 0xFF takes
                                                                                        // one from dataOffset.
                                                                                        dataOffset += script[pos + 2];
                                                                                        pos += 3;
                                                                                        unit.scriptOffset += 3;
                                                                                        break handled;
                                                                                    case 35: {
                                                                                        // Commands 35, 36 and 37 compare dataOffset with a
                                                                                        // signed byte (greater, equal, less) and set the
                                                                                        // flag id at +3. Each is five bytes.
                                                                                        if (dataOffset > script[pos + 2]) {
                                                                                            setFlag(Engine.readShort(script, pos + 3));
                                                                                        }
                                                                                        pos += 5;
                                                                                        unit.scriptOffset += 5;
                                                                                        break handled;
                                                                                    }
                                                                                    case 36: {
                                                                                        if (dataOffset == script[pos + 2]) {
                                                                                            setFlag(Engine.readShort(script, pos + 3));
                                                                                        }
                                                                                        pos += 5;
                                                                                        unit.scriptOffset += 5;
                                                                                        break handled;
                                                                                    }
                                                                                    case 37: {
                                                                                        if (dataOffset < script[pos + 2]) {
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
                                                                                        GameView.this.showMessageBox(side, Engine.toUnsigned(script[pos + 3]), boxFlags);
                                                                                        GameView.this.frameCounter = 90;
                                                                                        pos += 5;
                                                                                        unit.scriptOffset += 5;
                                                                                        break handled;
                                                                                    }
                                                                                    case 41:
                                                                                        // Command 41 waits on the same two bytes until the
                                                                                        // message box reports it is closed.
                                                                                        if (GameView.messageBox.isClosed()) {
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
                                                                                                                int found = TileMap.unitAt(selected.tileX, selected.tileY);
                                                                                                                TileMap.setUnitAt(selected.tileX, selected.tileY, 0);
                                                                                                                TileMap.setHiddenUnitAt(selected.tileX, selected.tileY, found);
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
                                                                                                                    Engine.toUnsigned(script[pos + 4]), 1)) {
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
                                                                                                            if (GameView.this.isMenuClosed()) {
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
                                                                                                                            TileMap.setLinkAt(unit.tileX - 2, unit.tileY + 1, 0);
                                                                                                                            TileMap.setLinkAt(unit.tileX - 1, unit.tileY - 2, 0);
                                                                                                                            GameView.this.units[k].flags &= ~0x200;
                                                                                                                        } else {
                                                                                                                            if (unit.direction == 2) {
                                                                                                                                // The link stores the matched slot plus one, so 0
                                                                                                                                // can stand for no link.
                                                                                                                                TileMap.setLinkAt(unit.tileX - 2, unit.tileY + 1, k + 1);
                                                                                                                            } else {
                                                                                                                                TileMap.setLinkAt(unit.tileX - 1, unit.tileY - 2, k + 1);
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
                                                                                                                    int found = TileMap.unitAt(script[pos + 2], script[pos + 3]);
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
                                                                                                                        int found = TileMap.unitAt(x, script[yPos]);
                                                                                                                        // The cargo entry takes whatever unitAt returned for
                                                                                                                        // that tile, which is 0 when the tile is empty.
                                                                                                                        TileMap.setCargoAt(script[xPos], script[yPos], found);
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
                                                                                                                            Actor actor = target.actor;
                                                                                                                            if (actor != null) {
                                                                                                                                actor.imageId = Engine.readShort(script, pos + 4);
                                                                                                                                GameView.animations.apply(target.actor);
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
                                                                                                                            Actor actor = target.actor;
                                                                                                                            if (actor != null) {
                                                                                                                                actor.frame = -1;
                                                                                                                                actor.sequence = script[pos + 4];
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
                                                                                                                            Actor actor = selected.actor;
                                                                                                                            if (actor != null) {
                                                                                                                                actor.imageId = Engine.readShort(script, pos + 2);
                                                                                                                                GameView.animations.apply(selected.actor);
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
                                                                                                                            Actor actor = selected.actor;
                                                                                                                            if (actor != null) {
                                                                                                                                actor.frame = -1;
                                                                                                                                // The sequence is offset by the selected unit's
                                                                                                                                // facing, so the script gives the base of four
                                                                                                                                // direction-ordered sequences.
                                                                                                                                actor.sequence = script[pos + 2] + selected.direction;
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
                                                                                                                                // new type at +4. The type indexes UnitTable.stats
                                                                                                                                // and must be a valid row.
                                                                                                                                short type = Engine.readShort(script, pos + 4);
                                                                                                                                target.typeId = type;
                                                                                                                                short[][] stats = UnitTable.stats;
                                                                                                                                // HP and MP are set to the new maximums, so the unit
                                                                                                                                // comes out fully healed.
                                                                                                                                target.maxHp = target.hp = stats[type][0];
                                                                                                                                target.maxMp = target.mp = stats[type][1];
                                                                                                                                target.moveRange = (byte) stats[type][2];
                                                                                                                                target.attackRange = (byte) stats[type][3];
                                                                                                                                target.attack = stats[type][4];
                                                                                                                                target.defense = stats[type][5];
                                                                                                                                target.agility = stats[type][6];
                                                                                                                                target.luck = stats[type][7];
                                                                                                                                target.skill = stats[type][9];
                                                                                                                                target.resistance = stats[type][10];
                                                                                                                                target.morale = stats[type][11];
                                                                                                                                short reserved = stats[type][12];
                                                                                                                                target.rank = (byte) stats[type][13];
                                                                                                                                // These columns pass through a byte, so only values
                                                                                                                                // from -128 to 127 come through unchanged. For
                                                                                                                                // example, 200 becomes -56.
                                                                                                                                target.moveType = (short) (byte) stats[type][15];
                                                                                                                                target.armorType = (short) (byte) stats[type][16];
                                                                                                                                target.ability1 = stats[type][20];
                                                                                                                                target.ability2 = stats[type][21];
                                                                                                                                target.ability3 = stats[type][22];
                                                                                                                                target.ability4 = stats[type][23];
                                                                                                                                target.ability5 = stats[type][24];
                                                                                                                                short[] weapons = target.weaponSlots;
                                                                                                                                weapons[0] = (short) (byte) stats[type][18];
                                                                                                                                weapons[1] = (short) (byte) stats[type][19];
                                                                                                                                target.drawLayer = stats[type][25];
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
                                                                                                                                target.flags |= TeamTable.get(2, script[pos + 3] & 7);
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
                                                                                                                                        target.flags2 |= 0x100;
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
                                                                                                                                            dx += GameView.this.dirX[script[dirPos]];
                                                                                                                                            dy += GameView.this.dirY[script[dirPos]];
                                                                                                                                        }
                                                                                                                                        // A unit standing on the destination is pushed to a free tile.
                                                                                                                                        int found = TileMap.unitAt(target.tileX + dx, target.tileY + dy);
                                                                                                                                        if (found > 0) {
                                                                                                                                            int[] free = new int[2];
                                                                                                                                            // The occupant's map id and its tile fields are
                                                                                                                                            // moved together. found is reduced by one to turn
                                                                                                                                            // the map id back into a slot index.
                                                                                                                                            GameView.this.findFreeTile(target.tileX + dx, target.tileY + dy, free);
                                                                                                                                            TileMap.setUnitAt(target.tileX + dx, target.tileY + dy, 0);
                                                                                                                                            TileMap.setUnitAt(free[0], free[1], found);
                                                                                                                                            TrackState[] all = GameView.this.units;
                                                                                                                                            found--;
                                                                                                                                            all[found].tileX = free[0];
                                                                                                                                            all[found].tileY = free[1];
                                                                                                                                        }
                                                                                                                                        // Called after the map has been changed, once the
                                                                                                                                        // destination tile no longer holds the other unit's
                                                                                                                                        // id.
                                                                                                                                        GameView.this.refreshUnit(target);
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
                                                                                                                                        int found = TileMap.unitAt(target.tileX, target.tileY);
                                                                                                                                        TileMap.setUnitAt(target.tileX, target.tileY, 0);
                                                                                                                                        byte x = (byte) (target.tileX = script[pos + 4]);
                                                                                                                                        byte y = (byte) (target.tileY = script[pos + 5]);
                                                                                                                                        TileMap.setUnitAt(x, y, found);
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
                                                                                                                                            int hidden = TileMap.hiddenUnitAt(target.tileX, target.tileY);
                                                                                                                                            TileMap.setHiddenUnitAt(target.tileX, target.tileY, 0);
                                                                                                                                            int occupant = TileMap.unitAt(target.tileX, target.tileY);
                                                                                                                                            // A unit that walked onto the tile while it was
                                                                                                                                            // hidden is moved to a free tile. Its old entry here
                                                                                                                                            // is overwritten by the restore below, so it needs
                                                                                                                                            // no separate clear.
                                                                                                                                            if (occupant > 0) {
                                                                                                                                                int[] free = new int[2];
                                                                                                                                                GameView.this.findFreeTile(target.tileX, target.tileY, free);
                                                                                                                                                TileMap.setUnitAt(free[0], free[1], occupant);
                                                                                                                                                TrackState[] all = GameView.this.units;
                                                                                                                                                occupant--;
                                                                                                                                                all[occupant].tileX = free[0];
                                                                                                                                                all[occupant].tileY = free[1];
                                                                                                                                            }
                                                                                                                                            TileMap.setUnitAt(target.tileX, target.tileY, hidden);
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
                                                                                                                                        // hidden layer. unitAt then reads the tile as empty,
                                                                                                                                        // and command 64 can still bring the unit back.
                                                                                                                                        target.flags |= 0x10;
                                                                                                                                        int found = TileMap.unitAt(target.tileX, target.tileY);
                                                                                                                                        TileMap.setUnitAt(target.tileX, target.tileY, 0);
                                                                                                                                        TileMap.setHiddenUnitAt(target.tileX, target.tileY, found);
                                                                                                                                    }
                                                                                                                                    pos += 4;
                                                                                                                                    unit.scriptOffset += 4;
                                                                                                                                    continue nextOp;
                                                                                                                                }
                                                                                                                                case 66: {
                                                                                                                                    TrackState target = findUnit(Engine.readShort(script, pos + 2));
                                                                                                                                    if (target != null) {
                                                                                                                                        byte direction = target.direction = script[pos + 4];
                                                                                                                                        Actor actor = target.actor;
                                                                                                                                        actor.sequence = actor.sequence / 4 + direction;
                                                                                                                                        GameView.animations.apply(actor);
                                                                                                                                    }
                                                                                                                                    pos += 5;
                                                                                                                                    unit.scriptOffset += 5;
                                                                                                                                    break;
                                                                                                                                }
                                                                                                                                default:
                                                                                                                                    switch (opcode) {
                                                                                                                                        case 89:
                                                                                                                                            // Command 89 sets the layer that effect commands 90
                                                                                                                                            // to 99 attach to their effects, until finish()
                                                                                                                                            // resets it to 0.
                                                                                                                                            dataIndex = script[pos + 2];
                                                                                                                                            pos += 3;
                                                                                                                                            unit.scriptOffset += 3;
                                                                                                                                            continue nextOp;
                                                                                                                                        case 90: {
                                                                                                                                            short x = Engine.readShort(script, pos + 5);
                                                                                                                                            short y = Engine.readShort(script, pos + 7);
                                                                                                                                            short image = Engine.readShort(script, pos + 2);
                                                                                                                                            int sequence = Engine.toUnsigned(script[pos + 4]);
                                                                                                                                            int layerPos = pos + 9;
                                                                                                                                            // Relies on spawnEffect leaving lastEffect on the
                                                                                                                                            // slot it filled, since that slot is changed
                                                                                                                                            // straight after.
                                                                                                                                            GameView.this.spawnEffect(image, sequence, 0, x, y, script[layerPos]);
                                                                                                                                            FrameInfo[] list = GameView.this.effects;
                                                                                                                                            int last = GameView.this.lastEffect;
                                                                                                                                            list[last].layer = dataIndex;
                                                                                                                                            list[last].flags |= 0x3000;
                                                                                                                                            // A layer byte of 0 records the effect on the ground
                                                                                                                                            // layer, and any other value on the air layer. Both
                                                                                                                                            // store slot plus one, so 0 means no effect.
                                                                                                                                            if (script[layerPos] == 0) {
                                                                                                                                                last++;
                                                                                                                                                TileMap.setGroundEffectAt(x, y, last);
                                                                                                                                            } else {
                                                                                                                                                last++;
                                                                                                                                                TileMap.setAirEffectAt(x, y, last);
                                                                                                                                            }
                                                                                                                                            pos += 10;
                                                                                                                                            unit.scriptOffset += 10;
                                                                                                                                            continue nextOp;
                                                                                                                                        }
                                                                                                                                        case 91: {
                                                                                                                                            FrameInfo effect = new FrameInfo();
                                                                                                                                            effect.actor = new Actor();
                                                                                                                                            short startX = Engine.readShort(script, pos + 5);
                                                                                                                                            short startY = Engine.readShort(script, pos + 7);
                                                                                                                                            short targetX = Engine.readShort(script, pos + 9);
                                                                                                                                            // Command 91 has fourteen bytes: an image at +2, a
                                                                                                                                            // sequence at +4, a start at +5, a target at +9, and
                                                                                                                                            // a speed factor at +13.
                                                                                                                                            short targetY = Engine.readShort(script, pos + 11);
                                                                                                                                            int[] velocity = new int[2];
                                                                                                                                            byte speedFactor = script[pos + 13];
                                                                                                                                            effect.actor.imageId = Engine.readShort(script, pos + 2);
                                                                                                                                            effect.actor.sequence = Engine.toUnsigned(script[pos + 4]);
                                                                                                                                            GameView.animations.load(effect.actor);
                                                                                                                                            // The drawn position is the script point moved by
                                                                                                                                            // 156 and 45. For example, (10, 20) becomes (166,
                                                                                                                                            // 65).
                                                                                                                                            int x = effect.x = startX + 156;
                                                                                                                                            int y = effect.y = startY + 45;
                                                                                                                                            effect.frame = 0;
                                                                                                                                            short toX = effect.targetX = targetX;
                                                                                                                                            short toY = effect.targetY = targetY;
                                                                                                                                            GameView.this.computeVelocity(x, y, toX, toY, velocity);
                                                                                                                                            // The velocity from computeVelocity is scaled by the
                                                                                                                                            // signed speed factor. A factor of 3 triples both
                                                                                                                                            // parts.
                                                                                                                                            velocity[0] *= speedFactor;
                                                                                                                                            velocity[1] *= speedFactor;
                                                                                                                                            effect.velocityX = velocity[0];
                                                                                                                                            effect.velocityY = velocity[1];
                                                                                                                                            // The start in 8-bit fixed point. For example, x 10
                                                                                                                                            // becomes 2560.
                                                                                                                                            effect.fixedX = startX << 8;
                                                                                                                                            effect.fixedY = startY << 8;
                                                                                                                                            effect.flags = 2;
                                                                                                                                            effect.kind = 99;
                                                                                                                                            effect.layer = dataIndex;
                                                                                                                                            GameView.this.addEffect(effect, -1);
                                                                                                                                            pos += 14;
                                                                                                                                            unit.scriptOffset += 14;
                                                                                                                                            continue nextOp;
                                                                                                                                        }
                                                                                                                                        case 92: {
                                                                                                                                            short x = Engine.readShort(script, pos + 5);
                                                                                                                                            short y = Engine.readShort(script, pos + 7);
                                                                                                                                            GameView.this.spawnEffect(Engine.readShort(script, pos + 2),
                                                                                                                                                    Engine.toUnsigned(script[pos + 4]), 2, x + 156,
                                                                                                                                                    y + 45, script[pos + 9]);
                                                                                                                                            FrameInfo[] list = GameView.this.effects;
                                                                                                                                            int last = GameView.this.lastEffect;
                                                                                                                                            list[last].layer = dataIndex;
                                                                                                                                            list[last].flags |= 0x6000;
                                                                                                                                            // The lifetime is a signed byte, so 0x80 to 0xFF
                                                                                                                                            // give negative values. fixedX and fixedY are seeded
                                                                                                                                            // from it and from 1.
                                                                                                                                            list[last].lifetime = (short) script[pos + 10];
                                                                                                                                            list[last].fixedX = list[last].lifetime;
                                                                                                                                            list[last].fixedY = 1;
                                                                                                                                            pos += 11;
                                                                                                                                            unit.scriptOffset += 11;
                                                                                                                                            continue nextOp;
                                                                                                                                        }
                                                                                                                                        case 93: {
                                                                                                                                            FrameInfo effect = new FrameInfo();
                                                                                                                                            effect.actor = new Actor();
                                                                                                                                            short x = Engine.readShort(script, pos + 5);
                                                                                                                                            short y = Engine.readShort(script, pos + 7);
                                                                                                                                            effect.actor.imageId = Engine.readShort(script, pos + 2);
                                                                                                                                            effect.actor.sequence = Engine.toUnsigned(script[pos + 4]);
                                                                                                                                            GameView.animations.load(effect.actor);
                                                                                                                                            effect.x = x + 156;
                                                                                                                                            effect.y = y + 45;
                                                                                                                                            effect.frame = 0;
                                                                                                                                            effect.fixedX = 0;
                                                                                                                                            effect.fixedY = 0;
                                                                                                                                            // Flags 8193, while a projectile uses 2. The byte at
                                                                                                                                            // +9 is passed to addEffect in place of the
                                                                                                                                            // projectile's -1.
                                                                                                                                            effect.flags = 8193;
                                                                                                                                            effect.kind = 99;
                                                                                                                                            byte attach = script[pos + 9];
                                                                                                                                            effect.layer = dataIndex;
                                                                                                                                            GameView.this.addEffect(effect, attach);
                                                                                                                                            pos += 10;
                                                                                                                                            unit.scriptOffset += 10;
                                                                                                                                            continue nextOp;
                                                                                                                                        }
                                                                                                                                        default:
                                                                                                                                            switch (opcode) {
                                                                                                                                                case 95: {
                                                                                                                                                    // In group mode, each member gets its own tile
                                                                                                                                                    // effect. Its effectIndex records the slot that
                                                                                                                                                    // spawnTileEffect leaves in lastEffect.
                                                                                                                                                    if (GameView.applyToGroup) {
                                                                                                                                                        for (int k = 0; k < GameView.this.groupSize; k++) {
                                                                                                                                                            short image = Engine.readShort(script, pos + 2);
                                                                                                                                                            int sequence = Engine.toUnsigned(script[pos + 4]);
                                                                                                                                                            TrackState[] all = GameView.this.units;
                                                                                                                                                            int[] members = GameView.this.groupMembers;
                                                                                                                                                            GameView.this.spawnTileEffect(image, sequence, all[members[k]].tileX, all[members[k]].tileY,
                                                                                                                                                                    script[pos + 5], dataIndex);
                                                                                                                                                            GameView.this.units[GameView.this.groupMembers[k]].effectIndex = GameView.this.lastEffect;
                                                                                                                                                        }
                                                                                                                                                        pos += 6;
                                                                                                                                                        unit.scriptOffset += 6;
                                                                                                                                                        continue;
                                                                                                                                                    }
                                                                                                                                                    if (GameView.selectedUnit == null) {
                                                                                                                                                        continue;
                                                                                                                                                    }
                                                                                                                                                    short image = Engine.readShort(script, pos + 2);
                                                                                                                                                    int sequence = Engine.toUnsigned(script[pos + 4]);
                                                                                                                                                    TrackState selected = GameView.selectedUnit;
                                                                                                                                                    GameView.this.spawnTileEffect(image, sequence, selected.tileX, selected.tileY, script[pos + 5], dataIndex);
                                                                                                                                                    pos += 6;
                                                                                                                                                    unit.scriptOffset += 6;
                                                                                                                                                    continue nextOp;
                                                                                                                                                }
                                                                                                                                                case 96: {
                                                                                                                                                    if (GameView.applyToGroup) {
                                                                                                                                                        for (int k = 0; k < GameView.this.groupSize; k++) {
                                                                                                                                                            TrackState member = GameView.this.units[GameView.this.groupMembers[k]];
                                                                                                                                                            short image = Engine.readShort(script, pos + 2);
                                                                                                                                                            int sequence = Engine.toUnsigned(script[pos + 4]);
                                                                                                                                                            TrackState[] all = GameView.this.units;
                                                                                                                                                            int[] members = GameView.this.groupMembers;
                                                                                                                                                            int px = all[members[k]].pixelX;
                                                                                                                                                            int py = all[members[k]].pixelY;
                                                                                                                                                            GameView.this.spawnUnitEffect(member, image, sequence, px, py, script[pos + 5], script[pos + 6],
                                                                                                                                                                    dataIndex);
                                                                                                                                                            GameView.this.units[GameView.this.groupMembers[k]].effectIndex = GameView.this.lastEffect;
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
                                                                                                                                                    FrameInfo effect = new FrameInfo();
                                                                                                                                                    Actor actor = effect.actor = new Actor();
                                                                                                                                                    int startPos = pos + 5;
                                                                                                                                                    int startX;
                                                                                                                                                    int startY;
                                                                                                                                                    // The shot starts at the top edge, or at the right edge along a diagonal.
                                                                                                                                                    if (script[startPos] == 0) {
                                                                                                                                                        startX = selected.pixelX;
                                                                                                                                                        startY = 0;
                                                                                                                                                    } else if (script[startPos] == 1) {
                                                                                                                                                        // Mode 1 goes back along a 45° line to the first
                                                                                                                                                        // screen edge it meets. With a width of 240 and the
                                                                                                                                                        // unit at (200,100): the gap of 40 is not above 100,
                                                                                                                                                        // so the start is (240,60). With the unit at
                                                                                                                                                        // (50,30): the gap of 190 is above 30, so the start
                                                                                                                                                        // is (80,0).
                                                                                                                                                        int gap = Canvas.width - selected.pixelX;
                                                                                                                                                        if (gap <= selected.pixelY) {
                                                                                                                                                            startX = Canvas.width;
                                                                                                                                                            startY = selected.pixelY - gap;
                                                                                                                                                        } else {
                                                                                                                                                            startX = selected.pixelX + selected.pixelY;
                                                                                                                                                            startY = 0;
                                                                                                                                                        }
                                                                                                                                                    } else {
                                                                                                                                                        // Any other mode starts the shot at the screen
                                                                                                                                                        // origin.
                                                                                                                                                        startX = 0;
                                                                                                                                                        startY = 0;
                                                                                                                                                    }
                                                                                                                                                    int targetX = selected.pixelX;
                                                                                                                                                    int targetY = selected.pixelY;
                                                                                                                                                    int[] velocity = new int[2];
                                                                                                                                                    byte speedFactor = script[pos + 6];
                                                                                                                                                    actor.imageId = Engine.readShort(script, pos + 2);
                                                                                                                                                    effect.actor.sequence = Engine.toUnsigned(script[pos + 4]);
                                                                                                                                                    GameView.animations.load(effect.actor);
                                                                                                                                                    effect.x = startX;
                                                                                                                                                    effect.y = startY;
                                                                                                                                                    effect.frame = 0;
                                                                                                                                                    short toX = effect.targetX = (short) targetX;
                                                                                                                                                    short toY = effect.targetY = (short) targetY;
                                                                                                                                                    GameView.this.computeVelocity(startX, startY, toX, toY, velocity);
                                                                                                                                                    velocity[0] *= speedFactor;
                                                                                                                                                    velocity[1] *= speedFactor;
                                                                                                                                                    effect.velocityX = velocity[0];
                                                                                                                                                    effect.velocityY = velocity[1];
                                                                                                                                                    effect.fixedX = startX << 8;
                                                                                                                                                    effect.fixedY = startY << 8;
                                                                                                                                                    effect.flags = 2;
                                                                                                                                                    effect.kind = 99;
                                                                                                                                                    effect.layer = dataIndex;
                                                                                                                                                    GameView.this.addEffect(effect, -1);
                                                                                                                                                    pos += 7;
                                                                                                                                                    unit.scriptOffset += 7;
                                                                                                                                                    continue nextOp;
                                                                                                                                                }
                                                                                                                                                case 97: {
                                                                                                                                                    if (GameView.applyToGroup) {
                                                                                                                                                        for (int k = 0; k < GameView.this.groupSize; k++) {
                                                                                                                                                            TrackState member = GameView.this.units[GameView.this.groupMembers[k]];
                                                                                                                                                            short image = Engine.readShort(script, pos + 2);
                                                                                                                                                            int sequence = Engine.toUnsigned(script[pos + 4]);
                                                                                                                                                            TrackState[] all = GameView.this.units;
                                                                                                                                                            int[] members = GameView.this.groupMembers;
                                                                                                                                                            int px = all[members[k]].pixelX;
                                                                                                                                                            int py = all[members[k]].pixelY;
                                                                                                                                                            GameView.this.spawnUnitParticles(member, image, sequence, px, py, script[pos + 5], script[pos + 6],
                                                                                                                                                                    dataIndex);
                                                                                                                                                            GameView.this.units[GameView.this.groupMembers[k]].effectIndex = GameView.this.lastEffect;
                                                                                                                                                        }
                                                                                                                                                        pos += 7;
                                                                                                                                                        unit.scriptOffset += 7;
                                                                                                                                                        continue;
                                                                                                                                                    }
                                                                                                                                                    TrackState selected = GameView.selectedUnit;
                                                                                                                                                    if (selected == null) {
                                                                                                                                                        continue;
                                                                                                                                                    }
                                                                                                                                                    int px = selected.pixelX;
                                                                                                                                                    int py = selected.pixelY;
                                                                                                                                                    GameView.this.spawnEffect(Engine.readShort(script, pos + 2),
                                                                                                                                                            Engine.toUnsigned(script[pos + 4]), 2, px, py, script[pos + 5]);
                                                                                                                                                    FrameInfo[] list = GameView.this.effects;
                                                                                                                                                    int last = GameView.this.lastEffect;
                                                                                                                                                    // Unlike commands 92 and 98, the layer comes from
                                                                                                                                                    // the running script unit's drawLayer, not from
                                                                                                                                                    // dataIndex.
                                                                                                                                                    list[last].layer = unit.drawLayer;
                                                                                                                                                    list[last].flags |= 0x6000;
                                                                                                                                                    list[last].lifetime = (short) script[pos + 6];
                                                                                                                                                    list[last].fixedX = list[last].lifetime;
                                                                                                                                                    list[last].fixedY = 1;
                                                                                                                                                    pos += 7;
                                                                                                                                                    unit.scriptOffset += 7;
                                                                                                                                                    continue nextOp;
                                                                                                                                                }
                                                                                                                                                case 98:
                                                                                                                                                case 99: {
                                                                                                                                                    if (GameView.applyToGroup) {
                                                                                                                                                        // In group mode, command 99 passes 1 so that each
                                                                                                                                                        // effect follows its member's facing. Command 98
                                                                                                                                                        // passes 0.
                                                                                                                                                        int faceUnit = opcode == 99 ? 1 : 0;
                                                                                                                                                        for (int k = 0; k < GameView.this.groupSize; k++) {
                                                                                                                                                            short image = Engine.readShort(script, pos + 2);
                                                                                                                                                            int sequence = Engine.toUnsigned(script[pos + 4]);
                                                                                                                                                            TrackState[] all = GameView.this.units;
                                                                                                                                                            int[] members = GameView.this.groupMembers;
                                                                                                                                                            GameView.this.spawnPointEffect(image, sequence, all[members[k]].pixelX, all[members[k]].pixelY, faceUnit,
                                                                                                                                                                    script[pos + 5], dataIndex);
                                                                                                                                                            GameView.this.units[GameView.this.groupMembers[k]].effectIndex = GameView.this.lastEffect;
                                                                                                                                                        }
                                                                                                                                                        pos += 6;
                                                                                                                                                        unit.scriptOffset += 6;
                                                                                                                                                        continue;
                                                                                                                                                    }
                                                                                                                                                    TrackState selected = GameView.selectedUnit;
                                                                                                                                                    if (selected == null) {
                                                                                                                                                        continue;
                                                                                                                                                    }
                                                                                                                                                    FrameInfo effect = new FrameInfo();
                                                                                                                                                    Actor actor = effect.actor = new Actor();
                                                                                                                                                    int x = selected.pixelX;
                                                                                                                                                    int y = selected.pixelY;
                                                                                                                                                    actor.imageId = Engine.readShort(script, pos + 2);
                                                                                                                                                    effect.actor.sequence = Engine.toUnsigned(script[pos + 4]);
                                                                                                                                                    // Only command 99 adds the selected unit's facing to
                                                                                                                                                    // the sequence.
                                                                                                                                                    if (opcode == 99) {
                                                                                                                                                        effect.actor.sequence += GameView.selectedUnit.direction;
                                                                                                                                                    }
                                                                                                                                                    GameView.animations.load(effect.actor);
                                                                                                                                                    effect.x = x;
                                                                                                                                                    effect.y = y;
                                                                                                                                                    effect.frame = 0;
                                                                                                                                                    effect.fixedX = 0;
                                                                                                                                                    effect.fixedY = 0;
                                                                                                                                                    effect.flags = 8193;
                                                                                                                                                    effect.kind = 99;
                                                                                                                                                    byte attach = script[pos + 5];
                                                                                                                                                    effect.layer = dataIndex;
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
                                                                                                            Engine.toUnsigned(script[pos + 4]), 0)) {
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
                                                                                                // flags2 0x100. A unit counts as arrived once its
                                                                                                // 0x4000000 flag is no longer set.
                                                                                                for (int k = GameView.this.unitCount - 1; k >= 0; k--) {
                                                                                                    TrackState member = GameView.this.units[k];
                                                                                                    if ((member.flags2 & 0x100) != 0) {
                                                                                                        int flags = member.flags;
                                                                                                        if ((flags & 0x4000000) == 0) {
                                                                                                            member.flags = flags & Engine.invert(67108864);
                                                                                                            member.flags2 &= Engine.invert(256);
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
                                                                                            if (selected.actor == null) {
                                                                                                pos += 2;
                                                                                                unit.scriptOffset += 2;
                                                                                                break handled;
                                                                                            }
                                                                                            if (opcode < 8000) {
                                                                                                Engine.writeShort((short) 8056, script, pos);
                                                                                            }
                                                                                            Actor actor = selected.actor;
                                                                                            byte state = actor.animState;
                                                                                            // The wait ends once bit 0 of animState is set. That
                                                                                            // bit is cleared with loopMask, so a later wait does
                                                                                            // not finish at once.
                                                                                            if ((state & 1) != 0) {
                                                                                                actor.animState = (byte) (state & loopMask);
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
                                                                                        if (target.actor == null) {
                                                                                            pos += 4;
                                                                                            unit.scriptOffset += 4;
                                                                                            break handled;
                                                                                        }
                                                                                        if (opcode < 8000) {
                                                                                            Engine.writeShort((short) 8053, script, pos);
                                                                                        }
                                                                                        Actor actor = target.actor;
                                                                                        byte state = actor.animState;
                                                                                        if ((state & 1) != 0) {
                                                                                            actor.animState = (byte) (state & loopMask);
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
                                                                TileMap.setTerrain(x, y, terrain);
                                                            }
                                                        }
                                                        pos += 7;
                                                        unit.scriptOffset += 7;
                                                    }
                                                } else {
                                                    // Command 70 is three bytes. Like every command in
                                                    // this block, it yields after running.
                                                    GameView.this.setInputMode(script[pos + 2]);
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
                                        clearFlag(Engine.toUnsigned(script[pos + 2]));
                                        pos += 4;
                                        unit.scriptOffset += 4;
                                        continue nextOp;
                                    }
                                    setFlag(Engine.toUnsigned(script[pos + 2]));
                                    pos += 4;
                                    unit.scriptOffset += 4;
                                    continue nextOp;
                                }
                                // Command 3 jumps when the flag is clear, and command 2 when it is
                                // set. The four-byte target at +4 is an absolute index into
                                // script, not an offset from scriptBase. When no jump is taken,
                                // the command is eight bytes.
                                if (!isFlagSet(Engine.toUnsigned(script[pos + 2]))) {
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
                            if (isFlagSet(Engine.toUnsigned(script[pos + 2]))) {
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
                // Height levels above the first move the camera. A heightAt of 0 or less gives no
                // shift, and 3 gives 2 levels.
                int height = TileMap.heightAt(tileX, tileY) - 1;
                if (height < 0) {
                    height = 0;
                }
                GameView.cameraX = TileMap.tileWidth * tileX;
                GameView.cameraY = TileMap.tileHeight * tileY;
                System.out.println(tileX + "," + tileY + "goto:" + TileMap.tileWidth + "," + TileMap.tileHeight);
                int originX = GameView.cameraX;
                // The focus tile is taken before the height shift, so it stays the requested tile.
                // For example, with tileWidth 16, tileX 5, heightOffsetX 2 and 2 levels: focusX is
                // 5 and cameraX is 80 + 4 = 84.
                GameView.focusX = originX / TileMap.tileWidth;
                GameView.focusY = GameView.cameraY / TileMap.tileHeight;
                System.out.println(androidx.appcompat.app.j_2.a("org:").append(GameView.cameraX).append(",").append(GameView.cameraY)
                        .toString());
                int baseX = GameView.cameraX;
                GameView.cameraX = TileMap.heightOffsetX * height + baseX;
                GameView.cameraY -= height * TileMap.heightOffsetY;
                System.out.println(androidx.appcompat.app.j_2.a("aft:").append(GameView.cameraX).append(",").append(GameView.cameraY)
                        .toString());
                TileMap.scrollTo(GameView.cameraX, GameView.cameraY);
                int found = TileMap.unitAt(GameView.focusX, GameView.focusY);
                // The selection changes only when the focused tile holds a unit.
                if (found > 0) {
                    GameView.selectedUnit = GameView.this.units[found - 1];
                }
                GameView.this.moveCursor(GameView.focusX, GameView.focusY);
            } else {
                focusMode = 1;
                GameView.focusX = tileX;
                GameView.focusY = tileY;
                int fromX = GameView.cameraX;
                int fromY = GameView.cameraY;
                // Scrolls from the current camera to the tile's pixel origin at focusSpeed, so
                // setFocusSpeed must come first.
                GameView.this.scrollCamera(fromX, fromY, tileX * TileMap.tileWidth, tileY * TileMap.tileHeight, this.focusSpeed);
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
         * Ends the running script. With currentSprite null, every later run() returns true until a
         * new unit is set.
         */
        void finish() {
            GameView.this.shakeTime = 0;
            GameView.this.shakeStrength = 0;
            GameView.this.shakeX = 0;
            // Input goes back to mode 1 unless bit 2 of options is set.
            if ((GameView.this.options & 2) == 0) {
                GameView.this.setInputMode(1);
            }
            dataIndex = 0;
            currentSprite = null;
        }
    }
}
