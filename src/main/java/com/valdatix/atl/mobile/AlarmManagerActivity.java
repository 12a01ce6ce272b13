/*
 * Shows every stored alarm as one inflated row and lets the user add, activate, edit and reorder
 * alarms. refreshAlarms rebuilds all rows from AlarmDatabase.getAll. It runs in onStart, so coming
 * back from AlarmEditorActivity shows the saved changes, and again after each add or priority
 * change. Each row's listeners capture that row's Alarm and write their changes straight to the
 * database.
 */
package com.valdatix.atl.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdatix.atl.mobile.data.db.AlarmDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Alarm;
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.util.WeatherHelper;

import java.util.List;

public class AlarmManagerActivity extends Activity implements Constants {

	private AlarmDatabase database;

	private LayoutInflater layoutInflater;
	private LinearLayout alarmContainer;
	private WeatherHelper weatherIconHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_manager);
		setTitle(R.string.alarmmanager_title);

		database = new AlarmDatabase(this);

		layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		alarmContainer = (LinearLayout) findViewById(R.id.alarm_container);

		weatherIconHelper = new WeatherHelper(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshAlarms();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_alarm_manager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_alarm_manager_add:
			// A new alarm starts with the localized default name and the flash weather type; it is
			// stored and the list rebuilt so its row appears.
			Alarm alarm = new Alarm(getResources().getString(R.string.alarmmanager_new), WEATHER_TYPE_FLASH, 0, 0, 100,
			        true, true, 0L, 0L, 0, true, true, false, false, true, 0, 0);
			database.add(alarm);
			refreshAlarms();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void refreshAlarms() {
		List<Alarm> alarms = database.getAll();
		// Old rows are cleared first; without this each refresh would append a second copy of
		// every alarm.
		alarmContainer.removeAllViews();
		for (final Alarm alarm : alarms) {

			LinearLayout aLay = (LinearLayout) layoutInflater.inflate(R.layout.alarm_manager_item, null);
			ImageView icon = (ImageView) aLay.findViewById(R.id.ami_icon);
			ImageView up = (ImageView) aLay.findViewById(R.id.ami_up);
			ImageView edit = (ImageView) aLay.findViewById(R.id.ami_edit);
			CheckBox cb = (CheckBox) aLay.findViewById(R.id.ami_isactiv);
			TextView tv = (TextView) aLay.findViewById(R.id.ami_text);

			icon.setImageResource(weatherIconHelper.getImageSmallId(alarm.getWeatherType(),
			        System.currentTimeMillis()));

			// The state is set before the listener is attached, so filling in the row does not
			// trigger a database update.
			cb.setChecked(alarm.isActiv());
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					alarm.setActiv(isChecked);
					database.update(alarm);
				}
			});
			tv.setText(alarm.getName());

			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(AlarmManagerActivity.this, AlarmEditorActivity.class);
					// The alarm goes under the key AlarmEditorActivity reads; the editor saves
					// through the database, and this list reloads it in onStart.
					i.putExtra("ALARM", alarm);
					startActivity(i);
				}
			});
			up.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After the priority change the rows are rebuilt in the order getAll now
					// returns.
					database.raisePrio(alarm);
					refreshAlarms();
				}
			});
			alarmContainer.addView(aLay);
		}
	}

}
