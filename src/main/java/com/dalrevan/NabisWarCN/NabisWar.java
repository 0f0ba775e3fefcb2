/*
 * Hosts the game as a fullscreen landscape activity. onCreate measures the real display, builds a
 * GameView inside the main layout and hands both to AdManager, and the other lifecycle callbacks
 * forward to GameView and the two ad views. Touch coordinates are shifted by Screen.offsetY and
 * scaled into game space before they reach the static GameView.engine. The static instance and
 * audioManager are set in onCreate, so code that reads them must run after it. onDestroy saves the
 * sound setting to the cfg file and then ends the whole process.
 */
package com.dalrevan.NabisWarCN;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.draw.Canvas;
import app.draw.Engine;
import app.draw.Screen;
import com.google.android.gms.ads.BaseAdView;

import java.lang.reflect.Method;

public class NabisWar extends AppCompatActivity {

    /**
     * Set to the latest created activity in onCreate; onWindowFocusChanged uses it to reach the
     * decor view.
     */
    public static NabisWar instance;
    public static AudioManager audioManager;

    private GameView gameView = null;
    /**
     * Default density, kept when getRealMetrics cannot be called by reflection; otherwise it is
     * replaced by the real densityDpi and passed to AdManager.setup.
     */
    static int screenDensity = 320;
    private RelativeLayout gameLayout = null;
    public AdManager adManager = new AdManager();

    public int screenWidth = 0;
    public int screenHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate. requestWindowFeature below must run before
        // setContentView, or the request throws.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        NabisWar.instance = this;
        Window window = getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        Point size;
        // getRealMetrics includes the area under the system bars, so on success size is the full
        // panel. On any failure the app window's ordinary metrics are used and screenDensity keeps
        // its default.
        metrics = new DisplayMetrics();
        try {
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, metrics);
            screenDensity = metrics.densityDpi;
            size = new Point(metrics.widthPixels, metrics.heightPixels);
        } catch (Exception e) {
            display.getMetrics(metrics);
            size = new Point(metrics.widthPixels, metrics.heightPixels);
        }

        screenWidth = size.x;
        screenHeight = size.y;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // GameView is created before setContentView and then added to game_layout, so
        // adManager.setup receives a view that is already in the hierarchy.
        gameView = new GameView(this);
        setContentView(R.layout.main);

        gameLayout = findViewById(R.id.game_layout);
        gameLayout.addView(gameView);

        adManager.setup(gameView,this, gameLayout, screenDensity);
    }

    @Override
    public void onDestroy()
    {
        // The exit flag and the pause are set before the config is saved; after the save every
        // sound is stopped and sound is disabled.
        if(gameView != null) {
            GameView.exiting = true;
            gameView.pause(1);
            byte[] config = GameView.configData;

            // initSaveFile must precede writeFile. Byte 0 of the config records whether the sound
            // is on.
            Engine.initSaveFile("cfg");

            if (gameView.soundOn) {
                config[0] = 1;
            } else {
                config[0] = 0;
            }
            Engine.writeFile(config, config.length);

            GameView.soundPlayer.stopAll();
            GameView.isSoundEnabled = false;

            GameView.paused2 = false;
        }

        if(adManager != null) {
            // Errors from ad teardown are swallowed so the process kill below is still reached.
            try {
                BaseAdView mainAdView = adManager.mainAdView;
                if (mainAdView != null) {
                    mainAdView.destroy();
                }
                BaseAdView subAdView = adManager.subAdView;
                if (subAdView != null) {
                    subAdView.destroy();
                }
            } catch (Exception e) {
            }
        }

        // killProcess ends the app process, so static state such as instance and the script byte
        // cache does not carry over to the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled;
        // Only the first back press, not the auto-repeats while the key is held, arms backKeyTimer
        // at 20 and consumes the event, so the system back action never runs. Repeats go to
        // GameView.onKeyDown like any other key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            gameView.backKeyTimer = 20;
            handled = true;
        } else {
            handled = gameView.onKeyDown(keyCode, event);
        }
        if(handled) {
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause()
    {
        if(gameView != null) {
            // Only state 2 is dropped to 0. onResume restores 2 only from 0, so other states
            // survive a pause unchanged.
            if (gameView.gameState == 2) {
                gameView.setGameState(0);
            }
        }

        // Ad SDK failures while pausing are ignored so super.onPause is still called.
        if(adManager != null) {
            try {
                BaseAdView mainAdView = adManager.mainAdView;
                if (mainAdView != null) {
                    mainAdView.pause();
                }
                BaseAdView subAdView = adManager.subAdView;
                if (subAdView != null) {
                    subAdView.pause();
                }
            } catch (Exception e) {
            }
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(gameView != null) {
            if (gameView.gameState == 0) {
                gameView.setGameState(2);
            }
        }
        if(adManager != null) {
            try {
                BaseAdView mainAdView = adManager.mainAdView;
                if (mainAdView != null) {
                    mainAdView.resume();
                }
                BaseAdView subAdView = adManager.subAdView;
                if (subAdView != null) {
                    subAdView.resume();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Screen.offsetY is removed before scaling and the product is truncated to int: with
        // offsetY 40 and scaleY 0.5, a raw y of 240 gives touchY 100.
        int x = (int) event.getX();
        int y = (int) event.getY() - Screen.offsetY;
        int touchX = (int) (x * Screen.scaleX);
        int touchY = (int) (y * Screen.scaleY);
        // The pointer count is cleared on every event, so each call adds at most one touch.
        GameView.engine.pointerCount = 0;
        try {
            // getAction is compared unmasked, so secondary-pointer down and up events, which carry
            // a pointer index in the upper bits, match no branch and are ignored.
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Down and move reach addTouch with the same coordinates and layer and differ only
                // in the last argument: 1 for down, 5 for move.
                GameView.engine.addTouch(touchX, touchY, 0, Canvas.touchLayer, 1);
            } else if (action == MotionEvent.ACTION_UP) {
                // release every key on finger up
                Engine engine = GameView.engine;
                // All 55 Engine.indexes entries are set to state 2, so no key stays held after the
                // finger lifts.
                for (int key = 0; key < 55; key++) {
                    engine.setFlag(Engine.indexes[key], (byte) 2);
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                GameView.engine.addTouch(touchX, touchY, 0, Canvas.touchLayer, 5);
            }
        } catch (Exception e) {
        }
        // true is returned even when addTouch throws, so the event is always consumed.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are set again on every focus gain. Below API 19 nothing is set.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Include hide navigation bar on Android 4.4 and above
            NabisWar.instance.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
