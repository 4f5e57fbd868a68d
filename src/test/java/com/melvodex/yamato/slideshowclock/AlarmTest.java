package com.melvodex.yamato.slideshowclock;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The startup alarm starts MainActivity, by setAlarm and by SCAlarmManager with SCAlarmService. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The next 06:30 of the real time, which the alarm code reads. */
    private static long next0630() {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 6);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // If 06:30 has already passed today, tomorrow's 06:30 is meant. Exactly now stays today.
        if (at.getTimeInMillis() < System.currentTimeMillis()) at.add(Calendar.DAY_OF_YEAR, 1);
        return at.getTimeInMillis();
    }

    /** Checks the one alarm set (the next 06:30, waking the device, told by a toast) and fires it on a locked screen. */
    private void fireAlarm() throws PendingIntent.CanceledException {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(next0630(), alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_info_startup_set) + " 06:30"));
        // The screen is locked before firing, so the start is checked on a locked screen.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // send() only queues the work; startedActivity runs it.
        alarm.operation.send();
    }

    /** MainActivity's start, once the main looper (and a worker thread) ran what the alarm sent. */
    private Intent startedActivity() {
        // Polls for up to 5 seconds of real time.
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5);
        // getNextStartedActivity takes the start off the queue, whereas peek leaves it there.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void theStartupTimeSetsAnAlarmThatStartsTheClockDaydreamingOnALockedScreen() throws PendingIntent.CanceledException {
        // options() first lets MainActivity write its defaults; the startup time goes over them.
        AppTestSupport.options().putString("timStartUp", "06:30").commit();
        AppTestSupport.grantGallery();
        AppTestSupport.startMain();
        // Drops the starts made by startMain, so the next one comes from the alarm.
        shadowOf(app).clearNextStartedActivities();
        fireAlarm();
        assertTrue(startedActivity().getBooleanExtra("daydreaming", false));
    }

    @Test
    public void scAlarmManagerSetsTheServiceWhoseBroadcastReachesTheReceiver() throws PendingIntent.CanceledException {
        new SCAlarmManager(app).addAlarm(6, 30);
        fireAlarm();
        // This alarm's PendingIntent is for the service, so firing it appears as a started
        // service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SCAlarmService.class.getName(), service.getComponent().getClassName());
        // buildService does not run the service by itself; create() runs its onCreate.
        Robolectric.buildService(SCAlarmService.class, service).create();
        startedActivity();
        // Android 8+ gives a manifest receiver only a broadcast meant for its package.
        assertEquals(app.getPackageName(), shadowOf(app).getBroadcastIntents().get(0).getPackage());
    }
}
