/*
 * Tests of the photo slideshow. Pictures are put in the gallery with AppTestSupport, the activity
 * is started and time is advanced. Each test then compares the size of the picture in each of the
 * two image views, given as width x height. Pictures are told apart only by their sizes, so within
 * each test the pictures have different sizes. setUp writes ordered, 3-second options before each
 * test, and start finds the two views after the activity starts, so pictures and options must be
 * in place before start is called.
 */
package com.melvodex.yamato.slideshowclock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * The photo slideshow from the gallery. The app's classes are instrumented so that their
 * System.currentTimeMillis reads the looper's clock, as on Android.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melvodex.yamato.slideshowclock")
public class SlideshowTest {
    /**
     * Set by start: the activity and the two views that take the pictures in turn.
     */
    private MainActivity activity;
    private ImageView first;
    private ImageView second;

    @Before
    public void setUp() {
        AppTestSupport.grantGallery();
        // Pictures in order, each shown 3 s; lstSelectedAlbum keeps the first start from writing its defaults over these.
        AppTestSupport.prefs().edit().putString("lstSelectedAlbum", "").putBoolean("chkRandom", false)
                .putString("skbDuration", "3").commit();
    }

    private void start() {
        activity = AppTestSupport.startMain().get();
        first = activity.findViewById(R.id.SSCImageView);
        second = activity.findViewById(R.id.SSCImageView2);
    }

    @Test
    public void picturesFollowInOrderAlternatingTheTwoViewsAndWrap() throws Exception {
        // No album is selected, so pictures from both albums are shown, in the order they were
        // added.
        AppTestSupport.addToGallery(false, "Holiday", "a.jpg", 640, 480);
        AppTestSupport.addToGallery(false, "Holiday", "b.jpg", 320, 640);
        AppTestSupport.addToGallery(false, "Work", "c.jpg", 500, 500);
        start();
        // At the start the first picture is on the first view.
        assertEquals("640x480", AppTestSupport.shown(first));
        // Each 3000 ms is one picture's duration; the next picture lands on the other view.
        AppTestSupport.run(3000);
        assertEquals("320x640", AppTestSupport.shown(second));
        AppTestSupport.run(3000);
        assertEquals("500x500", AppTestSupport.shown(first));
        // After the third picture the list wraps to a.jpg, now on the second view.
        AppTestSupport.run(3000);
        assertEquals("640x480", AppTestSupport.shown(second));
    }

    @Test
    public void aPictureThatFailsToLoadIsPassedOver() throws Exception {
        AppTestSupport.addToGallery(false, "Holiday", "a.jpg", 640, 480);
        AppTestSupport.addToGallery(false, "Holiday", "b.jpg", 320, 640);
        // The 5x5 picture is the one that fails to load.
        AppTestSupport.addToGallery(false, "Holiday", "tiny.jpg", 5, 5);
        AppTestSupport.addToGallery(false, "Holiday", "d.jpg", 400, 300);
        start();
        // The loader passes over the tiny one at once, and wraps to a.jpg in time for its turn.
        AppTestSupport.run(8000);
        assertEquals("400x300", AppTestSupport.shown(first));
        assertEquals("640x480", AppTestSupport.shown(second));
    }

    @Test
    public void theSelectedAlbumNarrowsTheList() throws Exception {
        AppTestSupport.addToGallery(false, "Holiday", "a.jpg", 640, 480);
        AppTestSupport.addToGallery(false, "Work", "c.jpg", 500, 500);
        // Only the Work album is selected, so the list holds c.jpg alone.
        AppTestSupport.prefs().edit().putStringSet("mulSelectedAlbum", Collections.singleton("Work")).commit();
        start();
        assertEquals("500x500", AppTestSupport.shown(first));
        AppTestSupport.run(3000);
        // A one-picture list shows the same picture again on the other view.
        assertEquals("500x500", AppTestSupport.shown(second));
    }

    @Test
    public void anEmptyGalleryShowsTheDefaultPicture() {
        // No pictures were added, so the first view shows the bundled drawable; it is identified
        // by the size it decodes to.
        start();
        Bitmap picture = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.pexels_photo_355748);
        assertEquals(picture.getWidth() + "x" + picture.getHeight(), AppTestSupport.shown(first));
    }

    @Test
    public void randomOrderNeverRepeatsThePictureBefore() throws Exception {
        // Random order, with two pictures: each next picture must be the other one.
        AppTestSupport.prefs().edit().putBoolean("chkRandom", true).commit();
        AppTestSupport.addToGallery(false, "Holiday", "a.jpg", 640, 480);
        AppTestSupport.addToGallery(false, "Holiday", "b.jpg", 320, 640);
        start();
        // Which picture comes first is not fixed, so the loop starts from whatever is shown.
        String shown = AppTestSupport.shown(first);
        for (int i = 0; i < 3; i++) {
            // 3050 ms goes a little past each 3 s turn.
            AppTestSupport.run(3050);
            // The views alternate, the second taking turns 0 and 2.
            ImageView next = i % 2 == 0 ? second : first;
            assertEquals(shown.equals("640x480") ? "320x640" : "640x480", AppTestSupport.shown(next));
            shown = AppTestSupport.shown(next);
        }
    }

    @Test
    public void swipeLeftStepsBackAndRightStepsOn() throws Exception {
        AppTestSupport.addToGallery(false, "Holiday", "a.jpg", 640, 480);
        AppTestSupport.addToGallery(false, "Holiday", "b.jpg", 320, 640);
        AppTestSupport.addToGallery(false, "Holiday", "c.jpg", 500, 500);
        AppTestSupport.addToGallery(false, "Holiday", "d.jpg", 400, 300);
        start();
        // One second in, the first picture is on screen.
        AppTestSupport.run(1000);
        // The first picture is on screen and the second view holds the next one: back from the first is the last.
        AppTestSupport.swipe(activity.findViewById(R.id.ClockDial), 300, 200, 50, 200);
        AppTestSupport.run(1500);
        // d.jpg, 400x300, is now on the first view.
        assertEquals("400x300", AppTestSupport.shown(first));
        // On from the last is the first again, and the picture the second view holds comes next.
        AppTestSupport.swipe(activity.findViewById(R.id.ClockDial), 50, 200, 300, 200);
        AppTestSupport.run(1500);
        assertEquals("640x480", AppTestSupport.shown(first));
        // Two seconds later, b.jpg follows on the second view.
        AppTestSupport.run(2000);
        assertEquals("320x640", AppTestSupport.shown(second));
    }

    @Test
    public void aTapShowsTheFileName() throws Exception {
        String a = AppTestSupport.addToGallery(false, "Holiday", "a.jpg", 640, 480);
        AppTestSupport.addToGallery(false, "Holiday", "b.jpg", 320, 640);
        start();
        // A swipe with the same start and end point is a tap.
        AppTestSupport.swipe(activity.findViewById(R.id.ClockDial), 100, 100, 100, 100);
        AppTestSupport.run(100);
        // The toast shows the name that addToGallery returned for the first picture.
        assertEquals(a, ShadowToast.getTextOfLatestToast());
    }
}
