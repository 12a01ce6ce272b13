/*
 * Widget with one button per weather type, each opening SendWeatherActivity with that type in the
 * WEATHER_TYPE extra. All nine handlers are attached to a single RemoteViews, which is then pushed
 * to every given widget id in one call; no data is loaded and nothing is drawn.
 */
package com.valdatix.atl.mobile.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.valdatix.atl.mobile.R;
import com.valdatix.atl.mobile.SendWeatherActivity;
import com.valdatix.atl.mobile.util.Constants;

public class SendWeatherWidgetProvider extends AppWidgetProvider implements Constants {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	// Reused for each button; each setOnClickPendingIntent call takes the value current at
    	// that moment, so reassigning it does not affect buttons already wired.
    	PendingIntent pi;
    	
    	Intent intentClear = new Intent(context, SendWeatherActivity.class);
    	intentClear.putExtra("WEATHER_TYPE", WEATHER_TYPE_CLEAR);
        // Every button needs its own request code: PendingIntent matching ignores extras, so nine
        // intents to the same activity under one code would resolve to one PendingIntent, and
        // FLAG_UPDATE_CURRENT would leave all buttons carrying the last WEATHER_TYPE. The codes
        // used here are 9 and 1 through 8, all distinct; a new button must pick an unused one.
        pi = PendingIntent.getActivity(context, 9, intentClear, PendingIntent.FLAG_UPDATE_CURRENT);
        // Built before any handler is attached, so all nine buttons end up on this one view set.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_sendweather);
        remoteViews.setOnClickPendingIntent(R.id.widget_send_clear, pi);
        
        Intent intentCloudy = new Intent(context, SendWeatherActivity.class);
        intentCloudy.putExtra("WEATHER_TYPE", WEATHER_TYPE_CLOUDY);
        pi = PendingIntent.getActivity(context, 1, intentCloudy, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_send_cloudy, pi);
        
        Intent intentCloudyFull = new Intent(context, SendWeatherActivity.class);
        intentCloudyFull.putExtra("WEATHER_TYPE", WEATHER_TYPE_CLOUDY_FULL);
        pi = PendingIntent.getActivity(context, 2, intentCloudyFull, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_send_cloudy_full, pi);
        
        Intent intentRain = new Intent(context, SendWeatherActivity.class);
        intentRain.putExtra("WEATHER_TYPE", WEATHER_TYPE_RAIN);
        pi = PendingIntent.getActivity(context, 3, intentRain, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_send_rain, pi);
        
        Intent intentHail = new Intent(context, SendWeatherActivity.class);
        intentHail.putExtra("WEATHER_TYPE", WEATHER_TYPE_HAIL);
        pi = PendingIntent.getActivity(context, 4, intentHail, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_send_hail, pi);
        
        Intent intentSnow = new Intent(context, SendWeatherActivity.class);
        intentSnow.putExtra("WEATHER_TYPE", WEATHER_TYPE_SNOW);
        pi = PendingIntent.getActivity(context, 5, intentSnow, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_send_snow, pi);
        
        Intent intentStorm = new Intent(context, SendWeatherActivity.class);
        intentStorm.putExtra("WEATHER_TYPE", WEATHER_TYPE_STORMY);
        pi = PendingIntent.getActivity(context, 6, intentStorm, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_send_stormy, pi);
        
        Intent intentThunder = new Intent(context, SendWeatherActivity.class);
        intentThunder.putExtra("WEATHER_TYPE", WEATHER_TYPE_THUNDERSTORM);
        pi = PendingIntent.getActivity(context, 7, intentThunder, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_send_thunderstorm, pi);
        
        Intent intentIce = new Intent(context, SendWeatherActivity.class);
        intentIce.putExtra("WEATHER_TYPE", WEATHER_TYPE_ICE);
        pi = PendingIntent.getActivity(context, 8, intentIce, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_send_ice, pi);
        
        // Without this call none of the handlers reach the placed widgets.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }
}
