package com.melvodex.yamato.slideshowclock;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.melvodex.yamato.slideshowclock.google.JSONAlbum;
import com.melvodex.yamato.slideshowclock.google.JSONAlbums;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements SensorEventListener {
    private boolean OPTION_GP_USING;
    private boolean OPTION_GP_WiFi;
    private boolean OPTION_SLIDESHOW_IMAGE;
    private String OPTION_SELECTED_ALBUM;
    private int OPTION_GP_MAX_FILES;
    private MovieView mMV;
    private boolean mAlbumChanged;
    private ArrayList<String> mImgFileList;
    private ArrayList<String> mImgAlbumList;
    private int mSelectedAlbumIndex;
    private int mGPFileNotFound;
    private String mGPToken;
    private ArrayList<String> mGPMovieIDList;
    private ProgressDialog mDlgProgress;

    class SlideShow extends Handler {
        private Bitmap mBitmap = null;

        /**
         * Worker thread for the Google Photos requests. mode 1 pages through the album list, mode
         * 2 pages through the media items of the selected album, and any higher mode downloads one
         * image from url. Each stage chains the next request by posting a new thread through
         * mGPHandler, so only one request of a chain runs at a time.
         */
        private class GPRequestThread extends Thread {
            /**
             * Created when the thread object is constructed, so it is bound to the constructing
             * thread's looper. Runnables posted here, such as messages and follow-up requests, run
             * there and not on this worker thread.
             */
            final private Handler mGPHandler = new Handler();
            boolean isRunning;
            int mode;
            String strPOST;
            String nextPageToken = "";
            boolean status;
            URL url;

            @Override
            public void run() {
                try {
                    boolean isWiFi = isWifiConnected();
                    // Proceeds when Wi-Fi is not required, or when it is required and connected.
                    // Otherwise only the Wi-Fi error is shown.
                    if ((OPTION_GP_WiFi && isWiFi) || !OPTION_GP_WiFi) {
                        Gson gson = new Gson();

                        // mode 1: album list, mode 2: media items of an album, higher modes: a single image
                        if (mode < 3) {
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            con.setUseCaches(true);
                            con.setRequestMethod("GET");
                            con.setConnectTimeout(100_000);
                            con.setReadTimeout(100_000);
                            con.setRequestProperty("Authorization", "Bearer " + mGPToken);
                            con.setRequestProperty("Content-type", "application/json");
                            // An empty strPOST sends no body. With a body, setDoOutput makes
                            // HttpURLConnection send the request as POST even though GET was set
                            // above.
                            if (strPOST.length() > 0) {
                                con.setRequestProperty("Content-type", "application/json");
                                con.setDoOutput(true);
                                OutputStream os = con.getOutputStream();
                                PrintStream ps = new PrintStream(os);
                                ps.print(strPOST);
                                ps.close();
                            }
                            InputStream is = null;
                            BufferedReader br = null;
                            JsonReader reader = null;
                            try {
                                con.connect();
                                is = con.getInputStream();
                                br = new BufferedReader(new InputStreamReader(is));
                                reader = new JsonReader(br);
                            } catch (FileNotFoundException e) {
                                is = con.getErrorStream();
                                br = new BufferedReader(new InputStreamReader(is));
                                String line = br.readLine();
                                status = false;
                                showProgress(false);
                                // Only the first line that contains "status" is examined. If no
                                // line has it, no message is shown at all.
                                while (line != null) {
                                    if (!line.contains("status")) {
                                        line = br.readLine();
                                        continue;
                                    }
                                    // A RESOURCE_EXHAUSTED status gets the quota message. Any
                                    // other status gets the generic access error.
                                    if (line.contains("RESOURCE_EXHAUSTED")) {
                                        mGPHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    showMessage(R.string.msg_err_gp_exhausted);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } else {
                                        mGPHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    showMessage(R.string.msg_err_gp_access);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    break;
                                }
                                br.close();
                                if (is != null) is.close();
                            } catch (Exception e) {
                                // A failure while listing albums does not abort. The media items
                                // of the already selected album are still requested. Failures in
                                // any other mode end the chain with an error.
                                if (mode != 1) {
                                    status = false;
                                    showProgress(false);
                                    mGPHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                showMessage(R.string.msg_err_gp_access);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    // album list failed: go on with the media items of the selected album
                                    mGPHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String gpalbumid = getGPAlbumID();
                                            new MainActivity.SlideShow.GPRequestThread(2, gpalbumid, "").start();
                                        }
                                    });
                                    if (br != null) br.close();
                                    if (is != null) is.close();
                                }
                            }

                            // reader is non-null only when the response body opened without an
                            // exception.
                            if (reader != null) {
                                if (mode == 1) {
                                    JSONAlbums lalbum = gson.fromJson(reader, new TypeToken<JSONAlbums>() {}.getType());

                                    List<JSONAlbums.Album> albums = lalbum.getAlbumList();
                                    if (albums != null && albums.size() > 0) {
                                        for (int idx = 0; idx < albums.size(); idx++) {
                                            JSONAlbums.Album atlem = albums.get(idx);
                                            // Each entry is stored as "title\tid". Readers of
                                            // mImgAlbumList split on the tab.
                                            mImgAlbumList.add(atlem.getTitle() + "\t" + atlem.getId());
                                        }
                                    } else {
                                        // A page with no albums clears the whole list, including
                                        // entries from earlier pages. Loading still moves on to
                                        // mode 2 below.
                                        mImgAlbumList = null;
                                    }
                                    if (mImgAlbumList != null) {
                                        nextPageToken = lalbum.getNextPageToken();
                                        // A non-empty token means more album pages remain, so the
                                        // next page is fetched with mode 1 before any media items
                                        // are requested.
                                        if (nextPageToken != null && nextPageToken.length() != 0) {
                                            mGPHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        new MainActivity.SlideShow.GPRequestThread(1, nextPageToken).start();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            // After the last album page, the file list is emptied
                                            // so that the media item pages start from zero.
                                            if (mImgFileList == null) {
                                                mImgFileList = new ArrayList<String>(OPTION_GP_MAX_FILES);
                                            } else {
                                                mImgFileList.clear();
                                            }
                                            mGPHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        String gpalbumid = getGPAlbumID();
                                                        new MainActivity.SlideShow.GPRequestThread(2, gpalbumid, "").start();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        mGPHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    String gpalbumid = getGPAlbumID();
                                                    new MainActivity.SlideShow.GPRequestThread(2, gpalbumid, "").start();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } else if (mode == 2) {
                                    JSONAlbum lfile = gson.fromJson(reader, new TypeToken<JSONAlbum>() {}.getType());

                                    List<JSONAlbum.MediaItem> mediaItems = lfile.getMediaItems();
                                    SharedPreferences errMovies = getSharedPreferences("ErrMovies", MODE_PRIVATE);
                                    // Only items whose MIME type starts with "image/" or "video/",
                                    // depending on the slideshow mode, are kept.
                                    String prefix = (OPTION_SLIDESHOW_IMAGE) ? "image/" : "video/";
                                    if (mediaItems != null) {
                                        for (int ii = 0; ii < mediaItems.size(); ii++) {
                                            JSONAlbum.MediaItem mItem = mediaItems.get(ii);
                                            String mimetype = mItem.getMimeType();
                                            if (mimetype != null && mimetype.startsWith(prefix)) {
                                                if (OPTION_SLIDESHOW_IMAGE) {
                                                    if (mImgFileList != null) {
                                                        mImgFileList.add(mItem.getBaseUrl());
                                                    }
                                                } else {
                                                    // Videos recorded in the "ErrMovies" preferences are
                                                    // skipped. Video ids are stored as "id\tfilename" in
                                                    // mGPMovieIDList, added together with the URL so
                                                    // both lists keep the same index.
                                                    boolean errmovfilt = isErrMovie(errMovies, mItem.getId());
                                                    if (!errmovfilt && mImgFileList != null) {
                                                        mImgFileList.add(mItem.getBaseUrl());
                                                        mGPMovieIDList.add(mItem.getId() + "\t" + mItem.getFilename());
                                                    }
                                                }
                                            }
                                        }
                                        // Video playback starts as soon as the first page yields a
                                        // playable file, without waiting for further pages. It
                                        // also restarts when the album has changed and no file is
                                        // set yet.
                                        if (!OPTION_SLIDESHOW_IMAGE && mImgFileList != null &&
                                                mImgFileList.size() > 0 && (!mMV.isSetFile() || mAlbumChanged)) {
                                            mGPHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        if (mAlbumChanged) {
                                                            stopMovie(false);
                                                        }
                                                        setImgIndexNext();
                                                        startMovie();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                        nextPageToken = lfile.getNextPageToken();
                                        int cntfiles = (mImgFileList != null) ? mImgFileList.size() : 0;
                                        boolean chknextpage = (nextPageToken == null || nextPageToken.length() == 0);
                                        // OPTION_SELECTED_ALBUM holds tab-separated album entries,
                                        // and chkalbum is true at the last one. For example,
                                        // "a\tb\tc" splits into 3 parts, so index 2 is the last.
                                        boolean chkalbum = (mSelectedAlbumIndex == OPTION_SELECTED_ALBUM.split("\t").length - 1);
                                        // The current album has no more pages and more albums
                                        // follow, so the index moves to the next album. Its first
                                        // page is requested with an empty token.
                                        if (chknextpage && !chkalbum) {
                                            mSelectedAlbumIndex++;
                                            nextPageToken = "";
                                        }
                                        // Loading goes on while the file count is below
                                        // OPTION_GP_MAX_FILES and either pages or albums remain.
                                        // With a max of 500 and 480 files collected, one more page
                                        // is fetched, which can push the count past 500.
                                        if (cntfiles < OPTION_GP_MAX_FILES && (!chknextpage || !chkalbum)) {
                                            showProgress(false);
                                            // A further page is requested only if at least one
                                            // file has been collected so far.
                                            if (OPTION_GP_USING && mImgFileList != null && mImgFileList.size() > 0) {
                                                mGPHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            String gpalbumid = getGPAlbumID();
                                                            new MainActivity.SlideShow.GPRequestThread(2, gpalbumid, nextPageToken).start();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        } else {
                                            // The chain has ended, so the album index is reset for
                                            // the next full load. The message depends on the
                                            // count: none found, limit reached, or all loaded.
                                            mSelectedAlbumIndex = 0;
                                            if (cntfiles == 0) {
                                                showProgress(false);
                                                mGPHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            showMessage(R.string.msg_err_noimagesfound);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } else if (cntfiles >= OPTION_GP_MAX_FILES) {
                                                showProgress(false);
                                                mGPHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            showMessage(R.string.msg_warn_gp_overfiles);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } else {
                                                showProgress(false);
                                                mGPHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            showMessage(R.string.msg_info_gp_gotalllist);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        showProgress(false);
                                        mGPHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    showMessage(R.string.msg_err_noimagesfound);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                            // Streams are closed here on the success path. The error paths close
                            // their own streams above.
                            if (br != null) br.close();
                            if (is != null) is.close();
                        } else {
                            InputStream is = null;
                            try {
                                if (url == null) {
                                    // A missing URL counts as a failed image, the same as a
                                    // download error.
                                    mGPFileNotFound++;
                                } else {
                                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                                    con.setUseCaches(true);
                                    con.setRequestMethod("GET");
                                    con.setConnectTimeout(100_000);
                                    con.setReadTimeout(100_000);
                                    con.setRequestProperty("Authorization", "Bearer " + mGPToken);
                                    con.setRequestProperty("Content-type", "application/json");
                                    con.connect();
                                    is = con.getInputStream();
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPurgeable = true;
                                    // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. A
                                    // 1920x1080 image takes about 4 MB instead of 8 MB.
                                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                                    mBitmap = BitmapFactory.decodeStream(is, null, options);
                                    setSlideParams();
                                    // mGPFileNotFound counts consecutive failures, so any
                                    // successful download resets it to zero.
                                    mGPFileNotFound = 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A bitmap that was decoded before the failure is recycled and
                                // dropped, so the failed image is not shown.
                                if (mBitmap != null) {
                                    mBitmap.recycle();
                                    mBitmap = null;
                                }
                                mGPFileNotFound++;
                            } finally {
                                if (is != null) is.close();
                            }
                        }
                    } else if (OPTION_GP_WiFi && !isWiFi) {
                        showMessage(R.string.msg_err_wifi);
                    }
                } catch (Exception e) {
                    // Any failure not handled above, including network setup and JSON parsing,
                    // ends with the generic access error.
                    status = false;
                    showProgress(false);
                    mGPHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                showMessage(R.string.msg_err_gp_access);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // The progress dialog is hidden once the last media item page has been
                    // handled. Album pages and image downloads leave it as it is.
                    if (mode == 2 && (nextPageToken == null || nextPageToken.length() == 0) && mDlgProgress != null) {
                        showProgress(false);
                    }
                    // Cleared on every path, including exceptions, so callers see the thread as
                    // finished.
                    isRunning = false;
                }
            }
        }
    }
}
