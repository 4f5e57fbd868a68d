/*
 * With the keyguard marked secure before each test, pauses MainActivity or SCWeatherPage with
 * locking asked for, and reads the outcome from the keyguard state. The screen locks when the
 * app's device admin is active. Without the admin, leaving starts a request to add it, and a
 * refusal turns the lock option off and shows a warning toast.
 */
package com.melvodex.yamato.slideshowclock;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Leaving the clock (or the weather page) locks the screen through the device admin. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    private final ComponentName admin = new ComponentName(app, SCDeviceAdmin.class);

    @Before
    public void setUp() {
        // Each test runs against a keyguard marked secure.
        shadowOf(keyguard).setIsKeyguardSecure(true);
    }

    /**
     * Stores chkLockScreen true, starts the clock and pauses it; the pause is the leaving that the
     * tests check.
     */
    private ActivityController<MainActivity> leaveMain() {
        AppTestSupport.options().putBoolean("chkLockScreen", true).commit();
        AppTestSupport.grantGallery();
        return AppTestSupport.startMain().pause();
    }

    @Test
    public void leavingTheClockLocksThroughTheDeviceAdmin() {
        // Making SCDeviceAdmin the active admin lets the app lock the screen; the next test leaves
        // this out.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        leaveMain();
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void withoutTheAdminLeavingAsksForItAndARefusalTurnsTheOptionOff() {
        MainActivity activity = leaveMain().get();
        assertFalse(keyguard.isKeyguardLocked());
        // The admin request is started for a result, so the refusal below can be fed back to it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // RESULT_CANCELED plays the user refusing the request, delivered as MainActivity's
        // activity result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // The default true means false proves the option was stored off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("chkLockScreen", true));
        assertEquals(app.getString(R.string.msg_warn_canceled_admin), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheWeatherPageLocksThroughTheDeviceAdmin() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        // about:blank gives the page nothing to load; "lock" asks it to lock on leaving.
        Intent intent = new Intent(app, SCWeatherPage.class).putExtra("url", "about:blank").putExtra("lock", true);
        Robolectric.buildActivity(SCWeatherPage.class, intent).setup().pause();
        assertTrue(keyguard.isKeyguardLocked());
    }
}
