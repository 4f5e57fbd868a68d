package com.melvodex.yamato.slideshowclock;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * Android takes a null callback in requestDismissKeyguard, as MainActivity passes one; the
 * Robolectric shadow calls it unchecked on an unlocked keyguard. This one skips the call then.
 */
@Implements(KeyguardManager.class)
public class NullCallbackShadowKeyguardManager extends ShadowKeyguardManager {
    @Implementation(minSdk = Build.VERSION_CODES.O)
    @Override
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        // A callback, or a locked keyguard, goes to the shadow as before. Only a null callback on
        // an unlocked keyguard is dropped.
        if (callback != null || isKeyguardLocked()) {
            super.requestDismissKeyguard(activity, callback);
        }
    }
}
