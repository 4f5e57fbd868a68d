package com.melvodex.yamato.slideshowclock;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements SensorEventListener {

    private boolean OPTION_NO_SLEEP;
    private boolean OPTION_LOCK_SCREEN;    // Lock screen operation during slide show
    private boolean OPTION_LOCK_SETTINGS; // Lock screen operation in setting screen
    private boolean OPTION_RANDOM;          // Display at random
    private boolean OPTION_SLIDESHOW_IMAGE; // if false, Display movie too
    private String OPTION_SELECTED_ALBUM;  // Selected album
    private String OPTION_SLEEPAT;
    private String OPTION_STARTUP;
    private int OPTION_LUMINANCE;
    private int OPTION_NOCOMP_UPPER_SIZE;
    private boolean OPTION_MAXSIZE_AUTOADJUST;
    private int OPTION_SLIDESHOW_MODE;
    private float OPTION_DURATION;
    private double OPTION_ZOOM_MAX;
    private int OPTION_BRIGHTNESS;
    private float OPTION_ALPHA;
    private boolean OPTION_SLIDE_OUT;
    private int OPTION_DIALTYPE;
    private int OPTION_HANDSTYPE;
    private boolean OPTION_SECOND_HAND;
    private float OPTION_HANDSCALE_RATIO;
    private float OPTION_HANDSCALE_RATIO_L;
    private int OPTION_DATE_RATIO;
    private String OPTION_LANG_WEEK;
    private String OPTION_CLOCK_COLOR;
    private boolean OPTION_NTP_CORRECTION;
    private boolean OPTION_WEATHER_INFO;
    private String OPTION_POSTAL_CODE;
    private String OPTION_WORLD_LOCATION;
    private int OPTION_WEATHER_ICONSIZE;
    private boolean OPTION_WEATHER_RAINCLOUDRADAR;
    private int OPTION_MOVIESHOW_LOOP_DURATION_MIN;
    protected boolean OPTION_MOVIESHOW_FADE;
    private String OPTION_MOVIESHOW_FADE_COLOR;
    private boolean OPTION_MOVIESHOW_MUTE;
    private int OPTION_CALENDAR_GOOLGE_AGREE;
    private boolean OPTION_SLIDESHOW_SLIDING;
    private boolean OPTION_CLOCK_CALENDAR;
    private boolean OPTION_CALENDAR_ID_SCHEDULE_PASS;
    private int OPTION_CALENDAR_ID_SCHEDULE;
    private int OPTION_CALENDAR_ID_HOLIDAY;
    private int OPTION_CALENDAR_FIRSTDAY;
    private boolean OPTION_CALENDAR_TYPECLOCK;
    private boolean OPTION_CALENDAR_TODAY_BIG;
    private int OPTION_CALENDAR_FONT;
    private float OPTION_CALENDAR_FONTSIZE_RATIO_MONTH;
    private boolean OPTION_CALENDAR_MONTH_ITALIC;
    private float OPTION_CALENDAR_FONTSIZE_RATIO_TEXT;
    private float OPTION_CALENDAR_FONTSIZE_RATIO_WEEK;
    private float OPTION_CALENDAR_FONTSIZE_RATIO;
    private float OPTION_CALENDAR_FONTSIZE_RATIO_TODAY;
    private float OPTION_CALENDAR_FONTSIZE_RATIO_CLOCK;
    private boolean OPTION_CALENDAR_SHOW_YEAR;
    private boolean OPTION_GP_USING;
    private boolean OPTION_GP_WiFi;
    private int OPTION_GP_MAX_FILES;


    private Random mRand;            // For random numbers
    private int mImgIndex;                     // Image index to show now
    private ArrayList<String> mImgFileList; // The file list currently selected in Setting activity
    private SensorManager mSensorManager;

    private int mShortMovieCounter;
    private int mShortMovieCounterMax;

    private boolean mAlbumChanged;

    // Save a boolean option
    private void saveOption(String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    // Save an int option (stored as a string)
    private void saveOption(String key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(key, String.valueOf(value));
        editor.apply();
    }

    // Select all albums
    private void setSelectedAlbumAll() {
        OPTION_SELECTED_ALBUM = "";
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        Set<String> albums = new HashSet<>();
        // A set holding only the empty string stands for "all albums" and matches
        // OPTION_SELECTED_ALBUM = "" when read back by getOptions, so the album does not count as
        // changed.
        albums.add("");
        editor.putStringSet("mulSelectedAlbum", albums);
        editor.apply();
    }

    // Reduce the uncompressed maximum size by 500 (not below 1000) and save it
    private void setReduceMaxSize() {
        // Steps down by 500 but clamps at 1000; e.g. 2000 -> 1500 -> 1000 -> 1000, and any value
        // under 1500 also becomes 1000.
        if (OPTION_NOCOMP_UPPER_SIZE >= 1500) {
            OPTION_NOCOMP_UPPER_SIZE -= 500;
        } else {
            OPTION_NOCOMP_UPPER_SIZE = 1000;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("skbNoCompressionUpperSize", Integer.toString(OPTION_NOCOMP_UPPER_SIZE));
        editor.apply();
    }

    private void getOptions() {
        // Get the holding information

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Check if the select information exists. If it does not exist, setting the default value. ( "mulSelectedAlbum" is null only then )
        Set<String> mulAlbum = sp.getStringSet("mulSelectedAlbum", null);
        // A missing set means preferences were never written, so defaults are applied and nothing
        // else is read.
        if (mulAlbum == null) {
            setDefaultOptions();
        } else {
            // Get the selected album array and convert it to a tab separated string
            Iterator<String> itr = mulAlbum.iterator();
            int iSize = mulAlbum.size();
            String strAlbum;
            switch (iSize) {
                case 0:
                    strAlbum = "";
                    break;
                case 1:
                    strAlbum = itr.next();
                    break;
                default:
                    strAlbum = "";
                    while (itr.hasNext()) {
                        strAlbum += itr.next() + "\t";
                    }
                    // Drops the trailing tab added after the last album; e.g. {"a","b"} builds
                    // "a\tb\t" and becomes "a\tb". Only reached with two or more entries, so the
                    // string is never empty here.
                    strAlbum = strAlbum.substring(0, strAlbum.length() - 1);
                    break;
            }

            // If the album changed, restart from the first image
            if (OPTION_SELECTED_ALBUM.compareTo(strAlbum) != 0) {
                OPTION_SELECTED_ALBUM = strAlbum;
                // -1 is one below the first index, so sequential mode moves to 0 on the next
                // advance.
                mImgIndex = -1;
            }

            // Pokemon Go Plus is disabled
            OPTION_GP_USING = false;
            OPTION_GP_MAX_FILES = 1000;
            OPTION_GP_WiFi = sp.getBoolean("swGPWiFi", true);

            // Do not let the device sleep
            OPTION_NO_SLEEP = sp.getBoolean("chkNosleep", true);

            // Lock screen operation during slide show
            OPTION_LOCK_SCREEN = sp.getBoolean("chkLockScreen", true);

            // Lock screen operation in setting screen
            OPTION_LOCK_SETTINGS = sp.getBoolean("chkLockSettings", false);

            // Automatic Sleep and Startup
            OPTION_SLEEPAT = sp.getString("timSleepAt", "23x00");
            // The time string is "HH:MM" when sleep is on; any other character at index 2 (the
            // default "23x00" uses 'x') marks it off while keeping the hour and minute parseable.
            mSleepAt = OPTION_SLEEPAT.charAt(2) == ':';
            // Assumes a two-digit hour in characters 0-1 and minutes from index 3; a shorter or
            // non-numeric string throws NumberFormatException here, outside the try below.
            mSleepAtHour = Integer.parseInt(OPTION_SLEEPAT.substring(0, 2));
            mSleepAtMin = Integer.parseInt(OPTION_SLEEPAT.substring(3));
            try {
                // Bring the sleep time forward by the system screen-off timeout (in minutes)
                int iScreenOffTime = getScreenOffTimeout();
                if (iScreenOffTime == -1) {
                    // If the timeout could not be read, do not Sleep
                    mSleepAt = false;
                } else {
                    // The timeout is in milliseconds, so integer division gives whole minutes;
                    // e.g. 23:00 with a 120000 ms timeout becomes 22:58. Only one borrow from the
                    // hour is made, so a timeout of 60 minutes or more can leave mSleepAtMin
                    // negative.
                    mSleepAtMin -= iScreenOffTime / 60000;
                    if (mSleepAtMin < 0) {
                        mSleepAtMin += 60;
                        // Wraps past midnight; e.g. 00:01 with a 2-minute timeout becomes 23:59.
                        if (--mSleepAtHour < 0) {
                            mSleepAtHour = 23;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            OPTION_STARTUP = sp.getString("timStartUp", "23x00");
            mStartUp = OPTION_STARTUP.charAt(2) == ':';
            mStartUpHour = Integer.parseInt(OPTION_STARTUP.substring(0, 2));
            mStartUpMin = Integer.parseInt(OPTION_STARTUP.substring(3));

            // If this value is 0, the sensor will not be used.
            OPTION_LUMINANCE = Integer.parseInt(sp.getString("skbLightsensor", "0"));
            // With luminance 0 the listener is unregistered and the manager dropped; it is not
            // touched when already null. Negative values do neither.
            if ((OPTION_LUMINANCE == 0) && (mSensorManager != null)) {
                mSensorManager.unregisterListener(this);
                mSensorManager = null;
            } else if (OPTION_LUMINANCE > 0) {
                setSensorManager();
            }

            // Set the Startup alarm here
            if (mStartUp) {
                setAlarm(true, 0, true);
            } else {
                setAlarm(false, 0, false);
            }


            OPTION_NOCOMP_UPPER_SIZE = Integer.parseInt(sp.getString("skbNoCompressionUpperSize", "2000"));

            // Automatically adjust Uncompressed maximum size
            OPTION_MAXSIZE_AUTOADJUST = sp.getBoolean("chkMaxAutoAdjust", true);

            // Display at random
            OPTION_RANDOM = sp.getBoolean("chkRandom", true);

            // Display interval (msec)
            OPTION_DURATION = 1000 * Integer.parseInt(sp.getString("skbDuration", "10"));

            // Image brightness
            OPTION_BRIGHTNESS = Integer.parseInt(sp.getString("skbBrightness", "200"));

            // Slide show
            if (sp.getBoolean("swSlideZoomScroll", true)) {
                // Mode values: 0 centred still, 1 zoom only, 3 zoom and scroll. Scrolling is only
                // consulted when zoom is on.
                OPTION_SLIDESHOW_MODE = 3; // zoom and scroll
            } else {
                OPTION_SLIDESHOW_MODE = 0; // Display entire still image in center
            }

            // Max zoom ratio
            OPTION_ZOOM_MAX = Float.parseFloat(sp.getString("skbZoomMax", "0.3"));

            // Slide scroll
            if (OPTION_SLIDESHOW_MODE > 0) {
                if (sp.getBoolean("swSlideScroll", true)) {
                    OPTION_SLIDESHOW_MODE = 3; // zoom and scroll
                } else {
                    OPTION_SLIDESHOW_MODE = 1; // zoom only
                }
            }

            // Slide out
            OPTION_SLIDE_OUT = sp.getBoolean("chkSlideOut", true);

            // Clock type
            OPTION_DIALTYPE = Integer.parseInt(sp.getString("lstDialType", "3"));

            // Hands type
            OPTION_HANDSTYPE = Integer.parseInt(sp.getString("lstHandsType", "1"));

            OPTION_SECOND_HAND = sp.getBoolean("chkSecondHand", true);

            // Hand Volume
            OPTION_HANDSCALE_RATIO   = Float.parseFloat(sp.getString("skbHandRatio", "1.0"));
            OPTION_HANDSCALE_RATIO_L = Float.parseFloat(sp.getString("skbHandRatioL", "1.0"));

            // Date display
            OPTION_DATE_RATIO = Integer.parseInt(sp.getString("skbDateSize", "10"));
            // Clamps the date size to at least 5; larger values pass unchanged.
            if (OPTION_DATE_RATIO < 5) {
                OPTION_DATE_RATIO = 5;
            }

            // NTP correction
            OPTION_NTP_CORRECTION = sp.getBoolean("chkNTPCorrection", false);

            // Week names language
            OPTION_LANG_WEEK = sp.getString("lstLangWeek", (mIsInJapan ? "ja" : "en"));
            // Register week names language selected in the Activity memory area and hold them.
            setWorldWeekDef();

            // Clock color
            OPTION_CLOCK_COLOR = sp.getString("skbClockColor", "255,255,255");


            // Slide show (image) / Movie show
            OPTION_SLIDESHOW_IMAGE = sp.getString("lstShowMode", "0").compareTo("0") == 0;

            // Movie loop count minute
            OPTION_MOVIESHOW_LOOP_DURATION_MIN = Integer.parseInt(sp.getString("skbMovieLoop", "0"));

            // Mute movie
            OPTION_MOVIESHOW_MUTE = sp.getBoolean("chkMovieMute", true);

            // Enable movie image fade out
            OPTION_MOVIESHOW_FADE = sp.getBoolean("chkMovieFade", true);

            // Movie image fade out color
            OPTION_MOVIESHOW_FADE_COLOR = sp.getString("skbMovieFadeColor", "0,0,0");


            // Enable sliding animation
            OPTION_SLIDESHOW_SLIDING = sp.getBoolean("swSliding", true);

            // Whether to use a calendar
            OPTION_CLOCK_CALENDAR = sp.getString("lstClockCalendar", "0").compareTo("0") == 0;

            // week first day
            OPTION_CALENDAR_FIRSTDAY = Integer.parseInt(sp.getString("lstWeekFirstDay", "1"));

            // Google Calendar Agreement
            OPTION_CALENDAR_GOOLGE_AGREE = Integer.parseInt(sp.getString("intGoogleAgree", "-1"));

            // Whether to use schedule ID
            OPTION_CALENDAR_ID_SCHEDULE_PASS = sp.getBoolean("chkCalScheduleIDPass", true);

            // Schedule calendar ID
            OPTION_CALENDAR_ID_SCHEDULE = Integer.parseInt(sp.getString("lstCalScheduleID", "-1"));

            // Holiday calendar ID
            OPTION_CALENDAR_ID_HOLIDAY = Integer.parseInt(sp.getString("lstCalHolidayID", "-1"));

            // Calendar type
            OPTION_CALENDAR_TYPECLOCK = sp.getString("lstCalendaClock", "0").compareTo("0") == 0;

            // Whether to emphasize today
            OPTION_CALENDAR_TODAY_BIG = sp.getBoolean("chkEnlargeToday", true);

            // Calendar font
            OPTION_CALENDAR_FONT = Integer.valueOf(sp.getString("lstCalendarFonts", "4"));

            // MONTH FONT SIZE RATIO
            OPTION_CALENDAR_FONTSIZE_RATIO_MONTH = Float.parseFloat(sp.getString("skbMonthFontSizeRatio", "0.9"));
            // MONTH FONT ITALIC
            OPTION_CALENDAR_MONTH_ITALIC = sp.getBoolean("chkMonthFontItalic", true);

            // TEXT FONT SIZE RATIO
            OPTION_CALENDAR_FONTSIZE_RATIO_TEXT = Float.parseFloat(sp.getString("skbTextFontSizeRatio", "0.5"));

            // WEEK FONT SIZE RATIO
            OPTION_CALENDAR_FONTSIZE_RATIO_WEEK = Float.parseFloat(sp.getString("skbWeekFontSizeRatio", "0.4"));

            // DAY FONT SIZE RATIO
            OPTION_CALENDAR_FONTSIZE_RATIO = Float.parseFloat(sp.getString("skbDayFontSizeRatio", "0.7"));

            // TODAY FONT SIZE RATIO
            OPTION_CALENDAR_FONTSIZE_RATIO_TODAY = Float.parseFloat(sp.getString("skbTodayFontSizeRatio", "1.0"));

            // CLOCK FONT SIZE RATIO
            OPTION_CALENDAR_FONTSIZE_RATIO_CLOCK = Float.parseFloat(sp.getString("skbClockFontSizeRatio", "0.8"));

            // Whether to Show a year
            OPTION_CALENDAR_SHOW_YEAR = sp.getBoolean("chkCalendarShowYear", true);

            // Calendar transparency
            OPTION_ALPHA = Float.valueOf(sp.getString("skbAlpha", "1.0"));

            // weather setting
            OPTION_WEATHER_INFO = sp.getBoolean("chkWeather", false);
            OPTION_WEATHER_RAINCLOUDRADAR = false; // disable rain cloud radar setting

            // weather location setting
            OPTION_POSTAL_CODE = sp.getString("txtPostalCode", "");
            OPTION_WORLD_LOCATION = sp.getString("txtWorldLocation", "Tokyo,jp");

            // weather Icon Size
            OPTION_WEATHER_ICONSIZE = Integer.parseInt(sp.getString("skbWeatherIconSize", "80"));

        }
    }
    /////////////////////////////////////////////////////////////////////////////
    // From here on, subroutine processing (screen drawing, etc.)
    /////////////////////////////////////////////////////////////////////////////

    private Point mDisplaySize;             // Display Size

    // Get the display size; before API 17 the real size is not available, so a margin is added
    private void getDisplaySize() {
        Point size = new Point();
        if (Build.VERSION.SDK_INT < 17) {
            Display display = getWindowManager().getDefaultDisplay();
            display.getSize(size);
            // Before API 17 getSize excludes system decoration, so a fixed 120 px is added to the
            // height to approximate the full screen.
            size.y += 120;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            display.getRealSize(size);
        }
        // Copies into the existing mDisplaySize, which must already be allocated.
        mDisplaySize.x = size.x;
        mDisplaySize.y = size.y;
    }

    // Set index of image list
    protected void setImgIndexNext() {
        // For movies, keep the current index until the album changes or the repeat count is reached
        if (!OPTION_SLIDESHOW_IMAGE && (!mAlbumChanged) && (mShortMovieCounter < mShortMovieCounterMax)) {
            return;
        }
        if (mImgFileList == null) {
            return; // No file list to show
        }
        int iLimit = mImgFileList.size();
        if (iLimit > 1) {
            if (OPTION_RANDOM) {
                // Picks a different random index than the current one; needs at least two entries,
                // which the size check guarantees, or this would loop forever.
                final int temp = mImgIndex;
                while (temp == mImgIndex) {
                    mImgIndex = mRand.nextInt(iLimit);
                }
            } else {
                // An index past the end, such as after the list shrank, restarts at 0; -1 moves to
                // 0 through the increment.
                if (mImgIndex < iLimit) {
                    if (++mImgIndex == iLimit) {
                        mImgIndex = 0;
                    }
                } else {
                    mImgIndex = 0;
                }
            }
        } else {
            // With zero or one entry the index is always 0, even when the list is empty.
            mImgIndex = 0;
        }
        // Reset the minimum number of MEDIA_INFO transitions
        mShortMovieCounterMax = -1;
    }

    private int mSleepAtHour;
    private int mSleepAtMin;
    private boolean mSleepAt;

    private int mStartUpHour;
    private int mStartUpMin;
    private boolean mStartUp;

    private boolean mIsInJapan;

}
