/*
 * Wraps LocationManager and distance maths for one Context. refreshLocation asks GPS and network
 * for one update each. getLastKnownLocation returns the newer of the two cached fixes, and
 * getLastKnownLatLng converts it. Both location methods first check the runtime permission on
 * Android M and later, and give up with 0 or null unless fine or coarse location is granted. The
 * distance methods use the haversine formula, and the Weatherbase overloads delegate to the LatLng
 * version.
 */
package com.valdatix.atl.mobile.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;

public class LocationUtil {

	private Context ctx;
    /**
     * Metres per mile, rounded down from 1609.344. It is needed because earthRadius below is in
     * miles.
     */
    private static final int METER_CONVERSION = 1609;

	public LocationUtil(Context c) {
		ctx = c;
	}
	
	/**
	 * Fordert die Location neu an
	 * @return Anzahl aktiver Provider
	 */
	public int refreshLocation(LocationListener listener){

        int providerCount = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return providerCount;
            }
        }

        final LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			// A null looper delivers the callback on the calling thread's looper, so this must be
			// called from a thread that has one.
			locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER,listener,null);
			// The listener can be called once per requested provider, so the returned count (0 to
			// 2) tells the caller how many callbacks to expect.
			providerCount++;
		}
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,listener,null);
			providerCount++;
		}

        return providerCount;
	}

    /**
     * Gibt die letzte, beste Position (Time) zurück
     * @return Bekannte Location
     */
    public Location getLastKnownLocation(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }

        final LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        Location ret = null;
        Location lGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location lNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (lGps != null || lNet != null){
            if (lGps == null){
                ret = lNet;
            }else{
                if (lNet == null){
                    ret = lGps;
                }else{
                    // The choice goes by fix time, not accuracy. Because the comparison is strict,
                    // equal times pick the network fix.
                    ret = (lGps.getTime() > lNet.getTime()) ? lGps : lNet;
                }
            }
        }

        return ret;
    }

	/**
     * Gibt die letzte, beste Position (Time) zurück
	 */
	public LatLng getLastKnownLatLng(){
        Location l = getLastKnownLocation();
		return l == null ? null : new LatLng(l.getLatitude(),l.getLongitude());
	}
	
	/**
	 * Errechnet die Entfernung zw. 2 Punkten (Haversine-Formel)
	 * @param p1
	 * @param p2
	 * @return Entfernung in Meter
	 */
	public float distanceInMeter(Weatherbase p1,Weatherbase p2){
		// Weatherbase y is read as latitude and x as longitude.
		LatLng p1l = new LatLng(p1.getY(),p1.getX());
		LatLng p2l = new LatLng(p2.getY(),p2.getX());

        return distanceInMeter(p1l,p2l);
	}

    /**
     * Errechnet die Entfernung zw. 2 Punkten (Haversine-Formel)
     * @param p1l
     * @param p2l
     * @return Entfernung in Meter
     */
    @SuppressLint("UseValueOf")
    public float distanceInMeter(LatLng p1l,LatLng p2l){

        double lat1=p1l.latitude;
        double lng1=p1l.longitude;
        double lat2=p2l.latitude;
        double lng2=p2l.longitude;

        // This is Earth's radius in miles, so distance is in miles until it is multiplied by
        // METER_CONVERSION. For two points one degree of latitude apart, latDiff is 0.017453 rad
        // and c is about 0.017453. That gives about 69.09 miles, or about 111,170 m.
        double earthRadius = 3958.75;
        double latDiff = Math.toRadians(lat2-lat1);
        double lngDiff = Math.toRadians(lng2-lng1);
        double a = Math.sin(latDiff /2) * Math.sin(latDiff /2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(lngDiff /2) * Math.sin(lngDiff /2);
        // This atan2 form gives the same central angle as 2 * asin(sqrt(a)).
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double distance = earthRadius * c;
        return new Float(distance*METER_CONVERSION);
    }
	
	/**
	 * Errechnet die Entfernung zw. 2 Punkten (Haversine-Formel)
	 * @param p1
	 * @param p2
	 * @return Entfernung in Kilometer
	 */
	public float distanceInKMeter(Weatherbase p1,Weatherbase p2){
		
		// Kilometres are the metre result divided by 1000, still as a float.
		return distanceInMeter(p1,p2) / 1000;
	}
	
}
