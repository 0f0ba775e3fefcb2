package com.dalrevan.NabisWarCN;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import app.draw.Canvas;
import app.draw.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the game in Robolectric, which stands in for the device. NabisWar goes through
 * create, start and resume, the surface is handed to the game view, and the game's own frame
 * thread plays. Touches come from an input file (-Dinput, see the README); after each line and at
 * the end the 480x320 frame the game drew is written as a PNG under -Dout (target/frames).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    static ActivityController<NabisWar> controller;
    static GameView view;

    /** Starts the game with its frame thread, as the device would. */
    static GameView start() {
        GameView.gameThread = null;
        app.draw.Canvas.backdrop = null;
        GameView.exiting = false;
        controller = Robolectric.buildActivity(NabisWar.class).create().start().resume().visible();
        RelativeLayout layout = controller.get().findViewById(R.id.game_layout);
        view = (GameView) layout.getChildAt(0);
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 800, 480);
        return view;
    }

    /** Lets the game run until its frame count reaches frame (or 60 s pass). */
    static void waitFrame(int frame) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (GameView.frameCount < frame && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A touch at (x, y) of the logical frame, through NabisWar.onTouchEvent: down, then up two frames later. */
    static void touch(int x, int y) throws InterruptedException {
        float rawX = x / Screen.scaleX;
        float rawY = y / Screen.scaleY + Screen.offsetY;
        long now = SystemClock.uptimeMillis();
        controller.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rawX, rawY, 0));
        waitFrame(GameView.frameCount + 2);
        controller.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, rawX, rawY, 0));
    }

    static void key(int code) throws InterruptedException {
        controller.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        waitFrame(GameView.frameCount + 2);
        view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    static String shot(File dir, int n) throws Exception {
        File file = new File(dir, String.format("frame-%03d-%06d.png", n, GameView.frameCount));
        Bitmap frame = Canvas.backdrop.copy(Bitmap.Config.ARGB_8888, false);
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getPath());
        return file.getPath();
    }

    @Test
    public void run() throws Exception {
        File dir = new File(System.getProperty("out", "target/frames"));
        dir.mkdirs();
        String input = System.getProperty("input");
        List<String> lines = input == null ? new ArrayList<>() : Files.readAllLines(new File(input).toPath());
        start();
        int n = 0;
        waitFrame(1);
        for (String line : lines) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            if (w[0].equals("wait")) {
                waitFrame(GameView.frameCount + Integer.parseInt(w[1]));
                shot(dir, n++);
            } else if (w[0].equals("key")) {
                waitFrame(w.length > 2 ? Integer.parseInt(w[2]) : 0);
                key(Integer.parseInt(w[1]));
            } else {
                waitFrame(w.length > 2 ? Integer.parseInt(w[2]) : 0);
                shot(dir, n++);
                touch(Integer.parseInt(w[0]), Integer.parseInt(w[1]));
            }
        }
        waitFrame(GameView.frameCount + 25);
        shot(dir, n);
        controller.pause().stop().destroy();
    }
}
