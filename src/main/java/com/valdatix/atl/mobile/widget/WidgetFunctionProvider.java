/*
 * Drawing and data helpers shared by the widgets: clearing and drawing a radar face on a Canvas,
 * plotting stored weather reports around the saved user location, finding the nearest recent
 * flash, and packing reports into a WearData. The plotting methods share one scheme. They step
 * away from the user in 0.05° increments until distanceInKMeter reaches the radius, take units per
 * degree from that offset, and place each report relative to a centre point. The databases are
 * queried on each call.
 */
package com.valdatix.atl.mobile.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.location.Location;

import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.WeatherDatabase;
import com.valdatix.atl.mobile.data.db.pojo.WearData;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.util.LocationUtil;
import com.valdatix.atl.mobile.util.WeatherHelper;

import java.util.List;

@SuppressLint("UseValueOf")
public class WidgetFunctionProvider implements Constants {
	
	private Context context;
	private LocationUtil util;
	private WeatherHelper weatherHelper;
	
	public WidgetFunctionProvider(Context ctx) {
		this.context = ctx;
		this.weatherHelper = new WeatherHelper(this.context);
		util = new LocationUtil(this.context);
	}
	
	public void resetCanvas(final Canvas canvas) {
		// CLEAR mode wipes every pixel to full transparency, so nothing from earlier drawing
		// survives.
		canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
	}
	
	/**
	 * Draws a black disc of radius radarSize centred on the canvas, a white 3-pixel ring, green N,
	 * W and E letters, and a small green centre dot for the user. With textSize 44 on a 512
	 * canvas, W and E get a baseline of 256 + 22 - 1 = 277.
	 */
	public void drawRadar(final Canvas canvas, final int textSize, final int sizeW, final int sizeH, final float radarSize) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTextSize(textSize);
		
		// draw background
		p.setStyle(Style.FILL_AND_STROKE);
		p.setColor(Color.BLACK);
		p.setAlpha(255);
		canvas.drawCircle(sizeW / 2, sizeH / 2, radarSize, p);
		
		// draw border
		p.setStyle(Style.STROKE);
		p.setStrokeWidth(3);
		p.setColor(Color.WHITE);
		p.setAlpha(255);
		canvas.drawCircle(sizeW / 2, sizeH / 2, radarSize, p);
		
		// draw NWE - Text
		p.setStyle(Style.FILL_AND_STROKE);
		p.setStrokeWidth(1);
		p.setColor(Color.GREEN);
		p.setAlpha(255);
		p.setTextAlign(Align.CENTER);
		// N uses a fixed baseline of 35 pixels regardless of text size; no S is drawn here, and
		// drawRadarContent draws one only when no temperature is shown.
		canvas.drawText("N", sizeW / 2, 35, p); // NORTH
		p.setTextAlign(Align.LEFT);
		canvas.drawText("W", 0, sizeW / 2 + textSize / 2 - 1, p); // WEST
		p.setTextAlign(Align.RIGHT);
		canvas.drawText("E", sizeW, sizeH / 2 + textSize / 2 - 1, p); // EAST
		
		// draw gps
		p.setStyle(Style.FILL_AND_STROKE);
		p.setStrokeWidth(2);
		p.setColor(Color.GREEN);
		p.setAlpha(255);
		canvas.drawCircle(sizeW / 2, sizeH / 2, 2F, p);
	}
	
	public int distanceToNextThunderstorm() {
        WeatherDatabase db = new WeatherDatabase(context);
        List<Weatherbase> flashes = db.getFlashes(30);

        SettingsDatabase sdb = SettingsDatabase.getInstance(context);
        Location loc = sdb.getLocation();
    	Weatherbase myLoc = new Weatherbase();
    	myLoc.setX(new Float(loc.getLongitude()));
        myLoc.setY(new Float(loc.getLatitude()));

        int distance = -1;
        // Keeps the smallest distance, rounded to whole kilometres; it stays -1 when
        // getFlashes(30) returns nothing, which callers read as no storm.
        for (Weatherbase flash : flashes) {
            float dist = util.distanceInKMeter(myLoc, flash);
            if (distance == -1 || dist < distance) {
                distance = Math.round(dist);
            }
        }

        return distance;
	}
	
	public WearData getWearData(int radius) {
		WearData wearData = new WearData();
		wearData.distanceToNextStorm = distanceToNextThunderstorm();
		
		// Reports are mapped into a 1000×1000 space whose centre (500, 500) is the user and whose
		// radius of 500 stands for the query radius.
		double radiusInPixelX = 1000.0;
		double radiusInPixelY = 1000.0;
		double radarRadius = 500;
		Location lt;
		List<Weatherbase> wbs;
		
		SettingsDatabase settingsDatabase = SettingsDatabase.getInstance(context);
        WeatherDatabase db = new WeatherDatabase(context);
        int age = settingsDatabase.getAge();
        // Age is capped at 60 here, unlike drawRadarContent, which passes the setting unchanged.
        if (age > 60) age = 60;
        
        wbs = db.getAll(age, radius);
        lt = settingsDatabase.getLocation();
        
    	double myX = lt.getLongitude();
    	double myY = lt.getLatitude();
    	float dX, dY;
    	
    	float x, y;
    	
    	Weatherbase myLoc = new Weatherbase();
    	myLoc.setX(new Float(myX));
        myLoc.setY(new Float(myY));
        
        // step north until the radius is reached to get the pixel scale
        Weatherbase myDist = new Weatherbase();
        myDist.setX(new Float(myX));
        myDist.setY(new Float(myY));
        // With radius 100 km and about 111 km per degree of latitude, the loop stops near 0.95°,
        // so one degree north spans about 500 / 0.95 ≈ 526 units.
        while (util.distanceInKMeter(myLoc, myDist) < radius) {
        	myDist.setY(myDist.getY() + 0.05f);
        }
        
        double gpsDegreeInPixelY = Math.abs(radarRadius / (myY - myDist.getY()));
        
        myDist.setX(new Float(myX));
        myDist.setY(new Float(myY));
        // Done separately because a degree of longitude covers a different distance than one of
        // latitude.
        while (util.distanceInKMeter(myLoc, myDist) < radius) {
        	myDist.setX(myDist.getX() + 0.05f);
        }
        
        double gpsDegreeInPixelX = Math.abs(radarRadius / (myX - myDist.getX()));
        
        int ageInMinutes;
        int tempValue = 0, tempCount = 0;
        for (Weatherbase w : wbs) {
        	dX = (float) (myX - w.getX());
        	dY = (float) (myY - w.getY());
        	
        	// A report east of the user has a negative dX and lands right of centre. One north of
        	// it has a negative dY and lands above centre, since y grows downward.
        	x = (float) (radiusInPixelX / 2 - dX * gpsDegreeInPixelX);
        	y = (float) (radiusInPixelY / 2 + dY * gpsDegreeInPixelY);

            ageInMinutes = (int) ((System.currentTimeMillis() - w.getTime()) / 60000);
            
            // Only the first matching type in the order flash, snow, rain, stormy is added;
            // reports with none of these are skipped but still count toward temperature.
            if (w.isTypeInCode(WEATHER_TYPE_FLASH)) {
                wearData.addItem(x,y, WEATHER_TYPE_FLASH, ageInMinutes);
            } else if (w.isTypeInCode(WEATHER_TYPE_SNOW)) {
                wearData.addItem(x,y, WEATHER_TYPE_SNOW, ageInMinutes);
            } else if (w.isTypeInCode(WEATHER_TYPE_RAIN)) {
                wearData.addItem(x,y, WEATHER_TYPE_RAIN, ageInMinutes);
            } else if (w.isTypeInCode(WEATHER_TYPE_STORMY)) {
                wearData.addItem(x,y, WEATHER_TYPE_STORMY, ageInMinutes);
            }
            
            if (w.getTemperature() >= -15 && w.getTemperature() <= 40) {
            	tempCount++;
            	tempValue += w.getTemperature();
            }
        }
        
        if (tempCount > 0) {
        	// The division is integer, so the average is truncated before Math.round; -99 marks
        	// that no reading lay within −15..40.
        	wearData.temperature = Math.round(tempValue / tempCount);
        } else {
        	wearData.temperature = -99;
        }
        
        return wearData;
	}
	
	/**
	 * Parameter RADIUS is both the query radius and the distance in km that the pixel radius
	 * RADAR_SIZE represents; the radar widget passes 225 for both.
	 */
	public void drawRadarContent(final Canvas canvas, final int RADIUS, final int TEXT_SIZE, final int SIZE_W, final int SIZE_H, final float RADAR_SIZE) {
    	Paint p;
		SettingsDatabase settingsDatabase = SettingsDatabase.getInstance(context);
		WeatherDatabase db = new WeatherDatabase(context);
		int age = settingsDatabase.getAge();
		
		List<Weatherbase> wbs; 
		wbs = db.getAll(age, RADIUS);
		
		Location lt = settingsDatabase.getLocation();
    	
    	double myX = lt.getLongitude();
    	double myY = lt.getLatitude();
    	double dX, dY;
    	
    	Weatherbase myLoc = new Weatherbase();
    	myLoc.setX(new Float(myX));
        myLoc.setY(new Float(myY));
        
        // step north until the radius is reached to get the pixel scale
        Weatherbase myDist = new Weatherbase();
        myDist.setX(new Float(myX));
        myDist.setY(new Float(myY));
        while (util.distanceInKMeter(myLoc, myDist) < RADIUS) {
        	myDist.setY(myDist.getY() + 0.05f);
        }
        
        double gpsDegreeInPixelY = Math.abs(RADAR_SIZE / (myY - myDist.getY()));
        
        myDist.setX(new Float(myX));
        myDist.setY(new Float(myY));
        while (util.distanceInKMeter(myLoc, myDist) < RADIUS) {
        	myDist.setX(myDist.getX() + 0.05f);
        }
        
        double gpsDegreeInPixelX = Math.abs(RADAR_SIZE / (myX - myDist.getX()));
        
        int add;
        int tempValue = 0, tempCount = 0;
        for (Weatherbase w : wbs) {
        	dX = myX - w.getX();
        	dY = myY - w.getY();
        	
        	Point point = new Point();
        	// Same mapping as getWearData, but centred on the canvas and rounded to whole pixels.
        	point.x = (int)Math.round(SIZE_H / 2 - dX * gpsDegreeInPixelX);
        	point.y = (int)Math.round(SIZE_W / 2 + dY * gpsDegreeInPixelY);
        	
        	if (w.isTypeInCode(WEATHER_TYPE_FLASH)) {
        		// Flash marker size grows with the report count: count 0 gives 1, 9 gives 2, 19
        		// gives 3.
        		add = 1 + (w.getCount() + 1) / 10;
        		weatherHelper.drawFlash(w, canvas, point, add, System.currentTimeMillis(), true);
        	} else {
        		// Other reports are drawn at full alpha with size 48.
        		weatherHelper.drawWeather(w, canvas, 255, point, System.currentTimeMillis(), 48, true);
        	}
        	
        	if (w.getTemperature() >= -15 && w.getTemperature() <= 40) {
        		tempCount++;
        		tempValue += w.getTemperature();
        	}
        }
        
        // The truncated average temperature is drawn centred on the bottom edge at size 30.
        // Without a valid reading, an S is drawn at TEXT_SIZE, raised by a third of it, e.g. 512 -
        // 44 / 3 = 498 for the radar widget.
        if (tempCount > 0) {
        	int temp = Math.round(tempValue / tempCount);
			p = new Paint();
			p.setStyle(Style.FILL_AND_STROKE);
            p.setStrokeWidth(1);
			p.setColor(Color.GREEN);
			p.setAlpha(255);
            p.setTextAlign(Align.CENTER);
            p.setTextSize(30);
            canvas.drawText(temp + " \u00b0C", SIZE_W / 2, SIZE_H, p);
        } else {
			p = new Paint();
			p.setStyle(Style.FILL_AND_STROKE);
            p.setStrokeWidth(1);
			p.setColor(Color.GREEN);
			p.setAlpha(255);
            p.setTextAlign(Align.CENTER);
            
            p.setTextSize(TEXT_SIZE);
            canvas.drawText("S", SIZE_W / 2, SIZE_H - TEXT_SIZE / 3, p);
        }
		
	}

}
