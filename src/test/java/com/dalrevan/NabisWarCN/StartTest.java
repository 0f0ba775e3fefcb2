/*
 * Lets the real game thread, started by surfaceCreated, run from launch to the title menu, polling
 * every 10 ms of wall time for up to 60 s; it checks that the logo scene was seen and that the
 * title holds the sprites with ids 29 to 33.
 */
package com.dalrevan.NabisWarCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

public class StartTest extends Play {
    @Test
    public void launchShowsTheLogoThenTheTitleWithFiveItems() throws Exception {
        view.surfaceCreated(view.getHolder());
        long end = System.currentTimeMillis() + 60000;
        boolean logo = false;
        while (!(view.menuShown && view.onTitle && view.menuState == 20) && System.currentTimeMillis() < end) {
            logo |= view.scene == 5;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(logo);
        assertTrue(GameView.gameThread.isAlive());
        assertEquals(5, GameView.engine.spriteCount);
        for (int i = 0; i < 5; i++) {
            assertEquals(29 + i, GameView.engine.sprites[i].id);
        }
    }
}
