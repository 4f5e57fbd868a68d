package com.melvodex.yamato.slideshowclock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The settings screen, opened by MainActivity for result 1000. Its lists are filled from the
 * intent's extras; on leaving it reports whether the show mode, the album selection or the count
 * of the movie error list changed.
 */
public class OptionsActivity extends PreferenceActivity {
    private String mShowMode;
    private Set<String> mSelectedAlbums;
    private int mErrMovieCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();

        // The empty value stands for all albums.
        ArrayList<String> albumNames = new ArrayList<>();
        albumNames.add(getString(R.string.opt_album_all));
        // Entries and values are matched by index, so the label at 0 pairs with the value at 0.
        ArrayList<String> albumValues = new ArrayList<>();
        albumValues.add("");
        // Null when no list was sent; then only the "all" entry is offered.
        ArrayList<String> albums = intent.getStringArrayListExtra("albums");
        if (albums != null) {
            albumNames.addAll(albums);
            albumValues.addAll(albums);
        }
        MultiSelectListPreference album = (MultiSelectListPreference) findPreference("mulSelectedAlbum");
        album.setEntries(albumNames.toArray(new CharSequence[0]));
        album.setEntryValues(albumValues.toArray(new CharSequence[0]));

        // Calendars come as "id,name", and only once calendar access was agreed.
        PasswordDialogPreference schedule = (PasswordDialogPreference) findPreference("lstCalScheduleID");
        ListPreference holiday = (ListPreference) findPreference("lstCalHolidayID");
        ArrayList<String> calendars = intent.getStringArrayListExtra("calendarIDs");
        if (calendars != null) {
            CharSequence[] ids = new CharSequence[calendars.size()];
            CharSequence[] names = new CharSequence[calendars.size()];
            for (int i = 0; i < calendars.size(); i++) {
                String calendar = calendars.get(i);
                // Every entry needs a comma. The first one splits it, so a name may hold commas:
                // "3,Work, home" gives id "3" and name "Work, home".
                ids[i] = calendar.substring(0, calendar.indexOf(','));
                names[i] = calendar.substring(calendar.indexOf(',') + 1);
            }
            schedule.setEntries(names);
            schedule.setEntryValues(ids);
            holiday.setEntries(names);
            holiday.setEntryValues(ids);
        } else {
            // Without the list there is nothing to choose from, so both lists are turned off.
            schedule.setEnabled(false);
            holiday.setEnabled(false);
        }

        // The calendar can begin on Sunday, Monday or Saturday (Calendar.SUNDAY, MONDAY, SATURDAY).
        String[] week = intent.getStringArrayExtra("week");
        ListPreference firstDay = (ListPreference) findPreference("lstWeekFirstDay");
        // week needs at least seven names with Sunday first, so that index 6 is Saturday.
        firstDay.setEntries(new CharSequence[]{week[0], week[1], week[6]});
        firstDay.setEntryValues(new CharSequence[]{"1", "2", "7"});

        // getOptions and SCDaydreamService read these times as two digits, a sign, two digits;
        // other text is refused and the stored time stays.
        Preference.OnPreferenceChangeListener time = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // matches() tests the whole text, and "." takes any one character: "06:30" passes,
                // but "6:30" and "06:30:00" do not.
                return newValue.toString().matches("\\d\\d.\\d\\d");
            }
        };
        findPreference("timSleepAt").setOnPreferenceChangeListener(time);
        findPreference("timStartUp").setOnPreferenceChangeListener(time);

        ((PasswordDialogPreference) findPreference("chkCalScheduleIDPass"))
                .setCheck(sp.getBoolean("chkCalScheduleIDPass", true));

        // Only the values are listed, and their order is whatever the map gives.
        SharedPreferences errMovies = getSharedPreferences(MainActivity.CONST_PREF_ERRMOVIES, MODE_PRIVATE);
        ArrayList<String> errNames = new ArrayList<>();
        for (Object name : errMovies.getAll().values()) {
            errNames.add(name.toString());
        }
        ((FileListDialogPreference) findPreference("lstErrMovies")).setList(errNames);
        // The count at opening, compared with the stored count in finish.
        mErrMovieCount = errNames.size();
        // FileListDialogPreference stores the count that is left when its dialog closes.
        sp.edit().putInt("lstErrMovies", mErrMovieCount).apply();

        // Taken before any edit, so that finish can tell what changed.
        mShowMode = sp.getString("lstShowMode", "0");
        // A copy, because the set that getStringSet returns must not be changed.
        mSelectedAlbums = new HashSet<>(sp.getStringSet("mulSelectedAlbum", new HashSet<String>()));
    }

    /**
     * Back ends here too. The result must be set before super.finish, which hands it to
     * MainActivity.
     */
    @Override
    public void finish() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // If the key is missing, the count at opening is used, which reads as unchanged.
        int errMovieCount = sp.getInt("lstErrMovies", mErrMovieCount);
        // FileListDialogPreference only empties its own list, so the store is emptied here.
        if (errMovieCount == 0) {
            getSharedPreferences(MainActivity.CONST_PREF_ERRMOVIES, MODE_PRIVATE).edit().clear().apply();
        }
        Intent data = new Intent();
        // Both sides default to "0", so a mode that was never set counts as unchanged.
        data.putExtra("showModeChanged", !mShowMode.equals(sp.getString("lstShowMode", "0")));
        // Set equality ignores order, so the same albums picked in another order are unchanged.
        data.putExtra("albumChanged", !mSelectedAlbums.equals(sp.getStringSet("mulSelectedAlbum", new HashSet<String>())));
        data.putExtra("errListChanged", errMovieCount != mErrMovieCount);
        // RESULT_OK is sent even when nothing changed; the three flags tell the caller what to
        // redo.
        setResult(RESULT_OK, data);
        super.finish();
    }
}
