package com.melvodex.yamato.slideshowclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements SensorEventListener

{
	/* ----- View members ----- */
	private ImageView		mACHandHour			= null;
	private ImageView		mACHandMinute		= null;
	private ImageView		mACHandSecond		= null;
	private ImageView		mACDial				= null;
	private TextView		mDate				= null;
	private ImageView		mWeatherView		= null;
	private ImageView		mVFader				= null;
	private SCCalendarView	mCalendar			= null;


	/* ----- Members ----- */
	private int				OPTION_DIALTYPE;
	private int				OPTION_HANDSTYPE;
	private boolean			OPTION_SECOND_HAND;
	private String			OPTION_CLOCK_COLOR;
	private int				OPTION_WEATHER_ICONSIZE;
	private boolean			OPTION_SLIDESHOW_IMAGE;
	private boolean			OPTION_CLOCK_CALENDAR;
	private float			OPTION_HANDSCALE_RATIO;
	private float			OPTION_HANDSCALE_RATIO_L;
	private int				OPTION_DATE_RATIO;
	private float			OPTION_ALPHA;
	private String			OPTION_SELECTED_ALBUM;
	
	private String			OPTION_LANG_WEEK;
	private boolean			OPTION_WEATHER_INFO;
	private boolean			OPTION_CALENDAR_ID_SCHEDULE_PASS;
	private int				OPTION_CALENDAR_ID_SCHEDULE;
	private int				OPTION_CALENDAR_ID_HOLIDAY;
	private int				OPTION_CALENDAR_FIRSTDAY;
	private boolean			OPTION_CALENDAR_TYPECLOCK;
	private boolean			OPTION_CALENDAR_TODAY_BIG;
	private int				OPTION_CALENDAR_FONT;
	private float			OPTION_CALENDAR_FONTSIZE_RATIO_MONTH;
	private boolean			OPTION_CALENDAR_MONTH_ITALIC;
	private float			OPTION_CALENDAR_FONTSIZE_RATIO_TEXT;
	private float			OPTION_CALENDAR_FONTSIZE_RATIO_WEEK;
	private float			OPTION_CALENDAR_FONTSIZE_RATIO;
	private float			OPTION_CALENDAR_FONTSIZE_RATIO_TODAY;
	private float			OPTION_CALENDAR_FONTSIZE_RATIO_CLOCK;
	private boolean			OPTION_CALENDAR_SHOW_YEAR;
	
	/* ----- Member ----- */
	private final String[]	mWeekDays;
	
	private Clock			mClock				= null;
	
	private int				mImgIndex;

	private ArrayList<String>mGPMovieIDList		= null;

	private Bitmap			mACDialBitmap		= null;

	private Point			mDisplaySize		= null;
	private AlarmManager	mAlarmManager		= null;
	private PendingIntent	mPpendingIntent		= null;
	private int				mStartUpHour;
	private int				mStartUpMin;

	/* ----- Local member ----- */
	private String							mGPAccountName		= null;
	private String							mGPAccountType		= null;
	private ArrayList<String>				mImgFileList;
	private ArrayList<String>				mImgAlbumList;
	private int								mSelectedAlbumIndex;

	/**
	 * onStart applies the look: dial, hands, colour, scale and alpha. Later calls only move the
	 * hour hand.
	 */
	private void displayClock( boolean onStart )
	{
		Time now = mClock.GetCurrentTime();
		float second = now.second;
		float minute = now.minute;

		// Hands move from one second before to the current time
		float preSec     = second - 1f;
		float preMin     = preSec / 60f + minute;
		// Fractional minute: 30 min 30 s gives 30.5 ticks, which is 183 degrees.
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

				// OPTION_CLOCK_COLOR must be "r,g,b" with at least three integer parts. Fewer
				// parts, or a part that is not a number, throws here.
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

				// A narrower than tall display is treated as portrait and uses
				// OPTION_HANDSCALE_RATIO; otherwise the landscape ratio _L is used.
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

			// Hour is placed on the same 60-tick scale, at 5 ticks per hour, plus minute/12. For
			// 15:30 this gives 75 + 2.5 = 77.5 ticks, or 465 degrees, the same angle as 105
			// degrees.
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
	 * Only one dial bitmap is kept. The previous one is recycled before a new one is decoded, so
	 * two full-size dials never stay in memory at once. Clearing the view first keeps it from
	 * drawing the recycled bitmap.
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

		} catch (Exception e) {
			showMessage(R.string.msg_err_outofmemory);
		}
	}

	/**
	 * Hand positions are in minute ticks on a 60-step dial, so each unit is 6 degrees: 15 becomes
	 * 90 degrees, pointing at three o'clock. The rotation pivots on the view's centre. The 100 ms
	 * linear run with fillAfter keeps the hand at its end angle after each short step.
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
		rot.setDuration(100);	// 100 ms
		rot.setFillAfter(true);

		return rot;
	}

	private void displayDate()
	{
		// The floor of 5 caps the date text at one fifth of the display height. With integer
		// division, a 1920 px height and a ratio of 10 give 192 px.
		if ( OPTION_DATE_RATIO < 5 ) {
			OPTION_DATE_RATIO = 5;
		}
		mDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (mDisplaySize.y / OPTION_DATE_RATIO));
		mDate.setTypeface(Typeface.DEFAULT);

		final Calendar calendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so mWeekDays must start at Sunday. The day is
		// zero-padded, for example "05/Fri".
		final String dateStr = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "/" + mWeekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1];

		mDate.setText( dateStr );

		if ( ! OPTION_CLOCK_CALENDAR ) {
			displayCalendar();
		}
	}

	private void displayCalendar()
	{
		mCalendar.initThisMonth(this, mDisplaySize,
				OPTION_WEATHER_INFO ?
						OPTION_WEATHER_ICONSIZE * (int) getResources().getDisplayMetrics().density : 0,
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

	private void setWorldWeekDef()
	{
		final String[] worldlist	= getResources().getStringArray(R.array.option_langweek_value);
		final int idx				= Arrays.asList(worldlist).indexOf( OPTION_LANG_WEEK );

		// Entry 0 of the option list means the names come from the default locale's short weekday
		// format.
		if (idx == 0) {
			try {
				final Calendar calendar = Calendar.getInstance();
				// Months are zero-based, so 3 is April. The 2nd of April 2017 was a Sunday, which
				// makes the seven generated names start at Sunday, matching the DAY_OF_WEEK
				// indexing.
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
			// Other entries map to def_lang_week[idx - 1]. Each is a comma list of seven names
			// starting with Sunday, and only the first seven are copied.
			System.arraycopy(getResources().getStringArray(R.array.def_lang_week)[idx - 1].split(","), 0,
							 mWeekDays, 0, 7);
		}
	}

	/**
	 * bringToFront puts each view above the ones before it, so this order sets the stacking: the
	 * fader under the weather icon, the dial under the date, and the hands on top, with the second
	 * hand topmost.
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

	private void setAlarm( boolean enable, int sec, boolean isDis )
	{

		if ( enable ) {
			// The PendingIntent and AlarmManager are created once and reused. Disabling before any
			// enable does nothing.
			if ( mAlarmManager == null ) {
				Intent intent = new Intent(this, SCAlarmReceiver.class);
				mPpendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			}
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// A positive sec schedules relative to now. Otherwise the next startup time is used:
			// today if it has not yet passed, else the same time tomorrow.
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
			// Before M the alarm repeats daily. From M on it is one-shot, allowed to fire in idle,
			// so it has to be set again for the next day.
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
				mAlarmManager.setInexactRepeating( AlarmManager.RTC_WAKEUP, base, AlarmManager.INTERVAL_DAY, mPpendingIntent);
			} else {
				mAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, base, mPpendingIntent);
			}
			if ( isDis ) {
				// The toast always shows the startup time, even when sec was used.
				Toast.makeText(this, String.format("%s %02d:%02d", getString(R.string.msg_info_startup_set), mStartUpHour, mStartUpMin), Toast.LENGTH_LONG).show();
			}
		} else {
			if ( null != mAlarmManager && null != mPpendingIntent ) {
				mAlarmManager.cancel(mPpendingIntent);
			}
		}
	}

	/**
	 * Returns the folder holding a file with a 3- or 4-character extension: "a/b/photo.jpg" gives
	 * "b". A folder at index 0 is not returned, so "b/x.jpg" gives "". A path whose last part is
	 * not a file also gives "".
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


	private String getGPAccount()
	{
		String GPAccountInfo = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("txtGPAccount", null);
		// The tab must be at index 1 or later, so the account name is never empty. The type part
		// may be empty.
		if ( GPAccountInfo == null || GPAccountInfo.length() == 0 ||
				GPAccountInfo.indexOf( 0x09 ) <= 0 ) return null;

		// Stored as "name<TAB>type"
		mGPAccountName = GPAccountInfo.substring( 0, GPAccountInfo.indexOf( 0x09 ) );
		mGPAccountType = GPAccountInfo.substring( GPAccountInfo.indexOf( 0x09 ) + 1 );

		return GPAccountInfo;
	}

	private void saveErrMovieID()
	{
		// Remember the movie that failed to play
					SharedPreferences OPTION_ERR_MOVIES = getSharedPreferences("ErrMovies", Context.MODE_PRIVATE);
					SharedPreferences.Editor OPTION_ERR_MOVIES_ED = OPTION_ERR_MOVIES.edit();

					if (null != mGPMovieIDList && mImgIndex >= 0 && mGPMovieIDList.size() > mImgIndex) {
						String errL = mGPMovieIDList.get(mImgIndex);
						final String errID = errL.substring(0, errL.indexOf(0x09));
						final String errFN = errL.substring(errL.indexOf(0x09) + 1);
						OPTION_ERR_MOVIES_ED.putString(errID, errFN);
						OPTION_ERR_MOVIES_ED.apply();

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

	/**
	 * A missing preference store counts as "not failed".
	 */
	private boolean isErrMovie( SharedPreferences GPErrMovies, String GPMovieId )
	{
		if ( null == GPErrMovies ) return false;
		return GPErrMovies.contains(GPMovieId);
	}

	/**
	 * Album list entries have the form "name<TAB>id". OPTION_SELECTED_ALBUM is a tab list indexed
	 * by mSelectedAlbumIndex. The first entry starting with that name wins, by prefix match. Empty
	 * lists or no selection return "".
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


}
