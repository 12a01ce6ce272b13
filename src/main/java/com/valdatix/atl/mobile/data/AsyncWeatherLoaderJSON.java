/*
 * Runs one weather request from an AsyncAction on a background thread, parses the JSON reply into
 * Weatherbase reports, stores them in WeatherDatabase, and passes the list and any error to the
 * subclass's handleResult. Reports whose source is on the bad-user list from the settings are
 * dropped, and each report's distance is recomputed from the stored location. The single progress
 * field is reused across phases: it cycles through 5 to 90 while parsing, then counts stored rows
 * for a 25 to 95 range, then ends at 100. On any error the list is reset to empty, so handleResult
 * gets an empty list together with a non-null exception.
 */
package com.valdatix.atl.mobile.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.WeatherDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.util.LocationUtil;
import com.valdatix.atl.mobile.util.json.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * this class is the async loader of the donnewetter server.
 *
 */
public abstract class AsyncWeatherLoaderJSON extends AsyncTask<AsyncAction, Integer, List<Weatherbase>> implements Constants {
    /**
     * Read once in the constructor, so later changes to the settings are not seen by this task.
     */
    private List<String> badUsers;
    private Exception exception = null;

    private Context context;
    private SettingsDatabase settings;

    public AsyncWeatherLoaderJSON(Context ctx) {
        context = ctx;
        settings = SettingsDatabase.getInstance(context);
        badUsers = settings.getBadUsers();
    }

    @SuppressLint("UseValueOf")
    @Override
    protected List<Weatherbase> doInBackground(AsyncAction... actions) {
        // Starts empty, so a reply with no data returns an empty list rather than null.
        List<Weatherbase> wbs = new ArrayList<Weatherbase>();

        publishProgress(0);

        HttpURLConnection con = null;
        try {
            AsyncAction action = actions[0];
            System.out.println("Load: getWeather: " + action.getUrl());
            URL url = new URL(action.getUrl());
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(action.getMethod());
            con.setUseCaches(false);
            con.setDoInput(action.isHasReturnValue());
            con.setRequestProperty("accept", "application/json");
            // The posted body is plain text, such as the info text sent by
            // WeatherService.sendWeather.
            con.setRequestProperty("content-type", "text/plain");
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);

            if ("POST".equalsIgnoreCase(action.getMethod())) {
                con.setDoOutput(true);

                OutputStreamWriter request = new OutputStreamWriter(con.getOutputStream());
                request.write(action.getPostData());
                request.flush();
                request.close();

            } else {
                con.setDoOutput(false);
            }

            // Fetching the status code alone completes the request; an empty list is returned and
            // nothing is stored.
            if (!action.isHasReturnValue()) {
                con.getResponseCode();
                publishProgress(100);
                wbs = new ArrayList<Weatherbase>();

            } else {
                publishProgress(1);

                LocationUtil util = new LocationUtil(context);
                // x is the longitude and y the latitude, the same order WeatherService uses for
                // the {x} and {y} URL parts, so distanceInKMeter compares matching axes.
                Weatherbase myLoc = new Weatherbase();
                myLoc.setX(new Float(settings.getLocation().getLongitude()));
                myLoc.setY(new Float(settings.getLocation().getLatitude()));

                JsonReader reader = new JsonReader(new InputStreamReader(con.getInputStream()));
                reader.setLenient(false);

                // An empty reply skips parsing and leaves wbs empty.
                if (reader.hasNext()) {

                    // A single object yields at most one report; a list arrives wrapped in an
                    // object under TAG_WEATHERBASE.
                    if (!action.isReturnList()) {
                        workObject(wbs, reader, util, myLoc);

                    } else {
                        workList(wbs, reader, util, myLoc);
                    }
                }

                reader.close();

                if (wbs.isEmpty()) {
                    publishProgress(100);

                } else {
                    publishProgress(25);
                    // Resets the counter left over from parsing so that it can count stored rows.
                    progress = 0;
                    final int max = wbs.size();

                    WeatherDatabase database = new WeatherDatabase(context);

                    System.out.println("read finished, add to database: " + wbs.size());

                    // Each run of the Runnable adds one to progress, so percent reaches 70 after
                    // max runs.
                    database.addWeather(wbs, new Runnable() {

                        @Override
                        public void run() {
                            progress++;
                            // Maps stored rows onto 25..95. With max = 200, the 100th row gives
                            // round(70 * 100 / 200) = 35 and publishes 60. Only multiples of 5 are
                            // published; for max = 3, rows 1 and 2 give 23 and 47 and are skipped,
                            // and row 3 gives 70 and publishes 95.
                            int percent = Math.round(70.0f * progress / max);
                            if (percent % 5 == 0) {
                                publishProgress(percent + 25);
                            }
                        }
                    });
                    
                    publishProgress(95);

                    // 24 * 60 = 1440 minutes, so reports older than one day are removed.
                    database.removeDataOlderThenMinutes(24 * 60);


                    // The last-load time is updated only by non-POST loads that stored at least
                    // one report; loadFromServer uses it to size the next request window.
                    if (!"POST".equalsIgnoreCase(action.getMethod())) {
                        settings.setLastLoadFromServer(System.currentTimeMillis());
                    }

                    publishProgress(100);
                }
            }

        } catch (Exception e) {
            exception = e;
            // Reports parsed before the failure are discarded, not passed to handleResult.
            wbs = new ArrayList<Weatherbase>();
        } finally {
            // Also releases the connection's streams when reading failed.
            if (con != null) {
                con.disconnect();
            }
        }

        return wbs;
    }

    /**
     * Expects an object whose first key is TAG_WEATHERBASE and whose value is an array of report
     * objects. If reading the array fails, for example because the value is a single object, it
     * tries to read one object from the point where the reader stopped. A second failure is only
     * logged.
     */
    private void workList(List<Weatherbase> wbs, JsonReader reader, LocationUtil util, Weatherbase myLoc) throws IOException {
        reader.beginObject();

        // Parsing progress starts at 5.
        progress = 5;
        publishProgress(progress);

        if (reader.hasNext()) {
            String n = reader.nextName();

            if (TAG_WEATHERBASE.equals(n)) {
                try {
                    System.out.println("WorkArray");
                    reader.beginArray();

                    while (reader.hasNext()) {
                        workObject(wbs, reader, util, myLoc);
                    }

                    reader.endArray();

                } catch (Exception e) {
                    System.out.println("WorkObject: ");
                    e.printStackTrace();

                    try {
                        workObject(wbs, reader, util, myLoc);

                    } catch (Exception e2) {
                        e.printStackTrace();
                        e2.printStackTrace();
                    }
                }
            }
        }

        reader.endObject();
    }

    /**
     * Reads one report object, matching keys case-insensitively against the Constants tags. Any
     * distance received in the JSON is replaced below by the distance computed from myLoc.
     */
    private void workObject(List<Weatherbase> wbs, JsonReader reader, LocationUtil util, Weatherbase myLoc) throws IOException {
        Weatherbase dto = new Weatherbase();
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (TAG_TIME.equalsIgnoreCase(name)) {
                dto.setTime(reader.nextLong());

            } else if (TAG_GPS_X.equalsIgnoreCase(name)) {
                dto.setX(new Double(reader.nextDouble()).floatValue());

            } else if (TAG_GPS_Y.equalsIgnoreCase(name)) {
                dto.setY(new Double(reader.nextDouble()).floatValue());

            } else if (TAG_DISTANCE.equalsIgnoreCase(name)) {
                dto.setDistance(new Double(reader.nextDouble()).floatValue());

            } else if (TAG_COUNT.equalsIgnoreCase(name)) {
                dto.setCount(reader.nextInt());

            } else if (TAG_TYPE.equalsIgnoreCase(name)) {
                dto.setType(reader.nextInt());

            } else if (TAG_INFOTEXT.equalsIgnoreCase(name)) {
                dto.setInfotext(reader.nextString());

            } else if (TAG_TEMPERATURE.equalsIgnoreCase(name)) {
                dto.setTemperature(reader.nextInt());

            } else if (TAG_SRC.equalsIgnoreCase(name)) {
                dto.setSource(reader.nextString());
            }
        }

        dto.setDistance(util.distanceInKMeter(myLoc, dto));

        // Reports without a source are always kept; only an exact match in badUsers drops a
        // report.
        if ((dto.getSource() == null) || !badUsers.contains(dto.getSource())) {
            wbs.add(dto);

        } else {
            System.out.println("ignor weatherreport of user " + dto.getSource());
        }

        // Progress goes up by one whenever the list size is a multiple of 20, and wraps from 90
        // back to 5, so a long list cycles the bar. A dropped report leaves the size unchanged, so
        // the same size can count again, even 0 when the first report is dropped.
        if ((wbs.size() % 20) == 0) {
            progress++;
            publishProgress(progress);

            if (progress >= 90) {
                progress = 5;
            }
        }

        reader.endObject();
    }

    /**
     * Shared by parsing, which keeps it within 5..90, and by storing, which counts rows from 0.
     */
    private int progress = 5;

    @Override
    protected void onPostExecute(List<Weatherbase> ws) {
        // Runs on the UI thread; the exception is null on success.
        handleResult(ws, exception);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        handleProgress(values[0]);
    }

    public abstract void handleResult(List<Weatherbase> ws, Exception e);
    public abstract void handleProgress(int value);
}
