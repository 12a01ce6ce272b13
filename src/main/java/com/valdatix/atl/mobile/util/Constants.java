/*
 * Holds shared constants for the app. They cover weather type bit flags, lightning colours and
 * their translucent variants, and server URL templates with brace placeholders. They also cover
 * database table and column names, short tag keys and several limits and time spans. Every field
 * declared in an interface is implicitly public, static and final, so debug and the ints without
 * modifiers are fixed constants too and cannot be reassigned at run time.
 */
package com.valdatix.atl.mobile.util;

import android.graphics.Color;

public interface Constants {

    public final static String DONATE_PACKAGE = "com.valdatix.jumpfull";

    public final static String FACEBOOK_PAGE = "https://www.facebook.com/example-page/";

    public static boolean debug = false;

    /**
     * Mögliche Weatherdaten
     */
    public static final int WEATHER_TYPE_NONE = 0;
    /**
     * Each type after NONE is a distinct power of two, so several can share one int. Combine them
     * with | and test with &: RAIN | SNOW = 256 + 512 = 768, and 768 & RAIN is non-zero. NONE (0)
     * sets no bit.
     */
    public static final int WEATHER_TYPE_FLASH = 1;
    public static final int WEATHER_TYPE_CLEAR = 2;
    public static final int WEATHER_TYPE_FOG = 4;
    public static final int WEATHER_TYPE_CLOUDY = 8;
    public static final int WEATHER_TYPE_CLOUDY_FULL = 16;
    public static final int WEATHER_TYPE_STORMY = 32;

    public static final int WEATHER_TYPE_ICE = 64;
    public static final int WEATHER_TYPE_HAIL = 128;
    public static final int WEATHER_TYPE_RAIN = 256;
    public static final int WEATHER_TYPE_SNOW = 512; //Schneegriesel

    public static final int WEATHER_TYPE_THUNDERSTORM = 1024; //Windhose etc
    public static final int WEATHER_TYPE_DANGER = 2048; //Sturm/Grünlicher Himmel etc

    /**
     * IMAGE is the next free bit, 4096 = 2^12.
     */
    public static final int WEATHER_TYPE_IMAGE = 4096; //Nur ein Bild

    //Bestimmt, ab wieviel Pixel ein dickeres Icon dargestellt wird
    public static final int PIXELCOUNT_BIG_DISPLAY = 400000;


    /**
     *  Farben für Blitze
     */
    public static final int C_0 = Color.parseColor("#000000");
    /**
     * parseColor of a #rrggbb string yields an opaque ARGB int with alpha 255.
     */
    public static final int C_1 = Color.parseColor("#f30c07");
    public static final int C_2 = Color.parseColor("#ff5606");
    public static final int C_3 = Color.parseColor("#e6b100");
    public static final int C_4 = Color.parseColor("#6abe00");
    public static final int C_5 = Color.parseColor("#00d4a9");
    public static final int C_6 = Color.parseColor("#c9f5fc");

    /**
     * Each translucent variant keeps the red, green and blue of its base colour and lowers alpha
     * step by step: 128, 96, 80, 64, 48, 32 out of 255. C_6_A is therefore about 12.5% opaque.
     */
    public static final int C_1_A = Color.argb(128, Color.red(C_1), Color.green(C_1), Color.blue(C_1)); //50% durchsichtig
    public static final int C_2_A = Color.argb(96, Color.red(C_2), Color.green(C_2), Color.blue(C_2));
    public static final int C_3_A = Color.argb(80, Color.red(C_3), Color.green(C_3), Color.blue(C_3));
    public static final int C_4_A = Color.argb(64, Color.red(C_4), Color.green(C_4), Color.blue(C_4));
    public static final int C_5_A = Color.argb(48, Color.red(C_5), Color.green(C_5), Color.blue(C_5));
    public static final int C_6_A = Color.argb(32, Color.red(C_6), Color.green(C_6), Color.blue(C_6));


    public static final String LOCATION_PROVIDER_MANUAL ="MAN";
    /**
     * Three-letter country codes in the ISO 3166-1 alpha-3 form.
     */
    public static final String ISO_COUNTRY_CODE_DEU = "DEU";
    public static final String ISO_COUNTRY_CODE_AUT = "AUT";
    public static final String ISO_COUNTRY_CODE_CHE = "CHE";
    public static final int WEATHER_NO_TEMP = 999;




   public static final String URL_REST_PICTURE_SERVICES = "http://api.weather-service.example:8080/DWC/ws/pictureservice/";

    /**
     * This URL ends in "ID=", so the id is appended directly.
     */
    public static final String URL_GET_IMAGE = "http://api.weather-service.example:7979/AndroidServices/ImageView?ID=";
    /**
     * Brace placeholders such as {id}, {x} and {y} are not valid URL text. Callers must replace
     * them with values before sending a request.
     */
    public static final String URL_POST_IMAGE = "http://api.weather-service.example:7979/AndroidServices/ws/donnerwetter2/image/{id}/{x}/{y}";
    public static final String URL_SET_WEATHER = "http://api.weather-service.example:8080/AndroidServices/ws/donnerwetter2/setWeather/{id}/{x}/{y}/{type}/{temp}";

  public static final String URL_UWZ = "http://api.weather-service.example:8080/AndroidServices/ws/uwz/{lat}/{lng}";
  /**
   * Same placeholder scheme, with one {past} segment.
   */
  public static final String URL_FLASH_SERVER_GETALL = "http://api.weather-service.example:8080/cache/{past}/response.json";


    /**
     *  Die Datenbankkonstanten
     */
    public static final String DATABASE_NAME ="dw";
    /**
     * Table names sit in the database named by DATABASE_NAME. The column name strings follow
     * below, grouped by the prefixes S_, A_ and W_.
     */
    public static final String SETTINGS_TABLE_NAME ="settings";
    public static final String ALARM_TABLE_NAME ="alarm";
    public static final String WEATHER_TABLE_NAME ="weather";


    public static final String S_KEY ="skey";
    public static final String S_VALUE ="svalue";

    /**
     * A_ID and W_ID both hold "id", so the same column name appears in more than one group.
     */
    public static final String A_ID ="id";
    public static final String A_NAME ="name";
    public static final String A_ALERT_SOUND ="a_sound";
    public static final String A_ALERT_SOUND_ON ="a_sound_on";
    public static final String A_ALERT_LED ="a_led";
    public static final String A_ALERT_VIB ="a_vib";
    public static final String A_ALERT_SPEECH = "a_speech";
    public static final String A_LAST_CHECK ="last_check";
    public static final String A_LAST_ALERT ="last_alert";
    public static final String A_COUNTALERTS ="count_alert";
    public static final String A_ISACTIV ="isactiv";
    public static final String A_RADIUS ="radius";
    public static final String A_SLEEP_FROM ="sleep_from";
    public static final String A_SLEEP_TILL ="sleep_till";
    public static final String A_SHOW_RADIUS ="show_radius";
    public static final String A_PRIO ="prio";
    public static final String A_WEATHERTYPE ="weathertype";
    public static final String A_WEATHERCOUNT ="weathercount";



    public static final String W_ID = "id";
    public static final String W_INFOTEXT = "infotext";
    public static final String W_X = "x";
    public static final String W_Y = "y";
    public static final String W_TEMPERATURE = "temperature";
    public static final String W_TYPE = "type";
    public static final String W_AMOUNT = "amount";
    public static final String W_TIME = "time";
    public static final String W_SOURCE = "src";
    public static final String W_DISTANCE = "distance";


    //Information Center
    public static final String[] INFOCENTER_WARN_DE = {"@dwd","www.dwd.de","http://www.dwd.de/DWD/warnungen/warnapp/json/warning_map.png"};
    public static final String[] INFOCENTER_WARN_EU = {"@meteoalarm","www.meteoalarm.eu","http://www.meteoalarm.eu/maps/EU-[yyMMdd].gif"};
    public static final String[] INFOCENTER_SAT_EU = {"@dwd","www.dwd.de","http://www.dwd.de/DWD/wetter/sat/bilder/meteosat/stc/METE_STC_wwwEuropa8km_aktuell_m00s.png"};
    public static final String[] INFOCENTER_MAP_US = {"@dwd","www.dwd.de","http://www.dwd.de/DWD/wetter/sat/bilder/goes/ir/GOES12_IR_www075W3096m_aktuell_m00s.png"};



    // Maximum Settings
    int SETTINGS_MAX_SEARCH = 350;
    /**
     * Though written without modifiers, these are public static final like every interface field.
     */
    int SETTINGS_MAX_RADIUS = 350;
    int SETTINGS_MAX_CONTRAST = 150;
    int SETTINGS_MAX_AGE = 180;

    /**
     * The hard threshold (75) lies above the medium one (35).
     */
    public int STORM_ITENSITY_HARD = 75;
    public int STORM_ITENSITY_MEDIUM = 35;

    /**
     * Tag keys are shorter than the matching W_ column names, for example "te" against
     * "temperature". TAG_GPS_X, TAG_GPS_Y and TAG_SRC equal W_X, W_Y and W_SOURCE.
     */
    public static final String TAG_TYPE = "ty";
    public static final String TAG_GPS_X = "x";
    public static final String TAG_GPS_Y = "y";
    public static final String TAG_DISTANCE = "d";
    public static final String TAG_INFOTEXT = "i";
    public static final String TAG_TEMPERATURE = "te";
    public static final String TAG_COUNT = "c";
    public static final String TAG_TIME = "ti";
    public static final String TAG_SRC = "src";
    public static final String TAG_WEATHERBASE = "weatherbase";

    int SERVICE_DURATION_IN_MIN = 5;

    /**
     * 2 * 60 * (60 * 1000) = 7,200,000 ms, which is two hours and fits well inside an int.
     */
    int SETTINGS_REALARM_TIMEDIFF = 2 * 60 * (60 * 1000);

}
