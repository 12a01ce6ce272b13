/*
 * Key-value settings store backed by the "settings" table (skey, svalue), mirrored in an in-memory
 * Properties cache. One instance is built by getInstance, and its constructor loads every row into
 * the cache. Reads come only from the cache, while set updates the cache and writes the row
 * through. Typed getters parse the stored string and fall back to a default when the key is
 * absent, and setters store values by string concatenation. Per-user counters are kept under keys
 * of the form "USR_<id>", and stored locations can be replaced by the device's last known
 * location.
 */
package com.valdatix.atl.mobile.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SettingsDatabase implements Constants {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static SettingsDatabase _myself = null;
    public static final String P_SATELITE = "satelite";
    public static final String P_AGE = "age";
    public static final String BAD_USR = "USR";
    public static final String P_LOCATING_PROVIDER = "locating-provider";
    public static final String P_LAST_LOAD_FROM_SERVER = "last-load-from-server";
    public static final String P_LAYER_WEATHER = "layer-weather";
    public static final String P_ZOOM_BUTTON = "zoom-button";
    public static final String P_VIEW_DIRECTION = "view-direction";
    public static final String P_MAPSETUP_LAST_ZOOM = "map-setup-zoom";
    public static final String P_MAPSETUP_LAST_GPS_LAT = "map-setup-lat";
    public static final String P_MAPSETUP_LAST_GPS_LNG = "map-setup-lng";
    public static final String P_MAPSETUP_DARKNESS = "map-setup-darkness";
    public static final String P_MAPSETUP_MAP = "map-setup-map";
    public static final String P_LAYER_FLASH = "layer-flash";
    public static final String P_LOCATION_LAT = "my-location-lat";
    public static final String P_LOCATION_LONG = "my-location-long";
    public static final String P_LOCATING_AUTO = "locating-auto";
    /**
     * Cache of all settings rows; get reads only from here, so the table is read only when refresh
     * runs, except in getBadUsers.
     */
    Properties properties;
    private DatabaseHelper helper;
    /**
     * Context from the first getInstance call, used to build a LocationUtil in getLocation and
     * getLatLng.
     */
    private Context ctx;

    private SettingsDatabase(Context ctx) {
        this.ctx = ctx;
        properties = new Properties();
        helper = DatabaseHelper.getInstance(ctx);
        refresh();
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the ctx passed on later
     * calls is ignored.
     */
    public synchronized static SettingsDatabase getInstance(Context ctx) {
        if (_myself == null) {
            _myself = new SettingsDatabase(ctx);
        }
        return _myself;
    }

    /**
     * Queries the table directly rather than the cache. In SQL LIKE the underscore matches any
     * single character, so the pattern selects keys of "USR" plus at least one more character.
     */
    public List<String> getBadUsers() {
        List<String> badUsers = new ArrayList<String> ();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query ("settings", new String[]{"skey", "svalue"}, "skey like ?", new String[] {
                    "USR_%"
                }, null, null, null);
        if (c.moveToNext()) {
            do {
                String key = c.getString(0);
                String value = c.getString(1);
                try {
                    // Values that do not parse as an integer are skipped; only counts of 3 or more
                    // are reported.
                    int count = Integer.parseInt(value);
                    if (count >= 3) {
                        System.out.println("Bady: " + key.substring(BAD_USR.length() + 1));
                        // Strips the prefix and separator, e.g. key "USR_42" yields "42".
                        badUsers.add(key.substring(BAD_USR.length() + 1));
                    }
                }
                catch (NumberFormatException e) {
                }
            } while (c.moveToNext());
        }
        c.close();
        return badUsers;
    }

    /**
     * Increments the per-user counter: a missing key becomes "1", "2" becomes "3", and a
     * non-numeric value restarts at "1". The third call for an id makes it appear in getBadUsers.
     */
    public void addBadUser(String id) {
        System.out.println("Add bad user: " + id);
        String value = get(BAD_USR + "_" + id);
        if (value == null) {
            set(BAD_USR + "_" + id, "1");
        }
        else {
            try {
                int count = Integer.parseInt(value);
                count++;
                set(BAD_USR + "_" + id, count + "");
            }
            catch (NumberFormatException e) {
                set(BAD_USR + "_" + id, "1");
            }
        }
    }

    public String getLocatingProvider() {
        // Falls back to the network provider when nothing is stored.
        return getString(P_LOCATING_PROVIDER, LocationManager.NETWORK_PROVIDER);
    }

    public void setLocatingProvider(String provider) {
        set(P_LOCATING_PROVIDER, provider);
    }

    public boolean getLocationAuto() {
        return getBool(P_LOCATING_AUTO, true);
    }

    public void setLocationAuto(boolean auto) {
        set(P_LOCATING_AUTO, auto + "");
    }

    public boolean getLayerFlash() {
        return getBool(P_LAYER_FLASH, true);
    }

    public void setLayerFlash(boolean flash) {
        set(P_LAYER_FLASH, flash + "");
    }

    /**
     * Reads the cached value, or true if unset, and writes the inverse.
     */
    public void toggleLayerFlash() {
        setLayerFlash(!getLayerFlash());
    }

    public boolean getLayerWeather() {
        return getBool(P_LAYER_WEATHER, true);
    }

    public void setLayerWeather(boolean weather) {
        set(P_LAYER_WEATHER, weather + "");
    }

    public void toggleLayerWeather() {
        setLayerWeather(!getLayerWeather());
    }

    public int getMapSetupDarkness() {
        return getInt(P_MAPSETUP_DARKNESS, 50);
    }

    public void setMapSetupDarkness(int darkness) {
        set(P_MAPSETUP_DARKNESS, darkness + "");
    }

    public int getMapSetupMap() {
        return getInt(P_MAPSETUP_MAP, 0);
    }

    public void setMapSetupMap(int map) {
        set(P_MAPSETUP_MAP, map + "");
    }

    public double getMapSetupLastLat() {
        return getDouble(P_MAPSETUP_LAST_GPS_LAT, 0);
    }

    public void setMapSetupLastLat(double lat) {
        set(P_MAPSETUP_LAST_GPS_LAT, lat + "");
    }

    public double getMapSetupLastLng() {
        return getDouble(P_MAPSETUP_LAST_GPS_LNG, 0);
    }

    public void setMapSetupLastLng(double lng) {
        set(P_MAPSETUP_LAST_GPS_LNG, lng + "");
    }

    public float getMapSetupZoom() {
        // The float zoom is stored as its string form, read back as a double and narrowed; default
        // 7.
        return (float) getDouble(P_MAPSETUP_LAST_ZOOM, 7);
    }

    public void setMapSetupZoom(float zoom) {
        set(P_MAPSETUP_LAST_ZOOM, zoom + "");
    }

    public boolean getViewDirection() {
        return getBool(P_VIEW_DIRECTION, false);
    }

    public void setViewDirection(boolean direction) {
        set(P_VIEW_DIRECTION, direction + "");
    }

    public boolean getZoomButton() {
        return getBool(P_ZOOM_BUTTON, false);
    }

    public void setZoomButton(boolean zoomButton) {
        set(P_ZOOM_BUTTON, zoomButton + "");
    }

    /**
     * Stored or default age (60) is clamped to SETTINGS_MAX_AGE from Constants; there is no lower
     * bound.
     */
    public int getAge() {
        int ret = getInt(P_AGE, 60);
        if (ret > SETTINGS_MAX_AGE) {
            ret = SETTINGS_MAX_AGE;
        }
        return ret;
    }

    public void setAge(int age) {
        set(P_AGE, age + "");
    }

    public boolean getSatelite() {
        return getBool(P_SATELITE, false);
    }

    public void setSatelite(boolean satelite) {
        set(P_SATELITE, satelite + "");
    }

    /**
     * Writes the same two keys as the LatLng overload, so either form is read back by getLocation
     * and getLatLng.
     */
    public void setLocation(Location location) {
        set(P_LOCATION_LAT, location.getLatitude() + "");
        set(P_LOCATION_LONG, location.getLongitude() + "");
    }

    public void setLocation(LatLng location) {
        set(P_LOCATION_LAT, location.latitude + "");
        set(P_LOCATION_LONG, location.longitude + "");
    }

    /**
     * Starts from the stored coordinates or fixed fallback values. When automatic locating is on
     * (default true), a non-null last known location from LocationUtil replaces them.
     */
    public Location getLocation() {
        Location location = new Location("SETTINGS");
        location.setLatitude(getDouble(P_LOCATION_LAT, 21.312405));
        location.setLongitude(getDouble(P_LOCATION_LONG, -157.859219));
        if (getLocationAuto()) {
            LocationUtil util = new LocationUtil(ctx);
            Location l2 = util.getLastKnownLocation();
            if (l2 != null) {
                location = l2;
            }
        }
        return location;
    }

    public LatLng getLatLng() {
        // Same fallback and override rules as getLocation, producing a LatLng instead.
        LatLng location = new LatLng(getDouble(P_LOCATION_LAT, 21.312405), getDouble(P_LOCATION_LONG, -157.859219));
        if (getLocationAuto()) {
            LocationUtil util = new LocationUtil(ctx);
            LatLng l2 = util.getLastKnownLatLng();
            if (l2 != null) {
                location = l2;
            }
        }
        return location;
    }

    public long getLastLoadFromServer() {
        return getLong(P_LAST_LOAD_FROM_SERVER, 0);
    }

    public void setLastLoadFromServer(long time) {
        set(P_LAST_LOAD_FROM_SERVER, time + "");
    }

    private int getInt(String key, int def) {
        String ret = get(key);
        if (ret != null) {
            // A stored value that is not an integer makes Integer.parseInt throw
            // NumberFormatException to the caller.
            return Integer.parseInt(ret);
        } else {
            return def;
        }
    }

    private boolean getBool(String key, boolean def) {
        String ret = get(key);
        if (ret != null) {
            // Boolean.parseBoolean yields true only for "true" in any letter case; any other
            // stored text reads as false.
            return Boolean.parseBoolean(ret);
        } else {
            return def;
        }
    }

    private double getDouble(String key, double def) {
        String ret = get(key);
        if (ret != null) {
            return Double.parseDouble(ret);
        } else {
            return def;
        }
    }

    private long getLong(String key, long def) {
        String ret = get(key);
        if (ret != null) {
            return Long.parseLong(ret);
        } else {
            return def;
        }
    }

    private String getString(String key, String def) {
        String ret = get(key);
        if (ret != null) {
            return ret;
        } else {
            return def;
        }
    }

    private String get(String key) {
        if (properties.containsKey(key)) {
            // Returns the cached value's string form, or null when the key is absent, which the
            // typed getters turn into their defaults.
            return properties.get(key).toString();
        } else {
            return null;
        }
    }

    // Updates the cache and writes the value through, replacing an existing row
    private void set(String key, String value) {
        properties.put(key, value);
        ContentValues cv = new ContentValues();
        cv.put("skey", key);
        cv.put("svalue", value);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insertWithOnConflict("settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void refresh() {
        // Clears first so keys no longer in the table do not survive; called only from the
        // constructor.
        properties.clear();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query ("settings", new String[]{"skey", "svalue"}, null, null, null, null, null);
        if (c.moveToNext()) {
            do {
                String key = c.getString(0);
                String value = c.getString(1);
                properties.put(key, value);
            } while (c.moveToNext());
        }
        c.close();
    }

    public void reset() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The "1=1" clause matches every row; after the cache is cleared, all getters return their
        // defaults.
        db.delete("settings", "1=1", new String[]{});
        properties.clear();
    }
}
