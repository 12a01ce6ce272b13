/*
 * Draws a semi-transparent black cover over the map plus one ring per alarm that is both active
 * and set to show its radius, all centred on the location stored in settings. preWork reads that
 * location, and work fills the options field with ring styles and returns an empty container.
 * postWork tints the cover and swaps the old rings for new ones, so the options field, not the
 * container, carries work's result to postWork.
 */
package com.valdatix.atl.mobile.maphandler;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.valdatix.atl.mobile.data.db.AlarmDatabase;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Alarm;

import java.util.ArrayList;
import java.util.List;

public class MapHandlerAlarm extends MapHandler {

	private LatLng location;
	private AlarmDatabase alarmDatabase;
	private SettingsDatabase settings;
	private List<Circle> circles = new ArrayList<Circle>();
	private List<CircleOptions> options = new ArrayList<CircleOptions>();
	private Polygon polygon1;
	private Polygon polygon2;
	
	/**
	 * Ring stroke colours, reused in turn: the sixth drawn ring (counter 5) gets 5 % 5 = 0, which
	 * is white again.
	 */
	private int[] colors = new int[] {Color.WHITE, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW};
	
	public MapHandlerAlarm(Context ctx, GoogleMap map) {
		super(ctx, map);
	}

	@Override
	protected void init() {
		alarmDatabase = new AlarmDatabase(getCtx());
		settings = SettingsDatabase.getInstance(getCtx());
	}

	@Override
	protected void preWork() {
		
		location = settings.getLatLng();
	}

	@Override
	protected TaskDataContainer work() {
		List<Alarm> alarms = alarmDatabase.getAll();
		TaskDataContainer container;
		
		if(alarms.isEmpty()) {
			// Without alarms no circle is left to draw.
			options = new ArrayList<CircleOptions>();
			container = new TaskDataContainer();
			
		} else {
			// The list is rebuilt on every pass. postWork draws whatever this field holds.
			options = new ArrayList<CircleOptions>();
			
			int counter = 0;
			
			for(Alarm alarm : alarms) {
				
				if(alarm.isShowRadius() && alarm.isActiv()) {
					
					CircleOptions op = new CircleOptions();
					op.center(location);
					op.strokeWidth(4);
					op.strokeColor(colors[counter % colors.length]);
					// Scaled by 1000 into the metres CircleOptions expects, e.g. a radius of 3
					// becomes 3000 m.
					op.radius(alarm.getRadius() * 1000);
					
					options.add(op);
					
					counter++;
				} 
			}
			
			container = new TaskDataContainer();
		}
		
		return container;
	}

	@Override
	protected void postWork(TaskDataContainer container) {
		
		// Darkness percent mapped to a 0 to 255 alpha: 40 gives round(102.0) = 102, and 50 gives
		// round(127.5) = 128.
		int alpha = Math.round((255 * settings.getMapSetupDarkness()) / 100f);
		
		// Both halves are added once and afterwards only recoloured. Together they span longitudes
		// 0 to just under 180 and just over -180 to 0, between latitudes -85 and 85, and zIndex -1
		// keeps them under the rings.
		if(polygon1 == null) {
			PolygonOptions options = new PolygonOptions();
			options.fillColor(Color.argb(alpha, 0, 0, 0));
			options.strokeColor(Color.argb(0, 0, 0, 0));
			options.add(new LatLng(-85d, 179.99999));
			options.add(new LatLng(85d, 179.99999));
			options.add(new LatLng(85d, 0));
			options.add(new LatLng(-85d, 0));
			options.zIndex(-1f);

			polygon1 = getMap().addPolygon(options);	
		} else {
			polygon1.setFillColor(Color.argb(alpha, 0, 0, 0));
		}
		
		if(polygon2 == null) {
			PolygonOptions options = new PolygonOptions();
			options.fillColor(Color.argb(alpha, 0, 0, 0));
			options.strokeColor(Color.argb(0, 0, 0, 0));
			options.add(new LatLng(85d, 0));
			options.add(new LatLng(-85d, 0));
			options.add(new LatLng(-85d, -179.99999));
			options.add(new LatLng(85d, -179.99999));
			options.zIndex(-1f);

			polygon2 = getMap().addPolygon(options);	
		} else {
			polygon2.setFillColor(Color.argb(alpha, 0, 0, 0));
		}
		
		// Old rings are taken off the map first so repeated runs do not stack them.
		for(Circle c : circles) {
			c.remove();
		}
		circles.clear();
		
		for(CircleOptions o : options) {
			circles.add(getMap().addCircle(o));
		}
		
	}

	@Override
	protected void destroy() {
		circles.clear();
		options.clear();
		polygon1 = null;
		polygon2 = null;
	}

}
