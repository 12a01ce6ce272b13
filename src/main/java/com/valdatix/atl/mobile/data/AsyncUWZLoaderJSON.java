/*
 * Fetches the current warning state for the stored location with a GET request and parses the flat
 * JSON reply into a UWZState holding a color code and a timestamp. The latitude and longitude from
 * SettingsDatabase are spliced into the URL template, and the reply object is then read key by
 * key. Any failure in connecting, in the HTTP status or in the JSON yields null, so callers must
 * check for it. The class declares no onPostExecute, so the result reaches only a subclass
 * override or a caller of get().
 */
package com.valdatix.atl.mobile.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.pojo.UWZState;
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.util.json.JsonReader;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * this class is the async loader of the uwz cell service.
 *
 */
public class AsyncUWZLoaderJSON extends AsyncTask<Integer, Integer, UWZState> implements Constants {

    /**
     * Keys are matched case-insensitively, so "C" also sets the color.
     */
    private static final String TAG_COLOR = "c";
    private static final String TAG_TIMESTAMP = "t";


    private Context context;
    private SettingsDatabase settings;

    public AsyncUWZLoaderJSON(Context ctx) {
        context = ctx;
        settings = SettingsDatabase.getInstance(context);
    }

    @SuppressLint("UseValueOf")
    @Override
    protected UWZState doInBackground(Integer... params) {
        UWZState state = null;

        HttpURLConnection con = null;
        try {
            String urlStr = "http://weather.example:8080/AndroidServices/ws/uwz/{lat}/{lng}";
            // The coordinates are inserted in Java's double-to-string form; for example, 52.5
            // becomes "52.5".
            urlStr = urlStr.replace("{lat}", "" + settings.getLocation().getLatitude());
            urlStr = urlStr.replace("{lng}", "" + settings.getLocation().getLongitude());

            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setRequestProperty("accept", "application/json");
            con.setRequestProperty("content-type", "application/json");

            con.setDoOutput(false);

            // Created before parsing, so a reply with neither key still returns a UWZState whose
            // setters were never called.
            state = new UWZState();

            // An error status makes getInputStream throw, which sends control to the catch block.
            JsonReader reader = new JsonReader(new InputStreamReader(con.getInputStream()));
            reader.setLenient(false);
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();

                if (TAG_COLOR.equalsIgnoreCase(name)) {
                    state.setColor(reader.nextInt());

                } else if (TAG_TIMESTAMP.equalsIgnoreCase(name)) {
                    state.setTimestamp(reader.nextLong());
                }
            }

            reader.endObject();
            reader.close();

        } catch (Exception e) {
            e.printStackTrace();
            // Drops a partly filled state so that null alone signals failure.
            state = null;
        } finally {
            // Also releases the connection's streams when reading failed.
            if (con != null) {
                con.disconnect();
            }
        }
        return state;
    }


    /**
     * Picks an element uniformly at random; an empty array makes nextInt throw
     * IllegalArgumentException.
     */
    private String getRandom(String[] array) {
        int rnd = new Random().nextInt(array.length);
        return array[rnd];
    }
}
