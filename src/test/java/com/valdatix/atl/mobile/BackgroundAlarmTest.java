package com.valdatix.atl.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.valdatix.atl.mobile.data.db.AlarmDatabase;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Alarm;
import com.valdatix.atl.mobile.service.BackgroundWorker;
import com.valdatix.atl.mobile.service.BootReceiver;
import com.valdatix.atl.mobile.widget.RadarWidgetProvider;
import com.valdatix.atl.mobile.widget.WeatherForecastWidgetProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

public class BackgroundAlarmTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Waits up to the 20 s limit of idleUntil, because the notification is posted only after the
     * background load's AsyncTask has finished.
     */
    private Notification awaitNotification() {
        idleUntil(() -> shadowOf(notifications).getNotification(1) != null);
        return shadowOf(notifications).getNotification(1);
    }

    /**
     * Returns the ids of the first widget update broadcast aimed at the given provider, or null if
     * there is none, which makes assertArrayEquals fail.
     */
    private int[] updatedIds(Class<?> provider) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                    && i.getComponent().getClassName().equals(provider.getName())) {
                return i.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            }
        }
        return null;
    }

    @Test
    public void bootSchedulesTheNextRunAndAlarmsAboutTheNearestFlash() {
        // Changes the alarm a fresh database holds: radius 5 km, LED off and speech on, so a
        // speech service is started.
        AlarmDatabase alarms = new AlarmDatabase(app);
        Alarm flash = alarms.getAll().get(0);
        flash.setRadius(5);
        flash.setAlertLED(false);
        flash.setAlertSpeech(true);
        alarms.update(flash);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // One widget per provider, so each update broadcast must carry exactly these ids.
        int[] radar = shadowOf(widgets).createWidgets(RadarWidgetProvider.class, R.layout.widget_weather_radar, 1);
        int[] forecast = shadowOf(widgets).createWidgets(WeatherForecastWidgetProvider.class, R.layout.widget_forecast, 1);
        long start = System.currentTimeMillis();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Notification n = awaitNotification();

        ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The next run is due 300000 ms (five minutes) after the broadcast, allowing 5 s for the
        // time the run takes.
        assertEquals(start + 300000, next.getTriggerAtMs(), 5000);
        // The scheduled pending intent goes to BootReceiver.
        assertEquals(BootReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        String title = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertEquals("Leichte Blitzaktivität in 3 km", title);
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // the strike lies about 2 km east and 2 km north
        assertEquals("Blitze in 3 km Entfernung aus nordöstlicher Richtung, leichte Aktivität.", text);
        // The speech service gets the title and text joined by ". " under the extra "TXT".
        assertEquals(title + ". " + text, shadowOf(app).getNextStartedService().getStringExtra("TXT"));
        assertArrayEquals(radar, updatedIds(RadarWidgetProvider.class));
        assertArrayEquals(forecast, updatedIds(WeatherForecastWidgetProvider.class));
    }

    @Test
    public void firstActiveMatchingAlarmFiresWithItsNearestReport() {
        // Moves the stored position so the server's strikes lie at different distances.
        SettingsDatabase.getInstance(app).setLocation(new LatLng(21.299, -157.91));
        AlarmDatabase alarms = new AlarmDatabase(app);
        // The seeded alarm is switched off, so of the three alarms only the two added ones are
        // active.
        Alarm off = alarms.getAll().get(0);
        off.setActiv(false);
        alarms.update(off);
        alarms.add(new Alarm("Blitz", 1, 0, 0, 10, true, true, 0, 0, 0, false, false, false, false, false, 0, 0));
        alarms.add(new Alarm("Regen", 256, 0, 0, 10, true, true, 0, 0, 0, false, false, false, false, false, 0, 0));

        app.sendBroadcast(new Intent(app, BackgroundWorker.class));

        // the strike 8 km away comes first from the server, the one 1 km away is nearer
        assertEquals("Leichte Blitzaktivität in 1 km", awaitNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Only the added flash alarm records an alert time. The inactive alarm and the rain alarm
        // keep 0.
        List<Alarm> after = alarms.getAll();
        assertEquals(0, after.get(0).getLastAlert());
        assertTrue(after.get(1).getLastAlert() > 0);
        assertEquals(0, after.get(2).getLastAlert());
    }
}
