package com.melvodex.yamato.slideshowclock;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Random;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.transition.Fade;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.melvodex.yamato.slideshowclock.google.JSONAlbum;
import com.melvodex.yamato.slideshowclock.google.JSONAlbums;
import com.orhanobut.hawk.Hawk;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.apache.commons.lang.RandomStringUtils;

/**
 * Registered as the light-sensor listener by setSensorManager, so onSensorChanged receives
 * illuminance readings that put the display to sleep or wake it; the registration only exists
 * while OPTION_LUMINANCE is above 0.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {
    private final String TAG = "SlideshowClock";

    private final int CONST_CORRECT_HEIGHT = 120; //adjust ImageView position
    private final String CONST_DEFAULT_IMAGE = "pexels_photo_355748.jpg";
    /**
     * One slideshow tick in milliseconds; every SlideShow step and the fade and scroll amounts are
     * counted in these units, so a 10000 ms display time spans 250 ticks.
     */
    private final long OPTION_INTVL = 40;         //interval of Slide Show
    private final float OPTION_DURATION_OUT = 2000f;   //duration time of fade out
    private final int OPTION_SLIDE_STEP = 20;     //times to slide
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult. A result for
     * WETHER_PAGE_ACTIVITY has no branch of its own; like every result it only sets
     * mbActivityResult and clears mbDontLock.
     */
    private final int LIMIT_OPTIONS_ACTIVITY = 1000;
    private final int ADMIN_INTENT_ACTIVITY = 1002;
    private final int WETHER_PAGE_ACTIVITY = 1003;
    private final int GOOGLE_AUTH_ACTIVITY = 1004;
    private final int REQUEST_PERMISSION = 1;
    /**
     * The illuminance given to a ping that puts the clock back to sleep when the host does not
     * respond; calcSwipeArcCos returns the same value for a tap.
     */
    private final int CONST_SLEEP_IF_NO_RESPONSE = -100;
    private final int CONST_CONNECTION_TIMEOUT = 100000; //100sec.
    /**
     * Age in milliseconds after which the tick listener fetches a new Google Photos token and
     * rebuilds the lists: 3000000 ms is 50 minutes, counted from mGPStartTime, which GPAuthThread
     * stamps when it is created.
     */
    private final long CONST_GP_REFLESH_INT = 3000000;
    /**
     * Name of a separate preferences file in which saveErrMovieID stores each failed movie as its
     * media ID mapped to its file name; the media-item listing skips any ID found there.
     */
    protected static final String CONST_PREF_ERRMOVIES = "ErrMovies";
    /**
     * Package launched by showWeatherSite when the rain radar option is on; if it is not installed
     * the lookup throws and the weather page is opened instead.
     */
    protected static final String CONST_RAINCLOUDRADAR = "com.melvodex.yamato.raincloudradar";
    /**
     * Tag of the partial wake lock taken by gotoSleep and by a daydream that starts in the dark.
     */
    private final String CONST_TAG_WAKELOCK = "SlideshowClock:Lightsensor";

    //General Options
    private boolean OPTION_NO_SLEEP = true;
    /**
     * The OPTION_ fields are overwritten by getOptions from shared preferences on every resume;
     * the initial values here are what setDefaultOptions writes on first run and what applies
     * before the first read.
     */
    private boolean OPTION_LOCK_SCREEN = false;
    private boolean OPTION_LOCK_SETTINGS = false;
    /**
     * Times are stored as five characters: hour, a separator, minutes. getOptions treats a colon
     * as the separator of an enabled time and any other character, such as this x, as disabled,
     * while still parsing the digits; "23x00" gives hour 23, minute 0 and no automatic sleep.
     */
    private String OPTION_SLEEPAT = "23x00";
    private String OPTION_STARTUP = "07x00";
    /**
     * Light threshold in sensor units; 0 keeps the sensor unregistered, and with a positive value
     * any reading at or below it puts the clock to sleep.
     */
    private int OPTION_LUMINANCE = 0;
    /**
     * Host pinged before waking by light and once a minute while awake; an empty string skips
     * every ping.
     */
    private String OPTION_PING_HOST = "";
    /**
     * Selected album names joined with tab characters; an empty string means every album.
     */
    private String OPTION_SELECTED_ALBUM = "";
    /**
     * Largest width or height in pixels decoded without subsampling; setReduceMaxSize lowers it in
     * steps of 500 down to 1000 when loading lags.
     */
    private int OPTION_NOCOMP_UPPER_SIZE = 2000;
    private boolean OPTION_MAXSIZE_AUTOADJUST = true;

    //SlideShowOptions
    private boolean OPTION_RANDOM = true;
    /**
     * Slide mode: 0 shows the whole picture centred, 1 zooms only, 2 scrolls only and 3 picks zoom
     * or scroll at random per picture in setSlideParams; getOptions sets 0, 1 or 3.
     */
    private int OPTION_SLIDESHOW_MODE = 0;
    /**
     * Display time of one picture in milliseconds, stored in preferences as whole seconds.
     */
    private float OPTION_DURATION = 10000f;    //duration time to display
    /**
     * Zoom amount per picture: 0.3 means the scale changes by a factor of 1.3 over the display
     * time plus the fade-out time.
     */
    private double OPTION_ZOOM_MAX = 0.3;
    /**
     * Multiplier for each colour channel of the pictures, applied through a LightingColorFilter, 0
     * to 255; 200 keeps about 78 percent of the brightness.
     */
    private int OPTION_BRIGHTNESS = 200;
    /**
     * Opacity of the clock parts, date, weather icon and calendar, from 0 to 1.
     */
    private float OPTION_ALPHA = 1f;

    //Clock options
    private boolean OPTION_SLIDE_OUT = true;
    /**
     * Dial drawable number used by displayClock; 3 and any number without its own case show dial3.
     */
    private int OPTION_DIALTYPE = 3;
    /**
     * Hands set 1 to 4; displayClock clears the hands first, so any other value leaves them
     * without images.
     */
    private int OPTION_HANDSTYPE = 1;
    private boolean OPTION_SECOND_HAND = true;
    /**
     * Hand scales for portrait screens (width below height) and for landscape ones.
     */
    private float OPTION_HANDSCALE_RATIO = 1f;
    private float OPTION_HANDSCALE_RATIO_L = 1f;
    /**
     * The date text height is the screen height divided by this value; values below 5 are raised
     * to 5.
     */
    private int OPTION_DATE_RATIO = 10;
    private String OPTION_LANG_WEEK = "auto";
    /**
     * Clock tint as "r,g,b" decimal components, split on commas by displayClock.
     */
    private String OPTION_CLOCK_COLOR = "255,255,255";
    private boolean OPTION_NTP_CORRECTION = false;
    /**
     * NTP servers passed to the Clock; resume picks the second one when the locale is Japan.
     */
    public static String OPTION_NTP_SERVER = "time-a.nist.gov";
    public static String OPTION_NTP_SERVER_JP = "ntp.nict.jp";

    //Weather options
    private boolean OPTION_WEATHER_INFO = false;
    /**
     * Location sent with weather requests: the postal code when in Japan, the city text otherwise.
     */
    private String OPTION_POSTAL_CODE = "1000005";
    private String OPTION_WORLD_LOCATION = "Tokyo,jp";
    /**
     * Weather icon side in density-independent pixels, multiplied by the display density before
     * use.
     */
    private int OPTION_WEATHER_ICONSIZE = 80;
    /**
     * Rain radar launcher option; getOptions sets it to false whenever it reads the stored
     * options.
     */
    private boolean OPTION_WEATHER_RAINCLOUDRADAR = false;

    //Movie option
    private boolean OPTION_SLIDESHOW_IMAGE = true;
    /**
     * Minimum play time in minutes; a movie shorter than this is repeated until that many
     * one-second ticks have passed, and 0 plays each movie once.
     */
    private int OPTION_MOVIESHOW_LOOP_DURATION_MIN = 0;
    protected boolean OPTION_MOVIESHOW_FADE = true;
    /**
     * Fade overlay colour as "r,g,b".
     */
    private String OPTION_MOVIESHOW_FADE_COLOR = "0,0,0";
    private boolean OPTION_MOVIESHOW_MUTE = true;

    //Calendar Options
    private int OPTION_CALENDAR_GOOLGE_AGREE = -1;
    /**
     * OPTION_CALENDAR_GOOLGE_AGREE, just above, is -1 until the user has answered, 0 when calendar
     * access was refused and 1 when it was allowed; openSettings shows the consent dialog while it
     * is negative.
     */
    private boolean OPTION_SLIDESHOW_SLIDING = true;
    /**
     * True shows the analog clock and date, false shows the month calendar instead; stored as "0"
     * and "1" under lstClockCalendar.
     */
    private boolean OPTION_CLOCK_CALENDAR = true;
    private boolean OPTION_CALENDAR_ID_SCHEDULE_PASS = true;
    /**
     * Calendar IDs for schedules and holidays; -1 is the default of none.
     */
    private int OPTION_CALENDAR_ID_SCHEDULE = -1;
    private int OPTION_CALENDAR_ID_HOLIDAY = -1;
    /**
     * First day of the week, passed to the calendar view.
     */
    private int OPTION_CALENDAR_FIRSTDAY = 1;
    private boolean OPTION_CALENDAR_TYPECLOCK = true;
    private boolean OPTION_CALENDAR_TODAY_BIG = true;
    private int OPTION_CALENDAR_FONT = 4;
    private float OPTION_CALENDAR_FONTSIZE_RATIO_MONTH = 0.9f;
    private float OPTION_CALENDAR_FONTSIZE_RATIO_TEXT = 0.5f;
    private float OPTION_CALENDAR_FONTSIZE_RATIO_WEEK = 0.4f;
    private float OPTION_CALENDAR_FONTSIZE_RATIO = 0.7f;
    private float OPTION_CALENDAR_FONTSIZE_RATIO_TODAY = 1.0f;
    private float OPTION_CALENDAR_FONTSIZE_RATIO_CLOCK = 0.8f;
    private boolean OPTION_CALENDAR_MONTH_ITALIC = true;
    private boolean OPTION_CALENDAR_SHOW_YEAR = true;

    //Google Photo options
    private boolean OPTION_GP_USING = false;
    /**
     * When true, Google Photos is only contacted while WiFi is switched on.
     */
    private boolean OPTION_GP_WiFi = true;
    /**
     * Cap on collected Google Photos entries; listing stops once the list reaches it.
     */
    private int OPTION_GP_MAX_FILES = 1000;

    /**
     * Runs mFadeOutRunnable, which starts the fade-out animation over a movie shortly before it
     * ends; setMovieFadeOut removes any pending run before scheduling another, so at most one is
     * queued.
     */
    private final Handler mFadeOutHandler = new Handler();


    private ImageView mACDial;
    private ImageView mACHandHour;
    private ImageView mACHandMinute;
    private ImageView mACHandSecond;
    /**
     * Dial bitmap currently decoded; setImageSafelyFromDrwable recycles it before decoding the
     * next dial, so only one is held.
     */
    private Bitmap mACDialBitmap;

    private TextView mDate;
    private SCCalendarView mCalendar;

    /**
     * Weather option as it was when the activity paused; onActivityResult compares it with the
     * re-read option and fetches or clears the icon only when the setting was toggled.
     */
    private boolean mWeatherPreSetting;
    /**
     * Weather worker in flight; the tick listener polls it until it finishes, then
     * displayWeatherInfo reads its result and sets this back to null.
     */
    private WeatherThread mWeatherThread;
    private ImageView mWeatherView;

    /**
     * Starting zoom step per tick; setSlideParams replaces each SlideShow's copy with a value
     * derived from the zoom option.
     */
    private float OPTION_SCALE_STEP = 0.001f;

    private Animation mAnimationFadeIn;
    private Animation mAnimationFadeOut;

    /**
     * Time source whose tick listener, installed in initialize, moves the hands and runs the
     * once-a-minute jobs; StopTick and StartTick bracket pause and resume.
     */
    private Clock mClock;

    //for Slide Show
    private ArrayList<String> mImgAlbumList;
    /**
     * Parallel to mImgAlbumList: for each album name, the path of the first file seen in it, which
     * getImageFileList checks for existence before keeping that album selected.
     */
    private ArrayList<String> mImgAlbumPathList;
    /**
     * Playable items: local file paths from the media store, or base URLs when Google Photos is
     * used; mImgIndex indexes it and getImgFileList reads it with bounds checks.
     */
    private ArrayList<String> mImgFileList;
    private MovieView mMV;
    /**
     * Playback position saved when pausing a movie; a positive value makes startMovie continue
     * instead of reloading the file.
     */
    private int mPausePostion;

    /**
     * Position, within the tab-split OPTION_SELECTED_ALBUM, of the album whose media items are
     * being paged in.
     */
    private int mSelectedAlbumIndex;

    /**
     * The two picture players. initialize pairs each with the other, and whichever enters its exit
     * phase starts its partner, so the pictures cross-fade in turn.
     */
    private SlideShow mSS1 = new SlideShow();
    private SlideShow mSS2 = new SlideShow();
    /**
     * Overlay view used for movie fades and, tinted black, to cover the screen during a dark
     * daydream.
     */
    private ImageView mVFader;
    private MatrixImageView mZim1;
    private MatrixImageView mZim2;

    /**
     * Short weekday names, Sunday first, so Calendar.DAY_OF_WEEK minus 1 indexes them directly.
     */
    private final String[] mWeekDays = new String[7];
    private Context mThisContext = this;

    /**
     * Non-null only while the light listener is registered; setSensorManager leaves it null when
     * the device has no light sensor.
     */
    private SensorManager mSensorManager;

    //for Screen Lock & Daydreaming
    private DevicePolicyManager mDevicePolicyManager;
    private KeyguardManager mKm;
    /**
     * Device admin component that must be active before lockNow can lock the screen.
     */
    private ComponentName mComponentName;
    /**
     * Partial wake lock held while the clock is asleep; the sensor handler and the minute ping
     * check treat a non-null lock as the sleeping state.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Length of each hand rotation animation in milliseconds.
     */
    private final long mHandSecondMove = 100;
    /**
     * Broadcast to SCAlarmReceiver scheduled for the start-up time; kept so that setAlarm can
     * cancel it.
     */
    private PendingIntent mPpendingIntent;

    /**
     * Set once a media permission is refused with no rationale left to show; it stops further
     * permission prompts and the no-images toast for the rest of this instance.
     */
    private boolean mPermissionDenied = false;
    /**
     * Index into mImgFileList of the item last chosen; -1 before the first choice, so a sequential
     * advance starts at 0.
     */
    private int mImgIndex = 0;
    /**
     * Set when the file list was rebuilt or the album selection changed; the next start then
     * chooses a fresh index and, for movies, drops the saved position.
     */
    private boolean mAlbumChanged = false;

    private Random mRand = new Random();
    private Point mDisplaySize = new Point();
    /**
     * Daydream flags from the starting intent: whether the activity runs as a screensaver, and
     * whether the room was bright when it started.
     */
    private boolean mIsDaydreaming = false;
    private boolean mIsDaydreamingStartBirght = true;
    /**
     * Created on the first enabling call to setAlarm, together with mPpendingIntent.
     */
    private AlarmManager mAlarmManager = null;

    //for Sleep time
    private int mSleepAtHour = 0;
    /**
     * Sleep and start-up times parsed by getOptions. The sleep time is already moved earlier by
     * the system screen-off timeout, and mSleepAt and mStartUp say whether each time is enabled.
     */
    private int mSleepAtMin = 0;
    private boolean mSleepAt = false;
    private int mStartUpHour = 0;
    private int mStartUpMin = 0;
    private boolean mStartUp = false;
    /**
     * True while a ping process runs; it blocks another ping and the light-based wake branch, and
     * onPause clears it.
     */
    private boolean mIsNowPinging = false;

    private int mPreLuminance = 0;

    //for Weather
    private WeatherInfo mWeatherInfo = new WeatherInfo();
    /**
     * True when the default locale equals Japan; it picks the weather source, the NTP server and
     * the word order of the sleep messages.
     */
    private boolean mIsInJapan = false;
    /**
     * Minutes left until the next weather fetch outside Japan.
     */
    private int mWeatherTimerOWM = 90;

    /**
     * Movie repeat bookkeeping, one count per second. A max of -1 means the current movie's length
     * has not been checked yet, 0 means play it once, and a positive max is the number of seconds
     * to keep it looping before moving on.
     */
    private int mShortMovieCounter = 0;
    private int mShortMovieCounterMax = 0;

    private WifiManager mWifiManager;

    /**
     * Set before this activity opens one of its own screens or restarts itself, so the onPause
     * that follows does not lock the device; onActivityResult clears it.
     */
    private boolean mbDontLock = false;

    private AsyncPingRequest mPingRequest;

    private String mGPAccountName = "";
    private String mGPAccountType = "";
    /**
     * Bearer token for the photo library requests; GPAuthThread empties it before fetching a new
     * one.
     */
    private String mGPToken = "";
    /**
     * Spinner shown while the Google Photos lists load; the tick listener waits for it to be null
     * before starting pictures.
     */
    private ProgressDialog mDlgProgress = null;
    /**
     * True from onActivityResult until the end of the next onResume, letting resume skip a fresh
     * token fetch and the new-features dialog.
     */
    private boolean mbActivityResult = false;
    /**
     * In movie mode, one "id<TAB>file name" string for each entry of mImgFileList, at the same
     * index; null in picture mode.
     */
    private ArrayList<String> mGPMovieIDList;
    /**
     * Time the current token fetch started; the tick listener refreshes once CONST_GP_REFLESH_INT
     * has passed.
     */
    private long mGPStartTime;
    /**
     * Consecutive failed image downloads; loadImage rebuilds the whole list after four.
     */
    private int mGPFileNotFound = 0;


    /**
     * Whether the system bars are currently shown; toggle chooses between show and hide from it.
     */
    private boolean mNavigationBarVisible;

    private final Handler mHideHandler = new Handler();

    /**
     * Second half of hide: after UI_ANIMATION_DELAY it sets the low-profile, fullscreen and sticky
     * immersive flags, so the bars go away and a swipe only reveals them briefly.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @Override
        public void run() {

            // Delayed removal of status and navigation bar
            if (mControlsView != null) {
                mControlsView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    };

    /**
     * Second half of show: brings the action bar back once the bars are visible.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };


    /**
     * Set by showFileName in picture mode; the next message of either SlideShow toasts its own
     * picture's name and clears the flag, so the name matches what is on screen.
     */
    private static boolean bShowFileName = false;
    /**
     * Set on a configuration change and by drawScreen. The tick listener then rebuilds the clock
     * once, and the showing SlideShow jumps to its end so the next picture is laid out for the new
     * size.
     */
    private static boolean bNeedRedraw;
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * False while paused or while a daydream runs dark; the tick listener returns early and the
     * SlideShow handlers stop rescheduling.
     */
    private static boolean isActive = true;

    /**
     * Touch-down and touch-up points shared by the two swipe angle helpers.
     */
    private static Point mPointSwipeStart = new Point();
    private static Point mPointSwipeEnd = new Point();

    // Returns the swipe angle in radians, or -100 when the swipe is too short (a tap)
    private static double calcSwipeArcCos() {
        // Only the horizontal share of the stroke decides the angle, so upward and downward
        // strokes both give values near pi/2. For a stroke from (500,300) to (100,300) the length
        // is 400, the x change is -400, and acos(-1) is about 3.14, a left swipe.
        double dLength = Math.sqrt(Math.pow(mPointSwipeEnd.x - mPointSwipeStart.x, 2)
                + Math.pow(mPointSwipeEnd.y - mPointSwipeStart.y, 2));
        if (dLength < 200) return -100.0;
        return Math.acos((mPointSwipeEnd.x - mPointSwipeStart.x) / dLength);
    }

    /**
     * Returns "" for a missing list or for any index outside it, including -1, so callers test the
     * length of the result instead of catching exceptions.
     */
    private String getImgFileList(int i) {
        if (mImgFileList == null) return "";
        if (i >= 0 && i <= mImgFileList.size() - 1) return mImgFileList.get(i);
        return "";
    }


    /**
     * Shared by the dial, the fade overlay and the calendar. On touch-up the stroke is classed as
     * a tap (shorter than 200 px), a left swipe (angle above 2.8 rad, about 160 degrees), a right
     * swipe (below 0.4 rad, about 23 degrees), an upward swipe, or else a downward one.
     */
    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (isActive && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (mPointSwipeStart == null) mPointSwipeStart = new Point();
                mPointSwipeStart.set((int) motionEvent.getX(), (int) motionEvent.getY());
            } else if (isActive && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (mPointSwipeEnd == null) mPointSwipeEnd = new Point();
                mPointSwipeEnd.set((int) motionEvent.getX(), (int) motionEvent.getY());
                double dWipeArg = calcSwipeArcCos();
                // calcSwipeArcCos returns exactly -100.0 for a short stroke, which equals the int
                // constant after promotion, so this branch handles taps.
                if (dWipeArg == CONST_SLEEP_IF_NO_RESPONSE) {
                    // A tap on a daydream shown over a locked keyguard stops the daydream service
                    // and ends the process.
                    if (mIsDaydreaming && mKm.isKeyguardLocked()) {
                        Intent intent = new Intent(MainActivity.this, SCDaydreamService.class);
                        stopService(intent);
                        closeApp();
                    } else {
                        int nTouchX = (int) motionEvent.getX();
                        int nTouchY = (int) motionEvent.getY();
                        float dx = mDate.getX();
                        float dy = mDate.getY();
                        float dyC = mCalendar.getY();
                        float dyCH = mCalendar.getHeight();
                        float dxWc = mWeatherView.getWidth();
                        float dyWc = mWeatherView.getHeight();

                        // A tap on the weather icon at the top left opens the weather page.
                        if (nTouchX < dxWc && nTouchY < dyWc) {
                            showWeatherSite();
                        } else if (OPTION_CLOCK_CALENDAR) {
                            // In clock mode, a tap below and to the right of the date label's
                            // top-left corner switches to the calendar; any other tap there shows
                            // the picture or movie name.
                            if (dx < nTouchX && dy < nTouchY) {
                                switchClockCalendar();
                            } else {
                                if (mImgFileList != null && mImgFileList.size() > 0) {
                                    showFileName();
                                }
                            }
                        } else {
                            mCalendar.getClockPos();
                            if (nTouchY > dyC && nTouchY < dyCH) {
                                if (mImgFileList != null && mImgFileList.size() > 0) {
                                    showFileName();
                                }
                            } else {
                                if (mImgFileList != null && mImgFileList.size() > 0) {
                                    showFileName();
                                }
                            }
                        }
                    }
                } else {
                    // A left swipe goes back: in sequence mode to the previous item, in random
                    // mode to another random one.
                    if (dWipeArg > 2.8) { //swipe to the left
                        if (mImgFileList != null && mImgFileList.size() > 0) {
                            if (!OPTION_RANDOM) {
                                if (OPTION_SLIDESHOW_IMAGE) {
                                    // In image mode the index steps back by two from the picture on screen and wraps to
                                    // size-2 once it drops below -1. For example, with 10 files,
                                    // index 0 becomes -2 and wraps to 8.
                                    mImgIndex = (mSS2.mStatus == 1 ? mSS2 : mSS1).mMyImgIndex - 2;
                                    // The loader's own advance then adds one, so with 10 files the
                                    // index 8 becomes 9, the last file, and an index of -1 becomes
                                    // 0.
                                    if (mImgIndex < -1) mImgIndex = mImgFileList.size() - 2;
                                } else {
                                    mImgIndex--;
                                    if (mImgIndex < 0) mImgIndex = mImgFileList.size() - 1;
                                }
                            } else {
                                // Clearing both counters lets setImgIndexNext move on even while a
                                // short movie is still inside its repeat time.
                                mShortMovieCounterMax = 0;
                                mShortMovieCounter = 0;
                                setImgIndexNext();
                            }
                        } else return false;
                    } else if (dWipeArg < 0.4) {   //swipe to the right
                        // A right swipe in picture mode changes nothing here, because restarting
                        // the slide below loads the next picture through the loader's advance; in
                        // movie mode the index advances directly.
                        if (mImgFileList != null && mImgFileList.size() > 0) {
                            mShortMovieCounterMax = 0;
                            mShortMovieCounter = 0;
                            if (!OPTION_SLIDESHOW_IMAGE)
                                setImgIndexNext();
                        } else return false;
                    } else if (calcSwipeArcSin() > 0) {
                        // Strokes that are neither left nor right and point upward show the system
                        // bars for AUTO_HIDE_DELAY_MILLIS.
                        displayNavigationBar();
                        delayedHide(AUTO_HIDE_DELAY_MILLIS);
                        return false;
                    } else {
                        //Picture deleted menu for Google Photo only
                        if (OPTION_GP_USING) {
                            AlertDialog.Builder build = new AlertDialog.Builder(mThisContext);
                            // タイトルを設定(省略可能)
                            build.setIcon(android.R.drawable.ic_delete);
                            build.setMessage(R.string.msg_ask_adderrlist_dialog_msg)
                                    .setTitle(R.string.msg_ask_adderrlist_title);
                            // YES/NOのボタンを設定
                            build.setPositiveButton(R.string.def_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Marks the current movie as failed so that later
                                            // listings skip it, then removes it from both lists
                                            // before moving on.
                                            saveErrMovieID();
                                            mShortMovieCounterMax = 0;
                                            mShortMovieCounter = 0;
                                            if (mImgFileList != null && mImgFileList.size() > 0) {
                                                setImgIndexNext();
                                                playMovie(getImgFileList(mImgIndex));
                                            }
                                        }
                                    });
                            build.setNegativeButton(R.string.def_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            build.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                            // インスタンスを生成し、表示します
                            build.create().show();
                        }

                        delayedHide(AUTO_HIDE_DELAY_MILLIS);
                        return false;
                    }

                    // mStatus 1 marks the SlideShow whose picture is fully shown; that one is
                    // reloaded and restarted so the new index takes effect at once. In sliding
                    // mode nothing restarts if neither is in that state.
                    if (OPTION_SLIDESHOW_IMAGE) {
                        if (OPTION_SLIDESHOW_SLIDING) {
                            if (mSS1.mStatus == 1) {
                                mSS1.init();
                                mSS1.start();
                            } else if (mSS2.mStatus == 1) {
                                mSS2.init();
                                mSS2.start();
                            }
                        } else {
                            mSS1.init();
                            mSS1.start();
                        }
                    } else if (mImgIndex >= 0) {
                        // Movie mode plays the item at the new index.
                        playMovie(getImgFileList(mImgIndex)); //run again
                    }
                }
            }
            // The event is never consumed, so the long-press listeners on the same views still
            // fire.
            return false;
        }
    };

    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final int UI_ANIMATION_DELAY = 300;
    private View mControlsView;
    /**
     * Starts the fade-out animation on the overlay; it is scheduled only through mFadeOutHandler.
     */
    private final Runnable mFadeOutRunnable = new Runnable() {
        public void run() {
            mVFader.startAnimation(mAnimationFadeOut);
        }
    };
    /**
     * Mirror of calcSwipeArcCos on the vertical axis: with the same 200 px threshold it returns
     * -100 for short strokes, and otherwise the asin of the upward share. A stroke from (300,800)
     * to (300,300) has r of 500 and gives asin(1), pi/2, so it counts as upward.
     */
    private static double calcSwipeArcSin() {
        //x^2+y^2 √(x^2+y^2)
        //x → mPointSwipeStart.x - mPointSwipeEnd.x
        //y → mPointSwipeStart.y - mPointSwipeEnd.y
        double r = Math.sqrt(Math.pow((mPointSwipeEnd.x - mPointSwipeStart.x), 2) + Math.pow((mPointSwipeEnd.y - mPointSwipeStart.y), 2));
        if (r < 200) {return -100f;} //認識不可
        //プラス方向が下になるので逆転
        return Math.asin((mPointSwipeStart.y - mPointSwipeEnd.y) / r);
    }

    /**
     * Maps 0 to storage, 1 to calendar, 2 to media images and 3 to media video, and ignores other
     * IDs. When the permission is already held only 0 acts, by calling resume; otherwise the
     * system prompt appears and the answer arrives in onRequestPermissionsResult under
     * REQUEST_PERMISSION.
     */
    private void requestReadPermission(int PermsID) {

        String perms;
        switch (PermsID){
            case 0:
                perms = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
            case 1:
                perms = Manifest.permission.READ_CALENDAR;
                break;
            case 2:
                perms = Manifest.permission.READ_MEDIA_IMAGES;
                break;
            case 3:
                perms = Manifest.permission.READ_MEDIA_VIDEO;
                break;
            default:
                return;
        }

        // 既に許可している
        if (ActivityCompat.checkSelfPermission(this,
                perms) == PackageManager.PERMISSION_GRANTED) {
            switch (PermsID) {
                case 0:
                    resume();
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    break;
                default:
                    break;
            }
        } else {
            String[] perm_list = {perms};
            ActivityCompat.requestPermissions( this,
                    perm_list,
                    REQUEST_PERMISSION );
        }
    }

    // 結果の受け取り
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        // A request that was interrupted delivers empty arrays; nothing is changed then.
        if (permissions.length == 0 || grantResults.length == 0) { return; }

        if (requestCode == REQUEST_PERMISSION) {
            // Each permission is judged by its own result: onResume asks for media images and
            // video together, requestReadPermission for one permission at a time.
            for (int i = 0; i < permissions.length; i++) {
                String perms = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    /* permission was granted, yay! do something */
                    switch (perms) {
                        // Calendar granted: the consent is stored as the string "1", the display
                        // restarts and settings open.
                        case Manifest.permission.READ_CALENDAR:
                            // 許可された場合の処理
                            OPTION_CALENDAR_GOOLGE_AGREE = 1;
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("intGoogleAgree", "1");
                            editor.apply();
                            resume();
                            openSettings();
                            break;
                        // A granted storage or video permission leads straight to the calendar
                        // request, so calendar access is asked right after media.
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                        case Manifest.permission.READ_MEDIA_VIDEO:
                            requestReadPermission(1);
                            break;
                        case Manifest.permission.READ_MEDIA_IMAGES:
                        default:

                            break;
                    }
                } else {
                    /* permission denied, boo! Disable the
                       functionality that depends on this permission. */
                    switch (perms) {
                        // Calendar refused: consent "0" is stored, and a 20-character password of
                        // printable ASCII (codes 32 to 126) from a SecureRandom is put in Hawk
                        // under txtCalendarPassword, the value confirmSettingsPass compares
                        // against.
                        case Manifest.permission.READ_CALENDAR:
                            // 拒否された場合の処理
                            OPTION_CALENDAR_GOOLGE_AGREE = 0;
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("intGoogleAgree", "0");
                            editor.apply();
                            String strRandomString = RandomStringUtils.random(20, 32, 127, false, false, null, new SecureRandom());
                            Hawk.init(this).build();
                            Hawk.put("txtCalendarPassword", strRandomString);
                            resume();
                            openSettings();
                            break;
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                            // While a rationale may still be shown, the user is only warned; once
                            // it may not, the refusal counts as final and mPermissionDenied stops
                            // further requests.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                showMessage(R.string.msg_warn_needpermission);
                            } else {
                                showMessage(R.string.msg_warn_nopermission);
                                mPermissionDenied = true;
                            }
                            break;
                        case Manifest.permission.READ_MEDIA_IMAGES:
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.READ_MEDIA_IMAGES)) {
                                showMessage(R.string.msg_warn_needpermission);
                            } else {
                                showMessage(R.string.msg_warn_nopermission);
                                mPermissionDenied = true;
                            }
                            break;
                        case Manifest.permission.READ_MEDIA_VIDEO:
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.READ_MEDIA_VIDEO)) {
                                showMessage(R.string.msg_warn_needpermission);
                            } else {
                                showMessage(R.string.msg_warn_nopermission);
                                mPermissionDenied = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * initialize runs before the intent is read, so the views and the Clock exist when the
     * daydream branch below stops ticks and pauses the movie.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initialize();

        Intent intent = getIntent();
        // Extras of the starting intent; a missing "daydreaming" means a normal run, and a missing
        // "luminance" counts as a bright start.
        mIsDaydreaming = intent.getBooleanExtra("daydreaming", false);
        mIsDaydreamingStartBirght = intent.getBooleanExtra("luminance", true);

        // A daydream always keeps the screen on and stores that choice, so later option reads keep
        // it.
        if (mIsDaydreaming) {
            getOptions();
            OPTION_NO_SLEEP = true;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("chkNosleep", OPTION_NO_SLEEP);
            editor.apply();

            if (intent != null) {
                // Clearing the extra on the held intent means a restart through getIntent, as in
                // switchClockCalendar or resumeByIlluminance, starts as a normal run.
                intent.putExtra("daydreaming", false);
            }

            // A wake lock left from before is released here; setKeepScreenON is applied in both
            // cases below.
            if (mWakeLock == null) {
                setKeepScreenON(OPTION_NO_SLEEP);
            } else {
                mWakeLock.release();
                mWakeLock = null;
            }
            setKeepScreenON(OPTION_NO_SLEEP);
            // スクリーンセーバー時の処理//
            if (!mIsDaydreamingStartBirght) {
                //暗い状態で開始した場合 //
                isActive = false;
                // Starting dark: ticks stop and isActive is false, so nothing redraws until a
                // bright reading calls resume; the movie is paused and its position kept for
                // later.
                mClock.StopTick();

                //天気情報の設定を記憶 //
                mWeatherPreSetting = OPTION_WEATHER_INFO;

                //Movie の状態確認(一時停止状態を記憶) //
                if (mMV.isPlaying()) {
                    mMV.pause();
                    mPausePostion = mMV.getCurrentPosition();
                } else {
                    mPausePostion = 0;
                }
                //Movie のアルファ値を変更
                setMovieFadeOut(0);
            }
            // スクリーンセーバー処理 ここまで //
        } else {
            setKeepScreenON(OPTION_NO_SLEEP);
        }
        // Android 5.0 以上限定の処理
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Fade is used as the window's exit transition on API 21 and later.
            Fade fade = new Fade();
            Window window = getWindow();
            window.setExitTransition(fade);
        }
    }

    private void toggle() {
        if (mNavigationBarVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Schedules mHideRunnable in delayMillis milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Hides the action bar at once and the system bars UI_ANIMATION_DELAY later; a pending show
     * step is cancelled so the two cannot interleave.
     */
    @SuppressLint("InlinedApi")
    private void hide() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mNavigationBarVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Reverse of hide: layout flags that let the bars show, then the action bar after the delay; a
     * pending hide step is cancelled.
     */
    @SuppressLint("InlinedApi")
    private void show() {
        // Show the system bar
        if (mControlsView != null) {
            mControlsView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        mNavigationBarVisible = true;

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }


  /**
   * Sets up everything the activity needs once: window flags for showing over the lock screen,
   * view lookups, movie listeners, the clock tick listener, touch and long-press handlers, stored
   * defaults or options, and the SlideShow pairing. All steps after the keyguard setup share one
   * try block, so an exception prints its trace and the later steps do not run. resume calls this
   * again while mClock is still null.
   */
  private void initialize() {
    setKeepScreenON(OPTION_NO_SLEEP);
    mKm = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

    // API 27 and later use the activity calls; older versions use the matching window flags.
    // Either way the clock appears over the keyguard and turns the screen on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
      mKm.requestDismissKeyguard(this, null);
    } else {
      getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              |
              WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
              |
              WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      );
    }


    try {
      // def_week must hold at least seven comma-separated names; fewer make arraycopy throw, and
      // the rest of the setup is skipped.
      System.arraycopy(getString(R.string.def_week).split(","), 0, mWeekDays, 0, 7);

      mControlsView = findViewById(R.id.mainlayout);
      mDate = findViewById(R.id.DateView);

      // Clock Objects
      mACDial = findViewById(R.id.ClockDial);
      mACHandSecond = findViewById(R.id.HandSecond);
      mACHandMinute = findViewById(R.id.HandMinute);
      mACHandHour = findViewById(R.id.HandHour);
      mWeatherView = findViewById(R.id.WeatherView);

      // main display
      mCalendar = findViewById(R.id.CalendarView);

      mMV = findViewById(R.id.SSCVideoView);
      MovieView.setMainActivity(this);
      // When a movie ends the next one plays, unless the tick listener has not yet checked this
      // movie's length (the max is still -1).
      mMV.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
          if (mShortMovieCounterMax > -1) {
            setImgIndexNext();
            playMovie(getImgFileList(mImgIndex));
          }
        }
      });

      // Returning true marks the error as handled, so MediaPlayer does not follow it with a
      // completion callback.
      mMV.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          saveErrMovieID();
          return true;
        }
      });
      // -1 makes the first tick of a playing movie measure its length.
      mShortMovieCounterMax = -1;

      mVFader = findViewById(R.id.SSCVideoFader);
      mAnimationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
      mAnimationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
      getDisplaySize();
      // The movie view gets the display size and the mute and loop options before any file is set.
      mMV.init(mDisplaySize, OPTION_MOVIESHOW_MUTE, OPTION_MOVIESHOW_LOOP_DURATION_MIN);
      mIsInJapan = IsInJapan();
      mWeatherTimerOWM = 90;

      // On the first call the field default of 0 applies, so the sensor is left off here;
      // getOptions registers it once the stored threshold has been read.
      if (OPTION_LUMINANCE > 0) {
        setSensorManager();
      } else {
        if (mSensorManager != null) {
          mSensorManager.unregisterListener(this);
        }
        mSensorManager = null;
      }

      // kiosk mode
      mDevicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
      mComponentName = new ComponentName(this, SCDeviceAdmin.class);

      mbDontLock = false;

      mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

      // The Clock starts with the default NTP server; resume switches servers by locale.
      mClock = new Clock(this, OPTION_NTP_SERVER);

      mClock.AddClockTickListner(
          new OnClockTickListner() {
            // Result of the last weather read; a failure makes the Japan branch fetch again every
            // minute.
            private boolean mWeatherGetSuccess = true;

            public void OnTick(Time t) {
              Log.d("Tick Test per Second", DateFormat.format("h:mm:ss aa ", t.toMillis(true)).toString());

              if (!isActive) return;

              // Hand positions are in minute units, 0 to 60, which getRotation turns into degrees.
              // At 10:15:30 the second hand turns from 29 to 30 (174 to 180 degrees) and the
              // minute hand from 15 + 29/60 to 15 + 30/60, about 92.9 to 93 degrees. preSecond
              // keeps two ticks in the same second from animating twice.
              float tessel, psec, mpsec;
              psec = t.second;
              if (OPTION_CLOCK_CALENDAR) {
                if (mClock.preSecond != psec) {
                  if (OPTION_SECOND_HAND) {
                    mACHandSecond.startAnimation(getRotation(psec - 1.0f, psec));
                  }
                  mpsec = t.minute;
                  tessel = (psec - 1.0f) / 60.0f + mpsec;
                  mpsec += psec / 60.0f;
                  mACHandMinute.startAnimation(getRotation(tessel, mpsec));
                }
                mClock.preSecond = psec;
              }

              // A pending redraw rebuilds the clock images once, for example after rotation.
              if (bNeedRedraw) {
                // information page changed.
                displayClock(true);
                bNeedRedraw = false;
              }

              // check weather info
              if (mWeatherThread != null) {
                if (!mWeatherThread.isRunning() && !mWeatherThread.gotInfo) {
                  mWeatherGetSuccess = displayWeatherInfo();
                }
              }

              // Google Photos pictures start once the list has entries and the spinner is gone,
              // since the list arrives later from worker threads.
              if (OPTION_GP_USING) {
                if (OPTION_SLIDESHOW_IMAGE) {
                  if (!mSS1.bStart && mImgFileList != null && mImgFileList.size() > 0) {
                    if (mDlgProgress == null) {
                      startImage();
                    }
                  }
                }
              }

              // Movie repeat rule. With a 3-minute minimum and a 40-second movie, the max becomes
              // 180 and the fade is set for 180000 ms minus the fade length; each later second
              // adds one, and once the count reaches 180 the next movie starts. A movie at least
              // that long, or one whose length is unknown, gets a max of 0 and a fade before its
              // own end.
              if (!OPTION_SLIDESHOW_IMAGE) {
                if (mImgFileList != null) {
                  if (mMV.isPlaying()) {
                    if (mShortMovieCounterMax == -1) {
                      if (mMV.mDurationSec > 0) {
                        if (mMV.mDurationSec < OPTION_MOVIESHOW_LOOP_DURATION_MIN * 60) {
                          mShortMovieCounterMax = OPTION_MOVIESHOW_LOOP_DURATION_MIN * 60;
                          mShortMovieCounter = 0;
                          if (OPTION_MOVIESHOW_FADE) {
                            setMovieFadeOut(OPTION_MOVIESHOW_LOOP_DURATION_MIN * 60000 - (int) mAnimationFadeOut.getDuration());
                          } else {
                            setMovieFadeOut(0);
                          }
                        } else {
                          mShortMovieCounterMax = 0;
                          mShortMovieCounter = 0;
                          if (OPTION_MOVIESHOW_FADE) {
                            setMovieFadeOut(mMV.mDurationMil - (int) mAnimationFadeOut.getDuration());
                          } else {
                            setMovieFadeOut(0);
                          }

                        }
                      } else {
                        mShortMovieCounterMax = 0;
                        mShortMovieCounter = 0;
                        if (OPTION_MOVIESHOW_FADE) {
                          setMovieFadeOut(mMV.mDurationMil - (int) mAnimationFadeOut.getDuration());
                        } else {
                          setMovieFadeOut(0);
                        }
                      }
                    } else if (mShortMovieCounterMax > 0) {
                      if (mShortMovieCounter >= mShortMovieCounterMax) {
                        stopMovie(true);
                      } else {
                        mShortMovieCounter++;
                      }
                    }
                  }
                }
              }

              // Second 1 of each minute runs the per-minute jobs; displayClock also moves the hour
              // hand there.
              if (psec == 1) {
                if (OPTION_CLOCK_CALENDAR) {
                  displayClock(false);
                  // At 00:00 the date label, or the calendar, is rebuilt for the new day.
                  if (t.hour == 0 && t.minute == 0) {
                    displayDate();
                  }
                } else {
                  if (t.hour == 0 && t.minute == 0) {
                    displayCalendar();
                  }
                }


                // At the sleep time, which getOptions already moved earlier by the screen-off
                // timeout, the keep-screen-on flag is cleared so that the system turns the screen
                // off after that timeout.
                if (OPTION_NO_SLEEP) {
                  if (mSleepAt) {

                    if (t.minute == mSleepAtMin && t.hour == mSleepAtHour) {
                      if (getScreenOffTimeout() > 0) {
                        setKeepScreenON(false);
                        if (mIsInJapan) {
                          showMessage(getScreenOffTimeoutMessage() + getString(R.string.msg_info_gotosleep));
                        } else {
                          showMessage(getString(R.string.msg_info_gotosleep) + " " + getScreenOffTimeoutMessage());
                        }

                      } else {
                        showMessage(R.string.opt_nosleep_disabled);
                      }
                    }
                  }
                }

                // While awake with a ping host, a check runs each minute; the -100 marker makes a
                // failed ping put the clock to sleep in onPostExecute.
                if (OPTION_NO_SLEEP) {
                  if (mWakeLock == null && !mIsNowPinging) {
                    if (OPTION_PING_HOST.length() > 0) {
                      mPingRequest = new AsyncPingRequest(CONST_SLEEP_IF_NO_RESPONSE);
                      mPingRequest.execute(1);
                    }
                  }
                }

                // Rebuilds the Google Photos lists every 50 minutes, or when the list is empty and
                // mAlbumChanged does not already mark a rebuild.
                if (OPTION_GP_USING) {
                  if (mGPAccountName != null && mGPAccountName.length() > 0) {
                    if ((System.currentTimeMillis() - mGPStartTime) > CONST_GP_REFLESH_INT || (!mAlbumChanged && (mImgFileList == null || mImgFileList.size() == 0))) {
                      // 50 min later.
                      mImgAlbumList = new ArrayList<>();
                      mImgFileList = new ArrayList<>(OPTION_GP_MAX_FILES);
                      if (OPTION_SLIDESHOW_IMAGE) {
                        mGPMovieIDList = null;
                      } else {
                        mGPMovieIDList = new ArrayList<>(OPTION_GP_MAX_FILES);
                      }
                      mAlbumChanged = true;
                      mSelectedAlbumIndex = 0;
                      showProgress(true);
                      new GPAuthThread(mGPAccountName, mGPAccountType).start();
                    }
                  }

                }

                // weather refresh
                if (OPTION_WEATHER_INFO) {
                  // In Japan the weather is fetched at minutes ending in 1 (1, 11, 21 and so on),
                  // or every minute after a failed read.
                  if (mIsInJapan) {
                    if (t.minute % 10 == 1 || !mWeatherGetSuccess) {
                      getWeatherInfo();
                    }
                  } else {
                    // Outside Japan the countdown starts at 90 (5 after a failed fetch) and counts
                    // down once a minute here, at second 1; at 0 the weather is fetched again.
                      mWeatherTimerOWM -= 1;
                      if (mWeatherTimerOWM == 0) {
                        getWeatherInfo();
                      }
                  }
                }
              }
            }
          }
      );

      // set listeners

      mACDial.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // A long press opens settings, behind the password dialog when settings are locked; both
          // helpers return false, so the press is not reported as consumed.
          if (OPTION_LOCK_SETTINGS)
            return confirmSettingsPass();
          else
            return openSettings();
        }
      });

      mCalendar.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          if (OPTION_LOCK_SETTINGS)
            return confirmSettingsPass();
          else
            return openSettings();
        }
      });

      // The date label must be clickable to receive the hint click and the long press that
      // switches to the calendar.
      mDate.setClickable(true);
      mDate.setFocusable(true);

      mDate.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
          showMessage(R.string.msg_info_switch_to_calendar);
        }
      });


      mDate.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          switchClockCalendar();
          return true;
        }
      });

      // Upon interacting with UI controls, delay any scheduled hide()
      // operations to prevent the jarring behavior of controls going away

      // set components
      mACDial.setOnTouchListener(mDelayHideTouchListener);
      // The same swipe handler covers the overlay and the calendar, so gestures work whichever
      // view is on top.
      mVFader.setOnTouchListener(mDelayHideTouchListener);
      mCalendar.setOnTouchListener(mDelayHideTouchListener);

      // A change in system bar visibility changes the usable area, so the clock is rebuilt in
      // full.
      getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

        @Override
        public void onSystemUiVisibilityChange(int arg0) {
          displayClock(true);
        }
      });

      // true means defaults were just written, which is a first run. Before API 23 the media scan
      // and settings follow at once; on newer versions onResume first asks for permissions.
      // Otherwise the stored options are loaded.
      if (setDefaultOptions()) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          showMessage(R.string.msg_info_listingimage);
          if (getImageFileList()) {
            openSettings();
          } else {
            if (!mPermissionDenied) {
              showMessage(R.string.msg_err_noimagesfound);
            }
            openSettings();
          }
        }
      } else {
        // load options
        getOptions();
      }

      // -1 so that the first sequential advance gives index 0.
      mImgIndex = -1;
      mZim1 = findViewById(R.id.SSCImageView);
      mZim2 = findViewById(R.id.SSCImageView2);

      // Each SlideShow gets its view and its partner; the pairing must exist before start, since
      // the exit phase starts mOtherSS.
      mSS1.init("ss1", mZim1, mSS2);
      mSS2.init("ss2", mZim2, mSS1);

      // Trigger the initial hide() shortly after the activity has been
      // created, to briefly hint to the user that UI controls
      // are available.

      delayedHide(100);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Explains the storage permission; both the OK button and dismissal lead to the system request
   * while storage is not granted.
   */
  private void confirmPermissions(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(android.R.drawable.ic_lock_lock);
    builder.setMessage(R.string.msg_ask_permission_dialog_msg).setTitle(R.string.msg_ask_permission_title);
    builder.setPositiveButton(R.string.def_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
          requestReadPermission(0);
        }
      }
    });
    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
          requestReadPermission(0);
        }
      }
    });
    builder.create().show();
  }


  /**
   * Asks for calendar consent. Allow stores "1"; refuse stores "0" and a random password; both
   * then open settings. The dismiss callback, which also follows either button, writes "-1" only
   * when no choice was made, so the question comes back next time.
   */
  private void confirmGoogleCalendarAccess(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(android.R.drawable.ic_lock_lock);
    builder.setMessage(R.string.opt_calendar_access_dialog_msg).setTitle(R.string.opt_calendar_access_dialog_title);
    builder.setPositiveButton(R.string.def_permit, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        OPTION_CALENDAR_GOOLGE_AGREE = 1;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("intGoogleAgree", "1");
        editor.apply();
        openSettings();
      }
    });
    builder.setNegativeButton(R.string.def_notpermit, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        OPTION_CALENDAR_GOOLGE_AGREE = 0;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("intGoogleAgree", "0");
        editor.apply();
        // random printable ASCII password, generated with a secure source
        String password = RandomStringUtils.random(20, 32, 127, false, false, null, new SecureRandom());
        Hawk.init(context).build();
        Hawk.put("txtCalendarPassword", password);
        openSettings();
      }
    });
    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // dismissed without choosing
        if (OPTION_CALENDAR_GOOLGE_AGREE < 0) {
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
          editor.putString("intGoogleAgree", "-1");
          editor.apply();
        }
      }
    });
    builder.create().show();
  }


  /**
   * Locks the device only when a secure keyguard exists and is not already locked. Without an
   * active admin it asks the user to grant one; mbDontLock keeps the pause caused by that request
   * from calling this again, and the answer arrives in onActivityResult.
   */
  public void LockScreen() {
    if (mKm == null) mKm = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    if (mKm.isKeyguardLocked()) return;
    if (mKm.isKeyguardSecure()) {
      if (mDevicePolicyManager.isAdminActive(mComponentName)) {
        mDevicePolicyManager.lockNow();
      } else {
        mbDontLock = true;
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
            "Administrator description");
        startActivityForResult(intent, ADMIN_INTENT_ACTIVITY);
      }
    }
  }


  /**
   * Shows a password prompt; the typed text must equal the Hawk value under txtCalendarPassword to
   * open settings. The dialog is asynchronous, so the method returns false at once and the long
   * press stays unconsumed.
   */
  private boolean confirmSettingsPass() {
    final EditText editView = new EditText(this);
    editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

    //ダイアログ生成
    new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_lock_lock)
        .setTitle(R.string.def_password)
        .setView(editView)
        .setPositiveButton(R.string.def_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Hawk.init(mThisContext).build();
            if (editView.getText().toString().compareTo(Hawk.get("txtCalendarPassword").toString()) == 0) {
              openSettings();
            } else {
              Toast.makeText(mThisContext, mThisContext.getString(R.string.msg_err_password_different), Toast.LENGTH_LONG).show();
            }
          }
        })
        .setNegativeButton(R.string.def_cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        })
        .show();
    return false;
  }


	/**
	 * Shows the what's-new dialog and returns false at once; OK only closes it, so it appears
	 * again on the next resume that does not follow an activity result.
	 */
	private boolean showNewFeatures() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.def_new_featuers)
				.setMessage(R.string.new_40)
				.setPositiveButton(R.string.def_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
							}
						})
				.setNegativeButton(R.string.def_never,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// Saving the version code suppresses this dialog, because resume()
								// shows it only while the stored value is below it.
								saveOption("confirmedNewFeatures", BuildConfig.VERSION_CODE);
							}
						})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				}).show();
		return false;
	}

	/**
	 * Opens the options screen with the album list, account, weekday names, lock and consent
	 * state, adding calendar IDs only when consent is 1; while consent is unanswered it shows the
	 * consent dialog instead. mbDontLock keeps the coming pause from locking the device, and
	 * clearing mAlbumChanged leaves it to the result to say whether the list changed.
	 */
	private boolean openSettings() {
		mbDontLock = true;
		mAlbumChanged = false;
		if (OPTION_CALENDAR_GOOLGE_AGREE < 0) {
			confirmGoogleCalendarAccess(this);
		} else {
			Intent intent = new Intent(this, OptionsActivity.class);
			intent.putStringArrayListExtra("albums", mImgAlbumList);
			intent.putExtra("gpusing", OPTION_GP_USING);
			intent.putExtra("gpaccount", mGPAccountName);
			intent.putExtra("gpaccounttype", mGPAccountType);
			intent.putExtra("week", mWeekDays);
			intent.putExtra("lock", OPTION_LOCK_SCREEN);
			intent.putExtra("google", OPTION_CALENDAR_GOOLGE_AGREE);
			if (OPTION_CALENDAR_GOOLGE_AGREE == 1) {
				ArrayList<String> calendarIDs = mCalendar.getCalendarIDs();
				if (calendarIDs != null) {
					intent.putStringArrayListExtra("calendarIDs", calendarIDs);
				}
			}
			startActivityForResult(intent, LIMIT_OPTIONS_ACTIVITY);
		}
		return false;
	}

	/**
	 * Nothing is shown for Google Photos pictures. Movies get a toast at once: the path, or for
	 * Google Photos the text after the tab of the matching mGPMovieIDList entry.
	 */
	private void showFileName(){
		if (!OPTION_GP_USING || !OPTION_SLIDESHOW_IMAGE) {
			// With a non-empty file list in image mode, the name is flagged for the next draw
			// rather than shown as a toast.
			if (mImgFileList != null && mImgFileList.size() != 0) {
				if (OPTION_SLIDESHOW_IMAGE) {
					bShowFileName = true;
				} else {
					if (mImgIndex >= 0) {
						String fileName = getImgFileList(mImgIndex);
						if (OPTION_GP_USING) {
							if (mGPMovieIDList.size() > mImgIndex) {
								fileName = mGPMovieIDList.get(mImgIndex);
								int tmp = fileName.indexOf((char)9);
								fileName = fileName.substring(tmp + 1);
							} else {
								fileName = getString(R.string.msg_err_unstable);
							}
						}
						if (fileName != null && fileName.length() > 0) {
							showMessage(fileName);
						}
					}
				}
				delayedHide(AUTO_HIDE_DELAY_MILLIS);
			}
		}
	}

	/**
	 * Over a locked keyguard the daydream is stopped and the process ends instead of showing the
	 * bars.
	 */
	private void displayNavigationBar() {
		if (mKm.isKeyguardLocked()) {
			stopService(new Intent(MainActivity.this,SCDaydreamService.class));
			closeApp();
			return;
		}
		toggle();
		delayedHide(AUTO_HIDE_DELAY_MILLIS);
	}

	/**
	 * Flips between clock and calendar, stores the new choice and restarts this activity without
	 * animation. In clock mode onOff is 1, so "1" (calendar) is stored and OPTION_CLOCK_CALENDAR
	 * becomes false. mbDontLock keeps the restart from locking the device.
	 */
	protected void switchClockCalendar() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed;

		ed = pref.edit();
		int onOff = 0;
		if (OPTION_CLOCK_CALENDAR) {
			onOff = 1;
		}
		OPTION_CLOCK_CALENDAR = !(onOff == 1);
		ed.putString("lstClockCalendar", Integer.toString(onOff));
		ed.apply();
		mbDontLock = true;
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		startActivity(intent);
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * Stops ticks, both SlideShows and the movie (keeping its position), drops the keep-screen-on
	 * flag and cancels a scheduled fade. Outside a daydream the device is then locked if that
	 * option is on and this pause was not caused by the app's own screens.
	 */
	@Override
    protected void onPause() {
        super.onPause();
		isActive = false;
		mIsNowPinging = false;
		mClock.StopTick();
		mWeatherPreSetting = OPTION_WEATHER_INFO;
		// The spinner belongs to this window, so it is dismissed before the activity leaves the
		// screen.
		showProgress(false);

		mSS1.stop();
		mSS2.stop();
		setKeepScreenON(false);

		if (mMV.isPlaying()) {
			mMV.pause();
			mPausePostion = mMV.getCurrentPosition();
		} else {
			mPausePostion = 0;
		}
		setMovieFadeOut(0);

		if(!mIsDaydreaming) {
			if (OPTION_LOCK_SCREEN && !mbDontLock) {
				LockScreen();
			}
		}
	}

	/**
	 * Restarts the display from stored state: rebuilds the activity if needed, reloads options and
	 * the file list through drawScreen, and starts pictures, movies or the Google Photos chain. A
	 * wake lock left from sleeping is released, because resuming means awake. The weather fetch
	 * and the clock ticks start last, once the views are laid out.
	 */
	private void resume() {
		if(mClock == null) {
			initialize();
		}

		String ntpS = OPTION_NTP_SERVER;
		if(mIsInJapan){
			ntpS = OPTION_NTP_SERVER_JP;
		}
		mClock.setNTPCorrection(OPTION_NTP_CORRECTION, ntpS);
		if (mKm == null) {
			mKm = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		}
		mIsInJapan = IsInJapan();

		isActive = true;
		drawScreen(true);
		setKeepScreenON(OPTION_NO_SLEEP);
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		if (!OPTION_CLOCK_CALENDAR) {
			displayCalendar();
		}
		if (OPTION_GP_USING) {
			boolean wifiConnected = isWifiConnected();
			// Google Photos runs only with WiFi on when that is required; the account must be
			// stored as name<TAB>type, otherwise the feature is switched off and saved as off.
			if ((OPTION_GP_WiFi && wifiConnected) || !OPTION_GP_WiFi) {
				boolean bgpSet = true;
				String aName = getGPAccount();
				if (aName == null || mGPAccountType.length() == 0) {
					mGPAccountName = "";
					mGPAccountType = "";
					OPTION_GP_USING = false;
					saveOption("swGPUsing", false);
					showMessage(R.string.msg_err_gp_no_account);
					bgpSet = false;
				}
				// Skipped while a load is already showing its spinner. After an activity result
				// only the media items of the selected album are fetched again, reusing the token;
				// otherwise a new token is fetched first.
				if (bgpSet) {
					if (mDlgProgress == null || !mDlgProgress.isShowing()) {
						if (OPTION_SLIDESHOW_IMAGE) {
							mGPMovieIDList = null;
						} else {
							mGPMovieIDList = new ArrayList<>();
						}
						mImgFileList = new ArrayList<>(OPTION_GP_MAX_FILES);
						mSelectedAlbumIndex = 0;
						mAlbumChanged = true;
						if (!mbActivityResult) {
							mImgAlbumList = new ArrayList<>();
							showProgress(true);
							new GPAuthThread(mGPAccountName, mGPAccountType).start();
						} else if (mbActivityResult) {
							String albumId = getGPAlbumID();
							new SlideShow().new GPRequestThread(2, albumId, "").start();
						}
					}
				}
			} else if(OPTION_GP_WiFi && !wifiConnected){
				showMessage(R.string.msg_err_wifi);
			}
		}else {
			if (OPTION_SLIDESHOW_IMAGE) {
				startImage();
			} else {
				startMovie();
			}
		}
		// For Google Photos the flag stays set until the new list has arrived.
		if(!OPTION_GP_USING) {
			mAlbumChanged = false;
		}

		if (OPTION_WEATHER_INFO) {
			try {
				// Icon side in pixels: 80 dp at density 2.0 gives 160 px.
				int iSize = (int) (OPTION_WEATHER_ICONSIZE * this.getResources().getDisplayMetrics().density);
				mWeatherView.setAlpha(OPTION_ALPHA);
				mWeatherView.setLayoutParams(new RelativeLayout.LayoutParams(iSize, iSize));

				getWeatherInfo();
			}catch( Exception ex){
				ex.printStackTrace();
			}
		}else{
			// With weather off, the icon shows the blank drawable.
			mWeatherView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icoon_mono_none, null));
		}
		mClock.StartTick();
		// The stored value is a string. Any value below the version code shows the dialog again,
		// unless this resume follows an activity result.
		if (Integer.parseInt(getOption("confirmedNewFeatures", "0")) < BuildConfig.VERSION_CODE && !mbActivityResult) {
			showNewFeatures();
		}
	}

	/**
	 * Reads a string preference; numeric options are stored as strings, so callers parse the
	 * result.
	 */
	private String getOption(String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(key, defValue);
	}

	/**
	 * Permission gates run before resume. API 23 to 32 ask for storage through a dialog; API 33
	 * and later ask for media images and video together. On API 23 to 32 with storage granted, an
	 * unanswered calendar consent is taken from the calendar permission. A request returns early
	 * without resume; the answer arrives in onRequestPermissionsResult.
	 */
	@Override
	protected void onResume() {
        super.onResume();

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
			if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
					&& ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (!mPermissionDenied) {
					confirmPermissions(this); // 権限チェック
					mbActivityResult = false;
					return;
				} else {
					showMessage(R.string.msg_warn_nopermission);
				}
			} else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
				ArrayList<String> permissions = new ArrayList<String>();

				// Once a permission has been denied, mPermissionDenied keeps both out of the request
				// list for the rest of the run, so the request is not repeated on every resume; a
				// granted one does not clear the flag, or a partial answer would be asked again.
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
					if (!mPermissionDenied) {
						permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
					}
				}
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
					if (!mPermissionDenied) {
						permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
					}
				}
				if (!permissions.isEmpty() ) {
					ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]),REQUEST_PERMISSION);
					mbActivityResult = false;
					return;
				}
			} else if (OPTION_CALENDAR_GOOLGE_AGREE < 0) {
				// The consent follows the permission already held and is stored as a string.
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
					OPTION_CALENDAR_GOOLGE_AGREE = 1;
				} else {
					OPTION_CALENDAR_GOOLGE_AGREE = 0;
				}
				saveOption("intGoogleAgree", OPTION_CALENDAR_GOOLGE_AGREE);
			}
		}

		// In daydream mode with a luminance threshold and no bright start, the screen stays
		// covered and a partial wake lock keeps the CPU running; a later resume keeps the lock it
		// has. resume() later releases that lock and clears the field.
		if (!mIsDaydreaming) {
			resume();
		} else {
			if (OPTION_LUMINANCE > 0) {
				if (mIsDaydreamingStartBirght) {
					resume();
				} else {
					coverScreen(true);
					if (mWakeLock == null) {
						PowerManager powerManager = (PowerManager) getSystemService(MainActivity.POWER_SERVICE);
						mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CONST_TAG_WAKELOCK);
						mWakeLock.acquire();
					}
				}
			} else {
				resume();
			}
		}
		// Cleared last, so that resume, above, could see that this resume followed an activity
		// result.
		mbActivityResult = false;
	}

	/**
	 * Shows the picture views and starts the pair. Each init loads the next picture at once and
	 * advances mImgIndex, so in sliding mode the two views hold consecutive pictures. A SlideShow
	 * not yet started is started; if both run, the one on screen and not exiting restarts with its
	 * lag timer reset. Without sliding only mSS1 runs.
	 */
	private void startImage() {
		mZim1.setVisibility(View.VISIBLE);
		mZim2.setVisibility(View.VISIBLE);
		mMV.setVisibility(View.GONE);
		mVFader.setVisibility(View.GONE);
		if(mAlbumChanged) {
			setImgIndexNext();
		}
		if (OPTION_SLIDESHOW_SLIDING) {
			mSS1.init();
			mSS2.init();
			if (!mSS1.bStart && !mSS2.bStart) {
				mSS1.start();
			} else if (!mSS1.bStart) {
				mSS1.start();
			} else if (!mSS2.bStart) {
				mSS2.start();
			} else {
				if (mSS1.bShow && !mSS1.bExit) {
					if (mAlbumChanged) {
						mSS1.init();
						mSS2.init();
					}
					mSS1.resetDelay();
					mSS1.start();
				} else if (mSS2.bShow && !mSS2.bExit) {
					if (mAlbumChanged) {
						mSS1.init();
						mSS2.init();
					}
					mSS2.resetDelay();
					mSS2.start();
				}
			}
		} else {
			mSS2.hide();
			mSS1.init();
			mSS1.start();
		}
	}

	/**
	 * Shows the movie view. A changed album restarts from a new index at position 0; a saved
	 * position resumes playback, otherwise the current file is set, and playMovie("") then starts
	 * it if it is not already playing.
	 */
	private void startMovie() {
		mMV.setVisibility(View.VISIBLE);
		mZim1.setVisibility(View.GONE);
		mZim2.setVisibility(View.GONE);

		if (OPTION_MOVIESHOW_FADE) {
			int r;
			int g;
			int b;
			r = g = b = 0;
			String[] vals = OPTION_MOVIESHOW_FADE_COLOR.split(",");
			r = Integer.parseInt(vals[0]);
			g = Integer.parseInt(vals[1]);
			b = Integer.parseInt(vals[2]);
			// LightingColorFilter with an add of 0 multiplies, so the white overlay takes exactly
			// the chosen colour.
			mVFader.setColorFilter(new LightingColorFilter(Color.rgb(r, g, b), 0));
			mVFader.setVisibility(View.VISIBLE);
			mVFader.startAnimation(mAnimationFadeIn);
			delayedHide(AUTO_HIDE_DELAY_MILLIS);
		} else {
			mVFader.setVisibility(View.GONE);
		}

		if(mAlbumChanged) {
			mPausePostion = 0;
			setImgIndexNext();
			mAlbumChanged = false;
		}

		try{
			if(mImgIndex < 0) {
				mImgIndex = 0;
			}
			if(mPausePostion > 0) {
				if(OPTION_GP_USING) {
					mMV.start();
				} else {
					mMV.seekTo(mPausePostion);
				}
			} else {
				mMV.setFile (getImgFileList(mImgIndex), OPTION_MOVIESHOW_LOOP_DURATION_MIN, OPTION_GP_USING);
			}
			playMovie("");
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Opens the rain radar app when that option is on and the app is installed; otherwise opens
	 * SCWeatherPage with a page for the current location, built from coordinates in Japan or from
	 * a city code elsewhere. With no location data yet, nothing opens.
	 */
	private void showWeatherSite() {
		boolean bOpen = true;
		if (OPTION_WEATHER_RAINCLOUDRADAR) {
			bOpen = false;
			PackageManager pm = getPackageManager();
			try {
				// getPackageInfo throws when the package is missing, which moves control to the
				// fallback.
				pm.getPackageInfo(CONST_RAINCLOUDRADAR, 0);
				Intent intent = pm.getLaunchIntentForPackage(CONST_RAINCLOUDRADAR);
				mbDontLock = true;
				startActivity(intent);
			} catch (Exception ex) {
				showMessage(R.string.msg_err_norainradar);
				// fall back to the weather web page
				bOpen = true;
			}
		}
		if(!OPTION_WEATHER_RAINCLOUDRADAR || (OPTION_WEATHER_RAINCLOUDRADAR && bOpen)) {
			String weburl = "";
			if (IsInJapan()) {
				if(WeatherInfo.mLongtitude != null && WeatherInfo.mLongtitude.length() > 0) {
					weburl = "https://www.river.go.jp/kawabou/mb?zm=10&clat=" + WeatherInfo.mLatitude + "&clon=" + WeatherInfo.mLongtitude + "&fld=0&mapType=3&viewGrpStg=3&viewRd=1&viewRW=0&viewRiver=0&viewPoint=0&ext=0";
				}
			} else {
				if(WeatherInfo.mCityCode != null && WeatherInfo.mCityCode.length() > 0) {
					weburl = "https://openweathermap.org/city/" + WeatherInfo.mCityCode;
				}
			}
			// Starting the page sets mbDontLock, so the pause that follows does not lock the
			// device.
			if (weburl.length() > 0) {
				mbDontLock = true;
				Intent intent = new Intent(this, SCWeatherPage.class);
				intent.putExtra("url", weburl);
				intent.putExtra("nosleep", OPTION_NO_SLEEP);
				intent.putExtra("lock", OPTION_LOCK_SCREEN);
				startActivityForResult(intent, WETHER_PAGE_ACTIVITY);
			}
		}
	}

	/**
	 * On rotation or a size change the next tick rebuilds the clock. The showing SlideShow's lag
	 * timer is reset so that the relayout pause does not count as slow loading; without sliding,
	 * mSS1 restarts.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		bNeedRedraw = true;
		if (OPTION_SLIDESHOW_IMAGE) {
			if (OPTION_SLIDESHOW_SLIDING) {
				if (mSS1.bShow) {
					mSS1.resetDelay();
				} else if (mSS2.bShow) {
					mSS2.resetDelay();
				}
			} else {
				mSS1.start();
				mSS2.hide();
			}
		}
		drawScreen(true);
		displayCalendar();
	}

	/**
	 * Unregisters the light listener and releases a held wake lock, so neither outlives the
	 * activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
			mSensorManager = null;
		}
		if (mWakeLock != null) {
			mWakeLock.release();
		}
	}

	/**
	 * Ends the whole process, not just this activity.
	 */
	private void closeApp(){
		System.exit(0);
	}

	/**
	 * The window flag keeps the screen on only while this activity is visible; clearing it hands
	 * control back to the system screen-off timeout.
	 */
	private void setKeepScreenON(boolean sON){
		if(sON){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	protected void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	protected void showMessage(int rid) {
		Toast.makeText(this, getString(rid), Toast.LENGTH_LONG).show();
	}

	/**
	 * Any showing spinner is dismissed before a new one appears, so at most one exists; the user
	 * cannot cancel it, and it closes only through showProgress(false).
	 */
	private void showProgress(boolean isShow){
		if(isShow){
			if(mDlgProgress != null && mDlgProgress.isShowing()){
				mDlgProgress.dismiss();
			}
			mDlgProgress = new ProgressDialog(this);
			mDlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDlgProgress.setMessage(getString(R.string.msg_info_gp_access));
			mDlgProgress.setCancelable(false);
			mDlgProgress.show();
		}else{
			if(mDlgProgress != null && mDlgProgress.isShowing()){
				mDlgProgress.dismiss();
				mDlgProgress = null;
			}
		}
		delayedHide(AUTO_HIDE_DELAY_MILLIS);
	}



    /**
     * Handles three request codes: ADMIN_INTENT_ACTIVITY is the device-admin request for the lock
     * screen, GOOGLE_AUTH_ACTIVITY the account picker, and LIMIT_OPTIONS_ACTIVITY the settings
     * screen. mbActivityResult is set for every result, even a cancelled one.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mbActivityResult = true;
        mbDontLock = false;
        if (requestCode == ADMIN_INTENT_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                showMessage(R.string.msg_info_permit_admin);
            } else {
                OPTION_LOCK_SCREEN = false;
                saveOption("chkLockScreen", OPTION_LOCK_SCREEN);
                showMessage(R.string.msg_warn_canceled_admin);
            }

        } else if (requestCode == GOOGLE_AUTH_ACTIVITY) {
            if (data != null) {
                mGPAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                mGPAccountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                new GPAuthThread(mGPAccountName, mGPAccountType).start();
            }

        } else if (requestCode == LIMIT_OPTIONS_ACTIVITY) {
            mIsDaydreamingStartBirght = true;
            // A finished settings screen re-reads the options and then restarts what the change
            // requires; a changed error list counts as an album change.
            if (resultCode == AppCompatActivity.RESULT_OK && requestCode == LIMIT_OPTIONS_ACTIVITY && data != null) {
                getOptions();

                boolean isImageShowModeChanged = data.getBooleanExtra("showModeChanged", false);
                boolean isAlbumChanged = data.getBooleanExtra("albumChanged", false);
                boolean isErrListChanged = data.getBooleanExtra("errListChanged", false);

                if (isErrListChanged) {
                    isAlbumChanged = true;
                }

                if (isAlbumChanged) {
                    mAlbumChanged = true;
                }

                if (OPTION_GP_USING) {
                    boolean isConnected = isWifiConnected();

                    if ((OPTION_GP_WiFi && isConnected) || !OPTION_GP_WiFi) {

                        // A switch between pictures and movies rebuilds the Google Photos lists
                        // from the album stage, with a new token if an account is known.
                        if (isImageShowModeChanged) {
                            mAlbumChanged = true;

                            getGPAccount();
                            mImgAlbumList = new ArrayList<>();
                            mImgFileList = new ArrayList<>(OPTION_GP_MAX_FILES);
                            if (OPTION_SLIDESHOW_IMAGE) {
                                mGPMovieIDList = null;
                            } else {
                                mGPMovieIDList = new ArrayList<>(OPTION_GP_MAX_FILES);
                            }
                            mSelectedAlbumIndex = 0;
                            showProgress(true);
                            if (mGPAccountName != null && mGPAccountName.length() > 0) {
                                new GPAuthThread(mGPAccountName, mGPAccountType).start();
                            } else {
                                new SlideShow().new GPRequestThread(1, "").start();
                            }
                        } else if (!isAlbumChanged && !OPTION_SLIDESHOW_IMAGE) {
                            mMV.start();
                        }
                    } else if (OPTION_GP_WiFi && !isConnected) {
                        showMessage(R.string.msg_err_wifi);
                    }


                    // Stops the player of the mode no longer in use. In picture mode with an
                    // unchanged mode the SlideShows are stopped here, and the tick listener starts
                    // them again once the list has entries.
                    if (OPTION_SLIDESHOW_IMAGE) {
                        if (isImageShowModeChanged) {
                            if (mMV != null) {
                                mMV.stopPlayback();
                                mVFader.setVisibility(View.GONE);
                                mMV.setVisibility(View.GONE);
                            }
                        } else {
                            if (mSS1 != null) {
                                mSS1.stop();
                            }
                            if (mSS2 != null) {
                                mSS2.stop();
                            }
                        }

                    } else {
                        if (isImageShowModeChanged) {
                            if (mSS1 != null) {
                                mSS1.stop();
                            }
                            if (mSS2 != null) {
                                mSS2.stop();
                            }
                        }
                    }
                } else {
                    // For local media the movie ID list is not needed, so it is dropped.
                    if (mGPMovieIDList != null) {
                        mGPMovieIDList.clear();
                        mGPMovieIDList = null;
                    }

                    // The pair is rebuilt; bShow is forced on for mSS1 only, so only mSS1 starts
                    // and the pair takes turns from there.
                    if (OPTION_SLIDESHOW_IMAGE) {
                        mZim1 = findViewById(R.id.SSCImageView);
                        mSS1.init("ss1", mZim1, mSS2);
                        mSS1.bShow = true;

                        mZim2 = findViewById(R.id.SSCImageView2);
                        mSS2.init("ss2", mZim2, mSS1);

                        if (OPTION_SLIDESHOW_SLIDING) {
                            if (mSS1.bShow) {
                                mSS1.start();
                            }
                            if (mSS2.bShow) {
                                mSS2.start();
                            }

                        } else {
                            mSS1.init();
                        }

                    } else {
                        // With fading on, the overlay fades in with the fade colour; otherwise it
                        // is hidden and any scheduled fade-out is cancelled.
                        if (OPTION_MOVIESHOW_FADE) {
                            coverScreen(false);
                        } else {
                            mVFader.setVisibility(View.GONE);
                            setMovieFadeOut(0);
                        }

                        try {
                            mMV.init(mDisplaySize, OPTION_MOVIESHOW_MUTE, OPTION_MOVIESHOW_LOOP_DURATION_MIN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (!OPTION_CLOCK_CALENDAR) {
                    displayCalendar();
                }


                if (mWeatherPreSetting != OPTION_WEATHER_INFO) {
                    if (OPTION_WEATHER_INFO) {
                        getWeatherInfo();
                    } else {
                        mWeatherView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icoon_mono_none, null));
                    }
                }

                // The icon size may have changed in settings; the density turns dp into pixels.
                int pixels = (int) (OPTION_WEATHER_ICONSIZE * getResources().getDisplayMetrics().density);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pixels, pixels);
                mWeatherView.setLayoutParams(layoutParams);
            }
            // Runs for every settings result, cancelled ones included.
            displayClock(true);


        }
    }



    /**
     * Order matters: options first, because the media scan depends on the selected albums and on
     * picture or movie mode; then the display size, which the clock scale and date size use; then
     * z-order and date. bNeedRedraw makes the next tick rebuild the clock as well.
     */
    private void drawScreen(boolean bClock) {
        delayedHide(100);
        bNeedRedraw = bClock;

        getOptions();
        if (!OPTION_GP_USING) {
            getImageFileList();
        }
        getDisplaySize();
        displayClock(bClock);
        bringACTop();
        displayDate();
        if (!OPTION_SLIDESHOW_IMAGE) {
            mMV.init(mDisplaySize, OPTION_MOVIESHOW_MUTE, OPTION_MOVIESHOW_LOOP_DURATION_MIN);
        }
    }


    // Writes default values for preferences that are missing; returns false when nothing was written
    private boolean setDefaultOptions() {
        SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prf.edit();
        boolean iWantToEdit = false;
        String exist;

        // Each block tests one key and, when it is missing, writes the keys that belong with it;
        // iWantToEdit records that anything was written.
        exist = prf.getString("lstSelectedAlbum", null);
        if (exist == null) {
            edit.putBoolean("chkHowtoNavigationbar", false);
            edit.putBoolean("chkHowtoSettings", false);
            edit.putBoolean("chkHowtoExitSettings", false);
            edit.putBoolean("chkHowtoDaydream", false);
            edit.putBoolean("chkNosleep", OPTION_NO_SLEEP);
            edit.putString("skbNoCompressionUpperSize", Integer.toString(OPTION_NOCOMP_UPPER_SIZE));
            edit.putBoolean("chkMaxAutoAdjust", OPTION_MAXSIZE_AUTOADJUST);
            edit.putString("lstSelectedAlbum", "");
            edit.putBoolean("chkRandom", OPTION_RANDOM);
            edit.putString("skbDuration", Integer.toString((int) (OPTION_DURATION / 1000)));
            edit.putString("skbBrightness", Integer.toString(OPTION_BRIGHTNESS));

            edit.putString("lstDialType", Integer.toString(OPTION_DIALTYPE));
            edit.putString("lstHandsType", Integer.toString(OPTION_HANDSTYPE));

            edit.putString("skbHandRatio", Float.toString(OPTION_HANDSCALE_RATIO));
            edit.putString("skbHandRatioL", Float.toString(OPTION_HANDSCALE_RATIO_L));

            edit.putString("skbDateSize", Integer.toString(OPTION_DATE_RATIO));
            edit.putString("skbClockColor", OPTION_CLOCK_COLOR);
            edit.putBoolean("chkWeather", OPTION_WEATHER_INFO);
            edit.putString("txtPostalCode", OPTION_POSTAL_CODE);
            edit.putString("txtWorldLocation", OPTION_WORLD_LOCATION);

            iWantToEdit = true;
        }

        exist = prf.getString("txtPostalCode", null);
        if (exist == null) {
            edit.putBoolean("chkHowtoExitSettings", false);
            edit.putBoolean("chkHowtoDaydream", false);
            edit.putString("txtPostalCode", OPTION_POSTAL_CODE);
            edit.putString("txtWorldLocation", OPTION_WORLD_LOCATION);
            iWantToEdit = true;
        }

        exist = prf.getString("skbHandRatioL", null);
        if (exist == null) {
            edit.putString("skbHandRatioL", Float.toString(OPTION_HANDSCALE_RATIO_L));
            iWantToEdit = true;
        }

        exist = prf.getString("timSleepAt", null);
        if (exist == null) {
            edit.putString("timSleepAt", OPTION_SLEEPAT);
            edit.putString("timStartUp", OPTION_STARTUP);
            edit.putString("skbLightsensor", String.valueOf(OPTION_LUMINANCE));
            iWantToEdit = true;
        }

        exist = prf.getString("lstLangWeek", null);
        if (exist == null) {
            edit.putString("txtPingHost", OPTION_PING_HOST);
            // Set Week language....
            OPTION_LANG_WEEK = "auto";   // Default
            // Weekday names follow the device language when it is one of those listed; any other
            // language keeps "auto".
            String lang = Locale.getDefault().getLanguage();
            if (lang.compareTo("en") == 0) {
                OPTION_LANG_WEEK = "en";
            } else if (lang.compareTo("de") == 0) {
                OPTION_LANG_WEEK = "de";
            } else if (lang.compareTo("nl") == 0) {
                OPTION_LANG_WEEK = "nl";
            } else if (lang.compareTo("es") == 0) {
                OPTION_LANG_WEEK = "es";
            } else if (lang.compareTo("fr") == 0) {
                OPTION_LANG_WEEK = "fr";
            } else if (lang.compareTo("it") == 0) {
                OPTION_LANG_WEEK = "it";
            } else if (lang.compareTo("ro") == 0) {
                OPTION_LANG_WEEK = "ro";
            } else if (lang.compareTo("ru") == 0) {
                OPTION_LANG_WEEK = "ru";
            } else if (lang.compareTo("uk") == 0) {
                OPTION_LANG_WEEK = "uk";
            } else if (lang.compareTo("pl") == 0) {
                OPTION_LANG_WEEK = "pl";
            } else if (lang.compareTo("sk") == 0) {
                OPTION_LANG_WEEK = "sk";
            } else if (lang.compareTo("he") == 0) {
                OPTION_LANG_WEEK = "he";
            } else if (lang.compareTo(Locale.JAPANESE.toString()) == 0) {
                OPTION_LANG_WEEK = "ja";
            } else if (lang.compareTo(Locale.CHINESE.toString()) == 0) {
                OPTION_LANG_WEEK = "zh";
            }

            edit.putString("lstLangWeek", OPTION_LANG_WEEK);
            iWantToEdit = true;
        }

        exist = prf.getString("lstShowMode", null);
        if (exist == null) {
            edit.putString("lstShowMode", Integer.toString(!OPTION_SLIDESHOW_IMAGE ? 1 : 0));
            edit.putString("skbMovieLoop", Integer.toString(OPTION_MOVIESHOW_LOOP_DURATION_MIN));
            edit.putBoolean("chkMovieFade", OPTION_MOVIESHOW_FADE);
            edit.putBoolean("chkMovieMute", OPTION_MOVIESHOW_MUTE);
            edit.putString("skbMovieFadeColor", OPTION_MOVIESHOW_FADE_COLOR);
            edit.putBoolean("chkSlideOut", OPTION_SLIDE_OUT);
            iWantToEdit = true;
        }

        exist = prf.getString("lstClockCalendar", null);
        if (exist == null) {
            int listPref = !OPTION_CLOCK_CALENDAR ? 1 : 0;
            edit.putBoolean("chkHowtoChangeACsize", false);
            edit.putBoolean("chkHowtoNavigationbar2", false);
            edit.putBoolean("chkHowtoImageChange", false);
            edit.putBoolean("chkHowtoClockDate", false);
            edit.putBoolean("chkHowtoCalMonth", false);
            edit.putBoolean("chkHowtoCalSchedule", false);
            edit.putBoolean("chkHowtoCalAllday", false);
            edit.putBoolean("chkHowtoWeatherSite", false);
            edit.putBoolean("swSliding", OPTION_SLIDESHOW_SLIDING);
            edit.putString("lstClockCalendar", Integer.toString(listPref));
            edit.putString("lstWeekFirstDay", Integer.toString(OPTION_CALENDAR_FIRSTDAY));
            edit.putString("lstCalendaClock", OPTION_CALENDAR_TYPECLOCK ? "0" : "1");
            edit.putString("intGoogleAgree", Integer.toString(OPTION_CALENDAR_GOOLGE_AGREE));
            edit.putString("lstCalScheduleID", Integer.toString(OPTION_CALENDAR_ID_SCHEDULE));
            edit.putBoolean("chkCalScheduleIDPass", OPTION_CALENDAR_ID_SCHEDULE_PASS);
            edit.putString("lstCalHolidayID", Integer.toString(OPTION_CALENDAR_ID_HOLIDAY));
            edit.putString("skbWeatherIconSize", Integer.toString(OPTION_WEATHER_ICONSIZE));
            iWantToEdit = true;
        }

        // Calendar enlarge for today
        // A value stored as boolean makes getString throw; the key then counts as existing
        exist = "exist";
        try {
            exist = prf.getString("chkEnlargeToday", null);
        } catch (Exception e) {}
        if (exist == null) {
            edit.putBoolean("chkEnlargeToday", OPTION_CALENDAR_TODAY_BIG);
            iWantToEdit = true;
        }

        // Lock screen
        exist = "exist";
        try {
            exist = prf.getString("chkLockScreen", null);
        } catch (Exception e) {}
        if (exist == null) {
            edit.putBoolean("chkLockScreen", OPTION_LOCK_SCREEN);
            iWantToEdit = true;
        }

        // Lock settings
        exist = prf.getString("txtSettingsPassword", null);
        if (exist == null) {
            edit.putBoolean("chkLockSettings", OPTION_LOCK_SETTINGS);
            edit.putString("txtSettingsPassword", "");
            iWantToEdit = true;
        }

        // Second Hand
        exist = "exist";
        try {
            exist = prf.getString("chkSecondHand", null);
        } catch (Exception e) {}
        if (exist == null) {
            edit.putBoolean("chkSecondHand", OPTION_SECOND_HAND);
            iWantToEdit = true;
        }

        // Calendar font
        if (!prf.contains("lstCalendarFonts")) {
            edit.putString("lstCalendarFonts", String.valueOf(OPTION_CALENDAR_FONT));
            iWantToEdit = true;
        }

        // GPhotos
        if (!prf.contains("swGPUsing")) {
            edit.putBoolean("swGPUsing", OPTION_GP_USING);
            // A lone tab is stored as the account name.
            edit.putString("txtGPAccountName", "\t");
            edit.putBoolean("swGPWiFi", OPTION_GP_WiFi);
            edit.putString("txtGPMaxFiles", String.valueOf(OPTION_GP_MAX_FILES));
            iWantToEdit = true;
        }

        // Movies with errors
        if (!prf.contains("lstErrMovies")) {
            edit.putInt("lstErrMovies", 0);

            // Colors for Calendar preference
            edit.putString("skbCalendarColorDef", "255,255,255");
            edit.putString("skbCalendarColorToday", "255,255,255");
            edit.putString("skbCalendarColorSun", "255,0,0");
            edit.putString("skbCalendarColorSat", "0,255,255");
            edit.putString("skbCalendarColorPlan", "0,255,0");
            iWantToEdit = true;
        }

        // Opacity setting
        if (!prf.contains("skbAlpha")) {
            edit.putString("skbAlpha", String.valueOf(OPTION_ALPHA));
            iWantToEdit = true;
        }


        // Multi albums selection: convert the saved string to a set
        if (!prf.contains("mulSelectedAlbum")) {
            // The single album from the older key becomes the only member of the set.
            Set<String> buff = new HashSet<>();
            String orignal = prf.getString("lstSelectedAlbum", "");
            buff.add(orignal);
            edit.putStringSet("mulSelectedAlbum", buff);
            iWantToEdit = true;
        }

        // Font size settings of calendar for items
        if (!prf.contains("skbDayFontSizeRatio")) {
            edit.putString("skbMonthFontSizeRatio", String.valueOf(OPTION_CALENDAR_FONTSIZE_RATIO_MONTH));
            edit.putBoolean("chkMonthFontItalic", OPTION_CALENDAR_MONTH_ITALIC);
            edit.putString("skbTextFontSizeRatio", String.valueOf(OPTION_CALENDAR_FONTSIZE_RATIO_TEXT));
            edit.putString("skbWeekFontSizeRatio", String.valueOf(OPTION_CALENDAR_FONTSIZE_RATIO_WEEK));
            edit.putString("skbDayFontSizeRatio", String.valueOf(OPTION_CALENDAR_FONTSIZE_RATIO));
            edit.putString("skbTodayFontSizeRatio", String.valueOf(OPTION_CALENDAR_FONTSIZE_RATIO_TODAY));
            edit.putString("skbClockFontSizeRatio", String.valueOf(OPTION_CALENDAR_FONTSIZE_RATIO_CLOCK));
            iWantToEdit = true;
        }

        // Zoom settings
        if (!prf.contains("swSlideZoomScroll")) {
            edit.putBoolean("swSlideZoomScroll", true);
            edit.putString("skbZoomMax", String.valueOf(OPTION_ZOOM_MAX));
            edit.putBoolean("swSlideScroll", true);
            iWantToEdit = true;
        }

        // Auto adjust time by NTP
        if (!prf.contains("chkNTPCorrection")) {
            // A missing NTP key is written and the edits are applied; when the key exists and
            // nothing else was written, nothing is applied and false is returned.
            edit.putBoolean("chkNTPCorrection", OPTION_NTP_CORRECTION);
        } else {
            if (!iWantToEdit) {
                return false;
            }
        }

        edit.apply();
        return true;
    }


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
        // A set holding only the empty string is read back by getOptions as "", the all-albums
        // value.
        albums.add("");
        editor.putStringSet("mulSelectedAlbum", albums);
        editor.apply();
    }

    // Reduce the uncompressed maximum size by 500 (not below 1000) and save it
    private void setReduceMaxSize() {
        // 2000 becomes 1500 and then 1000; any value below 1500 goes straight to 1000.
        if (OPTION_NOCOMP_UPPER_SIZE >= 1500) {
            OPTION_NOCOMP_UPPER_SIZE -= 500;
        } else {
            OPTION_NOCOMP_UPPER_SIZE = 1000;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("skbNoCompressionUpperSize", Integer.toString(OPTION_NOCOMP_UPPER_SIZE));
        editor.apply();
    }

    /**
     * Reads every option from the default shared preferences into the fields, and derives from
     * them the parsed times, the sensor registration, the start-up alarm and the weekday names.
     * Most numbers are stored as strings and parsed here.
     */
    private void getOptions() {
        // Get the holding information

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Check if the select information exists. If it does not exist, setting the default value. ( "mulSelectedAlbum" is null only then )
        Set<String> mulAlbum = sp.getStringSet("mulSelectedAlbum", null);
        // A missing album set means defaults were never written; setDefaultOptions writes them,
        // and the fields keep their current values until the next call.
        if (mulAlbum == null) {
            setDefaultOptions();
        } else {
            // Get the selected album array and convert it to a tab separated string
            Iterator<String> itr = mulAlbum.iterator();
            int iSize = mulAlbum.size();
            String strAlbum;
            // The set becomes a tab-joined string: no entries give "", one gives that name, and
            // several are joined with a tab after each and the last tab cut off, as in "A<TAB>B".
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
                    strAlbum = strAlbum.substring(0, strAlbum.length() - 1);
                    break;
            }

            // If the album changed, restart from the first image
            if (OPTION_SELECTED_ALBUM.compareTo(strAlbum) != 0) {
                OPTION_SELECTED_ALBUM = strAlbum;
                mImgIndex = -1;
            }

            // Google Photos is disabled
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
            // "22:30" enables sleep at 22:30; "22x30" keeps the parsed time but disables it.
            mSleepAt = OPTION_SLEEPAT.charAt(2) == ':';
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
                    // e.g. 23:00 with a 120000 ms timeout becomes 22:58. getScreenOffTimeout gives
                    // at most one hour, so one borrow from the hour is enough.
                    mSleepAtMin -= iScreenOffTime / 60000;
                    if (mSleepAtMin < 0) {
                        mSleepAtMin += 60;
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
            // The listener follows the stored threshold: 0 unregisters it, and a positive value
            // registers it if that is not yet done.
            if ((OPTION_LUMINANCE == 0) && (mSensorManager != null)) {
                mSensorManager.unregisterListener(this);
                mSensorManager = null;
            } else if (OPTION_LUMINANCE > 0) {
                setSensorManager();
            }
            OPTION_PING_HOST = sp.getString("txtPingHost", "");

            // Set the Startup alarm here
            if (mStartUp) {
                // The start-up alarm is re-armed on every option read; on API 23 and later, where
                // it fires only once, this also schedules the next day's alarm.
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

    // Get the display size; before API 17 the real size is not available, so a margin is added
    private void getDisplaySize() {
        Point size = new Point();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = getWindowManager().getDefaultDisplay();
            display.getSize(size);
            size.y += CONST_CORRECT_HEIGHT;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            display.getRealSize(size);
        }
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
        // With two or more items, random mode draws again until the index differs from the
        // previous one, so no item repeats twice in a row. Sequential mode wraps: with 5 items,
        // index 4 becomes 0, and an index left past the end by a shorter list also becomes 0. Zero
        // or one item gives 0, which getImgFileList turns into "" for an empty list.
        int iLimit = mImgFileList.size();
        if (iLimit > 1) {
            if (OPTION_RANDOM) {
                final int temp = mImgIndex;
                while (temp == mImgIndex) {
                    mImgIndex = mRand.nextInt(iLimit);
                }
            } else {
                if (mImgIndex < iLimit) {
                    if (++mImgIndex == iLimit) {
                        mImgIndex = 0;
                    }
                } else {
                    mImgIndex = 0;
                }
            }
        } else {
            mImgIndex = 0;
        }
        // Reset the minimum number of MEDIA_INFO transitions
        mShortMovieCounterMax = -1;
    }


	/**
	 * With onStart true, rebuilds the clock (dial and hand images, tint, scale, visibility,
	 * opacity) and sets the second and minute hands; in calendar mode it hides every clock part
	 * instead. Every call in clock mode sets the hour hand: at 10:15 handHour is 50 minute units,
	 * animated from 50 + 14/12 to 50 + 15/12, that is 307 to 307.5 degrees.
	 */
	private void displayClock( boolean onStart )
	{
		Time now = mClock.GetCurrentTime();
		float second = now.second;
		float minute = now.minute;

		// Hands move from one second before to the current time
		float preSec     = second - 1f;
		float preMin     = preSec / 60f + minute;
		float handMinute = second / 60f + minute;

		if (OPTION_CLOCK_CALENDAR) {
			mACHandMinute.getHeight();

			if (onStart) {
				{
					mCalendar.setVisibility(View.GONE);
				}

				Resources res = getResources();

				switch (OPTION_DIALTYPE) {
					case 0:  setImageSafelyFromDrwable(res, mACDial, R.drawable.dial0);  break;
					case 1:  setImageSafelyFromDrwable(res, mACDial, R.drawable.dial1);  break;
					case 2:  setImageSafelyFromDrwable(res, mACDial, R.drawable.dial2);  break;
					case 4:  setImageSafelyFromDrwable(res, mACDial, R.drawable.dial4);  break;
					case 5:  setImageSafelyFromDrwable(res, mACDial, R.drawable.dial5);  break;
					case 6:  setImageSafelyFromDrwable(res, mACDial, R.drawable.dial6);  break;
					case 7: setImageSafelyFromDrwable(res, mACDial, R.drawable.dial7);  break;
					case 8: setImageSafelyFromDrwable(res, mACDial, R.drawable.dial8);  break;
					case 3:
					default: setImageSafelyFromDrwable(res, mACDial, R.drawable.dial3);  break;
				}

				// Change hands
				mACHandHour  .setImageDrawable( null );
				mACHandMinute.setImageDrawable( null );
				mACHandSecond.setImageDrawable( null );
				if (OPTION_HANDSTYPE == 1) {
					mACHandHour  .setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.handhour1, null) );
					mACHandMinute.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.handminute1, null) );
					mACHandSecond.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.handsecond1, null) );
				} else if (OPTION_HANDSTYPE == 2) {
					mACHandHour  .setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.handhour2, null) );
					mACHandMinute.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.handminute2, null) );
					mACHandSecond.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.handsecond2, null) );
				} else if (OPTION_HANDSTYPE == 3) {
					mACHandHour  .setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.handhour3, null) );
					mACHandMinute.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.handminute3, null) );
					mACHandSecond.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.handsecond3, null) );
				} else if (OPTION_HANDSTYPE == 4) {
					mACHandHour  .setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.handhour4, null) );
					mACHandMinute.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.handminute4, null) );
					mACHandSecond.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.handsecond2, null) );
				}

				// The "r,g,b" option must hold three integers. Applied as a multiply filter, it
				// gives the white drawables exactly the chosen colour.
				final int[] CLOCK_COLOR = new int[3];
				final String[] strColor = OPTION_CLOCK_COLOR.split(",");
				for (int i = 0; i < 3; i++) {
					CLOCK_COLOR[i] = Integer.parseInt(strColor[i]);
				}

				// Tint hands, dial and date with the clock color
				mACHandHour.setColorFilter(new LightingColorFilter(Color.rgb(CLOCK_COLOR[0], CLOCK_COLOR[1], CLOCK_COLOR[2]), 0));
				mACHandMinute.setColorFilter(new LightingColorFilter(Color.rgb(CLOCK_COLOR[0], CLOCK_COLOR[1], CLOCK_COLOR[2]), 0));
				mACHandSecond.setColorFilter(new LightingColorFilter(Color.rgb(CLOCK_COLOR[0], CLOCK_COLOR[1], CLOCK_COLOR[2]), 0));
				mACDial.setColorFilter(new LightingColorFilter(Color.rgb(CLOCK_COLOR[0], CLOCK_COLOR[1], CLOCK_COLOR[2]), 0));
				mDate.setTextColor(Color.rgb(CLOCK_COLOR[0], CLOCK_COLOR[1], CLOCK_COLOR[2]));

				// Portrait screens use OPTION_HANDSCALE_RATIO, landscape ones
				// OPTION_HANDSCALE_RATIO_L.
				if (mDisplaySize.x < mDisplaySize.y) {
					// Second hand
					mACHandSecond.setScaleY(1 * OPTION_HANDSCALE_RATIO);
					mACHandSecond.setScaleX(1 * OPTION_HANDSCALE_RATIO);
					// Minute hand
					mACHandMinute.setScaleY(1 * OPTION_HANDSCALE_RATIO);
					mACHandMinute.setScaleX(1 * OPTION_HANDSCALE_RATIO);
					// Hour hand
					mACHandHour.setScaleY(1 * OPTION_HANDSCALE_RATIO);
					mACHandHour.setScaleX(1 * OPTION_HANDSCALE_RATIO);
				} else {
					// Second hand
					mACHandSecond.setScaleY(1 * OPTION_HANDSCALE_RATIO_L);
					mACHandSecond.setScaleX(1 * OPTION_HANDSCALE_RATIO_L);
					// Minute hand
					mACHandMinute.setScaleY(1 * OPTION_HANDSCALE_RATIO_L);
					mACHandMinute.setScaleX(1 * OPTION_HANDSCALE_RATIO_L);
					// Hour hand
					mACHandHour.setScaleY(1 * OPTION_HANDSCALE_RATIO_L);
					mACHandHour.setScaleX(1 * OPTION_HANDSCALE_RATIO_L);
				}

				mACDial.setVisibility(View.VISIBLE);
				mACHandHour.setVisibility(View.VISIBLE);
				mACHandMinute.setVisibility(View.VISIBLE);
				// Without a second hand, the view is made transparent and removed from the layout.
				if ( OPTION_SECOND_HAND ) {
					mACHandSecond.setVisibility(View.VISIBLE);
					mACHandSecond.setAlpha(OPTION_ALPHA);
				    mACHandSecond.startAnimation(getRotation(preSec, second));
				} else {
					mACHandSecond.setAlpha(0f);
					mACHandSecond.setVisibility(View.INVISIBLE);
					mACHandSecond.setVisibility(View.GONE);
				}
				mDate.setVisibility(View.VISIBLE);

				// Apply transparency
				mACHandHour.setAlpha(OPTION_ALPHA);
				mACHandMinute.setAlpha(OPTION_ALPHA);
				mACDial.setAlpha(OPTION_ALPHA);
				mDate.setAlpha(OPTION_ALPHA);
				mWeatherView.setAlpha(OPTION_ALPHA);

			    mACHandMinute.startAnimation(getRotation(preMin, handMinute));
			}

			float handHour = now.hour * 5f;
			  mACHandHour.startAnimation(getRotation((minute - 1f) / 12f + handHour, handHour + minute / 12f));
		} else {
			if ( onStart ) {
				mCalendar.setVisibility(View.VISIBLE);

				mACDial.setAlpha(0f);
				mACHandHour.setAlpha(0f);
				mACHandMinute.setAlpha(0f);
				mACHandSecond.setAlpha(0f);
				mDate.setAlpha(0f);

				mACDial.setVisibility(View.GONE);
				mACHandHour.setVisibility(View.GONE);
				mACHandMinute.setVisibility(View.GONE);
				mACHandSecond.setVisibility(View.GONE);
				mDate.setVisibility(View.GONE);

				final int[] CLOCK_COLOR = new int[3];
				final String[] strColor = OPTION_CLOCK_COLOR.split(",");
				for (int i = 0; i < 3; i++) {
					CLOCK_COLOR[i] = Integer.parseInt(strColor[i]);
				}
			}
		}
	}

	/**
	 * Decodes a dial drawable into mACDialBitmap after recycling the previous one, and clears the
	 * view first so it never draws a recycled bitmap; running out of memory shows a toast instead
	 * of crashing.
	 */
	private void setImageSafelyFromDrwable( Resources res, ImageView imageView, int id )
	{
		try {
			if (mACDialBitmap != null) {
				mACDialBitmap.recycle();
			}
			mACDialBitmap = BitmapFactory.decodeResource(res, id);

			imageView.setImageDrawable(null);
			imageView.setImageBitmap(null);
			imageView.setImageBitmap(mACDialBitmap);

		} catch (Exception | OutOfMemoryError e) {
			showMessage(R.string.msg_err_outofmemory);
		}
	}

	/**
	 * Builds a 100 ms linear rotation about the view centre between two positions in minute units;
	 * 6 degrees per unit maps 60 units to a full turn. setFillAfter keeps the end angle until the
	 * next animation replaces it.
	 */
	private RotateAnimation getRotation (float hand1, float hand2)
	{
		RotateAnimation rot = new RotateAnimation(
									  hand1 * 6
									, hand2 * 6
									, Animation.RELATIVE_TO_SELF
									, 0.5f
									, Animation.RELATIVE_TO_SELF
									, 0.5f);
		rot.setInterpolator(new LinearInterpolator());
		rot.setDuration(mHandSecondMove);	// 100 ms
		rot.setFillAfter(true);

		return rot;
	}

	/**
	 * Sets the date label, sized as display height over OPTION_DATE_RATIO: 1920 px over 10 gives
	 * 192 px text. The text is the two-digit day, a slash and the weekday name, as in "05/Sun"; in
	 * calendar mode the calendar is rebuilt too.
	 */
	private void displayDate()
	{
		if ( OPTION_DATE_RATIO < 5 ) {
			OPTION_DATE_RATIO = 5;
		}
		mDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (mDisplaySize.y / OPTION_DATE_RATIO));
		mDate.setTypeface(Typeface.DEFAULT);

		final Calendar calendar = Calendar.getInstance();
		final String dateStr = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "/" + mWeekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1];

		mDate.setText( dateStr );

		if ( ! OPTION_CLOCK_CALENDAR ) {
			displayCalendar();
		}
	}

	/**
	 * Rebuilds the calendar for the current month with all calendar options; the weather icon's
	 * pixel size is passed so the calendar can make room for it, and 0 when weather is off. The
	 * weather icon is then raised above the calendar.
	 */
	private void displayCalendar()
	{
		mCalendar.initThisMonth(this, mDisplaySize,
				OPTION_WEATHER_INFO ?
						(int) (OPTION_WEATHER_ICONSIZE * getResources().getDisplayMetrics().density) : 0,
				mWeekDays,
				OPTION_CALENDAR_FONTSIZE_RATIO_MONTH,
				OPTION_CALENDAR_MONTH_ITALIC,
				OPTION_CALENDAR_FONTSIZE_RATIO_TEXT,
				OPTION_CALENDAR_FONTSIZE_RATIO_WEEK,
				OPTION_CALENDAR_FONTSIZE_RATIO,
				OPTION_CALENDAR_FONTSIZE_RATIO_TODAY,
				OPTION_CALENDAR_FONTSIZE_RATIO_CLOCK,
				OPTION_CALENDAR_TODAY_BIG,
				OPTION_CALENDAR_FIRSTDAY,
				OPTION_CALENDAR_ID_SCHEDULE_PASS,
				OPTION_CALENDAR_ID_SCHEDULE,
				OPTION_CALENDAR_ID_HOLIDAY,
				OPTION_CALENDAR_TYPECLOCK,
				OPTION_CALENDAR_FONT,
				OPTION_ALPHA,
				OPTION_CALENDAR_SHOW_YEAR);
		mCalendar.bringToFront();
		mWeatherView.bringToFront();
	}

	/**
	 * Fills mWeekDays for the chosen language: the first entry of option_langweek_value takes the
	 * default locale's short names, and the entry at any later position n takes row n-1 of
	 * def_lang_week, split on commas.
	 */
	private void setWorldWeekDef()
	{
		final String[] worldlist	= getResources().getStringArray(R.array.option_langweek_value);
		final int idx				= Arrays.asList(worldlist).indexOf( OPTION_LANG_WEEK );

		if (idx == 0) {
			try {
				final Calendar calendar = Calendar.getInstance();
				// That date is a Sunday, so the seven days added one by one start at index 0 with
				// Sunday, matching DAY_OF_WEEK minus 1.
				calendar.set(2017, 3, 2); // # 2nd, April, 2017
				final SimpleDateFormat dataFormat = new SimpleDateFormat("E");
				for(int i = 0; i < 7; i++) {
					mWeekDays[i] = dataFormat.format(calendar.getTime());
					calendar.add(Calendar.DAY_OF_WEEK, 1);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			System.arraycopy(getResources().getStringArray(R.array.def_lang_week)[idx - 1].split(","), 0,
							 mWeekDays, 0, 7);
		}
	}

	/**
	 * Restacks the views. Each bringToFront puts a view above all its siblings, so the last call
	 * ends on top: the hands lie over the dial and date, all of them over the weather icon, which
	 * lies above the movie overlay.
	 */
	private void bringACTop()
	{
		if ( ! OPTION_SLIDESHOW_IMAGE ) {
			mVFader.bringToFront();
		}
		mWeatherView.bringToFront();
		if (OPTION_CLOCK_CALENDAR) {
			mACDial.bringToFront();
			mDate.bringToFront();

			mACHandHour.bringToFront();
			mACHandMinute.bringToFront();
			mACHandSecond.bringToFront();
		} else {
			{
				mCalendar.bringToFront();
			}
		}
	}

	/**
	 * Schedules or cancels the start-up broadcast. A sec above 0 sets it that many seconds ahead;
	 * otherwise it uses the next occurrence of the start-up time, so at 08:00 with start-up at
	 * 07:00 it is tomorrow at 07:00. Before API 23 it repeats daily and inexactly; later it fires
	 * once, even in idle mode. isDis toasts the time. Cancelling needs the manager and intent made
	 * by an earlier enabling call in this instance.
	 */
	private void setAlarm( boolean enable, int sec, boolean isDis )
	{

		if ( enable ) {
			if ( mAlarmManager == null ) {
				Intent intent = new Intent(this, SCAlarmReceiver.class);
				mPpendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			}
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			if ( sec > 0 ) {
				calendar.add(Calendar.SECOND, sec);
			} else {
				calendar.set(Calendar.HOUR_OF_DAY, mStartUpHour);
				calendar.set(Calendar.MINUTE, mStartUpMin);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				if ( calendar.getTimeInMillis() < System.currentTimeMillis() ) {
					calendar.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
			final long base = calendar.getTimeInMillis();
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
				mAlarmManager.setInexactRepeating( AlarmManager.RTC_WAKEUP, base, AlarmManager.INTERVAL_DAY, mPpendingIntent);
			} else {
				mAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, base, mPpendingIntent);
			}
			if ( isDis ) {
				Toast.makeText(this, String.format("%s %02d:%02d", getString(R.string.msg_info_startup_set), mStartUpHour, mStartUpMin), Toast.LENGTH_LONG).show();
			}
		} else {
			if ( null != mAlarmManager && null != mPpendingIntent ) {
				mAlarmManager.cancel(mPpendingIntent);
			}
		}
	}

	/**
	 * Returns the folder holding a file whose last segment has a 3- or 4-character extension, and
	 * "" otherwise. For "/storage/emulated/0/DCIM/Camera/IMG_1.jpg" it is "Camera"; for "/a.jpg"
	 * the folder index is 0 and "" is returned.
	 */
	private String getAlbumName(String album)
	{
		final String[] tmp = album.split("/");
		int fileIdx = tmp.length - 1;
		int alblen  = tmp[fileIdx].length();
		if ( alblen >= 5 && ( tmp[fileIdx].lastIndexOf(".") == alblen - 4 || tmp[fileIdx].lastIndexOf(".") == alblen - 5 ) ) {
			fileIdx--;	// folder just above the file
			if ( fileIdx > 0 ) {
				return tmp[fileIdx];
			}
		}
		return "";
	}


	/**
	 * Reads the account stored as name<TAB>type and splits it into mGPAccountName and
	 * mGPAccountType. Null comes back for a missing value or for one whose first tab is absent or
	 * at position 0, such as a lone tab.
	 */
	private String getGPAccount()
	{
		String GPAccountInfo = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("txtGPAccount", null);
		if ( GPAccountInfo == null || GPAccountInfo.length() == 0 ||
				GPAccountInfo.indexOf( 0x09 ) <= 0 ) return null;

		// Stored as "name<TAB>type"
		mGPAccountName = GPAccountInfo.substring( 0, GPAccountInfo.indexOf( 0x09 ) );
		mGPAccountType = GPAccountInfo.substring( GPAccountInfo.indexOf( 0x09 ) + 1 );

		return GPAccountInfo;
	}

	/**
	 * Each entry of mGPMovieIDList is "id<TAB>file name", and the ID keys the error preferences.
	 * Removing the same index from both lists keeps them aligned, and mImgIndex then refers to the
	 * item after the removed one. Without a movie ID list, as for local movies, nothing is stored.
	 */
	private void saveErrMovieID()
	{
		// Remember the movie that failed to play
					SharedPreferences errMovies = getSharedPreferences(CONST_PREF_ERRMOVIES, Context.MODE_PRIVATE);
					SharedPreferences.Editor errMoviesEditor = errMovies.edit();

					if (null != mGPMovieIDList && mImgIndex >= 0 && mGPMovieIDList.size() > mImgIndex) {
						String errL = mGPMovieIDList.get(mImgIndex);
						final String errID = errL.substring(0, errL.indexOf(0x09));
						final String errFN = errL.substring(errL.indexOf(0x09) + 1);
						errMoviesEditor.putString(errID, errFN);
						errMoviesEditor.apply();

						showMessage(getString(R.string.msg_err_gp_play) + "\n" + errFN);

						// Drop it from the play lists
						if (mImgFileList != null) {
							mImgFileList.remove(mImgIndex);
						}
						mGPMovieIDList.remove(mImgIndex);

						if (null == mImgFileList || mImgFileList.size() == 0) {
							showMessage(R.string.msg_err_noimagesfound);
						}
					}
	}

	private boolean isErrMovie( SharedPreferences GPErrMovies, String GPMovieId )
	{
		if ( null == GPErrMovies ) return false;
		return GPErrMovies.contains(GPMovieId);
	}

	/**
	 * Finds the ID of the album at mSelectedAlbumIndex in the selection. mImgAlbumList entries are
	 * "title<TAB>id", and the first entry starting with the album name supplies the text after its
	 * tab. Returns "" when either list is empty or nothing matches.
	 */
	private String getGPAlbumID()
	{
		String GPAlbumId = "";
		if ( null == mImgAlbumList || mImgAlbumList.size() == 0 ) return GPAlbumId;
		if ( null == OPTION_SELECTED_ALBUM || OPTION_SELECTED_ALBUM.length() == 0 ) return GPAlbumId;

		final String[] albums = OPTION_SELECTED_ALBUM.split("\t");
		for ( String s : mImgAlbumList ){
			if ( s.startsWith(albums[mSelectedAlbumIndex]) ) {
				final String gpAID = s.substring( s.indexOf(0x09) + 1 );
				if ( null != gpAID ) {
					GPAlbumId = gpAID;
				}
				break;
			}
		}

		return GPAlbumId;
	}


	/**
	 * Rescans the media store for pictures or videos, by show mode, and rebuilds mImgFileList,
	 * mImgAlbumList and mImgAlbumPathList. Albums named in the selection are first checked against
	 * the previous scan and dropped when unknown or gone. When the selection yields no files it
	 * falls back to all albums and scans once more; that second scan has an empty selection, so it
	 * does not recurse again. A SecurityException returns false without a message, and any other
	 * exception shows the out-of-memory message.
	 */
	private boolean getImageFileList() {
		try{
			ContentResolver cr = getContentResolver();
			Uri uriMedia; String[] projection;
			Cursor c;

			if(OPTION_SLIDESHOW_IMAGE) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					uriMedia = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
				} else {
					uriMedia = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				projection = new String[]{MediaStore.Images.Media._ID ,MediaStore.Images.Media.DATA};
				try{ c = cr.query( uriMedia , projection ,null,null,null);}catch(SecurityException e){return false;}
			}else{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					uriMedia = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
				} else {
					uriMedia = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				projection = new String[]{MediaStore.Video.Media._ID ,MediaStore.Video.Media.DATA};
				try{ c = cr.query( uriMedia , projection ,null,null,null);}catch(SecurityException e){return false;}
			}

			// verify selected albums
			if(mImgAlbumList != null && mImgAlbumList.size()>0){
				// These lists still come from the previous scan; on the first scan they are null,
				// and only a null selection is handled.
				if(OPTION_SELECTED_ALBUM == null) setSelectedAlbumAll();
				else if(OPTION_SELECTED_ALBUM.length()>0) {
					StringBuilder sb = new StringBuilder();
					final String[] album_order = OPTION_SELECTED_ALBUM.split("\t");
					for(int i=0;i<album_order.length;i++){
						final int iAL = mImgAlbumList.indexOf(album_order[i]);
						if(iAL==-1){
							showMessage(getString(R.string.msg_err_albumnotfound) + album_order[i]);
							continue;
						}
						if(!new File(mImgAlbumPathList.get(iAL)).exists()){
							showMessage(getString(R.string.msg_err_albumnotfound) + album_order[i]);
						}else {
							sb.append(album_order[i]);
							sb.append("\t");
						}
					}
					if(sb.length()>0){
						OPTION_SELECTED_ALBUM = sb.substring(0, sb.length()-1);
					}else {
						setSelectedAlbumAll();
					}
				}
			}else {
				if(OPTION_SELECTED_ALBUM == null) {
					showMessage(R.string.msg_err_albuminfolost);
					setSelectedAlbumAll();
				}
			}

			mImgFileList = new ArrayList<>();
			mImgAlbumList = new ArrayList<>();
			mImgAlbumPathList = new ArrayList<>();

			// An empty or failed query leaves all three lists empty.
			if (c == null || c.getCount() == 0) {
				if (c != null) c.close();
				if(!mPermissionDenied) showMessage(R.string.msg_err_noimagesfound);
				return false;
			}

			final int count = c.getCount();
			final String[] album_order = OPTION_SELECTED_ALBUM.split("\t");
			String img_path, album_name;

			c.moveToFirst();
			for (int i = 0; i < count; i++) {
				// Column 1 is the DATA column, the file path, as set in the projection.
				img_path = c.getString(1);

				// add image file list (empty means ALLalbums)
				if(OPTION_SELECTED_ALBUM.length()==0) {
					mImgFileList.add(img_path);
				}else{
					for (String album : album_order) {
						if (album.compareTo(getAlbumName(img_path)) == 0) {
							mImgFileList.add(img_path);
						}
					}
				}

				// make album list
				album_name = getAlbumName(img_path);
				// Each album is recorded once, with the first path seen for it.
				if(album_name!=null && album_name.length()>0){
					if(!mImgAlbumList.contains(album_name)) {
						mImgAlbumList.add(album_name);
						mImgAlbumPathList.add(img_path);
					}
				}
				c.moveToNext();
			}
			c.close();
			if(mImgFileList == null || mImgFileList.size()==0) {
				if(OPTION_SELECTED_ALBUM.length()>0) {
					showMessage(getString(R.string.msg_err_albumnotfound) + OPTION_SELECTED_ALBUM);
					setSelectedAlbumAll();
					return getImageFileList();
				}else {
					if(!mPermissionDenied) showMessage(R.string.msg_err_noimagesfound);
					return false;
				}
			}
			return true;
		}catch(Exception ex){
			showMessage(R.string.msg_err_outofmemory);
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Returns the system screen-off timeout in milliseconds, or -1 when it cannot be read or lies
	 * outside 0 to one hour.
	 */
	private int getScreenOffTimeout()
	{
		final int ret = -1;
		try{
			final int def_time = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
			if (def_time < 0 || def_time > 3600*1000) return ret;
			return def_time;
		}catch(Exception ex){ex.printStackTrace(); return ret;}
	}
	/**
	 * Formats the timeout for messages: 30000 ms gives 30 with the seconds unit, 120000 ms gives 2
	 * with the minutes unit.
	 */
	private String getScreenOffTimeoutMessage()
	{
		try{
			int sec = getScreenOffTimeout()/1000;
			if( sec==-1 ) return "";
			return (sec < 60 ) ? Integer.toString(sec) + getString(R.string.def_unit_seconds) : Integer.toString(sec/60) + getString(R.string.def_unit_minutes);
		} catch(Exception ex){ex.printStackTrace(); return "";}
	}
	/**
	 * Registers this activity for the first light sensor at the normal rate. Returns true when it
	 * is already registered or has just been registered, and false with a null manager when the
	 * device has no light sensor.
	 */
	private boolean setSensorManager(){
		if( mSensorManager != null ) return true;
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		List<Sensor> sensor_list = mSensorManager.getSensorList(Sensor.TYPE_LIGHT);
		if( sensor_list.size()>0 ) {
			Sensor sensor_light = sensor_list.get(0);
			mSensorManager.registerListener(this, sensor_light, SensorManager.SENSOR_DELAY_NORMAL);
			return true;
		}else{
			mSensorManager = null; return false;
		}
	}
	/**
	 * Light readings drive sleep and wake. With a threshold of 10, a reading of 5 while awake
	 * calls gotoSleep. A reading of 50 while the wake lock is held cancels the sleep if the
	 * display is still active; if it is inactive, the display wakes, after a successful ping when
	 * a host is set. In a daydream started dark, readings above the threshold resume the display
	 * and lower ones keep it covered.
	 */
	@Override
	public void onSensorChanged(SensorEvent e) {
	//---------------------------------------------- luminous intensity is changed.
		if(e.sensor.getType() == Sensor.TYPE_LIGHT){
			final int now = (int) e.values[0];
			// daydreaming
			if( mIsDaydreaming && !isActive ) {
				if( now > OPTION_LUMINANCE ) {
					resumeByIlluminance(-1);
					coverScreen(false);
					resume();
				} else {
					coverScreen(true);
				}
			}
			if (isActive && mWakeLock == null && now <= OPTION_LUMINANCE) {
				gotoSleep(now);
			}else if( mWakeLock != null && !mIsNowPinging && now > OPTION_LUMINANCE) {
				if( isActive ) {
				 	resumeByIlluminance(-1);
					showMessage(getString(R.string.msg_info_sleepcanceled) + "\n" +
							 	getString(R.string.msg_info_illuminance) + " " + Integer.toString(now));
				} else {
					mIsNowPinging = false;
					if (OPTION_PING_HOST.length() == 0 ) {
						resumeByIlluminance(now);
					}else {
						mPingRequest = new AsyncPingRequest(now);
						mPingRequest.execute(1);
					}
				}
			}
			mPreLuminance = now;
		}
	}
	/**
	 * Clears keep-screen-on so that the system timeout turns the display off, and takes a partial
	 * wake lock so the CPU and the sensor keep running; the held lock marks the sleeping state.
	 * The message gives the timeout and, for a light-triggered sleep, the reading. With no
	 * readable timeout nothing goes to sleep, and a toast says so.
	 */
	private void gotoSleep(final int now)/*region wake lock*/
	{
		setKeepScreenON(false);
		if( getScreenOffTimeout() > 0 ) {
			final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CONST_TAG_WAKELOCK);
			mWakeLock.acquire();
			String msg;
			if (mIsInJapan){
				msg = getScreenOffTimeoutMessage() + getString(R.string.msg_info_gotosleep);
			}else {
				msg = getString(R.string.msg_info_gotosleep) + " " + getScreenOffTimeoutMessage();
			}
			if (now != CONST_SLEEP_IF_NO_RESPONSE){
				msg += "\n" + getString(R.string.msg_info_illuminance) + " " + Integer.toString(now);
			}
			showMessage(msg);
		}else{
			showMessage(R.string.opt_nosleep_disabled);
		}
	}
	/*endregion*/
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	/**
	 * true raises the overlay above every view, tinted black, covering the screen; false tints it
	 * with the movie fade colour and runs the fade-in animation.
	 */
	protected void coverScreen(boolean sw){
		if( sw ){
			mVFader.bringToFront();
			mVFader.setVisibility(View.VISIBLE);
			mVFader.setColorFilter(new LightingColorFilter(Color.rgb(0, 0, 0), 0));
		} else {
			mVFader.setVisibility(View.VISIBLE);
			int[] color = new int[3];
			String[] tmp = OPTION_MOVIESHOW_FADE_COLOR.split(",");
			color[0] = Integer.parseInt(tmp[0]);
			color[1] = Integer.parseInt(tmp[1]);
			color[2] = Integer.parseInt(tmp[2]);
			mVFader.setColorFilter(new LightingColorFilter(Color.rgb(color[0], color[1], color[2]), 0));
			mVFader.startAnimation(mAnimationFadeIn);
		}
	}
	/**
	 * Restores keep-screen-on and releases the wake lock. A reading of 0 or more also restarts the
	 * activity with its intent and shows the reading; -1 only undoes the sleeping state.
	 */
	private void resumeByIlluminance(final int now)/*region wake lock*/ {
		setKeepScreenON(true);
		if( mWakeLock != null ) {
			mWakeLock.release();
			mWakeLock = null;
		}
		if(now>=0) {
			startActivity(getIntent());
			showMessage(getString(R.string.msg_info_illuminance) + " " + Integer.toString(now));
		}
	}
	/*endregion*/
	private void setMovieFadeOut(final long delay)/*region movie player*/{
		// A delay of 0 or less only cancels a pending fade-out.
		mFadeOutHandler.removeCallbacks(mFadeOutRunnable);
		if(delay>0) mFadeOutHandler.postDelayed(mFadeOutRunnable, delay);
	}
	/**
	 * A non-empty url loads that file; an empty one resumes the current movie if it is not
	 * playing. With fading on, the overlay is raised; for Google Photos only its colour is set,
	 * while local movies also run the fade-in.
	 */
	private void playMovie(final String url){
		if (url != null && url.length() > 0) {
			mMV.setFile(url, OPTION_MOVIESHOW_LOOP_DURATION_MIN, OPTION_GP_USING);
		}else{
			if(!mMV.isPlaying()) mMV.start();
		}
		if( OPTION_MOVIESHOW_FADE ) {
			bringACTop();
			if (OPTION_GP_USING){
				int[] color = new int[3];
				String[] tmp = OPTION_MOVIESHOW_FADE_COLOR.split(",");
				color[0] = Integer.parseInt(tmp[0]);
				color[1] = Integer.parseInt(tmp[1]);
				color[2] = Integer.parseInt(tmp[2]);
				mVFader.setColorFilter(new LightingColorFilter(Color.rgb(color[0], color[1], color[2]), 0));
			}else {
				mVFader.startAnimation(mAnimationFadeIn);
			}
		}else {
			setMovieFadeOut(0);
		}
		delayedHide(AUTO_HIDE_DELAY_MILLIS);
	}
	/**
	 * Stops playback and, when restart is true, plays the next item.
	 */
	private void stopMovie(boolean restart){
		mMV.stopPlayback();
		if(restart){
			setImgIndexNext();
			playMovie(getImgFileList(mImgIndex));
		}
	}
	/*endregion*/
	private boolean isWifiConnected(){
		// Reports whether the WiFi radio is switched on (WIFI_STATE_ENABLED), which is what the
		// WiFi-only options test; any failure counts as off.
		try {
			if(mWifiManager == null) mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
		}catch(Exception e){
			e.printStackTrace();
			showMessage(R.string.msg_err_wifi_ex);
			return false;
		}
	}
	/**
	 * Shows the finished worker's result and discards the worker. In Japan, rain levels 0, 1 and 2
	 * pick the no-rain, weak and strong icons, and -1 the warning icon; elsewhere the downloaded
	 * icon is shown, or the warning icon with the countdown set to 5 minutes. Returns false on
	 * failure, so the caller retries.
	 */
	private boolean displayWeatherInfo(){
		boolean ret; int RainLevel;
		if(mIsInJapan) {
			RainLevel = mWeatherThread.getInfo();
			switch (RainLevel) {
				case 0:
					mWeatherView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icoon_mono_norain2,null));
					ret = true;
					break;
				case 1:
					mWeatherView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icoon_mono_weak,null));
					ret = true;
					break;
				case 2:
					mWeatherView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icoon_mono_strong,null));
					ret = true;
					break;
				default:
					mWeatherView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.icoon_mono_exclamation,null));
					ret = false;
					break;
			}
		}else{
			Bitmap map = mWeatherThread.getInfoIcon();
			if(map==null){
					mWeatherView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.icoon_mono_exclamation,null));
					ret = false;
					mWeatherTimerOWM = 5;
			}else {
				mWeatherView.setImageBitmap(map);
				ret = true;
			}
		}
		mWeatherThread.setQuit();
		mWeatherThread = null;
		return ret;
	}
	/**
	 * Needs both the Japanese language and the country Japan; Japanese with another country gives
	 * false.
	 */
	public static boolean IsInJapan(){
		Locale locale = Locale.getDefault();
		return locale.equals(Locale.JAPAN);
	}
	/**
	 * Starts a fresh weather fetch: resets the countdown to 90 minutes, shows the question icon
	 * while loading, and replaces any running worker.
	 */
	private void getWeatherInfo(){
		mWeatherTimerOWM = 90;
		mWeatherView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icoon_mono_question,null));
		if(mWeatherThread!=null){
			mWeatherThread.setQuit();
			mWeatherThread = null;
		}
		mWeatherThread = new WeatherThread();
		mWeatherThread.start();
	}
	/**
	 * Pings OPTION_PING_HOST five times before acting on a light reading or on the minute check.
	 * The stored illuminance is the reading that asked for the ping, or -100 for the minute check.
	 */
	public class AsyncPingRequest extends AsyncTask<Integer, Void, String> {
		Runtime runtime = Runtime.getRuntime();
		Process proc = null;
		int illuminance;
		public AsyncPingRequest(int now){
			illuminance = now;
		}
		/**
		 * Runs on the main thread: marks the ping as in flight and starts the process; a failed
		 * start leaves proc null, and the result step then does nothing.
		 */
		protected void onPreExecute() {
			try {
				MainActivity.this.mIsNowPinging = true;
				proc = runtime.exec("ping -c 5 " + OPTION_PING_HOST);
			}catch(Exception e) {e.printStackTrace(); }
		}
		/**
		 * Waits off the main thread for the ping process to end.
		 */
		@Override protected String doInBackground(Integer... integers) {
			try {
				if( proc!=null ) proc.waitFor();
			}catch(Exception e){ e.printStackTrace();}
			return "";
		}
		/**
		 * Exit code 0 (the host replied) wakes the display and resumes it. A failed minute check
		 * puts the clock to sleep and keeps mIsNowPinging set, so the light handler does not wake
		 * it; onPause clears the flag. A failed wake attempt leaves the clock asleep until a later
		 * reading tries again.
		 */
		@Override protected void onPostExecute(String result) {
			MainActivity.this.mIsNowPinging = false;
			if( proc!=null ) {
				if (proc.exitValue() == 0) {
					resumeByIlluminance(illuminance);
					MainActivity.this.resume();
				} else {
					if (illuminance == CONST_SLEEP_IF_NO_RESPONSE) {
						mIsNowPinging = true;
						gotoSleep(illuminance);
					}
				}
				proc.destroy();
			}
		}
	}
	/**
	 * Fetches weather on its own thread; the volatile fields are read by the tick listener, which
	 * waits for running to turn false and then reads the result once.
	 */
	private class WeatherThread extends Thread{
		volatile boolean running = true, gotInfo = false;
		volatile int rainLevel = 0;
		volatile Bitmap icon = null;
		@Override
		public void run() {
			running = true; gotInfo = false;
			try {
				if(mWeatherInfo==null) mWeatherInfo = new WeatherInfo();
				// In Japan, the third comma field of each returned line is a rainfall amount. A
				// row above 0 sets level 1 and a row of 1 or more sets 2, with later rain rows
				// overriding earlier ones; no rain keeps 0, and a null list gives -1.
				if (mIsInJapan) {
					ArrayList<String> list = mWeatherInfo.GetYOLP_JP_Weather(OPTION_POSTAL_CODE);
					if(list==null){ rainLevel = -1;
					}else{
						for (int rc = 0; rc < list.size(); rc++) {
							float rain = Float.parseFloat(list.get(rc).split(",")[2]);
							if(rain>=1) rainLevel=2;
							else if(rain>0) rainLevel=1;
						}
					}
				} else {
					String icon_url;
					// Elsewhere the service supplies an icon URL and then the icon bitmap; an
					// empty URL counts as a failure (-1).
					icon_url = mWeatherInfo.GetOWM_World(OPTION_WORLD_LOCATION);
					if(icon_url==null || icon_url.length()<=0){ rainLevel = -1; this.icon = null;
					}else {
						rainLevel = 0;
						this.icon = mWeatherInfo.GetOWM_Icon(icon_url);
					}
				}
			}catch(Exception e){ rainLevel = -1;e.printStackTrace();	}
			finally{ running = false;}
		}
		/**
		 * Reading the result sets gotInfo, so the tick listener shows each result only once.
		 */
		public int getInfo(){gotInfo = true; return this.rainLevel; }
		public Bitmap getInfoIcon(){gotInfo = true; return this.icon; }
		public boolean gotInfo(){ return gotInfo; }
		public boolean isRunning(){ return running; }
		public void setQuit(){running = false;}
	}


// ==================================================================================


// CLASS ============================================================================
	// スライドショー操作用クラス
	class SlideShow extends Handler
	{
		/**
		 * Each SlideShow is a Handler that sends message 0 to itself every OPTION_INTVL ms, and
		 * mTimeCount walks a timeline. At 0 the picture is set up fully transparent; up to
		 * OPTION_DURATION it fades in and zooms or scrolls; one tick later it starts its partner;
		 * until OPTION_DURATION plus OPTION_DURATION_OUT it slides and fades out; then it loads
		 * its next picture and waits for its partner to start it.
		 */
		private MatrixImageView mpZim;
        private Bitmap mBitmap = null;
		/**
		 * 0 while setting up, 1 once fully opaque, 2 from the start of the exit phase; the swipe
		 * handler restarts the one in state 1.
		 */
		private int mStatus;
		private float mTimeCount;
		/**
		 * bShow means on screen and ticking, bExit means in the exit phase; startImage restarts a
		 * SlideShow that shows and is not exiting.
		 */
		private boolean bShow , bExit;
		private int mSlideType = 0;				// 0:zoom-in/out, 1:scroll
		private float mScaleInit = 1F;
		private float mScaleBase = 1F;
		/**
		 * Ticks per picture including the fade-out: (10000 + 2000) / 40 = 300 with the defaults.
		 */
		private double mZoomCount = (OPTION_DURATION + OPTION_DURATION_OUT) / OPTION_INTVL;
		private Point mSlideStepScr = new Point(1,1);
		/**
		 * Slide-out step in pixels per tick, chosen per axis at the exit tick.
		 */
		private Point mSlideStepOut = new Point(1 * OPTION_SLIDE_STEP, 1 * OPTION_SLIDE_STEP);
		private int mAlphaInit = 0;
		private float mOptionScale = OPTION_SCALE_STEP;
		/**
		 * Time of the previous message during the first 2000 ms, used to spot slow loading; 0
		 * turns the check off.
		 */
		private long mDelay;
		private Point mBitmapSize = new Point(0,0);
		private int mMyImgIndex;			// img IndexでなくmyImgIndexをつかう
		private SlideShow mOtherSS;
		private String name;
		/**
		 * Set by start and cleared by init and stop; the tick listener and startImage use it to
		 * find which SlideShow is idle.
		 */
		private boolean bStart = false;
		/**
		 * Thread loading the next picture while this one fades out.
		 */
		private LoadThread mLoadThread;

		/**
		 * mZoomCount here uses the option values current at construction; setSlideParams
		 * recomputes it for each picture.
		 */
		SlideShow(){
			bStart = false;
			mSlideType = 0;
			bExit = false; bShow = false;
			mStatus = 0;
			mTimeCount = 0; mDelay = 0;
			mZoomCount = (OPTION_DURATION + OPTION_DURATION_OUT) / OPTION_INTVL;
			mOptionScale = OPTION_SCALE_STEP;
		}
		/**
		 * Loads the next picture synchronously on the calling thread and marks the SlideShow as
		 * not started; start must follow to show it.
		 */
		public void init() {
			bStart = false;
			loadImage(true);
		}
		/**
		 * Restarts the timeline from 0; the first message arrives one tick later and sets the
		 * picture up.
		 */
		public void start() {
			bStart = true;
			mTimeCount = 0; mDelay = 0;
			sleep(OPTION_INTVL);
		}
		/**
		 * Recycles the current bitmap, then gets the next picture. Google Photos pictures come
		 * from a download thread; after four failures in a row the lists are rebuilt from a new
		 * token instead. Local pictures load on the caller's thread when init is true, retrying
		 * after each rescan that still finds files, or on a LoadThread otherwise.
		 */
		private void loadImage(boolean init){
			if( mBitmap != null ){
				mpZim.setImageDrawable(null);
				mBitmap.recycle();
				mBitmap = null;
			}
			mpZim.reset();
			if(OPTION_GP_USING){
				if(mGPFileNotFound < 4) {
					new GPRequestThread(3,mImgIndex).start();
				}else{
					mGPFileNotFound = 0;
					mImgFileList = new ArrayList<String>(OPTION_GP_MAX_FILES);
					mSelectedAlbumIndex = 0;
					mAlbumChanged = true;
					mImgAlbumList = new ArrayList<String>();
					new GPAuthThread( mGPAccountName, mGPAccountType ).start();
					runOnUiThread(new Runnable() { @Override public void run() {showMessage(R.string.msg_warn_gp_list_retry);}});
				}
			}else {
				if (init) {
					try {
						// setQuit only clears the running flag, so this loop ends after one pass.
						while (mLoadThread != null && mLoadThread.isRunning()) {
							mLoadThread.setQuit();
						}
						mLoadThread = null;
						mLoadThread = new LoadThread();
						while (true) {
							if (mLoadThread.loadImageFromGallery(OPTION_RANDOM)) break;
							if(getImageFileList()){continue;} else break;
						}
						mLoadThread = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					try{
						while(mLoadThread != null && mLoadThread.isRunning()){mLoadThread.setQuit();}
						mLoadThread = null;
						mLoadThread = new LoadThread();
						mLoadThread.start();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		}


		/**
		 * Exif に従って回転角度を計算しMatrixにセットする
		 * @return				: true 値セットしたとき, false 回転しなかった場合
		 */
		private boolean getRotatedMatrix(String filePath, Matrix _matrix) {
			boolean ret = false;
			File file = new File(filePath);
			if (file.exists()) {
				//画像が存在しているかどうかを判定する
				ExifInterface exifInterface;

				// 画像のExif情報をもとにbitmapの回転情報を設定する
				try {
					exifInterface = new ExifInterface(file.getPath());
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				// ExifInterface gives ORIENTATION_UNDEFINED when the tag is missing, which falls
				// to the default case and leaves the matrix unchanged.
				switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
					case ExifInterface.ORIENTATION_NORMAL:
						// 回転なし
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						// 90度回転
						_matrix.postRotate(90);
						ret = true;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						// 180度回転
						_matrix.postRotate(180);
						ret = true;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						// 270度回転
						_matrix.postRotate(-90);
						ret = true;
						break;
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						// 左右反転
						_matrix.postScale(-1, 1);
						ret = true;
						break;
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						// 上下反転
						_matrix.postScale(1, -1);
						ret = true;
						break;
					case ExifInterface.ORIENTATION_TRANSPOSE:
						// 左右反転＋90度回転
						_matrix.postRotate(90);
						_matrix.postScale(-1, 1);
						ret = true;
						break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
						// 左右反転＋270度回転
						_matrix.postRotate(-90);
						_matrix.postScale(-1, 1);
						ret = true;
						break;
					default:
						// 0 etc. 回転なし
						break;
				}
			}
			return ret;
		}

		/**
		 * Sizes the picture to cover the screen and picks its motion. balanceX and balanceY fit
		 * the width and the height, and the larger is kept, so the picture fills the display and
		 * is cropped on one axis: 4000x3000 on 1920x1080 gives 0.48 and 0.36, 4000 x 0.36 = 1440
		 * is under 1920, so 0.48 is kept and the picture becomes 1920x1440. With no bitmap it
		 * toasts the name and returns false; the do-while(false) acts as a block that break can
		 * leave.
		 */
		private boolean setSlideParams() {
			do {
				// bitmap size & init zoom-scale
				if (mBitmap != null) {
					mBitmapSize.x = mBitmap.getWidth();
					mBitmapSize.y = mBitmap.getHeight();
				} else {
					break;
				}
				float balanceX = (float) mDisplaySize.x / mBitmapSize.x;
				float balanceY = (float) mDisplaySize.y / mBitmapSize.y;
				int adjustX = (int) (mBitmapSize.x * balanceY);
				if (adjustX > mDisplaySize.x) {
					balanceX = balanceY;
				}
				mScaleInit = balanceX;
				// set slide-type
				switch (OPTION_SLIDESHOW_MODE) {
					case 0:
						mSlideType = 0;
						break;
					case 1:
						mSlideType = 0;
						break;
					case 2:
						mSlideType = 1;
						break;
					case 3:
						// Mode 3 picks zoom (0) or scroll (1) for each picture.
						mSlideType = mRand.nextInt(2);
						break;
				}
				if (OPTION_SLIDESHOW_MODE > 0) {
					switch (mSlideType) {
						case 0:
							// x is the per-tick factor whose mZoomCount-th power is
							// OPTION_ZOOM_MAX + 1 for zooming in, or its inverse for zooming out.
							// With 0.3 and 300 ticks, x is about 1.000875 and mOptionScale about
							// 0.000875. Zooming out starts at 1.3 times the cover scale, so it
							// ends near the cover scale.
							mZoomCount = (OPTION_DURATION + OPTION_DURATION_OUT) / OPTION_INTVL;
							if (mRand.nextBoolean()) {
								// 拡大
								double x =  Math.log((OPTION_ZOOM_MAX + 1)) / mZoomCount;
								x = Math.exp(x);
								mOptionScale = (float) (x - mScaleBase);
							} else {
								// 縮小
								double x =  Math.log(1 / (OPTION_ZOOM_MAX + 1)) / mZoomCount;
								x = Math.exp(x);
								mOptionScale = (float) (x - mScaleBase);
								mScaleInit = (float) (mScaleInit * (OPTION_ZOOM_MAX + 1));
							}
							break;
						case 1:
							// A landscape screen scrolls vertically and a portrait one
							// horizontally, over the part of the scaled picture beyond the screen.
							// 1440 - 1080 = 360 px spread over 12000 ms at 40 ms per tick gives
							// 1.2, truncated to 1 px per tick; a step below 1 zooms instead, and
							// one above 3 is capped at 3. The direction is random.
							if (mDisplaySize.x > mDisplaySize.y) {
								// 縦スクロール
								mSlideStepScr.y = (int) ((mBitmapSize.y * mScaleInit - mDisplaySize.y) * OPTION_INTVL / (OPTION_DURATION + OPTION_DURATION_OUT));
								mSlideStepScr.x = 0;
								if (mSlideStepScr.y < 1) {
									// 動きが少ないのはズームにする
									mSlideType = 0;
								} else if (mSlideStepScr.y > 3) {
									// スクロール量の制限
									mSlideStepScr.y = 3;
								}
								if (mRand.nextInt(2) == 1) {
									mSlideStepScr.y = -mSlideStepScr.y;
								}
							} else {
								// 横スクロール
								mSlideStepScr.y = 0;
								mSlideStepScr.x = (int) ((mBitmapSize.x * mScaleInit - mDisplaySize.x) * OPTION_INTVL / (OPTION_DURATION + OPTION_DURATION_OUT));
								if (mSlideStepScr.x < 1) {
									// 動きが少ないのはズームにする
									mSlideType = 0;
								} else if (mSlideStepScr.x > 3) {
									// スクロール量の制限
									mSlideStepScr.x = 3;
								}
								if (mRand.nextInt(2) == 1) {
									mSlideStepScr.x = -mSlideStepScr.x;
								}
							}
							break;
					}
				}

				return true;
			} while (false);

			if (mImgFileList != null && mImgFileList.size() > 0) {
				String filename = getImgFileList(mMyImgIndex);
				if (filename == null || filename.length() == 0) {
					filename = "file not found";
				}
				showMessage("Failed to read image file : " + filename);
			}

			return false;
		}


//==== Handler ======================================================================
		@Override
		public void handleMessage(Message msg) {
			// A missing bitmap skips the picture by jumping to the exit tick, which starts the
			// partner.
			if ((mBitmap == null) && (mTimeCount < OPTION_DURATION + OPTION_INTVL)) {
				// Nullイメージ＝画像が見つからないとき
				mTimeCount = OPTION_DURATION + OPTION_INTVL;
			}
			// A pending redraw ends the showing picture the same way, so the next one is laid out
			// for the new screen.
			if (bNeedRedraw && bShow) {
				mTimeCount = OPTION_DURATION + OPTION_INTVL;
			}
			if (bShowFileName && (! OPTION_GP_USING)) {
				bShowFileName = false;
				if (mImgFileList!= null && mImgFileList.size() > 0
					&& mMyImgIndex >= 0
					) {
					String filename = getImgFileList(mMyImgIndex);
					if (filename == null || filename.length() == 0) {
						filename = "file not found";
					}
					showMessage(filename);
				}
			}

			// Setup tick: the view is looked up again by name, given the bitmap fully transparent
			// with the brightness filter, reset, scaled to the cover scale and placed, centred for
			// zoom or offset for scroll so that the travel during the display time is centred on
			// the screen.
			if (mTimeCount == 0) {
				mStatus = 0;
				mpZim = null;
				if (name.compareTo("ss1") == 0) {
					mpZim = findViewById(R.id.SSCImageView);
				} else {
					mpZim = findViewById(R.id.SSCImageView2);
				}
				mpZim.setImageBitmap(mBitmap);
				mpZim.setImageAlpha(mAlphaInit);		// complete transparent
				mpZim.setColorFilter(new LightingColorFilter(Color.rgb(OPTION_BRIGHTNESS,OPTION_BRIGHTNESS,OPTION_BRIGHTNESS), 0));
				mpZim.reset();
				mpZim.setZoomScale(mScaleInit);
				if (! OPTION_SLIDESHOW_SLIDING) {
					mSlideType = 0;		// 動かず fade-in/out のみ
				}
				switch (mSlideType) {
					case 0:
						mpZim.setMove((mDisplaySize.x - mScaleInit * mBitmap.getWidth()) / 2, (mDisplaySize.y - mScaleInit * mBitmap.getHeight()) / 2);
						break;
					case 1:
						if (mSlideStepScr.y == 0) {
							// 横スクロール
							int dx = (int) (mSlideStepScr.x * OPTION_DURATION / OPTION_INTVL);
							// dx is the total travel while shown: 2 px per tick over 250 ticks
							// gives 500 px. With a 2400 px wide picture on a 1080 px wide screen,
							// sx is -(2400 - 1580) / 2 = -410.
							int sx = -(int) ((mScaleInit * mBitmap.getWidth() - (mDisplaySize.x + dx)) / 2);
							mpZim.setMove(sx, (mDisplaySize.y - mScaleInit * mBitmap.getHeight()) / 2);
						} else {
							// 縦スクロール
							int dy = (int) (mSlideStepScr.y * OPTION_DURATION / OPTION_INTVL);
							int sy = -(int) ((mScaleInit * mBitmap.getHeight() - (mDisplaySize.y + dy)) / 2);
							mpZim.setMove((mDisplaySize.x - mScaleInit * mBitmap.getWidth()) / 2, sy);
						}
						break;
				}

				bringACTop();
				mDelay = System.currentTimeMillis();
				bShow = true;
				bExit = false;
			} else if (mTimeCount <= OPTION_DURATION) {
				if (mDelay > 0) {
					// 2秒以内の処理遅延を検出する
					if (mTimeCount <= 2000) {
						// In the first 2000 ms, a gap of more than 400 ms between two messages
						// (ten ticks' worth) means loading is too slow: the user is told, the
						// uncompressed size limit may be lowered, this picture jumps to its end
						// and the partner starts with a fresh picture.
						long current = System.currentTimeMillis();
						if ((current - mDelay) > 400) {
							if (mImgFileList != null && mImgFileList.size() > 0) {
								if (! OPTION_GP_USING) {
									String filename = getImgFileList(mMyImgIndex);
									if (filename == null || filename.length() == 0) {
										filename = "file not found";
									}
									showMessage(getString(R.string.msg_warn_loadhigh) + filename);
								}
							}
							if (OPTION_MAXSIZE_AUTOADJUST) {
								// 画像サイズを制限する
								setReduceMaxSize();
							}
							mTimeCount = OPTION_DURATION + OPTION_DURATION_OUT;		//更新速度未達成のため、フェードイン・アウトを打ち切る
							mOtherSS.init();		// shortcut処理
							mOtherSS.start();
						}
						mDelay = current;
					}
				}

				// The fade-in runs 1.5 times faster than the fade-out: alpha is full after 2000 /
				// 1.5, about 1333 ms, when mStatus becomes 1.
				float fs = mTimeCount / OPTION_DURATION_OUT * 1.5F;		// 速く見せる
				if (fs > 1)  {
					mStatus = 1;
					fs = 1;
				}
				mpZim.setImageAlpha(mAlphaInit + ((int)((255 - mAlphaInit) * fs)));
				if (OPTION_SLIDESHOW_SLIDING && OPTION_SLIDESHOW_MODE != 0) {
					switch (mSlideType) {
						case 0:
							// 画像拡縮
							if (mOptionScale < 0 &&
									((mpZim.mCurrentScale * mBitmapSize.y < mDisplaySize.y) ||
											(mpZim.mCurrentScale * mBitmapSize.x < mDisplaySize.x))) {
								// While zooming out, once the picture no longer covers the screen
								// on either axis, the direction flips to zooming in so that no
								// border shows.
								mOptionScale = -mOptionScale;
							}
							mpZim.setZoomScale(mScaleBase + mOptionScale, (float) mDisplaySize.x / 2, (float) mDisplaySize.y / 2);
							break;
						case 1:
							// 画像移動
							mpZim.setMove(-mSlideStepScr.x, -mSlideStepScr.y);
							break;
					}
				}

			} else if (mTimeCount <= OPTION_DURATION + OPTION_INTVL) {
				// Exit tick: chooses a slide-out direction per axis from -20, 0 and 20 px per tick
				// (all zero without slide-out) and starts the partner, which fades in over this
				// picture's fade-out.
				mStatus = 2;
				if (OPTION_SLIDE_OUT) {
					switch (mRand.nextInt(3)) {
						case 0:
							mSlideStepOut.x = 0;
							break;
						case 1:
							mSlideStepOut.x = 1 * OPTION_SLIDE_STEP;
							break;
						case 2:
							mSlideStepOut.x = -1 * OPTION_SLIDE_STEP;
							break;
					}
					switch (mRand.nextInt(3)) {
						case 0:
							mSlideStepOut.y = 0;
							break;
						case 1:
							mSlideStepOut.y = 1 * OPTION_SLIDE_STEP;
							break;
						case 2:
							mSlideStepOut.y = -1 * OPTION_SLIDE_STEP;
							break;
					}
				} else {
					mSlideStepOut.x = 0;
					mSlideStepOut.y = 0;
				}
				mOtherSS.start();
				bShow = true;
				bExit = true;
			} else if (mTimeCount >= OPTION_DURATION + OPTION_DURATION_OUT) {
				// End of the timeline: leaves the screen, resets the count and loads the next
				// picture in the background; bShow is false, so no further message is sent until
				// the partner's exit tick calls start.
				bShow = false;
				bExit = false;
				mTimeCount = 0;
				// 次の画像をロードする
				loadImage(false);

			} else {
				// Fade-out phase: slides, keeps zooming or scrolling, and lowers alpha linearly
				// from 255 to 0 over OPTION_DURATION_OUT.
				mpZim.setMove(mSlideStepOut.x, mSlideStepOut.y);
				if (OPTION_SLIDESHOW_SLIDING && OPTION_SLIDESHOW_MODE != 0) {
					switch (mSlideType) {
						case 0:
							// 画像拡縮
							if (mOptionScale < 0 &&
									((mpZim.mCurrentScale * mBitmapSize.y < mDisplaySize.y) ||
											(mpZim.mCurrentScale * mBitmapSize.x < mDisplaySize.x))) {
								mOptionScale = -mOptionScale;
							}
							mpZim.setZoomScale(mScaleBase + mOptionScale, (float) mDisplaySize.x / 2, (float) mDisplaySize.y / 2);
							break;
						case 1:
							// 画像移動
							mpZim.setMove(-mSlideStepScr.x, -mSlideStepScr.y);
							break;
					}
				}
				float fs = 1 - (mTimeCount - OPTION_DURATION) * 1F / OPTION_DURATION_OUT;
				if (fs < 0) {
					fs = 0;
				}
				mpZim.setImageAlpha((int) (255 * fs));
			}

			// Rescheduling needs the display to be active and the picture showing. Without
			// sliding, ticks stop once the display time is reached, leaving the picture still.
			mTimeCount += OPTION_INTVL;
			if (isActive && bShow) {
				if ( (OPTION_SLIDESHOW_SLIDING) || (mTimeCount < OPTION_DURATION) ) {
					sleep(OPTION_INTVL);
				}
			}
		}

		/**
		 * Replaces any queued message with one due after delayMillis, so at most one tick is
		 * pending.
		 */
		private void sleep(long delayMillis) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}

//////============================

		private void stop() {
			bStart = false;
			bShow = false;
			removeMessages(0);
			if (mBitmap != null) {
				mpZim.setImageDrawable(null);
				mpZim.reset();
				mBitmap.recycle();
				mBitmap = null;
			}
		}

		/**
		 * Sets the timeline back to the setup tick without queuing a message.
		 */
		public void hide() {
			mTimeCount = 0;
			mDelay = 0;
		}

		/**
		 * Binds the view and the partner and resets the timeline; this must run before start.
		 */
		public void init(String pname, MatrixImageView v, SlideShow ss) {
			name = pname;
			mpZim = v;
			mOtherSS = ss;

			mTimeCount = 0;
			bShow = false;
			bExit = false;
			bStart = false;
			mDelay = 0;
		}

		public void resetDelay() {
			mDelay = 0;
		}

        /**
         * A single photo library request on its own thread. The constructor picks the mode: 1
         * lists albums, 2 lists media items, 3 downloads the next picture, 4 takes a ready URL.
         * Each finished stage posts the next one through mGPHandler, which belongs to the thread
         * that constructed the request.
         */
        private class GPRequestThread extends Thread {

			String strURL;
			String strPOST;
			String strHeader;
            final private Handler mGPHandler = new Handler();
			int mode;
			String nextPageToken = "";
			boolean isRunning = true;
			boolean status=true;
			URL url;

			/**
			 * Mode 3 constructor: advances mImgIndex, falls back to 0 when it is out of range, and
			 * appends the display width and height to the base URL as a size suffix, as in
			 * "=w1920-h1080". An empty list leaves url null, which run counts as a failure.
			 */
			public GPRequestThread(int option, int apiFree) {
				// 表示サイズ指定の画像URL
				mode = 3;
				try {
					setImgIndexNext();
					if (mImgFileList != null && mImgFileList.size() > 0) {
						// index チェック
						if (mImgIndex < 0 || mImgIndex >= mImgFileList.size()) {
							mImgIndex = 0;
						}
						strURL = mImgFileList.get(mImgIndex);
						strURL += "=w" + mDisplaySize.x + "-h" + mDisplaySize.y;
						url = new URL(strURL);
					} else {
						strURL = "";
						url = null;
					}
					strPOST = "";
					strHeader = "Content-type: application/json";
				} catch (Exception e) {
					e.printStackTrace();
					status = false;
				}
			}


			/**
			 * Mode 1 constructor: the second argument is the page token of the next album page,
			 * empty for the first page; each page holds up to 50 albums.
			 */
			public GPRequestThread(int option, String albumID) {
				// ALBUMS
				mode = 1;
				try {
					strURL = "https://photoslibrary.googleapis.com/v1/albums?pageSize=50";
					if (albumID != null && albumID.length() > 0) {
						strURL += "&pageToken="+ albumID;
					}
					url = new URL(strURL);
					strPOST = "";
					strHeader = "";
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			/**
			 * Mode 2 constructor: builds a search body for one album or, without an album, a media
			 * type filter for PHOTO or VIDEO by show mode; each page holds up to 100 items, and
			 * nextID continues a listing.
			 */
			public GPRequestThread(int option, String albumID, String nextID) {
				// MEDIA ITEMS
				mode = 2;
				try {
					strURL = "https://photoslibrary.googleapis.com/v1/mediaItems";
					if (albumID != null && albumID.length() > 0) {
						strURL += ":search";
						strPOST = "{" + "\n"
								+ "  \"albumId\" : \"" + albumID + "\",\n"
								+ "  \"pageSize\" : \"100\"";
						if (nextID != null && nextID.length() > 0) {
							strPOST += "\n," + "  \"pageToken\" : \"" + nextID + "\"" + "\n";
						} else {
							strPOST += "\n";
						}
						strPOST += "}";
					} else {
						String str_type;
						if (OPTION_SLIDESHOW_IMAGE) {
							str_type = "PHOTO";
						} else {
							str_type = "VIDEO";
						}
						strURL += ":search";
						strPOST = "{" + "\n"
								+ "  \"pageSize\" : \"100\"," + "\n";
						if (nextID.length() > 0) {
							strPOST += "  \"pageToken\" : \"" + nextID + "\"," + "\n";
						}
						strPOST += "  \"filters\": {" + "\n"
								+ "    \"mediaTypeFilter\": {" + "\n"
								+ "      \"mediaTypes\": [" + "\n"
								+ "        \"" + str_type + "\"" + "\n"
								+ "      ]" + "\n"
								+ "    }" + "\n"
								+ "  }" + "\n"
								+ "}";
					}
					url = new URL(strURL);
					strHeader = "Content-type: application/json";
				} catch(Exception e) {
					e.printStackTrace();
					status = false;
				}
			}

			// URL 直接指定の場合
			public GPRequestThread(URL requestURL) {
				// Mode 4 keeps a ready URL; run handles it like mode 3, downloading one picture.
				mode = 4;
				try {
					url = requestURL;
				} catch(Exception e) {
					e.printStackTrace();
					status = false;
				}
			}

            @Override
            public void run() {
                try {
                    // Requests go out only with WiFi on when the WiFi-only option is set.
                    boolean isWiFi = isWifiConnected();
                    if ((OPTION_GP_WiFi && isWiFi) || !OPTION_GP_WiFi) {
                        Gson gson = new Gson();

                        // mode 1: album list, mode 2: media items of an album, higher modes: a single image
                        if (mode < 3) {
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            con.setUseCaches(true);
                            con.setRequestMethod("GET");
                            con.setConnectTimeout(CONST_CONNECTION_TIMEOUT);
                            con.setReadTimeout(CONST_CONNECTION_TIMEOUT);
                            con.setRequestProperty("Authorization", "Bearer " + mGPToken);
                            con.setRequestProperty("Content-type", "application/json");
                            // Writing a body makes HttpURLConnection send a POST in place of the
                            // GET set above.
                            if (strPOST.length() > 0) {
                                con.setRequestProperty("Content-type", "application/json");
                                con.setDoOutput(true);
                                OutputStream os = con.getOutputStream();
                                PrintStream ps = new PrintStream(os);
                                ps.print(strPOST);
                                ps.close();
                            }
                            InputStream is = null;
                            BufferedReader br = null;
                            JsonReader reader = null;
                            try {
                                con.connect();
                                is = con.getInputStream();
                                br = new BufferedReader(new InputStreamReader(is));
                                reader = new JsonReader(br);
                            } catch (FileNotFoundException e) {
                                is = con.getErrorStream();
                                // An HTTP error read as FileNotFoundException: the error body is
                                // scanned for the first line that mentions status, and a quota
                                // error (RESOURCE_EXHAUSTED) gets its own message; the stage chain
                                // stops here.
                                br = new BufferedReader(new InputStreamReader(is));
                                String line = br.readLine();
                                status = false;
                                showProgress(false);
                                while (line != null) {
                                    if (!line.contains("status")) {
                                        line = br.readLine();
                                        continue;
                                    }
                                    if (line.contains("RESOURCE_EXHAUSTED")) {
                                        mGPHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    showMessage(R.string.msg_err_gp_exhausted);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } else {
                                        mGPHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    showMessage(R.string.msg_err_gp_access);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    break;
                                }
                                br.close();
                                if (is != null) is.close();
                            } catch (Exception e) {
                                // Other failures stop the chain, except for the album list, which
                                // goes on with the media items of the selected album.
                                if (mode != 1) {
                                    status = false;
                                    showProgress(false);
                                    mGPHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                showMessage(R.string.msg_err_gp_access);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    // album list failed: go on with the media items of the selected album
                                    mGPHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String gpalbumid = getGPAlbumID();
                                            new MainActivity.SlideShow.GPRequestThread(2, gpalbumid, "").start();
                                        }
                                    });
                                    if (br != null) br.close();
                                    if (is != null) is.close();
                                }
                            }

                            if (reader != null) {
                                // Album page: each album is added as "title<TAB>id", and an empty
                                // page sets the list to null. A next-page token fetches the next
                                // album page; the last page clears the file list and starts the
                                // media-item listing for the selected album.
                                if (mode == 1) {
                                    JSONAlbums lalbum = gson.fromJson(reader, new TypeToken<JSONAlbums>() {}.getType());

                                    List<JSONAlbums.Album> albums = lalbum.getAlbumList();
                                    if (albums != null && albums.size() > 0) {
                                        for (int idx = 0; idx < albums.size(); idx++) {
                                            JSONAlbums.Album atlem = albums.get(idx);
                                            mImgAlbumList.add(atlem.getTitle() + "\t" + atlem.getId());
                                        }
                                    } else {
                                        mImgAlbumList = null;
                                    }
                                    if (mImgAlbumList != null) {
                                        nextPageToken = lalbum.getNextPageToken();
                                        if (nextPageToken != null && nextPageToken.length() != 0) {
                                            mGPHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        new MainActivity.SlideShow.GPRequestThread(1, nextPageToken).start();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            if (mImgFileList == null) {
                                                mImgFileList = new ArrayList<String>(OPTION_GP_MAX_FILES);
                                            } else {
                                                mImgFileList.clear();
                                            }
                                            mGPHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        String gpalbumid = getGPAlbumID();
                                                        new MainActivity.SlideShow.GPRequestThread(2, gpalbumid, "").start();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        mGPHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    String gpalbumid = getGPAlbumID();
                                                    new MainActivity.SlideShow.GPRequestThread(2, gpalbumid, "").start();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } else if (mode == 2) {
                                    // Media page: items whose MIME type starts with image/ or
                                    // video/, by mode, are added, and movies also get an
                                    // "id<TAB>file name" entry unless they are listed as failed. A
                                    // movie page that arrives while no file is set, or after an
                                    // album change, starts playback.
                                    JSONAlbum lfile = gson.fromJson(reader, new TypeToken<JSONAlbum>() {}.getType());

                                    List<JSONAlbum.MediaItem> mediaItems = lfile.getMediaItems();
                                    SharedPreferences errMovies = getSharedPreferences(CONST_PREF_ERRMOVIES, MODE_PRIVATE);
                                    String prefix = (OPTION_SLIDESHOW_IMAGE) ? "image/" : "video/";
                                    if (mediaItems != null) {
                                        for (int ii = 0; ii < mediaItems.size(); ii++) {
                                            JSONAlbum.MediaItem mItem = mediaItems.get(ii);
                                            String mimetype = mItem.getMimeType();
                                            if (mimetype != null && mimetype.startsWith(prefix)) {
                                                if (OPTION_SLIDESHOW_IMAGE) {
                                                    if (mImgFileList != null) {
                                                        mImgFileList.add(mItem.getBaseUrl());
                                                    }
                                                } else {
                                                    boolean errmovfilt = isErrMovie(errMovies, mItem.getId());
                                                    if (!errmovfilt && mImgFileList != null) {
                                                        mImgFileList.add(mItem.getBaseUrl());
                                                        mGPMovieIDList.add(mItem.getId() + "\t" + mItem.getFilename());
                                                    }
                                                }
                                            }
                                        }
                                        if (!OPTION_SLIDESHOW_IMAGE && mImgFileList != null &&
                                                mImgFileList.size() > 0 && (!mMV.isSetFile() || mAlbumChanged)) {
                                            mGPHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        if (mAlbumChanged) {
                                                            stopMovie(false);
                                                        }
                                                        setImgIndexNext();
                                                        startMovie();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                        // Decides the next page. With selection "A<TAB>B" at album
                                        // index 0 and no next token, the index moves to 1 with an
                                        // empty token, so B's first page follows. Listing
                                        // continues while under the file cap and a page or album
                                        // remains, but only once the list has entries; otherwise
                                        // it ends with a message for none found, cap reached or
                                        // all loaded.
                                        nextPageToken = lfile.getNextPageToken();
                                        int cntfiles = (mImgFileList != null) ? mImgFileList.size() : 0;
                                        boolean chknextpage = (nextPageToken == null || nextPageToken.length() == 0);
                                        boolean chkalbum = (mSelectedAlbumIndex == OPTION_SELECTED_ALBUM.split("\t").length - 1);
                                        if (chknextpage && !chkalbum) {
                                            mSelectedAlbumIndex++;
                                            nextPageToken = "";
                                        }
                                        if (cntfiles < OPTION_GP_MAX_FILES && (!chknextpage || !chkalbum)) {
                                            showProgress(false);
                                            if (OPTION_GP_USING && mImgFileList != null && mImgFileList.size() > 0) {
                                                mGPHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            String gpalbumid = getGPAlbumID();
                                                            new MainActivity.SlideShow.GPRequestThread(2, gpalbumid, nextPageToken).start();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        } else {
                                            mSelectedAlbumIndex = 0;
                                            if (cntfiles == 0) {
                                                showProgress(false);
                                                mGPHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            showMessage(R.string.msg_err_noimagesfound);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } else if (cntfiles >= OPTION_GP_MAX_FILES) {
                                                showProgress(false);
                                                mGPHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            showMessage(R.string.msg_warn_gp_overfiles);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } else {
                                                showProgress(false);
                                                mGPHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            showMessage(R.string.msg_info_gp_gotalllist);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        showProgress(false);
                                        mGPHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    showMessage(R.string.msg_err_noimagesfound);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                            if (br != null) br.close();
                            if (is != null) is.close();
                        } else {
                            // Download of one picture: decoded in RGB_565, 2 bytes per pixel, and
                            // sized by setSlideParams. Success resets the failure count, and each
                            // failure, a null url included, adds one.
                            InputStream is = null;
                            try {
                                if (url == null) {
                                    mGPFileNotFound++;
                                } else {
                                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                                    con.setUseCaches(true);
                                    con.setRequestMethod("GET");
                                    con.setConnectTimeout(CONST_CONNECTION_TIMEOUT);
                                    con.setReadTimeout(CONST_CONNECTION_TIMEOUT);
                                    con.setRequestProperty("Authorization", "Bearer " + mGPToken);
                                    con.setRequestProperty("Content-type", "application/json");
                                    con.connect();
                                    is = con.getInputStream();
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPurgeable = true;
                                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                                    mBitmap = BitmapFactory.decodeStream(is, null, options);
                                    setSlideParams();
                                    mGPFileNotFound = 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (mBitmap != null) {
                                    mBitmap.recycle();
                                    mBitmap = null;
                                }
                                mGPFileNotFound++;
                            } finally {
                                if (is != null) is.close();
                            }
                        }
                    } else if (OPTION_GP_WiFi && !isWiFi) {
                        showMessage(R.string.msg_err_wifi);
                    }
                } catch (Exception e) {
                    status = false;
                    showProgress(false);
                    mGPHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                showMessage(R.string.msg_err_gp_access);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // After the last media page the spinner is removed, whatever happened.
                    if (mode == 2 && (nextPageToken == null || nextPageToken.length() == 0) && mDlgProgress != null) {
                        showProgress(false);
                    }
                    isRunning = false;
                }
            }

		}	//Thread

        /**
         * Loads the next picture on a background thread while the previous one fades; on failure
         * it rescans the media store and tries again as long as the rescan finds files.
         */
        private class LoadThread extends Thread {
            boolean running = false;

            public void run() {
                running = true;
                Looper.prepare();

                while (running) {
                    if (loadImageFromGallery(OPTION_RANDOM)) {
                        break; // ギャラリーから取得ができたので終了する
                    }
                    boolean existImg = getImageFileList(); // 読み込めなかったときは再度リストを取得する
                    // The looper is quit first, so Looper.loop only delivers what this thread has
                    // queued (its messages) and returns for the retry.
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                    if (!existImg) {
                        break; // 取得ができなかったので終了する
                    }
                }
                // Quitting here also covers the path where the first load succeeded and the loop
                // body never reached the looper calls.
                Looper.myLooper().quit();
                running = false;
            }


            /**
             * 画像をギャラリーから取得してスライドショー用に View にセットする
             * @param shuffle 使用されない
             * @return true : 正常終了 false : 異常終了またはエラーがおこったかどうか
             */
            public boolean loadImageFromGallery(boolean shuffle) {
                BitmapFactory.Options options;
                int radio = 0;
                float height = 0;
                float width = 0;

                try {
                    if (mImgFileList == null) {
                        mImgFileList = new ArrayList<String>();
                    }
                    // 順番に表示
                    setImgIndexNext();
                    // mMyImgIndex keeps this picture's index, so names shown later refer to it
                    // even after mImgIndex moves on.
                    mMyImgIndex = mImgIndex;
                    String FileName = CONST_DEFAULT_IMAGE;
                    if (mImgFileList != null && mImgFileList.size() > 0) {
                        FileName = getImgFileList(mImgIndex);
                    }

                    // 画像の縦横サイズをチェック
                    options =  new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    if (mImgFileList != null && mImgFileList.size() > 0 && FileName.length() > 0) {
                        BitmapFactory.decodeFile(FileName, options); // サイズのみ取得される
                    } else {
                        BitmapFactory.decodeResource(getResources(), R.drawable.pexels_photo_355748, options); // サイズのみ取得される
                    }
                    width = options.outWidth;
                    height = options.outHeight;
                    if (width <10f || height < 10f) {
                        return false; // 画像のサイズが小さすぎる場合は読み込まない
                    }

                    // 画像の読み込み時の縮小率を判定する
                    radio = 1;
                    mScaleInit = 1f; // 通常、同リサイズはしない
                    // Subsampling starts only when a side exceeds the uncompressed limit and the
                    // display. For 6000x4000 on 1920x1080 with a 2000 limit, width is the longer
                    // side and ceil(6000 / 1920) = 4, already a power of two. A 5000 px width
                    // gives ceil(2.6) = 3, rounded up to 4, and a ratio of 2 stays 2.
                    if (height > OPTION_NOCOMP_UPPER_SIZE || width > OPTION_NOCOMP_UPPER_SIZE) {
                        // 縮小率を求める
                        if (height > mDisplaySize.y || width > mDisplaySize.x) {
                            radio = (int) (width < height ? Math.ceil(height / mDisplaySize.y) : Math.ceil(width / mDisplaySize.x));
                        }
                        // 縮小率を2の累乗に切り上げる
                        if (radio > 2) {
                            radio = (int) Math.pow(2, Math.ceil(Math.log(radio) / Math.log(2)));
                        }
                    }

                    // 画像を読み込む
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = radio;

                    if (mImgFileList != null && mImgFileList.size() > 0) {
                        Bitmap bitmap = BitmapFactory.decodeFile(FileName, options); // 実データが読み込まれる
                        // 画像の　exif を確認して回転する
                        Matrix mat = new Matrix();
                        // When the Exif data asks for a rotation or a mirror, a transformed copy
                        // is made with filtering.
                        if (getRotatedMatrix(FileName, mat)) {
                            mBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                        } else {
                            mBitmap = bitmap;
                        }
                    } else {
                        // An empty list shows the bundled picture instead.
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pexels_photo_355748, options); // 実データが読み込まれる
                    }
                    setSlideParams();
                } catch (Exception e) {
                    if (mImgFileList != null && mImgFileList.size() > 0) {
                        String FileName = getImgFileList(mMyImgIndex);
                        if (FileName == null || FileName.length() == 0) {
                            FileName = "file not found";
                        }
                        showMessage("Failed to read image file : " + FileName);
                    }
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            public boolean isRunning() {
                return running;
            }

            public void setQuit() {
                running = false;
            }
        }

	}




    // Google Photos の認証トークンを取得するスレッド
    private class GPAuthThread extends Thread {
        /**
         * Fetches an OAuth token with read-only photo library scope for the given account, then
         * posts the album listing. The constructor clears the old token and stamps mGPStartTime,
         * the base of the 50-minute refresh.
         */
        String accountName;
        String accountType;
        /**
         * Created along with the thread object, so it posts to the thread that constructed the
         * GPAuthThread.
         */
        private final Handler mGPHandler = new Handler();

        public GPAuthThread(String accountName, String accountType) {
            this.accountName = accountName;
            this.accountType = accountType;
            mGPToken = "";
            mGPStartTime = System.currentTimeMillis(); // 開始した時刻をとっておく
        }

        /**
         * A recoverable error opens the consent screen; its result arrives in onActivityResult as
         * GOOGLE_AUTH_ACTIVITY, which starts a new auth thread. The finally block runs in every
         * case; with an empty token it switches the feature off and saves that.
         */
        public void run() {
            try {
                mGPToken = com.google.android.gms.auth.GoogleAuthUtil.getToken(
                        mThisContext, new android.accounts.Account(accountName, accountType),
                "oauth2:https://www.googleapis.com/auth/photoslibrary.readonly");
            } catch (UserRecoverableAuthException e) {
                // ユーザーの許可が必要なときは許可画面を表示する
                startActivityForResult(e.getIntent(), GOOGLE_AUTH_ACTIVITY);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A token starts the album listing with a new, empty album list.
                if (mGPToken.length() > 0) {
                    mImgAlbumList = new ArrayList<String>();
                    mGPHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // アルバムリストの取得を開始する
                                SlideShow.GPRequestThread gpThread = new SlideShow().new GPRequestThread(1, "");
                                gpThread.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // 画像の取得できないので
                    showProgress(false);
                    mGPHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mGPAccountName = "";
                                mGPAccountType = "";
                                OPTION_GP_USING = false; // 使わない
                                saveOption("swGPUsing", false);
                                showMessage(R.string.msg_err_gp_access); // 「アクセスできない」
                                showMessage(R.string.msg_err_gp_no_account); // 「アカウントなし」
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

    }


}
