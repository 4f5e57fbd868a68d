/*
 * Edits one stored string setting through a dialog with one slider, or three red/green/blue
 * sliders for color keys. The preference key picks the range, starting value, label text and how
 * the value is saved. onCreateDialogView parses the persisted string, subtracts an offset kept in
 * min to get a zero-based slider position, and stacks a value label, an optional color preview,
 * the slider(s) and a message vertically. Slider listeners rewrite the label on every move.
 * onDialogClosed converts the position back and persists it only on a positive result, then
 * unregisters any light-sensor listener registered while the view was built.
 */
package com.melvodex.yamato.slideshowclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.util.List;

/**
 * Also acts as its own light-sensor listener, so readings can update the message and slider range
 * while the dialog is open.
 */
public class SeekbarDialogPreference extends DialogPreference implements SensorEventListener {
    /**
     * Kept from the constructor and used to build every view, read string resources and reach the
     * sensor service.
     */
    Context mContext;
    LinearLayout layout;
    SeekBar seekbar;
    //Point1 Red
    SeekBar seekbar2;
    //Point2 Green
    SeekBar seekbar3;
    //Point3 Blue
    ImageView colorview;
    /**
     * Value label shown above the slider. The listeners write to it, but it is only created after
     * they are attached; this works because the listeners fire only on later moves.
     */
    TextView skbvalue;
    //スライダーの表示値
    TextView msg;
    //メッセージ
    private int iCount = 0;
    //スライダーが最大値になった回数をカウント
    int[] rgb = new int[]{255, 255, 255};

    /**
     * Offset subtracted from the stored value to get the slider position; the listeners and
     * onDialogClosed add it back. For example, duration 12 with min 5 sits at position 7.
     */
    int min;
    //セッターの0の位置の値

    private SensorManager mSensorManager;
    //センサーマネージャ

    public SeekbarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    //定義ここから
    private final int CONST_DURATION_DEFAULT = 10;
    /**
     * Duration of 5..20 maps to a slider of 0..15.
     */
    private final int CONST_DURATION_MIN = 5;
    private final int CONST_DURATION_MAX = 20;

    /**
     * Zoom slider max is 9; the stored value is a tenth of (min + position).
     */
    private final int CONST_ZOOM_MAX_MIN = 1;
    private final int CONST_ZOOM_MAX_MAX = 10;

    /**
     * Date size of 5..20, default 10, shown to the user as the fraction "1/N".
     */
    private final int CONST_DATESIZE_DEFAULT = 10;
    private final int CONST_DATESIZE_MIN = 5;
    private final int CONST_DATESIZE_MAX = 20;

    /**
     * These floats are scaled by 100 so the slider works in hundredths: 50..200 gives a slider max
     * of 150.
     */
    private final float CONST_HANDRATIO_DEFAULT = 1.0f;
    private final float CONST_HANDRATIO_MIN = 0.5f;
    private final float CONST_HANDRATIO_MAX = 2.0f;

    /**
     * Stepped in units of 100, so the slider runs 0..90 for sizes 1000..10000.
     */
    private final int CONST_NOCOMPUPSIZE_MIN = 1000;
    private final int CONST_NOCOMPUPSIZE_MAX = 10000;

    //動画のループ間隔
    private final int CONST_MOVIE_LOOP_DURATION_MIN = 0;
    /**
     * Minute values with a zero offset, so the slider position equals the stored number.
     */
    private final int CONST_MOVIE_LOOP_DURATION_MAX = 10;

    /**
     * Icon size of 30..200; the default of 80 appears inline in onCreateDialogView.
     */
    private final int CONST_WEATHERICON_MIN = 30;
    private final int CONST_WEATHERICON_MAX = 200;
    //定義ここまで

    public SeekbarDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    protected View onCreateDialogView() {
        // scVal is the label prefix and scUnit its suffix. sc starts as the stored value and ends
        // as the slider position. Both strings stay empty when a branch does not set them.
        String scVal = "";
        String scUnit = "";
        int sc = 0;
        int scMin = CONST_DURATION_MIN;

        seekbar = new SeekBar(mContext);
        // Reset on every dialog opening, so the date-size toggle below needs three hits within a
        // single opening.
        iCount = 0;
        //カウントをクリア
        layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        msg = new TextView(mContext);
        msg.setTextSize(20);
        msg.setSingleLine(false);
        // The branches test exact keys, then prefixes and suffixes, in order. Any key matched by
        // none of them falls to the final default branch.
        String reg_key = getKey();

        if (reg_key.compareTo("skbDuration") == 0) {
            //表示時間
            scVal = mContext.getString(R.string.opt_dialog_slider_current);
            msg.setText(mContext.getString(R.string.opt_duration_dialog_msg));
            // A stored "12" gives sc 12; minus 5 gives position 7 of 0..15.
            sc = Integer.parseInt(getPersistedString("" + CONST_DURATION_DEFAULT));
            seekbar.setMax(CONST_DURATION_MAX - CONST_DURATION_MIN);
            scUnit = mContext.getString(R.string.opt_duration_unit);
            scMin = CONST_DURATION_MIN;
            sc -= CONST_DURATION_MIN;
        } else if (reg_key.compareTo("skbNoCompressionUpperSize") == 0) {
            //圧縮しない上限値
            scVal = mContext.getString(R.string.opt_dialog_slider_current);
            msg.setText(mContext.getString(R.string.opt_nocompuppersize_dialog_msg));
            // Integer division drops the hundreds remainder: "2550" becomes 25, then position 15.
            // The default "2000" becomes 20, then position 10.
            sc = Integer.parseInt(getPersistedString("2000")) / 100;
            seekbar.setMax((CONST_NOCOMPUPSIZE_MAX - CONST_NOCOMPUPSIZE_MIN) / 100);
            scMin = CONST_NOCOMPUPSIZE_MIN / 100;
            scUnit = mContext.getString(R.string.opt_nocompuppersize_unit);
            sc -= scMin;
        } else if (reg_key.compareTo("skbZoomMax") == 0) {
            //最大拡大率
            scVal = mContext.getString(R.string.opt_dialog_slider_current);
            msg.setText(mContext.getString(R.string.opt_zoom_max_dialog_msg));
            // The stored fraction is multiplied by 10 and truncated: the default "0.3" gives 3,
            // and minus min 1 gives position 2.
            sc = (int) (Float.parseFloat(getPersistedString("0.3")) * 10.0f);
            seekbar.setMax(CONST_ZOOM_MAX_MAX - CONST_ZOOM_MAX_MIN);
            scMin = CONST_ZOOM_MAX_MIN;
            sc -= scMin;
        } else if (reg_key.compareTo("skbMovieLoop") == 0) {
            // 動画ループ間隔
            scVal = mContext.getString(R.string.opt_dialog_slider_current);
            msg.setText(mContext.getString(R.string.opt_movieloop_dialog_msg));
            sc = Integer.parseInt(getPersistedString("0"));
            seekbar.setMax(CONST_MOVIE_LOOP_DURATION_MAX - CONST_MOVIE_LOOP_DURATION_MIN);
            scUnit = mContext.getString(R.string.def_unit_minutes);
            scMin = CONST_MOVIE_LOOP_DURATION_MIN;
            sc -= CONST_MOVIE_LOOP_DURATION_MIN;
        } else if (reg_key.startsWith("skbHandRatio")) {
            //アナログ時計の時針・分針の長さ
            scVal = mContext.getString(R.string.opt_dialog_slider_current);
            msg.setText(mContext.getString(R.string.opt_handratio_dialog_msg));
            scUnit = mContext.getString(R.string.opt_handratio_unit);
            // The default 1.0 becomes 100; minus 50 gives position 50 on a 0..150 slider.
            scMin = (int) (CONST_HANDRATIO_MIN * 100.0f);
            sc = (int) (Float.parseFloat(getPersistedString("" + CONST_HANDRATIO_DEFAULT)) * 100.0f);
            seekbar.setMax((int) (CONST_HANDRATIO_MAX * 100.0f) - scMin);
            sc -= scMin;
        } else if (reg_key.compareTo("skbDateSize") == 0) {
            //日付サイズ
            scVal = mContext.getString(R.string.opt_dialog_slider_current) + " 1/";
            msg.setText(mContext.getString(R.string.opt_date_dialog_msg));
            sc = Integer.parseInt(getPersistedString("" + CONST_DATESIZE_DEFAULT));
            seekbar.setMax(CONST_DATESIZE_MAX - CONST_DATESIZE_MIN);
            scUnit = "";
            scMin = CONST_DATESIZE_MIN;
            sc -= CONST_DATESIZE_MIN;
        } else if (reg_key.compareTo("skbWeatherIconSize") == 0) {
            //天気アイコンサイズ
            scVal = mContext.getString(R.string.opt_dialog_slider_current);
            msg.setText(mContext.getString(R.string.opt_weather_iconsize_dialog_msg));
            // The default 80 minus 30 gives position 50 of 0..170.
            sc = Integer.parseInt(getPersistedString("" + 80));
            seekbar.setMax(CONST_WEATHERICON_MAX - CONST_WEATHERICON_MIN);
            scUnit = mContext.getString(R.string.opt_weather_iconsize_unit);
            scMin = CONST_WEATHERICON_MIN;
            sc -= CONST_WEATHERICON_MIN;
        } else if (reg_key.compareTo("skbBrightness") == 0) {
            //スライドショーの明るさ
            sc = Integer.parseInt(getPersistedString("200"));
            msg.setText(mContext.getString(R.string.opt_brightness_dialog_msg));
            seekbar.setMax(255);
            scMin = 0;
            sc -= scMin;
            colorview = new ImageView(mContext);
            // LightingColorFilter multiplies each channel by the given color and adds zero, so
            // gray level 200 scales the preview image to about 200/255 of its brightness.
            colorview.setColorFilter(new LightingColorFilter(Color.rgb(sc, sc, sc), 0x000000));
        } else if (reg_key.startsWith("skbAlpha")) {
            //スライドショーの透明度
            scVal = mContext.getString(R.string.opt_dialog_slider_current);
            msg.setText(mContext.getString(R.string.opt_alpha_dialog_msg));
            sc = (int) (Float.parseFloat(getPersistedString("1.0")) * 10.0f);
            seekbar.setMax(10);
            scMin = 0;
            sc -= scMin;
        } else if (reg_key.endsWith("FontSizeRatio")) {
            //カレンダー部の日/曜日/今日の日/今日の文字サイズ
            scVal = mContext.getString(R.string.opt_dialog_slider_current);
            msg.setText(mContext.getString(R.string.opt_calendar_font_size_ratio_dialog_msg));
            sc = (int) (Float.parseFloat(getPersistedString("1.0")) * 10.0f);
            if (reg_key.compareTo("skbTodayFontSizeRatio") == 0) {
                //「今日」の大きさ
                scMin = 1;
                seekbar.setMax(13 - 1);
            } else {
                scMin = 0;
                seekbar.setMax(13);
            }
            sc -= scMin;
        } else if (reg_key.compareTo("skbClockColor") == 0
                || reg_key.compareTo("skbMovieFadeColor") == 0
                || reg_key.startsWith("skbCalendarColor")) {
            //色
            String str = getPersistedString("255,255,255");
            // Colors are stored as "R,G,B" decimal components. The first slider drives red,
            // seekbar2 green and seekbar3 blue, all 0..255 with no offset. Only the clock color
            // key sets a message; the other color keys leave it empty.
            String[] strary = str.split(",");
            rgb[0] = Integer.parseInt(strary[0]);
            rgb[1] = Integer.parseInt(strary[1]);
            rgb[2] = Integer.parseInt(strary[2]);
            if (reg_key.compareTo("skbClockColor") == 0) {
                msg.setText(mContext.getString(R.string.opt_clockcolor_dialog_msg));
            }
            seekbar.setMax(255);
            sc = rgb[0];
            scMin = 0;

            colorview = new ImageView(mContext);
            colorview.setColorFilter(new LightingColorFilter(Color.rgb(rgb[0], rgb[1], rgb[2]), 0x000000));

            // SRC_IN keeps the track's shape but paints it in the given color, tagging this slider
            // as the red channel.
            seekbar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(Color.rgb(255, 0, 0), PorterDuff.Mode.SRC_IN));

            seekbar2 = new SeekBar(mContext);
            seekbar2.setMax(255);
            seekbar2.setProgress(rgb[1]);
            seekbar2.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(Color.rgb(0, 255, 0), PorterDuff.Mode.SRC_IN));

            seekbar3 = new SeekBar(mContext);
            seekbar3.setMax(255);
            seekbar3.setProgress(rgb[2]);
            seekbar3.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(Color.rgb(0, 0, 255), PorterDuff.Mode.SRC_IN));
        } else if (reg_key.compareTo("skbLightsensor") == 0) {
            //照度センサーの補正値
            scVal = mContext.getString(R.string.opt_dialog_slider_current);
            scMin = 0;
            // The first light sensor found gets this object as its listener. The initial slider
            // max is the sensor's maximum range divided by 100, so a 10000 range gives a max of
            // 100. onSensorChanged later rescales the max from live readings.
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_LIGHT);
            int sensor_resolution;
            if (sensors.size() > 0) {
                Sensor sensor_light = sensors.get(0);
                mSensorManager.registerListener(this, sensor_light, SensorManager.SENSOR_DELAY_NORMAL);
                sc = (int)Float.parseFloat(getPersistedString("0.0"));
                sensor_resolution = (int)sensor_light.getMaximumRange();
                sensor_resolution /= 100;
            } else {
                //センサーなし
                if (mSensorManager != null) {
                    // Clearing the manager to null is how onDialogClosed recognizes the no-sensor
                    // case. With max 0, the slider cannot move.
                    mSensorManager.unregisterListener(this);
                }
                mSensorManager = null;
                msg.setText(mContext.getString(R.string.opt_lightsensor_dialog_msg_nosensor));
                sc = 0;
                sensor_resolution = 0;
            }
            seekbar.setMax(sensor_resolution-scMin);
            sc -= scMin;
        } else {
            // Fallback for unknown keys: position 5 on a 0..15 slider, labelled as 10.
            scVal = mContext.getString(R.string.opt_dialog_slider_current);
            sc = 10;
            scMin = 5;
            seekbar.setMax(20 - 5);
            sc -= scMin;
        }
        //スライダーの0の位置の値と初期位置
        min = scMin;
        // The position is set before the change listener is attached, so this initial value does
        // not trigger a label update.
        seekbar.setProgress(sc);

        // These final copies let the anonymous listener capture the per-key prefix, unit and key.
        final String preText = scVal;
        final String unit = scUnit;
        final String key = reg_key;
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (key.startsWith("skbHandRatio")) {
                    // Hand ratio: position 50 plus min 50 is shown as "1.0".
                    skbvalue.setText(preText + Float.toString((progress + min) / 100.0f) + unit);
                } else if (key.compareTo("skbNoCompressionUpperSize") == 0) {
                    // Position 10 plus min 10 is shown as "2000".
                    skbvalue.setText(preText + Integer.toString((progress + min) * 100) + unit);
                } else if (key.compareTo("skbDateSize") == 0) {
                    skbvalue.setText(preText + Integer.toString(CONST_DATESIZE_MIN + progress) + unit);
                    //スライダーが最大値になるとカウントアップ。3回で天気の表示をオンオフする
                    if (progress == seekBar.getMax()) {
                        // onProgressChanged fires only on a change, so the slider must leave the
                        // maximum and come back to count again.
                        iCount++;
                        //カウントが3以上と条件
                        if (iCount >= 3) {
                            //Persistに値を書き込み
                            persistString(Integer.toString(seekbar.getProgress() + CONST_DATESIZE_MIN));
                            // The date size is written immediately, whatever the dialog's later
                            // result. The weather flag "chkWeather" in the default shared
                            // preferences is then inverted.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                            boolean bWeatherOn = prefs.getBoolean("chkWeather", false);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("chkWeather", !bWeatherOn);
                            editor.apply();
                            // bWeatherOn holds the old value, so false here means weather has just
                            // been switched on.
                            if (!bWeatherOn) {
                                msg.setText(mContext.getString(R.string.msg_info_weather_on));
                            } else {
                                msg.setText(mContext.getString(R.string.msg_info_weather_off));
                            }
                            // Resetting the count means three more hits are needed to toggle the
                            // flag back.
                            iCount = 0;
                        }
                    }
                } else if (key.compareTo("skbBrightness") == 0) {
                    // Brightness shows the bare number and retints the gray preview to match.
                    skbvalue.setText(Integer.toString(progress));
                    colorview.setColorFilter(new LightingColorFilter(Color.rgb(progress, progress, progress), 0x000000));
                } else if (key.startsWith("skbAlpha")) {
                    skbvalue.setText(preText + Float.toString(progress / 10.0f));
                } else if (key.compareTo("skbClockColor") == 0
                        || key.compareTo("skbMovieFadeColor") == 0
                        || key.startsWith("skbCalendarColor")) {
                    // The red slider writes into the rgb array it shares with the green and blue
                    // sliders. The label and preview are then rebuilt from all three channels.
                    rgb[0] = progress;
                    skbvalue.setText(new StringBuilder().append("R=").append(Integer.toString(rgb[0])).append(" G=").append(Integer.toString(rgb[1])).append(" B=").append(Integer.toString(rgb[2])).toString());
                    colorview.setColorFilter(new LightingColorFilter(Color.rgb(rgb[0], rgb[1], rgb[2]), 0x000000));
                } else if (key.endsWith("FontSizeRatio")) {
                    //カレンダーの日/曜日/今日の日/今日の文字サイズ
                    int percent = progress;
                    // Only the "today" key has a nonzero offset. For example, position 9 plus min
                    // 1 is shown as "1.0".
                    if (key.compareTo("skbTodayFontSizeRatio") == 0) {
                        //「今日」の大きさ
                        percent = min + progress;
                    }
                    skbvalue.setText(preText + Float.toString((percent) / 10.0f) + unit);
                } else if (key.compareTo("skbZoomMax") == 0) {
                    //ズーム最大
                    //小数点第2位以下を切り捨て
                    float percent = (int)((1.0f + (progress+min) / 10.0f) * 10)/10f;
                    skbvalue.setText(preText + String.valueOf(percent));
                } else if (key.compareTo("skbDuration") == 0) {
                    //表示時間
                    skbvalue.setText(preText + Integer.toString(progress + CONST_DURATION_MIN) + unit);
                } else {
                    // The generic label covers weather icon size, movie loop, light sensor and
                    // unknown keys.
                    skbvalue.setText(preText + Integer.toString(progress + min) + unit);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // seekbar2 exists only after the color branch, which always creates seekbar3 alongside it,
        // so checking one field covers both.
        if (seekbar2 != null) {
            seekbar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The green slider follows the same pattern as red, on its own channel of the
                    // shared rgb array.
                    rgb[1] = progress;
                    skbvalue.setText(new StringBuilder().append("R=").append(Integer.toString(rgb[0])).append(" G=").append(Integer.toString(rgb[1])).append(" B=").append(Integer.toString(rgb[2])).toString());
                    colorview.setColorFilter(new LightingColorFilter(Color.rgb(rgb[0], rgb[1], rgb[2]), 0x000000));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            seekbar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The blue channel works the same way.
                    rgb[2] = progress;
                    skbvalue.setText(new StringBuilder().append("R=").append(Integer.toString(rgb[0])).append(" G=").append(Integer.toString(rgb[1])).append(" B=").append(Integer.toString(rgb[2])).toString());
                    colorview.setColorFilter(new LightingColorFilter(Color.rgb(rgb[0], rgb[1], rgb[2]), 0x000000));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        String str;

        // The label is created after all listeners are in place. Its first text is computed from
        // sc + scMin, the value as stored.
        skbvalue = new TextView(mContext);
        if (key.startsWith("skbHandRatio")) {
            // Two decimals for the hand ratio: position 50 plus 50 gives "1.00".
            str = String.format("%s%1.2f%s", scVal, (sc + scMin) / 100.0f, scUnit);
        } else if (key.compareTo("skbNoCompressionUpperSize") == 0) {
            str = scVal + Integer.toString((sc + scMin) * 100) + scUnit;
        } else if (key.compareTo("skbClockColor") == 0 || key.compareTo("skbMovieFadeColor") == 0
                || key.startsWith("skbCalendarColor")) {
            str = new StringBuilder().append("R=").append(rgb[0]).append(" G=").append(rgb[1]).append(" B=").append(rgb[2]).toString();
        } else if (key.startsWith("skbAlpha")) {
            // Alpha in tenths: a stored "1.0" became position 10 and displays as "1.0".
            str =  String.format("%s%1.1f%s", scVal, (sc+scMin)/10.0f, scUnit);
        } else if (key.startsWith("skbZoomMax")) {
            // Zoom shows 1 plus the stored fraction: a stored "0.3" gives 3 and displays as "1.3".
            str = String.format("%s%1.1f%s", scVal, 1 + (sc + scMin) / 10.0f, scUnit);
        } else {
            // This branch covers duration, date size, weather icon, movie loop, brightness, light
            // sensor and the fallback. Font-size keys also land here but are overwritten just
            // below.
            str = scVal + Integer.toString(sc + scMin) + scUnit;
        }

        // Font-size keys replace the label built above with a one-decimal ratio. Only the "today"
        // key adds its offset.
        if (key.endsWith("FontSizeRatio")) {
            //カレンダーの文字サイズ
            int percent = (sc);
            if (key.compareTo("skbTodayFontSizeRatio") == 0) {
                //「今日」の大きさ
                percent = sc + scMin;
            }
            str = String.format("%s%1.1f%s", scVal, (percent) / 10.0f, scUnit);
        }
        skbvalue.setText(str);

        skbvalue.setTextSize(20);
        layout.addView(skbvalue);
        // colorview exists only for brightness and color keys. It shows the colorbar drawable
        // through its current multiply filter.
        if (colorview != null) {
            colorview.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.colorbar, null));
            layout.addView(colorview);
        }
        // Views stack in this order: value label, preview, slider(s), then the message.
        layout.addView(seekbar);
        if (seekbar2 != null) {
            layout.addView(seekbar2);
            layout.addView(seekbar3);
        }
        layout.addView(msg);

        return layout;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        //照度センサー取得
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            //周りの明るさを取得する
            float lux = event.values[0];
            // Lux is truncated to an integer. The slider max becomes 100 below 100 lux, otherwise
            // four times the reading, so 250 lux gives a max of 1000.
            int i_lux = (int)lux;
            msg.setText(mContext.getString(R.string.opt_lightsensor_dialog_current) + Integer.toString(i_lux) + "\n" + mContext.getString(R.string.opt_lightsensor_warning2));

            if (i_lux < 100) {
                seekbar.setMax(100);
            } else {
                seekbar.setMax(i_lux * 4);
            }
        }
    }

    /**
     * Each branch converts the slider position back to the stored form; nothing is written unless
     * the dialog was confirmed. For example, duration position 7 saves "12".
     */
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            String key = getKey();
            if (key.compareTo("skbDuration") == 0) {
                persistString(Integer.toString(CONST_DURATION_MIN + seekbar.getProgress()));
            } else if (key.compareTo("skbZoomMax") == 0) {
                // Saves (1 + position)/10: position 2 saves "0.3", which reopens as 3 and then
                // position 2 again.
                persistString(Float.toString((CONST_ZOOM_MAX_MIN + seekbar.getProgress()) / 10.0f));
            } else if (key.compareTo("skbWeatherIconSize") == 0) {
                persistString(Integer.toString(CONST_WEATHERICON_MIN + seekbar.getProgress()));
            } else if (key.compareTo("skbMovieLoop") == 0) {
                persistString(Integer.toString(CONST_MOVIE_LOOP_DURATION_MIN + seekbar.getProgress()));
            } else if (key.startsWith("skbHandRatio")) {
                // Position 50 saves 0.5 + 0.5 = "1.0".
                persistString(Float.toString(CONST_HANDRATIO_MIN + seekbar.getProgress() / 100.0f));
            } else if (key.compareTo("skbNoCompressionUpperSize") == 0) {
                // Position 10 saves 1000 + 1000 = "2000".
                persistString(Integer.toString(CONST_NOCOMPUPSIZE_MIN + (seekbar.getProgress() * 100)));
            } else if (key.compareTo("skbBrightness") == 0) {
                persistString(Integer.toString(0 + seekbar.getProgress()));
            } else if (key.compareTo("skbClockColor") == 0
                    || key.compareTo("skbMovieFadeColor") == 0
                    || key.startsWith("skbCalendarColor")) {
                // Written in the same "R,G,B" form that onCreateDialogView splits on commas.
                persistString(new StringBuilder()
                        .append(Integer.toString(rgb[0]))
                        .append(",")
                        .append(Integer.toString(rgb[1]))
                        .append(",")
                        .append(Integer.toString(rgb[2]))
                        .toString());
            } else if (key.compareTo("skbDateSize") == 0) {
                persistString(Integer.toString(CONST_DATESIZE_MIN + seekbar.getProgress()));
            } else if (key.endsWith("FontSizeRatio")) {
                // For the "today" key, position 9 plus min 1 saves "1.0". Other font keys save the
                // position divided by 10.
                int percent = seekbar.getProgress();
                if (key.compareTo("skbTodayFontSizeRatio") == 0) {
                    percent += min;
                }
                persistString(Float.toString((percent) / 10.0f));
            } else if (key.startsWith("skbAlpha")) {
                // Position 10 saves "1.0".
                persistString(Float.toString(seekbar.getProgress() / 10.0f));
            } else if (key.compareTo("skbLightsensor") == 0) {
                //照度センサーの補正値
                if (mSensorManager != null) {
                    //センサーあり
                    persistString(Integer.toString(0 + seekbar.getProgress()));
                } else {
                    //センサーなし
                    //メッセージ表示
                    Toast toast = Toast.makeText(mContext, R.string.opt_lightsensor_dialog_msg_nosensor, Toast.LENGTH_LONG);
                    // A null manager means no light sensor existed when the view was built, so "0"
                    // is stored and the user is told why.
                    persistString("0");
                    toast.show();
                }
            } else {
                persistString(Integer.toString(0 + seekbar.getProgress()));
            }
        }
        //センサーリスナー解除 (OK, cancel or dismiss alike)
        if (mSensorManager != null) {
            // Runs for confirm, cancel and dismiss alike, so the sensor stops reporting once the
            // dialog closes. The field is null when nothing was registered.
            mSensorManager.unregisterListener(this);
        }
        // The superclass handler runs last, after the value has been persisted.
        super.onDialogClosed(positiveResult);
    }

}
