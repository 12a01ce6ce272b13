/*
 * Shows lightning strikes from the weather database as markers inside the visible map area, with
 * an icon picked by strike age and count. preWork reads the projection and visible region. work
 * queries strikes and sorts them against weatherbasesOnScreen into maps of markers to add, keep
 * and remove, packed into the container in that order. postWork applies removal, icon refresh and
 * addition, and records each new marker in weatherbasesOnScreen, the state shared across runs.
 */
package com.valdatix.atl.mobile.maphandler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.valdatix.atl.mobile.R;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.WeatherDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapHandlerFlash extends MapHandler {

	private SettingsDatabase settings;
	private WeatherDatabase flashDatabase;
	private Map<Weatherbase, Marker> weatherbasesOnScreen = new ConcurrentHashMap<Weatherbase, Marker>();
	private VisibleRegion region;
	private Bitmap recentHeavyIcon;
	private Bitmap recentMediumIcon;
	private Bitmap recentLightIcon;
	private Bitmap within20MinIcon;
	private Bitmap within30MinIcon;
	private Bitmap within45MinIcon;
	private Bitmap within60MinIcon;
	private Bitmap olderFlashIcon;
	private Projection projection;

	public MapHandlerFlash(Context ctx, GoogleMap map) {
		super(ctx, map);
	}

	@Override
	protected void init() {

		settings = SettingsDatabase.getInstance(getCtx());
		flashDatabase = new WeatherDatabase(getCtx());

		Paint p = new Paint();
		p.setColor(C_1);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setAntiAlias(true);

		// The colour is set again before each setAlpha because setColor also replaces the alpha.
		// The three recent icons are opaque at 23, 19 and 15 px, and the older ones are all 15 px
		// with alpha falling from 200 to 60.
		p.setColor(C_1);
		p.setAlpha(255);
		p.setStrokeWidth(0);

		recentHeavyIcon = Bitmap.createBitmap(23, 23, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(recentHeavyIcon);
		createBitmap(canvas, p, 23);

		recentMediumIcon = Bitmap.createBitmap(19, 19, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(recentMediumIcon);
		createBitmap(canvas, p, 19);

		recentLightIcon = Bitmap.createBitmap(15, 15, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(recentLightIcon);
		createBitmap(canvas, p, 15);

		p.setColor(C_2);
		p.setAlpha(200);

		within20MinIcon = Bitmap.createBitmap(15, 15, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(within20MinIcon);
		createBitmap(canvas, p, 15);

		p.setColor(C_3);
		p.setAlpha(150);

		within30MinIcon = Bitmap.createBitmap(15, 15, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(within30MinIcon);
		createBitmap(canvas, p, 15);

		p.setColor(C_4);
		p.setAlpha(100);

		within45MinIcon = Bitmap.createBitmap(15, 15, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(within45MinIcon);
		createBitmap(canvas, p, 15);

		p.setColor(C_5);
		p.setAlpha(80);

		within60MinIcon = Bitmap.createBitmap(15, 15, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(within60MinIcon);
		createBitmap(canvas, p, 15);

		p.setColor(C_6);
		p.setAlpha(60);

		olderFlashIcon = Bitmap.createBitmap(15, 15, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(olderFlashIcon);
		createBitmap(canvas, p, 15);
	}

	private void createBitmap(Canvas canvas, Paint p, int size) {

		// Integer division: size 23 gives centre (11, 11) and radius 11.
		canvas.drawCircle(size / 2, size / 2, size / 2, p);
	}

	@Override
	protected void preWork() {

		// Read here because preWork runs on the UI thread in onPreExecute, while work may run in
		// the background and only uses the saved region.
		projection = getMap().getProjection();
		region = projection.getVisibleRegion();
	}

	@Override
	protected TaskDataContainer work() {
		Map<Weatherbase, MarkerOptions> optionsAdd = new HashMap<Weatherbase, MarkerOptions>();
		Map<Weatherbase, Marker> optionsUpdate = new HashMap<Weatherbase, Marker>();
		Map<Weatherbase, Marker> optionsRemove = new HashMap<Weatherbase, Marker>();
		TaskDataContainer container;

		// Remove flash
		if(!settings.getLayerFlash()) {

			// With the flash layer off, every tracked marker goes to the remove map and nothing is
			// added or updated.
			for(Weatherbase w : weatherbasesOnScreen.keySet()) {
				optionsRemove.put(w, weatherbasesOnScreen.get(w));
			}

			container = new TaskDataContainer(optionsAdd, optionsUpdate, optionsRemove);

		} else {

			// Update / Add new flash
			long lNowTime = System.currentTimeMillis();

			// Age limit in minutes, matched against strike ages computed in minutes below; the
			// query rectangle runs from the farLeft to the nearRight corner.
			int lAge = settings.getAge();
			List<Weatherbase> l = flashDatabase.getFlashesInRec(lAge,
					region.farLeft.latitude, region.farLeft.longitude,
					region.nearRight.latitude, region.nearRight.longitude);

			// More than 1000 strikes narrows the window 10 minutes at a time and queries again,
			// never below 10: an age of 35 goes to 25, 15, then 10, where it stops even if the
			// result is still over 1000.
			while(l.size() > 1000 && lAge > 10) {

				lAge -= 10;

				// An age of 15 would drop to 5, so it is raised back to 10.
				if(lAge < 10) {
					lAge = 10;
				}

				l = flashDatabase.getFlashesInRec(lAge, region.farLeft.latitude,
						region.farLeft.longitude, region.nearRight.latitude,
						region.nearRight.longitude);
			}

			for(Weatherbase w : l) {
				// Only strikes not yet tracked become new markers; membership uses the equals and
				// hashCode of Weatherbase.
				if(!weatherbasesOnScreen.keySet().contains(w)) {
					MarkerOptions options = new MarkerOptions();
					options.position(w.getLatLng());
					options.anchor(0.5f, 0.5f);
					options.title(getCtx().getResources().getString(
							R.string.weather_flash)
							+ " (" + w.getCount() + ")");
					options.snippet("" + w.getId());
					// Whole minutes, truncated: 10 minutes 59 seconds counts as 10 and still gets
					// a recent icon.
					long lDiff = (lNowTime - w.getTime()) / 1000 / 60;

					// Within 10 minutes the count sets the size: over 20 is heavy, 11 to 20 is
					// medium, and anything else is light. Older strikes get an icon per age band
					// up to 20, 30, 45 and 60 minutes, then the oldest one.
					if(lDiff <= 10) {

						if(w.getCount() > 20) {
							options.icon(BitmapDescriptorFactory
									.fromBitmap(recentHeavyIcon));

						} else if(w.getCount() > 10) {
							options.icon(BitmapDescriptorFactory
									.fromBitmap(recentMediumIcon));

						} else {
							options.icon(BitmapDescriptorFactory
									.fromBitmap(recentLightIcon));
						}
					} else {
						if(lDiff <= 20) {
							options.icon(BitmapDescriptorFactory
									.fromBitmap(within20MinIcon));
						} else if(lDiff <= 30) {
							options.icon(BitmapDescriptorFactory
									.fromBitmap(within30MinIcon));
						} else if(lDiff <= 45) {
							options.icon(BitmapDescriptorFactory
									.fromBitmap(within45MinIcon));
						} else if(lDiff <= 60) {
							options.icon(BitmapDescriptorFactory
									.fromBitmap(within60MinIcon));
						} else {
							options.icon(BitmapDescriptorFactory
									.fromBitmap(olderFlashIcon));
						}
					}

					optionsAdd.put(w, options);
				}
			}

			// Tracked markers stay only while inside the bounds from nearLeft to farRight and no
			// older than lAge, which the loop above may have shortened; the rest are removed.
			LatLngBounds bound = new LatLngBounds(region.nearLeft,
					region.farRight);

			for(Weatherbase w : weatherbasesOnScreen.keySet()) {
				if(bound.contains(w.getLatLng())
						&& (lNowTime - w.getTime()) / (1000 * 60) <= lAge) {
					optionsUpdate.put(w, weatherbasesOnScreen.get(w));
				} else {
					optionsRemove.put(w, weatherbasesOnScreen.get(w));
				}
			}

			container = new TaskDataContainer(optionsAdd, optionsUpdate,
					optionsRemove);
		}

		return container;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void postWork(TaskDataContainer data) {

		// Indexes follow the order work packed the maps: add, update, remove.
		Map<Weatherbase, MarkerOptions> lOptionsAdd = (Map<Weatherbase, MarkerOptions>) data.data[0];
		Map<Weatherbase, Marker> lOptionsUpdate = (Map<Weatherbase, Marker>) data.data[1];
		Map<Weatherbase, Marker> lOptionsRemove = (Map<Weatherbase, Marker>) data.data[2];

		// remove old markers
		for(Weatherbase w : lOptionsRemove.keySet()) {

			Marker c = lOptionsRemove.get(w);
			if(c != null) {
				c.remove();
			}
			weatherbasesOnScreen.remove(w);
		}

		// update icon
		for(Weatherbase w : lOptionsUpdate.keySet()) {

			Marker m = lOptionsUpdate.get(w);

			// Kept markers get their icon picked again from the current time, since strikes move
			// into older bands between runs: one added at 8 minutes shows the within-20 icon once
			// it reaches 12.
			long lDiff = (System.currentTimeMillis() - w.getTime()) / 1000 / 60;

			if(lDiff <= 10) {

				if(w.getCount() > 20) {
					m.setIcon(BitmapDescriptorFactory
							.fromBitmap(recentHeavyIcon));
				} else {
					if(w.getCount() > 10) {
						m.setIcon(BitmapDescriptorFactory
								.fromBitmap(recentMediumIcon));
					} else {
						m.setIcon(BitmapDescriptorFactory
								.fromBitmap(recentLightIcon));
					}
				}
			} else {
				if(lDiff <= 20) {
					m.setIcon(BitmapDescriptorFactory
							.fromBitmap(within20MinIcon));
				} else if(lDiff <= 30) {
					m.setIcon(BitmapDescriptorFactory
							.fromBitmap(within30MinIcon));
				} else if(lDiff <= 45) {
					m.setIcon(BitmapDescriptorFactory
							.fromBitmap(within45MinIcon));
				} else if(lDiff <= 60) {
					m.setIcon(BitmapDescriptorFactory
							.fromBitmap(within60MinIcon));
				} else {
					m.setIcon(BitmapDescriptorFactory.fromBitmap(olderFlashIcon));
				}
			}
		}

		// add new markers
		for(Weatherbase w : lOptionsAdd.keySet()) {

			MarkerOptions co = lOptionsAdd.get(w);

			if(co != null) {
				Marker p = getMap().addMarker(co);

				// Only markers the map actually returned are tracked.
				if(p != null) {
					weatherbasesOnScreen.put(w, p);
				}
			}
		}

	}

	@Override
	protected void destroy() {

		// Clears tracking only, so the next work call treats every strike in view as new.
		weatherbasesOnScreen.clear();
	}
}
