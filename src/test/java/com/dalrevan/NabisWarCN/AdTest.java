/*
 * Runs the game through Play and checks the ad banner: it sits in the game layout, starts gone,
 * shows in battle while a network is active, and stays gone when a battle is reached again with no
 * active network.
 */
package com.dalrevan.NabisWarCN;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import app.draw.Screen;

import org.junit.Test;

public class AdTest extends Play {
    @Test
    public void theBannerIsLaidOutAndShownOnlyWhileTheNetworkIsUp() {
        AdManager ads = controller.get().adManager;
        assertEquals(controller.get().findViewById(R.id.game_layout), ads.mainAdView.getParent());
        assertEquals(View.GONE, ads.mainAdView.getVisibility());
        toBattle();
        assertEquals(View.VISIBLE, ads.mainAdView.getVisibility());
        // No ad has loaded, so the frame loop's refresh leaves the game the whole surface.
        assertEquals(0, Screen.offsetY);
        ConnectivityManager network = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Robolectric shadow drops the active network before the game is left and a battle is
        // entered again.
        shadowOf(network).setActiveNetworkInfo(null);
        menuItem(5);
        yes();
        toBattle();
        assertEquals(View.GONE, ads.mainAdView.getVisibility());
    }
}
