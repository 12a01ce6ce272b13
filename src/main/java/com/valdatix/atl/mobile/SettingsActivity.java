/*
 * Lets the user edit the stored settings: a maximum age kept in sync between a number field and a
 * seek bar, three checkboxes, a reset, and a link to the alarm setup screen. onCreate loads every
 * control from the SettingsDatabase singleton. Each listener or click handler writes its change
 * straight back, so there is no separate save step. The age field and the bar update each other,
 * and both store values limited to the range 1 through SETTINGS_MAX_AGE.
 */
package com.valdatix.atl.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.util.Constants;

/**
 * The settings activity
 * 
 */
public class SettingsActivity extends Activity implements Constants {

	private SettingsDatabase settings;
	private EditText tvAge;
	private SeekBar sbAge;
	private CheckBox cbLocatingAuto;
	private CheckBox cbViewDirection;
	private CheckBox cbZoomButtons;

	/**
	 * create activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings);
	    this.setTitle(R.string.view_settings);
		settings = SettingsDatabase.getInstance(this);

		this.tvAge = (EditText) findViewById(R.id.view_settings_age_field);
		this.tvAge.setText("" + settings.getAge());
		this.tvAge.setOnKeyListener(this.getOnKeyListener());
		this.sbAge = (SeekBar) findViewById(R.id.view_settings_age_bar);
		// setMax must come before setProgress, because a SeekBar clamps progress to its current
		// maximum, so a stored age above the default maximum would otherwise be cut down.
		this.sbAge.setMax(SETTINGS_MAX_AGE);
		this.sbAge.setProgress(settings.getAge());
		this.sbAge.setOnSeekBarChangeListener(this.getSeekbarListener());

		this.cbZoomButtons = (CheckBox) findViewById(R.id.show_zoombuttons);
		this.cbLocatingAuto = (CheckBox) findViewById(R.id.locating_auto);
		this.cbViewDirection = (CheckBox) findViewById(R.id.view_direction);
		this.cbZoomButtons.setChecked(settings.getZoomButton());
		this.cbLocatingAuto.setChecked(settings.getLocationAuto());
		this.cbViewDirection.setChecked(settings.getViewDirection());
	}

	/**
	 * back pressed, close the activity
	 */
	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Builds the listener for the age field. It reparses the field's whole text on every key event
	 * and returns false, so the EditText still handles the key itself.
	 */
	private View.OnKeyListener getOnKeyListener() {
		return new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				EditText ed = (EditText) v;
				// Starts at 1, so empty or non-numeric text, which makes parseInt throw, falls
				// back to an age of 1.
				int value = 1;
				try {
					value = Integer.parseInt(ed.getText().toString());
				} catch (NumberFormatException e) {
					// is set to default 1
				}
				if (value < 1) {
					value = 1;
				}
				if (v.getId() == R.id.view_settings_age_field) {
					// Only values above the maximum are written back into the field. For example,
					// typing 999 with a maximum of 48 shows and stores 48, while a value below 1
					// is stored as 1 but the field keeps its text.
					if (value > SETTINGS_MAX_AGE) {
						value = SETTINGS_MAX_AGE;
						tvAge.setText("" + value);
					}
					sbAge.setProgress(value);
					settings.setAge(value);
				}

				return false;
			}
		};
	}

	/**
	 * Only a finished drag stores the age; during the drag the field just mirrors the bar.
	 */
	private SeekBar.OnSeekBarChangeListener getSeekbarListener() {
		return new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (seekBar.getId() == sbAge.getId()) {
					// Like the age field, the bar stores an age of at least 1.
					int value = Math.max(1, seekBar.getProgress());
					tvAge.setText("" + value);
					settings.setAge(value);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// fromUser skips changes caused by setProgress in the key listener, so typing does
				// not rewrite the field. A drag to 0 shows 0 here and becomes 1 when the drag
				// ends.
				if (fromUser && seekBar.getId() == sbAge.getId()) {
					tvAge.setText("" + progress);
				}
			}
		};
	}

	/**
	 * set zoom button value
	 * 
	 * @param v
	 */
	public void updateZoomButtons(View v) {
		// Used as a click handler: the view passed in must be the CheckBox itself, whose checked
		// state has already toggled when the click is delivered.
		CheckBox cb = (CheckBox) v;
		settings.setZoomButton(cb.isChecked());
	}

	/**
	 * set locating automatic value
	 * 
	 * @param v
	 */
	public void updateLocatingAuto(View v) {
		CheckBox cb = (CheckBox) v;
		settings.setLocationAuto(cb.isChecked());
	}

	/**
	 * set view direction value
	 * 
	 * @param v
	 */
	public void updateViewDirection(View v) {
		CheckBox cb = (CheckBox) v;
		settings.setViewDirection(cb.isChecked());
	}

	/**
	 * Open the alert setup activity
	 * 
	 * @param v
	 */
	public void openAlarmManager(View v) {
		Intent i = new Intent(this, AlarmManagerActivity.class);
		this.startActivity(i);
	}

	/**
	 * reset button pressed, call settings to reset and go to last activity
	 * 
	 * @param v
	 */
	public void resetToDefault(View v) {
		// The stored values are reset and the activity closes, so its controls are never refreshed
		// with the defaults.
		settings.reset();
		Toast.makeText(this, R.string.view_settings_reset_msg,
				Toast.LENGTH_SHORT).show();
		this.finish();
	}
}
