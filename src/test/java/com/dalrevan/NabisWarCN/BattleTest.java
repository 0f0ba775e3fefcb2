/*
 * Drives the first battle through the shared Play helpers: most tests call toBattle, move the
 * cursor with stick and cursorTo, press A and B, and wait with until on view state, subState,
 * phase and menu values. select, moveBy and killTheBandit chain the common steps, and select
 * leaves the chosen unit in the unit field for the checks that follow. Several tests set view or
 * unit fields directly to force a case, and one swaps GameData.itemData, restoring it in a finally
 * block.
 */
package com.dalrevan.NabisWarCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A player's unit on the first map: the cursor, moving, undoing and waiting. */
public class BattleTest extends Play {
    /**
     * Set by select to the unit under the cursor; the checks after select and moveBy read it.
     */
    TrackState unit;

    /** Selects the unit under the cursor and returns a reachable and an unreachable cell. */
    int[][] select() {
        // Captured before A, while the cursor still rests on the unit.
        unit = GameView.selectedUnit;
        press(A);
        // costMap is read only once state 10 with subState 44 is reached.
        until("reach", 50, () -> view.state == 10 && view.subState == 44);
        int[] reach = null, out = null;
        // The scan runs row by row: reach ends as the last empty positive-cost cell exactly two
        // steps away, or the first empty positive-cost cell if none is two away; out ends as the
        // last negative-cost cell within three steps. Either stays null when no cell fits.
        for (int y = 0; y < Camera.mapHeight; y++) {
            for (int x = 0; x < Camera.mapWidth; x++) {
                int d = Math.abs(x - unit.tileX) + Math.abs(y - unit.tileY);
                if (view.costMap[y][x] > 0 && Camera.getTileUnit(x, y) == 0 && (reach == null || d == 2)) {
                    reach = new int[] {x, y};
                }
                if (view.costMap[y][x] < 0 && d <= 3) {
                    out = new int[] {x, y};
                }
            }
        }
        return new int[][] {reach, out};
    }

    @Test
    public void theCursorMovesOverTheMapAndPicksUpTheUnitUnderIt() {
        toBattle();
        TrackState leader = GameView.selectedUnit;
        int x = GameView.cursorX;
        // One stick step of 40 moves the cursor one cell right, and selectedUnit is no longer the
        // leader.
        stick(40, 0);
        assertEquals(x + 1, GameView.cursorX);
        assertNotEquals(leader, GameView.selectedUnit);
        stick(-40, 0);
        assertSame(leader, GameView.selectedUnit);
        assertEquals(leader.tileX, GameView.cursorX);
    }

    @Test
    public void aUnitMovesOnlyWithinItsReachAndCancelDropsTheChoice() {
        toBattle();
        int[][] cells = select();
        // An A on the unreachable cell leaves subState at 44, so the move is refused.
        cursorTo(cells[1][0], cells[1][1]);
        press(A);
        assertEquals(44, view.subState);
        // B drops the choice and returns to subState 30; the cursor is then put back on the unit
        // before selecting again.
        press(B);
        until("back to the cursor", 50, () -> view.subState == 30);
        cursorTo(unit.tileX, unit.tileY);
        select();
        cursorTo(cells[0][0], cells[0][1]);
        press(A);
        // State 41, the command menu, is awaited after the walk, and the unit's tile then matches
        // the chosen cell.
        until("walked to the cell, command menu", 300, () -> view.state == 41);
        assertEquals(cells[0][0], unit.tileX);
        assertEquals(cells[0][1], unit.tileY);
    }

    @Test
    public void cancelInTheCommandMenuUndoesTheMove() {
        toBattle();
        // The start cell and facing are taken before the move so the undo can be checked against
        // them.
        int x = GameView.cursorX, y = GameView.cursorY;
        int[][] cells = select();
        byte facing = unit.direction;
        cursorTo(cells[0][0], cells[0][1]);
        press(A);
        until("command menu", 300, () -> view.state == 41);
        press(B);
        until("move undone", 100, () -> view.state == 10 && unit.tileX == x && unit.tileY == y);
        assertEquals(facing, unit.direction);
    }

    @Test
    public void waitTurnsTheUnitAndEndsItsAction() {
        toBattle();
        select();
        press(A);
        until("command menu", 300, () -> view.state == 41);
        // Three steps down from the first command and A lead to the facing choice; left gives
        // direction 2, and the second A sets flag 0x1000000.
        stick(0, 40);
        stick(0, 40);
        stick(0, 40);
        press(A);
        stick(-40, 0);
        until("facing left", 20, () -> unit.direction == 2);
        press(A);
        until("done", 200, () -> (unit.flags & 0x1000000) != 0);
    }

    /** Moves the unit under the cursor by (dx, dy) and opens its command menu. */
    void moveBy(int dx, int dy) {
        // The target is taken from the cursor before select while the cursor stands on the unit,
        // so (0, 0) opens the menu without walking.
        int[] to = {GameView.cursorX + dx, GameView.cursorY + dy};
        select();
        cursorTo(to[0], to[1]);
        press(A);
        until("command menu", 300, () -> view.state == 41 && view.phase == 10);
    }

    @Test
    public void theCommandRingStandsOverTheUnitWhereItMoved() {
        toBattle();
        moveBy(1, 0);
        // After one cell right, the mean of endCounters[0] and [3] sits 9 pixels left of the
        // unit's screenX, and slotY[1] 61 pixels above its screenY.
        assertEquals(unit.screenX - 9, (view.endCounters[0] + view.endCounters[3]) / 2);
        assertEquals(unit.screenY - 61, view.slotY[1]);
    }

    @Test
    public void aBlowFromAHillGetsTheHeightBonus() {
        toBattle();
        TrackState bandit = view.units[4];
        moveBy(2, -1);
        assertEquals("the hero stands on the hill beside the bandit", 2, Camera.getStackHeight(unit.tileX, unit.tileY));
        // hit 50 against evasion 0, +20 for the same move type: 70 on level ground, 72 one level up
        unit.hit = 50;
        bandit.evasion = 0;
        bandit.moveType = unit.moveType;
        // Only nextInt() is replaced, so that roll is 71: above the 70 of level ground but not
        // above 72, so a hit shows the height bonus counted.
        view.random = new java.util.Random() {
            @Override
            public int nextInt() {
                return 71;
            }
        };
        press(A);
        // A with no stick step takes the first command, which leads to the target phase 60.
        until("target", 50, () -> view.phase == 60);
        cursorTo(bandit.tileX, bandit.tileY);
        press(A);
        until("a roll of 71 hits from above", 100, () -> bandit.hp < bandit.maxHp);
    }

    /** The hero steps up beside the bandit and strikes it dead. */
    TrackState killTheBandit() {
        toBattle();
        TrackState bandit = view.units[4];
        moveBy(0, -1);
        press(A);
        until("target", 50, () -> view.phase == 60);
        cursorTo(bandit.tileX, bandit.tileY);
        press(A);
        until("hit", 100, () -> bandit.hp < bandit.maxHp);
        // The bandit counts as gone once any of the bits 0x38 is set, which comes after the hp
        // drop.
        until("dead and gone", 300, () -> (bandit.flags & 0x38) != 0);
        return bandit;
    }

    @Test
    public void theHeroStrikesTheBanditDeadEarnsExpAndLevelsUp() {
        killTheBandit();
        // Level, magicCount and newSkillCount are read while the panel is open, before A closes
        // it.
        until("level-up panel", 300, () -> view.levelUpState == 20);
        assertEquals(2, unit.level);
        assertEquals("Fire and Heal are kept", 2, unit.magicCount);
        assertEquals("Heal is the level's new skill", 1, view.newSkillCount);
        press(A);
        until("the player's cursor", 300, () -> view.state == 10 && view.subState == 30);
        assertTrue(unit.exp < 100);
    }

    @Test
    public void theBanditsDropIsCreditedOnceAndALaterActionEarnsNothingAndAPotionFromItIsUsed() {
        TrackState bandit = killTheBandit();
        until("level-up panel", 300, () -> view.levelUpState == 20);
        // Gold in inventory.right and the count in cells[0][1] are noted so the next action can be
        // shown to add nothing.
        assertEquals("the kill brings the bandit's potion", 1, view.inventory.bottom);
        assertEquals(2, view.inventory.cells[0][0]);
        press(A);
        until("the player's cursor", 300, () -> view.state == 10 && view.subState == 30);
        int gold = view.inventory.right, potions = view.inventory.cells[0][1];
        // The unit two cells below the bandit's last tile moves up onto it and ends its action
        // through the third command entry and two As.
        cursorTo(bandit.tileX, bandit.tileY + 2);
        moveBy(0, -2);
        stick(0, 40);
        stick(0, 40);
        stick(0, 40);
        press(A);
        press(A);
        boolean[] message = {false};
        // Records whether state 110 appears on any polled check until the cursor returns.
        until("the player's cursor", 300, () -> {
            message[0] |= view.state == 110;
            return view.state == 10 && view.subState == 30;
        });
        assertTrue("no EXP or loot message", !message[0]);
        assertEquals(gold, view.inventory.right);
        assertEquals(potions, view.inventory.cells[0][1]);
        // moveBy(0, 0) at cell (1, 7) opens that unit's menu in place, and two steps down open the
        // item list.
        cursorTo(1, 7);
        moveBy(0, 0);
        stick(0, 40);
        stick(0, 40);
        press(A);
        until("item list", 50, () -> view.listMenuState == 10);
        press(A);
        until("target", 50, () -> view.phase == 22);
        press(A);
        until("the potion is used up", 100, () -> view.inventory.bottom == 0);
    }

    @Test
    public void aSkillPaysItsEnergyAndHitsTheBandit() {
        toBattle();
        TrackState bandit = view.units[4];
        moveBy(0, 0);
        // Energy is noted once the menu is open; the skill must take exactly 4.
        int energy = unit.energy;
        stick(0, 40);
        press(A);
        until("skill list", 50, () -> view.listMenuState == 10);
        press(A);
        until("target", 50, () -> view.phase == 22);
        cursorTo(bandit.tileX, bandit.tileY);
        press(A);
        until("paid", 100, () -> unit.energy == energy - 4);
        until("hit", 300, () -> bandit.hp < bandit.maxHp);
    }

    @Test
    public void itemsWithNoneInStockSayTheyHaveNone() {
        toBattle();
        moveBy(0, 0);
        stick(0, 40);
        stick(0, 40);
        press(A);
        // With no items, listMenuState goes to 85 and the view returns to phase 10 with no key
        // pressed.
        until("no items", 50, () -> view.listMenuState == 85);
        until("back to the command menu", 300, () -> view.phase == 10);
    }

    @Test
    public void aLongItemListScrollsBackUpOneEntryAtATime() {
        toBattle();
        // Ten one-count entries of item 2 make the list longer than the 8 visible rows.
        for (int i = 0; i < 10; i++) {
            view.inventory.cells[i][0] = 2;
            view.inventory.cells[i][1] = 1;
        }
        view.inventory.bottom = 10;
        moveBy(0, 0);
        stick(0, 40);
        stick(0, 40);
        press(A);
        until("item list", 50, () -> view.listMenuState == 10);
        // Nine steps down reach entry 9; with 8 rows, the list must start at entry 2 to put entry
        // 9 on row 7.
        for (int i = 0; i < 9; i++) {
            stick(0, 40);
        }
        assertEquals("8 rows shown, scrolled by 2", 2, view.endCounters[1]);
        // Each step up moves the cursor one entry, which endCounters[1] + listRow names, and after
        // nine steps the list is back at its start.
        for (int entry = 8; entry >= 0; entry--) {
            stick(0, -40);
            assertEquals(entry, view.endCounters[1] + view.listRow);
        }
        assertEquals(0, view.endCounters[1]);
    }

    @Test
    public void aHealerAimsAtTheWoundedUnitAndNotAHealthyOne() {
        toBattle();
        TrackState wounded = view.units[1];
        assertEquals("a player unit", 0, wounded.flags & 4);
        // hp 1 puts units[1] below lowHealthPercent 50, so selectTargetUnit, asked for units[4],
        // must return its index.
        wounded.hp = 1;
        view.lowHealthPercent = 50;
        assertSame(wounded, view.units[view.selectTargetUnit(view.units[4], 0, 7)]);
    }

    @Test
    public void oneSpriteTakesAFourthPaletteGroup() {
        // Each of groups 1 to 4 must come back as the sheet's variant; sheet 21 is unloaded after
        // the check.
        for (int group = 1; group <= 4; group++) {
            assertEquals(group, GameView.sprites.loadSprite(21, 8, group).variant);
        }
        GameView.sprites.unloadSprite(21);
    }

    @Test
    public void aStatusSkillTimesOutInItsStatusSlot() {
        byte[] items = GameData.itemData;
        // item 0: flags 16 (a status), status bit 8 (op 4), lasting 3 turns (op 12)
        GameData.itemData = new byte[] {2, 0, 2, 0, 16, 0, 4, 0, 8, 12, 0, 3, -1, 0x7F};
        // The real table is restored in finally, so a failed assert does not leave the test table
        // for later tests.
        try {
            TrackState target = new TrackState();
            view.applySkillEffect(new TrackState(), target, 0);
            assertEquals(8, target.status);
            assertEquals("slot 3 clears bit 8 when it runs out", 3, target.statusTimers[3]);
        } finally {
            GameData.itemData = items;
        }
    }
}
