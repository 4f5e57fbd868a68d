package com.melvodex.yamato.slideshowclock;
import android.Manifest;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SensorEventListener {
	//コンテンツとオプション
	private SCCalendarView mCalendar;
	private MatrixImageView mZim1;
	private MatrixImageView mZim2;
	private MovieView mMV;
	private SlideShow mSS1;
	private SlideShow mSS2;
	private ArrayList<String> mImgFileList;
	private ArrayList<String> mImgAlbumList;
	private ArrayList<String> mGPMovieIDList;
	private boolean mAlbumChanged;
	private boolean mbActivityResult;
	private ImageView mWeatherView;
	private ProgressDialog mDlgProgress;
	private final String[] mWeekDays;

	private String mGPAccountName;
	private String mGPAccountType;
	private int mSelectedAlbumIndex;
	private int mImgIndex;
	private SensorManager mSensorManager;
	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager mKm;
	private boolean mbDontLock;
	private boolean mPermissionDenied;
	private boolean mIsInJapan;

	private float OPTION_ALPHA;
	private boolean OPTION_NO_SLEEP;
	private boolean OPTION_LOCK_SCREEN;
	private int OPTION_LUMINANCE;
	private boolean OPTION_NTP_CORRECTION;
	private boolean OPTION_WEATHER_INFO;
	private int OPTION_WEATHER_ICONSIZE;
	private int OPTION_CALENDAR_GOOLGE_AGREE;
	private boolean OPTION_WEATHER_RAINCLOUDRADAR;
	private boolean OPTION_SLIDESHOW_IMAGE;
	private int OPTION_MOVIESHOW_LOOP_DURATION_MIN;
	protected boolean OPTION_MOVIESHOW_FADE;
	private String OPTION_MOVIESHOW_FADE_COLOR;
	private boolean OPTION_SLIDESHOW_SLIDING;
	private boolean OPTION_CLOCK_CALENDAR;
	private boolean OPTION_GP_USING;
	private boolean OPTION_GP_WiFi;
	private int OPTION_GP_MAX_FILES;

	private Animation mAnimationFadeIn;
	private ImageView mVFader;
	private int mPausePostion;
	private boolean mIsDaydreaming;
	private boolean mIsDaydreamingStartBirght;
	private Clock mClock;
	private static boolean isActive = true;
	public static String OPTION_NTP_SERVER = "time-a.nist.gov";
	public static String OPTION_NTP_SERVER_JP = "ntp.nict.jp";
	private boolean mIsNowPinging;
	private boolean mWeatherPreSetting;

	private static boolean bNeedRedraw = false;
	private static boolean bShowFileName = false;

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
								// Saving 40 suppresses this dialog, because resume() shows it only
								// while the stored value is below 40.
								saveOption("confirmedNewFeatures", 40);
							}
						})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				}).show();
		return false;
	}

	private boolean openSettings() {
		// Leaving for settings must not trigger the screen lock in onPause.
		mbDontLock = true;
		mAlbumChanged = false;
		// While calendar consent has not been decided (negative value), the consent prompt is
		// shown instead of the settings screen.
		if (OPTION_CALENDAR_GOOLGE_AGREE < 0) {
			confirmGoogleCalendarAccess(this);
		} else {
			Intent intent = new Intent(this, OptionsActivity.class);
			if (mImgFileList != null) {
				if (mImgFileList != null) {
					int size = mImgFileList.size();
				}
			}
			intent.putStringArrayListExtra("albums", mImgAlbumList);
			intent.putExtra("gpusing", OPTION_GP_USING);
			intent.putExtra("gpaccount", mGPAccountName);
			intent.putExtra("gpaccounttype", mGPAccountType);
			intent.putExtra("week", mWeekDays);
			intent.putExtra("lock", OPTION_LOCK_SCREEN);
			intent.putExtra("google", OPTION_CALENDAR_GOOLGE_AGREE);
			// Calendar IDs are passed only when access has been agreed (value 1).
			if (OPTION_CALENDAR_GOOLGE_AGREE == 1) {
				ArrayList<String> calendarIDs = mCalendar.getCalendarIDs();
				if (calendarIDs != null) {
					intent.putStringArrayListExtra("calendarIDs", calendarIDs);
				}
			}
			startActivityForResult(intent, 1000);
		}
		return false;
	}

	private void showFileName(){
		if (!OPTION_GP_USING || !OPTION_SLIDESHOW_IMAGE) {
			// With a non-empty movie list in image mode, the name is flagged for the next draw
			// rather than shown as a toast.
			if (mGPMovieIDList != null && mGPMovieIDList.size() != 0) {
				if (OPTION_SLIDESHOW_IMAGE) {
					bShowFileName = true;
				} else {
					if (mImgIndex >= 0) {
						String fileName = getImgFileList(mImgIndex);
						if (OPTION_GP_USING) {
							// The index can run past the remote list, in which case an error text
							// is shown instead of the file name.
							if (mGPMovieIDList.size() > mImgIndex) {
								fileName = mGPMovieIDList.get(mImgIndex);
								// Remote movie entries hold a tab; only the text after the first
								// tab is shown. With no tab, indexOf gives -1 and the whole string
								// is kept.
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
				delayedHide(3000);
			}
		}
	}

	private void displayNavigationBar() {
		// While the keyguard is locked, a tap ends the daydream service and exits the process
		// instead of showing navigation.
		if (mKm.isKeyguardLocked()) {
			stopService(new Intent(MainActivity.this,SCDaydreamService.class));
			closeApp();
			return;
		}
		toggle();
		delayedHide(3000);
	}

	protected void switchClockCalendar() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed;

		ed = pref.edit();
		int onOff = 0;
		if (OPTION_CLOCK_CALENDAR) {
			onOff = 1;
		}
		// onOff records the state before the switch and is what gets saved. The field keeps the
		// toggled value.
		OPTION_CLOCK_CALENDAR = !(onOff == 1);
		ed.putString("lstClockCalendar", Integer.toString(onOff));
		ed.apply();
		mbDontLock = true;
		// The activity restarts itself with the same intent and no animation so the layout is
		// rebuilt. mbDontLock stops onPause from locking the screen during the restart.
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		startActivity(intent);
	}

	protected void onStop() {
		super.onStop();
	}

	@Override
    protected void onPause() {
        super.onPause();
		isActive = false;
		mIsNowPinging = false;
		mClock.StopTick();
		mWeatherPreSetting = OPTION_WEATHER_INFO;
		showProgress(false);

		mSS1.stop();
		mSS2.stop();
		setKeepScreenON(false);

		// The playback position is saved only when a movie is playing. Zero means the next start
		// loads the file from the beginning.
		if (mMV.isPlaying()) {
			mMV.pause();
			mPausePostion = mMV.getCurrentPosition();
		} else {
			mPausePostion = 0;
		}
		setMovieFadeOut(0);

		// The screen is locked only outside daydream mode, and not when this activity is leaving
		// for its own screens.
		if(!mIsDaydreaming) {
			if (OPTION_LOCK_SCREEN && !mbDontLock) {
				LockScreen();
			}
		}
	}

	private void resume() {
		if(mClock == null) {
			initialize();
		}

		// The NTP server is chosen from mIsInJapan before that flag is refreshed below, so on the
		// first resume the country check has not run yet.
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
			// Loading is skipped only when the WiFi-only option is set and WiFi is not connected.
			if ((OPTION_GP_WiFi && wifiConnected) || !OPTION_GP_WiFi) {
				boolean bgpSet = true;
				String aName = getGPAccount();
				// A missing account name or an empty account type turns the feature off and saves
				// that choice, so later resumes use local files instead.
				if (aName == null || mGPAccountType.length() == 0) {
					mGPAccountName = "";
					mGPAccountType = "";
					OPTION_GP_USING = false;
					saveOption("swGPUsing", false);
					showMessage(R.string.msg_err_gp_no_account);
					bgpSet = false;
				}
				if (bgpSet) {
					// A visible progress dialog means a load is already running, so a second load
					// is not started.
					if (mDlgProgress == null || !mDlgProgress.isShowing()) {
						// A null movie ID list marks image mode. In movie mode the list is rebuilt
						// by the load.
						if (OPTION_SLIDESHOW_IMAGE) {
							mGPMovieIDList = null;
						} else {
							mGPMovieIDList = new ArrayList<>();
						}
						mImgFileList = new ArrayList<>(OPTION_GP_MAX_FILES);
						mSelectedAlbumIndex = 0;
						mAlbumChanged = true;
						// A fresh start authenticates and reloads the album list with a progress
						// dialog shown. A return from another activity keeps the album list and
						// only requests the selected album again.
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
		// Only the remote path leaves mAlbumChanged set, so its asynchronous load can still see
		// it.
		if(!OPTION_GP_USING) {
			mAlbumChanged = false;
		}

		if (OPTION_WEATHER_INFO) {
			try {
				// The icon size option is in dp and is converted to pixels. For example, 48 at
				// density 2.0 gives 96 px.
				int iSize = (int) (OPTION_WEATHER_ICONSIZE * this.getResources().getDisplayMetrics().density);
				mWeatherView.setAlpha(OPTION_ALPHA);
				mWeatherView.setLayoutParams(new RelativeLayout.LayoutParams(iSize, iSize));

				getWeatherInfo();
			}catch( Exception ex){
				ex.printStackTrace();
			}
		}else{
			mWeatherView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icoon_mono_none, null));
		}
		mClock.StartTick();
		// The stored value is a string. Any value below 40 shows the dialog again, unless this
		// resume follows an activity result.
		if (Integer.parseInt(getOption("confirmedNewFeatures", "0")) < 40 && !mbActivityResult) {
			showNewFeatures();
		}
	}

	private String getOption(String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(key, defValue);
	}

	@Override
	protected void onResume() {
        super.onResume();

		// Storage permission is requested only on API 23–32; from API 33 image and video read
		// permissions replace it. On any path that requests a permission the method returns before
		// resume(), so the screen is rebuilt on the next onResume after the user answers.
		if ( Build.VERSION.SDK_INT >= 23 ){
			if ( Build.VERSION.SDK_INT <= 32
					&& ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (!mPermissionDenied) {
					confirmPermissions(this); // 権限チェック
					mbActivityResult = false;
					return;
				} else {
					showMessage(R.string.msg_warn_nopermission);
				}
			} else if ( Build.VERSION.SDK_INT >= 33 ){
				ArrayList<String> permissions = new ArrayList<String>();

				// Once a permission has been denied, mPermissionDenied keeps it out of the request
				// list so the request is not repeated on every resume. A granted permission clears
				// the flag.
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
					if (!mPermissionDenied) {
						permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
					}
				}else
				{
					mPermissionDenied = false;
				}
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
					if (!mPermissionDenied) {
						permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
					}
				}else
				{
					mPermissionDenied = false;
				}
				if (!permissions.isEmpty() ) {
					ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]),1);
					mbActivityResult = false;
					return;
				}
			} else if (OPTION_CALENDAR_GOOLGE_AGREE < 0) {
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
					OPTION_CALENDAR_GOOLGE_AGREE = 1;
				} else {
					OPTION_CALENDAR_GOOLGE_AGREE = 0;
				}
				saveOption("intGoogleAgree", OPTION_CALENDAR_GOOLGE_AGREE);
			}
		}

		// In daydream mode with a luminance threshold and no bright start, the screen stays
		// covered and a partial wake lock keeps the CPU running. resume() later releases that lock
		// and clears the field.
		if (!mIsDaydreaming) {
			resume();
		} else {
			if (OPTION_LUMINANCE > 0) {
				if (mIsDaydreamingStartBirght) {
					resume();
				} else {
					coverScreen(true);
					PowerManager powerManager = (PowerManager) getSystemService(MainActivity.POWER_SERVICE);
					mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SlideshowClock:Lightsensor");
					mWakeLock.acquire();
				}
			} else {
				resume();
			}
		}
		mbActivityResult = false;
	}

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
			// Whichever slideshow has not started is started. When both are running, the one
			// currently showing and not exiting gets a fresh delay, and both are reset if the
			// album changed.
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

	private void startMovie() {
		mMV.setVisibility(View.VISIBLE);
		mZim1.setVisibility(View.GONE);
		mZim2.setVisibility(View.GONE);

		if (OPTION_MOVIESHOW_FADE) {
			int r;
			int g;
			int b;
			r = g = b = 0;
			// The fade color is stored as "r,g,b", for example "0,0,0" for black. A value with
			// fewer than three parts throws here.
			String[] vals = OPTION_MOVIESHOW_FADE_COLOR.split(",");
			r = Integer.parseInt(vals[0]);
			g = Integer.parseInt(vals[1]);
			b = Integer.parseInt(vals[2]);
			mVFader.setColorFilter(new LightingColorFilter(Color.rgb(r, g, b), 0));
			mVFader.setVisibility(View.VISIBLE);
			mVFader.startAnimation(mAnimationFadeIn);
			delayedHide(3000);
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
			// A saved position resumes a local file by seeking, while a remote stream is just
			// restarted.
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

	private void showWeatherSite() {
		boolean bOpen = true;
		if (OPTION_WEATHER_RAINCLOUDRADAR) {
			bOpen = false;
			PackageManager pm = getPackageManager();
			try {
				// If the radar app is not installed, an exception is thrown, which falls back to
				// the weather page.
				pm.getPackageInfo("com.melvodex.yamato.raincloudradar", 0);
				Intent intent = pm.getLaunchIntentForPackage("com.melvodex.yamato.raincloudradar");
				mbDontLock = true;
				startActivity(intent);
			} catch (Exception ex) {
				showMessage(R.string.msg_err_norainradar);
				// fall back to the weather web page
				bOpen = true;
			}
		}
		// The page opens only when a location or city code is known; otherwise nothing happens.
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
			if (weburl.length() > 0) {
				mbDontLock = true;
				Intent intent = new Intent(this, SCWeatherPage.class);
				intent.putExtra("url", weburl);
				intent.putExtra("nosleep", OPTION_NO_SLEEP);
				intent.putExtra("lock", OPTION_LOCK_SCREEN);
				startActivityForResult(intent, 1003);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation or size change forces a redraw and resets the running slideshow's timer, so
		// the next image is not cut short.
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

	private void closeApp(){
		System.exit(0);
	}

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

	private void showProgress(boolean isShow){
		if(isShow){
			// Any dialog already showing is dismissed first, so only one is on screen.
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
		delayedHide(3000);
	}
}
