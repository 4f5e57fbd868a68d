package com.melvodex.yamato.slideshowclock;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;

/**
 * MovieView's VideoView as Android runs it: its path goes to a MediaPlayer (Robolectric's shadow,
 * which plays on the looper), which prepares, plays when started, loops when asked, and tells the
 * view's listeners. Robolectric's own VideoView shadow only records the calls; its methods reach
 * these overrides. It shadows MovieView, so its tests get a sandbox of their own.
 */
@Implements(MovieView.class)
public class PlayerShadowVideoView extends ShadowVideoView {
    private MediaPlayer player;
    private boolean prepared;
    private boolean startWhenPrepared;

    @Override
    protected void setVideoPath(String path) {
        // The super call records the path, which getVideoPath returns to the tests.
        super.setVideoPath(path);
        // A new path releases the previous player first, so only one plays at a time.
        release();
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            mp.setDataSource(path);
        } catch (IOException e) {
            // The exception is rethrown unchecked because setVideoPath declares no IOException.
            throw new IllegalStateException(e);
        }
        mp.setOnPreparedListener(p -> {
            prepared = true;
            if (getOnPreparedListener() != null) getOnPreparedListener().onPrepared(p);
            // A start asked for before preparation finished takes effect here.
            if (startWhenPrepared) p.start();
        });
        mp.setOnCompletionListener(p -> {
            // A looping player starts again from 0 instead of telling the view it has ended.
            if (p.isLooping()) {
                p.seekTo(0);
                p.start();
            } else if (getOnCompletionListener() != null) {
                getOnCompletionListener().onCompletion(p);
            }
        });
        mp.prepareAsync();
    }

    @Override
    protected void start() {
        super.start();
        startWhenPrepared = true;
        // Before preparation, start only notes the wish; the prepared listener acts on it.
        if (prepared && !player.isPlaying()) player.start();
    }

    @Override
    protected boolean isPlaying() {
        // Checking prepared first keeps a released, null player from being touched.
        return prepared && player.isPlaying();
    }

    @Override
    protected void pause() {
        super.pause();
        // The flag is cleared so that a preparation finishing later does not restart a paused
        // movie.
        startWhenPrepared = false;
        if (prepared) player.pause();
    }

    @Override
    protected void stopPlayback() {
        super.stopPlayback();
        release();
        startWhenPrepared = false;
    }

    private void release() {
        if (player != null) player.release();
        player = null;
        // Clearing prepared stops start and pause from reaching the player once it is null.
        prepared = false;
    }
}
