/*
 * A non-interactive dream that draws nothing itself and instead launches MainActivity with the
 * "daydreaming" and "luminance" extras. With the light option at 0, it launches unless a valid
 * HH:MM sleep time has already passed today, in which case it finishes. Otherwise light sensor
 * readings decide: above the threshold it launches with luminance true, after a successful ping
 * when a host is set, and at or below it launches with luminance false. The intent field doubles
 * as an "already launched" flag, so later readings start nothing.
 */
package com.melvodex.yamato.slideshowclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.text.format.Time;

import java.util.List;

public class SCDaydreamService extends DreamService implements SensorEventListener {
    private SensorManager mSensorManager;
    private Intent intent;

    private int OPTION_LUMINANCE = 0;
    private final int CONST_SLEEP_IF_NO_RESPONSE = -100;
    private String OPTION_PING_HOST = "";
    private boolean mIsNowPinging = false;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(true);

        Time tNow = new Time();
        tNow.setToNow();
        Time tSleep = new Time();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        OPTION_LUMINANCE =
                Integer.parseInt(pref.getString("skbLightsensor", "0"));

        if (OPTION_LUMINANCE == 0) {
            // The default "23x00" has 'x' at index 2, so bCheckSleep is false and the activity
            // always starts. A stored "22:30" gives hour 22 and minute 30.
            String stSleepTime = pref.getString("timSleepAt", "23x00");
            boolean bCheckSleep;
            char chSpliter = stSleepTime.charAt(2);
            if (chSpliter == ':') bCheckSleep = true;
            else bCheckSleep = false;
            int nHour = Integer.parseInt(stSleepTime.substring(0, 2));
            int nMin = Integer.parseInt(stSleepTime.substring(3));
            // The sleep time is set on today's date. With a 22:30 sleep time, waking at 21:10
            // starts the activity, while waking at 23:00 finishes the dream.
            tSleep.set(tNow.second, nMin, nHour, tNow.monthDay, tNow.month, tNow.year);
            if (bCheckSleep == false || (bCheckSleep == true && tNow.before(tSleep))) {
                activityStart(true);
            } else {
                finish();
            }
        } else {
            // Without a light sensor the option is ignored and the activity starts with luminance
            // true.
            if (setSensorManager() == false) {
                activityStart(true);
            }
        }
        // The host is read after the sensor has been registered; it is used only by sensor events,
        // which arrive later.
        OPTION_PING_HOST = pref.getString("txtPingHost", "").trim();
        mIsNowPinging = false;
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        // A ping still running starts nothing after the dream has ended.
        if (mPingRequest != null) {
            mPingRequest.cancel(false);
        }
    }

    private boolean setSensorManager() {
        // センサーインスタンス
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> listSensors = mSensorManager.getSensorList(Sensor.TYPE_LIGHT);
        if (listSensors.size() > 0) {
            Sensor sensor_l = listSensors.get(0);
            mSensorManager.registerListener(this,
                    sensor_l,
                    SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            mSensorManager = null;
            return false;
        }
        return true;
    }

    private void activityStart(boolean lightEnb) {
        intent = new Intent(this, MainActivity.class);
        intent.putExtra("daydreaming", true);
        intent.putExtra("luminance", lightEnb);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensor_type = event.sensor.getType();
        if (sensor_type == Sensor.TYPE_LIGHT) {
            // The lux reading is truncated before the comparison. With a threshold of 10, a
            // reading of 10.7 becomes 10, which is not above 10, so luminance is false.
            int nLightPower = (int) event.values[0];
            if (intent == null) {
                if (nLightPower >  OPTION_LUMINANCE) {
                    if (OPTION_PING_HOST.length() > 0 ) {
                        // Keeps a steady stream of bright readings from starting overlapping ping
                        // processes.
                        if (mIsNowPinging == false) {
                            mPingRequest = new AsyncPingRequest();
                            mPingRequest.execute(1);
                        }
                    }
                    else
                        activityStart(true);
                }
                else
                    activityStart(false);
            }
        }
    }

    private AsyncPingRequest mPingRequest;

    /**
     * Runs "ping -c 5" against the configured host. The process is started in onPreExecute on the
     * main thread and awaited off it in doInBackground. onPostExecute launches with luminance true
     * only when the exit code is 0. If exec fails, proc stays null, the flag is reset and the next
     * bright reading tries again.
     */
    public class AsyncPingRequest extends AsyncTask<Integer, Void, String> {
        Runtime runtime;
        Process proc;

        public AsyncPingRequest() {
            runtime = Runtime.getRuntime();
            proc = null;
        }

        @Override
        protected void onPreExecute() {
            try {
                mIsNowPinging = true;
                proc = runtime.exec("ping -c 5 " + OPTION_PING_HOST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                if (proc != null) {

                    proc.waitFor();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            mIsNowPinging = false;
            if (proc != null) {
                // exitValue throws if the process has not ended, which is possible when waitFor
                // was interrupted. A start made meanwhile (the light went down) is not repeated.
                if (proc.exitValue() == 0 && intent == null) {
                    activityStart(true);
                }
                proc.destroy();
            }
        }
    }
}
