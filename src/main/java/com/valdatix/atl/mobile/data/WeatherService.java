/*
 * A singleton that builds request URLs and starts the async tasks: loading recent weather reports,
 * posting the user's own report, uploading an image, and pushing a summary to connected wearables.
 * loadFromServer sizes the request by the minutes since the last stored load, capped by the
 * configured age; loadWeatherData then runs an AsyncWeatherLoaderJSON and calls sendToWatch on
 * success. sendToWatch connects a GoogleApiClient whose onConnected callback runs sendNow. sendNow
 * serializes the wear data with Gson, sends it to each node that advertises the weather_data
 * capability, then disconnects. The mGoogleApiClient field links these steps and is replaced on
 * every sendToWatch call.
 */
package com.valdatix.atl.mobile.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.pojo.WearData;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.util.UniqueIDGenerator;
import com.valdatix.atl.mobile.widget.WidgetFunctionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WeatherService implements Constants {

    private static final String CAPABILITY_WEATHERDATA = "weather_data";
    /**
     * Created on the first getInstance call and kept for the life of the process, together with
     * the Context passed first.
     */
    private static WeatherService _this = null;

    private Context ctx;
    private SettingsDatabase settings;
    private GoogleApiClient mGoogleApiClient;

    /**
     * synchronized so that concurrent first calls create only one instance; Context arguments on
     * later calls are ignored.
     */
    public static synchronized WeatherService getInstance(Context ctx) {
        if (_this == null) {
            _this = new WeatherService(ctx);
        }
        return _this;
    }


    private WeatherService(Context c) {
        ctx = c;
        settings = SettingsDatabase.getInstance(ctx);
    }

    @SuppressLint("UseValueOf")
    public void loadFromServer(WeatherCallback callback) {
        long lastCheck = settings.getLastLoadFromServer();
        // Integer division gives whole minutes before the float conversion, so 150000 ms gives 2,
        // not 2.5; a lastCheck in the future gives a negative value.
        float diffLastCheckInMin = (System.currentTimeMillis() - lastCheck) / (1000 * 60);

        // For example, 600 minutes since the last load with an age of 120 asks for only 120
        // minutes.
        if (diffLastCheckInMin > settings.getAge()) {
            diffLastCheckInMin = settings.getAge();
        }

        int pastInMinutes = Math.round(diffLastCheckInMin);

        // Under a minute, or a clock set back, answers at once with an empty list and 0 minutes,
        // without using the network.
        if (pastInMinutes <= 0) {
            callback.onWeatherReceived(new ArrayList<Weatherbase>(), 0);

        } else {
            loadWeatherData(pastInMinutes, callback);
        }
    }

    /**
     * Does nothing when location is null. Otherwise it posts data to a URL carrying the device id
     * and the coordinates narrowed to float, and the sender's handleResult receives the outcome.
     */
    public void sendImage(AsyncImageSender sender, Location location, String data) {
        Log.i("atl", "send image");
        if (location != null) {
            String urlStr = "http://weather.example:7979/AndroidServices/ws/donnerwetter2/image/{id}/{x}/{y}";
            urlStr = urlStr.replace("{id}", "" + UniqueIDGenerator.getUniqueId(ctx));
            urlStr = urlStr.replace("{x}", "" + (float) location.getLongitude());
            urlStr = urlStr.replace("{y}", "" + (float) location.getLatitude());

            sender.execute(new AsyncAction(urlStr, "POST", false, data, false));
        }
    }

    public void sendWeather(AsyncWeatherLoaderJSON loader, Location location, int type, String infoText, int temp) {
        String urlStr = "http://weather.example:8080/AndroidServices/ws/donnerwetter2/setWeather/{id}/{x}/{y}/{type}/{temp}";

        // Without a location, the fixed position of longitude 50 and latitude 0.9 is used. The
        // value 0.9f widens to a double, and the (float) cast below turns it back into "0.9" in
        // the URL.
        if (location == null) {
            location = new Location("MANUAL");
            location.setLongitude(50);
            location.setLatitude(0.9f);
        }

        urlStr = urlStr.replace("{id}", "" + UniqueIDGenerator.getUniqueId(ctx));
        urlStr = urlStr.replace("{x}", "" + (float) location.getLongitude());
        urlStr = urlStr.replace("{y}", "" + (float) location.getLatitude());
        urlStr = urlStr.replace("{type}", "" + type);
        urlStr = urlStr.replace("{temp}", "" + temp);

        // A reply is expected and is parsed and stored as a single report object. Because the
        // method is POST, the last-load time stays unchanged.
        loader.execute(new AsyncAction(urlStr, "POST", true, infoText, false));
    }

    /**
     * _pastInMin is both the {past} URL segment and the minutes value passed to onWeatherReceived.
     */
    private void loadWeatherData(final int _pastInMin, final WeatherCallback callback) {
        String urlStr = "http://weather.example:8080/cache/{past}/response.json";
        urlStr = urlStr.replace("{past}", "" + _pastInMin);

        AsyncWeatherLoaderJSON loader = new AsyncWeatherLoaderJSON(ctx) {
            @Override
            public void handleResult(List<Weatherbase> ws, Exception e) {
                // Success forwards the list, which may be empty, and then starts a wearable
                // update.
                if (e == null) {
                    callback.onWeatherReceived(ws, _pastInMin);
                    Log.i("atlwear", "send to watch");
                    sendToWatch();

                } else {
                    callback.onError();
                    e.printStackTrace();
                }
            }

            @Override
            public void handleProgress(int value) {
                callback.onProgress(value);
            }

        };

        // A GET with returnList set, so the reply is parsed by workList and, if it holds reports,
        // stored, and the last-load time is updated.
        loader.execute(new AsyncAction(urlStr, "GET", true, null, true));
   }

    /**
     * Each call builds and connects a new client that replaces the field; sendNow uses whatever
     * client the field holds when its background task runs.
     */
    public void sendToWatch() {
        try {
            mGoogleApiClient = new GoogleApiClient.Builder(ctx)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            Log.i("atlwear", "google api connected");
                            sendNow();
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            Log.i("atlwear", "google api connection down");
                        }
                    })
                    .addApi(Wearable.API)
                    .build();

            // connect returns at once, and onConnected later starts sendNow; failures while
            // building or starting the client are only logged.
            mGoogleApiClient.connect();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("atlwear", "error: " + e.getMessage());
        }
    }

    private void sendNow() {

        AsyncTask<String, Integer, Integer> sendMessages = new AsyncTask<String, Integer, Integer>() {

            @Override
            protected Integer doInBackground(String... params) {
                WidgetFunctionProvider prov = new WidgetFunctionProvider(ctx);
                WearData d = prov.getWearData(150);

                Gson gson = new Gson();
                String json = gson.toJson(d);
                Log.i("atlwear", "send json: " + json);

                // await blocks this background thread until the capability query answers.
                final CapabilityApi.GetCapabilityResult result = Wearable.CapabilityApi.getCapability(mGoogleApiClient, CAPABILITY_WEATHERDATA, 0).await();

                CapabilityInfo cInfo = result.getCapability();
                Set<Node> nodes = cInfo.getNodes();
                for (Node n : nodes) {
                    if (n != null) {
                        Log.i("atlwear", "send to " + n.getDisplayName());
                        // The JSON goes out as bytes in the platform default charset on the path
                        // /weather_data.
                        Wearable.MessageApi.sendMessage(mGoogleApiClient, n.getId(), "/weather_data", json.getBytes());
                    }
                }

                // Disconnects once the messages have been handed to sendMessage; the next
                // sendToWatch builds a fresh client.
                mGoogleApiClient.disconnect();
                return 0;
            }
        };

        sendMessages.execute();
    }
}
