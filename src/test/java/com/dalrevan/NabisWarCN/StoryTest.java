package com.dalrevan.NabisWarCN;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story as the data tells it: battle 1, its clear, the camp with its shop, battle 2 and the ending. */
public class StoryTest extends Play {
    @Test
    public void theHeroStrikesTheBanditDeadAndEarnsExp() {
        toBattle();
        TrackState hero = GameView.selectedUnit;
        int exp = hero.exp;
        key(12);
        until("reach", 50, () -> view.subState == 44);
        key(22);
        key(12);
        until("command menu", 300, () -> view.state == 41);
        key(12);
        until("target", 50, () -> view.phase == 60);
        key(19);
        TrackState bandit = GameView.selectedUnit;
        assertTrue((bandit.flags & 4) != 0);
        key(12);
        until("hit", 100, () -> bandit.hp < bandit.maxHp);
        until("dead and gone", 300, () -> (bandit.flags & 0x38) != 0);
        until("exp", 300, () -> hero.exp > exp);
    }

    /** Plays battle 1 to its clear (held to round 2) and on to the camp map. */
    void toCamp() {
        toBattle();
        endTurn();
        until("player turn 2", 3000, () -> GameView.turnCount == 2 && view.state == 10 && view.subState == 30);
        endTurn();
        until("stage clear", 300, () -> view.scene == 200 && view.eventStep == 10);
        key(12);
        until("camp map", 600, () -> view.scene == 20 && view.stage == 1 && view.state == 10 && view.subState == 30);
    }

    @Test
    public void holdingToRoundTwoClearsTheStageWithItsRewardsAndTheCampFollows() {
        toBattle();
        int gold = view.effectList.right;
        endTurn();
        until("player turn 2", 3000, () -> GameView.turnCount == 2 && view.state == 10 && view.subState == 30);
        endTurn();
        until("clear banner", 300, () -> view.scene == 200);
        until("rewards", 300, () -> view.eventStep == 10);
        assertTrue(view.effectList.right > gold);
        key(12);
        until("camp map", 600, () -> view.scene == 20 && view.stage == 1);
    }

    @Test
    public void theCampGreetsOpensItsMenuShopAndDepartsToTheNextBattle() {
        toCamp();
        endTurn();
        until("greeting", 300, () -> view.scene == 90);
        key(12);
        key(12);
        until("camp menu", 300, () -> view.scene == 20 && view.systemMenuState == 5);
        key(20);
        key(12);
        key(12);
        until("shop", 100, () -> view.scene == 100);
        int gold = view.effectList.right;
        key(12);
        key(12);
        until("bought", 100, () -> view.effectList.right < gold);
        key(10);
        key(10);
        until("camp menu again", 100, () -> view.scene == 20 && view.systemMenuState == 5);
        key(20);
        key(20);
        key(12);
        key(12);
        until("battle 2", 900, () -> view.stage == 2 && view.scene == 20 && view.state == 10 && view.subState == 30);
    }
}
