/*
 * Opens the settings by a long-press on MainActivity's dial, or builds OptionsActivity directly
 * with the extras the clock passes, and checks the rules its preferences keep. These cover a
 * calendar consent dialog before the first opening, lists filled from the gallery, calendars and
 * week names, time fields that refuse badly formed text, slider positions mapped onto stored
 * values, passwords kept in Hawk, and results sent back to MainActivity. The helpers at the end
 * open and confirm dialogs, each idling the main looper so clicks take effect before
 * SharedPreferences or Hawk are read.
 */
package com.melvodex.yamato.slideshowclock;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings, opened by a long-press, and the rules of their dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // Gallery access is granted before any screen reads pictures.
        AppTestSupport.grantGallery();
    }

    @Test
    public void consentComesFirstThenTheScreenFilledFromTheAppChangesWhatItShows() throws Exception {
        // Granted, so the settings can list the calendars from the cursor below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(Arrays.asList(CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME));
        // Calendar rows as id and name: id 3 "Holidays", id 5 "Family".
        calendars.setResults(new Object[][]{{"3", "Holidays"}, {"5", "Family"}});
        // Any query of the calendars' content URI now returns these two rows.
        shadowOf(app.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
        addPicture("Holiday");
        String trip = AppTestSupport.addToGallery(true, "Trip", "Trip.mp4", 0, 0);
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        MainActivity activity = main.get();

        // With no consent stored yet, the long press shows the consent dialog and the settings
        // wait for it.
        activity.findViewById(R.id.ClockDial).performLongClick();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.opt_calendar_access_dialog_msg),
                ((TextView) consent.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted; idling lets the settings start.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // MainActivity opens the settings under request code 1000, and their result comes back
        // under it below.
        assertEquals(1000, settings.requestCode);
        // Paused and stopped, as while the settings cover it.
        main.pause().stop();

        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, settings.intent).setup().get();
        MultiSelectListPreference albums = (MultiSelectListPreference) options.findPreference("mulSelectedAlbum");
        assertEquals(Arrays.asList("All albums", "Holiday", "Trip"), strings(albums.getEntries()));
        // The first entry, "All albums", stores the empty string; each album stores its own name.
        assertEquals(Arrays.asList("", "Holiday", "Trip"), strings(albums.getEntryValues()));
        ListPreference holiday = (ListPreference) options.findPreference("lstCalHolidayID");
        assertEquals(Arrays.asList(app.getString(R.string.opt_calendar_nogoogle), "Holidays", "Family"), strings(holiday.getEntries()));
        // The no-calendar entry stores "-1"; the others store the ids from the cursor.
        assertEquals(Arrays.asList("-1", "3", "5"), strings(holiday.getEntryValues()));
        ListPreference firstDay = (ListPreference) options.findPreference("lstWeekFirstDay");
        assertEquals(Arrays.asList("Sun", "Mon", "Sat"), strings(firstDay.getEntries()));
        // The values follow java.util.Calendar's day numbers: Sunday 1, Monday 2, Saturday 7.
        assertEquals(Arrays.asList("1", "2", "7"), strings(firstDay.getEntryValues()));

        // Movies of the Trip album only, in order, then back.
        ((ListPreference) options.findPreference("lstShowMode")).setValue("1");
        ((CheckBoxPreference) options.findPreference("chkRandom")).setChecked(false);
        albums.setValues(Collections.singleton("Trip"));
        // Finishing sets the result intent whose change flags are read below.
        options.finish();
        ShadowActivity result = shadowOf(options);
        assertTrue(result.getResultIntent().getBooleanExtra("showModeChanged", false));
        assertTrue(result.getResultIntent().getBooleanExtra("albumChanged", false));
        // The settings' result reaches MainActivity, which then restarts and resumes.
        shadowOf(activity).receiveResult(settings.intent, result.getResultCode(), result.getResultIntent());
        main.restart().resume();
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.SSCVideoView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.SSCImageView).getVisibility());
        ShadowVideoView video = shadowOf((MovieView) activity.findViewById(R.id.SSCVideoView));
        // Only the Trip album's movie is in the show.
        assertEquals(trip, video.getVideoPath());
    }

    @Test
    public void theTimeFieldsKeepOnlyTextThatTheClockReads() {
        // With consent stored as "0", the long press opens the settings at once, with no consent
        // dialog.
        AppTestSupport.options().putString("intGoogleAgree", "0").commit();
        MainActivity activity = AppTestSupport.startMain().get();
        activity.findViewById(R.id.ClockDial).performLongClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, settings.intent).setup().get();

        // A one-digit hour is refused: the key holds "23x00" rather than the typed "7:30".
        enter(options, "timSleepAt", "7:30");
        assertEquals("23x00", sp.getString("timSleepAt", null));
        // A trailing space is refused as well, and the key then holds "07x00".
        enter(options, "timStartUp", "21:30 ");
        assertEquals("07x00", sp.getString("timStartUp", null));
        // A well-formed time is kept, and once the result reaches MainActivity a toast names it.
        enter(options, "timStartUp", "06:45");
        options.finish();
        shadowOf(activity).receiveResult(settings.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_info_startup_set) + " 06:45"));
    }

    @Test
    public void theSettingsPasswordOpensTheScreenOnlyWhenRight() {
        // The activity starts first; the settings lock and the password are stored after it, and
        // the pause and resume come after them.
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        sp.edit().putBoolean("chkLockSettings", true).putString("intGoogleAgree", "0").commit();
        // Hawk must be initialised before put; the password lives in Hawk, not in
        // SharedPreferences.
        Hawk.init(app).build();
        Hawk.put("txtCalendarPassword", "secret");
        main.pause().resume();
        MainActivity activity = main.get();

        activity.findViewById(R.id.ClockDial).performLongClick();
        // A wrong password shows an error toast and starts no settings.
        answer(ShadowDialog.getLatestDialog(), "wrong");
        assertEquals(app.getString(R.string.msg_err_password_different), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.findViewById(R.id.ClockDial).performLongClick();
        answer(ShadowDialog.getLatestDialog(), "secret");
        assertEquals(OptionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void slidersMapTheirPositionToTheStoredValueOfEachKind() {
        // Each row checks one mapping. skbDuration: "10" opens at 5 of 15, and position 0 stores
        // "5", an offset of 5. skbZoomMax: "0.3" opens at 2, and 9 stores "1.0", tenths one step
        // up. skbNoCompressionUpperSize: "2000" opens at 10, and 90 stores "10000", hundreds plus
        // 1000.
        Object[][] cases = {
                // key, stored, position, range, new position, stored then
                {"skbDuration", "10", 5, 15, 0, "5"},
                {"skbZoomMax", "0.3", 2, 9, 9, "1.0"},
                {"skbHandRatioL", "1.0", 50, 150, 0, "0.5"},
                {"skbNoCompressionUpperSize", "2000", 10, 90, 90, "10000"},
                {"skbDateSize", "10", 5, 15, 15, "20"},
                {"skbWeatherIconSize", "80", 50, 170, 0, "30"},
                {"skbAlpha", "1.0", 10, 10, 5, "0.5"},
                {"skbDayFontSizeRatio", "0.7", 7, 13, 13, "1.3"},
                {"skbTodayFontSizeRatio", "1.0", 9, 12, 0, "0.1"},
                {"skbMovieLoop", "3", 3, 10, 10, "10"},
        };
        OptionsActivity options = openOptions();
        for (Object[] c : cases) {
            // The value is stored before the dialog opens, so the opening position comes from it.
            sp.edit().putString((String) c[0], (String) c[1]).commit();
            SeekbarDialogPreference slider = (SeekbarDialogPreference) options.findPreference((String) c[0]);
            Dialog dialog = open(options, slider);
            assertEquals(c[0] + " position", c[2], slider.seekbar.getProgress());
            assertEquals(c[0] + " range", c[3], slider.seekbar.getMax());
            slider.seekbar.setProgress((Integer) c[4]);
            // OK stores the value mapped from the new position.
            ok(dialog);
            assertEquals((String) c[0], c[5], sp.getString((String) c[0], null));
        }

        // The moved slider's label shows the size that OK stores.
        SeekbarDialogPreference icon = (SeekbarDialogPreference) options.findPreference("skbWeatherIconSize");
        Dialog iconDialog = open(options, icon);
        icon.seekbar.setProgress(20);
        // Position 20 plus the offset of 30 seen in the table gives 50 dp, shown before OK is
        // pressed.
        assertEquals("Now: 50 dp", icon.skbvalue.getText().toString());
        ok(iconDialog);
        assertEquals("50", sp.getString("skbWeatherIconSize", null));

        // This key holds three comma-separated values, one per slider.
        sp.edit().putString("skbCalendarColorSat", "10,20,30").commit();
        SeekbarDialogPreference colour = (SeekbarDialogPreference) options.findPreference("skbCalendarColorSat");
        Dialog dialog = open(options, colour);
        assertEquals(Arrays.asList(10, 20, 30),
                Arrays.asList(colour.seekbar.getProgress(), colour.seekbar2.getProgress(), colour.seekbar3.getProgress()));
        colour.seekbar.setProgress(255);
        colour.seekbar3.setProgress(0);
        ok(dialog);
        // Only the moved sliders change; the middle one keeps 20.
        assertEquals("255,20,0", sp.getString("skbCalendarColorSat", null));
    }

    @Test
    public void lightSensorDialogListensOnlyWhileOpen() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A light sensor is added so the dialog has one to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        OptionsActivity options = openOptions();
        SeekbarDialogPreference light = (SeekbarDialogPreference) options.findPreference("skbLightsensor");
        Dialog dialog = open(options, light);
        // The preference itself is the listener, registered once the dialog is open.
        assertTrue(shadowOf(sensors).hasListener(light));
        dialog.cancel();
        // Idling runs the dialog's cancel handling, after which the listener is gone.
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(sensors).hasListener(light));
    }

    @Test
    public void passwordDialogsSetCheckAndChooseOnlyWithTheRightPassword() {
        OptionsActivity options = openOptions();
        Hawk.init(app).build();
        // With no password set yet, the check box keeps its state.
        Dialog dialog = open(options, (DialogPreference) options.findPreference("chkCalScheduleIDPass"));
        type(dialog, "secret");
        ok(dialog);
        assertTrue(sp.getBoolean("chkCalScheduleIDPass", true));
        DialogPreference set = (DialogPreference) options.findPreference("txtSettingsPassword");
        dialog = open(options, set);
        // Two fields that differ store nothing and show the mismatch toast.
        type(dialog, "one", "two");
        ok(dialog);
        assertEquals(app.getString(R.string.msg_err_password_different), ShadowToast.getTextOfLatestToast());
        assertFalse(Hawk.contains("txtCalendarPassword"));
        dialog = open(options, set);
        // An empty pair stores nothing either.
        type(dialog, "", "");
        ok(dialog);
        assertFalse(Hawk.contains("txtCalendarPassword"));
        dialog = open(options, set);
        type(dialog, "secret", "secret");
        ok(dialog);
        assertEquals("secret", Hawk.get("txtCalendarPassword"));
        // The preference key keeps only a marker, while the password itself is in Hawk.
        assertEquals("passwordwasset", sp.getString("txtSettingsPassword", null));

        // The check box keeps its stored state until the password is given.
        DialogPreference check = (DialogPreference) options.findPreference("chkCalScheduleIDPass");
        dialog = open(options, check);
        type(dialog, "wrong");
        ok(dialog);
        // The default true means this read proves the stored state, which the wrong password left
        // and the right one below turns off.
        assertTrue(sp.getBoolean("chkCalScheduleIDPass", true));
        dialog = open(options, check);
        type(dialog, "secret");
        ok(dialog);
        assertFalse(sp.getBoolean("chkCalScheduleIDPass", true));

        // The calendar list shows its rows after the password, and a tap on a row keeps it.
        PasswordDialogPreference list = (PasswordDialogPreference) options.findPreference("lstCalScheduleID");
        dialog = open(options, list);
        EditText password = editTexts(dialog.getWindow().getDecorView()).get(0);
        password.setText("secret");
        // An editor action on the field submits the password without the OK button.
        password.onEditorAction(0);
        ListView rows = listView(dialog.getWindow().getDecorView());
        // Two rows, from the calendarIDs extra that openOptions passes.
        assertEquals(2, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(1);
        ShadowLooper.idleMainLooper();
        // Row 1 is "5,Family", and the id before the comma is what is stored.
        assertEquals("5", sp.getString("lstCalScheduleID", null));
    }

    @Test
    public void emptyingTheErrorListEmptiesItsStoreAndIsReported() {
        // Two failed movies in the error store, under keys id1 and id2.
        app.getSharedPreferences(MainActivity.CONST_PREF_ERRMOVIES, 0).edit()
                .putString("id1", "a.mp4").putString("id2", "b.mp4").commit();
        OptionsActivity options = openOptions();
        FileListDialogPreference errors = (FileListDialogPreference) options.findPreference("lstErrMovies");
        Dialog dialog = open(options, errors);
        assertEquals(2, listView(dialog.getWindow().getDecorView()).getAdapter().getCount());
        // Clears the dialog's list; OK then empties the store, and the finish reports the change.
        errors.delAllItem();
        ok(dialog);
        options.finish();
        assertTrue(shadowOf(options).getResultIntent().getBooleanExtra("errListChanged", false));
        assertTrue(app.getSharedPreferences(MainActivity.CONST_PREF_ERRMOVIES, 0).getAll().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEntryOfTheScreenShowsTheThumbnailsOfTheAppsFolder() throws Exception {
        // Two pictures in the SCImages album and one in Holiday.
        addPicture("SCImages");
        addPicture("SCImages");
        addPicture("Holiday");
        OptionsActivity options = openOptions();
        android.preference.Preference entry = null;
        // Walks the root adapter to the first preference that carries an intent, the entry that
        // opens ImageSelectActivity.
        for (int i = 0; entry == null; i++) {
            android.preference.Preference item = (android.preference.Preference) options.getPreferenceScreen().getRootAdapter().getItem(i);
            if (item.getIntent() != null) entry = item;
        }
        entry.performClick(options.getPreferenceScreen());
        Intent started = shadowOf(options).getNextStartedActivity();
        // Not yet allowed: the screen asks for the pictures, and loads them once allowed.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ImageSelectActivity select = Robolectric.buildActivity(ImageSelectActivity.class, started).setup().get();
        // Without the permission it stays open and asks, rather than finishing.
        assertFalse(select.isFinishing());
        ShadowActivity.PermissionsRequest asked = shadowOf(select).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES), Arrays.asList(asked.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        select.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        android.widget.GridView grid = select.findViewById(R.id.gridImageList);
        // Only the two SCImages pictures are listed.
        assertEquals(2, grid.getAdapter().getCount());
    }

    /**
     * Builds the settings directly with the extras MainActivity passes: the week names, and
     * calendar entries as "id,name" strings.
     */
    private OptionsActivity openOptions() {
        Intent intent = new Intent(app, OptionsActivity.class)
                .putExtra("week", new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"})
                .putStringArrayListExtra("calendarIDs", new ArrayList<>(Arrays.asList("-1,None", "5,Family")));
        return Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
    }

    /**
     * performClick shows the preference's dialog, and idling lets it appear before getDialog
     * returns it.
     */
    private static Dialog open(OptionsActivity options, DialogPreference preference) {
        preference.performClick(options.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        return preference.getDialog();
    }

    /**
     * Opens a text preference, types into its first field and presses OK.
     */
    private static void enter(OptionsActivity options, String key, String text) {
        Dialog dialog = open(options, (DialogPreference) options.findPreference(key));
        type(dialog, text);
        ok(dialog);
    }

    /**
     * Preference dialogs are the framework's AlertDialog, unlike the androidx one that answer
     * handles.
     */
    private static void ok(Dialog dialog) {
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fills the first field of MainActivity's password dialog and presses its OK.
     */
    private static void answer(Dialog dialog, String password) {
        editTexts(dialog.getWindow().getDecorView()).get(0).setText(password);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fills fields in layout order; fields beyond the texts given keep their content.
     */
    private static void type(Dialog dialog, String... passwords) {
        List<EditText> fields = editTexts(dialog.getWindow().getDecorView());
        for (int i = 0; i < passwords.length; i++) {
            fields.get(i).setText(passwords[i]);
        }
    }

    /**
     * Depth first in child order, so index 0 is the first field in the layout.
     */
    private static List<EditText> editTexts(View view) {
        List<EditText> found = new ArrayList<>();
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * The first ListView found depth first, or null when the tree has none.
     */
    private static ListView listView(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Turns each CharSequence into a String, so the lists compare equal to string lists.
     */
    private static List<String> strings(CharSequence[] values) {
        List<String> list = new ArrayList<>();
        for (CharSequence value : values) list.add(value.toString());
        return list;
    }

    private static void addPicture(String album) throws Exception {
        AppTestSupport.addToGallery(false, album, album + ".jpg", 40, 30);
    }
}
