/*
 * Checks the screens the title leads to (about, options) and the app's life cycle: the back key's
 * exit prompt, pause and resume, and music that must survive a quick pause. The options tests
 * share optionsWithVolumeRaised, which drags the volume knob with raw touch events and leaves the
 * panel open for the caller to tap OK or Cancel. The music test records each media player shadow
 * as it is made.
 */
package com.dalrevan.NabisWarCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.draw.Screen;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The screens reached from the title, and the app's own life cycle. */
public class TitleTest extends Play {
    @Test
    public void aboutOpensAndItsButtonReturnsToTheTitle() {
        toTitle();
        choose(4);
        until("about", 200, () -> view.menuState == 170 && view.aboutState == 20);
        tap(400, 280);
        until("back on the title", 50, () -> view.menuState == 20 && GameView.engine.spriteCount == 5);
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Unlike tap, the event is sent with no frame before it and no settle after, so a down,
        // move and up sent in a row form one drag rather than separate taps; frame coordinates are
        // mapped back to raw screen ones.
        controller.get().onTouchEvent(MotionEvent.obtain(now, now, action, x / Screen.scaleX, y / Screen.scaleY + Screen.offsetY, 0));
        frames(2);
    }

    /** Opens the options and drags the volume knob 66 px to the right; returns the volume before. */
    int optionsWithVolumeRaised() {
        toTitle();
        choose(3);
        until("options", 200, () -> view.menuState == 160 && view.optionsState == 20);
        int before = view.volume;
        int knobX = view.panelX + 48 + view.sliderPos, knobY = view.panelY + 191;
        frames(1);
        touch(MotionEvent.ACTION_DOWN, knobX, knobY);
        touch(MotionEvent.ACTION_MOVE, knobX + 66, knobY);
        touch(MotionEvent.ACTION_UP, knobX + 66, knobY);
        // The volume follows the knob in whole steps: sliderPos / sliderStep uses integer
        // division, so a position of 95 with a step of 10 gives 9.
        assertEquals((view.sliderPos) / view.sliderStep, view.volume);
        assertTrue(view.volume > before);
        return before;
    }

    @Test
    public void optionsOkWritesSoundAndVolumeToCfg() throws Exception {
        optionsWithVolumeRaised();
        // The tap at (panelX + 200, panelY + 110) turns the sound off; the tap at (panelX + 50,
        // panelY + 270) then confirms with OK.
        tap(view.panelX + 200, view.panelY + 110);
        assertTrue(!view.soundOn);
        tap(view.panelX + 50, view.panelY + 270);
        until("title", 20, () -> view.menuState == 20);
        byte[] cfg = Files.readAllBytes(controller.get().getFileStreamPath("cfg").toPath());
        // cfg keeps the sound switch in byte 0 and the volume in byte 4.
        assertEquals(0, cfg[0]);
        assertEquals(view.volume, cfg[4]);
    }

    @Test
    public void optionsCancelRestoresTheSettings() {
        boolean soundOn = view.soundOn;
        int before = optionsWithVolumeRaised();
        tap(view.panelX + 200, view.panelY + 110);
        tap(view.panelX + 220, view.panelY + 270);
        until("title", 20, () -> view.menuState == 20);
        assertEquals(before, view.volume);
        assertEquals(soundOn, view.soundOn);
    }

    @Test
    public void backKeyOpensTheExitPromptAndNoEndsTheApp() {
        toTitle();
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(2);
        assertEquals(7777, view.scene);
        // The tap at (306, 193) picks the prompt's answer that ends the app, leaving gameState at
        // 3.
        tap(306, 193);
        assertTrue(controller.get().isFinishing());
        assertEquals(3, view.gameState);
    }

    @Test
    public void pauseStopsTheGameAndResumeRestartsIt() {
        toTitle();
        view.setGameState(2);
        controller.pause();
        assertEquals(0, view.gameState);
        controller.resume();
        assertEquals(2, view.gameState);
    }

    /** Plays frames 10 ms apart until the n-th music player made is playing (3 s at most). */
    void untilPlaying(List<ShadowMediaPlayer> made, int n) throws InterruptedException {
        for (int i = 0; i < 300 && !(made.size() == n && made.get(n - 1).getState() == ShadowMediaPlayer.State.STARTED); i++) {
            Thread.sleep(10);
            frames(1);
        }
        assertEquals(n, made.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, made.get(n - 1).getState());
    }

    @Test
    public void aQuickResumeAfterAPauseKeepsTheMusicPlaying() throws Exception {
        toTitle();
        view.setGameState(2);
        // Each media source is given a 60 s length with no preparation delay, so the shadows have
        // media info to prepare and play the music.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> made = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(shadow));
        // The player is shared by every game view, and an earlier test may have turned it off.
        GameView.soundPlayer.setEnabled(true);
        GameView.soundPlayer.play(1, true);
        untilPlaying(made, 1);
        controller.pause();
        controller.resume();
        untilPlaying(made, 2);
        Thread.sleep(200);
        frames(1);
        // The pause leaves the first player in END, and the resume makes a second one that must
        // still be STARTED 200 ms later.
        assertEquals(ShadowMediaPlayer.State.END, made.get(0).getState());
        assertEquals("the new player keeps playing", ShadowMediaPlayer.State.STARTED, made.get(1).getState());
    }
}
