/*
 * Follows a new game from the title through the scrolling prologue, skipped by a tap at (440, 30),
 * to the first map, its turn banner and the player's cursor on turn 0.
 */
package com.dalrevan.NabisWarCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends Play {
    @Test
    public void newGameShowsThePrologueWhoseSkipButtonLeadsToTheFirstMapAndItsTurnBanner() {
        toTitle();
        choose(0);
        until("prologue", 200, () -> view.menuState == 60 && view.introState == 20);
        int scroll = view.introScroll;
        frames(10);
        // introScroll falls as the prologue text scrolls, so ten frames must lower it.
        assertTrue("the text scrolls", view.introScroll < scroll);
        settle();
        tap(440, 30);
        until("skipped", 100, () -> view.menuState != 60);
        until("first map", 200, () -> view.scene == 20 && !view.menuShown);
        assertEquals(GameData.gameParams[15], view.stage);
        until("turn banner", 100, () -> view.bannerState > 0);
        until("the player's cursor", 300, () -> view.state == 10 && view.subState == 30);
        assertEquals(0, GameView.turnCount);
    }
}
