/*
 * Gets one location fix on a background thread. doInBackground picks the network provider, or GPS
 * if network is off, and requests a single update delivered on the main looper. It then polls
 * every 500 ms until a callback sets done or two minutes pass. onLocationChanged stores the fix,
 * while onProviderDisabled flags an error so no location is returned. The volatile fields carry
 * state between the main-thread callbacks and the polling thread.
 */
package com.valdatix.atl.mobile.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

public class AsyncLocationRefresher extends AsyncTask<Void,Void,Location> implements LocationListener {

    // Set by the callbacks on the main thread and read by the waiting background thread.
    private volatile boolean done = false;
    private volatile boolean error = false;

    private Context context;
    private volatile Location result = null;

    public AsyncLocationRefresher(Context context) {
        this.context = context;
    }

    @Override
    protected Location doInBackground(Void... params) {

        Location location = null;

        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        // Network wins when both providers are enabled. With neither enabled the task returns null
        // without requesting anything.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            provider = LocationManager.NETWORK_PROVIDER;
        }else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            provider = LocationManager.GPS_PROVIDER;
        }
        if (provider == null) {
            return null;
        }
        // The background thread has no looper, so the callbacks run on the main thread.
        locationManager.requestSingleUpdate(provider,this,Looper.getMainLooper());

        // The deadline is 2 * 60 * 1000 = 120000 ms from now, so at 500 ms per sleep the loop runs
        // at most about 240 times.
        long timeout = System.currentTimeMillis() + 2 * 60 * 1000; //2min
        while(timeout > System.currentTimeMillis() && !done) {
            // An interrupt is swallowed, and the loop keeps polling until done is set or the
            // deadline passes.
            try{
                Thread.sleep(500); //ansonsten busy wait
            }catch(InterruptedException e){}
        }
        // On timeout the listener is unregistered so no update reaches a finished task. A stored
        // fix is returned only if no error was flagged.
        if (!done){
            locationManager.removeUpdates(this);
        }else if (!error){
            if (result != null){
                location = result;
            }
        }

        return location;

    }

    @Override
    public void onLocationChanged(Location location) {
        // result and error are written before done. A thread that reads done as true through the
        // volatile field also sees these two values.
        this.result = location;
        this.error = false;
        this.done = true;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // A disabled provider ends the wait at once with a null result.
        this.result = null;
        this.error = true;
        this.done = true;

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

}
