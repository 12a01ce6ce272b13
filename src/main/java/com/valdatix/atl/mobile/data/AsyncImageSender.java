/*
 * Sends the request described by one AsyncAction on a background thread and reports only progress
 * and a possible error to subclasses. doInBackground keeps any failure in the exception field, and
 * onPostExecute hands it to handleResult on the UI thread, where null means no error was seen.
 * Progress starts at 0. It then goes to 100 once the status code has been read, or to 1 when a
 * return value is expected, because in that case no reply is read at all.
 */
package com.valdatix.atl.mobile.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.util.Constants;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * this class is the async image sender to the donnewetter server.
 *
 */
public abstract class AsyncImageSender extends AsyncTask<AsyncAction, Integer, Integer> implements Constants {
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask orders these two
     * steps.
     */
    private Exception exception = null;

    private Context context;
    private SettingsDatabase settings;

    public AsyncImageSender(Context ctx) {
        context = ctx;
        settings = SettingsDatabase.getInstance(context);
    }

    @SuppressLint("UseValueOf")
    @Override
    protected Integer doInBackground(AsyncAction... actions) {

        publishProgress(0);

        HttpURLConnection con = null;
        try {
            // Only the first action is used; an empty argument array throws, and that exception is
            // stored like any other.
            AsyncAction action = actions[0];
            System.out.println("SendImage: " + action.getUrl());
            URL url = new URL(action.getUrl());
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(action.getMethod());
            con.setUseCaches(false);
            // The input side is enabled only when a reply is expected.
            con.setDoInput(action.isHasReturnValue());
            con.setRequestProperty("accept", "application/json");
            con.setRequestProperty("content-type", "application/json");
            // 60000 ms gives one minute each for connecting and for reading.
            con.setConnectTimeout(60000);
            con.setReadTimeout(60000);

            // Any other method sends no body, so postData is ignored.
            if ("POST".equalsIgnoreCase(action.getMethod())) {
                con.setDoOutput(true);

                // getOutputStream opens the connection; the writer encodes with the platform
                // default charset.
                OutputStreamWriter request = new OutputStreamWriter(con.getOutputStream());
                request.write(action.getPostData());
                request.flush();
                request.close();

            } else {
                con.setDoOutput(false);
            }

            if (!action.isHasReturnValue()) {
                // A picture the server refused is reported as an error, not as sent.
                int code = con.getResponseCode();
                // Any status of 400 or higher, for example 404, stores "HTTP 404"; 2xx and 3xx
                // leave exception null.
                if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    exception = new IOException("HTTP " + code);
                }
                publishProgress(100);

            } else {
                // The reply is neither read nor checked here, so only connection or write errors
                // reach handleResult.
                publishProgress(1);
            }

        } catch (Exception e) {
            exception = e;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // The result is always 0; callers learn the outcome only through handleResult.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer r) {
        handleResult(exception);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only the first value of each publishProgress call is forwarded.
        handleProgress(values[0]);
    }

    public abstract void handleResult(Exception e);
    public abstract void handleProgress(int value);
}
