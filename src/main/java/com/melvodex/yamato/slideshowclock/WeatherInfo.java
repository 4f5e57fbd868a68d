package com.melvodex.yamato.slideshowclock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Reads the weather for the weather icon: in Japan the rainfall near a postal code from the
 * Yahoo! Open Local Platform, elsewhere the current weather icon of a place from OpenWeatherMap.
 * The service addresses are fields, so that a run or a test can point them at another host.
 * Each request returns null when it fails.
 */
public class WeatherInfo {
    /**
     * These are static, so every instance shares them, and they keep the last values read after a
     * later call fails.
     */
    public static String mLatitude = "";
    public static String mLongtitude = "";
    public static String mCityCode = "";

    public static String YOLP_ZIP_URL = "https://map.yahooapis.jp/search/zip/V1/zipCodeSearch";
    public static String YOLP_WEATHER_URL = "https://map.yahooapis.jp/weather/V1/place";
    public static String YOLP_APPID = "";
    public static String OWM_WEATHER_URL = "https://api.openweathermap.org/data/2.5/weather";
    public static String OWM_ICON_URL = "https://openweathermap.org/img/w/";
    public static String OWM_APPID = "";

    /**
     * 10 000 ms, set both as the connect timeout and as the read timeout.
     */
    private static final int CONST_CONNECTION_TIMEOUT = 10000;

    /**
     * Looks up the place of the postal code, keeps its latitude and longitude, and returns its
     * rainfall readings as "Type,Date,Rainfall" lines.
     */
    public ArrayList<String> GetYOLP_JP_Weather(String postalCode) {
        try {
            JsonObject zip = getJson(YOLP_ZIP_URL + "?output=json&appid=" + encode(YOLP_APPID) + "&query=" + encode(postalCode));
            // Coordinates are "longitude,latitude".
            String[] coordinates = zip.getAsJsonArray("Feature").get(0).getAsJsonObject()
                    .getAsJsonObject("Geometry").get("Coordinates").getAsString().split(",");
            // These are kept even when the weather request below then fails.
            mLongtitude = coordinates[0];
            mLatitude = coordinates[1];

            JsonObject weather = getJson(YOLP_WEATHER_URL + "?output=json&appid=" + encode(YOLP_APPID)
                    + "&coordinates=" + encode(mLongtitude + "," + mLatitude));
            JsonArray readings = weather.getAsJsonArray("Feature").get(0).getAsJsonObject()
                    .getAsJsonObject("Property").getAsJsonObject("WeatherList").getAsJsonArray("Weather");
            ArrayList<String> list = new ArrayList<>();
            for (JsonElement element : readings) {
                JsonObject reading = element.getAsJsonObject();
                // A reading that lacks one of the fields throws, so the whole call returns null
                // rather than a shorter list.
                list.add(reading.get("Type").getAsString() + "," + reading.get("Date").getAsString() + ","
                        + reading.get("Rainfall").getAsString());
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks for the current weather of a place such as "Tokyo,jp", keeps its city id and returns
     * the address of its weather icon.
     */
    public String GetOWM_World(String location) {
        try {
            JsonObject current = getJson(OWM_WEATHER_URL + "?appid=" + encode(OWM_APPID) + "&q=" + encode(location));
            mCityCode = current.get("id").getAsString();
            // The icon code plus ".png": code "10d" gives OWM_ICON_URL + "10d.png".
            return OWM_ICON_URL + current.getAsJsonArray("weather").get(0).getAsJsonObject().get("icon").getAsString() + ".png";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Bitmap GetOWM_Icon(String url) {
        try {
            HttpURLConnection con = connect(url);
            try (InputStream is = con.getInputStream()) {
                // decodeStream returns null for data it cannot decode, so null also means the
                // image was unreadable.
                return BitmapFactory.decodeStream(is);
            } finally {
                // The stream is already closed when this finally runs.
                con.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private JsonObject getJson(String url) throws IOException {
        HttpURLConnection con = connect(url);
        // The body is always read as UTF-8, whatever charset the response declares.
        try (Reader reader = new InputStreamReader(con.getInputStream(), "UTF-8")) {
            // A body that is not an object throws IllegalStateException, which the callers' catch
            // also takes.
            return JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            con.disconnect();
        }
    }

    private HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(CONST_CONNECTION_TIMEOUT);
        con.setReadTimeout(CONST_CONNECTION_TIMEOUT);
        return con;
    }

    private String encode(String value) throws IOException {
        // Form encoding: a space becomes "+", and a comma becomes "%2C".
        return URLEncoder.encode(value, "UTF-8");
    }
}
