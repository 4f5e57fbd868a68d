/*
 * Draws a month calendar as a vertical stack of rows: a month title between previous and next
 * arrows, a one-line schedule text, a weekday header, and six week rows of seven day cells, with a
 * clock in the last row's free cells. initThisMonth must be called once after construction. It
 * stores sizes, colours, the font and calendar IDs, then calls set(), which loads that month's
 * holidays and schedules from the device calendar provider through getCalendar and rebuilds every
 * child view. Arrow and title touches change mYear and mMonth and call set() again, and tapping a
 * day shows its holiday and schedule text, optionally behind a password dialog. All text sizes
 * derive from mCalendarLineHeight, one eleventh of the display height.
 */
package com.melvodex.yamato.slideshowclock;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AnalogClock;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.orhanobut.hawk.Hawk;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Between month changes the view keeps only its fields, because set() discards and recreates every
 * child. Any reference to a child view is therefore valid only until the next rebuild.
 */
public class SCCalendarView extends LinearLayout {

    private static final String TAG = "SCCalendarView";

    private Context mContext;

    private LinearLayout mWeekLayout;
    private TextView mMonthView;
    private AnalogClock mAnalogClock2;
    private TextClock mTextClock2;
    private LinearLayout mMonthLayout;
    private LinearLayout mScheduleLayout;
    private TextView mTextSchedule;
    /**
     * Per-day texts for the shown month, indexed by day of month 1 to 31 with slot 0 unused. A
     * null slot means nothing is planned that day, and several events on one day are joined, each
     * followed by a space.
     */
    private String[] mScheduleList;
    /**
     * Holiday titles for the shown month, with the same 32-slot layout as mScheduleList, filled
     * from the holiday calendar ID.
     */
    private String[] mHolidayList;

    /**
     * Six rows fit every month: at most six leading blanks plus 31 days is 37 cells, which is
     * within the 42 available.
     */
    private static final int MAX_WEEK = 6;
    private static final int WEEKDAYS = 7;

    /**
     * mMonth is zero-based (0 is January), as in java.util.Calendar, and mYear is the full year.
     * The arrows change both and set() reads them.
     */
    private int mYear, mMonth;
    /**
     * One LinearLayout per week row, in display order. The list is replaced with a new one on
     * every rebuild.
     */
    private ArrayList<LinearLayout> mWeeks;
    private String[] mWeekDays;
    private Typeface mFont;
    /**
     * Display density taken in initThisMonth. Text sizes divide a pixel length by it and pass the
     * result as DIP, so the text renders at about that many pixels.
     */
    private float mScaleDensity;
    private Point mDisplaySize;

    /**
     * These colours are static, so every instance shares them, and setOptionColor overwrites them
     * on each initThisMonth.
     */
    private static int SCHEDULE_COLOR = Color.GREEN;
    private static int HOLIDAY_COLOR = Color.RED;
    private static int SATERDAY_COLOR = Color.CYAN;
    private static int DEFAULT_COLOR = Color.WHITE;
    private static int TODAY_COLOR = Color.WHITE;
    /**
     * Zero is a fully transparent ARGB colour, so no day row, today's included, gets a visible
     * background.
     */
    private static final int TODAY_BACKGROUND_COLOR = 0;
    private static final int DEFAULT_BACKGROUND_COLOR = 0;
    /**
     * When true, schedule titles are masked and revealed only after the password dialog in
     * setScheduleText accepts the stored password.
     */
    private boolean mNeedSchedulePass = true;
    private static final String SCHEDULE_SECRET_TEXT = "*****";
    private static final int TEXT_SCHEDULE_COLOR = Color.WHITE;

    private int mWeatherIconSize = 0;
    /**
     * Height in pixels of one day row. initThisMonth sets it to one eleventh of the display
     * height, and every text size and the row height derive from it.
     */
    private float mCalendarLineHeight = 10.0f;
    /**
     * Bound to the looper of the thread that constructs the view. It runs mFadeOutRunnable after a
     * delay.
     */
    private final Handler mFadeOutHandler = new Handler();
    private TextView viewMonthPre;
    private TextView viewMonthNext;
    /**
     * When true, today's cell takes the schedule, holiday or weekend colour and a larger size, and
     * other days shrink in portrait. When false, today keeps the normal size and takes
     * TODAY_COLOR.
     */
    private boolean ENLARGE_TODAY = true;
    /**
     * Receives clock long-clicks through switchClockCalendar and clock clicks through showMessage.
     */
    private MainActivity mMainActivity;
    private float mAlpha = 1.0f;

    /**
     * Holds a Calendar day constant (SUNDAY = 1 to SATURDAY = 7) naming the weekday of the first
     * column.
     */
    private int BIGINNING_DAY_OF_WEEK = Calendar.SUNDAY;
    /**
     * Column indices 0 to 6 that get the holiday colour and the Saturday colour. set() recomputes
     * them from BIGINNING_DAY_OF_WEEK.
     */
    private int HOLIDAY_COLUMN = 0;
    private int SATERDAY_COLUMN = 6;
    /**
     * Calendar provider IDs for schedule and holiday events. A value of -1 skips the query, so the
     * matching list stays all null.
     */
    private int mSchduleID = -1;
    private int mHolidayID = -1;


    /**
     * Builds no children, so nothing is visible until initThisMonth runs.
     */
    public SCCalendarView(final Context context) {
        this(context, null);
    }

    /**
     * Only prepares empty state. mScaleDensity, mFont and mWeekDays stay unset until
     * initThisMonth, and every create method depends on them.
     */
    public SCCalendarView(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        mContext = context;
        mDisplaySize = new Point();
        mWeeks = new ArrayList<LinearLayout>();
    }

    /**
     * 表示幅や位置
     */
    private float mDaySizeRatioMonth = 0.9f;
    /**
     * These fractions of mCalendarLineHeight size the month title, schedule line, weekday labels,
     * day numbers, today's number and the clock. initThisMonth overwrites all of them.
     */
    private boolean mIsMonthItalic = true;
    private float mDaySizeRatioText = 0.5f;
    private float mDaySizeRatioWeek = 0.4f;
    private float mDaySizeRatio = 0.7f;
    private float mDaySizeRatioToday = 1.0f;
    private float mDaySizeRatioClock = 0.8f;
    /**
     * The year appears in the title only in landscape, and only when this is true.
     */
    private boolean mIsCalendarShowYear = true;
    /**
     * True puts an AnalogClock in the last row, false a TextClock.
     */
    private boolean mTypeClock = true;

    /**
     * Adds the single schedule and holiday text line under the title, and setScheduleText writes
     * into mTextSchedule. Its size is mDaySizeRatioText of a row height, e.g. 0.5 × 174.5 px / 3 =
     * 29 DIP on a 1920 px tall screen of density 3.
     */
    private void createScheduleView(final Context context) {

        mScheduleLayout = new LinearLayout(context);
        mTextSchedule = new TextView(context);
        mTextSchedule.setTextColor(TEXT_SCHEDULE_COLOR);
        mTextSchedule.setGravity(Gravity.CENTER);
        int wk2 = (int) (mDaySizeRatioText * mCalendarLineHeight/mScaleDensity);
        mTextSchedule.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wk2);
        // setPadding takes pixels, so 16 DIP is converted by the density.
        mTextSchedule.setPadding(0, 0, 0, (int) (16.0f * mScaleDensity));
        mTextSchedule.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        mScheduleLayout.addView(mTextSchedule);
        addView(mScheduleLayout,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
    }


    /**
     * Builds the title row from '<', the month name and '>'. All three use one size,
     * mDaySizeRatioMonth of a row height.
     */
    private void createMonthView(final Context context) {

        mMonthLayout = new LinearLayout(context);
        // Both arrows share these weight-1 params while the title has weight 3, so the title gets
        // three fifths of the row width.
        final  LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

        mMonthView = new TextView(context);
        mMonthView.setAlpha(mAlpha);
        mMonthView.setGravity(Gravity.CENTER_HORIZONTAL);
        int wk2 = (int) (mDaySizeRatioMonth * mCalendarLineHeight/mScaleDensity);
        mMonthView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wk2);
        // When not italic, the title keeps the TextView's default typeface instead of mFont.
        if  (mIsMonthItalic) {
            mMonthView.setTypeface(mFont, Typeface.ITALIC);
        }
        mMonthView.setPadding(0, 0, 0, (int) (16.0f * mScaleDensity));
        mMonthView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 3.0f));
        // The title also works as a pair of arrows. A touch in its left third goes back one month,
        // one in its right third goes forward, and the middle does nothing. Returning false leaves
        // the event unconsumed.
        mMonthView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int)event.getX();
                int width = v.getWidth();

                if (x < width/3) {
                    showPrevNextMonth(true);
                }
                else if (x > width*2/3){
                    showPrevNextMonth(false);
                }

                return false;
            }
        });

        viewMonthPre = new TextView(context);
        viewMonthPre.setText("<");
        viewMonthPre.setGravity(Gravity.RIGHT);
        viewMonthPre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wk2);
        viewMonthPre.setTypeface(mFont, Typeface.BOLD);
        viewMonthPre.setTextColor(Color.WHITE);
        viewMonthPre.setLayoutParams(lp);
        viewMonthPre.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int)event.getX();
                // Touches within the first mWeatherIconSize pixels of the '<' view are ignored.
                if (x > mWeatherIconSize)
                {
                    showPrevNextMonth(true);
                }
                return false;
            }
        });

        viewMonthNext = new TextView(context);
        viewMonthNext.setText(">");
        viewMonthNext.setGravity(Gravity.LEFT);
        viewMonthNext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wk2);
        viewMonthNext.setTypeface(mFont, Typeface.BOLD);
        viewMonthNext.setTextColor(Color.WHITE);
        viewMonthNext.setLayoutParams(lp);
        viewMonthNext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The '>' view has no dead zone, so any touch moves forward one month.
                showPrevNextMonth(false);
                return false;
            }
        });

        mMonthLayout.addView(viewMonthPre);
        mMonthLayout.addView(mMonthView);
        mMonthLayout.addView(viewMonthNext);

        addView(mMonthLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

    }

    /**
     * Cancels any pending arrow animation and, for a positive timeout, schedules it again. Calling
     * it on every month change restarts the delay instead of stacking runs, and a timeout of zero
     * or less only cancels.
     */
    private void setPreNextFadeOut(long timeout) {
        // フェードアウトのイベントを削除
        mFadeOutHandler.removeCallbacks(mFadeOutRunnable);
        // フェードアウトのイベントをセット
        if (timeout > 0) mFadeOutHandler.postDelayed(mFadeOutRunnable, timeout);
    }

    /**
     * Plays the fadein animation resource on both arrows. set() recreates the arrows, so this acts
     * on whichever arrows are current when it runs.
     */
    private final Runnable mFadeOutRunnable = new Runnable() {
        public void run() {
            viewMonthPre.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein));
            viewMonthNext.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein));
        }
    };

    /**
     * Steps mMonth by one and wraps across years; e.g. going back from month 0 gives month 11 of
     * the previous year and shows that year in a long toast. set() then reloads events and
     * rebuilds the whole view, and the arrow animation is rescheduled for two seconds later.
     */
    private void showPrevNextMonth(boolean isPrev)
    {
        if (isPrev) {
            mMonth--;
            if (mMonth < 0) {
                mYear--;
                mMonth = 11;
                Toast toast = Toast.makeText(mContext, String.valueOf(mYear), Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            mMonth++;
            if (mMonth > 11) {
                mYear++;
                mMonth = 0;
                Toast toast = Toast.makeText(mContext, String.valueOf(mYear), Toast.LENGTH_LONG);
                toast.show();
            }
        }
        set();
        setPreNextFadeOut(2000);
    }

    /**
     * Creates seven empty labels of equal weight. setWeeksCustom fills in their text and colours
     * after creation.
     */
    private void createWeekViews(final Context context) {

        mWeekLayout = new LinearLayout(context);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, BIGINNING_DAY_OF_WEEK);
        for (int i = 0; i < WEEKDAYS; i++) {

            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            // 週表示の位置調整
            tv.setPadding(0, 0, (int)(4.0f * mScaleDensity),0);
            tv.setTypeface(mFont, Typeface.NORMAL);
            int wk2 = (int) (mCalendarLineHeight*mDaySizeRatioWeek/mScaleDensity);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wk2);
            tv.setAlpha(mAlpha);

            // A zero width with weight 1 splits the row into seven equal columns whatever the
            // label lengths.
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight = 1.0f;
            mWeekLayout.addView(tv, lp);

            cal.add(Calendar.DAY_OF_MONTH, +1);
        }
        addView(mWeekLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Creates MAX_WEEK rows of seven equal-width day cells, each mCalendarLineHeight × 1.2 pixels
     * tall. setDays fills them in afterwards.
     */
    private void createDayViews(final Context context) {

        // 1日表示時の日付のテキストサイズをレイアウトの仕方で変える
        int sizeText = (int) (mDaySizeRatio * mCalendarLineHeight/mScaleDensity);
        // In portrait with ENLARGE_TODAY, ordinary days shrink by mDaySizeRatio /
        // mDaySizeRatioToday, while setDays sizes today separately. For example, 40 DIP with
        // ratios 0.7 and 1.0 becomes 28.
        if (ENLARGE_TODAY && mDisplaySize.x < mDisplaySize.y) {
            sizeText = (int) (sizeText * (mDaySizeRatio / mDaySizeRatioToday));
        }

        for (int i = 0; i < MAX_WEEK; i++) {

            LinearLayout ll = new LinearLayout(context);
            // Rows are kept in creation order so setDays can index them from 0 to 5.
            mWeeks.add(ll);
            // 週のレイアウトの高さ設定
            for (int day = 0; day < WEEKDAYS; day++) {

                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0,
                        (int) (mCalendarLineHeight * 1.2));
                lp.weight = 1.0f;
                final TextView tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);
                tv.setTypeface(mFont);
                tv.setAlpha(mAlpha);
                ll.addView(tv, lp);
            }
            addView(ll, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Reads five colours stored as "R,G,B" strings from the default shared preferences. The
     * fallbacks are white, white, red, cyan and green.
     */
    private void setOptionColor() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

        TODAY_COLOR = convRGBColor(sp.getString("skbCalendarColorToday", "255,255,255"));
        DEFAULT_COLOR = convRGBColor(sp.getString("skbCalendarColorDef", "255,255,255"));
        HOLIDAY_COLOR = convRGBColor(sp.getString("skbCalendarColorSun", "255,0,0"));
        SATERDAY_COLOR = convRGBColor(sp.getString("skbCalendarColorSat", "0,255,255"));
        SCHEDULE_COLOR = convRGBColor(sp.getString("skbCalendarColorPlan", "0,255,0"));

    }

    /**
     * Parses "R,G,B" into an opaque colour, e.g. "0,255,255" gives Color.rgb(0, 255, 255). A
     * string with fewer than three parts throws ArrayIndexOutOfBoundsException and a non-integer
     * part throws NumberFormatException. Neither is caught here, so the exception leaves
     * initThisMonth.
     */
    private int convRGBColor(String sRGB) {
        int[] rgb = new int[3];

        String[] tmpColors = sRGB.split(",");
        rgb[0] = Integer.parseInt(tmpColors[0]);
        rgb[1] = Integer.parseInt(tmpColors[1]);
        rgb[2] = Integer.parseInt(tmpColors[2]);

        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }

    /**
     * Stores every layout option, resets to the current month, picks the font, loads colours and
     * builds the view through set(). displaySize drives both the row height and the portrait or
     * landscape choices. dayOfWeek must hold seven labels starting with Sunday, and
     * beginningDayOfWeek takes a Calendar day constant.
     */
    public void initThisMonth(final MainActivity activity, final Point displaySize, final int weatherIconSize, String[] dayOfWeek,
                              final float daySizeRatioMonth, final boolean isMonthItalic, final float daySizeRatioText, final float daySizeRatioWeek, final float daySizeRatio, final float daySizeRatioToday, final float daySizeRatioClock,
                              boolean enlargeToday, final int beginningDayOfWeek,
                              boolean needSchedulePass, int scheduleID, int holidayID, final boolean typeClock, final int fontType, float alpha, final boolean isCalendarShowYear) {

        mMainActivity = activity;
        mDisplaySize = displaySize;

        mScaleDensity = mContext.getResources().getDisplayMetrics().density; // スケール
        // One eleventh of the display height per row; e.g. 1920 px gives about 174.5 px.
        mCalendarLineHeight = mDisplaySize.y * 1.0f / 11.0f;

        mTypeClock = typeClock;
        mWeatherIconSize = weatherIconSize;
        mAlpha = alpha;

        mWeekDays = dayOfWeek;

        mDaySizeRatioMonth = daySizeRatioMonth;
        mIsMonthItalic = isMonthItalic;
        mDaySizeRatioText = daySizeRatioText;
        mDaySizeRatioWeek = daySizeRatioWeek;
        mDaySizeRatio = daySizeRatio;
        mDaySizeRatioToday = daySizeRatioToday;
        mDaySizeRatioClock = daySizeRatioClock;

        mIsCalendarShowYear = isCalendarShowYear;
        ENLARGE_TODAY = enlargeToday;
        BIGINNING_DAY_OF_WEEK = beginningDayOfWeek;       // 1:Sunday 2:Monday 7:Saturday

        final String today = getToday();
        // getToday returns yyyy/MM/dd, so characters 0 to 3 are the year and 5 to 6 the month.
        // Subtracting 1 makes the month zero-based, so "03" becomes 2.
        mYear = Integer.parseInt(today.substring(0, 4));
        mMonth = Integer.parseInt(today.substring(5, 7)) - 1;

        mNeedSchedulePass = needSchedulePass;
        mSchduleID = scheduleID;
        mHolidayID = holidayID;

        // Values 1 to 4 choose monospace, sans-serif, serif or a font bundled in assets. Any other
        // value falls back to the default typeface.
        switch(fontType) {
            case 1:
                mFont =  Typeface.MONOSPACE;
                break;
            case 2:
                mFont =  Typeface.SANS_SERIF;
                break;
            case 3:
                mFont =  Typeface.SERIF;
                break;
            case 4:
                    mFont =  Typeface.createFromAsset(mContext.getAssets(), "Oranienbaum.ttf");
                break;
            default:
                mFont =  Typeface.DEFAULT;
                break;
        }

        // Colours must load before set(), which applies them to the title, the labels and the day
        // cells.
        setOptionColor();
        set();

        setPreNextFadeOut(2000);
    }

    /**
     * Rebuilds the month from scratch. It computes the weekend columns, reloads events for mYear
     * and mMonth, removes every child and recreates them from top to bottom as title, schedule
     * line, weekday row and week rows, then fills in the texts. The fill calls need the newly
     * created views, so they must stay after the create calls.
     */
    private void set() {

        // Maps the first weekday to the Sunday and Saturday columns. A Sunday start puts them at 0
        // and 6, a Saturday start at 1 and 0, and a Monday start at 6 and 5.
        switch (BIGINNING_DAY_OF_WEEK) {
            case Calendar.SUNDAY:
                HOLIDAY_COLUMN = 0;
                SATERDAY_COLUMN = 6;
                break;
            case Calendar.SATURDAY:
                HOLIDAY_COLUMN = 1;
                SATERDAY_COLUMN = 0;
                break;
            case Calendar.MONDAY:
                HOLIDAY_COLUMN = 6;
                SATERDAY_COLUMN = 5;
                break;
            default:
                // This branch is reached only for a start day other than Sunday, so the holiday
                // column becomes 6 and the Saturday column keeps its previous value.
                HOLIDAY_COLUMN = (BIGINNING_DAY_OF_WEEK == Calendar.SUNDAY) ? 0 : 6;
                break;
        }

        // Events load before the views are recreated. getCalendar expects a one-based month, hence
        // mMonth + 1.
        setSchedules(mYear, mMonth+1, mSchduleID);
        setHolidays(mYear, mMonth+1, mHolidayID);

        removeAllViews();
        mMonthView = null;
        mWeekLayout = null;
        mWeeks = new ArrayList<LinearLayout>();
        createMonthView(mContext);
        createScheduleView(mContext);
        createWeekViews(mContext);
        createDayViews(mContext);
        setTitle(mYear, mMonth);
        setWeeksCustom();
        setDays(mYear, mMonth);
    }

    /**
     * Formats the first day of the shown month. In landscape with mIsCalendarShowYear, the year is
     * added in Japanese order under the Japan locale and in English otherwise. In every other case
     * only the month name appears, in the default locale.
     */
    private void setTitle(final int year, final int month) {
        final Calendar cal = getTargetCalendar(year, month);

        final SimpleDateFormat sdf;
        // 縦表示の時は、月表示のみ
        if (mIsCalendarShowYear && mDisplaySize.x > mDisplaySize.y) {
            if (Locale.getDefault().equals(Locale.JAPAN)) {
                sdf = new SimpleDateFormat("yyyy年 MMMM");
            } else {
                sdf = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
            }
        } else {
            sdf = new SimpleDateFormat("MMMM");
        }
        mMonthView.setText(sdf.format(cal.getTime()));
        mMonthView.setTextColor(DEFAULT_COLOR);
    }

    /**
     * Labels the seven header cells to match the start day. With a Saturday start, column 0 takes
     * mWeekDays[6] and column 1 wraps to mWeekDays[0]. With a Monday start, columns 0 to 5 take
     * mWeekDays[1] to [6] and column 6 wraps to mWeekDays[0]. Each label is bold and coloured by
     * HOLIDAY_COLUMN and SATERDAY_COLUMN.
     */
    private void setWeeksCustom() {

        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, BIGINNING_DAY_OF_WEEK);
        for (int i = 0; i < WEEKDAYS; i++) {
            final TextView tv = (TextView) mWeekLayout.getChildAt(i);
            int dow = i;
            switch (BIGINNING_DAY_OF_WEEK) {
                case Calendar.SUNDAY:
                    tv.setText(mWeekDays[i]);
                    break;
                case Calendar.SATURDAY:
                    dow = i + 6;
                    if (dow > 6) dow = i - 1;
                    tv.setText(mWeekDays[dow]);
                    break;
                case Calendar.MONDAY:
                    dow = i + 1;
                    if (dow > 6) dow = 0;
                    tv.setText(mWeekDays[dow]);
                    break;
            }
            tv.setTextColor(i == HOLIDAY_COLUMN ? HOLIDAY_COLOR
                    : i == SATERDAY_COLUMN ? SATERDAY_COLOR : DEFAULT_COLOR);
            tv.setTypeface(mFont, Typeface.BOLD);

            cal.add(Calendar.DAY_OF_MONTH, +1);
        }
    }

    /**
     * Fills the grid for a zero-based month: blank leading cells, the numbers 1 up to the month
     * length, blank trailing cells, and a clock in the last row once the days run out. For
     * example, a 28-day month starting on the start day fills rows 0 to 3, leaves row 4 blank and
     * builds the clock as soon as row 5 begins.
     */
    private void setDays(final int year, final int month) {

        final Calendar cal = getTargetCalendar(year, month);

        // Number of blank cells before day 1 in the first row, from 0 to 6.
        int skip = getSkipCount(cal);
        // Number of days in the shown month, from 28 to 31.
        final int DAY_OF_MONTH = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // 今日
        final Calendar todayCal = Calendar.getInstance();
        final int year_today = todayCal.get(Calendar.YEAR);
        final int month_today = todayCal.get(Calendar.MONTH);
        final int day_today = todayCal.get(Calendar.DAY_OF_MONTH);

        int day = 1;
        for (int i = 0; i < MAX_WEEK; i++) {
            final LinearLayout ll = mWeeks.get(i);
            ll.setBackgroundColor(DEFAULT_BACKGROUND_COLOR);
            for (int j = 0; j < WEEKDAYS; j++) {
                final TextView tv = (TextView) ll.getChildAt(j);
                // Only the first row can have leading blanks, and skip counts them down.
                if (i == 0 && skip > 0) {
                    tv.setText(" ");
                    skip--;
                    continue;
                }

                // 6週目で有効な日がなくなる時は時計を表示
                if (i == MAX_WEEK - 1 && DAY_OF_MONTH < day) {
                    if (mTypeClock) {
                        // Each rebuild creates a new clock and stores it in the field, so
                        // getClockPos can locate it.
                        mAnalogClock2 = new AnalogClock(mContext);
                        mAnalogClock2.setLongClickable(true);
                        mAnalogClock2.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                mMainActivity.switchClockCalendar();
                                return true;
                            }
                        });
                        mAnalogClock2.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                mMainActivity.showMessage(R.string.msg_info_switch_to_clock);
                            }
                        });
                    } else {
                        mTextClock2 = null;
                        // TextClock needs API 17. On older devices no text clock is made, and the
                        // cell is handled like any trailing blank.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            mTextClock2 = new TextClock(mContext);
                            mTextClock2.setLongClickable(true);
                            mTextClock2.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    mMainActivity.switchClockCalendar();
                                    return true;
                                }
                            });
                            mTextClock2.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mMainActivity.showMessage(R.string.msg_info_switch_to_clock);
                                }
                            });
                        }
                    }
                    // Goes ahead only when the clock of the selected type was created.
                    if (!(mTypeClock && mAnalogClock2 == null || !mTypeClock && mTextClock2 == null)) {
                        // 3マス分取り除く
                        for (int k = 2; k < 5; k++) {
                            // Each removal shifts later children left, so these three calls remove
                            // the original cells 2, 4 and 6.
                            ll.removeViewAt(k);
                        }
                        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Weight 3 replaces the three removed weight-1 cells, keeping the row's
                        // total weight at 7.
                        lp.weight = 3.0f;
                        if (mTypeClock) {
                            lp.gravity = Gravity.CENTER;
                            mAnalogClock2.setAlpha(mAlpha);

                            // In portrait the analog clock scales by mDaySizeRatioClock ×
                            // mDaySizeRatio, e.g. 0.8 × 0.7 = 0.56. When the day ratio is 0.05 or
                            // less it uses mDaySizeRatioClock squared instead. In landscape it
                            // uses mDaySizeRatioClock alone.
                            if (mDisplaySize.x < mDisplaySize.y) {
                                // 縦画面で日数のデータが大きくなっている場合、それを参照する
                                if (mDaySizeRatio > 0.05f) {
                                    mAnalogClock2.setScaleX(mDaySizeRatioClock*mDaySizeRatio);
                                    mAnalogClock2.setScaleY(mDaySizeRatioClock*mDaySizeRatio);
                                } else {
                                    mAnalogClock2.setScaleX(mDaySizeRatioClock * mDaySizeRatioClock);
                                    mAnalogClock2.setScaleY(mDaySizeRatioClock * mDaySizeRatioClock);
                                }
                            }
                            else {
                                mAnalogClock2.setScaleX(mDaySizeRatioClock);
                                mAnalogClock2.setScaleY(mDaySizeRatioClock);
                            }
                            ll.addView(mAnalogClock2, 2, lp);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                // The text clock is sized the same way; e.g. 0.8 × 174.5 / 3 = 46
                                // DIP, which portrait multiplies by 0.7 to give 32.
                                int sizeText = (int) (mDaySizeRatioClock * mCalendarLineHeight/mScaleDensity);
                                if (mDisplaySize.x < mDisplaySize.y) {
                                    if (mDaySizeRatio > 0.05f) {
                                        sizeText = (int) (mDaySizeRatio * sizeText);
                                    } else {
                                        sizeText = (int) (mDaySizeRatioClock * mCalendarLineHeight / mScaleDensity);
                                    }
                                }
                                mTextClock2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);
                                mTextClock2.setTextColor(DEFAULT_COLOR);
                                mTextClock2.setGravity(Gravity.CENTER);
                                mTextClock2.setAlpha(mAlpha);
                                ll.addView(mTextClock2, 2, lp);
                            }
                        }
                        // Leaves the inner loop, so the rest of that row is not filled with
                        // blanks.
                        break;
                    }
                }

                // Cells after the last day stay blank and get no touch listener.
                if (DAY_OF_MONTH < day) {
                    tv.setText(" ");
                    continue;
                }

                // Tapping a numbered cell reads its number back from the text and shows that day's
                // holiday and schedule, asking for the password first when needed. Blank cells
                // trim to empty and do nothing, and any failure is swallowed.
                tv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            TextView tv2 = (TextView) v;
                            String s = (String) tv2.getText();
                            s = s.trim();
                            if (s != null && s.length() > 0) {
                                int day = Integer.parseInt(s);
                                setScheduleText(day, true, true);
                            }
                        } catch (Throwable t) {
                        }
                        return false;
                    }
                });
                tv.setText(String.valueOf(day));

                // month is zero-based here, matching Calendar.MONTH.
                final boolean IS_TODAY = (year_today == year) && (month_today == month) && (day_today == day);
                // The index is valid because mScheduleList has 32 slots and day never exceeds
                // DAY_OF_MONTH at this point.
                final boolean IS_SCHEDULED = mScheduleList[day]!=null && mScheduleList[day].length() > 0;

                // True for any date in the holiday column, and for a date in any other column that
                // has holiday text.
                final boolean IS_HOLIDAY_SUNDAY = (j != HOLIDAY_COLUMN && mHolidayList[day] != null && mHolidayList[day].length() > 0) || (j == HOLIDAY_COLUMN);
                final boolean IS_SATURDAY = j == SATERDAY_COLUMN;

                // Colour priority is schedule, then holiday or Sunday, then Saturday, then
                // default. Today follows it only with ENLARGE_TODAY and otherwise takes
                // TODAY_COLOR.
                if (IS_TODAY) {
                    if (ENLARGE_TODAY) {
                        // 予定
                        if (IS_SCHEDULED) {
                            tv.setTextColor(SCHEDULE_COLOR);
                        } else if (IS_HOLIDAY_SUNDAY) {
                            tv.setTextColor(HOLIDAY_COLOR);
                        } else if (IS_SATURDAY) {
                            tv.setTextColor(SATERDAY_COLOR);
                        } else {
                            tv.setTextColor(DEFAULT_COLOR);
                        }
                    } else {
                        tv.setTextColor(TODAY_COLOR);
                    }

                    tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    tv.setTypeface(mFont, Typeface.BOLD);
                    // Landscape sizes today with mDaySizeRatioToday. Portrait uses mDaySizeRatio
                    // when it is above 0.1 and mDaySizeRatioToday otherwise; e.g. 1.0 × 174.5 / 3
                    // gives 58 DIP.
                    if (ENLARGE_TODAY) {
                        // 横画面の時はそのままの大きさで
                         if (mDisplaySize.x > mDisplaySize.y) {
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (mDaySizeRatioToday * mCalendarLineHeight / mScaleDensity));
                        } else {
                            // 広幅で日数のデータが大きくなっている場合、それに準じて設定する
                            if (mDaySizeRatio > 0.1) {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (mDaySizeRatio * mCalendarLineHeight / mScaleDensity));
                            } else {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (mDaySizeRatioToday * mCalendarLineHeight / mScaleDensity));
                            }
                        }
                    }

                    // 当日は日付横に予定追加して表示する
                    setScheduleText(day, false, true);

                    ll.setBackgroundColor(TODAY_BACKGROUND_COLOR);
                } else {
                    if (IS_SCHEDULED) {
                        tv.setTextColor(SCHEDULE_COLOR);
                    } else if (IS_HOLIDAY_SUNDAY) {
                        tv.setTextColor(HOLIDAY_COLOR);
                    } else if (IS_SATURDAY) {
                        tv.setTextColor(SATERDAY_COLOR);
                    } else {
                        tv.setTextColor(DEFAULT_COLOR);
                    }
                    tv.setTypeface(mFont, Typeface.NORMAL);
                }
                day++;
            }
        }
    }

    /**
     * Writes a day's holiday and schedule into the schedule line, with the holiday first on its
     * own line. In password mode, displayString false shows the schedule as asterisks. With
     * displayString and startalarm both true, a password dialog opens while only the holiday
     * shows. Without password mode the schedule text appears directly.
     */
    private void setScheduleText(int day, boolean displayString, boolean startalarm) {
        // Nothing can be written before the schedule view exists.
        if (mTextSchedule == null) return;

        String holidayString = mHolidayList[day]==null?"":mHolidayList[day];

        if (mScheduleList[day] != null) {
            if (mNeedSchedulePass) {
                if (displayString) {
                    if (startalarm) {
                        final EditText editView = new EditText(mContext);
                        editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_lock_lock)
                                .setTitle(R.string.def_password)
                                .setView(editView)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                // 「OK」時の処理
                                                Hawk.init(mContext).build();
                                                // Hawk is initialised here before reading. The typed
                                                // text must equal the value stored under
                                                // txtCalendarPassword exactly.
                                                if (editView.getText().toString().compareTo(Hawk.get("txtCalendarPassword").toString()) == 0) {
                                                    // Passing startalarm false takes the reveal branch
                                                    // below instead of opening another dialog.
                                                    setScheduleText(day, true, false);
                                                } else {
                                                    Toast toast = Toast.makeText(mContext, mContext.getString(R.string.msg_err_password_different), Toast.LENGTH_LONG);
                                                    toast.show();
                                                }
                                            }
                                        }
                                )
                                        // 「キャンセル」時の処理
                                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        // Shown while the dialog is open. After a wrong password only the holiday
                        // text remains.
                        mTextSchedule.setText(holidayString);
                    } else {
                        if (holidayString.length() > 0) {
                            mTextSchedule.setText(holidayString + "\n" + mScheduleList[day]);
                            } else {
                            mTextSchedule.setText(mScheduleList[day]);
                            }
                    }
                } else {
                    if (holidayString.length() > 0) {
                        mTextSchedule.setText(holidayString + "\n" + SCHEDULE_SECRET_TEXT);
                    } else {
                        mTextSchedule.setText(SCHEDULE_SECRET_TEXT);
                    }
                }
            } else {
                if (holidayString.length() > 0) {
                    mTextSchedule.setText(holidayString + "\n" + mScheduleList[day]);
                } else {
                    mTextSchedule.setText(mScheduleList[day]);
                }
            }
        } else if (holidayString.length() > 0) {
            mTextSchedule.setText(holidayString);
        } else {
            mTextSchedule.setText("");
        }
    }

    /**
     * Counts the cells between the start weekday and cal's weekday, wrapping across the week. A
     * Monday start (2) with a month beginning on Sunday (1) gives 7 - 2 + 1 = 6 blanks. A Sunday
     * start (1) with a Wednesday (4) gives 3.
     */
    private int getSkipCount(final Calendar cal) {

        int dayofWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (BIGINNING_DAY_OF_WEEK > dayofWeek) {
            dayofWeek = WEEKDAYS - BIGINNING_DAY_OF_WEEK + dayofWeek;
        } else {
            dayofWeek = dayofWeek - BIGINNING_DAY_OF_WEEK;
        }
        return dayofWeek;
    }

    /**
     * Returns midnight on the first of a zero-based month. clear() drops the current time, so only
     * the year, month and day are set.
     */
    private Calendar getTargetCalendar(final int year, final int month) {
        final Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, 1);
        return cal;
    }

    /**
     * Returns the screen position of the current clock type's top-left corner. It gives (-1, -1)
     * when that clock was never created or reports (0, 0).
     */
    protected Point getClockPos() {
        Rect rect = new Rect();
        int loc[] = {0,0};
        if (mTypeClock) {
            if (mAnalogClock2 != null) mAnalogClock2.getLocationOnScreen(loc);
        } else {
            if (mTextClock2 != null) mTextClock2.getLocationOnScreen(loc);
        }
        if (loc[0] == 0 && loc[1] == 0) {
            loc[0] = -1;
            loc[1] = -1;
        }
        return new Point(loc[0], loc[1]);
    }

    /**
     * Allocates a fresh 32-slot schedule array for a one-based month and fills it from calendar
     * id. With id -1 every slot stays null.
     */
    private void setSchedules(int year, int month, int id){
        mScheduleList = new String[32];
        if (id > -1) {
            getCalendar(2, year, month, id);
        }
    }

    /**
     * Same as setSchedules, but fills mHolidayList through getCalendar kind 1.
     */
    private void setHolidays(int year, int month, int id){
        mHolidayList = new String[32];
        if (id > -1) {
            getCalendar(1, year, month, id);
        }
    }

    /**
     * 今日の日付を取得
     *
     * @return 今日の日付
     */
    private String getToday() {
        // Uses the default locale and time zone. initThisMonth and getCalendar both parse this
        // pattern.
        final SimpleDateFormat formatYMD = new SimpleDateFormat(
                "yyyy/MM/dd");
        return formatYMD.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 予定を取得します
     *
     * @return 予定内容
     */
    public String getCalendar(int kind, int year, int month, int id) {

        // kind 0 sets mScheduleList to null and returns the titles of events from today's midnight
        // to 36 hours later, separated by spaces. kind 1 fills mHolidayList and kind 2 fills
        // mScheduleList for a one-based month. Any exception is printed and the cursor is closed.
        Cursor cursor = null;
        // 予定
        String sche = "";
        try {
            long date_from = 0;
            long date_to   = 0;
            long start_to  = 0;

            if (kind == 0) {
                mScheduleList = null;
                final String today = getToday();
                final SimpleDateFormat formatYMD = new SimpleDateFormat(
                        "yyyy/MM/dd");
                date_from = formatYMD.parse(today).getTime();
                // 36時間後まで
                date_to = date_from + 129600000L;
                // For the today window, both end limits are the same instant.
                start_to = date_to;
            } else {
                final String targetDate = String.format("%4d/%02d/01", year, month);

                final Calendar cal = Calendar.getInstance();
                final String startday = targetDate.substring(0, 8) + "01";
                final SimpleDateFormat fm = new SimpleDateFormat("yyyy/MM/dd");
                final Date d = fm.parse(startday);
                date_from = d.getTime();
                cal.setTime(d);
                // Events start within the month and end by the second of the next month, so an
                // event that runs past midnight of the last day still counts.
                cal.add(Calendar.MONTH, 1);
                // start_to is midnight on the first of the next month. For month 12, Calendar
                // rolls over into January of the following year.
                start_to = cal.getTime().getTime();
                cal.add(Calendar.DAY_OF_MONTH, 1);
                date_to = cal.getTime().getTime();
            }

            // Without READ_CALENDAR nothing is queried, the arrays stay as they are, and the empty
            // string is returned.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            } else {
                ContentResolver cr = mContext.getContentResolver();
                Uri uri = CalendarContract.Events.CONTENT_URI;
                String[] EVENT_PROJECTION = new String[]{
                        CalendarContract.Events._ID,
                        CalendarContract.Events.TITLE, // タイトル
                        CalendarContract.Events.DTSTART, // 開始
                        CalendarContract.Events.DTEND, // 終了
                        CalendarContract.Events.ACCESS_LEVEL,  // 公開レベル
                        CalendarContract.Events.AVAILABILITY, // 空き時間の表示
                        CalendarContract.Events.VISIBLE  // 表示/非表示
                };
                // 対象とするカレンダー情報を指定
                String[] params = {"%@gmail.com", "com.google", Long.toString(date_from), Long.toString(date_to), String.valueOf(id), Long.toString(start_to)};
                // The event's account name must end in @gmail.com and its account type must be
                // com.google. It must start at or after date_from and end by date_to. It must
                // belong to calendar id and start before start_to. The params bind to the
                // placeholders in that order.
                String selection = "((account_name like ?) AND (account_type = ?) AND (dtstart >= ?) AND (dtend <= ?) AND (calendar_id = ?) AND (dtstart < ?))";

                cursor = cr.query(
                        uri,
                        EVENT_PROJECTION,
                        selection,
                        params,
                        null);

                // Each event's title and a trailing space are appended to the slot for its start
                // day, so two events on one day give "A B ".
                for (boolean isMore = cursor.moveToFirst(); isMore; isMore = cursor.moveToNext()) {
                    long eventId = cursor.getLong(0);
                    String title = cursor.getString(1);
                    long dtstart = cursor.getLong(2);
                    long dtend = cursor.getLong(3);
                    int access = cursor.getInt(4);
                    int avail = cursor.getInt(5);
                    int visible = cursor.getInt(6);
                    if (kind == 0) sche = sche+title + " ";
                    if (kind >= 1) {
                        // The "dd" format yields 1 to 31, which fits the 32-slot arrays.
                        SimpleDateFormat fm = new SimpleDateFormat("dd");
                        // Start day is taken in the default time zone.
                        int day = Integer.parseInt(fm.format(dtstart));
                        switch (kind) {
                            case 1:
                                if (mHolidayList[day] == null) mHolidayList[day] = "";
                                mHolidayList[day] = mHolidayList[day] + title + " ";
                                break;
                            case 2:
                                if (mScheduleList[day] == null) mScheduleList[day] = "";
                                mScheduleList[day] = mScheduleList[day] + title + " ";
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ログ
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Non-empty only for kind 0.
        return sche;
    }

    // カレンダーのIDと名前の一覧を「ID,名前」の形式で取得する
    public ArrayList<String> getCalendarIDs() {
        // The list starts with a "-1" entry for no calendar, followed by one entry per calendar
        // with a non-null name. Without READ_CALENDAR it comes back empty, without even the "-1"
        // entry. On an exception a toast shows the message and null is returned.
        ArrayList<String> list = new ArrayList<String>();

        ContentResolver cr = mContext.getContentResolver();
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.NAME,
        };
        Uri calendars = CalendarContract.Calendars.CONTENT_URI;

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = null;
            try {
                String calID = "";
                String name = "";

                list.add("-1," + mContext.getString(R.string.opt_calendar_nogoogle));
                cursor = cr.query(calendars, projection, null, null, null);
                if (cursor.moveToFirst()) {
                    final int idName = cursor.getColumnIndex(CalendarContract.Calendars.NAME);
                    final int idID = cursor.getColumnIndex(CalendarContract.Calendars._ID);
                    do {
                        name = cursor.getString(idName);
                        calID = cursor.getString(idID);
                        if (name != null) {
                            list.add(calID + "," + name);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Toast toast = Toast.makeText(mContext, mContext.getString(R.string.msg_err_exception) + e.getLocalizedMessage(), Toast.LENGTH_LONG);
                toast.show();
                list = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }

}
