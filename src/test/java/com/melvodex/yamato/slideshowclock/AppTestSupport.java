package com.melvodex.yamato.slideshowclock;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the user's grant of the gallery, MainActivity's start, the hands' angle. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static void grantGallery() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    /** MainActivity created, started, resumed and shown, as Android starts it, then run a second. */
    static ActivityController<MainActivity> startMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller;
    }

    static ActivityController<MainActivity> startMain() {
        return startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The angle in degrees (0 to 360) at which the view's rotation animation ends. */
    static float endAngle(View view) {
        Animation animation = view.getAnimation();
        animation.initialize(100, 100, 100, 100);
        animation.setStartTime(0);
        Transformation transformation = new Transformation();
        animation.getTransformation(animation.getDuration(), transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        float degrees = (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
        return degrees < 0 ? degrees + 360 : degrees;
    }

    /** The options as MainActivity's first start writes them, for a test to change before the next start. */
    static SharedPreferences.Editor options() {
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Sets the host's clock (SystemClock, Time) to today at the given local time. */
    static void setTime(int hour, int minute, int second) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, second);
        at.set(Calendar.MILLISECOND, 0);
        SystemClock.setCurrentTimeMillis(at.getTimeInMillis());
    }

    /** Runs the main looper, while AsyncTasks work on their own threads, until done or the seconds have passed. */
    static void idleUntil(BooleanSupplier done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(20_000_000);
            ShadowLooper.idleMainLooper();
        }
    }
}
