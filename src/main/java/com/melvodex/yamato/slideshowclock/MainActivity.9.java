package com.melvodex.yamato.slideshowclock;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public class MainActivity
	extends AppCompatActivity
	implements SensorEventListener
{
// VARIABLE =========================================================================
	private static boolean bShowFileName = false;		// ファイル名表示切替
	private static boolean isActive = true;
	private static boolean bNeedRedraw = false;

	private Point mDisplaySize;
	private ArrayList<String> mImgFileList;
	private int mImgIndex;
	private Random mRand;

	private int OPTION_SLIDESHOW_MODE = 0;
	private boolean OPTION_SLIDESHOW_SLIDING = false;
	private boolean OPTION_SLIDESHOW_IMAGE = false;
	private float OPTION_DURATION;
	private double OPTION_ZOOM_MAX;
	private boolean OPTION_MAXSIZE_AUTOADJUST;
	private int OPTION_BRIGHTNESS;
	private boolean OPTION_SLIDE_OUT = false;

	private boolean OPTION_GP_USING = false;

// ==================================================================================


// CLASS ============================================================================
	// スライドショー操作用クラス
	class SlideShow extends Handler
	{
		private MatrixImageView mpZim;
		private Bitmap mBitmap;
		private int mStatus;
		private float mTimeCount;
		private boolean bShow , bExit;
		private int mSlideType = 0;				// 0:zoom-in/out, 1:scroll
		private float mScaleInit = 1F;
		private float mScaleBase = 1F;
		private double mZoomCount = (OPTION_DURATION + 2000) / 40;
		private Point mSlideStepScr = new Point(1,1);
		private Point mSlideStepOut = new Point(1 * 20, 1 * 20);
		private int mAlphaInit = 0;
		private float mOptionScale = OPTION_SCALE_STEP;
		private long mDelay;
		private Point mBitmapSize = new Point(0,0);
		private int mMyImgIndex;			// img IndexでなくmyImgIndexをつかう
		private SlideShow mOtherSS;
		private String name;
		private boolean bStart = false;


		/**
		 * Exif に従って回転角度を計算しMatrixにセットする
		 * @return				: true 値セットしたとき, false 回転しなかった場合
		 */
		private boolean getRotatedMatrix(String filePath, Matrix _matrix) {
			boolean ret = false;
			File file = new File(filePath);
			if (file.exists()) {
				//画像が存在しているかどうかを判定する
				ExifInterface exifInterface;

				// 画像のExif情報をもとにbitmapの回転情報を設定する
				try {
					exifInterface = new ExifInterface(file.getPath());
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
					case ExifInterface.ORIENTATION_NORMAL:
						// 回転なし
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						// 90度回転
						_matrix.postRotate(90);
						ret = true;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						// 180度回転
						_matrix.postRotate(180);
						ret = true;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						// 270度回転
						_matrix.postRotate(-90);
						ret = true;
						break;
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						// 左右反転
						_matrix.postScale(-1, 1);
						ret = true;
						break;
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						// 上下反転
						_matrix.postScale(1, -1);
						ret = true;
						break;
					case ExifInterface.ORIENTATION_TRANSPOSE:
						// 左右反転＋90度回転
						_matrix.postRotate(90);
						_matrix.postScale(1, -1);
						ret = true;
						break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
						// 左右反転＋270度回転
						_matrix.postRotate(-90);
						_matrix.postScale(1, -1);
						ret = true;
						break;
					default:
						// 0 etc. 回転なし
						break;
				}
			}
			return ret;
		}

		private boolean setSlideParams() {
			do {
				// bitmap size & init zoom-scale
				if (mBitmap != null) {
					mBitmapSize.x = mBitmap.getWidth();
					mBitmapSize.y = mBitmap.getHeight();
				} else {
					break;
				}
				// Fit-to-screen scale: use the width ratio unless scaling the width by the height
				// ratio would overflow the display, then use the height ratio. Example: display
				// 1920x1080, bitmap 4000x3000 gives 0.48 and 0.36; 4000*0.36=1440 fits, so 0.48
				// stays.
				float balanceX = (float) mDisplaySize.x / mBitmapSize.x;
				float balanceY = (float) mDisplaySize.y / mBitmapSize.y;
				int adjustX = (int) (mBitmapSize.x * balanceY);
				if (adjustX > mDisplaySize.x) {
					balanceX = balanceY;
				}
				mScaleInit = balanceX;
				// set slide-type
				switch (OPTION_SLIDESHOW_MODE) {
					case 0:
						mSlideType = 0;
						break;
					case 1:
						mSlideType = 0;
						break;
					case 2:
						mSlideType = 1;
						break;
					case 3:
						mSlideType = mRand.nextInt(2);
						break;
				}
				if (OPTION_SLIDESHOW_MODE > 0) {
					switch (mSlideType) {
						case 0:
							mZoomCount = (OPTION_DURATION + 2000) / 40;
							if (mRand.nextBoolean()) {
								// 拡大
								double x =  Math.log((OPTION_ZOOM_MAX + 1)) / mZoomCount;
								x = Math.exp(x);
								mOptionScale = (float) (x - mScaleBase);
							} else {
								// 縮小
								double x =  Math.log(1 / (OPTION_ZOOM_MAX + 1)) / mZoomCount;
								x = Math.exp(x);
								mOptionScale = (float) (x - mScaleBase);
								mScaleInit = (float) (mScaleInit * (OPTION_ZOOM_MAX + 1));
							}
							break;
						case 1:
							if (mDisplaySize.x > mDisplaySize.y) {
								// 縦スクロール
								mSlideStepScr.y = (int) ((mBitmapSize.y * mScaleInit - mDisplaySize.y) * 40 / (OPTION_DURATION + 2000));
								mSlideStepScr.x = 0;
								// Falling back to zoom here leaves mOptionScale at its earlier
								// value, because the zoom branch above is not rerun.
								if (mSlideStepScr.y < 1) {
									// 動きが少ないのはズームにする
									mSlideType = 0;
								} else if (mSlideStepScr.y > 3) {
									// スクロール量の制限
									mSlideStepScr.y = 3;
								}
								if (mRand.nextInt(2) == 1) {
									mSlideStepScr.y = -mSlideStepScr.y;
								}
							} else {
								// 横スクロール
								mSlideStepScr.y = 0;
								mSlideStepScr.x = (int) ((mBitmapSize.x * mScaleInit - mDisplaySize.x) * 40 / (OPTION_DURATION + 2000));
								if (mSlideStepScr.x < 1) {
									// 動きが少ないのはズームにする
									mSlideType = 0;
								} else if (mSlideStepScr.x > 3) {
									// スクロール量の制限
									mSlideStepScr.x = 3;
								}
								if (mRand.nextInt(2) == 1) {
									mSlideStepScr.x = -mSlideStepScr.x;
								}
							}
							break;
					}
				}

				// Success exits here; the do/while(false) only lets the null-bitmap case break to
				// the failure report below.
				return true;
			} while (false);

			if (mImgFileList != null && mImgFileList.size() > 0) {
				String filename = getImgFileList(mMyImgIndex);
				if (filename == null || filename.length() == 0) {
					filename = "file not found";
				}
				showMessage("Failed to read image file : " + filename);
			}

			return false;
		}


//==== Handler ======================================================================
		@Override
		public void handleMessage(Message msg) {
			// With no bitmap, jump straight past the fade-out trigger so the next image is loaded
			// without showing anything.
			if ((mBitmap == null) && (mTimeCount < OPTION_DURATION + 40)) {
				// Nullイメージ＝画像が見つからないとき
				mTimeCount = OPTION_DURATION + 40;
			}
			if (bNeedRedraw && bShow) {
				mTimeCount = OPTION_DURATION + 40;
			}
			if (bShowFileName && (! OPTION_GP_USING)) {
				bShowFileName = false;
				if (mImgFileList!= null && mImgFileList.size() > 0
					&& mMyImgIndex >= 0
					) {
					String filename = getImgFileList(mMyImgIndex);
					if (filename == null || filename.length() == 0) {
						filename = "file not found";
					}
					showMessage(filename);
				}
			}

			// The timeline runs in 40 ms ticks: 0 sets up, up to OPTION_DURATION fades in and
			// moves, the next tick starts the other slideshow, then up to OPTION_DURATION+2000
			// fades out, and reaching that bound loads the next image.
			if (mTimeCount == 0) {
				mStatus = 0;
				mpZim = null;
				// Each of the two slideshows draws into its own image view, picked by the name
				// given to init; the name must be set before the first tick.
				if (name.compareTo("ss1") == 0) {
					mpZim = findViewById(R.id.SSCImageView);
				} else {
					mpZim = findViewById(R.id.SSCImageView2);
				}
				mpZim.setImageBitmap(mBitmap);
				mpZim.setImageAlpha(mAlphaInit);		// complete transparent
				mpZim.setColorFilter(new LightingColorFilter(Color.rgb(OPTION_BRIGHTNESS,OPTION_BRIGHTNESS,OPTION_BRIGHTNESS), 0));
				mpZim.reset();
				mpZim.setZoomScale(mScaleInit);
				if (! OPTION_SLIDESHOW_SLIDING) {
					mSlideType = 0;		// 動かず fade-in/out のみ
				}
				switch (mSlideType) {
					case 0:
						// Centres the scaled bitmap on the display.
						mpZim.setMove((mDisplaySize.x - mScaleInit * mBitmap.getWidth()) / 2, (mDisplaySize.y - mScaleInit * mBitmap.getHeight()) / 2);
						break;
					case 1:
						if (mSlideStepScr.y == 0) {
							// 横スクロール
							int dx = (int) (mSlideStepScr.x * OPTION_DURATION / 40);
							// Offsets the start by half of the total scroll distance so the travel
							// is spread around the centre.
							int sx = -(int) ((mScaleInit * mBitmap.getWidth() - (mDisplaySize.x + dx)) / 2);
							mpZim.setMove(sx, (mDisplaySize.y - mScaleInit * mBitmap.getHeight()) / 2);
						} else {
							// 縦スクロール
							int dy = (int) (mSlideStepScr.y * OPTION_DURATION / 40);
							int sy = -(int) ((mScaleInit * mBitmap.getHeight() - (mDisplaySize.y + dy)) / 2);
							mpZim.setMove((mDisplaySize.x - mScaleInit * mBitmap.getWidth()) / 2, sy);
						}
						break;
				}

				bringACTop();
				mDelay = System.currentTimeMillis();
				bShow = true;
				bExit = false;
			} else if (mTimeCount <= OPTION_DURATION) {
				if (mDelay > 0) {
					// 2秒以内の処理遅延を検出する
					if (mTimeCount <= 2000) {
						long current = System.currentTimeMillis();
						if ((current - mDelay) > 400) {
							if (mImgFileList != null && mImgFileList.size() > 0) {
								if (! OPTION_GP_USING) {
									String filename = getImgFileList(mMyImgIndex);
									if (filename == null || filename.length() == 0) {
										filename = "file not found";
									}
									showMessage(getString(R.string.msg_warn_loadhigh) + filename);
								}
							}
							if (OPTION_MAXSIZE_AUTOADJUST) {
								// 画像サイズを制限する
								setReduceMaxSize();
							}
							// Setting the count to the end bound makes the next tick load the next
							// image and skips the fade-out.
							mTimeCount = OPTION_DURATION + 2000;		//更新速度未達成のため、フェードイン・アウトを打ち切る
							mOtherSS.init();		// shortcut処理
							mOtherSS.start();
						}
						// Stores the time of this tick so the next one measures only its own
						// delay.
						mDelay = current;
					}
				}

				// Fade-in reaches full opacity at about 1333 ms, not 2000, because of the 1.5
				// factor.
				float fs = mTimeCount / 2000 * 1.5F;		// 速く見せる
				if (fs > 1)  {
					mStatus = 1;
					fs = 1;
				}
				mpZim.setImageAlpha(mAlphaInit + ((int)((255 - mAlphaInit) * fs)));
				if (OPTION_SLIDESHOW_SLIDING && OPTION_SLIDESHOW_MODE != 0) {
					switch (mSlideType) {
						case 0:
							// 画像拡縮
							if (mOptionScale < 0 &&
									((mpZim.mCurrentScale * mBitmapSize.y < mDisplaySize.y) ||
											(mpZim.mCurrentScale * mBitmapSize.x < mDisplaySize.x))) {
								mOptionScale = -mOptionScale;
							}
							mpZim.setZoomScale(mScaleBase + mOptionScale, (float) mDisplaySize.x / 2, (float) mDisplaySize.y / 2);
							break;
						case 1:
							// 画像移動
							mpZim.setMove(-mSlideStepScr.x, -mSlideStepScr.y);
							break;
					}
				}

			} else if (mTimeCount <= OPTION_DURATION + 40) {
				// This range holds exactly one tick, so the slide-out direction is chosen and the
				// other slideshow is started only once per image.
				mStatus = 2;
				if (OPTION_SLIDE_OUT) {
					switch (mRand.nextInt(3)) {
						case 0:
							mSlideStepOut.x = 0;
							break;
						case 1:
							mSlideStepOut.x = 1 * 20;
							break;
						case 2:
							mSlideStepOut.x = -1 * 20;
							break;
					}
					switch (mRand.nextInt(3)) {
						case 0:
							mSlideStepOut.y = 0;
							break;
						case 1:
							mSlideStepOut.y = 1 * 20;
							break;
						case 2:
							mSlideStepOut.y = -1 * 20;
							break;
					}
				} else {
					mSlideStepOut.x = 0;
					mSlideStepOut.y = 0;
				}
				// The other slideshow fades in while this one fades out, so the two cross-fade.
				mOtherSS.start();
				bShow = true;
				bExit = true;
			} else if (mTimeCount >= OPTION_DURATION + 2000) {
				bShow = false;
				bExit = false;
				mTimeCount = 0;
				// 次の画像をロードする
				loadImage(false);

			} else {
				mpZim.setMove(mSlideStepOut.x, mSlideStepOut.y);
				if (OPTION_SLIDESHOW_SLIDING && OPTION_SLIDESHOW_MODE != 0) {
					switch (mSlideType) {
						case 0:
							// 画像拡縮
							if (mOptionScale < 0 &&
									((mpZim.mCurrentScale * mBitmapSize.y < mDisplaySize.y) ||
											(mpZim.mCurrentScale * mBitmapSize.x < mDisplaySize.x))) {
								mOptionScale = -mOptionScale;
							}
							mpZim.setZoomScale(mScaleBase + mOptionScale, (float) mDisplaySize.x / 2, (float) mDisplaySize.y / 2);
							break;
						case 1:
							// 画像移動
							mpZim.setMove(-mSlideStepScr.x, -mSlideStepScr.y);
							break;
					}
				}
				// Fade-out is linear across the 2000 ms after OPTION_DURATION.
				float fs = 1 - (mTimeCount - OPTION_DURATION) * 1F / 2000;
				if (fs < 0) {
					fs = 0;
				}
				mpZim.setImageAlpha((int) (255 * fs));
			}

			mTimeCount += 40;
			if (isActive && bShow) {
				// Without sliding, ticks stop at OPTION_DURATION and the image holds still;
				// something else has to restart the handler.
				if ( (OPTION_SLIDESHOW_SLIDING) || (mTimeCount < OPTION_DURATION) ) {
					sleep(40);
				}
			}
		}

		private void sleep(long delayMillis) {
			// Removing pending ticks first keeps at most one tick queued, so repeated calls never
			// speed up the timeline.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}

//////============================

		private void stop() {
			bStart = false;
			bShow = false;
			removeMessages(0);
			if (mBitmap != null) {
				// The view is cleared before recycle so it never draws a recycled bitmap.
				mpZim.setImageDrawable(null);
				mpZim.reset();
				mBitmap.recycle();
				mBitmap = null;
			}
		}

		public void hide() {
			mTimeCount = 0;
			mDelay = 0;
		}

		public void init(String pname, MatrixImageView v, SlideShow ss) {
			name = pname;
			mpZim = v;
			mOtherSS = ss;

			mTimeCount = 0;
			bShow = false;
			bExit = false;
			bStart = false;
			mDelay = 0;
		}

		public void resetDelay() {
			mDelay = 0;
		}

		private class GPRequestThread extends Thread {

			String strURL;
			String strPOST;
			String strHeader;
			private final Handler mGPHandler = new Handler();
			int mode;
			String nextPageToken = "";
			boolean isRunning = true;
			boolean status=true;
			URL url;

			public GPRequestThread(int option, int apiFree) {
				// 表示サイズ指定の画像URL
				mode = 3;
				try {
					setImgIndexNext();
					if (mImgFileList != null && mImgFileList.size() > 0) {
						// index チェック
						if (mImgIndex < 0 || mImgIndex >= mImgFileList.size()) {
							mImgIndex = 0;
						}
						strURL = mImgFileList.get(mImgIndex);
						// Appends the requested width and height from the display size to the
						// media URL.
						strURL += "=w" + mDisplaySize.x + "-h" + mDisplaySize.y;
						url = new URL(strURL);
					} else {
						strURL = "";
						url = null;
					}
					strPOST = "";
					strHeader = "Content-type: application/json";
				} catch (Exception e) {
					e.printStackTrace();
					status = false;
				}
			}


			public GPRequestThread(int option, String albumID) {
				// ALBUMS
				mode = 1;
				try {
					strURL = "https://photoslibrary.googleapis.com/v1/albums?pageSize=50";
					if (albumID != null && albumID.length() > 0) {
						strURL += "&pageToken="+ albumID;
					}
					url = new URL(strURL);
					strPOST = "";
					strHeader = "";
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			public GPRequestThread(int option, String albumID, String nextID) {
				// MEDIA ITEMS
				mode = 2;
				try {
					strURL = "https://photoslibrary.googleapis.com/v1/mediaItems";
					if (albumID != null && albumID.length() > 0) {
						strURL += ":search";
						// The JSON is built by plain concatenation with no escaping of the album
						// ID or page token.
						strPOST = "{" + "\n"
								+ "  \"albumId\" : \"" + albumID + "\",\n"
								+ "  \"pageSize\" : \"100\"";
						if (nextID != null && nextID.length() > 0) {
							strPOST += "\n," + "  \"pageToken\" : \"" + nextID + "\"," + "\n";
						} else {
							strPOST += "\n";
						}
						strPOST += "}";
					} else {
						String str_type;
						if (OPTION_SLIDESHOW_IMAGE) {
							str_type = "PHOTO";
						} else {
							str_type = "VIDEO";
						}
						strURL += ":search";
						strPOST = "{" + "\n"
								+ "  \"pageSize\" : \"100\"," + "\n";
						// Unlike the album branch, nextID is not null-checked here, so a null
						// throws and is caught below, setting status to false.
						if (nextID.length() > 0) {
							strPOST += "  \"pageToken\" : \"" + nextID + "\"," + "\n";
						}
						strPOST += "  \"filters\": {" + "\n"
								+ "    \"mediaTypeFilter\": {" + "\n"
								+ "      \"mediaTypes\": [" + "\n"
								+ "        \"" + str_type + "\"" + "\n"
								+ "      ]" + "\n"
								+ "    }" + "\n"
								+ "  }" + "\n"
								+ "}";
					}
					url = new URL(strURL);
					strHeader = "Content-type: application/json";
				} catch(Exception e) {
					e.printStackTrace();
					status = false;
				}
			}

			// URL 直接指定の場合
			public GPRequestThread(URL requestURL) {
				mode = 4;
				try {
					url = requestURL;
				} catch(Exception e) {
					e.printStackTrace();
					status = false;
				}
			}

		}	//Thread

	}



}
