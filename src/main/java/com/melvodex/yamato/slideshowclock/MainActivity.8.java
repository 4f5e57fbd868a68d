package com.melvodex.yamato.slideshowclock;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements SensorEventListener {
	private static boolean isActive = true;

	private Animation mAnimationFadeIn;

	private String OPTION_PING_HOST;
	private int OPTION_LUMINANCE;
	private String OPTION_POSTAL_CODE;
	private String OPTION_WORLD_LOCATION;
	private boolean OPTION_SLIDESHOW_IMAGE;

	private int OPTION_MOVIESHOW_LOOP_DURATION_MIN;
	protected boolean OPTION_MOVIESHOW_FADE;
	private String OPTION_MOVIESHOW_FADE_COLOR;
	private boolean OPTION_GP_USING;							// when using Google Photos...
	private String OPTION_SELECTED_ALBUM;
	private int OPTION_GP_MAX_FILES;
	private boolean OPTION_RANDOM;
	private float OPTION_DURATION;								// interval of slide show

	private float OPTION_SCALE_STEP;
	private final Handler mFadeOutHandler;

	private ImageView mVFader;

	private SensorManager mSensorManager;
	private PowerManager.WakeLock mWakeLock;
	private int mPreLuminance;
	private boolean mIsNowPinging;
	private AsyncPingRequest mPingRequest;

	private MovieView mMV;

	private WeatherInfo mWeatherInfo;
	private ImageView mWeatherView;
	private WeatherThread mWeatherThread;
	private boolean mIsInJapan;
	private int mWeatherTimerOWM;
	private boolean mPermissionDenied = false;
	private WifiManager mWifiManager;

	private String mGPAccountName;
	private String mGPAccountType;
	private int mGPFileNotFound;

	private ArrayList<String> mImgFileList;
	private ArrayList<String> mImgAlbumList;
	private ArrayList<String> mImgAlbumPathList;
	private int mImgIndex;
	private int mSelectedAlbumIndex;
	private boolean mAlbumChanged;

	private boolean mIsDaydreaming;									// screensaver is active.
	private final Runnable mFadeOutRunnable;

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
						// Drops the trailing tab. For example, "A\tB\t" becomes "A\tB".
						OPTION_SELECTED_ALBUM = sb.substring(0, sb.length()-1);
					}else {
						setSelectedAlbumAll();
					}
				}
			}else {
				// With no album list yet and no saved selection, falls back to all albums so that
				// the split below never sees a null selection.
				if(OPTION_SELECTED_ALBUM == null) {
					showMessage(R.string.msg_err_albuminfolost);
					setSelectedAlbumAll();
				}
			}

			mImgFileList = new ArrayList<>();
			mImgAlbumList = new ArrayList<>();
			mImgAlbumPathList = new ArrayList<>();

			// The lists were already reset above, so an empty or failed query leaves them empty
			// rather than stale.
			if (c == null || c.getCount() == 0) {
				if(!mPermissionDenied) showMessage(R.string.msg_err_noimagesfound);
				return false;
			}

			final int count = c.getCount();
			// Splitting an empty selection yields one empty entry, but the length check below
			// takes the all-albums branch first, so that entry is never matched.
			final String[] album_order = OPTION_SELECTED_ALBUM.split("\t");
			String img_path, album_name;

			c.moveToFirst();
			for (int i = 0; i < count; i++) {
				img_path = c.getString(1);

				// add image file list (empty means ALLalbums)
				if(OPTION_SELECTED_ALBUM.length()==0) {
					mImgFileList.add(img_path);
				}else{
					for (String album : album_order) {
						// An image is added once for each matching entry, so an album name listed
						// twice in the selection adds its files twice.
						if (album.compareTo(getAlbumName(img_path)) == 0) {
							mImgFileList.add(img_path);
						}
					}
				}

				// make album list
				album_name = getAlbumName(img_path);
				// Each album is recorded with the path of the first file seen in it; the existence
				// check above uses that path.
				if(album_name!=null && album_name.length()>0){
					if(!mImgAlbumList.contains(album_name)) {
						mImgAlbumList.add(album_name);
						mImgAlbumPathList.add(img_path);
					}
				}
				c.moveToNext();
			}
			if(mImgFileList == null || mImgFileList.size()==0) {
				if(OPTION_SELECTED_ALBUM.length()>0) {
					showMessage(getString(R.string.msg_err_albumnotfound) + OPTION_SELECTED_ALBUM);
					setSelectedAlbumAll();
					// Retries with every album selected; the selection is then empty, so each
					// cursor row is accepted and this recursion goes at most one level deeper.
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
	private int getScreenOffTimeout()
	{
		final int ret = -1;
		try{
			final int def_time = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
			// Values outside 0 to one hour (3,600,000 ms) are treated as unknown and return -1.
			if (def_time < 0 || def_time > 3600*1000) return ret;
			return def_time;
		}catch(Exception ex){ex.printStackTrace(); return ret;}
	}
	private String getScreenOffTimeoutMessage()
	{
		try{
			int sec = getScreenOffTimeout()/1000;
			// A -1 timeout becomes -1/1000 = 0 in integer division, so this test never matches and
			// the error case shows "0" seconds. For example, 90000 ms shows as 1 minute, because
			// 90/60 is rounded down.
			if( sec==-1 ) return "";
			return (sec < 60 ) ? Integer.toString(sec) + getString(R.string.def_unit_seconds) : Integer.toString(sec/60) + getString(R.string.def_unit_minutes);
		} catch(Exception ex){ex.printStackTrace(); return "";}
	}
	private boolean setSensorManager(){
		// Registration happens once; a second call returns without registering the listener again.
		if( mSensorManager != null ) return true;
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		List<Sensor> sensor_list = mSensorManager.getSensorList(Sensor.TYPE_LIGHT);
		if( sensor_list.size()>0 ) {
			Sensor sensor_light = sensor_list.get(0);
			mSensorManager.registerListener(this, sensor_light, SensorManager.SENSOR_DELAY_NORMAL);
			return true;
		}else{
			// Clears the manager so that a device without a light sensor reports false and can be
			// checked again later.
			mSensorManager = null; return false;
		}
	}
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
			// Sleep starts only when active and no wake lock is held, so repeated dark readings do
			// not acquire another lock.
			if (isActive && mWakeLock == null && now <= OPTION_LUMINANCE) {
				gotoSleep(now);
			}else if( mWakeLock != null && !mIsNowPinging && now > OPTION_LUMINANCE) {
				if( isActive ) {
				 	resumeByIlluminance(-1);
					showMessage(getString(R.string.msg_info_sleepcanceled) + "\n" +
							 	getString(R.string.msg_info_illuminance) + " " + Integer.toString(now));
				} else {
					mIsNowPinging = false;
					// With no ping host set, resumes at once; otherwise resuming waits for the
					// host to answer.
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
	private void gotoSleep(final int now)/*region wake lock*/
	{
		setKeepScreenON(false);
		// A timeout of zero or less, including the -1 for unknown, means the screen will not turn
		// off, so no wake lock is taken.
		if( getScreenOffTimeout() > 0 ) {
			final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen turns off, so that sensor
			// readings can still wake the clock.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SlideshowClock:Lightsensor");
			mWakeLock.acquire();
			String msg;
			// The Japanese message puts the duration before the text; other locales put it after.
			if (mIsInJapan){
				msg = getScreenOffTimeoutMessage() + getString(R.string.msg_info_gotosleep);
			}else {
				msg = getString(R.string.msg_info_gotosleep) + " " + getScreenOffTimeoutMessage();
			}
			// -100 marks a sleep that did not come from a sensor reading, so no illuminance is
			// shown.
			if (now != -100){
				msg += "\n" + getString(R.string.msg_info_illuminance) + " " + Integer.toString(now);
			}
			showMessage(msg);
		}else{
			showMessage(R.string.opt_nosleep_disabled);
		}
	}
	/*endregion*/
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	protected void coverScreen(boolean sw){
		if( sw ){
			mVFader.bringToFront();
			mVFader.setVisibility(View.VISIBLE);
			// Multiplying by black with no added colour turns the overlay fully black.
			mVFader.setColorFilter(new LightingColorFilter(Color.rgb(0, 0, 0), 0));
		} else {
			mVFader.setVisibility(View.VISIBLE);
			int[] color = new int[3];
			// The fade colour must be "r,g,b" with three integers; any other format throws here.
			String[] tmp = OPTION_MOVIESHOW_FADE_COLOR.split(",");
			color[0] = Integer.parseInt(tmp[0]);
			color[1] = Integer.parseInt(tmp[1]);
			color[2] = Integer.parseInt(tmp[2]);
			mVFader.setColorFilter(new LightingColorFilter(Color.rgb(color[0], color[1], color[2]), 0));
			mVFader.startAnimation(mAnimationFadeIn);
		}
	}
	private void resumeByIlluminance(final int now)/*region wake lock*/ {
		setKeepScreenON(true);
		if( mWakeLock != null ) {
			mWakeLock.release();
			mWakeLock = null;
		}
		// A negative value releases the lock only. A reading of zero or more also restarts the
		// activity with its own intent.
		if(now>=0) {
			startActivity(getIntent());
			showMessage(getString(R.string.msg_info_illuminance) + " " + Integer.toString(now));
		}
	}
	/*endregion*/
	private void setMovieFadeOut(final long delay)/*region movie player*/{
		mFadeOutHandler.removeCallbacks(mFadeOutRunnable);
		// Removes any pending fade first, so at most one is queued; a delay of zero or less just
		// cancels it.
		if(delay>0) mFadeOutHandler.postDelayed(mFadeOutRunnable, delay);
	}
	private void playMovie(final String url){
		// An empty url resumes the current movie instead of loading a new one.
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
		delayedHide(3000);
	}
	private void stopMovie(boolean restart){
		mMV.stopPlayback();
		if(restart){
			setImgIndexNext();
			playMovie(getImgFileList(mImgIndex));
		}
	}
	/*endregion*/
	private boolean isWifiConnected(){
		try {
			if(mWifiManager == null) mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) ? true : false;
		}catch(Exception e){
			e.printStackTrace();
			showMessage(R.string.msg_err_wifi_ex);
			return false;
		}
	}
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
					// Shortens the countdown from the usual 90 so that a failed fetch is retried
					// sooner.
					mWeatherTimerOWM = 5;
			}else {
				mWeatherView.setImageBitmap(map);
				ret = true;
			}
		}
		// The thread is dropped after one read, so each weather result is shown only once.
		mWeatherThread.setQuit();
		mWeatherThread = null;
		return ret;
	}
	public static boolean IsInJapan(){
		Locale locale = Locale.getDefault();
		return (locale.equals(Locale.JAPAN)) ? true : false;
	}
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
	public class AsyncPingRequest extends AsyncTask<Integer, Void, String> {
		Runtime runtime = Runtime.getRuntime();
		Process proc = null;
		int illuminance;
		public AsyncPingRequest(int now){
			illuminance = now;
		}
		protected void onPreExecute() {
			try {
				MainActivity.this.mIsNowPinging = true;
				// The process starts on the calling thread; doInBackground only waits for it to
				// finish.
				proc = runtime.exec("ping -c 5 " + OPTION_PING_HOST);
			}catch(Exception e) {e.printStackTrace(); }
		}
		@Override protected String doInBackground(Integer... integers) {
			try {
				if( proc!=null ) proc.waitFor();
			}catch(Exception e){ e.printStackTrace();}
			return "";
		}
		@Override protected void onPostExecute(String result) {
			MainActivity.this.mIsNowPinging = false;
			if( proc!=null ) {
				// Exit code 0 means the host answered at least one of the five pings.
				if (proc.exitValue() == 0) {
					resumeByIlluminance(illuminance);
					MainActivity.this.resume();
				} else {
					// After a failed ping, only a -100 request goes back to sleep, and it sets the
					// pinging flag again so that bright readings stay ignored.
					if (illuminance == -100) {
						mIsNowPinging = true;
						gotoSleep(illuminance);
					}
				}
				proc.destroy();
			}
		}
	}
	private class WeatherThread extends Thread{
		boolean running = false, gotInfo = false;
		int rainLevel = 0;
		Bitmap icon = null;
		@Override
		public void run() {
			running = true; gotInfo = false;
			try {
				if(mWeatherInfo==null) mWeatherInfo = new WeatherInfo();
				if (mIsInJapan) {
					ArrayList<String> list = mWeatherInfo.GetYOLP_JP_Weather(OPTION_POSTAL_CODE);
					if(list==null){ rainLevel = -1;
					}else{
						for (int rc = 0; rc < list.size(); rc++) {
							// The third comma-separated field is taken as rainfall. The level is
							// set from the last entry that has rain: 1 or more gives 2, more than
							// 0 gives 1, and 0 leaves it unchanged.
							float rain = Float.parseFloat(list.get(rc).split(",")[2]);
							if(rain>=1) rainLevel=2;
							else if(rain>0) rainLevel=1;
						}
					}
				} else {
					String icon_url;
					icon_url = mWeatherInfo.GetOWM_World(OPTION_WORLD_LOCATION);
					// A missing icon url sets the level to -1, and the caller then shows the error
					// icon.
					if(icon_url==null || icon_url.length()<=0){ rainLevel = -1; this.icon = null;
					}else {
						rainLevel = 0;
						this.icon = mWeatherInfo.GetOWM_Icon(icon_url);
					}
				}
			}catch(Exception e){ rainLevel = -1;e.printStackTrace();	}
			finally{ running = false;}
		}
		public int getInfo(){gotInfo = true; return this.rainLevel; }
		public Bitmap getInfoIcon(){gotInfo = true; return this.icon; }
		public boolean gotInfo(){ return gotInfo; }
		public boolean isRunning(){ return running; }
		public void setQuit(){running = false;}
	}
	class SlideShow extends Handler {
		private boolean bShow, bExit;
		private long mDelay;
		private int mStatus, mMyImgIndex, mSlideType;
		private float mScaleInit = 1.0f;
		private float mScaleBase = 1.0f;
		private double mZoomCount;
		private float mTimeCount, mOptionScale;

		private Point mSlideStepScr = new Point(1, 1);
		private Point mSlideStepOut = new Point(20, 20);
		private MatrixImageView mpZim;
		private Bitmap mBitmap;
		private String name;

		private int mAlphaInit = 0;
		private Point mBitmapSize = new Point(0, 0);
		private boolean bStart = false;
		private LoadThread mLoadThread;
		private SlideShow mOtherSS;

		SlideShow(){
			bStart = false;
			mSlideType = 0;
			bExit = false; bShow = false;
			mStatus = 0;
			mTimeCount = 0; mDelay = 0;
			// For example, a duration of 8000 gives (8000 + 2000) / 40 = 250 steps of 40 ms.
			mZoomCount = (OPTION_DURATION + 2000.0f) / 40.0f;
			mOptionScale = OPTION_SCALE_STEP;
		}
		public void init() {
			bStart = false;
			loadImage(true);
		}
		public void start() {
			bStart = true;
			mTimeCount = 0; mDelay = 0;
			sleep(40L);
		}
		private void loadImage(boolean init){
			if( mBitmap != null ){
				mpZim.setImageDrawable(null);
				// The drawable is cleared before the bitmap is recycled, so the view never draws a
				// recycled bitmap.
				mBitmap.recycle();
				mBitmap = null;
			}
			mpZim.reset();
			if(OPTION_GP_USING){
				// After four files are not found, the list is rebuilt by signing in again instead
				// of requesting the next file.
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
						// Keeps asking the running loader to quit until it stops, so two loaders
						// never run at once.
						while (mLoadThread != null && mLoadThread.isRunning()) {
							mLoadThread.setQuit();
						}
						mLoadThread = null;
						mLoadThread = new LoadThread();
						// If loading fails, the file list is rebuilt and loading is tried again;
						// the loop ends when loading succeeds or the list cannot be rebuilt.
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
	}
}
