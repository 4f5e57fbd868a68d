/*
 * VideoView that plays one clip, sizes and centers itself against the display, loops clips shorter
 * than a set length and fades the sound in and out. Most state is static, so the player, sizes and
 * settings are shared by every instance. The expected order is setMainActivity, then init with the
 * display size, then setFile, whose prepared listener stores the player, records sizes and starts
 * playback and the fade Handler. pause and stopPlayback cancel pending fade steps first.
 */
package com.melvodex.yamato.slideshowclock;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

public class MovieView extends VideoView {
    /**
     * Player captured in onPrepared. It is null until the first clip is prepared, and the fade
     * handler returns early while it is null.
     */
    private static MediaPlayer mMP;

    private static MediaController mMC;
    private static MainActivity mMainActivity;

    private float mCurrentVolume = 1.0f;
    private final static int MESSAGE_FADEIN = 0;
    private final static int MESSAGE_FADEOUT = 1;
    private final static int FADE_DURATION = 2000;
    private static float FADE_STEP = 0.1f;
    /**
     * 2000 / (int)(1 / 0.1f) = 2000 / 10 = 200 ms between volume steps, so a full fade takes about
     * ten steps.
     */
    private static int FADE_STEP_INTVL = FADE_DURATION / (int) (1 / FADE_STEP);
    protected static int mDurationMil, mDurationSec;
    private static int mLoopDurationMin;
    /**
     * Display height divided by width, floored at 1; a value above 1 means a portrait screen.
     */
    private static float mDisplayRatio = 1.0f;

    protected static Point mDisplaySize = new Point();
    protected static Point mVideoSize = new Point();
    private static boolean mMute = true;
    private static String mVideoPath = "";
    private static boolean mIsSetFile = false;

    public MovieView(Context context) {
        super(context);
    }

    public MovieView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        float videoRatio = 1.0f;
        float viewTransX = 0.0f;
        int width = 0;
        int height = 0;

        // setFile resets the video size to 0 and onPrepared fills it in, so until then the given
        // specs pass through.
        if ((0 == mVideoSize.x) || (0 == mVideoSize.y)) {
            // 動画サイズが未取得の場合は指定どおりのサイズにする
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        } else {
            videoRatio = ((float)mVideoSize.x / mVideoSize.y);
            if (mVideoSize.y > mVideoSize.x) { videoRatio = 1.0f; }

            width = getDefaultSize(0, widthMeasureSpec);
            height = getDefaultSize(0, heightMeasureSpec);

            if (mDisplayRatio > 1) { // 画面の縦のほうが長い場合
                // Portrait screen with a landscape clip: the view fills the height and shifts left
                // to center. For example, a 1080x1920 display and a 1920x1080 clip give a width of
                // 1920 * 1.78 ≈ 3413 and an offset of (1080 - 3413) / 2 ≈ -1167, which crops both
                // sides.
                if (mVideoSize.y < mVideoSize.x) {
                    // 横長動画の場合、縦幅を画面のサイズに合わせ、横幅は動画のアスペクト比から計算
                    float scaledWidth = mDisplaySize.y * videoRatio;
                    // UNSPECIFIED has zero mode bits, so these specs equal plain pixel sizes when
                    // passed to setMeasuredDimension.
                    width = View.MeasureSpec.makeMeasureSpec((int) scaledWidth, View.MeasureSpec.UNSPECIFIED);
                    height = View.MeasureSpec.makeMeasureSpec(mDisplaySize.y, View.MeasureSpec.UNSPECIFIED);

                    // 画面の中央に寄せる
                    viewTransX = (mDisplaySize.x - scaledWidth) / 2;

                }
                // 縦長動画の場合、縦幅を画面にフィットさせる。

            } else { // 横長の画面
                // Landscape screen with a portrait or square clip: native size, centered
                // horizontally. videoRatio is 1 here, so a 720-wide clip on a 1920-wide display
                // shifts by 600. In every other case the view keeps its default size and an offset
                // of 0.
                if (mVideoSize.y >= mVideoSize.x) { // 縦長の動画だったら、本来サイズで表示
                    height = mVideoSize.y;
                    width = mVideoSize.x;
                    viewTransX = (mDisplaySize.x - width * videoRatio) / 2;
                }
                // 横長の動画だったら、画面フィットで表示
            }

            setMeasuredDimension(width,  height);
            setTranslationX(viewTransX);
        }
    }

    public void init(Point displaySize, boolean mute, int loopDurationMin) {
        mDisplaySize.set(displaySize.x, displaySize.y);

        float ratio = (float)displaySize.y / displaySize.x;
        if (ratio >= 1 ) {
            mDisplayRatio = ratio;
        } else {
            mDisplayRatio = 1.0f;
        }

        mMute = mute;
        mLoopDurationMin = loopDurationMin;
        // Clears the file flag, so the fade handler stops retrying until setFile is called again.
        mIsSetFile = false;
    }

    private void setPreparedListener() {
        try {
            this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // 防衛コーディング(もし再生中のものがあれば強制停止。
                    try {
                        if (mp.isPlaying()) {
                            mp.stop();
                            mp.release();
                            mp = new MediaPlayer();
                        }

                        mMP = mp;

                        if (mMute) { mp.setVolume(0.0f, 0.0f); }
                        mDurationMil = mp.getDuration();
                        mDurationSec = mDurationMil / 1000;

                        mVideoSize.x = mp.getVideoWidth();
                        mVideoSize.y = mp.getVideoHeight();

                        // Loops only when the length is known and shorter than the loop limit. For
                        // example, a 5-minute limit is 300 s, so a 120 s clip loops and a 400 s
                        // clip plays once.
                        if ((0 < mDurationSec) && (mDurationSec < (mLoopDurationMin * 60))) {
                            mp.setLooping(true);
                        } else {
                            mp.setLooping(false);
                        }

                        mp.setScreenOnWhilePlaying(false); // 再生中に画面をONに保持しない
                        start();

                        // Reads the fade option from the activity given to setMainActivity. If
                        // that was never called, the exception is caught after playback has
                        // already started.
                        if (mMainActivity.OPTION_MOVIESHOW_FADE) {
                            mMainActivity.coverScreen(false);
                            mCurrentVolume = 0.0f;  // 再生した時点で、ボリュームは最小にしておく

                            // ループ再生でなければ音声のフェードインを開始
                            if (!mMP.isLooping()) {
                                // Looping clips get no fade messages, so their player volume stays
                                // as set above.
                                mSoundFadeHandler.sendEmptyMessage(MESSAGE_FADEIN);
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void pause() {
        try {
            // Pending fade steps are dropped so they cannot change the volume while paused.
            // super.pause in finally runs even when mMP is still null.
            this.mSoundFadeHandler.removeMessages(MESSAGE_FADEIN);
            this.mSoundFadeHandler.removeMessages(MESSAGE_FADEOUT);

            // フェードイン・アウトを中断するので、ボリュームを戻してから一時停止する。
            mMP.setVolume(1.0f, 1.0f);
            mMP.pause();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            super.pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
    }

    /**
     * Runs one fade step per message. While the clip is not playing, it holds the volume at 0 and
     * re-sends fade-in every interval as long as a file is set, so the fade starts once playback
     * does.
     */
    private Handler mSoundFadeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 中断などにより、MediaPlayerが取得済みで無ければ実行しない
            if (null == mMP) { return; }

            if (!isPlaying()) {
                mCurrentVolume = 0.0f;
                if (isSetFile()) {
                    mSoundFadeHandler.sendEmptyMessageDelayed(MESSAGE_FADEIN, FADE_STEP_INTVL);
                }

            } else {
                if (msg.what == MESSAGE_FADEIN) {
                    mCurrentVolume = mCurrentVolume + FADE_STEP;

                    if (mCurrentVolume < 1) {
                        mSoundFadeHandler.sendEmptyMessageDelayed(MESSAGE_FADEIN, FADE_STEP_INTVL);
                    } else {
                        mCurrentVolume = 1.0f;
                        // Schedules the fade-out to end with the clip. For example, a 60000 ms
                        // clip at position 2100 waits 60000 - 2100 - 2000 = 55900 ms; a delay of
                        // zero or less skips the fade-out.
                        int delay = mDurationMil - mMP.getCurrentPosition() - FADE_DURATION;
                        if (delay > 0) { mSoundFadeHandler.sendEmptyMessageDelayed(MESSAGE_FADEOUT, delay); }
                    }
                } else {
                    mCurrentVolume = mCurrentVolume - FADE_STEP;

                    // Continuing while the volume is above -0.1 lets the last step reach about 0
                    // before clamping.
                    if (mCurrentVolume > - FADE_STEP) {
                        mSoundFadeHandler.sendEmptyMessageDelayed(MESSAGE_FADEOUT, FADE_STEP_INTVL);
                    } else {
                        mCurrentVolume = 0.0f;
                    }
                }

                // A muted movie stays at 0 while the fade steps run.
                try {
                    if (!mMute) { mMP.setVolume(mCurrentVolume, mCurrentVolume); }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public void setFile(String filePath, int loopDuration, boolean useUri) {
        if (filePath.length() == 0) { return; }

        try {
            mIsSetFile = true;
            mLoopDurationMin = loopDuration;
            mVideoSize.set(0, 0);

            if (useUri) {
                // With useUri the string is parsed as a URI after a fixed suffix is appended;
                // otherwise it is treated as a file path.
                setVideoURI(Uri.parse(filePath + "=dv"));
            } else {
                setVideoPath(filePath);
            }

            // 再生リスナ
            setPreparedListener();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void stopPlayback() {
        try {
            mSoundFadeHandler.removeMessages(MESSAGE_FADEIN);
            mSoundFadeHandler.removeMessages(MESSAGE_FADEOUT);
            // Full volume is restored only when a clip was set. The flag is cleared in finally, so
            // handler retries stop.
            if (isSetFile()) { mMP.setVolume(1.0f, 1.0f); }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            mIsSetFile = false;
            super.stopPlayback();
        }
    }

    public boolean isSetFile() {
        return mIsSetFile;
    }

    /**
     * Static, so one activity serves every instance; it must be set before any clip is prepared.
     */
    public static void setMainActivity(MainActivity activity) {
        mMainActivity = activity;
    }
}
