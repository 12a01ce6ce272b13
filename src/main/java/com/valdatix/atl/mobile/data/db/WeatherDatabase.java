/*
 * Stores timestamped weather points in the "weather" table, with x/y coordinates, type, amount,
 * distance, temperature, source and optional infotext. Time windows are built as now minus the
 * given minutes in milliseconds and compared with the time column. Type 1 rows are what getFlashes
 * and its variants select, while the getWeather variants take types above 1. Every read goes
 * through the private get, which maps rows to Weatherbase objects; recalcDistance reads a window,
 * computes distances and writes them back through updateWeather.
 */
package com.valdatix.atl.mobile.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;

public class WeatherDatabase implements Constants {
    private DatabaseHelper helper;
    private Context ctx;

    public WeatherDatabase(Context ctx) {
        super();
        helper = DatabaseHelper.getInstance(ctx);
        this.ctx = ctx;
    }

    public int removeDataOlderThenMinutes(int minutes) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // minutes * 60 is computed as an int, then widened by 1000L; e.g. 30 minutes gives a
        // cutoff 1,800,000 ms before now. Returns the number of rows deleted.
        long time = System.currentTimeMillis() - minutes * 60 * 1000L;
        int count = db.delete("weather", "time < ?", new String[]{time + ""});
        return count;
    }

    /**
     * Distances are computed from loc to each row in the age window and stored in kilometres as a
     * float. getY is used as the latitude and getX as the longitude.
     */
    public void recalcDistance(LatLng loc, int age) {
        List<Weatherbase> list = getAll(age);
        LocationUtil util = new LocationUtil(ctx);
        for (Weatherbase w: list) {
            double meters = util.distanceInMeter(loc, new LatLng(w.getY(), w.getX()));
            w.setDistance((float) (meters / 1000));
        }
        // Writes all recomputed distances back in one transaction.
        updateWeather(list);
    }

    public void removeWeatherbase(int id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("weather", "id = ?", new String[]{id + ""});
    }

    /**
     * Updates rows by id in a single transaction; src and infotext are not written, so those
     * columns keep their stored values.
     */
    public void updateWeather(List<Weatherbase> wbs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        for (Weatherbase wb : wbs) {
            ContentValues cv = new ContentValues();
            cv.put("amount", wb.getCount());
            cv.put("distance", wb.getDistance());
            cv.put("time", wb.getTime());
            cv.put("type", wb.getType());
            cv.put("x", wb.getX());
            cv.put("y", wb.getY());
            cv.put("temperature", wb.getTemperature());
            db.update("weather", cv, "id = ?", new String[]{wb.getId() + ""});
        }
        // Marks the transaction for commit; endTransaction without this mark would roll back every
        // update.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void addWeather(List<Weatherbase> ws) {
    	addWeather(ws, null);
    }
    
    /**
     * Inserts all rows in one transaction; run, when given, is invoked once after each insert,
     * still inside the transaction. An empty list commits an empty transaction.
     */
    public void addWeather(List<Weatherbase> ws, Runnable run) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        for (Weatherbase wb : ws) {
            ContentValues cv = new ContentValues();
            cv.put("amount", wb.getCount());
            cv.put("distance", wb.getDistance());
            cv.put("time", wb.getTime());
            cv.put("type", wb.getType());
            cv.put("x", wb.getX());
            cv.put("y", wb.getY());
            cv.put("temperature", wb.getTemperature());
            cv.put("src", wb.getSource());
            // infotext is set only when non-null and non-empty; otherwise the column is left out
            // of the insert.
            if (wb.getInfotext() != null && !"".equals(wb.getInfotext())) {
                cv.put("infotext", wb.getInfotext());
            }
            db.insert("weather", null, cv);
            if (run != null) {
            	run.run();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public List<Weatherbase> getWeather(int minutes) {
        long time = System.currentTimeMillis() - minutes * 60 * 1000L;
        // type > 1 leaves out type 1 rows; results are sorted by time ascending.
        return get("type > ? and time >= ?", new String[]{"1", time + ""}, "time");
    }

    public Weatherbase getById(int id) {
        // Returns the first match or null when the id is absent.
        List<Weatherbase> list = get("id = ? ", new String[]{id + ""}, null);
        if (!list.isEmpty()) {
            return list.get(0);
        }
        else {
            return null;
        }
    }

    public List<Weatherbase> getFlashes(int minutes) {
        long time = System.currentTimeMillis() - minutes * 60 * 1000L;
        return get("type = ? and time >= ?", new String[]{"1", time + ""}, "time");
    }

    public List<Weatherbase> getFlashesInRec(int minutes, double topLeftLat, double topLeftLng, double nearRightLat, double nearRightLng) {
        long time = System.currentTimeMillis() - minutes * 60 * 1000L;
        // The box takes y between nearRightLat and topLeftLat and x between topLeftLng and
        // nearRightLng, all inclusive. Example: top-left (50, 8) and near-right (48, 10) select y
        // 48..50 and x 8..10; a corner pair given in the other order selects nothing.
        return get("type = ? and time >= ? and y >= ? and y <= ? and x >= ? and x <= ?", new String[]{"1", time + "",
                nearRightLat + "", topLeftLat + "", topLeftLng + "", nearRightLng + ""}, "time");
    }

    public List<Weatherbase> getFlashesInRecInTime(long time, long till, double topLeftLat, double topLeftLng, double nearRightLat, double nearRightLng) {
        // time and till are absolute epoch milliseconds, both inclusive, rather than a minutes
        // window.
        return get("type = ? and time >= ? and time <= ? and y >= ? and y <= ? and x >= ? and x <= ?", new String[]{"1", time + "", till + "",
                nearRightLat + "", topLeftLat + "", topLeftLng + "", nearRightLng + ""}, "time");
    }

    public List<Weatherbase> getWeatherInRec(int minutes, double topLeftLat, double topLeftLng, double nearRightLat, double nearRightLng) {
        long time = System.currentTimeMillis() - minutes * 60 * 1000L;
        return get("type > ? and time >= ? and y >= ? and y <= ? and x >= ? and x <= ?", new String[]{"1", time + "",
                nearRightLat + "", topLeftLat + "", topLeftLng + "", nearRightLng + ""}, "time");
    }

    public List<Weatherbase> getWeatherInRecInTime(long time, long till, double topLeftLat, double topLeftLng, double nearRightLat, double nearRightLng) {
        return get("type > ? and time >= ? and time <= ? and y >= ? and y <= ? and x >= ? and x <= ?", new String[]{"1", time + "", till + "",
                nearRightLat + "", topLeftLat + "", topLeftLng + "", nearRightLng + ""}, "time");
    }

    public List<Weatherbase> getAll(int minutes) {
        long time = System.currentTimeMillis() - minutes * 60 * 1000L;
        // All types within the window, sorted by time.
        return get("time >= ?", new String[]{time + ""}, "time");
    }

    /**
     * max is compared against the stored distance in kilometres.
     */
    public List<Weatherbase> getAll(int minutes, int max) {
        long time = System.currentTimeMillis() - minutes * 60 * 1000L;
        // Both limits are inclusive.
        return get("time >= ? and distance <= ?", new String[]{time + "", max + ""}, "time");
    }

    private List<Weatherbase> get(String where, String[] whereArgs, String sort) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // The getter indexes below follow this column order; x and y are read back as floats.
        Cursor c = db.query ("weather", new String[]{"amount", "distance", "time", "type", "x", "y", "id", "infotext", "temperature", "src"}, where, whereArgs, null, null, sort);
        if (c != null && c.moveToFirst()) {
            List<Weatherbase> result = new ArrayList<Weatherbase> (c.getCount());
            do {
                Weatherbase wb = new Weatherbase();
                wb.setCount(c.getInt(0));
                wb.setDistance(c.getFloat(1));
                wb.setTime(c.getLong(2));
                wb.setType(c.getInt(3));
                wb.setX(c.getFloat(4));
                wb.setY(c.getFloat(5));
                wb.setId(c.getInt(6));
                wb.setInfotext(c.getString(7));
                wb.setTemperature(c.getInt(8));
                wb.setSource(c.getString(9));
                result.add(wb);
            } while (c.moveToNext());
            c.close();
            return result;
        } else {
            c.close();
            // An empty result yields an empty list rather than null.
            return new ArrayList<Weatherbase> (0);
        }
    }
}
