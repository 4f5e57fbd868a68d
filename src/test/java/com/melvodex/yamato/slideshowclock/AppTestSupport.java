package com.melvodex.yamato.slideshowclock;

import android.Manifest;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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
}
