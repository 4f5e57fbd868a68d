/*
 * On a broadcast, brings MainActivity forward, clearing any activities above it. When the keyguard
 * is locked, it adds the "daydreaming" extra set to true. FLAG_ACTIVITY_NEW_TASK is needed because
 * a receiver's context is not an activity.
 */
package com.melvodex.yamato.slideshowclock;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SCAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent in = new Intent(context, MainActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
        KeyguardManager km =
                (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.isKeyguardLocked()){
            Log.d("SCAlarmReceiver", "key guard ");
            // 画面オフだった場合デイドリームモードで起動
            in.putExtra("daydreaming", true);
        }
        context.startActivity(in);
    }
}
