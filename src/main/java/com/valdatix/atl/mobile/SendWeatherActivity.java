/*
 * Lets the user report the current local weather with checkboxes for sky, precipitation, air and
 * danger, plus an optional temperature slider, and sends the report to the server through
 * WeatherService. The checkbox click handlers keep the choices consistent: one sky state,
 * incompatible precipitation types cleared, and clear sky disabling precipitation. sendWeather
 * then folds the choices into one bit-flag value. A wait dialog covers the send, and the loader's
 * callback stamps matching alarms, stores the returned weather and closes the screen. The info
 * text is kept in a static field, so it reappears if the screen opens again before a successful
 * send.
 */
package com.valdatix.atl.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.valdatix.atl.mobile.data.AsyncWeatherLoaderJSON;
import com.valdatix.atl.mobile.data.WeatherService;
import com.valdatix.atl.mobile.data.db.AlarmDatabase;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.WeatherDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Alarm;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.util.WeatherHelper;

import java.util.List;

public class SendWeatherActivity extends Activity implements Constants {

	/**
	 * Id used with showDialog and dismissDialog for the wait dialog built in onCreateDialog.
	 */
	private static final int DIALOG_WAIT = 1;
	/**
	 * Static, so the typed text outlives this activity instance. It is set at each send attempt
	 * and cleared only after a successful send.
	 */
	private static String lastText = null;

	private CheckBox cbDanger, cbClear, cbCloudy, cbCloudyFull, cbHail, cbSnow, cbRain, cbThunderstorm, cbIce, cbFog, cbStormy;
	private ImageView ivClear, ivCloudy, ivCloudyFull, ivHail, ivSnow, ivRain, ivThunderstorm, ivIce, ivFog, ivStormy;
	private EditText infoText;
	private TextView tvTemp;
	private SeekBar tempBar;
	/**
	 * False until the slider is touched or changed; decides whether a temperature or
	 * WEATHER_NO_TEMP is sent.
	 */
	private boolean tempIsSet = false;

	private SettingsDatabase settings;
	private ProgressDialog progressDialog;
	private WeatherHelper weatherIconHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_weather);
		setTitle(R.string.view_sendweather_button);

		settings = SettingsDatabase.getInstance(this);
		weatherIconHelper = new WeatherHelper(this);

		cbDanger = (CheckBox) findViewById(R.id.w_danger_check);
		cbClear = (CheckBox) findViewById(R.id.w_clear_check);
		cbCloudy = (CheckBox) findViewById(R.id.w_cloudy_check);
		cbCloudyFull = (CheckBox) findViewById(R.id.w_cloudyfull_check);
		cbHail = (CheckBox) findViewById(R.id.w_hail_check);
		cbSnow = (CheckBox) findViewById(R.id.w_snow_check);
		cbRain = (CheckBox) findViewById(R.id.w_rain_check);
		cbThunderstorm = (CheckBox) findViewById(R.id.w_thunderstorm_check);
		cbIce = (CheckBox) findViewById(R.id.w_ice_check);
		cbFog = (CheckBox) findViewById(R.id.w_fog_check);
		cbStormy = (CheckBox) findViewById(R.id.w_stormy_check);

		ivClear = (ImageView) findViewById(R.id.w_clear_img);
		ivCloudy = (ImageView) findViewById(R.id.w_cloudy_img);
		ivCloudyFull = (ImageView) findViewById(R.id.w_cloudyfull_img);
		ivHail = (ImageView) findViewById(R.id.w_hail_img);
		ivSnow = (ImageView) findViewById(R.id.w_snow_img);
		ivRain = (ImageView) findViewById(R.id.w_rain_img);
		ivThunderstorm = (ImageView) findViewById(R.id.w_thunderstorm_img);
		ivIce = (ImageView) findViewById(R.id.w_ice_img);
		ivFog = (ImageView) findViewById(R.id.w_fog_img);
		ivStormy = (ImageView) findViewById(R.id.w_stormy_img);

		infoText = (EditText) findViewById(R.id.w_infotext);

		if (lastText != null) {
			infoText.setText(lastText);
		}

		tvTemp = (TextView) findViewById(R.id.w_temperature_text);
		tvTemp.setText("");

		tempBar = (SeekBar) findViewById(R.id.w_temperature);
		// Progress 0 to 55 maps to -15 to 40 °C through the -15 offset, so the start value 27
		// means 12 °C. The listener is attached afterwards, so this preset does not mark the
		// temperature as set.
		tempBar.setProgress(27);
		tempBar.setMax(55);
		tempBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				tvTemp.setText((seekBar.getProgress() - 15) + " \u00b0C");
				tempIsSet = true;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				tvTemp.setText((seekBar.getProgress() - 15) + " \u00b0C");
				tempIsSet = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Any progress change marks the temperature as chosen; for example, progress 0
				// shows -15 °C.
				tvTemp.setText((seekBar.getProgress() - 15) + " \u00b0C");
				tempIsSet = true;
			}
		});

		// preselect the weather type passed by the caller
		int weatherType = getIntent().getIntExtra("WEATHER_TYPE", -1);
		// Compared by equality, so only a single type value checks a box, and a missing extra
		// gives -1.
		if (weatherType == WEATHER_TYPE_HAIL) {
			cbHail.setChecked(true);
		} else if (weatherType == WEATHER_TYPE_RAIN) {
			cbRain.setChecked(true);
		} else if (weatherType == WEATHER_TYPE_SNOW) {
			cbSnow.setChecked(true);
		} else if (weatherType == WEATHER_TYPE_THUNDERSTORM) {
			cbThunderstorm.setChecked(true);
		} else if (weatherType == WEATHER_TYPE_CLEAR) {
			cbClear.setChecked(true);
		} else if (weatherType == WEATHER_TYPE_CLOUDY) {
			cbCloudy.setChecked(true);
		} else if (weatherType == WEATHER_TYPE_CLOUDY_FULL) {
			cbCloudyFull.setChecked(true);
		} else if (weatherType == WEATHER_TYPE_STORMY) {
			cbStormy.setChecked(true);
		} else if (weatherType == WEATHER_TYPE_ICE) {
			cbIce.setChecked(true);
		} else if (weatherType == WEATHER_TYPE_FOG) {
			cbFog.setChecked(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Icons are refreshed on every start, with the current time passed to the helper.
		load();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (DIALOG_WAIT == id) {
			progressDialog = new ProgressDialog(this);

			// Cancelable: if the user dismisses it, the result callback finds it not showing and
			// leaves the screen open.
			progressDialog.setCancelable(true);
			progressDialog.setTitle(R.string.wait);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			dialog = progressDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_send_weather, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Only the send item is handled here; other items go to the superclass.
		switch (item.getItemId()) {
		case R.id.menu_send_weather:
			sendWeather();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * The clicked sky box keeps its own state and the other two are cleared, so at most one sky
	 * state is checked. For example, tapping Cloudy while Clear is on leaves only Cloudy on.
	 */
	public void setSky(View view) {
		cbClear.setChecked(view.getId() == cbClear.getId() && cbClear.isChecked());
		cbCloudy.setChecked(view.getId() == cbCloudy.getId() && cbCloudy.isChecked());
		cbCloudyFull.setChecked(view.getId() == cbCloudyFull.getId() && cbCloudyFull.isChecked());
		validate();
	}

	/**
	 * The tapped box keeps its state, and when it ends up checked, the boxes that cannot go with
	 * it are cleared. Rain clears hail and thunderstorm; ice clears thunderstorm and hail; hail
	 * clears rain, snow and thunderstorm; snow clears thunderstorm and hail; thunderstorm clears
	 * rain, snow, ice and hail. Unchecking a box changes nothing else.
	 */
	public void setCondensation(View view) {
		// rain
		if (view.getId() == cbRain.getId()) {
			cbRain.setChecked(view.getId() == cbRain.getId() && cbRain.isChecked());
			if (cbRain.isChecked()) {
				cbHail.setChecked(view.getId() == cbHail.getId() && cbHail.isChecked());
				cbThunderstorm.setChecked(view.getId() == cbThunderstorm.getId() && cbThunderstorm.isChecked());
			}
		}
		// ice
		if (view.getId() == cbIce.getId()) {
			cbIce.setChecked(view.getId() == cbIce.getId() && cbIce.isChecked());
			if (cbIce.isChecked()) {
				cbThunderstorm.setChecked(view.getId() == cbThunderstorm.getId() && cbThunderstorm.isChecked());
				cbHail.setChecked(view.getId() == cbHail.getId() && cbHail.isChecked());
			}
		}
		// hail
		if (view.getId() == cbHail.getId()) {
			cbHail.setChecked(view.getId() == cbHail.getId() && cbHail.isChecked());
			if (cbHail.isChecked()) {
				cbRain.setChecked(view.getId() == cbRain.getId() && cbRain.isChecked());
				cbSnow.setChecked(view.getId() == cbSnow.getId() && cbSnow.isChecked());
				cbThunderstorm.setChecked(view.getId() == cbThunderstorm.getId() && cbThunderstorm.isChecked());
			}
		}
		// snow
		if (view.getId() == cbSnow.getId()) {
			cbSnow.setChecked(view.getId() == cbSnow.getId() && cbSnow.isChecked());
			if (cbSnow.isChecked()) {
				cbThunderstorm.setChecked(view.getId() == cbThunderstorm.getId() && cbThunderstorm.isChecked());
				cbHail.setChecked(view.getId() == cbHail.getId() && cbHail.isChecked());
			}
		}
		// thunderstorm
		if (view.getId() == cbThunderstorm.getId()) {
			cbThunderstorm.setChecked(view.getId() == cbThunderstorm.getId() && cbThunderstorm.isChecked());
			if (cbThunderstorm.isChecked()) {
				cbRain.setChecked(view.getId() == cbRain.getId() && cbRain.isChecked());
				cbSnow.setChecked(view.getId() == cbSnow.getId() && cbSnow.isChecked());
				cbIce.setChecked(view.getId() == cbIce.getId() && cbIce.isChecked());
				cbHail.setChecked(view.getId() == cbHail.getId() && cbHail.isChecked());
			}
		}
		validate();
	}

	/**
	 * Fog and stormy have no exclusions; only the clear-sky rule is applied again.
	 */
	public void setAir(View view) {
		validate();
	}

	/**
	 * A checked clear sky clears and disables rain, snow, hail and thunderstorm, and unchecking
	 * clear enables them again. Ice is not affected.
	 */
	private void validate() {
		if (cbClear.isChecked()) {
			cbRain.setChecked(false);
			cbSnow.setChecked(false);
			cbHail.setChecked(false);
			cbThunderstorm.setChecked(false);
		}

		cbRain.setEnabled(!cbClear.isChecked());
		cbSnow.setEnabled(!cbClear.isChecked());
		cbHail.setEnabled(!cbClear.isChecked());
		cbThunderstorm.setEnabled(!cbClear.isChecked());
	}

	// //////////////////////////////////////////////////////////////////////////////////////////
	//
	// server webservice stuff
	//
	// //////////////////////////////////////////////////////////////////////////////////////////

	private void sendWeather() {

		// Saved before any check, so the text survives even if the send is refused or fails.
		lastText = infoText.getText().toString();

		// A danger report needs at least three characters of info text.
		if (cbDanger.isChecked() && infoText.getText().length() < 3) {

			Toast.makeText(this, R.string.view_sendweather_err_infotext, Toast.LENGTH_LONG).show();

		} else {
			showDialog(DIALOG_WAIT);

			// weather types are combined as bit flags
			int danger = 0;
			if (cbDanger.isChecked())
				danger = WEATHER_TYPE_DANGER;

			int sky = 0;
			// The sky checks are chained with else-if, so they give one value at most.
			if (cbClear.isChecked())
				sky = WEATHER_TYPE_CLEAR;
			else if (cbCloudy.isChecked())
				sky = WEATHER_TYPE_CLOUDY;
			else if (cbCloudyFull.isChecked())
				sky = WEATHER_TYPE_CLOUDY_FULL;

			int condensation = 0;
			// Precipitation types are OR-ed together; for example, rain and hail give RAIN|HAIL.
			if (cbHail.isChecked())
				condensation |= WEATHER_TYPE_HAIL;
			if (cbSnow.isChecked())
				condensation |= WEATHER_TYPE_SNOW;
			if (cbRain.isChecked())
				condensation |= WEATHER_TYPE_RAIN;
			if (cbThunderstorm.isChecked())
				condensation |= WEATHER_TYPE_THUNDERSTORM;
			if (cbIce.isChecked())
				condensation |= WEATHER_TYPE_ICE;

			int air1 = 0;
			if (cbFog.isChecked())
				air1 = WEATHER_TYPE_FOG;

			int air2 = 0;
			if (cbStormy.isChecked())
				air2 = WEATHER_TYPE_STORMY;

			// Danger is left out of this sum, so a danger report also needs some other type or a
			// temperature.
			if ((sky + condensation + air1 + air2 <= 0) && !tempIsSet) {
				dismissDialog(DIALOG_WAIT);
				Toast.makeText(this, R.string.view_sendweather_err_nothingselected, Toast.LENGTH_LONG).show();
			} else {

				// Without a stored location, nothing is sent and the screen is left.
				Location location = settings.getLocation();
				if (location != null) {

					// Declared final so the callback below can test alarms against it.
					final int type = danger | sky | condensation | air1 | air2;

					AsyncWeatherLoaderJSON loader = new AsyncWeatherLoaderJSON(this) {

						@Override
						public void handleResult(List<Weatherbase> wss, Exception e) {
							if (e == null) {

								AlarmDatabase database = new AlarmDatabase(SendWeatherActivity.this);
								List<Alarm> alarms = database.getAll();
								for (Alarm a : alarms) {
									// An alarm matches when it shares at least one flag with the
									// report; for example, a report of RAIN|HAIL stamps an alarm
									// set for HAIL alone.
									if ((type & a.getWeatherType()) != 0) {
										a.setLastAlert(System.currentTimeMillis());
										database.update(a);
									}
								}

								WeatherDatabase wdb = new WeatherDatabase(SendWeatherActivity.this);
								wdb.addWeather(wss);

								Toast.makeText(SendWeatherActivity.this, R.string.view_sendweather_done, Toast.LENGTH_SHORT).show();

								// The alarms and the weather are saved even if the dialog was
								// cancelled. Only clearing lastText and closing the screen depend
								// on the dialog still showing.
								if (progressDialog != null && progressDialog.isShowing()) {
									dismissDialog(DIALOG_WAIT);
									lastText = null;
									finish();
								}
							} else {
								// On failure lastText is kept, so the text is there on the next
								// visit.
								if (progressDialog != null && progressDialog.isShowing()) {
									dismissDialog(DIALOG_WAIT);
									e.printStackTrace();
									Toast.makeText(SendWeatherActivity.this, R.string.view_sendweather_err, Toast.LENGTH_LONG).show();

									finish();
								}
							}

						}

						@Override
						protected void onPostExecute(List<Weatherbase> ws) {
							// After the superclass step, the weather service is asked to send to
							// the watch, whatever the outcome.
							super.onPostExecute(ws);

							WeatherService service = WeatherService.getInstance(SendWeatherActivity.this);
							service.sendToWatch();
						}

						@Override
						public void handleProgress(int progress) {
						}
					};

					WeatherService service = WeatherService.getInstance(this);
					// The temperature is the slider value minus 15, or WEATHER_NO_TEMP if the
					// slider was never touched.
					service.sendWeather(loader, location, type, infoText.getText().toString(), tempIsSet ? tempBar.getProgress() - 15 : WEATHER_NO_TEMP);
				} else {
					dismissDialog(DIALOG_WAIT);
					Toast.makeText(this, R.string.view_sendweather_err_location, Toast.LENGTH_LONG).show();
					onBackPressed();
				}
			}
		}
	}

	/**
	 * Sets each icon from WeatherHelper for its weather type.
	 */
	private void load() {
		setWeather(ivClear, WEATHER_TYPE_CLEAR);
		setWeather(ivFog, WEATHER_TYPE_FOG);
		setWeather(ivCloudy, WEATHER_TYPE_CLOUDY);
		setWeather(ivCloudyFull, WEATHER_TYPE_CLOUDY_FULL);
		setWeather(ivRain, WEATHER_TYPE_RAIN);
		setWeather(ivSnow, WEATHER_TYPE_SNOW);
		setWeather(ivHail, WEATHER_TYPE_HAIL);
		setWeather(ivIce, WEATHER_TYPE_ICE);
		setWeather(ivStormy, WEATHER_TYPE_STORMY);
		setWeather(ivThunderstorm, WEATHER_TYPE_THUNDERSTORM);
	}

	private void setWeather(ImageView iv, int id) {
		iv.setImageResource(weatherIconHelper.getImageNormalId(id, System.currentTimeMillis()));
	}
}
