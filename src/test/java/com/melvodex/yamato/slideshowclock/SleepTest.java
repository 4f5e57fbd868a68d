/*
 * Robolectric tests that drive MainActivity's sleep logic: a sleep time from the options, dark and
 * brighter light-sensor readings, and a ping host that must answer before the clock wakes. Each
 * test writes options, grants the gallery, fixes the clock and starts the activity. It then
 * advances the main looper or feeds sensor events, and checks the window's keep-screen-on flag,
 * the latest wake lock, toasts, alarms and started activities. setUp fixes the screen-off timeout
 * that the sleep-time test relies on. sleepThenBrighten holds the shared sequence for the three
 * sensor tests, which differ only in the ping host and in whether the ping runs on a paused
 * executor.
 */
package com.melvodex.yamato.slideshowclock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sleep and wake by the sleep-at time, the light sensor and the ping host. */
@RunWith(RobolectricTestRunner.class)
public class SleepTest {
    /**
     * The Robolectric application whose content resolver, system services and shadow the tests
     * read and set.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // 120000 ms is two minutes; the first test expects the screen let go two minutes before
        // the sleep time and a toast saying 2 minutes, so changing this changes both.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
    }

    /**
     * True while the window's FLAG_KEEP_SCREEN_ON bit is set; the tests read sleep as this bit
     * being cleared.
     */
    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void atTheSleepTimeLessTheScreenOffTimeoutTheScreenIsLetGo() {
        // 00:01 less two minutes is 23:59 the day before.
        AppTestSupport.options().putString("timSleepAt", "00:01").commit();
        AppTestSupport.grantGallery();
        // Two seconds before 23:59, which is 00:01 less the two-minute timeout.
        AppTestSupport.setTime(23, 58, 58);
        MainActivity activity = AppTestSupport.startMain().get();
        // Right after the start the screen is still held on.
        assertTrue(keepsScreenOn(activity));
        // Two seconds of looper time bring the clock to 23:59:00, the moment the screen is let go.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(keepsScreenOn(activity));
        // The number in the toast is the two-minute timeout, in minutes.
        assertEquals(app.getString(R.string.msg_info_gotosleep) + " 2" + app.getString(R.string.def_unit_minutes),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hhxmmTurnsSleepAtAndStartUpOff() {
        // Both times use x in place of the colon, as the first-start default "23x00" does; the
        // test expects neither time to take effect.
        AppTestSupport.options().putString("timSleepAt", "00x01").putString("timStartUp", "23x59").commit();
        AppTestSupport.grantGallery();
        AppTestSupport.setTime(23, 58, 58);
        MainActivity activity = AppTestSupport.startMain().get();
        // Three seconds reach 23:59:01, past the point where "00:01" lets the screen go in the
        // test above.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(keepsScreenOn(activity));
        // No alarm at all shows that the start-up time scheduled nothing.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    /** Starts the clock with the light sensor at 10 and the ping host, reads 10 (sleeps), pauses as the screen goes off, reads 11. */
    private MainActivity sleepThenBrighten(String pingHost) {
        AppTestSupport.options().putString("skbLightsensor", "10").putString("txtPingHost", pingHost).commit();
        // The light sensor is added before the activity starts, so the activity can register a
        // listener that the events below reach.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(light);
        AppTestSupport.grantGallery();
        // Far from second 1, at which the tick pings the host by itself.
        AppTestSupport.setTime(12, 0, 30);
        ActivityController<MainActivity> controller = AppTestSupport.startMain();
        // A reading of 10 equals the threshold, and it counts as dark: the screen flag is cleared
        // at once.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{10}).build());
        assertFalse(keepsScreenOn(controller.get()));
        // While asleep, the activity holds a wake lock.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Pausing stands for the screen going off.
        controller.pause();
        // Clears started activities, so that assertAwake sees only what the brighter reading
        // starts.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{11}).build());
        return controller.get();
    }

    /**
     * Awake means the latest wake lock is released and an activity was started; asleep means
     * neither. Both are checked against the same flag.
     */
    private void assertAwake(boolean awake) {
        assertEquals(awake, !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(awake, shadowOf(app).getNextStartedActivity() != null);
    }

    @Test
    public void aDarkReadingSleepsAndABrighterOneWakes() {
        // With an empty ping host, the brighter reading wakes the clock at once.
        sleepThenBrighten("");
        assertAwake(true);
    }

    @Test
    public void wakingWaitsForThePingHostToAnswer() {
        // A paused executor holds the ping task until runAll, so the state between the reading and
        // the answer can be checked.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        sleepThenBrighten("127.0.0.1");
        // Still asleep while the ping to the loopback address waits to run.
        assertAwake(false);
        // runAll runs the ping; idling the main looper then delivers its result on the main
        // thread.
        tasks.runAll();
        ShadowLooper.idleMainLooper();
        assertAwake(true);
    }

    @Test
    public void noAnswerToThePingKeepsItAsleep() {
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // TEST-NET-2, for documentation only: nothing answers it.
        sleepThenBrighten("198.51.100.1");
        // Same order as above: run the ping, then let its result reach the main thread before
        // checking.
        tasks.runAll();
        ShadowLooper.idleMainLooper();
        assertAwake(false);
    }
}
