/*
 * Shows the page named by the "url" extra in a full-screen WebView. While resumed it keeps the
 * screen on according to the "nosleep" extra, which defaults to true. When the "lock" extra is
 * true, it locks the device on pause unless the return button was used. Locking requires
 * SCDeviceAdmin to be an active device admin, and otherwise the user is asked to grant that.
 */
package com.melvodex.yamato.slideshowclock;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class SCWeatherPage extends AppCompatActivity {
    private static final int ADMIN_INTENT_ACTIVITY = 1002;
    /**
     * Static fields are overwritten by each new instance of this activity; the views are its own.
     */
    private WebView mWebView;
    private Button	 mButton;
    private static KeyguardManager mKm;
    private static boolean mbDontLock;
    private static boolean OPTION_NO_SLEEP;	// スリープさせない指定
    private static boolean OPTION_LOCK_SCREEN;
    static private String URL;
    private static DevicePolicyManager mDevicePolicyManager;
    private static ComponentName mComponentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weatherpage);
        // The options are read once per launch here, and onResume and onPause act on them.
        mKm = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        mDevicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        mComponentName = new ComponentName(this, SCDeviceAdmin.class);
        mbDontLock = false;
        Intent in = getIntent();
        URL = in.getStringExtra("url");
        OPTION_NO_SLEEP = in.getBooleanExtra("nosleep", true);
        OPTION_LOCK_SCREEN = in.getBooleanExtra("lock", false);
    }

    /**
     * The screen-on flag is always cleared on pause. Locking happens only when the activity is
     * left some other way than the return button, such as by pressing home.
     */
    @Override
    protected void onPause() {
        super.onPause();
        setKeepScreenON(false);
        if (OPTION_LOCK_SCREEN == true && !mbDontLock)
            LockScreen();
    }

    /**
     * The button and WebView are set up again on every resume, so the page reloads uncached each
     * time the activity returns. The plain WebViewClient keeps link navigation inside the view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setKeepScreenON(OPTION_NO_SLEEP);
        mButton = findViewById(R.id.btnReturn);
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // Set before finish so the onPause that follows skips locking.
                mbDontLock = true;
                SCWeatherPage.this.finish();
            }
        });
        mWebView = findViewById(R.id.webView);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setBackgroundColor(0xffffffff);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setLoadWithOverviewMode(false);
        mWebView.loadUrl(URL);
    }

    /**
     * The immersive flags are reapplied on every focus change because the system bars can reappear
     * when focus is lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);}

    // Keep Screen ON等
    private void setKeepScreenON(boolean isKeepON) {
        // While the flag is set the display stays on as long as the window is visible; clearing it
        // restores the normal screen timeout.
        if (isKeepON == true)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Does nothing if the device is already locked. With admin rights active it locks at once;
     * otherwise it opens the system screen for granting admin rights, under request code
     * ADMIN_INTENT_ACTIVITY.
     */
    public void LockScreen() {
        if (mKm == null) {
            mKm = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        }
        if (mKm.isKeyguardLocked())
            return;
        /* Checks if the app is set for device administrator mode */
        if(mDevicePolicyManager.isAdminActive(mComponentName)){
            mDevicePolicyManager.lockNow();
        }
        else{
            Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
            i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Administrator description");
            startActivityForResult(i, ADMIN_INTENT_ACTIVITY);
        }
    }
}
