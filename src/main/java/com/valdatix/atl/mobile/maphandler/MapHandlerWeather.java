/*
 * Keeps weather markers on a Google map in step with the weather bases stored in the database for
 * the visible area, and builds the info dialog shown for one base. Each refresh runs preWork to
 * capture the projection and visible region, then work to sort bases into maps of markers to add,
 * update or remove, then postWork to apply those maps to the map. init must run first to create
 * the settings, database and drawing helpers. The weatherbasesOnScreen map links each tracked base
 * to its marker and is shared by work, postWork and the dialog's spam button.
 */
package com.valdatix.atl.mobile.maphandler;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.util.LocationUtil;
import com.valdatix.atl.mobile.util.WeatherHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapHandlerWeather extends MapHandler implements Constants {

	private SettingsDatabase settings;

	private WeatherHelper weatherIconHelper;

	private LocationUtil locationUtil;

	private Projection projection;

	/**
	 * Set by preWork so that work can read the visible area; it stays null until preWork has run.
	 */
	private VisibleRegion region;

	private WeatherDatabase weatherDatabase;

	/**
	 * Maps each tracked base to its map marker. Entries are added only in postWork after addMarker
	 * succeeds, and they leave on removal or through the spam button. Lookups rely on Weatherbase
	 * equality. The concurrent map can be iterated while entries change without a
	 * ConcurrentModificationException.
	 */
	private Map<Weatherbase, Marker> weatherbasesOnScreen = new ConcurrentHashMap<Weatherbase, Marker>();

	public MapHandlerWeather(Context ctx, GoogleMap map) {
		super(ctx, map);
	}

	/**
	 * Returns the current time, which is passed as the reference time to every icon drawn here.
	 */
	public long getHistoryTime() {
		return System.currentTimeMillis();
	}

	@Override
	public void init() {
		settings = SettingsDatabase.getInstance(getCtx());
		weatherIconHelper = new WeatherHelper(getCtx());
		locationUtil = new LocationUtil(getCtx());
		weatherDatabase = new WeatherDatabase(getCtx());
	}

	@Override
	protected void preWork() {
		projection = getMap().getProjection();
		region = projection.getVisibleRegion();
	}

	@Override
	public TaskDataContainer work() {

		// These three maps go to postWork in the order add, update, remove, and postWork reads
		// them back as data[0], data[1] and data[2].
		Map<Weatherbase, MarkerOptions> optionsAdd = new HashMap<Weatherbase, MarkerOptions>();
		Map<Weatherbase, Marker> optionsUpdate = new HashMap<Weatherbase, Marker>();
		Map<Weatherbase, Marker> optionsRemove = new HashMap<Weatherbase, Marker>();

		TaskDataContainer container = null;
		// With the weather layer switched off, every tracked marker is queued for removal and
		// nothing is added or updated, so the layer clears on the next postWork.
		if (!settings.getLayerWeather()) {
			for (Weatherbase weather : weatherbasesOnScreen.keySet()) {
				optionsRemove.put(weather, weatherbasesOnScreen.get(weather));
			}

			container = new TaskDataContainer(optionsAdd, optionsUpdate,
					optionsRemove);
		} else {

			// Asks for bases within the configured age that lie inside the rectangle from the
			// far-left to the near-right corner of the visible region.
			List<Weatherbase> weathers = weatherDatabase.getWeatherInRec(
					settings.getAge(), region.farLeft.latitude,
					region.farLeft.longitude, region.nearRight.latitude,
					region.nearRight.longitude);

			// New markers are drawn fully opaque at 255; the fading value is worked out only when
			// postWork later updates them.
			int alpha = 0;
			for (Weatherbase weather : weathers) {
				// Only bases that are not yet tracked get marker options, so a base already on
				// screen is not added a second time.
				if (!weatherbasesOnScreen.keySet().contains(weather)) {
					alpha = 255;
					Bitmap bitmap = weatherIconHelper.createWeather(weather,
							alpha, getHistoryTime(), 65, false);

					MarkerOptions option = new MarkerOptions();
					option.position(weather.getLatLng());
					option.title(getCtx().getResources().getString(
							R.string.weather_info_dialog_title));
					option.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
					// The snippet carries the base id as text.
					option.snippet("" + weather.getId());
					// An anchor of 0.5, 0.5 centres the icon on the base position instead of
					// placing its bottom edge there.
					option.anchor(0.5f, 0.5f);
					optionsAdd.put(weather, option);
				}

			}
			// nearLeft and farRight act as the south-west and north-east corners. Tracked bases
			// outside these bounds, or no longer in the database within the age, are queued for
			// removal; the others for an update of their fading icon.
			LatLngBounds bound = new LatLngBounds(region.nearLeft,
					region.farRight);
			for (Weatherbase weather : weatherbasesOnScreen.keySet()) {
				if (!bound.contains(weather.getLatLng()) || !weathers.contains(weather)) {
					optionsRemove.put(weather,
							weatherbasesOnScreen.get(weather));
				} else {
					optionsUpdate.put(weather, weatherbasesOnScreen.get(weather));
				}
			}
			container = new TaskDataContainer(optionsAdd, optionsUpdate,
					optionsRemove);
		}
		return container;
	}

	@Override
	public void postWork(TaskDataContainer data) {
		// The casts assume the container was built by work in add, update, remove order.
		Map<Weatherbase, MarkerOptions> lOptionsAdd = (Map<Weatherbase, MarkerOptions>) data.data[0];
		Map<Weatherbase, Marker> lOptionsUpdate = (Map<Weatherbase, Marker>) data.data[1];
		Map<Weatherbase, Marker> lOptionsRemove = (Map<Weatherbase, Marker>) data.data[2];

		// Removals run first. A null marker is skipped, but the base is still dropped from
		// tracking.
		for (Weatherbase weather : lOptionsRemove.keySet()) {
			Marker marker = lOptionsRemove.get(weather);
			if (marker != null) {
				marker.remove();
			}
			weatherbasesOnScreen.remove(weather);
		}

		for (Weatherbase weather : lOptionsUpdate.keySet()) {

			double diff = Math.abs(System.currentTimeMillis() - weather.getTime());
			// Alpha falls linearly from 255 for a brand-new base to 55 at the configured age, with
			// the age in minutes turned into milliseconds. For an age of 30 minutes and a base 15
			// minutes old, 1 - 900000/1800000 = 0.5; times 200 gives 100, and plus 55 gives 155.
			int alpha = ((int) Math.round((1 - (diff / (settings.getAge() * 60 * 1000))) * 200)) + 55;
			
			Bitmap bitmap = weatherIconHelper.createWeather(weather, alpha,
					getHistoryTime(), 55, false);
			Marker marker = lOptionsUpdate.get(weather);
			// Each update swaps in a freshly drawn bitmap and sets the centre anchor again.
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
			marker.setAnchor(0.5f, 0.5f);
		}

		// Only markers that the map actually returned are tracked, so after a failed addMarker the
		// base stays untracked and work offers it for adding again on the next refresh.
		for (Weatherbase weather : lOptionsAdd.keySet()) {
			MarkerOptions markerOptions = lOptionsAdd.get(weather);
			if (markerOptions != null) {
				Marker m = getMap().addMarker(markerOptions);
				if (m != null) {
					weatherbasesOnScreen.put(weather, m);
				}
			}
		}
	}

	@Override
	public void destroy() {
		// Forgets the tracked bases without removing their markers from the map.
		weatherbasesOnScreen.clear();
	}

	@SuppressLint("UseValueOf")
	public Dialog createWeatherInfoDialog(final Weatherbase w) {
		Dialog dialog = null;
		// A null base yields a null dialog; otherwise a fully filled dialog is returned for the
		// caller to show.
		if (w == null) {
			return dialog;
		}

		Integer[] icons = weatherIconHelper.getWeatherCodes(w);
		// Codes are sorted ascending and then copied in reverse, so the list runs from highest to
		// lowest; for example, codes 3, 1, 2 become 3, 2, 1.
		Arrays.sort(icons);
		List<Integer> iconsList = new ArrayList<Integer>(icons.length);

		for (int i = (icons.length - 1); i >= 0; i--) {
			iconsList.add(icons[i]);
		}

		dialog = new Dialog(getCtx());
		dialog.setContentView(R.layout.weather_info_dialog);
		dialog.setTitle(R.string.weather_info_dialog_title);

		TextView tvDistance = (TextView) dialog
				.findViewById(R.id.weather_info_dialog_distance);
		TextView tvAge = (TextView) dialog
				.findViewById(R.id.weather_info_dialog_age);
		TextView infoText = (TextView) dialog
				.findViewById(R.id.weather_info_dialog_infotext);

		// temperature
		TextView tvTemp = (TextView) dialog
				.findViewById(R.id.weather_info_dialog_temp);

		LinearLayout llTemp = (LinearLayout) dialog
				.findViewById(R.id.weather_info_dialog_temp_container);

		// A temperature above 50 hides the whole temperature row instead of being shown.
		if (w.getTemperature() > 50) {
			llTemp.setVisibility(View.GONE);
		} else {
			tvTemp.setText(w.getTemperature() + " °C");
		}

		// spam
		final String weathersource = w.getSource();

		// This final copy lets both click listeners dismiss this dialog.
		final Dialog infoDialog = dialog;
		Button spamButton = (Button) dialog
				.findViewById(R.id.weather_info_dialog_spam_button);
		// Records the source as a bad user, deletes the base through a new database handle, then
		// removes its marker and tracking entry so the next work does not treat it as tracked, and
		// closes the dialog.
		spamButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (weathersource != null) {
					settings.addBadUser(weathersource);
				}
				weatherDatabase = new WeatherDatabase(getCtx());
				weatherDatabase.removeWeatherbase(w.getId());

				if (weatherbasesOnScreen.containsKey(w)) {
					Marker m = weatherbasesOnScreen.get(w);
					if (m != null) {
						m.remove();
					}
					weatherbasesOnScreen.remove(w);
				}

				infoDialog.dismiss();
			}
		});

		TextView tvSpamInfo = (TextView) dialog
				.findViewById(R.id.weather_info_dialog_spam_info);

		// The spam controls appear only for sources that begin with USR; null or empty sources
		// hide them.
		if (w.getSource() == null || w.getSource().isEmpty()
				|| !w.getSource().startsWith("USR")) {
			spamButton.setVisibility(View.GONE);
			tvSpamInfo.setVisibility(View.GONE);
		} else {
			spamButton.setVisibility(View.VISIBLE);
			tvSpamInfo.setVisibility(View.VISIBLE);
		}

		Button closeButton = (Button) dialog
				.findViewById(R.id.weather_info_dialog_button_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				infoDialog.dismiss();
			}
		});

		List<TextView> weatherViews = new ArrayList<TextView>();
		weatherViews.add((TextView) dialog
				.findViewById(R.id.weather_info_dialog_item_1));
		weatherViews.add((TextView) dialog
				.findViewById(R.id.weather_info_dialog_item_2));
		weatherViews.add((TextView) dialog
				.findViewById(R.id.weather_info_dialog_item_3));
		weatherViews.add((TextView) dialog
				.findViewById(R.id.weather_info_dialog_item_4));
		weatherViews.add((TextView) dialog
				.findViewById(R.id.weather_info_dialog_item_5));
		weatherViews.add((TextView) dialog
				.findViewById(R.id.weather_info_dialog_item_6));

		// The six fixed slots take the first six codes of the descending list. Any slot without a
		// code is hidden, and codes beyond the sixth are not shown.
		for (int i = 0; i < weatherViews.size(); i++) {
			TextView wtv = weatherViews.get(i);
			if (iconsList.size() > i) {
				int icon = iconsList.get(i);
				wtv.setText(weatherIconHelper.getText(icon));
				wtv.setCompoundDrawablesWithIntrinsicBounds(weatherIconHelper
						.getImageSmallId(icon, System.currentTimeMillis()), 0,
						0, 0);
			} else {
				wtv.setVisibility(View.GONE);
			}
		}

		if (w.getInfotext() != null && !"".equals(w.getInfotext())) {
			infoText.setText(w.getInfotext());
		} else {
			infoText.setVisibility(View.GONE);
		}

		// Gives the age in whole minutes by integer division; for example, 150000 ms gives 2.
		int diff = ((int) (System.currentTimeMillis() - w.getTime()) / 60000);
		tvAge.setText(diff + " " + "min");

		// A temporary base holds the stored device location, with longitude as X and latitude as
		// Y, so that distanceInKMeter can measure between two bases; the result is rounded to
		// whole kilometres.
		Weatherbase myLoc = new Weatherbase();
		myLoc.setX(new Float(settings.getLocation().getLongitude()));
		myLoc.setY(new Float(settings.getLocation().getLatitude()));

		double distance = locationUtil.distanceInKMeter(myLoc, w);
		tvDistance.setText(Math.round(distance) + " " + "km");

		return dialog;
	}
}
