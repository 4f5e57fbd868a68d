/*
 * Drives MainActivity in calendar mode against the events-table provider. setUp grants gallery and
 * calendar reads, picks calendar 2 for holidays and 3 for schedules, and registers the provider.
 * Each test then writes its options and events before starting the activity. What is shown is
 * checked as the joined texts of the calendar view tree, and day cells and header arrows are found
 * by their position in it. The tests cover the password that hides schedules, stepping months
 * across the year's end, and the long press that switches between clock and calendar.
 */
package com.melvodex.yamato.slideshowclock;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AnalogClock;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calendar mode, with holidays and schedules from the Calendar provider. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melvodex.yamato.slideshowclock")
public class CalendarTest {
    /**
     * Taken once per test instance; the host clock, each event's day and the expected month names
     * all come from this one instant.
     */
    private final Calendar today = Calendar.getInstance();

    @Before
    public void setUp() {
        // The app reads "this month" from both clocks: the host's and java.util.Calendar's.
        SystemClock.setCurrentTimeMillis(today.getTimeInMillis());
        AppTestSupport.grantGallery();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The ids match addEvent's calendarId, so events on calendar 2 are read as holidays and
        // those on calendar 3 as schedules.
        AppTestSupport.prefs().edit().putString("lstSelectedAlbum", "").putString("intGoogleAgree", "1")
                .putString("lstCalHolidayID", "2").putString("lstCalScheduleID", "3").commit();
        // Registering under the real authority sends the app's calendar queries through the
        // content resolver to CalendarProviderStandIn's table.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
    }

    private void addEvent(Calendar on, int calendarId, String title, int fromHour, int toHour) {
        // Cloned so that setting the hour here leaves the caller's calendar, often the shared
        // today, untouched.
        Calendar day = (Calendar) on.clone();
        day.set(Calendar.HOUR_OF_DAY, fromHour);
        day.set(Calendar.MINUTE, 0);
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, day.getTimeInMillis());
        // The end is the start plus whole hours. From 0 to 24 gives an event that fills the day,
        // and from 10 to 11 gives one hour from 10:00. Seconds and milliseconds stay those of the
        // given calendar.
        values.put(CalendarContract.Events.DTEND, day.getTimeInMillis() + (toHour - fromHour) * 3600000L);
        values.put(CalendarContract.Events.ACCOUNT_NAME, "someone@gmail.com");
        values.put(CalendarContract.Events.ACCOUNT_TYPE, "com.google");
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /** The texts of the view's TextViews, each followed by "|". */
    private static String texts(View view) {
        // Any TextView, a Button included, is a leaf. Groups are walked depth first in child
        // order, so a header row of the two arrows and the month reads "<|January|>|".
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The first view of the type in the tree. */
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first, checking a view before its children; null when no view in the tree has the
        // type.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String month(Calendar c) {
        // The full month name in the default locale, the form the calendar header is expected to
        // show.
        return new SimpleDateFormat("MMMM", Locale.getDefault()).format(c.getTime());
    }

    @Test
    public void showsTheMonthWithHolidayAndScheduleBehindThePassword() {
        // Option value "1" starts MainActivity with the calendar in place of the clock dial.
        AppTestSupport.prefs().edit().putString("lstClockCalendar", "1").commit();
        Hawk.init(RuntimeEnvironment.getApplication()).build();
        // Hawk must be built before put; this is the password the dialog below checks before
        // schedules are shown.
        Hawk.put("txtCalendarPassword", "1234");
        addEvent(today, 2, "Founders Day", 0, 24);
        addEvent(today, 3, "Dentist", 10, 11);
        // The next month's first day belongs to the next month, not to this month's first.
        Calendar nextFirst = (Calendar) today.clone();
        nextFirst.add(Calendar.MONTH, 1);
        nextFirst.set(Calendar.DAY_OF_MONTH, 1);
        addEvent(nextFirst, 2, "New Month", 10, 11);
        MainActivity activity = AppTestSupport.startMain().get();
        ViewGroup calendar = activity.findViewById(R.id.CalendarView);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ClockDial).getVisibility());
        String shown = texts(calendar);
        assertTrue(shown, shown.contains("|" + month(today) + "|"));
        // Before the password, the holiday is shown by name and the schedule only as asterisks.
        assertTrue(shown, shown.contains("|Founders Day \n*****|"));

        // A touch on today's date asks for the password; the right one shows the schedule.
        cell(calendar, today.get(Calendar.DAY_OF_MONTH)).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("1234");
        // The positive button submits the typed text as the password.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the dialog's click run before the texts are read again.
        ShadowLooper.idleMainLooper();
        shown = texts(calendar);
        assertTrue(shown, shown.contains("|Founders Day \nDentist |"));
        // The first cell reading "1" is this month's first, since days carried in from the
        // previous month end well above 1; it must not list the next month's event.
        cell(calendar, 1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shown = texts(calendar);
        assertFalse(shown, shown.contains("New Month"));
    }

    /** The cell of the day in the shown month. */
    private static View cell(ViewGroup calendar, int day) {
        // Rows before index 3 are skipped. Child 0 is the header with the month arrows, as the
        // year's-end test uses it.
        for (int row = 3; row < calendar.getChildCount(); row++) {
            ViewGroup week = (ViewGroup) calendar.getChildAt(row);
            for (int i = 0; i < week.getChildCount(); i++) {
                // Only a cell whose sole text is the day number matches; the first match in row
                // order is returned.
                if (texts(week.getChildAt(i)).equals(day + "|")) return week.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void previousAndNextMonthCrossTheYearsEnd() {
        AppTestSupport.prefs().edit().putString("lstClockCalendar", "1").commit();
        ViewGroup calendar = AppTestSupport.startMain().get().findViewById(R.id.CalendarView);
        int year = today.get(Calendar.YEAR);
        // One press of the next arrow, child 2 of the header, for each month up to December. In
        // March (2), for example, there are ten presses, which land on January of the next year.
        for (int month = today.get(Calendar.MONTH); month < 12; month++) {
            ((ViewGroup) calendar.getChildAt(0)).getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        }
        assertTrue(texts(calendar).startsWith("<|January|>|"));
        // Crossing into a new year shows that year in a toast.
        assertEquals(String.valueOf(year + 1), ShadowToast.getTextOfLatestToast());
        ((ViewGroup) calendar.getChildAt(0)).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(texts(calendar).startsWith("<|December|>|"));
        // Stepping back across the boundary shows the earlier year again.
        assertEquals(String.valueOf(year), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressOnTheDateSwitchesToTheCalendarAndOnItsClockBack() {
        ActivityController<MainActivity> clock = AppTestSupport.startMain();
        assertTrue(clock.get().findViewById(R.id.DateView).performLongClick());
        // The long press stores calendar mode, then finishes the activity and starts it again to
        // apply the mode.
        assertEquals("1", AppTestSupport.prefs().getString("lstClockCalendar", null));
        assertTrue(clock.get().isFinishing());
        Intent restart = shadowOf(clock.get()).getNextStartedActivity();
        // Android pauses the finishing activity, starts the new one, then stops the old one.
        clock.pause();
        ActivityController<MainActivity> calendar = AppTestSupport.startMain(restart);
        clock.stop().destroy();
        assertEquals(View.VISIBLE, calendar.get().findViewById(R.id.CalendarView).getVisibility());

        assertTrue(find(calendar.get().findViewById(R.id.CalendarView), AnalogClock.class).performLongClick());
        // The long press on the clock inside the calendar stores clock mode and again starts
        // MainActivity.
        assertEquals("0", AppTestSupport.prefs().getString("lstClockCalendar", null));
        assertEquals(MainActivity.class.getName(), shadowOf(calendar.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
