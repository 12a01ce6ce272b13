/*
 * Forecast widget that summarises the weather reports returned for radius 150. It shows a combined
 * weather icon, a title naming the highest weather code, and a line with average temperature,
 * further codes and an info text, plus the distance to the nearest thunderstorm. onUpdate creates
 * the WidgetFunctionProvider, wires and pushes the tap handlers, then calls loadWeather.
 * loadWeather reads the databases, builds the texts and pushes the layout again; it relies on
 * functionProvider, so it must only run after onUpdate has set that field.
 */
package com.valdatix.atl.mobile.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.widget.RemoteViews;

import com.valdatix.atl.mobile.GMapActivity;
import com.valdatix.atl.mobile.R;
import com.valdatix.atl.mobile.SendWeatherActivity;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.WeatherDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.util.WeatherHelper;

import java.util.Arrays;
import java.util.List;

public class WeatherForecastWidgetProvider extends AppWidgetProvider implements Constants {
	
	private static final int SIZE_W = 200;
	private static final int SIZE_H = SIZE_W;
	
	static final int RADIUS = 150;
	static final int TEXT_SIZE = 28;
	static final float RADAR_SIZE = 92.0F;
	
	private WidgetFunctionProvider functionProvider;
    
    @SuppressLint("DefaultLocale")
	private void loadWeather(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
    	
    	String title = context.getResources().getString(R.string.widget_forecast_unknown);
    	String text1 = context.getResources().getString(R.string.widget_forecast_unknown_detail);
    	String text2 = null;
    	String nextStorm = context.getResources().getString(R.string.widget_forecast_next_storm);
    	WeatherDatabase database = new WeatherDatabase(context);
    	WeatherHelper helper = new WeatherHelper(context);
    	SettingsDatabase settingsDB = SettingsDatabase.getInstance(context);
    	// The age limit from the settings and RADIUS select which reports feed every value below.
    	List<Weatherbase> wbs = database.getAll(settingsDB.getAge(), RADIUS);
    	Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.wc_4_d);
    	Integer [] codes;
    	int nr;
    	int types = 0;
    	int i;
    	
    	int tempValue = 0, tempCount = 0;
    	if (!wbs.isEmpty()) {
    		// types collects the bit flags of all reports, text2 ends as the last non-empty info
    		// text, and temperatures are summed only inside −15..40 inclusive.
    		for (Weatherbase w : wbs) {
    			// a single flash counts as a thunderstorm
    			if (w.getType() == WEATHER_TYPE_FLASH) {
    				types = types | WEATHER_TYPE_THUNDERSTORM;
    			} else {
    				types = types | w.getType();
    			}
    			
    			if (w.getInfotext() != null && !"".equals(w.getInfotext())) {
    				text2 = w.getInfotext();
    			}
    			
    			if (w.getTemperature() >= -15 && w.getTemperature() <= 40) {
    				tempCount++;
    				tempValue += w.getTemperature();
    			}
    		}
    		
    		// Only when some report had a non-zero type: a synthetic report with the merged flags
    		// is drawn to a fresh 200×200 bitmap, and its codes give the texts.
    		if (types != 0) {
    			Weatherbase forecast = new Weatherbase();
    			forecast.setType(types);
    			b = Bitmap.createBitmap(SIZE_W, SIZE_H, Bitmap.Config.ARGB_8888);
    			helper.drawWeather(forecast, new Canvas(b), 255, new Point(SIZE_W / 2, SIZE_H / 2), System.currentTimeMillis(), SIZE_W, true);
    			codes = helper.getWeatherCodes(forecast);
    			// Sorted ascending, so the last code becomes the title and up to three codes below
    			// it fill text1 from high to low. For example, codes [2,5,7,9,11] give title
    			// text(11) and text1 "text(9), text(7), text(5)" in lower case, while a single
    			// code leaves text1 null.
    			Arrays.sort(codes);
    			if (codes.length > 0) {
    				title = helper.getText(codes[codes.length - 1]);
    			}
    			if (codes.length > 1) {
    				text1 = new String();
    				for (i = codes.length - 2, nr = 0; i >= 0 && nr < 3; i--, nr++) {
    					if (nr > 0) {
    						text1 += ", ";
    					}
    					text1 += helper.getText(codes[i]);
    				}
    				text1 = text1.toLowerCase();
    			} else {
    				text1 = null;
    			}
    		}
    	}
    	
    	// When no code text remains, the info text moves up to text1 so it is not appended a
    	// second time below.
    	if (text1 == null && text2 != null) {
    		text1 = text2;
    		text2 = null;
    	}
    	
    	if (tempCount > 0) {
    		// Integer division truncates: readings 3 and 4 give 3, shown as "3°C - " before any
    		// existing text.
    		tempValue = tempValue / tempCount;
    		text1 = tempValue + "\u00b0C" + (text1 == null ? "" : " - " + text1);
    	}
    	
    	if (text2 != null) {
    		text1 += " - " + text2;
    	}
    	
    	// Define Widget layout view
    	final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_forecast);
    	

    	int nextStormDist = functionProvider.distanceToNextThunderstorm();
    	// distanceToNextThunderstorm returns -1 without flashes; a distance rounded to 0 also
    	// hides the row.
    	if (nextStormDist > 0) {	
    		nextStorm = nextStorm.replace("{x}", nextStormDist + "");
    		remoteViews.setTextViewText(R.id.widget_forecast_next_storm, nextStorm);
	        remoteViews.setViewVisibility(R.id.widget_forecast_next_storm_icon, View.VISIBLE);
	        remoteViews.setViewVisibility(R.id.widget_forecast_next_storm, View.VISIBLE);
    	} else {
    		remoteViews.setViewVisibility(R.id.widget_forecast_next_storm_icon, View.INVISIBLE);
	        remoteViews.setViewVisibility(R.id.widget_forecast_next_storm, View.INVISIBLE);
    	}
    	
        
        // The bitmap is set only when a merged forecast was drawn; otherwise the image view keeps
        // its layout content.
        if (!wbs.isEmpty() && types != 0) {
            remoteViews.setImageViewBitmap(R.id.widget_forecast_weather_img, b);
        }
        remoteViews.setTextViewText(R.id.widget_forecast_weather_title, title);
        // text1 may be null here when there was a single code, no info text and no valid
        // temperature.
        remoteViews.setTextViewText(R.id.widget_forecast_weather_text1, text1);
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	functionProvider = new WidgetFunctionProvider(context);
    	
    	// Define Widget layout view
    	final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_forecast);
    	
    	// Defines the Intent to be created on click
        Intent intent = new Intent(context, WeatherForecastWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        // Tapping the image, title or text re-broadcasts an update for the same ids, which
        // rebuilds the whole widget.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_forecast_weather_img, pi);
        remoteViews.setOnClickPendingIntent(R.id.widget_forecast_weather_title, pi);
        remoteViews.setOnClickPendingIntent(R.id.widget_forecast_weather_text1, pi);
        
        // Both activity intents use request code 0 but target different classes, so they stay
        // separate PendingIntents.
        PendingIntent piOpen = PendingIntent.getActivity(context, 0, new Intent(context, GMapActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_forecast_open, piOpen);
        
        PendingIntent piSend = PendingIntent.getActivity(context, 0, new Intent(context, SendWeatherActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_forecast_send, piSend);
        
        // Pushes the tap handlers at once, before the database work in loadWeather.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        loadWeather(context, appWidgetManager, appWidgetIds);
    }
}
