/*
 * Schedules a wake-up alarm at a given hour and minute; when it fires, a PendingIntent starts
 * SCAlarmService, and the alarm can be cancelled again. Before Android M the alarm repeats daily
 * and inexactly. From M on, a single alarm is set that may fire while the device is idle.
 * stopAlarm cancels only a PendingIntent that addAlarm created on the same instance.
 */
package com.melvodex.yamato.slideshowclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import java.util.Calendar;

public class SCAlarmManager {
    private static final String TAG = "SCAlarmManager";

    private PendingIntent mAlarmSender;
    Context c;
    AlarmManager am;

    public SCAlarmManager(Context context){
        c = context;
        am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * If the time has already passed today, it moves to tomorrow. At 14:30, nHour 7 gives tomorrow
     * 07:00, while nHour 18 gives today 18:00.
     */
    public void addAlarm(int nHour, int nMinute){
        try {
            mAlarmSender = getPendingIntent();

            //アラーム開始時間を設定
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, nHour);
            calendar.set(Calendar.MINUTE, nMinute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            //過ぎている場合は明日からの設定
            if (calendar.getTimeInMillis() < System.currentTimeMillis())
                calendar.add(Calendar.DAY_OF_YEAR, 1);

            // Only the pre-M branch repeats. The M-and-later call fires once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY,mAlarmSender);
            else
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        mAlarmSender);
            Toast.makeText(c, String.format("%s %02d:%02d",
                    c.getString(R.string.msg_info_startup_set),
                    nHour, nMinute), Toast.LENGTH_LONG).show();
        }catch (Exception e){
            Toast.makeText(c, c.getString(R.string.msg_err_set_alarm),Toast.LENGTH_LONG).show();
        }
    }

    public void stopAlarm(){
        // 最初に登録したAlarmをキャンセルする
        if (am != null && mAlarmSender != null) {
            am.cancel(mAlarmSender);
        }
    }

    /**
     * The same intent and request code 0 give the same PendingIntent on every call, so a new
     * addAlarm replaces the earlier registration rather than adding a second one.
     */
    private PendingIntent getPendingIntent() {
        Intent mIntent;
        mIntent = new Intent(c, SCAlarmService.class);
        return PendingIntent.getService(c, 0, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
