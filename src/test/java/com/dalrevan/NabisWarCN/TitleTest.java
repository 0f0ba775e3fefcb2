package com.dalrevan.NabisWarCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

/** The screens reached from the title, and the app's own life cycle. */
public class TitleTest extends Play {
    /** Taps title item i twice: the first tap selects it, the second confirms it. */
    void choose(int item) {
        tap(244 + 52 * item, 210);
        tap(244 + 52 * item, 210);
    }

    @Test
    public void aboutOpensAndItsButtonReturnsToTheTitle() {
        toTitle();
        choose(4);
        until("about", 200, () -> view.menuState == 170 && view.aboutState == 20);
        tap(400, 280);
        until("back on the title", 50, () -> view.menuState == 20 && GameView.engine.spriteCount == 5);
    }

    @Test
    public void backKeyOpensTheExitPromptAndNoEndsTheApp() {
        toTitle();
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(2);
        assertEquals(7777, view.scene);
        view.onKeyDown(KeyEvent.KEYCODE_B, null);
        frames(3);
        assertTrue(controller.get().isFinishing());
        assertEquals(3, view.speed);
    }

    @Test
    public void pauseStopsTheGameAndResumeRestartsIt() {
        toTitle();
        view.setGameState(2);
        controller.pause();
        assertEquals(0, view.speed);
        controller.resume();
        assertEquals(2, view.speed);
    }
}
