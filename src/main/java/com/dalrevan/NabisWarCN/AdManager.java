package com.dalrevan.NabisWarCN;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

/**
 * Lays the ad banner into the game's layout, over the top of the game view, and keeps what the
 * game reads of it: its height, its load stage and whether an ad is up. The banner is shown while
 * the network is up. The ad views come from the ads stand-in and show no ad.
 */
public class AdManager {
    static boolean soundThreadStarted;
    static boolean soundThread2Started;
    BaseAdView mainAdView;
    BaseAdView subAdView;
    Context context;
    int bannerHeight;
    int size;
    int stage;
    boolean ready;
    boolean active;
    boolean playing;
    boolean introThreadStarted;
    int introPending;
    boolean soundEnabled;
    boolean soundLoaded;

    void setup(GameView view, NabisWar activity, RelativeLayout layout, int densityDpi) {
        context = activity;
        // A banner is 50 dp high.
        bannerHeight = size = 50 * densityDpi / 160;
        mainAdView = new AdView(activity);
        mainAdView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bannerHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.addView(mainAdView, params);
    }

    void showBanner() {
        show(View.VISIBLE);
    }

    void hideBanner() {
        show(View.GONE);
    }

    // The game thread calls these, so the view is changed on the UI thread.
    private void show(final int visibility) {
        mainAdView.post(new Runnable() {
            public void run() {
                mainAdView.setVisibility(visibility);
            }
        });
    }

    void advance() {
        stage++;
    }

    void reset() {
        stage = 0;
    }

    boolean isDone() {
        return ready;
    }

    boolean isPlaying() {
        return playing;
    }

    void prepare() {
        playing = true;
    }

    void finish() {
        playing = false;
    }

    void onTenthTurn() {
        prepare();
    }
}
