package com.melvodex.yamato.slideshowclock;

import android.os.AsyncTask;
import android.text.format.Time;

import org.apache.commons.net.ntp.TimeInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * NTP correction: chronyd serves NTP at 127.0.0.1 (.ci/run starts it). It runs on this
 * machine's clock, so the offset (server less device time) is near 0: the reply itself is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class NtpTest {
    /**
     * OPTION_NTP_SERVER is static, so it is saved here and put back after each test for the tests
     * that follow.
     */
    private final String server = MainActivity.OPTION_NTP_SERVER;

    @After
    public void tearDown() {
        MainActivity.OPTION_NTP_SERVER = server;
    }

    /** Waits for the Clock's NTP request to end and returns it. */
    private static Clock.AsyncNTPRequest ntpReply(Clock clock) {
        // The field holds the request the clock started last; it is read again after each resume.
        Clock.AsyncNTPRequest request = ReflectionHelpers.getField(clock, "mNTPRequest");
        // The assert below reports a request that did not finish within the wait.
        AppTestSupport.idleUntil(() -> request.getStatus() == AsyncTask.Status.FINISHED, 20);
        assertEquals(AsyncTask.Status.FINISHED, request.getStatus());
        return request;
    }

    @Test
    public void theClockTakesItsOffsetFromTheServerAndWithoutOneKeepsTheDeviceTime() {
        AppTestSupport.options().putBoolean("chkNTPCorrection", true).commit();
        AppTestSupport.grantGallery();
        MainActivity.OPTION_NTP_SERVER = "127.0.0.1";
        ActivityController<MainActivity> controller = AppTestSupport.startMain();
        Clock clock = ReflectionHelpers.getField(controller.get(), "mClock");
        TimeInfo reply = ntpReply(clock).timeInfo;
        assertNotNull(reply);
        // The clock now runs on the server's time (not the host's, which Robolectric starts at 1970).
        Time time = ReflectionHelpers.getField(clock, "Time");
        // The 3000 ms margin covers the time between the server's reply and this reading.
        assertEquals(reply.getMessage().getTransmitTimeStamp().getTime(), time.toMillis(true), 3000);

        // A name in the reserved .invalid domain never resolves: no server.
        MainActivity.OPTION_NTP_SERVER = "ntp.invalid";
        // Resuming sends a new request, now to the name that never resolves.
        controller.pause().resume();
        assertNull(ntpReply(clock).timeInfo);
        // With no reply the offset stays 0, so the clock keeps the device time.
        assertEquals(0L, (long) ReflectionHelpers.getField(clock, "mTimeDiff"));
    }
}
