/*
 * Starts MainActivity through AppTestSupport, with gallery access granted before each test, and
 * checks the clock face. It covers the date line in English and in a language chosen in the
 * preferences, the dial shown with the calendar hidden, and the hands' angles read as
 * Robolectric's main looper is idled so the ticks run.
 */
package com.melvodex.yamato.slideshowclock;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** The analog clock with the date, one tick a second. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    @Before
    public void setUp() {
        AppTestSupport.grantGallery();
    }

    @Test
    public void showsTodaysDateAndWeekName() {
        MainActivity activity = AppTestSupport.startMain().get();
        Calendar today = Calendar.getInstance();
        String[] week = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        TextView date = activity.findViewById(R.id.DateView);
        // DAY_OF_WEEK runs from 1 for Sunday to 7, hence the minus one; on the 5th, a Tuesday, the
        // text must read "05/Tue".
        assertEquals(String.format("%02d/%s", today.get(Calendar.DAY_OF_MONTH), week[today.get(Calendar.DAY_OF_WEEK) - 1]),
                date.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ClockDial).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.CalendarView).getVisibility());
    }

    @Test
    public void weekNamesFollowTheChosenLanguage() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes at once, so the activity created next already reads "de".
        sp.edit().putString("lstLangWeek", "de").commit();
        MainActivity activity = AppTestSupport.startMain().get();
        String[] week = {"So", "Mo", "Di", "Mi", "Do", "Fr", "Sa"};
        String date = ((TextView) activity.findViewById(R.id.DateView)).getText().toString();
        // substring(3) drops the two-digit day and the slash, leaving only the week name.
        assertEquals(week[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1], date.substring(3));
    }

    @Test
    public void eachTickTurnsTheHands() {
        Calendar at = Calendar.getInstance(TimeZone.getDefault());
        at.set(2026, Calendar.DECEMBER, 12, 10, 15, 29);
        at.set(Calendar.MILLISECOND, 500);
        // Robolectric's clock is set to 10:15:29.500 before the start, so each angle below follows
        // from that time.
        SystemClock.setCurrentTimeMillis(at.getTimeInMillis());
        MainActivity activity = AppTestSupport.startMain().get();
        View second = activity.findViewById(R.id.HandSecond);
        View minute = activity.findViewById(R.id.HandMinute);
        View hour = activity.findViewById(R.id.HandHour);
        // Two seconds on, at 10:15:31.5, the first ticks have run before the second hand is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        float secondAngle = AppTestSupport.endAngle(second);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One tick adds 360/60 = 6 degrees; the modulo turns 354 + 6 into 0.
        assertEquals((secondAngle + 6) % 360, AppTestSupport.endAngle(second), 0.01);
        // At 10:15:3x the minute hand stands past 15 minutes and the hour hand past ten o'clock.
        float minuteAngle = AppTestSupport.endAngle(minute);
        // Six degrees a minute plus a sixtieth of the second hand's angle: at 31 s, 90 + 186/60 =
        // 93.1.
        assertEquals(15 * 6 + secondAngle / 60, minuteAngle, 1);
        // Thirty degrees an hour plus half a degree a minute gives 300 + 7.5 = 307.5; the seconds
        // add under half a degree, inside the 0.6 margin.
        assertEquals(10 * 30 + 15 / 2f, AppTestSupport.endAngle(hour), 0.6);
    }
}
