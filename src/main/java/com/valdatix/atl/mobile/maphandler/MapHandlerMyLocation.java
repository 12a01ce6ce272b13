/*
 * Keeps one location marker on the map at the position stored in settings, doing nothing in init,
 * preWork or work and all drawing in postWork.
 */
package com.valdatix.atl.mobile.maphandler;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valdatix.atl.mobile.R;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;

public class MapHandlerMyLocation extends MapHandler {

	private Marker myMarker;

	public MapHandlerMyLocation(Context ctx, GoogleMap map) {
		super(ctx, map);
	}

	@Override
	public void init() {
	}

	@Override
	protected void preWork() {
	}

	@Override
	public TaskDataContainer work() {
		return new TaskDataContainer();
	}

	@Override
	public void postWork(TaskDataContainer container) {
		
		// Any previous marker is removed first. A new one is added only while the view direction
		// setting is false, so turning that setting on leaves no marker.
		if(myMarker != null) {
			myMarker.remove();
		}

		if(!SettingsDatabase.getInstance(getCtx()).getViewDirection()) {
			myMarker = getMap().addMarker(
					new MarkerOptions().position(SettingsDatabase.getInstance(getCtx()).getLatLng()).anchor(0.5f, 0.5f).icon(
							BitmapDescriptorFactory.fromResource(R.drawable.mylocation)));
		}
	}

	@Override
	public void destroy() {
		myMarker = null;
	}

}
