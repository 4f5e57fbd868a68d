/*
 * Checks MainActivity's full-screen mode. At start the action bar is hidden and the
 * navigation-hide flag is set on the main layout. Half a second after an upward swipe both are
 * shown again, and three seconds later they are hidden once more.
 */
package com.melvodex.yamato.slideshowclock;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** An upward swipe shows the navigation bar, which hides itself again. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melvodex.yamato.slideshowclock")
public class NavigationBarTest {
    @Test
    public void anUpwardSwipeShowsTheBarsThenTheyHide() {
        AppTestSupport.grantGallery();
        MainActivity activity = AppTestSupport.startMain().get();
        View screen = activity.findViewById(R.id.mainlayout);
        assertFalse(activity.getSupportActionBar().isShowing());
        // The mask picks out this one flag, whatever other UI flags are set.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, screen.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The finger moves up from y 400 to y 100.
        AppTestSupport.swipe(activity.findViewById(R.id.ClockDial), 100, 400, 100, 100);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(0, screen.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, screen.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
