/*
 * Dialog where the user picks how their location is found (GPS, network or manual) and starts
 * locating. Subclasses supply postLocating, which runs once locating finishes or fails. onCreate
 * binds the views and the shared SettingsDatabase, and onStart enables only the providers the
 * LocationManager reports as on and restores the saved choice. The three check methods uncheck the
 * other two boxes and store the choice at once. startLocating then either keeps the manual
 * location or asks the chosen provider for one fix, storing it and recalculating stored weather
 * distances.
 */
package com.valdatix.atl.mobile.comp;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.valdatix.atl.mobile.R;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.WeatherDatabase;
import com.valdatix.atl.mobile.util.Constants;

/**
 * Dialog to choose the locating provider and start locating
 * 
 */
public abstract class LocatingDialog extends Dialog implements Constants {

	/**
	 * constructor
	 * 
	 * @param context
	 */
	public LocatingDialog(Context context) {
		super(context);
	}

	/**
	 * Fetched in onCreate, which Dialog runs before onStart, so onStart can query provider state.
	 */
	private LocationManager locationManager;
	private TextView notAvailable;
	private CheckBox wlan;
	private CheckBox man;
	private CheckBox gps;
	private Button button;
	private SettingsDatabase settings;

	/**
	 * on create dialog
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.locating_dialog);

		locationManager = (LocationManager) getContext().getSystemService(
				Context.LOCATION_SERVICE);

		this.setTitle(R.string.menu_relocate);
		notAvailable = (TextView) findViewById(R.id.location_na_info);
		wlan = (CheckBox) findViewById(R.id.locating_cb_wlan);
		man = (CheckBox) findViewById(R.id.locating_cb_man);
		gps = (CheckBox) findViewById(R.id.locating_cb_gps);
		button = (Button) findViewById(R.id.location_button);
		settings = SettingsDatabase.getInstance(this.getContext());
		
		wlan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkWLAN();
			}
		});
		man.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkMAN();
			}
		});
		gps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkGPS();
			}
		});
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLocating();
			}
		});
	}

	/**
	 * load the settings when starting the dialog
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Both automatic boxes start disabled and unchecked and are enabled below only for
		// providers that are on. A saved provider that has since been switched off therefore shows
		// no checked box. The manual box is never disabled.
		gps.setEnabled(false);
		gps.setChecked(false);
		wlan.setEnabled(false);
		wlan.setChecked(false);

		boolean oneIsReady = false;

		// check if gps is available and enabled
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			oneIsReady = true;
			gps.setEnabled(true);
			if (LocationManager.GPS_PROVIDER.equals(settings
					.getLocatingProvider())) {
				gps.setChecked(true);
			}
		}
		// check if network is available and enabled
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			oneIsReady = true;
			wlan.setEnabled(true);
			if (LocationManager.NETWORK_PROVIDER.equals(settings
					.getLocatingProvider())) {
				wlan.setChecked(true);
			}
		}

		if (LOCATION_PROVIDER_MANUAL.equals(settings.getLocatingProvider())) {
			man.setChecked(true);
		}

		// The hint is shown only when neither GPS nor network is enabled; INVISIBLE keeps its
		// layout space.
		if (oneIsReady) {
			this.notAvailable.setVisibility(View.INVISIBLE);
		} else {
			this.notAvailable.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Click wlan enable auto
	 */
	public void checkWLAN() {
		// The provider is saved on every click of this box, whatever its new checked state, and
		// before any locating starts.
		gps.setChecked(false);
		man.setChecked(false);
		settings.setLocatingProvider(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Click MAN disable auto
	 */
	public void checkMAN() {
		gps.setChecked(false);
		wlan.setChecked(false);
		// The value must match the checks in onStart and startLocating.
		settings.setLocatingProvider(LOCATION_PROVIDER_MANUAL);
	}

	/**
	 * Click gps enable auto
	 */
	public void checkGPS() {
		wlan.setChecked(false);
		man.setChecked(false);
		settings.setLocatingProvider(LocationManager.GPS_PROVIDER);
	}

	/**
	 * start the location calculation
	 */
	public void startLocating() {
		// For the manual choice, the stored location is written back unchanged, automatic locating
		// is switched off, and postLocating runs before dismiss.
		String provider = settings.getLocatingProvider();
		if (LOCATION_PROVIDER_MANUAL.equals(provider)) {
			settings.setLocation(settings.getLocation());
			settings.setLocationAuto(false);
			this.postLocating();
			this.dismiss();
		} else {
			Toast.makeText(getContext(), R.string.locating_dialog_detect,
					Toast.LENGTH_LONG).show();
			// Requests a single fix. The null looper delivers callbacks on the calling thread's
			// looper, here the UI thread. The dialog is dismissed right away, so the listener and
			// postLocating run after it has closed and use its context for the toasts.
			locationManager.requestSingleUpdate(provider, new LocationListener() {

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
					// Nothing
				}

				@Override
				public void onProviderEnabled(String provider) {
					// Nothing
				}

				@Override
				public void onProviderDisabled(String provider) {
					// If the provider is switched off before a fix arrives, nothing is stored but
					// postLocating still runs.
					Toast.makeText(getContext(),
							R.string.locating_dialog_detect_error,
							Toast.LENGTH_LONG).show();
					postLocating();
				}

				@Override
				public void onLocationChanged(Location location) {
					Toast.makeText(getContext(),
							R.string.locating_dialog_detect_done,
							Toast.LENGTH_LONG).show();

					// The fix is stored first, then the distances of stored weather records are
					// recomputed from it, and only then postLocating runs.
					settings.setLocation(location);
					recalcDistance(location);
					postLocating();
				}
			}, null);
			this.dismiss();
		}
	}

	/**
	 * recalc distances of strokes
	 * 
	 * @param location
	 */
	private void recalcDistance(Location location) {
		// Opens a new WeatherDatabase on each call and passes the fix as a LatLng together with
		// the age setting.
		WeatherDatabase database = new WeatherDatabase(getContext());

		database.recalcDistance(new LatLng(location.getLatitude(), location
				.getLongitude()), this.settings.getAge());
	}

	/**
	 * post locating dialog
	 */
	public abstract void postLocating();
}
