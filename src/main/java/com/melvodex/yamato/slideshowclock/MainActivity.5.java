package com.melvodex.yamato.slideshowclock;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Main screen activity: shows the clock, calendar, weather icon and either a two-view image
 * slideshow or a movie. It also receives sensor events.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {

    private static boolean bNeedRedraw = false;
    private ImageView mVFader, mWeatherView;
    private String mGPAccountName, mGPAccountType, OPTION_SLEEPAT;
    private String OPTION_STARTUP, OPTION_PING_HOST;
    private String OPTION_LANG_WEEK, OPTION_CLOCK_COLOR, OPTION_POSTAL_CODE, OPTION_MOVIESHOW_FADE_COLOR, OPTION_WORLD_LOCATION;
    private float OPTION_DURATION, OPTION_HANDSCALE_RATIO, OPTION_HANDSCALE_RATIO_L,
            OPTION_CALENDAR_FONTSIZE_RATIO, OPTION_CALENDAR_FONTSIZE_RATIO_MONTH, OPTION_CALENDAR_FONTSIZE_RATIO_TEXT,
            OPTION_CALENDAR_FONTSIZE_RATIO_WEEK, OPTION_CALENDAR_FONTSIZE_RATIO_TODAY, OPTION_CALENDAR_FONTSIZE_RATIO_CLOCK, OPTION_ALPHA;
    private double OPTION_ZOOM_MAX;
    private int OPTION_LUMINANCE, OPTION_NOCOMP_UPPER_SIZE, OPTION_BRIGHTNESS, OPTION_DIALTYPE,
            OPTION_HANDSTYPE, OPTION_DATE_RATIO, OPTION_WEATHER_ICONSIZE, OPTION_CALENDAR_FONT, OPTION_GP_MAX_FILES,
            OPTION_CALENDAR_ID_SCHEDULE, OPTION_CALENDAR_ID_HOLIDAY, OPTION_CALENDAR_GOOLGE_AGREE, OPTION_CALENDAR_FIRSTDAY;
    private boolean OPTION_NO_SLEEP, OPTION_MAXSIZE_AUTOADJUST, OPTION_RANDOM, OPTION_SLIDE_OUT, OPTION_SECOND_HAND,
            OPTION_NTP_CORRECTION, OPTION_WEATHER_INFO, OPTION_SLIDESHOW_IMAGE, OPTION_MOVIESHOW_MUTE,
            OPTION_CALENDAR_TODAY_BIG, OPTION_CLOCK_CALENDAR, OPTION_SLIDESHOW_SLIDING, OPTION_GP_USING, OPTION_GP_WiFi,
            OPTION_LOCK_SCREEN, OPTION_LOCK_SETTINGS, OPTION_CALENDAR_MONTH_ITALIC, OPTION_CALENDAR_TYPECLOCK, OPTION_CALENDAR_ID_SCHEDULE_PASS;
    protected boolean OPTION_MOVIESHOW_FADE;
    private int OPTION_MOVIESHOW_LOOP_DURATION_MIN;

    private boolean mbDontLock, mWeatherPreSetting, mIsDaydreamingStartBirght;
    private MatrixImageView mZim1, mZim2;
    private SlideShow mSS1, mSS2;
    private MovieView mMV;
    private Point mDisplaySize;
    private ArrayList<String> mImgFileList, mGPMovieIDList, mImgAlbumList;
    private boolean mbActivityResult, mAlbumChanged;
    private int mSelectedAlbumIndex;


    /**
     * Handles three request codes: 1002 is the device-admin request for the lock screen, 1004 is
     * the account picker, and 1000 is the settings screen. mbActivityResult is set for every
     * result, even a cancelled one.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mbActivityResult = true;
        mbDontLock = false;
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                showMessage(R.string.msg_info_permit_admin);
            } else {
                // A refused admin request turns the lock-screen option off and saves it, so the
                // stored preference does not keep asking for a permission that was never granted.
                OPTION_LOCK_SCREEN = false;
                saveOption("chkLockScreen", OPTION_LOCK_SCREEN);
                showMessage(R.string.msg_warn_canceled_admin);
            }

        } else if (requestCode == 1004) {
            // A null intent means the picker returned no account, so no authentication thread is
            // started.
            if (data != null) {
                mGPAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                mGPAccountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                new GPAuthThread(mGPAccountName, mGPAccountType).start();
            }

        } else if (requestCode == 1000) {
            mIsDaydreamingStartBirght = true;
            // Settings changes are applied only on RESULT_OK with an intent. The clock redraw
            // below still runs on a cancel.
            if (resultCode == AppCompatActivity.RESULT_OK && requestCode == 1000 && data != null) {
                // Options are reloaded first, because every branch below reads the new OPTION_
                // values.
                getOptions();

                boolean isImageShowModeChanged = data.getBooleanExtra("showModeChanged", false);
                boolean isAlbumChanged = data.getBooleanExtra("albumChanged", false);
                boolean isErrListChanged = data.getBooleanExtra("errListChanged", false);

                // A changed error list forces the album list to be rebuilt, the same as a changed
                // album.
                if (isErrListChanged) {
                    isAlbumChanged = true;
                }

                if (isAlbumChanged) {
                    mAlbumChanged = true;
                }

                if (OPTION_GP_USING) {
                    boolean isConnected = isWifiConnected();

                    // This is the same as "WiFi not required, or WiFi connected".
                    if ((OPTION_GP_WiFi && isConnected) || !OPTION_GP_WiFi) {

                        // A show-mode change rebuilds the remote lists from scratch. Capacity is
                        // OPTION_GP_MAX_FILES, and the movie ID list stays null in image mode.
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
                            // A stored account name is authenticated first. With no name, a
                            // request with arguments 1 and "" starts at once.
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


                    // This stops whichever player the new mode no longer uses. In image mode with
                    // an unchanged mode, the slideshows are stopped so the rebuilt album can
                    // restart them.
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
                    // Without remote photos the movie ID list is not used, so it is cleared and
                    // dropped.
                    if (mGPMovieIDList != null) {
                        mGPMovieIDList.clear();
                        mGPMovieIDList = null;
                    }

                    if (OPTION_SLIDESHOW_IMAGE) {
                        mZim1 = findViewById(R.id.SSCImageView);
                        // Each slideshow is given the other as its partner. mSS1 is marked as
                        // shown, so it is the first one displayed.
                        mSS1.init("ss1", mZim1, mSS2);
                        mSS1.bShow = true;

                        mZim2 = findViewById(R.id.SSCImageView2);
                        mSS2.init("ss2", mZim2, mSS1);

                        // With sliding, every slideshow marked shown is started. Otherwise only
                        // mSS1 is initialised, with no argument.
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
                        // With fading on, the screen is covered; without it, the fader view is
                        // hidden and the fade-out is set to 0.
                        if (OPTION_MOVIESHOW_FADE) {
                            coverScreen(false);
                        } else {
                            mVFader.setVisibility(View.GONE);
                            setMovieFadeOut(0);
                        }

                        // A failing movie init is only printed, so the calendar, weather and clock
                        // updates below still run.
                        try {
                            mMV.init(mDisplaySize, OPTION_MOVIESHOW_MUTE, OPTION_MOVIESHOW_LOOP_DURATION_MIN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // OPTION_CLOCK_CALENDAR false means calendar mode, so the calendar is drawn again
                // with the new settings.
                if (!OPTION_CLOCK_CALENDAR) {
                    displayCalendar();
                }


                // Weather is fetched or cleared only when the switch differs from its earlier
                // value. An unchanged switch leaves the current icon alone.
                if (mWeatherPreSetting != OPTION_WEATHER_INFO) {
                    if (OPTION_WEATHER_INFO) {
                        getWeatherInfo();
                    } else {
                        mWeatherView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icoon_mono_none, null));
                    }
                }

                // The icon size is in dp and is converted to pixels, for example 48 dp at density
                // 2.0 gives 96 px square.
                int pixels = (int) (OPTION_WEATHER_ICONSIZE * getResources().getDisplayMetrics().density);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pixels, pixels);
                mWeatherView.setLayoutParams(layoutParams);
            }
            displayClock(true);


        }
    }



    /**
     * Full redraw of the screen. Options must load before the file list, display size and clock,
     * since all of them read OPTION_ values.
     */
    private void drawScreen(boolean bClock) {
        // The 100 passed to delayedHide is presumably a delay in milliseconds.
        delayedHide(100);
        bNeedRedraw = bClock;

        getOptions();
        // The local image list is read only when remote photos are off; otherwise the lists come
        // from the remote request threads.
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

        // A missing lstSelectedAlbum means there are no saved preferences, so the whole base set
        // is written from the current OPTION_ values.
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
            // Duration is held in milliseconds but stored in whole seconds, for example 10000 ms
            // is stored as "10".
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

        // Each later check tests one marker key of a group. Only when that key is missing is the
        // whole group written, and keys already set are left as they are.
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
            // The weekday language comes from the device language. Any language not listed stays
            // "auto".
            edit.putString("txtPingHost", OPTION_PING_HOST);
            // Set Week language....
            OPTION_LANG_WEEK = "auto";   // Default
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
            // "1" selects movie mode and "0" selects image mode.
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
            // "1" selects calendar mode and "0" selects clock mode.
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
            // This list uses the opposite sense: "0" when OPTION_CALENDAR_TYPECLOCK is true.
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
            // The account name starts as a single tab character, not as an empty string.
            edit.putString("txtGPAccountName", "\t");
            edit.putBoolean("swGPWiFi", OPTION_GP_WiFi);
            edit.putString("txtGPMaxFiles", String.valueOf(OPTION_GP_MAX_FILES));
            iWantToEdit = true;
        }

        // Movies with errors
        if (!prf.contains("lstErrMovies")) {
            // lstErrMovies is stored as an int, unlike the list values above, which are strings.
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
            // The old single album value, which may be "", becomes the only member of the new set.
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
            edit.putString("skbZoomRatio", String.valueOf(OPTION_ZOOM_MAX));
            edit.putBoolean("swSlideScroll", true);
            iWantToEdit = true;
        }

        // Auto adjust time by NTP
        if (!prf.contains("chkNTPCorrection")) {
            edit.putBoolean("chkNTPCorrection", OPTION_NTP_CORRECTION);
        } else {
            if (!iWantToEdit) {
                return false;
            }
        }

        // apply() writes asynchronously, so a read straight after this returns the values from the
        // editor's in-memory commit.
        edit.apply();
        return true;
    }



}
