package com.dalrevan.NabisWarCN;
import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import java.lang.reflect.Array;

import engine.ButtonArea;
import app.draw.FrameTimer;
import engine.Image;
import engine.SaveStore;
import engine.SoundPlayer;
import engine.TextRenderer;
import platform.BitmapBank;

public class GameActivity extends SurfaceView implements SurfaceHolder.Callback {

    static int[][] distanceGrid;
    static int[][] costMap;

    public static String contentUrl = "http://games.example/?game_content_id=86008&op=0";

    static int cursorX2;
    static int cursorY2;
    static int targetX;
    static int targetY2;

    static TrackState active_unit;

    static BitmapBank stringTable = new BitmapBank();
    static SoundPlayer soundPlayer = new SoundPlayer();
    static SaveStore input = new SaveStore();
    static TextRenderer canvas = new TextRenderer();
    static GraphicsLoader sprites = new GraphicsLoader();

    private GameThread gameLoop;

    private TextView statusText;

    int pendingDelay;

    int rank;

    int phase = 0;

    byte difficulty2 = 3;

    int cursorX3 = 0; int cursorY3 = 0; boolean paused3 = false; boolean dirty3 = false;

    MapRenderer camera2 = new MapRenderer();

    int unitCount = 0;

    TrackState[] units = new TrackState[128];

    Buffer effectList = new Buffer();
    int effectCount = 0;
    FrameInfo[] effects = new FrameInfo[64];

    // step offsets for the four directions
    final int[] dirDx = {0, 1, -1, 0};
    final int[] dirDy = {-1, 0, 0, 1};

    int cloudCover = 0;

    int animFrame3 = 0;

    int animTick = 0;

    int localRandomValue = 0;

    int menuIndex = 0;

    final int[] buttonCodes = new int[]{0, 30, -1, 28};

    int currentTurn = 0;

    int nextPlayerAdvantage = 0;

    int[][] terrainMap;

    int movementAttackRange2;

    boolean turnInitialized;

    int[] activeTiles;

    int lastDigitX;

    int gameTime;

    int unitStartIdx;

    // per facing, the order in which the four directions are tried
    final int[][] directionOrder;

    int lowHealthPercent;

    int cursorY;

    int rewardExp;


    /**
     * Steps by lastDigitX: 0 builds the buttons, 10 waits for a choice, 20 waits out pendingDelay,
     * 30 moves on. Returns true only once it reaches 100.
     */
    boolean updateTitleScreen() {
        switch (this.lastDigitX) {
            case 0:
                this.lastDigitX = 10;
                ButtonArea inputstate = new ButtonArea();
                SaveStore input2 = this.input;
                input2.clearButtons(0);
                inputstate.reset();
                inputstate.flags = -2146435072;
                inputstate.id = 7;
                // The buttons sit a quarter screen left and right of centre, pulled 56 pixels
                // inward; on a 480-wide screen x is 176 and 304.
                inputstate.x = (TextRenderer.screenWidth / 2) - (TextRenderer.screenWidth / 4) + 56;
                inputstate.y = (TextRenderer.screenHeight / 2) + 10;
                inputstate.width = 60;
                inputstate.height = 60;
                this.input.addButton(inputstate);
                inputstate.flags = -2146435072;
                inputstate.id = 8;
                inputstate.x = (TextRenderer.screenWidth / 2) + (TextRenderer.screenWidth / 4) - 56;
                inputstate.y = (TextRenderer.screenHeight / 2) + 10;
                inputstate.width = 60;
                inputstate.height = 60;
                this.input.addButton(inputstate);
                break;
            case 10:
                if (this.input.isPressed(7) || this.input.isPressed(8)) {
                    if (this.input.isPressed(7)) {
                        this.gameTime = 0;
                    }
                    // Checked after button 7, so if both are pressed gameTime ends as 1 and the
                    // delay step is skipped.
                    if (this.input.isPressed(8)) {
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


    boolean findBestMoveTarget(TrackState actor, RecordData skill, int[] indices, int count, int[] pos) {
        int cost = actor.movePoints * 10;
        int distance = skill.range + skill.rangeExtra;
        int capacity = count * 4;
        int[] targets = new int[capacity];
        int[] positions = new int[capacity];
        int[] costs = new int[capacity];
        int[] xs = new int[capacity];
        int[] ys = new int[capacity];
        int found = 0;
        int[][] dp = (int[][]) Array.newInstance(int.class, new int[]{MapRenderer.height, MapRenderer.width});

        for (int health = 0; health < count; health++) {
            TrackState target2 = this.units[indices[health]];
            // only units with none of the 0x38 state bits set
            if (0 == (target2.stateFlags & 0x38) && actor != target2) {
                buildWalkMask(dp);
                markBlockedCells(actor, dp);
                propagateMoveCosts(dp, actor.tileX, actor.tileY);
                byte b = target2.direction;
                for (int k = 0; k < 4; k++) {
                    // walk inwards from the farthest cell in this direction
                    for (int l = distance; l > 0; l--) {
                        int dy1 = target2.tileX + (this.dirDx[this.directionOrder[b][k]] * l);
                        int dy2 = target2.tileY + (this.dirDy[this.directionOrder[b][k]] * l);
                        // Offsets past the map edge are clamped, so near an edge several values of
                        // l can test the same edge cell.
                        dy1 = dy1 < 0 ? 0 : dy1;
                        dy2 = dy2 < 0 ? 0 : dy2;
                        dy1 = dy1 > MapRenderer.width - 1 ? MapRenderer.width - 1 : dy1;
                        dy2 = dy2 > MapRenderer.height - 1 ? MapRenderer.height - 1 : dy2;
                        // A cell qualifies when 990 minus its grid value is within movePoints *
                        // 10; with 3 move points the value must be at least 960. The height
                        // difference must be under 2 unless the skill has bit 0x1000.
                        if (990 - dp[dy2][dy1] <= cost
                                && (Math.abs(MapRenderer.getElevation(target2.tileX, target2.tileY) - MapRenderer.getElevation(dy1, dy2)) < 2
                                        || (skill.flags & 0x1000) != 0)) {
                            // getUnitAt is one-based here: p below 0 means an empty cell. The
                            // actor's own cell also counts as free.
                            int p = MapRenderer.getUnitAt(dy1, dy2) - 1;
                            // The stand cell must be more than half the range away; with range 5
                            // that means at least 3 steps.
                            if ((0 > p || this.units[p] == actor) && distanceSteps(dy1, dy2, target2.tileX, target2.tileY) > distance / 2) {
                                targets[found] = health;
                                positions[found] = k;
                                costs[found] = l;
                                xs[found] = dy1;
                                ys[found] = dy2;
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
            int[] targetsOrder = new int[found];
            int[] order = new int[found];
            for (int health = 0; health < found; health++) {
                targetsOrder[health] = costs[health];
                order[health] = health;
            }

            int health2 = found - 1;

            // sort of moveCost
            QuickSort.sort(targetsOrder, order, 0, health2);

            // sort of move dir
            int[] candTarget = new int[found];
            for (int health = 0; health < found; health++) {
                targetsOrder[health] = positions[order[health]];
                candTarget[health] = order[health];
            }

            // pos takes candTarget[0], the lowest direction slot. The earlier distance order only
            // matters among equal slots, and only if QuickSort keeps it.
            QuickSort.sort(targetsOrder, candTarget, 0, health2);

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
        int differential = (FrameTimer.count & 7) >> 2;
        if (0 == direction) {
            Image image = sprites.getImage(24);
            this.canvas.drawRegion(image, 0, 0, 11, 12, screenX, screenY + differential, 0);
        } else if (1 == direction) {
            Image image = sprites.getImage(24);
            this.canvas.drawRegion(image, 0, 12, 11, 12, screenX, screenY - differential, 0);
        } else if (2 == direction) {
            Image image = sprites.getImage(25);
            this.canvas.drawRegion(image, 0, 0, 12, 11, screenX, screenY + differential, 0);
        } else if (3 == direction) {
            Image image = sprites.getImage(25);
            this.canvas.drawRegion(image, 12, 0, 12, 11, screenX, screenY - differential, 0);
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
                if (this.input.isPressed(29)) {
                    Uri uri = Uri.parse(contentUrl);
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    NabisWar.instance.startActivity(intent);
                    this.soundPlayer.play(28);
                    this.rewardExp = 80;
                    break;
                } else if (this.input.isPressed(30)) {
                    this.soundPlayer.play(22);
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
                this.input.clearButtons(0);
                return true;
        }
        return false;
    }


    /**
     * Returns -1 when mode is 6 or 8 or nothing matches. Units with any 0x38 state bit set, and
     * from itself, are never candidates.
     */
    int selectTargetUnit(TrackState from, int targetMask, int mode) {
        int[][] map = (int[][]) Array.newInstance(int.class, new int[]{MapRenderer.height, MapRenderer.width});
        int[] indices = new int[60];
        int[] scores = new int[60];
        // These statics and active_unit are set before the grids are rebuilt and stay set after
        // return.
        cursorX2 = from.tileX;
        cursorY2 = from.tileY;
        GameActivity.targetX = cursorX2;
        GameActivity.targetY2 = cursorY2;

        active_unit = from;

        // distanceGrid and costMap are static, so each call overwrites what the last call left.
        buildWalkMask(distanceGrid);
        markBlockedCells(from, distanceGrid);
        propagateMoveCosts(distanceGrid, targetX, targetY2);
        computeReach(distanceGrid, costMap, from.movePoints, 0);

        if (6 != mode && 8 != mode) {
            int tile = 0;
            int count = 0;
            for (; tile < unitCount; tile++) {
                if (0 == (units[tile].stateFlags & 0x38) && matchesTargetMask(units[tile], targetMask)) {
                    if (from != units[tile]) {
                        indices[count] = tile;
                        if (1 == mode) {
                            buildWalkMask(map);
                            markPathCells(from, units[tile], map);
                            propagateMoveCosts(map, targetX, targetY2);
                            int reach = map[units[tile].tileY][units[tile].tileX];
                            // A negative value at the unit's cell drops it. count is not advanced,
                            // so its indices slot is overwritten by the next match.
                            if (reach < 0) {
                                continue;
                            }
                            scores[count] = 990 - reach;
                        } else if (2 != mode && 3 != mode) {
                            if (7 == mode) {
                                // Only units below lowHealthPercent of maxHp get a score; with
                                // maxHp 80 and 25 percent, hp must be under 20.
                                if (units[tile].hp < units[tile].maxHp * lowHealthPercent / 100) {
                                    scores[count] = units[tile].hp;
                                }
                            } else if (4 == mode || 5 == mode) {
                                scores[count] = units[tile].power;
                            }
                        } else {
                            scores[count] = units[tile].hp;
                        }
                        count++;
                    }
                }
            }

            if (count <= 0) {
                return -1;
            }
            int strenghht = count - 1;
            QuickSort.sort(scores, indices, 0, strenghht);
            // odd modes take the lowest score, modes 2 and 4 the highest
            if (1 != mode && 3 != mode && 5 != mode && 7 != mode) {
                if (2 == mode || 4 == mode) {
                    tile = indices[strenghht];
                }
            } else {
                tile = indices[0];
            }
            return tile;
        }
        return -1;
    }


}
