/*
 * Plays gallery movies in MainActivity, with PlayerShadowVideoView backing the video view by
 * Robolectric's MediaPlayer, so playback, completion and volume advance only as the main looper is
 * idled. Each movie is registered with a duration, and the tests idle past those durations to
 * check which movie plays next, how the loop setting holds a movie, that the sound fades in unless
 * muted, and how swipes and taps move through the list.
 */
package com.melvodex.yamato.slideshowclock;

import android.view.View;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The movie show from the gallery, on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerShadowVideoView.class)
public class MovieShowTest {
    private MainActivity activity;
    private VideoView movie;

    @Before
    public void setUp() {
        AppTestSupport.grantGallery();
        // All albums, not shuffled, so the order of the addMovie calls is the play order, in show
        // mode "1".
        AppTestSupport.prefs().edit().putString("lstSelectedAlbum", "").putBoolean("chkRandom", false)
                .putString("lstShowMode", "1").commit();
    }

    private String addMovie(String name, int seconds) throws Exception {
        String path = AppTestSupport.addToGallery(true, "Trip", name, 0, 0);
        // ShadowMediaPlayer needs media info for a data source before it can prepare it; the
        // duration in milliseconds sets when completion fires, and the 0 is no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return path;
    }

    private void start() {
        activity = AppTestSupport.startMain().get();
        movie = activity.findViewById(R.id.SSCVideoView);
    }

    /**
     * Fails unless the view is playing, then gives the path the shadow recorded.
     */
    private String playing() {
        assertTrue(movie.isPlaying());
        return ((ShadowVideoView) Shadow.extract(movie)).getVideoPath();
    }

    @Test
    public void playsTheFirstMovieThenTheNextAtItsEnd() throws Exception {
        String first = addMovie("m1.mp4", 10);
        String second = addMovie("m2.mp4", 10);
        start();
        assertEquals(View.VISIBLE, movie.getVisibility());
        assertEquals(first, playing());
        // Ten seconds is the first movie's full length, so its completion has moved the show on to
        // the second.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(second, playing());
    }

    @Test
    public void aLoopDurationLongerThanTheMovieRepeatsItUntilTheCount() throws Exception {
        AppTestSupport.prefs().edit().putString("skbMovieLoop", "1").commit();
        String first = addMovie("m1.mp4", 20);
        String second = addMovie("m2.mp4", 20);
        start();
        // Fifty seconds is two and a half runs of a 20-second movie and the first still repeats;
        // by 65 seconds the second has taken over.
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        assertEquals(first, playing());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(second, playing());
    }

    @Test
    public void theSoundFadesInUnlessTheMovieIsMuted() throws Exception {
        addMovie("m1.mp4", 100);
        // A one-element array, as the lambda can only write through an effectively final variable;
        // it ends up holding the newest player's shadow.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        for (boolean mute : new boolean[]{true, false}) {
            AppTestSupport.prefs().edit().putBoolean("chkMovieMute", mute).putBoolean("chkMovieFade", true).commit();
            ActivityController<MainActivity> main = AppTestSupport.startMain();
            // Three seconds is enough for the fade to reach full volume.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals(mute ? 0f : 1f, player[0].getLeftVolume(), 0.001);
            // Tearing each activity down leaves the next round a new player to watch.
            main.pause().stop().destroy();
        }
    }

    @Test
    public void swipesStepBackAndOnAndATapShowsTheName() throws Exception {
        String first = addMovie("m1.mp4", 100);
        String second = addMovie("m2.mp4", 100);
        String third = addMovie("m3.mp4", 100);
        start();
        View dial = activity.findViewById(R.id.ClockDial);
        // A left-to-right swipe moves on to the next movie; the idle second lets the switch run.
        AppTestSupport.swipe(dial, 50, 200, 300, 200);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(second, playing());
        AppTestSupport.swipe(dial, 100, 100, 100, 100);
        // A tap shows the playing movie's path as a toast.
        assertEquals(second, ShadowToast.getTextOfLatestToast());
        AppTestSupport.swipe(dial, 300, 200, 50, 200);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(first, playing());
        // Going back from the first movie wraps round to the last.
        AppTestSupport.swipe(dial, 300, 200, 50, 200);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(third, playing());
    }
}
