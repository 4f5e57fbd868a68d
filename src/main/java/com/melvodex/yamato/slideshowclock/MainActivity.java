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

public class MainActivity extends AppCompatActivity implements SensorEventListener {
    private final String TAG = "SlideshowClock";

    private final int CONST_CORRECT_HEIGHT = 120; //adjust ImageView position
    private final String CONST_DEFAULT_IMAGE = "pexels_photo_355748.jpg";
    /**
     * The step interval is in milliseconds. OPTION_SLIDE_STEP steps are run for each slide.
     */
    private final long OPTION_INTVL = 40;         //interval of Slide Show
    private final float OPTION_DURATION_OUT = 2000f;   //duration time of fade out
    private final int OPTION_SLIDE_STEP = 20;     //times to slide
    private final int LIMIT_OPTIONS_ACTIVITY = 1000;
    private final int ADMIN_INTENT_ACTIVITY = 1002;
    private final int WETHER_PAGE_ACTIVITY = 1003;
    private final int GOOGLE_AUTH_ACTIVITY = 1004;
    private final int REQUEST_PERMISSION = 1;
    /**
     * This value is the sentinel returned by calcSwipeArcCos for a tap.
     */
    private final int CONST_SLEEP_IF_NO_RESPONSE = -100;
    private final int CONST_CONNECTION_TIMEOUT = 100000; //100sec.
    /**
     * The refresh interval is in milliseconds: 3,000,000 ms is 50 minutes.
     */
    private final long CONST_GP_REFLESH_INT = 3000000;
    protected static final String CONST_PREF_ERRMOVIES = "ErrMovies";
    protected static final String CONST_RAINCLOUDRADAR = "com.melvodex.yamato.raincloudradar";
    private final String CONST_TAG_WAKELOCK = "SlideshowClock:Lightsensor";

    //General Options
    private boolean OPTION_NO_SLEEP = true;
    private boolean OPTION_LOCK_SCREEN = false;
    private boolean OPTION_LOCK_SETTINGS = false;
    /**
     * The time is written as hour and minute separated by "x", in 24-hour form.
     */
    private String OPTION_SLEEPAT = "23x00";
    private String OPTION_STARTUP = "07x00";
    private int OPTION_LUMINANCE = 0;
    private String OPTION_PING_HOST = "";
    private String OPTION_SELECTED_ALBUM = "";
    private int OPTION_NOCOMP_UPPER_SIZE = 2000;
    private boolean OPTION_MAXSIZE_AUTOADJUST = true;

    //SlideShowOptions
    private boolean OPTION_RANDOM = true;
    private int OPTION_SLIDESHOW_MODE = 0;
    private float OPTION_DURATION = 10000f;    //duration time to display
    private double OPTION_ZOOM_MAX = 0.3;
    private int OPTION_BRIGHTNESS = 200;
    private float OPTION_ALPHA = 1f;

    //Clock options
    private boolean OPTION_SLIDE_OUT = true;
    private int OPTION_DIALTYPE = 3;
    private int OPTION_HANDSTYPE = 1;
    private boolean OPTION_SECOND_HAND = true;
    private float OPTION_HANDSCALE_RATIO = 1f;
    private float OPTION_HANDSCALE_RATIO_L = 1f;
    private int OPTION_DATE_RATIO = 10;
    private String OPTION_LANG_WEEK = "auto";
    private String OPTION_CLOCK_COLOR = "255,255,255";
    private boolean OPTION_NTP_CORRECTION = false;
    public static String OPTION_NTP_SERVER = "time-a.nist.gov";
    public static String OPTION_NTP_SERVER_JP = "ntp.nict.jp";

    //Weather options
    private boolean OPTION_WEATHER_INFO = false;
    private String OPTION_POSTAL_CODE = "1000005";
    private String OPTION_WORLD_LOCATION = "Tokyo,jp";
    private int OPTION_WEATHER_ICONSIZE = 80;
    private boolean OPTION_WEATHER_RAINCLOUDRADAR = false;

    //Movie option
    private boolean OPTION_SLIDESHOW_IMAGE = true;
    private int OPTION_MOVIESHOW_LOOP_DURATION_MIN = 0;
    protected boolean OPTION_MOVIESHOW_FADE = true;
    private String OPTION_MOVIESHOW_FADE_COLOR = "0,0,0";
    private boolean OPTION_MOVIESHOW_MUTE = true;

    //Calendar Options
    private int OPTION_CALENDAR_GOOLGE_AGREE = -1;
    private boolean OPTION_SLIDESHOW_SLIDING = true;
    private boolean OPTION_CLOCK_CALENDAR = true;
    private boolean OPTION_CALENDAR_ID_SCHEDULE_PASS = true;
    private int OPTION_CALENDAR_ID_SCHEDULE = -1;
    private int OPTION_CALENDAR_ID_HOLIDAY = -1;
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
    private boolean OPTION_GP_WiFi = true;
    private int OPTION_GP_MAX_FILES = 1000;

    private final Handler mFadeOutHandler = new Handler();


    private ImageView mACDial;
    private ImageView mACHandHour;
    private ImageView mACHandMinute;
    private ImageView mACHandSecond;
    private Bitmap mACDialBitmap;

    private TextView mDate;
    private SCCalendarView mCalendar;

    private boolean mWeatherPreSetting;
    private WeatherThread mWeatherThread;
    private ImageView mWeatherView;

    private float OPTION_SCALE_STEP = 0.001f;

    private Animation mAnimationFadeIn;
    private Animation mAnimationFadeOut;

    private Clock mClock;

    //for Slide Show
    private ArrayList<String> mImgAlbumList;
    private ArrayList<String> mImgAlbumPathList;
    private ArrayList<String> mImgFileList;
    private MovieView mMV;
    private int mPausePostion;

    private int mSelectedAlbumIndex;

    private SlideShow mSS1 = new SlideShow();
    private SlideShow mSS2 = new SlideShow();
    private ImageView mVFader;
    private MatrixImageView mZim1;
    private MatrixImageView mZim2;

    private final String[] mWeekDays = new String[7];
    private Context mThisContext = this;

    private SensorManager mSensorManager;

    //for Screen Lock & Daydreaming
    private DevicePolicyManager mDevicePolicyManager;
    private KeyguardManager mKm;
    private ComponentName mComponentName;
    private PowerManager.WakeLock mWakeLock;
    /**
     * This interval is in milliseconds.
     */
    private final long mHandSecondMove = 100;
    private PendingIntent mPpendingIntent;

    private boolean mPermissionDenied = false;
    private int mImgIndex = 0;
    private boolean mAlbumChanged = false;

    private Random mRand = new Random();
    private Point mDisplaySize = new Point();
    private boolean mIsDaydreaming = false;
    private boolean mIsDaydreamingStartBirght = true;
    private AlarmManager mAlarmManager = null;

    //for Sleep time
    private int mSleepAtHour = 0;
    private int mSleepAtMin = 0;
    private boolean mSleepAt = false;
    private int mStartUpHour = 0;
    private int mStartUpMin = 0;
    private boolean mStartUp = false;
    private boolean mIsNowPinging = false;

    private int mPreLuminance = 0;

    //for Weather
    private WeatherInfo mWeatherInfo = new WeatherInfo();
    private boolean mIsInJapan = false;
    /**
     * This is a countdown value for OpenWeatherMap requests.
     */
    private int mWeatherTimerOWM = 90;

    private int mShortMovieCounter = 0;
    private int mShortMovieCounterMax = 0;

    private WifiManager mWifiManager;

    private boolean mbDontLock = false;

    private AsyncPingRequest mPingRequest;

    private String mGPAccountName = "";
    private String mGPAccountType = "";
    private String mGPToken = "";
    private ProgressDialog mDlgProgress = null;
    private boolean mbActivityResult = false;
    private ArrayList<String> mGPMovieIDList;
    private long mGPStartTime;
    private int mGPFileNotFound = 0;


    private boolean mNavigationBarVisible;

    private final Handler mHideHandler = new Handler();

    private final Runnable mHidePart2Runnable = new Runnable() {
        @Override
        public void run() {

            // Delayed removal of status and navigation bar
            if (mControlsView != null) {
                // LOW_PROFILE, FULLSCREEN and HIDE_NAVIGATION hide the bars. LAYOUT_STABLE and
                // LAYOUT_HIDE_NAVIGATION keep the layout from jumping when the bars hide, and
                // IMMERSIVE_STICKY makes swiped-in bars hide again by themselves.
                mControlsView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    };

    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar returns null when the theme has no action bar.
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };


    private static boolean bShowFileName = false;
    private static boolean bNeedRedraw;
    /**
     * This runnable is posted on mHideHandler to hide the UI after a delay. Posting it again with
     * a new delay postpones the hide.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * This flag is static, so it is shared by all instances of the activity. Touches are ignored
     * while it is false.
     */
    private static boolean isActive = true;

    private static Point mPointSwipeStart = new Point();
    private static Point mPointSwipeEnd = new Point();

    // Returns the swipe angle in radians, or -100 when the swipe is too short (a tap)
    private static double calcSwipeArcCos() {
        // The distance is in raw touch pixels, so the 200 px tap threshold does not scale with
        // screen density.
        double dLength = Math.sqrt(Math.pow(mPointSwipeEnd.x - mPointSwipeStart.x, 2)
                + Math.pow(mPointSwipeEnd.y - mPointSwipeStart.y, 2));
        // Swipes shorter than 200 px count as taps. -100 matches CONST_SLEEP_IF_NO_RESPONSE, which
        // onTouch compares against, so the two values must stay equal.
        if (dLength < 200) return -100.0;
        // acos of dx/length gives 0 for a pure rightward swipe and pi for a pure leftward one,
        // whatever the vertical direction. For example, dx=-300 and dy=50 give length≈304 and
        // acos(-0.986)≈2.98.
        return Math.acos((mPointSwipeEnd.x - mPointSwipeStart.x) / dLength);
    }

    private String getImgFileList(int i) {
        if (mImgFileList == null) return "";
        // Out-of-range indexes, including negatives left by the backward-swipe arithmetic, return
        // "" instead of throwing.
        if (i >= 0 && i <= mImgFileList.size() - 1) return mImgFileList.get(i);
        return "";
    }


    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (isActive && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // These points are static and shared by every instance, so they are recreated here
                // if they were ever cleared.
                if (mPointSwipeStart == null) mPointSwipeStart = new Point();
                mPointSwipeStart.set((int) motionEvent.getX(), (int) motionEvent.getY());
            } else if (isActive && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (mPointSwipeEnd == null) mPointSwipeEnd = new Point();
                mPointSwipeEnd.set((int) motionEvent.getX(), (int) motionEvent.getY());
                double dWipeArg = calcSwipeArcCos();
                // An exact double comparison works here because -100 is produced directly from the
                // literal in calcSwipeArcCos, not from any calculation.
                if (dWipeArg == CONST_SLEEP_IF_NO_RESPONSE) {
                    // While running as a daydream over a locked keyguard, any tap stops
                    // SCDaydreamService and closes the activity. It does not interact with the
                    // clock.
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

                        if (OPTION_CLOCK_CALENDAR) {
                            // A tap below and to the right of the date view's top-left corner
                            // toggles between clock and calendar. Any other tap shows the current
                            // file name.
                            if (dx < nTouchX && dy < nTouchY) {
                                switchClockCalendar();
                            } else {
                                // showFileName is only called when a file list exists, so an empty
                                // album never reaches it.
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
                    // Above 2.8 rad (about 160°), the swipe is mostly leftward, and below 0.4 rad
                    // (about 23°) it is mostly rightward. Swipes between these angles fall through
                    // to the vertical handling.
                    if (dWipeArg > 2.8) { //swipe to the left
                        if (mImgFileList != null && mImgFileList.size() > 0) {
                            if (!OPTION_RANDOM) {
                                if (OPTION_SLIDESHOW_IMAGE) {
                                    // In image mode the index steps back by two and wraps to
                                    // size-2 once it drops below -1. For example, with 10 files,
                                    // index 0 becomes -2 and wraps to 8.
                                    mImgIndex -= 2;
                                    if (mImgIndex < -1) mImgIndex = mImgFileList.size() - 2;
                                } else {
                                    mImgIndex--;
                                    // In movie mode the index steps back by one and wraps to the
                                    // last file. For example, with 10 files, index 0 becomes 9.
                                    if (mImgIndex < 0) mImgIndex = mImgFileList.size() - 1;
                                }
                            } else {
                                // In random order there is no "previous" file, so a left swipe
                                // just picks another file. The short-movie counters are reset so
                                // the next pick starts a fresh count.
                                mShortMovieCounterMax = 0;
                                mShortMovieCounter = 0;
                                setImgIndexNext();
                            }
                        } else return false;
                    } else if (dWipeArg < 0.4) {   //swipe to the right
                        if (mImgFileList != null && mImgFileList.size() > 0) {
                            // A right swipe always resets the short-movie counters. The index is
                            // only advanced here in movie mode. In image mode the slide show
                            // restart below moves to the next picture.
                            mShortMovieCounterMax = 0;
                            mShortMovieCounter = 0;
                            if (!OPTION_SLIDESHOW_IMAGE)
                                setImgIndexNext();
                        } else return false;
                    } else if (calcSwipeArcSin() > 0) {
                        // Upward or downward swipes whose calcSwipeArcSin is positive bring back
                        // the navigation bar, then hide it again after AUTO_HIDE_DELAY_MILLIS.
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
                                            // The movie ID is saved before the index moves on, so
                                            // the item that was on screen is the one recorded.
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

                    // With sliding enabled, only the slide show whose mStatus is 1 is restarted,
                    // so the other one keeps its state. Without sliding, mSS1 is always the one
                    // used.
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
                    } else if (mImgIndex > 0) {
                        // The movie for the updated index is played immediately instead of waiting
                        // for the current one to finish.
                        playMovie(getImgFileList(mImgIndex)); //run again
                    }
                }
            }
            // The touch is never consumed here, so the view's own touch handling still runs.
            return false;
        }
    };

    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final int UI_ANIMATION_DELAY = 300;
    private View mControlsView;
    private final Runnable mFadeOutRunnable = new Runnable() {
        public void run() {
            // This runnable is posted on mFadeOutHandler so the fade-out starts after a delay
            // rather than immediately.
            mVFader.startAnimation(mAnimationFadeOut);
        }
    };

}
