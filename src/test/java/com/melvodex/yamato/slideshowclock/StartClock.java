package com.melvodex.yamato.slideshowclock;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric stands in for the Android host. The user has granted the gallery
 * permissions; MainActivity is created, started, resumed and shown, the clock runs a few seconds,
 * a screenshot goes to target/screenshot.png and what is on screen is printed.
 * Run it with: mvn test -Dtest=StartClock
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp")
public class StartClock {
    @Test
    public void start() throws Exception {
        // The host clock starts at 1970; set it to the real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Robolectric runs view animations by its own runner, which leaves the hands unturned when
        // the screen is drawn; the framework's own animations turn them.
        ShadowView.setUseRealViewAnimations(true);
        // Granting the two permissions the first start asks for lets the startup run past the
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // visible() attaches the window, so the decor view has a size to draw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // Five seconds of looper time let the clock tick and lay out before the screenshot.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        View decor = activity.getWindow().getDecorView();
        // GraphicsMode NATIVE on the class makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the project root.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen " + decor.getWidth() + "x" + decor.getHeight() + ", written to target/screenshot.png");
        printViews(activity.findViewById(R.id.mainlayout), "");
        // The latest dialog may already be dismissed. A dialog without a standard message view is
        // printed as the dialog itself.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + (message != null ? message.getText() : dialog));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printViews(View view, String indent) {
        // Hidden views are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // A view is named by its resource entry where it has an id, and by its class otherwise.
        String name = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + name + " " + view.getWidth() + "x" + view.getHeight() + " at " + (int) view.getX() + "," + (int) view.getY()
                + (view.getRotation() != 0 ? " rotated " + view.getRotation() : "") + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
