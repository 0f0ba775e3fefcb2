/*
 * Drives the battle's in-game menu as a player would, through Play's taps: each test reaches the
 * free cursor with toBattle, opens the menu and waits on the view's fields with until, failing if
 * a state is missed within its frame budget.
 */
package com.dalrevan.NabisWarCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu of a battle. */
public class MenuTest extends Play {
    @Test
    public void theMenuButtonOpensSixItemsInBattle() {
        toBattle();
        press(MENU);
        until("menu", 50, () -> view.menuShown && view.menuState == 20);
        assertFalse(view.onTitle);
        assertEquals(6, view.menuItemCount);
        press(A);
        until("resumed", 50, () -> !view.menuShown);
        frames(5);
        // 30 is the subState toBattle waits for with the free cursor, so the A that closed the
        // menu must not also act on the map.
        assertEquals("the A that resumed selects no unit", 30, view.subState);
    }

    @Test
    public void soundItemTurnsTheSoundOffAndOn() {
        toBattle();
        boolean on = view.soundOn;
        menuItem(3);
        until("sound switched", 20, () -> view.soundOn != on);
        press(A);
        until("sound back", 20, () -> view.soundOn == on);
    }

    @Test
    public void situationPanelCountsEachSide() {
        toBattle();
        menuItem(4);
        until("panel", 20, () -> view.menuState == 31 && view.panelShown == 1);
        int allies = 0, enemies = 0;
        for (int i = 0; i < view.unitCount; i++) {
            // The enemy bit is tested first, so a unit with both bits 4 and 1 set counts only as
            // an enemy; a unit with neither bit is not counted at all.
            if ((view.units[i].flags & 4) != 0) {
                enemies++;
            } else if ((view.units[i].flags & 1) != 0) {
                allies++;
            }
        }
        assertEquals(allies, view.panelCounts[0]);
        assertEquals(enemies, view.panelCounts[2]);
        press(A);
        until("closed", 20, () -> view.menuState == 20 && view.panelShown == 0);
    }

    @Test
    public void quitToTitleAsksFirst() {
        toBattle();
        menuItem(5);
        until("yes/no", 50, () -> view.menuState == 41);
        // yes in Play moves the stick left before its A, so this plain A answers no and the battle
        // scene (20) stays.
        press(A);
        until("no keeps the menu", 20, () -> view.menuState == 20);
        assertEquals(20, view.scene);
        press(A);
        yes();
        until("title", 100, () -> view.scene == 10 && view.onTitle);
    }

    @Test
    public void endTurnHandsTheTurnToTheEnemyWhoseTurnRunsByItself() {
        toBattle();
        menuItem(1);
        yes();
        until("enemy turn", 300, () -> GameView.turnCount == 1);
        int[] before = new int[view.unitCount];
        for (int i = 0; i < view.unitCount; i++) {
            // Each position is packed as tileX * 100 + tileY, e.g. tile (3, 7) gives 307, which
            // keeps positions distinct while tileY stays below 100.
            before[i] = view.units[i].tileX * 100 + view.units[i].tileY;
        }
        enemyTurn();
        boolean moved = false;
        for (int i = 0; i < view.unitCount; i++) {
            moved |= (view.units[i].flags & 4) != 0 && before[i] != view.units[i].tileX * 100 + view.units[i].tileY;
        }
        assertTrue("an enemy moved", moved);
        assertTrue("the bandit attacked and fell to the counter-attack", view.units[0].hp < view.units[0].maxHp && view.units[4].hp <= 0);
    }
}
