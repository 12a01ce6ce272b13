/*
 * Home-screen widget that renders a round radar image of nearby weather reports into a 512×512
 * bitmap. Each update first pushes the layout with a tap handler. It then draws the radar through
 * a WidgetFunctionProvider and pushes the layout again with the bitmap. Tapping the image requests
 * another update for the same widget ids.
 */
package com.valdatix.atl.mobile.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.RemoteViews;

import com.valdatix.atl.mobile.R;
import com.valdatix.atl.mobile.util.Constants;

@SuppressLint("UseValueOf")
public class RadarWidgetProvider extends AppWidgetProvider implements Constants {
	
	private static final int SIZE_W = 512;
	private static final int SIZE_H = SIZE_W;
	
	/**
	 * Used both as the pixel radius of the radar disc and as the query and scale radius passed to
	 * drawRadarContent, so 225 km from the user maps to the 225-pixel disc edge.
	 */
	private static final int RADIUS = 225;
	static final int TEXT_SIZE = 44;
	
	private WidgetFunctionProvider functionProvider;

    @SuppressLint("UseValueOf")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	// Created on every update; printResult depends on it being set first.
    	functionProvider = new WidgetFunctionProvider(context);
    	
    	// Define Widget layout view
    	final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_weather_radar);
    	
    	// Defines the Intent to be created on click
        Intent intent = new Intent(context, RadarWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        // FLAG_UPDATE_CURRENT refreshes the stored id list in the existing broadcast each time.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_radar_img, pi);
        
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

        printResult(context, appWidgetManager, remoteViews, appWidgetIds);
    }
    
    private void printResult(final Context context, final AppWidgetManager appWidgetManager, final RemoteViews remoteViews, final int[] appWidgetIds) {
		
		Bitmap b = Bitmap.createBitmap(SIZE_W, SIZE_H, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		functionProvider.resetCanvas(canvas);
		functionProvider.drawRadar(canvas, TEXT_SIZE, SIZE_W, SIZE_H, RADIUS);
		functionProvider.drawRadarContent(canvas, RADIUS, TEXT_SIZE, SIZE_W, SIZE_H, RADIUS);
		remoteViews.setImageViewBitmap(R.id.widget_radar_img, b);
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}
    
}
