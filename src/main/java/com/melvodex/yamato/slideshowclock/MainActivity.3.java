package com.melvodex.yamato.slideshowclock;
import android.Manifest;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.orhanobut.hawk.Hawk;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.apache.commons.lang.RandomStringUtils;

/**
 * An example full-screen activity that shows and hides the system UI (i.e. status bar and navigation/system bar) with user interaction.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {

  public static String OPTION_NTP_SERVER = "time-a.nist.gov";
  private static boolean isActive = true;
  private static boolean bNeedRedraw = false;


  // objects about display
  private MovieView mMV;
  private ImageView mVFader;
  private MatrixImageView mZim1, mZim2;
  private AsyncPingRequest mPingRequest;
  private TextView mDate;
  private ImageView mACDial, mACHandSecond, mACHandMinute, mACHandHour;
  private SCCalendarView mCalendar;
  private View mControlsView;
  private ImageView mWeatherView;
  private Animation mAnimationFadeIn, mAnimationFadeOut;
  private Clock mClock;
  private SensorManager mSensorManager;
  private DevicePolicyManager mDevicePolicyManager;
  private ComponentName mComponentName;
  private WifiManager mWifiManager;
  private PowerManager.WakeLock mWakeLock;
  private WeatherThread mWeatherThread;
  private KeyguardManager mKm;

  private long mGPStartTime;

  private final String[] mWeekDays;
  private Point mDisplaySize;

  private int mShortMovieCounter, mShortMovieCounterMax;
  private Context mThisContext;
  private boolean mSleepAt;
  private int mSleepAtHour, mSleepAtMin;
  private SlideShow mSS1, mSS2;
  private ProgressDialog mDlgProgress;
  private boolean mIsNowPinging;
  private boolean mIsInJapan;
  private int mWeatherTimerOWM;
  private boolean mbDontLock;

  // about preferences
  private boolean OPTION_NO_SLEEP;
  private boolean OPTION_LOCK_SETTINGS;
  private int OPTION_LUMINANCE;
  private String OPTION_PING_HOST;
  private boolean OPTION_SECOND_HAND;
  private boolean OPTION_WEATHER_INFO;
  private boolean OPTION_CLOCK_CALENDAR;
  private int OPTION_CALENDAR_GOOLGE_AGREE;

  // for slidewshow & movieshow options
  private ArrayList<String> mImgFileList;
  private ArrayList<String> mImgAlbumList;
  private ArrayList<String> mGPMovieIDList;
  private int mSelectedAlbumIndex;
  private boolean mAlbumChanged;
  private int mImgIndex;
  private boolean mPermissionDenied;
  private boolean OPTION_SLIDESHOW_IMAGE;
  private int OPTION_MOVIESHOW_LOOP_DURATION_MIN;
  protected boolean OPTION_MOVIESHOW_FADE;
  private boolean OPTION_MOVIESHOW_MUTE;
  private boolean OPTION_GP_USING;
  private int OPTION_GP_MAX_FILES;

  private String mGPAccountName;
  private String mGPAccountType;

  private void initialize() {
    setKeepScreenON(OPTION_NO_SLEEP);
    mKm = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

    // From API 27 the activity methods replace the deprecated window flags for showing over the
    // lock screen.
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
      // R.string.def_week must hold at least seven comma-separated names. Fewer makes arraycopy
      // throw, and the catch below then skips the rest of initialize().
      System.arraycopy(getString(R.string.def_week).split(","), 0, mWeekDays, 0, 7);

      mControlsView = (RelativeLayout) findViewById(R.id.mainlayout);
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
      mMV.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
          // The completion listener only advances to the next file after the movie has been
          // measured on a tick, because -1 means measurement is still pending.
          if (mShortMovieCounterMax > -1) {
            setImgIndexNext();
            playMovie(getImgFileList(mImgIndex));
          }
        }
      });

      mMV.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          saveErrMovieID();
          // Returning true marks the error as handled, so MediaPlayer does not also call the
          // completion listener.
          return true;
        }
      });
      // This marks the first movie as unmeasured, so the tick listener computes its loop limit.
      mShortMovieCounterMax = -1;

      mVFader = findViewById(R.id.SSCVideoFader);
      mAnimationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
      mAnimationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
      getDisplaySize();
      mMV.init(mDisplaySize, OPTION_MOVIESHOW_MUTE, OPTION_MOVIESHOW_LOOP_DURATION_MIN);
      mIsInJapan = IsInJapan();
      mWeatherTimerOWM = 90;

      // A luminance of 0 or less turns light sensing off and removes the listener if one was
      // registered.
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

      mClock = new Clock(this, OPTION_NTP_SERVER);

      mClock.AddClockTickListner(
          new OnClockTickListner() {
            private boolean mWeatherGetSuccess = true;

            public void OnTick(Time t) {
              Log.d("Tick Test per Second", DateFormat.format("h:mm:ss aa ", t.toMillis(true)).toString());

              // The clock keeps ticking while the activity is inactive, but all display and
              // refresh work is skipped.
              if (!isActive) return;

              float tessel, psec, mpsec;
              psec = t.second;
              if (OPTION_CLOCK_CALENDAR) {
                // The hands only animate when the second changes. This keeps a repeated tick
                // within the same second from restarting the rotation.
                if (mClock.preSecond != psec) {
                  if (OPTION_SECOND_HAND) {
                    mACHandSecond.startAnimation(getRotation(psec - 1.0f, psec));
                  }
                  mpsec = t.minute;
                  // tessel is the minute hand's start angle in minutes and mpsec its end. At
                  // 10:15:30, tessel = 29/60 + 15 ≈ 15.483 and mpsec = 15.5, so the hand eases
                  // forward one second's worth.
                  tessel = (psec - 1.0f) / 60.0f + mpsec;
                  mpsec += psec / 60.0f;
                  mACHandMinute.startAnimation(getRotation(tessel, mpsec));
                }
                mClock.preSecond = psec;
              }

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

              if (OPTION_GP_USING) {
                if (OPTION_SLIDESHOW_IMAGE) {
                  // Images start only when there are files to show and no progress dialog is open,
                  // which means no account fetch is underway.
                  if (!mSS1.bStart && mImgFileList != null && mImgFileList.size() > 0) {
                    if (mDlgProgress == null) {
                      startImage();
                    }
                  }
                }
              }

              if (!OPTION_SLIDESHOW_IMAGE) {
                if (mImgFileList != null) {
                  if (mMV.isPlaying()) {
                    // mShortMovieCounterMax = -1 means the current movie has not been measured
                    // yet. Each branch below sets it to 0 or a positive limit, so this setup runs
                    // only once per movie.
                    if (mShortMovieCounterMax == -1) {
                      if (mMV.mDurationSec > 0) {
                        // The movie is shorter than the loop duration, so playback is capped by a
                        // tick counter. With a 3-minute option, the max is 180 ticks and the
                        // fade-out starts at 180000 ms minus the fade length.
                        if (mMV.mDurationSec < OPTION_MOVIESHOW_LOOP_DURATION_MIN * 60) {
                          mShortMovieCounterMax = OPTION_MOVIESHOW_LOOP_DURATION_MIN * 60;
                          mShortMovieCounter = 0;
                          if (OPTION_MOVIESHOW_FADE) {
                            setMovieFadeOut(OPTION_MOVIESHOW_LOOP_DURATION_MIN * 60000 - (int) mAnimationFadeOut.getDuration());
                          } else {
                            setMovieFadeOut(0);
                          }
                        } else {
                          // A max of 0 means "play to natural end". The counter branch below then
                          // never stops the movie, and the completion listener advances instead.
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

              // Per-minute work runs at second 1, not 0, so it happens once a minute. The date and
              // calendar refresh at 00:00 is caught by this same tick.
              if (psec == 1) {
                if (OPTION_CLOCK_CALENDAR) {
                  displayClock(false);
                  if (t.hour == 0 && t.minute == 0) {
                    displayDate();
                  }
                } else {
                  if (t.hour == 0 && t.minute == 0) {
                    displayCalendar();
                  }
                }


                // Sleep-at only applies while the screen is being held on. Releasing the hold lets
                // the system screen-off timeout take over, so a timeout of 0 or less cannot put
                // the device to sleep.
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

                if (OPTION_NO_SLEEP) {
                  // A ping is not started while one is already running or a wake lock is held, so
                  // at most one ping request is in flight. An empty host disables pinging.
                  if (mWakeLock == null && !mIsNowPinging) {
                    if (OPTION_PING_HOST.length() > 0) {
                      mPingRequest = new AsyncPingRequest(-100);
                      mPingRequest.execute(1);
                    }
                  }
                }

                if (OPTION_GP_USING) {
                  if (mGPAccountName != null && mGPAccountName.length() > 0) {
                    // A refetch starts when 3,000,000 ms (50 minutes) have passed since
                    // mGPStartTime, or when no album switch is pending and the file list is null
                    // or empty. Both lists are replaced before the auth thread starts, so the tick
                    // loop sees an empty list until it fills.
                    if ((System.currentTimeMillis() - mGPStartTime) > 3000000 || (!mAlbumChanged && (mImgFileList == null || mImgFileList.size() == 0))) {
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
                  if (mIsInJapan) {
                    // In Japan, weather refreshes at minutes 1, 11, 21 and so on, and retries
                    // every minute after a failed fetch.
                    if (t.minute % 10 == 1 || !mWeatherGetSuccess) {
                      getWeatherInfo();
                    }
                  } else {
                    // Outside Japan the countdown starts at 90. Note that this branch is only
                    // reached when t.second is 1, so the condition on second 0 is never true here.
                    if (t.second == 0) {
                      mWeatherTimerOWM -= 1;
                      if (mWeatherTimerOWM == 0) {
                        getWeatherInfo();
                      }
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
      mVFader.setOnTouchListener(mDelayHideTouchListener);
      mCalendar.setOnTouchListener(mDelayHideTouchListener);

      getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

        @Override
        public void onSystemUiVisibilityChange(int arg0) {
          displayClock(true);
        }
      });

      // When setDefaultOptions returns true, defaults were just written. Below API 23 storage
      // access needs no runtime request, so images are listed right away.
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

      // -1 means no image is shown yet, so the first advance selects index 0.
      mImgIndex = -1;
      mZim1 = findViewById(R.id.SSCImageView);
      mZim2 = findViewById(R.id.SSCImageView2);

      // Each slideshow is given the other one as its partner, so the two image views alternate.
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


  private void confirmGoogleCalendarAccess(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(android.R.drawable.ic_lock_lock);
    builder.setMessage(R.string.opt_calendar_access_dialog_msg).setTitle(R.string.opt_calendar_access_dialog_title);
    builder.setPositiveButton(R.string.def_permit, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        OPTION_CALENDAR_GOOLGE_AGREE = 1;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The agreement is stored as a string under "intGoogleAgree".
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


  public void LockScreen() {
    if (mKm == null) mKm = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    // When the keyguard is already locked, nothing is done. Locking happens only with a secure
    // keyguard; without admin rights, the admin request is launched and mbDontLock is set.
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
        // Request code 1002 identifies this admin request in onActivityResult.
        startActivityForResult(intent, 1002);
      }
    }
  }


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
            // The typed text must exactly equal the stored Hawk password. If no password is
            // stored, calling toString on it throws.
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
    // This returns false whatever the outcome, because the dialog's answer arrives later in its
    // callbacks.
    return false;
  }


  /**
   * Touch listener to use for in-layout UI controls to delay hiding the
   * system UI. This is to prevent the jarring behavior of controls going away
   * while interacting with activity UI.
   */
  private final View.OnTouchListener mDelayHideTouchListener;


}
