/*
 * Receives the outcome of WeatherService.loadFromServer: the reports and the minutes they cover,
 * progress levels, or a failure.
 */
package com.valdatix.atl.mobile.data;

import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;

import java.util.List;

public abstract class WeatherCallback {
    public abstract void onWeatherReceived(List<Weatherbase> list, int pastInMinutes);
    public abstract void onProgress(int lvl);
    public abstract void onError();
}
