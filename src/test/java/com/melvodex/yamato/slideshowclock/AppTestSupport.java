package com.melvodex.yamato.slideshowclock;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the user's grant of the gallery, MainActivity's start, the hands' angle. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static void grantGallery() {
        // From API 33, images and movies are granted as separate permissions, so both are given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    /** MainActivity created, started, resumed and shown, as Android starts it, then run a second. */
    static ActivityController<MainActivity> startMain(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in that order.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the main looper tasks that fall due within one second of looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller;
    }

    static ActivityController<MainActivity> startMain() {
        return startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The angle in degrees (0 to 360) at which the view's rotation animation ends. */
    static float endAngle(View view) {
        Animation animation = view.getAnimation();
        // Gives the view and its parent a size of 100 x 100, so that relative pivots resolve.
        animation.initialize(100, 100, 100, 100);
        // With the start at 0, asking at the duration gives the end state.
        animation.setStartTime(0);
        Transformation transformation = new Transformation();
        animation.getTransformation(animation.getDuration(), transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        // For a rotation, MSCALE_X is the cosine and MSKEW_Y the sine: sine 1 with cosine 0 gives
        // 90.
        float degrees = (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
        // atan2 gives -180 to 180, so -90 becomes 270.
        return degrees < 0 ? degrees + 360 : degrees;
    }

    /** The options as MainActivity's first start writes them, for a test to change before the next start. */
    static SharedPreferences.Editor options() {
        // One full lifecycle, so MainActivity writes its defaults first. The caller must commit
        // the editor it gets back.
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
        // This uses wall-clock time, because the worker threads run in real time, not on the
        // looper's clock.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // A 20 ms pause between idles gives the background threads time to post their results.
            LockSupport.parkNanos(20_000_000);
            // Without a duration, this runs only the tasks that are due now.
            ShadowLooper.idleMainLooper();
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A gallery row (MediaStore) for a file in DCIM/album, and the file on disk: a JPEG of w x h, or a movie stand-in. */
    static String addToGallery(boolean movie, String album, String name, int w, int h) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // RELATIVE_PATH exists only from API 29.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + album + "/");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert((movie ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI), values);
        String path;
        // The DATA column gives the path the provider chose, and the file is then written there.
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        File file = new File(path);
        // The provider creates no file, so its folders are made here.
        file.getParentFile().mkdirs();
        if (movie) {
            // A single zero byte, so that the file exists and is not empty.
            Files.write(file.toPath(), new byte[]{0});
        } else {
            // The image has no alpha channel, which the JPEG writer needs; its pixels are all
            // black.
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        }
        return path;
    }

    /** Width x height of the picture an image view shows, or null. */
    static String shown(ImageView view) {
        Drawable d = view.getDrawable();
        // A drawable that is not a BitmapDrawable counts as showing nothing.
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        return b == null ? null : b.getWidth() + "x" + b.getHeight();
    }

    /** A finger put down at (x0, y0) and lifted at (x1, y1). */
    static void swipe(View view, int x0, int y0, int x1, int y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // The finger goes up 100 ms after it went down, with both events sharing the down time t.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Lets millis pass on the main looper, 40 ms a step, giving the picture loader thread its real time at each step. */
    static void run(int millis) throws InterruptedException {
        // Steps of 40 ms, rounded up: 100 gives three steps, which is 120 ms.
        for (int t = 0; t < millis; t += 40) {
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Matches any nested class named LoadThread, whatever its outer class is.
                if (thread.getClass().getName().endsWith("$LoadThread")) {
                    // Waits up to 5 s for each such thread to end; a thread still running after
                    // that is left alone.
                    thread.join(5000);
                }
            }
        }
    }
}
