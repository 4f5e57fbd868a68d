/*
 * Tests of MainActivity's first starts: the default options it writes, its permission requests in
 * order, and the what's-new dialog. The first two build the activity with Robolectric's setup and
 * answer its permission request by calling onRequestPermissionsResult directly, granting the same
 * permissions on the application shadow first. The third starts the activity through
 * AppTestSupport with the gallery granted, dismisses the dialog with its negative button, destroys
 * the activity, and starts a second one to check that the dialog does not come back.
 */
package com.melvodex.yamato.slideshowclock;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start writes the default options, asks for the gallery, tells what is new. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void firstStartWritesDefaultsAndAsksForTheGalleryThenTheCalendar() {
        // setup runs create, start, resume and visible, so the first start's writes and requests
        // have happened by the next line.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("0", sp.getString("lstShowMode", null));
        assertEquals("10", sp.getString("skbDuration", null));
        assertEquals("0.3", sp.getString("skbZoomMax", null));
        assertEquals("0", sp.getString("lstClockCalendar", null));
        assertEquals("23x00", sp.getString("timSleepAt", null));
        assertEquals("en", sp.getString("lstLangWeek", null));
        assertEquals("-1", sp.getString("intGoogleAgree", null));
        // The album selection default is a set that holds one empty string.
        assertEquals(Collections.singleton(""), sp.getStringSet("mulSelectedAlbum", null));
        assertTrue(sp.getBoolean("chkNosleep", false));

        ShadowActivity shadow = shadowOf(activity);
        // The first request asks for images and video together.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
                request.requestedPermissions);

        // The user grants both; the app goes on to ask for the calendar.
        AppTestSupport.grantGallery();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Next comes a request for the calendar alone.
        assertEquals(Arrays.asList(Manifest.permission.READ_CALENDAR),
                Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void picturesAllowedAndMoviesRefusedForGoodShowTheClockAndAskNoMore() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only images are granted on the shadow, matching the granted and denied result below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Back from the system's dialog, and once more.
        controller.pause().resume().pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The same request object means no request was made after the first.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        // The date view has text, so the clock is showing.
        assertFalse(((TextView) activity.findViewById(R.id.DateView)).getText().toString().isEmpty());
    }

    @Test
    public void newFeaturesShowUntilNeverIsChosen() {
        AppTestSupport.grantGallery();
        ActivityController<MainActivity> first = AppTestSupport.startMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's message is the new_40 string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_40),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button stands for never, going by the test name.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the click's handling run before the activity is torn down.
        ShadowLooper.idleMainLooper();
        first.pause().stop().destroy();

        // Reset so that the check below sees only dialogs from the second start.
        ShadowDialog.reset();
        AppTestSupport.startMain();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
