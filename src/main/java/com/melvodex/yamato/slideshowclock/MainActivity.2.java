package com.melvodex.yamato.slideshowclock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.transition.Fade;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.orhanobut.hawk.Hawk;

import org.apache.commons.lang.RandomStringUtils;

import java.security.SecureRandom;

public class MainActivity extends AppCompatActivity implements SensorEventListener {
    private MovieView mMV;
    private Clock mClock;
    private static boolean isActive = true;
    private View mControlsView;
    private boolean mNavigationBarVisible;
    private boolean mIsDaydreaming;
    private boolean mIsDaydreamingStartBirght;
    private boolean mWeatherPreSetting;
    private PowerManager.WakeLock mWakeLock;
    private static Point mPointSwipeStart = new Point();
    private static Point mPointSwipeEnd = new Point();
    private int mPausePostion;
    private boolean OPTION_NO_SLEEP;
    private boolean OPTION_WEATHER_INFO;
    private int OPTION_CALENDAR_GOOLGE_AGREE;
    private final Handler mHideHandler;
    private boolean mPermissionDenied;
    /**
     * Returns the swipe angle in radians from the start and end points, or -100 when the swipe is
     * under 200 px long. Screen y grows downward, so start.y - end.y makes an upward swipe
     * positive. Example: start (0,500), end (0,200) gives r = 300 and asin(300/300) = π/2. Any
     * result is within [-π/2, π/2], so -100 cannot be mistaken for an angle.
     */
    private static double calcSwipeArcSin() {
        //x^2+y^2 √(x^2+y^2)
        //x → mPointSwipeStart.x - mPointSwipeEnd.x
        //y → mPointSwipeStart.y - mPointSwipeEnd.y
        double r = Math.sqrt(Math.pow((mPointSwipeEnd.x - mPointSwipeStart.x), 2) + Math.pow((mPointSwipeEnd.y - mPointSwipeStart.y), 2));
        // The -100 sentinel sits far outside the asin range, so callers can test for it.
        if (r < 200) {return -100f;} //認識不可
        //プラス方向が下になるので逆転
        return Math.asin((double) (mPointSwipeStart.y - mPointSwipeEnd.y) / r);
    }

    /**
     * Maps 0 to storage, 1 to calendar, 2 to media images and 3 to media video; any other id
     * returns without asking. Every request uses request code 1, so onRequestPermissionsResult
     * tells them apart by permission name, not by code.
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
            // When the permission is already granted, only storage (0) moves on, by resuming; the
            // other ids do nothing here.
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
                    1 );
        }
    }

    // 結果の受け取り
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        // An interrupted request can deliver empty arrays, so this returns before indexing them.
        if (permissions.length == 0 || grantResults.length == 0) { return; }

        if (requestCode == 1) {
            // Only grantResults[0] is checked, and the outcome is applied to every permission in
            // the array. This matches requestReadPermission, which always asks for one permission
            // at a time.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                /* permission was granted, yay! do something */
                for (int i = 0; i < permissions.length; i++) {
                    String perms = permissions[i];
                    switch (perms) {
                        case Manifest.permission.READ_CALENDAR:
                            // 許可された場合の処理
                            OPTION_CALENDAR_GOOLGE_AGREE = 1;
                            // The value is stored as the string "1", not an int, under
                            // intGoogleAgree.
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("intGoogleAgree", "1");
                            editor.apply();
                            resume();
                            openSettings();
                            break;
                        // Once storage or media video is granted, this moves straight on to the
                        // calendar request, so the permissions are asked for in a chain, one after
                        // another.
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                        case Manifest.permission.READ_MEDIA_VIDEO:
                            requestReadPermission(1);
                            break;
                        case Manifest.permission.READ_MEDIA_IMAGES:
                        default:

                            break;
                    }
                }
            } else {
                /* permission denied, boo! Disable the
                   functionality that depends on this permission. */
                for (int i = 0; i < permissions.length; i++) {
                    String perms = permissions[i];
                    switch (perms) {
                        case Manifest.permission.READ_CALENDAR:
                            // 拒否された場合の処理
                            OPTION_CALENDAR_GOOLGE_AGREE = 0;
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("intGoogleAgree", "0");
                            editor.apply();
                            // On calendar denial, 20 SecureRandom characters drawn from codes 32
                            // to 126 (the end bound is exclusive) replace txtCalendarPassword.
                            // Hawk has to be built before put.
                            String strRandomString = RandomStringUtils.random(20, 32, 127, false, false, null, new SecureRandom());
                            Hawk.init(this).build();
                            Hawk.put("txtCalendarPassword", strRandomString);
                            resume();
                            openSettings();
                            break;
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                            // When the rationale can still be shown, the user only gets a warning.
                            // When it cannot, meaning the request was refused for good,
                            // mPermissionDenied is set as well.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initialize();

        Intent intent = getIntent();
        // Both extras come from the launching intent. luminance defaults to true, so a missing
        // extra counts as a bright start.
        mIsDaydreaming = intent.getBooleanExtra("daydreaming", false);
        mIsDaydreamingStartBirght = intent.getBooleanExtra("luminance", true);

        if (mIsDaydreaming) {
            // When daydreaming, the loaded options are read first, then no-sleep is forced on and
            // saved to preferences, so the choice persists after the screensaver ends.
            getOptions();
            OPTION_NO_SLEEP = true;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("chkNosleep", OPTION_NO_SLEEP);
            editor.apply();

            if (intent != null) {
                // This clears the flag on the stored intent, so a later getIntent() in this
                // activity does not see daydream mode again.
                intent.putExtra("daydreaming", false);
            }

            // Any wake lock that already exists is released and dropped before setKeepScreenON
            // runs again. On the null path, setKeepScreenON ends up being called twice.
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
        // Any pending hide is removed before posting, so only one scheduled hide is ever live.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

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
        // Cancelling the opposite runnable first means hide and show cannot both fire when toggled
        // quickly. The bars go away 300 ms after the action bar hides.
        mHideHandler.postDelayed(mHidePart2Runnable, 300);
    }

    @SuppressLint("InlinedApi")
    private void show() {
        // Show the system bar
        if (mControlsView != null) {
            // Layout flags only: the content stays laid out as fullscreen behind the bars that are
            // now showing.
            mControlsView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        mNavigationBarVisible = true;

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, 300);
    }

    private final Runnable mHideRunnable;

    private final Runnable mHidePart2Runnable;

    private final Runnable mShowPart2Runnable;
}
