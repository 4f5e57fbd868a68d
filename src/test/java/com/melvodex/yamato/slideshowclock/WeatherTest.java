/*
 * Tests of the weather icon, driven by MainActivity's own weather thread against a local
 * WeatherStub. startStub runs once for the class: it passes port 0, reads the port back from
 * stub.port(), and points WeatherInfo's four static URL fields at that host, so all tests share
 * the stub until stopStub. Each test writes its weather options with startWithWeather, starts the
 * activity, and polls with waitForWeather until the icon is no longer the question mark. iconName
 * tells which drawable resource is shown, and tap returns the activity that a touch started for
 * result. The JAPAN-locale test gives postal codes; the others give an empty postal code and a
 * world location.
 */
package com.melvodex.yamato.slideshowclock;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import stubs.WeatherStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weather icon through MainActivity's own weather thread, against stubs/WeatherStub. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private static WeatherStub stub;
    /**
     * The default locale at construction; restoreLocale puts it back after each test, since one
     * test sets JAPAN.
     */
    private final Locale locale = Locale.getDefault();

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new WeatherStub(0, Path.of("stubs/weather-places.txt"));
        String host = "http://127.0.0.1:" + stub.port();
        WeatherInfo.YOLP_ZIP_URL = host + "/search/zip/V1/zipCodeSearch";
        WeatherInfo.YOLP_WEATHER_URL = host + "/weather/V1/place";
        WeatherInfo.OWM_WEATHER_URL = host + "/data/2.5/weather";
        WeatherInfo.OWM_ICON_URL = host + "/img/w/";
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void setUp() {
        AppTestSupport.grantGallery();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void inJapanTheRainfallPicksTheIconAndATapOpensTheRiverMap() throws Exception {
        Locale.setDefault(Locale.JAPAN);
        // Each pair is a postal code and the icon suffix the test expects for it.
        String[][] places = {{"9999999", "exclamation"}, {"1000005", "norain2"}, {"5300001", "weak"}, {"9000014", "strong"}};
        ActivityController<MainActivity> controller = null;
        for (String[] place : places) {
            // The previous activity is destroyed before the next one starts.
            if (controller != null) controller.pause().stop().destroy();
            controller = startWithWeather(place[0], "Tokyo,jp");
            assertEquals("icoon_mono_" + place[1], iconName(waitForWeather(controller.get())));
        }
        // The tap lands on the icon of the last place, and the page address travels in the "url"
        // extra.
        assertEquals("https://www.river.go.jp/kawabou/mb?zm=10&clat=26.2124&clon=127.6792&fld=0&mapType=3&viewGrpStg=3&viewRd=1&viewRW=0&viewRiver=0&viewPoint=0&ext=0",
                tap(controller.get(), 20, 20).getStringExtra("url"));
    }

    @Test
    public void elsewhereTheServicesIconShowsAndATapOpensTheCityPageUntilReturn() throws Exception {
        MainActivity activity = startWithWeather("", "London,gb").get();
        // Outside Japan the icon is a bitmap; it must match the 10d.png fetched from the stub's
        // icon URL.
        BitmapDrawable icon = (BitmapDrawable) waitForWeather(activity).getDrawable();
        assertTrue(icon.getBitmap().sameAs(BitmapFactory.decodeStream(new URL(WeatherInfo.OWM_ICON_URL + "10d.png").openStream())));

        assertNull(tap(activity, 20, 200)); // below the 80 dp icon
        Intent intent = tap(activity, 20, 20);
        // The tap starts SCWeatherPage, with the city page as its url extra.
        assertEquals(SCWeatherPage.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://openweathermap.org/city/2643743", intent.getStringExtra("url"));
        SCWeatherPage page = Robolectric.buildActivity(SCWeatherPage.class, intent).setup().get();
        // The page loads that url into its WebView.
        assertEquals("https://openweathermap.org/city/2643743", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        page.findViewById(R.id.btnReturn).performClick();
        // The return button finishes the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPlaceTheServiceLacksShowsTheExclamationAndIsAskedAgainFiveMinutesOn() throws Exception {
        // Atlantis is the place the stub lacks, going by the test name.
        MainActivity activity = startWithWeather("", "Atlantis").get();
        ImageView view = waitForWeather(activity);
        assertEquals("icoon_mono_exclamation", iconName(view));

        // The countdown counts at second 1 of each minute: five of them after a failure, the weather
        // is asked again. The clock settles in its first minute and may count twice there, so the
        // second round is timed.
        for (int round = 1; round <= 2; round++) {
            // Polls one looper second at a time until the question mark comes back, which marks a
            // new request, and stops after 400 s.
            int seconds = 0;
            while (!iconName(view).equals("icoon_mono_question") && seconds++ < 400) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            // Round 1 only has to come within 300 s; round 2 must fall between 240 and 300 s,
            // which is five minutes counted at second 1 of each minute.
            assertTrue("asked again after " + seconds + " s", seconds <= 300 && (round == 1 || seconds >= 240));
            // The repeated request fails again, with the same icon.
            assertEquals("icoon_mono_exclamation", iconName(waitForWeather(activity)));
        }
    }

    private static ActivityController<MainActivity> startWithWeather(String postalCode, String place) {
        // Enables weather with the given postal code and world location; the empty
        // lstSelectedAlbum is there, as in SlideshowTest, so that the first start does not
        // overwrite these.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lstSelectedAlbum", "").putBoolean("chkWeather", true)
                .putString("txtPostalCode", postalCode).putString("txtWorldLocation", place).commit();
        return AppTestSupport.startMain();
    }

    /** Runs the clock a second at a time until the weather thread's answer replaces the question mark. */
    private static ImageView waitForWeather(MainActivity activity) throws InterruptedException {
        ImageView view = activity.findViewById(R.id.WeatherView);
        // The deadline is 20 s of real time, while each pass also moves the looper on one second;
        // the sleep gives the real weather thread time to reach the stub.
        long deadline = System.currentTimeMillis() + 20000;
        while (iconName(view).equals("icoon_mono_question") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        return view;
    }

    private static String iconName(ImageView view) {
        // A positive id means the drawable came from a resource; otherwise, as with the downloaded
        // icon, the name is "bitmap".
        int id = shadowOf(view.getDrawable()).getCreatedFromResId();
        return id > 0 ? view.getResources().getResourceEntryName(id) : "bitmap";
    }

    /** A tap (down and up at one point) on the screen; returns what it started, if anything. */
    private static Intent tap(MainActivity activity, int x, int y) {
        // A swipe with the same start and end point, on the decor view.
        AppTestSupport.swipe(activity.getWindow().getDecorView(), x, y, x, y);
        // The weather page is started for result, so the tap's result is read from the queue of
        // activities started for result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }
}
