/*
 * Plays the whole story through Play's helpers and key presses: battle 1 is held to round 2 for
 * its clear, then the camp map leads to the shops, the equipment screen, the save menu and the
 * departure to battle 2 and the credits. toCamp is the shared opening for the camp tests and needs
 * toBattle's free cursor before ending two turns. Each test waits on the view's scene, stage and
 * step fields, so a wrong key sequence fails at the next until rather than at the key itself.
 */
package com.dalrevan.NabisWarCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story as the data tells it: battle 1, its clear, the camp with its shop, battle 2 and the ending. */
public class StoryTest extends Play {
    /** Plays battle 1 to its clear (held to round 2) and on to the camp map and its system menu. */
    void toCamp() {
        toBattle();
        endTurn();
        enemyTurn();
        endTurn();
        until("stage clear", 300, () -> view.scene == 200 && view.eventStep == 10);
        key(12);
        until("camp menu", 600, () -> view.scene == 20 && view.stage == 1 && view.subState == 10 && view.systemMenuState == 5);
    }

    @Test
    public void holdingToRoundTwoClearsTheStageWithItsRewardsAndTheCampFollows() {
        toBattle();
        // inventory.right is read here as the gold: it must grow with the stage rewards and fall
        // with each purchase.
        int gold = view.inventory.right;
        endTurn();
        enemyTurn();
        endTurn();
        until("clear banner", 300, () -> view.scene == 200);
        until("rewards", 300, () -> view.eventStep == 10);
        assertTrue(view.inventory.right > gold);
        key(12);
        until("camp map", 600, () -> view.scene == 20 && view.stage == 1);
    }

    @Test
    public void theCampShopBuysAndSellsAndDepartsToTheLastBattleWhoseWinRollsTheCreditsBackToTheTitle() {
        toCamp();
        key(20);
        key(12);
        key(12);
        until("shop", 100, () -> view.scene == 100);
        int gold = view.inventory.right;
        key(12);
        key(12);
        until("bought", 100, () -> view.inventory.right < gold);
        key(22);
        int potions = view.inventory.cells[0][1], before = view.inventory.right;
        key(12);
        key(12);
        // Multiplying before dividing keeps the sale price exact: with 3 potions the gold must
        // rise by 3 * 10 * 60 / 100 = 18.
        until("the potions sold at 60% of 10", 100, () -> view.inventory.right == before + potions * 10 * 60 / 100);
        key(21);
        for (int i = 0; i < 3; i++) {
            key(20);
        }
        key(12);
        for (int i = 0; i < 5; i++) {
            key(20);
        }
        key(12);
        // Repeated purchases are expected to leave less than 60 gold; the next key 12 must then
        // leave both shopStep and the gold unchanged.
        until("as many bows as the gold buys", 100, () -> view.shopStep == 20 && view.inventory.right < 60);
        int left = view.inventory.right;
        key(12);
        frames(5);
        assertEquals("one more bow is refused", 20, view.shopStep);
        assertEquals(left, view.inventory.right);
        key(10);
        key(10);
        until("camp menu again", 100, () -> view.scene == 20 && view.systemMenuState == 5);
        key(20);
        key(20);
        key(12);
        key(12);
        until("the battle's opening line", 300, () -> view.scene == 90);
        key(12);
        key(12);
        until("battle 2", 900, () -> view.stage == 2 && view.scene == 20 && view.state == 10 && view.subState == 30);
        endTurn();
        enemyTurn();
        endTurn();
        until("credits", 900, () -> view.scene == 9999 && view.gameOverStep == 10);
        key(12);
        until("title", 300, () -> view.scene == 10 && view.onTitle);
    }

    @Test
    public void theSecondShopBuysAndIsLeftLikeTheFirst() {
        toCamp();
        key(20);
        key(12);
        key(20);
        key(12);
        until("shop 2", 100, () -> view.scene == 100 && view.shopStep == 20);
        int gold = view.inventory.right;
        key(12);
        key(12);
        until("bought", 100, () -> view.inventory.right < gold);
        key(10);
        key(10);
        until("camp menu again", 100, () -> view.scene == 20 && view.systemMenuState == 5);
    }

    @Test
    public void losingTheLastPlayerUnitEndsTheBattleAndGoesBackToTheTitle() {
        toBattle();
        TrackState hero = view.units[0];
        // The soldier and the archer are taken off the map (the hide bit of script commands 65/68)
        // and the hero is left with 1 HP, so the bandit's blow in the enemy turn leaves no one.
        for (int i = 1; i < view.unitCount; i++) {
            // (flags & 7) == 1 takes only units with bit 1 set and bits 2 and 4 clear, so enemies
            // (bit 4) stay; the loop starts at 1 so the hero is not hidden.
            if ((view.units[i].flags & 7) == 1) {
                view.units[i].flags |= 0x10;
            }
        }
        hero.hp = 1;
        endTurn();
        // The 1500-frame budget covers the whole enemy turn, since the hero falls only when the
        // bandit attacks.
        until("the hero falls", 1500, () -> hero.hp <= 0);
        until("the lose banner", 600, () -> view.scene == 1000);
        until("title", 600, () -> view.scene == 10 && view.onTitle);
    }

    @Test
    public void theCampMenuHasFiveItemsAndSavesToASlot() {
        toCamp();
        key(20);
        key(20);
        key(12);
        until("menu", 50, () -> view.menuShown && view.menuState == 20);
        assertEquals(5, view.menuItemCount);
        stick(0, 40);
        press(A);
        until("confirm", 200, () -> view.scene == 300 && view.saveStep == 22);
        press(A);
        until("slot list", 50, () -> view.saveStep == 30 && view.slideOffsets[2] == 0);
        press(A);
        until("back on the camp", 300, () -> view.scene == 20);
        // The camp save writes save_63-0, not the save_63temp0 file that the battle menu's suspend
        // save writes in SaveTest.
        assertTrue(controller.get().getFileStreamPath("save_63-0").exists());
    }

    @Test
    public void theEquipmentScreenUsesAPotionAndSwapsAWeaponWithItsPreview() {
        toCamp();
        key(12);
        until("unit list", 50, () -> view.scene == 110 && view.equipMenuState == 20);
        TrackState hero = view.partyUnits[0];
        int weapon = hero.weaponItem;
        key(12);
        // itemCount == 2 is the list the potion and weapon steps below rely on; the potion count
        // is read from itemList[0][1] before one is used.
        until("item list", 100, () -> view.equipMenuState == 30 && view.itemCount == 2);
        int potions = view.itemList[0][1];
        key(12);
        key(12);
        until("a potion used", 50, () -> view.equipMenuState == 30 && view.itemList[0][1] == potions - 1);
        key(22);
        key(12);
        until("weapons", 50, () -> view.equipMenuState == 32 && view.itemCount == 1);
        // The preview is read before confirming the swap, and its attack must show -1 for the
        // selected weapon.
        assertEquals(-1, view.statPreview.attack);
        key(12);
        until("equipped", 50, () -> hero.weaponItem != weapon);
        key(10);
        key(10);
        until("unit list again", 50, () -> view.equipMenuState == 20);
        key(10);
        until("camp menu", 100, () -> view.scene == 20 && view.systemMenuState == 5);
    }
}
