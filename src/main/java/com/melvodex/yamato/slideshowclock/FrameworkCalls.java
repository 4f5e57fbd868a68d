/*
 * Static pass-throughs that each take the component instance first and forward one framework call
 * to it: lock-screen and screen-on flags on MainActivity, dream-service window and lifecycle calls
 * on SCDaydreamService, and runtime-permission calls on ImageSelectActivity. No state is kept, and
 * every result comes straight from the forwarded call.
 */
package com.melvodex.yamato.slideshowclock;

import android.content.Intent;

public final class FrameworkCalls {
    public static void setShowWhenLockedFlag(MainActivity mainActivity, boolean z) {
        mainActivity.setShowWhenLocked(z);
    }

    public static void finishService(SCDaydreamService sCDaydreamService) {
        sCDaydreamService.finish();
    }

    public static void setTurnScreenOnFlag(MainActivity mainActivity, boolean z) {
        mainActivity.setTurnScreenOn(z);
    }

    public static void setFullscreenMode(SCDaydreamService sCDaydreamService, boolean z) {
        sCDaydreamService.setFullscreen(z);
    }

    public static void setScreenBrightness(SCDaydreamService sCDaydreamService, boolean z) {
        sCDaydreamService.setScreenBright(z);
    }

    public static Object getSystemServiceByName(SCDaydreamService sCDaydreamService, String str) {
        return sCDaydreamService.getSystemService(str);
    }

    public static void setInteractiveMode(SCDaydreamService sCDaydreamService, boolean z) {
        sCDaydreamService.setInteractive(z);
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     * ImageSelectActivity.checkPermission compares it with PERMISSION_GRANTED to choose between
     * loading images and asking for access.
     */
    public static int checkPermissionState(ImageSelectActivity imageSelectActivity, String str) {
        return imageSelectActivity.checkSelfPermission(str);
    }

    public static boolean shouldShowPermissionRationale(ImageSelectActivity imageSelectActivity, String str) {
        return imageSelectActivity.shouldShowRequestPermissionRationale(str);
    }

    /**
     * The int is the request code handed back to the activity's onRequestPermissionsResult, so it
     * must match the code that method switches on.
     */
    public static void requestPermissionsFor(ImageSelectActivity imageSelectActivity, String[] strArr, int i) {
        imageSelectActivity.requestPermissions(strArr, i);
    }

    public static void startActivityFrom(SCDaydreamService sCDaydreamService, Intent intent) {
        sCDaydreamService.startActivity(intent);
    }
}
