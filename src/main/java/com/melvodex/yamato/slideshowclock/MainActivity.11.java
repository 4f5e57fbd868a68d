package com.melvodex.yamato.slideshowclock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.UserRecoverableAuthException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SensorEventListener {
    // オプション設定からの読み取り
    private boolean OPTION_RANDOM;
    private int OPTION_NOCOMP_UPPER_SIZE;
    private boolean OPTION_GP_USING;

    private Context mThisContext;

    private ArrayList<String> mImgFileList;
    private int mImgIndex;
    private Point mDisplaySize;
    private ArrayList<String> mImgAlbumList;
    private String mGPToken;
    private String mGPAccountName;
    private String mGPAccountType;
    private long mGPStartTime;


    // スライドショーを行うクラス
    class SlideShow extends Handler {
        private Bitmap mBitmap;
        private int mMyImgIndex; // 基点となるイメージインデックス
        private float mScaleInit = 1f; // 初期の拡大率を保存する

        private class LoadThread extends Thread {
            boolean running = false;

            public void run() {
                running = true;
                Looper.myLooper();
                Looper.prepare();

                while (running) {
                    if (loadImageFromGallery(OPTION_RANDOM)) {
                        break; // ギャラリーから取得ができたので終了する
                    }
                    // The file list is fetched again only after the gallery load has failed.
                    boolean existImg = getImageFileList(); // 読み込めなかったときは再度リストを取得する
                    Looper.myLooper();
                    // Looper.loop blocks until this thread's looper is quit, so the next retry
                    // happens only after that.
                    Looper.loop();
                    // Stop when the fresh list has no images, otherwise the retry would never end.
                    if (!existImg) {
                        break; // 取得ができなかったので終了する
                    }
                }
                // Quit the looper prepared at the start of run before the thread ends.
                Looper.myLooper().quit();
                running = false;
            }


            /**
             * 画像をギャラリーから取得してスライドショー用に View にセットする
             * @param shuffle 使用されない
             * @return true : 正常終了 false : 異常終了またはエラーがおこったかどうか
             */
            public boolean loadImageFromGallery(boolean shuffle) {
                BitmapFactory.Options options;
                int radio = 0;
                float height = 0;
                float width = 0;

                try {
                    if (mImgFileList == null) {
                        mImgFileList = new ArrayList<String>();
                    }
                    // 順番に表示
                    setImgIndexNext();
                    // Keep the index this load is based on, so the catch block reports the same
                    // file even if mImgIndex moves on.
                    mMyImgIndex = mImgIndex;
                    String FileName = "pexels_photo_355748.jpg";
                    if (mImgFileList != null && mImgFileList.size() > 0) {
                        FileName = getImgFileList(mImgIndex);
                    }

                    // 画像の縦横サイズをチェック
                    options =  new BitmapFactory.Options();
                    // First pass reads only the dimensions, so the sample factor can be chosen
                    // before any pixel memory is allocated.
                    options.inJustDecodeBounds = true;
                    if (mImgFileList != null && mImgFileList.size() > 0 && FileName.length() > 0) {
                        BitmapFactory.decodeFile(FileName, options); // サイズのみ取得される
                    } else {
                        // With an empty file list the bundled drawable is decoded instead, so the
                        // slideshow still has an image.
                        BitmapFactory.decodeResource(getResources(), R.drawable.pexels_photo_355748, options); // サイズのみ取得される
                    }
                    width = (float) options.outWidth;
                    height = (float) options.outHeight;
                    // Images under 10 pixels on either side count as a failure; a failed bounds
                    // decode also leaves the size below this limit.
                    if (width <10f || height < 10f) {
                        return false; // 画像のサイズが小さすぎる場合は読み込まない
                    }

                    // 画像の読み込み時の縮小率を判定する
                    radio = 1;
                    mScaleInit = 1f; // 通常、同リサイズはしない
                    // Only images larger than OPTION_NOCOMP_UPPER_SIZE on either side are
                    // downsampled; smaller ones load at full size even if they exceed the display.
                    if (height > OPTION_NOCOMP_UPPER_SIZE || width > OPTION_NOCOMP_UPPER_SIZE) {
                        // 縮小率を求める
                        if (height > mDisplaySize.y || width > mDisplaySize.x) {
                            // The factor comes from the longer side against the matching display
                            // side: a 4000x3000 image on a 1920x1080 display gives ceil(4000/1920)
                            // = 3.
                            radio = (int) (width < height ? Math.ceil(height / mDisplaySize.y) : Math.ceil(width / mDisplaySize.x));
                        }
                        // 縮小率を2の累乗に切り上げる
                        if (radio > 2) {
                            // Round the sample factor up to a power of two, since BitmapFactory
                            // treats inSampleSize as a power of two: a ratio of 3 becomes 4 (log2
                            // 3 ≈ 1.58, ceil 2). Values 1 and 2 pass through unchanged.
                            radio = (int) Math.pow(2, Math.ceil(Math.log(radio) / Math.log(2)));
                        }
                    }

                    // 画像を読み込む
                    options.inJustDecodeBounds = false;
                    // RGB_565 uses two bytes per pixel instead of four and drops the alpha
                    // channel.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = radio;

                    if (mImgFileList != null && mImgFileList.size() > 0) {
                        Bitmap bitmap = BitmapFactory.decodeFile(FileName, options); // 実データが読み込まれる
                        // 画像の　exif を確認して回転する
                        Matrix mat = new Matrix();
                        if (getRotatedMatrix(FileName, mat)) {
                            // Rotation makes a new bitmap from the decoded one using the EXIF
                            // orientation held in mat.
                            mBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                        } else {
                            mBitmap = bitmap;
                        }
                    } else {
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pexels_photo_355748, options); // 実データが読み込まれる
                    }
                    setSlideParams();
                } catch (Exception e) {
                    if (mImgFileList != null && mImgFileList.size() > 0) {
                        // The file name is read again here because the one from the try block is
                        // out of scope.
                        String FileName = getImgFileList(mMyImgIndex);
                        if (FileName == null || FileName.length() == 0) {
                            FileName = "file not found";
                        }
                        showMessage("Failed to read image file : " + FileName);
                    }
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            public boolean isRunning() {
                return running;
            }

            public void setQuit() {
                running = false;
            }
        }
    }

    // Google Photos の認証トークンを取得するスレッド
    private class GPAuthThread extends Thread {
        String accountName;
        String accountType;
        private final Handler mGPHandler = new Handler();

        public GPAuthThread(String accountName, String accountType) {
            this.accountName = accountName;
            this.accountType = accountType;
            // Clear the token at construction so the finally block in run can tell success from
            // failure by its length.
            mGPToken = "";
            // The start time is recorded when the thread object is built, not when it starts
            // running.
            mGPStartTime = System.currentTimeMillis(); // 開始した時刻をとっておく
        }

        public void run() {
            try {
                mGPToken = com.google.android.gms.auth.GoogleAuthUtil.getToken(
                        mThisContext, new android.accounts.Account(accountName, accountType),
                "oauth2:https://www.googleapis.com/auth/photoslibrary.readonly");
            } catch (UserRecoverableAuthException e) {
                // ユーザーの許可が必要なときは許可画面を表示する
                startActivityForResult(e.getIntent(), 1004);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Any failure, including a permission request, leaves the token empty, so the else
                // branch turns off Google Photos use.
                if (mGPToken.length() > 0) {
                    mImgAlbumList = new ArrayList<String>();
                    // The album request is posted to the handler of the thread that created
                    // GPAuthThread, not started from this worker thread.
                    mGPHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // アルバムリストの取得を開始する
                                GPRequestThread gpThread = new SlideShow().new GPRequestThread(1, "");
                                gpThread.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // 画像の取得できないので
                    showProgress(false);
                    mGPHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mGPAccountName = "";
                                mGPAccountType = "";
                                OPTION_GP_USING = false; // 使わない
                                // The saved option is cleared as well, so Google Photos stays off
                                // after a restart.
                                saveOption("swGPUsing", false);
                                showMessage(R.string.msg_err_gp_access); // 「アクセスできない」
                                showMessage(R.string.msg_err_gp_no_account); // 「アカウントなし」
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

    }
}
