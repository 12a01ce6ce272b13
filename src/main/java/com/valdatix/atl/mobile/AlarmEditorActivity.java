/*
 * Lets the user edit one alarm that arrives as a serialized intent extra, showing its fields in
 * widgets and writing them back. onCreate fills every widget from the alarm, and save copies every
 * widget back into the same object and hands it to AlarmDatabase.update, so the two must stay in
 * step field by field. Leaving with back and pressing the try button both save first, while the
 * remove menu item deletes the alarm without saving. The radius bar and its text field keep each
 * other in sync through touch and key listeners.
 */
package com.valdatix.atl.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdatix.atl.mobile.comp.AlarmNotification;
import com.valdatix.atl.mobile.comp.WeatherSpinnerAdapter;
import com.valdatix.atl.mobile.data.db.AlarmDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Alarm;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;
import com.valdatix.atl.mobile.util.Constants;

public class AlarmEditorActivity extends Activity implements Constants {

	private AlarmDatabase database;
	private Alarm alarm;

	// GUI Elements
	private TextView aName;
	private Spinner weatherSpinner, weatherCount, from, to;
	private SeekBar radius;
	private EditText radiusText;
	private CheckBox showRadius, alertLed, alertVib, alertTts, alertSound, alertSoundOn;

	// Adapters
	private WeatherSpinnerAdapter weatherSpinnerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_editor);
		setTitle(R.string.alarmeditor_title);

		database = new AlarmDatabase(this);

		// Get Parameters
		alarm = (Alarm) getIntent().getSerializableExtra("ALARM");
		// Without an alarm there is nothing to show or save, so the activity closes; the return
		// keeps the code below from calling methods on null.
		if (alarm == null) {
			finish();
			return;
		}

		aName = (TextView) findViewById(R.id.aedit_name);
		aName.setText(alarm.getName());

		weatherSpinnerAdapter = new WeatherSpinnerAdapter(this);
		weatherSpinner = (Spinner) findViewById(R.id.aedit_weather_spinner);
		weatherSpinner.setAdapter(weatherSpinnerAdapter);
		// The adapter maps the stored weather type to a list position here, but save reads the
		// selected item itself as an Integer, so the alarm keeps the type value, not the position.
		weatherSpinner.setSelection(weatherSpinnerAdapter.getWeatherTypePos(alarm.getWeatherType()));

		weatherCount = (Spinner) findViewById(R.id.aedit_weather_count);
		// The count is stored as the spinner position and read back the same way in save; tryAlarm
		// adds one to it, so position 0 gives a test count of 1.
		weatherCount.setSelection(alarm.getWeatherCount());
		showRadius = (CheckBox) findViewById(R.id.aedit_radius_show);
		showRadius.setChecked(alarm.isShowRadius());

		radius = (SeekBar) findViewById(R.id.aedit_radius);
		radius.setMax(SETTINGS_MAX_RADIUS);
		// radiusText is assigned only further down, but this listener runs on user touches after
		// onCreate has finished, so the field is set by then. Returning false lets the SeekBar
		// still handle the touch itself.
		radius.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				radiusText.setText("" + radius.getProgress());
				return false;
			}
		});
		radius.setProgress(alarm.getRadius());

		radiusText = (EditText) findViewById(R.id.aedit_radius_text);
		radiusText.setText("" + alarm.getRadius());
		// Runs on each key event and pushes the typed number into the bar: an empty field sets the
		// bar to 1, a value above SETTINGS_MAX_RADIUS is cut to that maximum in both bar and text,
		// and anything else is copied as it is. Returning false lets the EditText still process
		// the key.
		radiusText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				try {
					if (radiusText.getText().length() == 0) {
						radius.setProgress(1);
					} else if (SETTINGS_MAX_RADIUS < Integer.parseInt(radiusText.getText().toString())) {
						radius.setProgress(SETTINGS_MAX_RADIUS);
						radiusText.setText("" + SETTINGS_MAX_RADIUS);
					} else {
						radius.setProgress(Integer.parseInt(radiusText.getText().toString()));
					}
				} catch (NumberFormatException e) {
					// The field takes digits only, so an entry that is no int lies beyond the int
					// range, over 350.
					radius.setProgress(SETTINGS_MAX_RADIUS);
					radiusText.setText("" + SETTINGS_MAX_RADIUS);
				}
				return false;
			}
		});

		showRadius.setChecked(alarm.isShowRadius());
		from = (Spinner) findViewById(R.id.aedit_sleep_from);
		// Sleep hours, like the count, are kept as spinner positions and read back by position in
		// save.
		from.setSelection(alarm.getSleepHourFrom());
		to = (Spinner) findViewById(R.id.aedit_sleep_to);
		to.setSelection(alarm.getSleepHourTill());
		alertLed = (CheckBox) findViewById(R.id.aedit_alert_led);
		alertLed.setChecked(alarm.isAlertLED());
		alertVib = (CheckBox) findViewById(R.id.aedit_alert_vib);
		alertVib.setChecked(alarm.isAlertVib());
		alertTts = (CheckBox) findViewById(R.id.aedit_alert_tts);
		alertTts.setChecked(alarm.isAlertSpeech());
		alertSound = (CheckBox) findViewById(R.id.aedit_alert_sound);
		alertSound.setChecked(alarm.isAlertSound());
		alertSoundOn = (CheckBox) findViewById(R.id.aedit_alert_sound_on);
		alertSoundOn.setChecked(alarm.isAlertSoundAllwaysOn());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_alarm_editor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Deletes and closes at once; save is not called here, so edits made on this screen are
		// dropped.
		case R.id.menu_alarm_editor_remove:
			database.delete(alarm);
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	public void removeAlarm(View v) {

	}

	/**
	 * Saves first so the test notification uses the current widget values, then builds a made-up
	 * weather event. Distance is round(random * radius + 1), so with radius 10 it is any whole
	 * number from 1 to 11. Time lies between 1 ms and 5,400,001 ms (about 90 minutes) before now.
	 * X and Y are fixed at 1 and 2.
	 */
	public void tryAlarm(View v) {
		save();
		Weatherbase wb = new Weatherbase();
		wb.setCount(alarm.getWeatherCount() + 1);
		wb.setDistance(Math.round(Math.random() * alarm.getRadius() + 1));
		wb.setTime(System.currentTimeMillis() - Math.round(Math.random() * 5400000 + 1));
		wb.setType(alarm.getWeatherType());
		wb.setX(1);
		wb.setY(2);
		AlarmNotification alarmNotification = new AlarmNotification(this, alarm, wb);
		alarmNotification.fireNotification();

	}

	@Override
	public void onBackPressed() {
		// Back is the normal way out, so the edits are written to the database before the screen
		// closes.
		save();
		finish();
	}

	/**
	 * Overwrites every editable field of the alarm object from the widgets and stores it; a new
	 * widget needs a matching line both here and in onCreate.
	 */
	private void save() {
		alarm.setName(aName.getText().toString());
		alarm.setWeatherType((Integer) weatherSpinner.getSelectedItem());
		alarm.setRadius(radius.getProgress());
		alarm.setShowRadius(showRadius.isChecked());
		alarm.setWeatherCount(weatherCount.getSelectedItemPosition());

		alarm.setSleepHourFrom(this.from.getSelectedItemPosition());
		alarm.setSleepHourTill(this.to.getSelectedItemPosition());
		alarm.setAlertLED(alertLed.isChecked());
		alarm.setAlertSound(alertSound.isChecked());
		alarm.setAlertSoundAllwaysOn(alertSoundOn.isChecked());
		alarm.setAlertVib(alertVib.isChecked());
		alarm.setAlertSpeech(alertTts.isChecked());
		database.update(alarm);
	}

}
