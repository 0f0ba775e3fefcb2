/*
 * Covers the suspend save made from the battle menu and resumed from the title's second item, and
 * loading an empty slot, reading the save file from the app's file storage.
 */
package com.dalrevan.NabisWarCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.draw.Engine;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Saving and loading. */
public class SaveTest extends Play {
    @Test
    public void suspendSaveThenContinueResumesTheBattleWhereItWas() throws Exception {
        toBattle();
        stick(40, 0);
        int x = GameView.cursorX, y = GameView.cursorY, units = view.unitCount, stage = view.stage;
        menuItem(2);
        yes();
        until("saved", 50, () -> view.menuState == 20);
        byte[] save = Files.readAllBytes(controller.get().getFileStreamPath("save_63temp0").toPath());
        assertTrue(Engine.readInt(save, 0) > 0);
        // Three steps down from item 2, the item just used, reach item 5, which MenuTest answers
        // with a yes/no box before the title.
        for (int i = 0; i < 3; i++) {
            stick(0, 40);
        }
        press(A);
        yes();
        until("title", 100, () -> view.scene == 10 && view.onTitle && view.menuState == 20 && view.titlePhase == 20);
        choose(1);
        yes();
        until("battle resumed", 300, () -> view.scene == 20 && !view.menuShown);
        assertEquals(stage, view.stage);
        assertEquals(units, view.unitCount);
        assertEquals(x, GameView.cursorX);
        assertEquals(y, GameView.cursorY);
    }

    @Test
    public void loadingAnEmptySlotShowsTheMessageAndGoesBack() {
        toTitle();
        choose(2);
        until("slot list", 200, () -> view.scene == 300 && view.saveStep == 30 && view.slideOffsets[2] == 0);
        press(A);
        until("confirm", 50, () -> view.saveStep == 22);
        press(A);
        until("no save message", 50, () -> view.saveStep == 60);
        // The message holds the frame timer for 1.5 s of real time.
        for (int i = 0; i < 40 && view.scene == 300; i++) {
            // Each settle sleeps 160 ms, so 40 of them give about 6.4 s of real time, well past
            // the message's 1.5 s.
            settle();
        }
        assertEquals(10, view.scene);
    }
}
