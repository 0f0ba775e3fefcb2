package com.dalrevan.NabisWarCN;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import app.draw.Screen;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Plays the game as a player does, through NabisWar and GameView, one frame of the game's own loop at a time. */
@RunWith(RobolectricTestRunner.class)
public abstract class Play {
    ActivityController<NabisWar> controller;
    GameView view;

    @Before
    public void launch() {
        GameView.gameThread = null;
        app.draw.Canvas.backdrop = null;
        GameView.exiting = false;
        controller = Robolectric.buildActivity(NabisWar.class).setup();
        view = (GameView) ((RelativeLayout) controller.get().findViewById(R.id.game_layout)).getChildAt(0);
        view.surfaceChanged(view.getHolder(), 0, 480, 320);
    }

    @After
    public void end() throws InterruptedException {
        GameView.exiting = true;
        if (GameView.gameThread != null) {
            GameView.gameThread.join(2000);
        }
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            view.frame();
            // Robolectric's legacy graphics log every drawing on the frame bitmap and canvas, and
            // that log slows each later frame; it is dropped after every frame.
            if (app.draw.Canvas.backdrop != null) {
                shadowOf(app.draw.Canvas.backdrop).setDescription("");
                shadowOf(app.draw.Canvas.targetCanvas).resetCanvasHistory();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays frames until done holds, failing after max frames. */
    void until(String what, int max, BooleanSupplier done) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            frames(1);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** A touch at (x, y) of the 480x320 frame: one frame to react, down, two frames, up, then a pause so the next tap is not a double tap. */
    void tap(int x, int y) {
        float rawX = x / Screen.scaleX;
        float rawY = y / Screen.scaleY + Screen.offsetY;
        long now = SystemClock.uptimeMillis();
        frames(1);
        controller.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rawX, rawY, 0));
        frames(2);
        controller.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, rawX, rawY, 0));
        frames(1);
        settle();
    }

    static final int[] A = {438, 215}, B = {365, 277}, MENU = {415, 30};

    void press(int[] button) {
        tap(button[0], button[1]);
    }

    /** A touch on the stick, dx, dy from its centre: up, down, left or right. */
    void stick(int dx, int dy) {
        tap(68 + dx, 254 + dy);
    }

    /** From the title, a new game with the prologue skipped, to the player's free cursor on the first map. */
    void toBattle() {
        toTitle();
        choose(0);
        until("prologue", 200, () -> view.menuState == 60 && view.introState == 20);
        settle();
        tap(440, 30);
        until("the player's cursor", 600, () -> view.scene == 20 && view.state == 10 && view.subState == 30);
    }

    /** Waits out the 150 ms in which a second press counts as a double tap, then plays a frame. */
    void settle() {
        try {
            Thread.sleep(160);
        } catch (InterruptedException e) {
        }
        frames(1);
    }

    /** A key press through NabisWar.onKeyDown, then its release. */
    void key(int code) {
        frames(1);
        controller.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(2);
        view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(1);
        settle();
    }

    /** Lets the enemy turn play out to the player's second turn; a level-up panel (from a counter-attack) is dismissed with A. */
    void enemyTurn() {
        until("player turn 2", 3000, () -> {
            if (view.levelUpState == 20) {
                press(A);
            }
            return GameView.turnCount == 2 && view.state == 10 && view.subState == 30;
        });
    }

    /** Ends the player's turn from the in-game menu. */
    void endTurn() {
        menuItem(1);
        yes();
    }

    /** Moves the map cursor to (x, y) with the stick. */
    void cursorTo(int x, int y) {
        while (GameView.cursorX != x) {
            stick(GameView.cursorX < x ? 40 : -40, 0);
        }
        while (GameView.cursorY != y) {
            stick(0, GameView.cursorY < y ? 40 : -40);
        }
    }

    /** Opens the in-game menu and picks item n: down n times, then A. */
    void menuItem(int n) {
        press(MENU);
        until("menu", 50, () -> view.menuShown && view.menuState == 20);
        for (int i = 0; i < n; i++) {
            stick(0, 40);
        }
        press(A);
    }

    /** Answers the yes/no box with yes. */
    void yes() {
        until("yes/no", 50, () -> (view.menuState == 41 || view.menuState == 45 || view.menuState == 48) && view.pendingDelay == 0);
        stick(-40, 0);
        press(A);
    }

    /** Taps title item i twice: the first tap selects it, the second confirms it. */
    void choose(int item) {
        tap(244 + 52 * item, 210);
        tap(244 + 52 * item, 210);
    }

    /** Plays to the title menu with its five buttons. */
    void toTitle() {
        until("title", 1000, () -> view.menuShown && view.onTitle && view.menuState == 20 && view.titlePhase == 20 && GameView.engine.spriteCount == 5);
    }
}
