package com.dalrevan.NabisWarCN;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.Canvas;
import app.draw.Engine;
import core.SoundPlayer;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    static int[][] rangeMap;
    static int sceneId;
    static int cursorX2;
    static int cursorY2;
    static TrackState self;
    static TrackState ex;
    static int cursor_sortedA;
    public static boolean inGame = false;
    static SoundPlayer player = new SoundPlayer();
    static Canvas s = new Canvas();
    static StageData stageScripts = new StageData();
    static AnimLoader animLoader = new AnimLoader();
    static MessageWindow str3 = new MessageWindow();
    static int launchMode;
    String titleText;
    int[][] tileGrid;
    String[] map_name;
    int originX;
    int originY;
    private GameThread t2;
    private TextView textView;
    int pendingCount;
    int s_search;
    String addrB;
    int frameCount = 0;
    byte gameSpeed = 3;
    Steps steps2 = new Steps();
    private int cursor_army = 0;
    int tickCount = 0;
    int idleTime = 0;
    int options = 0;
    int screenHeight = Canvas.screenHeight;
    int scrollOffset = 0;
    boolean resumeFlag = false;
    boolean sessionActive = false;
    int unit_num2 = 0;
    TrackState[] ut = new TrackState[128];
    Buffer playerData = new Buffer();
    Plate[] s_plate = new Plate[64];
    int selectedIndex = 0;
    int stageId = 0;
    boolean needsRedraw = false;
    int[] pathX = new int[50];
    int[] pathY = new int[50];
    final int[] panelCols = {7, 7, 7, 7, 7, 12, 12};
    final int[] panelRows = {7, 7, 8, 8, 8, 11, 11};
    int[][] panelData = new int[7][];
    int[] touchPoint = new int[2];
    int shopState = 0;
    int tabIndex = 0;
    int tabMode = 0;
    int offsetX = 0;
    int offsetY = 0;
    final int[] cornerDx = {-1, 1, -1, 1};
    final int[] cornerDy = {-1, -1, 1, 1};
    int waveCount = 0;
    int rewardState = 0;
    int allyCount = 0;
    int rewardTotal = 0;
    int rewardShare = 0;
    boolean newGame = true;
    boolean hasSave = false;
    int menuType = 0;
    int menuCursor = 0;
    int ex_c = 5;
    int c_number7 = 0;
    int menuCols = 2;
    int menuOffset = 12;
    int sortKey = 0;
    TileTarget cursorTarget = new TileTarget();
    int dragX = 0;
    int dragY = 0;
    boolean dragging = false;
    RecordData selectedRecord = new RecordData();
    int[] nearbyUnits = new int[50];
    int nearbyCount = 0;
    final int[] iconX = {0, 30, -1, 28};
    final int[] iconY = {0, 0, 11, 11};
    int listTop = 0;
    int listCursor = 0;
    int listPage = 8;
    int cursor_c11 = 0;
    int[][] current_building_attack_loop;
    int[][] current_construction_value;
    int[][] base_value;
    int[][] UI;
    int[] current_red_car;
    int listOffset;
    int listScroll;
    int shopCursor;
    int cursor_c6;
    int fadeWidth2;
    boolean is_win;
    int fadeTimer;
    Buffer[] b_slot;
    int saveSlot;
    int saveCursor;
    int saveState;
    int dialogState;
    int dialogLine;
    int army_speed;
    int cursor3;
    int cursor4;
    int menu_d;
    RecordData pathRecord;
    int d_addr;
    int point_y;
    int map_win;
    int[][] pathSteps;
    int map_name_index;
    int menu_m;
    int net_counter;
    int[] sideCounts;
    int resultType;
    int resultState;
    int resultTimer;
    private SurfaceHolder holder;

    int loadSaveSlot(int slot, int mode) {
        Buffer[] slots = this.b_slot;
        // Slots past the array end report no save. A missing Buffer is created on first use.
        if (slot >= slots.length) {
            return 0;
        }
        try {
            if (slots[slot] == null) {
                slots[slot] = new Buffer();
            }
            Buffer buffer = this.b_slot[slot];
            byte[] tmpBuf = new byte[16384];
            if (!Engine.initSaveFile("save_63temp" + slot)) {
                return 0;
            }
            Engine.readFile(tmpBuf, 16384);
            int header = Engine.readInt(tmpBuf, 0);
            // A zero header means no save. The header is also the return value, and startSession
            // treats any positive result as an existing save.
            if (header == 0) {
                return 0;
            }
            buffer.left = Engine.readInt(tmpBuf, 4);
            buffer.right = Engine.readInt(tmpBuf, 8);
            int pos = 12;
            for (int i = 0; i < 4; i++) {
                buffer.flags[i] = tmpBuf[pos];
                pos++;
            }
            if (mode == 1) {
                // Mode 1 reads only the summary. 16 + 1312 = 1328 is the offset where the full
                // layout stores cursor_sortedA: 99 item pairs (792 bytes), 512 flag bytes, then
                // bottom and turn come first. That int lands in buffer.top.
                buffer.top = Engine.readInt(tmpBuf, pos + 1312);
            }
            if (mode == 0) {
                for (int i = 0; i < 99; i++) {
                    this.playerData.items[i][0] = Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    this.playerData.items[i][1] = Engine.readInt(tmpBuf, pos);
                    pos += 4;
                }
                for (int i = 0; i < 512; i++) {
                    this.steps2.flags[i] = tmpBuf[pos];
                    pos++;
                }
                this.playerData.bottom = Engine.readInt(tmpBuf, pos);
                pos += 4;
                this.steps2.turn = Engine.readInt(tmpBuf, pos);
                pos += 4;
                cursor_sortedA = Engine.readInt(tmpBuf, pos);
                pos += 4;
                cursorX2 = Engine.readInt(tmpBuf, pos);
                pos += 4;
                cursorY2 = Engine.readInt(tmpBuf, pos);
                pos += 4;
                this.unit_num2 = Engine.readInt(tmpBuf, pos);
                pos += 4;
                // unit_num2 comes straight from the file and sizes this loop. ut holds 128
                // entries, and the 16384-byte buffer fits about 70 records after offset 1344.
                for (int i = 0; i < this.unit_num2; i++) {
                    // Each unit record is 53 four-byte ints (212 bytes): 34 scalar fields, 8
                    // magic, 7 kill, then exp, exp_buf and two items. Units start at offset 1344,
                    // so adding or reordering a field shifts every later unit and the trailing
                    // totals.
                    TrackState unit = new TrackState();
                    this.ut[i] = unit;
                    animLoader.init(unit.anim);
                    // Every field is stored as a full int and narrowed by its cast, so a value
                    // outside the field's range wraps instead of failing.
                    unit.u_kind_id = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_type = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_side = (byte) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.anim.id = Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_b_flag = Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_hp = Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.x = Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.y = Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    byte dir = unit.u_dir = (byte) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.anim.dir = dir;
                    unit.u_move_class = (byte) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_weapon_class = (byte) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_span = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_diffence = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_max_span = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_max_diffence = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_sprite_index = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_level = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_attack = (byte) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_defence = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_speed = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_move = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_foot_cost = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_infire = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_move_mp = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_watch = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_resist = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_rank = (byte) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_grow_span = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_grow_diffence = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_grow_attack = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_grow_defence = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_grow_speed = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_grow_move = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_grow_infire = (short) Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    for (int j = 0; j < 8; j++) {
                        unit.u_magic[j] = Engine.readInt(tmpBuf, pos);
                        pos += 4;
                    }
                    for (int j = 0; j < 7; j++) {
                        unit.u_kill[j] = Engine.readInt(tmpBuf, pos);
                        pos += 4;
                    }
                    unit.u_exp = Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.exp_buf = Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_item1 = Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    unit.u_item2 = Engine.readInt(tmpBuf, pos);
                    pos += 4;
                    short type = unit.u_type;
                    // Units with u_type 0 or below skip every table-derived field and keep only
                    // what was read.
                    if (type > 0) {
                        short[][] table = StageData.unitTypes;
                        short baseValue = table[type][12];
                        // The double cast keeps only the low 8 bits with sign, so a table value of
                        // 200 becomes -56.
                        unit.u_sprite = (short) (byte) table[type][15];
                        unit.u_attrs = table[type][17];
                        unit.u_move_range = table[type][24];
                        // debug setting: boost the player's own units
                        if ((Settings.debugFlags & 2) != 0 && unit.u_kind_id == 1) {
                            unit.u_level = 10;
                            unit.u_move_range = 8;
                            unit.u_span = 2000;
                            unit.u_diffence = 2000;
                            unit.u_max_span = 1000;
                            unit.u_max_diffence = 1000;
                            unit.u_attack = 30;
                            unit.u_exp = 60;
                        }
                        short[] abilities = unit.u_abilities;
                        short[][] types = StageData.unitTypes;
                        abilities[0] = types[type][18];
                        abilities[1] = types[type][19];
                        unit.u_fire_range = types[type][25];
                        if (unit.u_side <= 0) {
                            // fillItemLists runs first. The copies below take whatever
                            // current_red_car counts and current_building_attack_loop rows hold
                            // after it.
                            fillItemLists(unit);
                            for (int j = 0; j < this.current_red_car[0]; j++) {
                                unit.wait_id[j] = this.current_building_attack_loop[0][j];
                            }
                            int j = 0;
                            int[] counts;
                            while (true) {
                                counts = this.current_red_car;
                                if (j >= counts[1]) {
                                    break;
                                }
                                unit.match_id[j] = this.current_building_attack_loop[1][j];
                                j++;
                            }
                            unit.wait_num = counts[0];
                            unit.match_num = counts[1];
                        } else {
                            RecordData record = new RecordData();
                            unit.wait_num = 0;
                            unit.match_num = 0;
                            // Table columns 26 to 29 hold match ids and 30 to 33 their patterns.
                            // An id whose frame has flag 0x800 counts as a match; otherwise flag
                            // 0x400 counts it as a wait; otherwise it counts as neither.
                            for (int j = 0; j < 4; j++) {
                                short[][] rows = StageData.unitTypes;
                                short unitType = unit.u_type;
                                short[] row = rows[unitType];
                                int column = j + 26;
                                // match_id keeps the column position j, so a zero column leaves a
                                // gap while match_num and wait_num count only the nonzero ids.
                                if (row[column] > 0) {
                                    int[] matchIds = unit.match_id;
                                    matchIds[j] = rows[unitType][column];
                                    unit.match_pattern[j] = rows[unitType][j + 30];
                                    stageScripts.loadFrame(matchIds[j], record);
                                    short flags = record.flags;
                                    if ((flags & 0x800) != 0) {
                                        unit.match_num++;
                                    } else if ((flags & 0x400) != 0) {
                                        unit.wait_num++;
                                    }
                                }
                            }
                        }
                        short[][] rows = StageData.unitTypes;
                        short unitType = unit.u_type;
                        unit.spawn_num = rows[unitType][34];
                        unit.spawn_id = rows[unitType][35];
                    }
                }
                this.steps2.total_cash = Engine.readInt(tmpBuf, pos);
                pos += 4;
                this.steps2.battleCount = Engine.readInt(tmpBuf, pos);
                pos += 4;
                this.steps2.winCount = Engine.readInt(tmpBuf, pos);
                pos += 4;
                this.steps2.loseCount = Engine.readInt(tmpBuf, pos);
                // This is the last field, read at pos + 4 without advancing, so loseCount and
                // playTime are the final two ints of the record.
                this.steps2.playTime = Engine.readInt(tmpBuf, pos + 4);
            }
            return header;
        } catch (Exception e) {
            return 0;
        }
    }

    void prepareStage(int listMode) {
        RecordData tmp = new RecordData();
        this.cursor_c11 = 0;
        this.ex_c = 2;
        this.c_number7 = 0;
        this.s_search = listMode;
        this.listOffset = 0;
        // Mode 1 lists owned items from playerData into row 0 only. Any other mode copies both the
        // wait and match lists from the static unit ex.
        if (listMode == 1) {
            this.current_red_car[0] = 0;
            int i = 0;
            int j = 0;
            while (true) {
                Buffer data = this.playerData;
                if (i >= data.bottom) {
                    break;
                }
                stageScripts.loadFrame(data.items[i][0], tmp);
                // Only items whose frame has neither 0x100 nor 0x200 set and whose id is not
                // negative are listed, packed from index 0. items[i][1] supplies the amount.
                if ((tmp.flags & 0x300) == 0) {
                    int[][] items = this.playerData.items;
                    if (items[i][0] >= 0) {
                        this.current_building_attack_loop[0][j] = tmp.id;
                        this.current_construction_value[0][j] = tmp.iconId;
                        this.base_value[0][j] = tmp.price;
                        this.UI[0][j] = items[i][1];
                        j++;
                    }
                }
                i++;
            }
            int[] counts = this.current_red_car;
            counts[0] = j;
            counts[1] = 0;
            if (counts[0] == 0) {
                // 81 marks an empty owned-item list; the unit path below uses 80 for empty.
                this.cursor_c11 = 81;
            } else {
                this.cursor_c11 = 0;
            }
            return;
        }
        int[] counts = this.current_red_car;
        TrackState unit = ex;
        counts[0] = unit.wait_num;
        counts[1] = unit.match_num;
        for (int i = 0; i < this.current_red_car[0]; i++) {
            int[][] ids = this.current_building_attack_loop;
            ids[0][i] = ex.wait_id[i];
            stageScripts.loadFrame(ids[0][i], tmp);
            this.current_construction_value[0][i] = tmp.iconId;
            this.base_value[0][i] = tmp.price;
            this.UI[0][i] = tmp.amount;
        }
        int i = 0;
        int[] totals;
        while (true) {
            totals = this.current_red_car;
            if (i >= totals[1]) {
                break;
            }
            int[][] ids = this.current_building_attack_loop;
            ids[1][i] = ex.match_id[i];
            stageScripts.loadFrame(ids[1][i], tmp);
            this.current_construction_value[1][i] = tmp.iconId;
            this.base_value[1][i] = tmp.price;
            this.UI[1][i] = tmp.amount;
            i++;
        }
        // 80 is set only when both lists are empty.
        if (totals[0] + totals[1] == 0) {
            this.cursor_c11 = 80;
        } else {
            this.cursor_c11 = 0;
        }
    }

    boolean isBlocked(int tx, int ty) {
        // Any of the low three attribute bits marks the tile blocked.
        return (MapRenderer.getTileAttr1(tx, ty) & 7) > 0;
    }

    /**
     * Removes an item's stat bonuses from st. Returns false without changes when the frame is
     * missing or its flags carry neither 0x100 nor 0x200.
     */
    boolean applyItemEffect(TrackState st, int id) {
        RecordData tmp = new RecordData();
        if (!stageScripts.loadFrame(id, tmp)) {
            return false;
        }
        short flags = tmp.flags;
        if ((flags & 0x300) == 0) {
            return false;
        }
        if ((flags & 0x100) != 0) {
            st.u_exp = 0;
        }
        if ((flags & 0x200) != 0) {
            st.exp_buf = 0;
        }
        // Compound subtraction narrows to each field's type, so a byte-cast field such as u_attack
        // at -100 minus 50 wraps to 106.
        st.u_defence -= tmp.bonusDefence;
        st.u_speed -= tmp.bonusSpeed;
        st.u_move -= tmp.bonusMove;
        st.u_foot_cost -= tmp.bonusFootCost;
        st.u_infire -= tmp.bonusInfire;
        st.u_move_mp -= tmp.bonusMoveMp;
        st.u_watch -= tmp.bonusWatch;
        st.u_attack -= tmp.bonusAttack;
        st.u_diffence -= tmp.bonusDiffence;
        st.u_max_diffence -= tmp.bonusMaxDiffence;
        return true;
    }

    void startSession(int action, boolean isNew) {
        // Action 8 leaves the game and ends the session without touching the menus.
        if (action == 8) {
            inGame = false;
            this.sessionActive = false;
            return;
        }
        this.newGame = isNew;
        this.sessionActive = true;
        if (isNew) {
            setState(1);
            cursor_sortedA = 0;
            player.play(0, true, false);
            this.menuType = 10;
            this.menuCursor = 0;
            setMode(0);
            this.ex_c = 4;
            this.menuCols = 3;
            this.c_number7 = 0;
            this.menuOffset = 0;
            // hasSave reflects only slot 0, read in summary mode 1.
            if (loadSaveSlot(0, 1) > 0) {
                this.hasSave = true;
            } else {
                this.hasSave = false;
            }
            // launchMode 2 is consumed here and reset, so it applies once.
            if (launchMode == 2) {
                this.resumeFlag = true;
                launchMode = 0;
            } else {
                this.resumeFlag = false;
                this.resumeFlag = true;
            }
            showTitle();
        } else {
            inGame = true;
            this.resumeFlag = true;
            this.menuType = 20;
            // Options bit 2 selects ex_c 5, otherwise 6.
            if ((this.options & 2) != 0) {
                this.ex_c = 5;
            } else {
                this.ex_c = 6;
            }
            this.menuCols = 3;
            this.c_number7 = 0;
            openMainMenu();
        }
        this.menuOffset = 12;
    }

    boolean hasTileFlag(int tx, int ty, int mask) {
        if (MapRenderer.getOccupant(tx, ty) > 0) {
            return false;
        }
        // Bit 0x08 is masked off, so a mask of 0x08 alone always gives false. An occupied tile
        // gives false before the attribute is read.
        return (MapRenderer.getTileAttr1(tx, ty) & 0xf7 & mask) > 0;
    }

    boolean consumePending() {
        int count = this.pendingCount;
        // Never drops below zero; returns false when nothing is pending.
        if (count > 0) {
            this.pendingCount = count - 1;
            return true;
        }
        return false;
    }

    void consumeMP(TrackState st) {
        st.moving_able_get = 0;
        st.u_buf = 0;
        // Clears remaining movement and marks the unit with bit 0x4000000; other flag bits are
        // kept.
        st.u_b_flag |= 0x4000000;
        st.u_actions[0] = 0;
    }

    /**
     * Returns true only when no plate targets (x, y), with y shifted by self.u_dir in mode 1.
     * Matching plates may also have animation_next_no reset to -1.
     */
    boolean isTileClear(int x, int y, int mode) {
        byte extraY = mode == 1 ? self.u_dir : (byte) 0;
        int cnt = 0;
        // All 64 slots are scanned even after a match so that every matching plate gets the reset.
        for (int i = 63; i >= 0; i--) {
            Plate plate = this.s_plate[i];
            if (plate != null) {
                TileTarget target = plate.target;
                if (target.id == x && target.dir == y + extraY) {
                    int status = plate.status;
                    // A 0x2000 plate is reset only when target.speed is odd. Any other plate needs
                    // both 0x40000 and 0x80000 set.
                    if ((status & 0x2000) != 0) {
                        if ((target.speed & 1) != 0) {
                            plate.animation_next_no = -1;
                        }
                    } else if ((0x40000 & status) != 0 && (0x80000 & status) != 0) {
                        plate.animation_next_no = -1;
                    }
                    cnt++;
                }
            }
        }
        return cnt == 0;
    }

    void selectTab(int mode) {
        this.tabIndex = 0;
        this.tabMode = mode;
    }

    /**
     * rangeMap is cleared and refilled on every call. The result reads bit 0x10 of each
     * candidate's tile after fillArea, and st itself never counts.
     */
    boolean checkRange(TrackState st, int range, int side) {
        clearMap(rangeMap);
        fillArea(st.x, st.y, range, 0, 2, 16, 0, 0, 0);
        for (int i = 0; i < this.unit_num2; i++) {
            TrackState[] units = this.ut;
            // Units with any of bits 0x200038 are skipped.
            if ((units[i].u_b_flag & 0x200038) == 0 && matchesSide(units[i], side)) {
                TrackState[] others = this.ut;
                if (st != others[i] && (MapRenderer.getTileAttr1(others[i].x, others[i].y) & 0x10) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    void Fade(int fadeType, boolean isWin, int fadeWidth) {
        prepareGameData();
        this.fadeWidth2 = fadeWidth;
        // Type 8 sets cursor_c6 to 80 and leaves is_win as it was. fadeWidth2 and prepareGameData
        // apply on both paths.
        if (fadeType == 8) {
            this.cursor_c6 = 80;
            return;
        }
        this.is_win = isWin;
        this.cursor_c6 = 0;
    }

    int findUnitsInRange(TrackState st, int range, int side) {
        // The cost limit is ten per range step: range 3 accepts a unit whose fill value is 960 or
        // more, since 990 - 960 = 30.
        int limit = range * 10;
        this.nearbyCount = 0;
        for (int i = 0; i < this.unit_num2; i++) {
            TrackState[] units = this.ut;
            if ((units[i].u_b_flag & 0x200038) == 0 && matchesSide(units[i], side)) {
                TrackState[] others = this.ut;
                if (st != others[i]) {
                    TrackState other = others[i];
                    // A fresh map sized mapHeight by mapWidth, indexed [y][x], is built for each
                    // candidate because buildCostMap takes both st and other.
                    int[][] costMap = new int[MapRenderer.mapHeight][MapRenderer.mapWidth];
                    clearMap(costMap);
                    buildCostMap(st, other, costMap);
                    floodFill(costMap, st.x, st.y);
                    // the flood fill counts down from 990
                    if (990 - costMap[other.y][other.x] <= limit) {
                        int[] found = this.nearbyUnits;
                        int count = this.nearbyCount;
                        // nearbyUnits stores indices into ut. The list is reset at the start of
                        // each call.
                        found[count] = i;
                        this.nearbyCount = count + 1;
                    }
                }
            }
        }
        return this.nearbyCount;
    }

    void startMapIntro(int startIndex, int pathId) {
        this.cursor_army = 100;
        this.army_speed = 0;
        this.cursor3 = startIndex;
        this.cursor4 = pathId;
        this.menu_d = 0;
        this.map_name_index = 0;
        this.menu_m = 0;
        if ((Settings.debugFlags & 2) != 0) {
            this.playerData.right = 999999;
        }
        this.map_win = stageScripts.loadPath(pathId, this.pathSteps);
        this.addrB = "";
        if (stageScripts.loadFrame(this.pathSteps[this.map_name_index][0], this.pathRecord)) {
            this.addrB = str3.loadMessage(this.pathRecord.nameId);
        }
        this.d_addr = s.textWidth(this.addrB);
        this.point_y = Canvas.screenWidth;
        // Rounds map_win down to a multiple of 6, so 17 gives 12. Java division truncates toward
        // zero, so a negative count stays non-positive and is clamped to 0.
        this.net_counter = this.map_win / 6 * 6;
        if (this.net_counter <= 0) {
            this.net_counter = 0;
        }
    }

    /**
     * Side 0 selects units without bit 4; any other side value selects units with it.
     */
    boolean matchesSide(TrackState st, int side) {
        if (side == 0) {
            if ((st.u_b_flag & 4) != 0) {
                return false;
            }
        } else if ((st.u_b_flag & 4) == 0) {
            return false;
        }
        return true;
    }

    void openShop(int action) {
        prepareGameData();
        // Action 8 sets shopState to 80 without calling setMode.
        if (action == 8) {
            this.shopState = 80;
            return;
        }
        setMode(1);
        this.shopCursor = 0;
        this.shopState = 0;
    }

    /**
     * Not symmetric. If a has bit 1 or 2, b is an opponent when it lacks bit 4; otherwise b is an
     * opponent only when it has bit 4.
     */
    boolean isOpponentOf(TrackState a, TrackState b) {
        if ((a.u_b_flag & 3) != 0) {
            if ((b.u_b_flag & 4) != 0) {
                return false;
            }
        } else if ((b.u_b_flag & 4) == 0) {
            return false;
        }
        return true;
    }

    void countSides(int type) {
        this.resultState = 1;
        this.resultType = type;
        int[] counts = this.sideCounts;
        counts[2] = 0;
        counts[1] = 0;
        counts[0] = 0;
        for (int i = 0; i < this.unit_num2; i++) {
            int flags = this.ut[i].u_b_flag;
            // Bit 4 wins over bits 1 and 2, and bit 1 over bit 2, so each unit counts once. Units
            // with none of them count nowhere.
            if ((flags & 4) != 0) {
                this.sideCounts[2]++;
            } else if ((flags & 1) != 0) {
                this.sideCounts[0]++;
            } else if ((flags & 2) != 0) {
                this.sideCounts[1]++;
            }
        }
    }

    /**
     * Returns false when the frame cannot be loaded, so a missing id never matches.
     */
    boolean hasItemFlag(int id, int mask) {
        RecordData tmp = new RecordData();
        if (!stageScripts.loadFrame(id, tmp)) {
            return false;
        }
        return (tmp.flags & mask) != 0;
    }

    void giveStageReward(int action) {
        if (action == 8) {
            this.rewardState = 80;
            return;
        }
        this.allyCount = 0;
        for (int i = 0; i < this.unit_num2; i++) {
            if ((this.ut[i].u_b_flag & 1) != 0) {
                this.allyCount++;
            }
        }
        // The reward row comes from column 6 of the stage entry. Column 0 is split evenly among
        // units with bit 1.
        this.rewardTotal = StageData.rewards[StageData.stages[this.stageId][6]][0];
        // Integer division drops the remainder, so 100 among 3 gives 33 each. With no bit-1 unit,
        // allyCount is 0 and the division throws ArithmeticException.
        this.rewardShare = this.rewardTotal / this.allyCount;
        for (int i = 0; i < this.unit_num2; i++) {
            TrackState[] units = this.ut;
            if ((units[i].u_b_flag & 1) != 0) {
                units[i].u_sprite_index += this.rewardShare;
            }
        }
        // Column 1 goes to playerData.right. Columns 2 to 4 are item ids and 5 to 7 their amounts;
        // ids of 0 or below are skipped.
        this.playerData.right += StageData.rewards[StageData.stages[this.stageId][6]][1];
        RecordData record = new RecordData();
        for (int i = 0; i < 3; i++) {
            StageData data = stageScripts;
            int itemId = StageData.rewards[StageData.stages[this.stageId][6]][i + 2];
            if (itemId > 0) {
                data.loadFrame(itemId, record);
                addItem(record.id, StageData.rewards[StageData.stages[this.stageId][6]][i + 5]);
            }
        }
        this.rewardState = 0;
    }
}
