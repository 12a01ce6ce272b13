/*
 * Runs on each broadcast it receives: it fetches weather from the server through WeatherService,
 * checks the stored alarms against the received bases, and asks both home-screen widget providers
 * to refresh. loadFromServer answers through a callback, so the alarm check and the widget update
 * happen only when data arrives. onError and onProgress do nothing, so a failed load changes
 * nothing. Debug output goes to standard out while the static debug flag is set.
 */
package com.valdatix.atl.mobile.service;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.valdatix.atl.mobile.comp.AlarmNotification;
import com.valdatix.atl.mobile.data.WeatherCallback;
import com.valdatix.atl.mobile.data.WeatherService;
import com.valdatix.atl.mobile.data.db.AlarmDatabase;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Alarm;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;
import com.valdatix.atl.mobile.widget.RadarWidgetProvider;
import com.valdatix.atl.mobile.widget.WeatherForecastWidgetProvider;

import java.util.List;

public class BackgroundWorker extends BroadcastReceiver {

	private SettingsDatabase settings;
	private WeatherService weatherService;

	private static boolean debug = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (debug) {
			System.out.println("BackgroundWorker.onReceive");
		}
		settings = SettingsDatabase.getInstance(context);
		weatherService = WeatherService.getInstance(context);
		loadDataFromServer(context);
	}

	private void loadDataFromServer(final Context context) {
		if (debug) {
			System.out
					.println("BackgroundWorker.checkForAlert: load from server");
		}
		weatherService.loadFromServer(new WeatherCallback() {
			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onWeatherReceived(List<Weatherbase> wbs, int diffInMin) {
				if (debug) {
					System.out
							.println("BackgroundWorker.checkForAlert: weather received["
									+ wbs.size()
									+ "] diff min: "
									+ diffInMin
									+ ", check for alert");
				}
				checkForAlert(context, diffInMin, wbs);
				updateWidgets(context);
			}

			@Override
			public void onError() {
			}
		});
	}

	private int checkForAlert(Context context, int diffInMinutes,
			List<Weatherbase> wbs) {

		// Counts the bases whose distance is below 100 and returns that count; null or empty input
		// returns 0 and checks no alarms.
		int activity = 0;
		if (wbs == null || wbs.isEmpty()) {
			if (debug) {
				System.out
						.println("BackgroundWorker.checkForAlert: wbs is empty or null: "
								+ wbs);
			}
		} else {
			for (Weatherbase wb : wbs) {
				if (wb.getDistance() < 100) {
					activity++;
				}
			}
			if (debug) {
				System.out.println("BackgroundWorker.activity: " + activity
						+ " items");
			}

			AlarmDatabase alarmDatabase = new AlarmDatabase(context);
			List<Alarm> alarms = alarmDatabase.getAll();

			if (alarms != null && !alarms.isEmpty()) {

				if (debug) {
					System.out.println("BackgroundWorker.checkForAlert: "
							+ alarms.size() + " alarms");
				}

				Alarm alert = null;
				Weatherbase alertWb = null;

				// Alarms are tried in the order getAll returns them, and inactive ones are
				// skipped. The first alarm that matches any base wins, with the nearest matching
				// base as the alert location, and later alarms are not checked.
				for (Alarm a : alarms) {

					if (debug) {
						System.out
								.println("BackgroundWorker.checkForAlert: Check "
										+ a.getName() + " read wbs");
					}

					if (!a.isActiv()) {
						continue;
					}

					if (debug) {
						System.out
								.println("BackgroundWorker.checkForAlert: Check "
										+ a.getName() + " wbs: " + wbs.size());
					}

					for (Weatherbase wb : wbs) {
						boolean hasalert = a.check(wb);
						if (hasalert) {
							// alertWb is still null here for every alarm after the first, because
							// the loop breaks as soon as it is set.
							if (alertWb == null
									|| wb.getDistance() < alertWb.getDistance()) {
								alertWb = wb;
							}
						}
					}

					if (alertWb != null) {
						alert = a;
						break;
					}

				}

				if (alert == null || alertWb == null) {
					if (debug) {
						System.out
								.println("BackgroundWorker.checkForAlert: no alert found: "
										+ alert + " " + alertWb);
					}
				} else {

					// The alert time is saved to the database before the notification fires.
					alert.setLastAlert(System.currentTimeMillis());
					alarmDatabase.update(alert);
					AlarmNotification alarmNotification = new AlarmNotification(
							context, alert, alertWb);
					alarmNotification.fireNotification();
				}

				System.gc();
			}
		}
		return activity;
	}

	/**
	 * Sends ACTION_APPWIDGET_UPDATE with every current widget id to each provider so that each one
	 * refreshes all its placed widgets; a provider with no placed widgets gets an empty id array.
	 */
	public void updateWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		Intent intent = new Intent(context, RadarWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetManager
				.getAppWidgetIds(new ComponentName(context,
						RadarWidgetProvider.class)));
		context.sendBroadcast(intent);

		Intent forecastIntent = new Intent(context,
				WeatherForecastWidgetProvider.class);
		forecastIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		forecastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				appWidgetManager.getAppWidgetIds(new ComponentName(context,
						WeatherForecastWidgetProvider.class)));
		context.sendBroadcast(forecastIntent);
	}
}
