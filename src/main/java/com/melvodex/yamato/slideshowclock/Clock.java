/*
 * Keeps a Time value that a Handler moves forward one second per tick and hands to a single
 * listener, with an optional offset taken from an NTP server. AddClockTickListner stores the
 * listener and starts ticking. setNTPCorrection starts a background request whose reply stores the
 * server-minus-device difference, which GetCurrentTime then adds to System.currentTimeMillis.
 */
package com.melvodex.yamato.slideshowclock;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class Clock{
	private static final String TAG = "SlideshowClock";

	Context Context;
	private Time Time;		// 表示する日時パラメタ
	private Handler Handler;
	private Runnable Ticker;			// タイマー状態の管理変数
	private OnClockTickListner OnClockTickListener;	// 時刻更新を通知する先

	private boolean mbNTPCorrection = true;
	private AsyncNTPRequest mNTPRequest;
	private String mNTPServer = "";
	private long mTimeDiff = 0;

	public  float preSecond;

	public Clock(Context context, String NTPServer) {
		Context = context;
		Time = new Time();
		Time.setToNow();
		Ticker = null;
		mNTPServer = NTPServer;
		OnClockTickListener = null;
	}

	private void Tick(long tick_mili_secconds) {
		// Steps the stored time forward instead of reading the system clock; only GetCurrentTime,
		// setNTPCorrection(false) or an NTP reply bring it back in line.
		Time.set(Time.toMillis(true) + tick_mili_secconds);
		NotifyOnTickListners();
	}

	public void AddClockTickListner(OnClockTickListner eventListener) {
		if (OnClockTickListener != null) {
			OnClockTickListener = null;
		}
		OnClockTickListener = eventListener;
		StartTick();
	}

	private void NotifyOnTickListners() {
		OnClockTickListener.OnTick(Time);
	}

	public void StartTick() {
		if (Handler != null) {
			Ticker = null;
			Handler.removeCallbacksAndMessages(null);
			Handler = null;
		}
		// A no-argument Handler binds to the calling thread's Looper, so StartTick must run on a
		// thread that has one.
		Handler = new Handler();

		if (Ticker == null) {
			Ticker = new Runnable() {
				public void run() {
					Tick(1000);

					long lCurrentTime = SystemClock.uptimeMillis();
					// Rounds up to the next whole second of uptime: 12345 becomes 12345 + 1000 -
					// 345 = 13000, and an exact 13000 moves a full second to 14000.
					lCurrentTime += 1000 - (lCurrentTime % 1000);
					Log.d("postAtTime", DateFormat.format("h:mm:ss aa ", lCurrentTime).toString());
					Handler.postAtTime(Ticker, lCurrentTime);
				}
			};
			// The first tick runs synchronously, so the listener fires at once; the runnable then
			// reposts itself every second until StopTick removes it.
			Ticker.run();
		}
	}

	public Time GetCurrentTime() {
		if( mbNTPCorrection ){
			Time.set( System.currentTimeMillis() +  mTimeDiff);
		}
		else{
			Time.setToNow();
		}

		return Time;
	}

	public void StopTick() {
		if (Handler != null) {
			Handler.removeCallbacks(Ticker);
		}
		Ticker = null;
	}

	public void setNTPCorrection( boolean mbCorrection,  String NTPServer ){
		mbNTPCorrection = mbCorrection;
		if( mbCorrection ){
			mNTPServer = NTPServer;
			mTimeDiff = 0;
			mNTPRequest = new AsyncNTPRequest();
			mNTPRequest.execute(1);
		}
		else{
			Time.setToNow();
		}
	}

	public class AsyncNTPRequest extends AsyncTask<Integer, Void, String> {
		NTPUDPClient  timeClient = new NTPUDPClient();
		TimeInfo timeInfo ;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Integer... params) {
			try {
				InetAddress inetAddress = InetAddress.getByName( mNTPServer );
				timeClient.setDefaultTimeout(10000);
				timeInfo = timeClient.getTime(inetAddress);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				timeClient.close();
			}
			return ( "" );
		}
		@Override
		protected void onPostExecute(String response) {
			if( timeInfo == null  ){		return;	}
			if( timeInfo.getMessage() == null )  		{ return;}
			if( timeInfo.getMessage().getTransmitTimeStamp() == null ){ return;}

			long returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();   //サーバ時間
			Time.set(returnTime);
			long getMyTime = System.currentTimeMillis();   //デバイス時刻
			// Positive when the server is ahead: a server time of 1000500 against a device time of
			// 1000000 gives 500, which GetCurrentTime adds to every later reading.
			mTimeDiff = (returnTime - getMyTime);    //時差
		}

	}
}
