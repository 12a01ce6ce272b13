/*
 * Gathers the app-wide constant values that other classes reach through this interface: the donate
 * package name and country codes, server URL templates, settings limits, weather-type flags,
 * storm-intensity thresholds, JSON and database key names, the radar colour palette and
 * info-centre image sources. Every field is implicitly public static final, and the colour fields
 * call android.graphics.Color when the interface is first initialised, so they need the Android
 * runtime.
 */
package com.valdatix.atl.mobile;

import android.graphics.Color;

public interface Constants {

    boolean debug = false;


    String DONATE_PACKAGE = "com.valdatix.jumpfull";
    String ISO_COUNTRY_CODE_DEU = "DEU";
    String ISO_COUNTRY_CODE_AUT = "AUT";
    String ISO_COUNTRY_CODE_CHE = "CHE";

    /**
     * Brace-delimited parts such as {past}, {id}, {x}, {y}, {type}, {temp}, {lat} and {lng} are
     * placeholders that a caller must replace before the URL is requested.
     */
    String URL_FLASH_SERVER_GETALL = "http://203.0.113.10:8080/cache/{past}/response.json";
    String URL_SET_WEATHER = "http://203.0.113.10:8080/AndroidServices/ws/donnerwetter2/setWeather/{id}/{x}/{y}/{type}/{temp}";
    String URL_REST_PICTURE_SERVICES = "http://203.0.113.10:8080/DWC/ws/pictureservice/";
    String URL_UWZ = "http://203.0.113.10:8080/AndroidServices/ws/uwz/{lat}/{lng}";

    String LOCATION_PROVIDER_MANUAL = "MAN";
    int SETTINGS_MAX_SEARCH = 350;
    int SETTINGS_MAX_AGE = 180;
    int SETTINGS_MAX_RADIUS = 350;
    int SETTINGS_MAX_CONTRAST = 150;

    /**
     * Each non-zero type is a distinct power of two, from 1 up to 2048, so several types can be
     * held together in one int as bit flags; NONE, being 0, sets no bit.
     */
    int WEATHER_TYPE_NONE = 0;
    int WEATHER_TYPE_FLASH = 1;
    int WEATHER_TYPE_CLEAR = 2;
    int WEATHER_TYPE_FOG = 4;
    int WEATHER_TYPE_CLOUDY = 8;
    int WEATHER_TYPE_CLOUDY_FULL = 16;
    int WEATHER_TYPE_STORMY = 32;
    int WEATHER_TYPE_ICE = 64;
    int WEATHER_TYPE_HAIL = 128;
    int WEATHER_TYPE_RAIN = 256;
    int WEATHER_TYPE_SNOW = 512;
    int WEATHER_TYPE_THUNDERSTORM = 1024;
    int WEATHER_TYPE_DANGER = 2048;

    int PIXELCOUNT_BIG_DISPLAY = 400000;
    int WEATHER_NO_TEMP = 999;

    String S_KEY = "skey";
    String S_VALUE = "svalue";

    int SERVICE_DURATION_IN_MIN = 6;
    /**
     * Evaluates to 7,200,000, which is two hours if read as milliseconds, and fits well within int
     * range.
     */
    int SETTINGS_REALARM_TIMEDIFF = 1000 * 3600 * 2;

    int STORM_ITENSITY_MEDIUM = 35;
    int STORM_ITENSITY_HARD = 75;

    String TAG_SRC = "src";
    String TAG_WEATHERBASE = "weatherbase";

    /**
     * Some short keys share their string with a longer key below, for example TAG_GPS_X and W_X
     * are both "x" and TAG_SRC and W_SOURCE are both "src".
     */
    String TAG_COUNT = "c";
    String TAG_DISTANCE = "d";
    String TAG_GPS_X = "x";
    String TAG_GPS_Y = "y";
    String TAG_INFOTEXT = "i";
    String TAG_TEMPERATURE = "te";
    String TAG_TIME = "ti";
    String TAG_TYPE = "ty";

    String W_ID = "id";
    String W_X = "x";
    String W_Y = "y";
    String W_TYPE = "type";
    String W_TIME = "time";
    String W_AMOUNT = "amount";
    String W_INFOTEXT = "infotext";
    String W_SOURCE = "src";
    String W_TEMPERATURE = "temperature";
    String W_DISTANCE = "distance";

    /**
     * Six numbered colours follow, each parsed from an opaque #RRGGBB string, plus black as C_0.
     */
    int C_0 = Color.parseColor("#000000");
    int C_1 = Color.parseColor("#f30c07");
    /**
     * Each _A variant keeps the red, green and blue of its base colour and only swaps in a lower
     * alpha, and that alpha falls as the number rises: 128, 96, 80, 64, 48, then 32 for C_6_A.
     */
    int C_1_A = Color.argb(128, Color.red(C_1), Color.green(C_1), Color.blue(C_1));

    int C_2 = Color.parseColor("#ff5606");
    int C_2_A = Color.argb(96, Color.red(C_2), Color.green(C_2), Color.blue(C_2));

    int C_3 = Color.parseColor("#e6b100");
    int C_3_A = Color.argb(80, Color.red(C_3), Color.green(C_3), Color.blue(C_3));

    int C_4 = Color.parseColor("#6abe00");
    int C_4_A = Color.argb(64, Color.red(C_4), Color.green(C_4), Color.blue(C_4));

    int C_5 = Color.parseColor("#00d4a9");
    int C_5_A = Color.argb(48, Color.red(C_5), Color.green(C_5), Color.blue(C_5));

    int C_6 = Color.parseColor("#c9f5fc");
    int C_6_A = Color.argb(32, Color.red(C_6), Color.green(C_6), Color.blue(C_6));

    String DATABASE_NAME = "dw";
    String SETTINGS_TABLE_NAME = "settings";
    String ALARM_TABLE_NAME = "alarm";
    String WEATHER_TABLE_NAME = "weather";

    /**
     * Each array holds three entries in a fixed order: a handle, a site name and an image address.
     */
    String[] INFOCENTER_WARN_DE = new String[]{"@dwd", "www.dwd.de", "http://www.dwd.de/DWD/warnungen/warnapp/json/warning_map.png"};
    /**
     * The address contains a [yyMMdd] date pattern in place of a fixed day, so a caller has to
     * fill it in before loading the image.
     */
    String[] INFOCENTER_WARN_EU = new String[]{"@meteoalarm", "www.meteoalarm.eu", "http://www.meteoalarm.eu/maps/EU-[yyMMdd].gif"};
    String[] INFOCENTER_SAT_EU = new String[]{"@dwd", "www.dwd.de", "http://www.dwd.de/bvbw/generator/DWDWWW/Content/Oeffentlichkeit/WV/WVFK/Dynamisches/Regional/met8__europa__aktuell,templateId=poster,property=poster.png"};
    String[] INFOCENTER_MAP_US = new String[]{"@dwd", "www.dwd.de", "http://www.dwd.de/bvbw/generator/DWDWWW/Content/Oeffentlichkeit/WV/WV11/Warnungen/Wetter__Aktuell/Weltwetter/Weltwetter__aktuell__Karten/Nordamerika__aktuell__default,property=default.jpg"};

    String A_NAME = "name";
    String A_ID = "id";
    String A_RADIUS = "radius";
    String A_LAST_CHECK = "last_check";
    String A_SLEEP_FROM = "sleep_from";
    String A_SLEEP_TILL = "sleep_till";
    String A_PRIO = "prio";
    String A_ALERT_VIB = "a_vib";
    String A_ALERT_LED = "a_led";
    String A_ALERT_SOUND = "a_sound";
    String A_ALERT_SOUND_ON = "a_sound_on";
    String A_ALERT_SPEECH = "a_speech";
    String A_LAST_ALERT = "last_alert";
    String A_SHOW_RADIUS = "show_radius";
    String A_ISACTIV = "isactiv";
    String A_WEATHERTYPE = "weathertype";
    String A_WEATHERCOUNT = "weathercount";
    String A_COUNTALERTS = "count_alert";
}
