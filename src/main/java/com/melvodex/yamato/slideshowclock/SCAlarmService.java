/*
 * A service, started by the alarm's PendingIntent, that hands its work to a background thread. The
 * thread sends the "SCAlarmAction" broadcast, limited to this app's package, and then stops the
 * service. Binding is not supported.
 */
package com.melvodex.yamato.slideshowclock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SCAlarmService extends Service {
    private static final String TAG = "SCAlarmService";

    @Override
    public void onCreate() {
        new Thread(null, mTask, TAG + "Thread").start();
    }
    Runnable mTask = new Runnable() {
        public void run() {
            Intent i = new Intent();
            i.setAction("SCAlarmAction");
            i.setPackage(getPackageName());
            sendBroadcast(i);
            stopSelf();
        }};

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
