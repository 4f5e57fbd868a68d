/*
 * Drives SCDaydreamService as Android starts a dream and checks what it does. It starts
 * MainActivity with a "daydreaming" extra, stops itself once the sleep time has come, and passes a
 * "luminance" extra that follows the light sensor against the stored threshold. MainActivity's
 * side is checked too: the fader and wake lock while covered, and a tap on a locked keyguard that
 * stops the service and calls closeApp. Each getNextStartedActivity call takes the next intent off
 * Robolectric's queue.
 */
package com.melvodex.yamato.slideshowclock;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SCDaydreamService starts MainActivity in daydream mode, or finishes. */
@RunWith(RobolectricTestRunner.class)
public class DaydreamTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** SCDaydreamService created and attached to its window, as Android starts a dream. */
    private SCDaydreamService dream() {
        SCDaydreamService dream = Robolectric.buildService(SCDaydreamService.class).create().get();
        // The service controller only creates the service; the window attach that Android makes
        // when a dream starts is made here by hand.
        dream.onAttachedToWindow();
        return dream;
    }

    @Test
    public void beforeTheSleepTimeItStartsTheClockDaydreamingAfterItFinishes() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("timSleepAt", "23:00").commit();
        // One minute before the 23:00 sleep time, the dream must hand over to the clock.
        AppTestSupport.setTime(22, 59, 0);
        dream();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("daydreaming", false));

        // At the sleep time itself the service stops itself and starts nothing; the queue is empty
        // because the start above was already taken off it.
        AppTestSupport.setTime(23, 0, 0);
        assertTrue(shadowOf(dream()).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withTheLightSensorADarkReadingStartsItCoveredABrightOneBright() {
        // A threshold of 10: the reading of 10 below counts as dark, the 11 later as bright.
        AppTestSupport.options().putString("skbLightsensor", "10").commit();
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(light);
        dream();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{10}).build());
        Intent started = shadowOf(app).getNextStartedActivity();
        // The default true makes a missing extra fail as well as a true one.
        assertFalse(started.getBooleanExtra("luminance", true));

        AppTestSupport.grantGallery();
        ActivityController<MainActivity> main = AppTestSupport.startMain(started);
        View fader = main.get().findViewById(R.id.SSCVideoFader);
        assertEquals(View.VISIBLE, fader.getVisibility());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // While the fader covers the screen, a wake lock is held.
        assertTrue(lock.isHeld());
        // Paused and resumed while covered, it keeps the one lock, which the light releases.
        main.pause().resume();
        dream();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{11}).build());
        assertEquals(View.GONE, fader.getVisibility());
        // Both the latest lock and the first one must be released, so the pause and resume left no
        // second lock held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(lock.isHeld());
        // The default false lets only a present true extra pass.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("luminance", false));
    }

    @Test
    @Config(shadows = ExitShadowMainActivity.class)
    public void onALockedKeyguardATapEndsTheDaydream() {
        AppTestSupport.grantGallery();
        Intent intent = new Intent(app, MainActivity.class).putExtra("daydreaming", true);
        MainActivity activity = AppTestSupport.startMain(intent).get();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // The same start and end point make a tap, not a swipe.
        AppTestSupport.swipe(activity.findViewById(R.id.ClockDial), 100, 100, 100, 100);
        assertEquals(SCDaydreamService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The shadow below caught closeApp, so the process went on.
        assertTrue(ExitShadowMainActivity.exited);
    }

    /**
     * closeApp ends the process by System.exit(0), as Android ends an app; here that would end the
     * test's JVM, so this shadow takes the call (Robolectric routes MainActivity's methods through
     * its shadows) and only notes it.
     */
    @Implements(MainActivity.class)
    public static class ExitShadowMainActivity extends ShadowActivity {
        /**
         * Static, since Robolectric makes the shadow instance itself and the test reads the flag
         * through the class.
         */
        static boolean exited;

        @Implementation
        protected void closeApp() {
            exited = true;
        }
    }
}
