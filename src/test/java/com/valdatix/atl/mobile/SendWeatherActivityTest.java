/*
 * Robolectric tests of the weather report screen: an intent extra pre-ticks a weather box, sending
 * through the menu stores the report in WeatherDatabase and alerts alarms of the matching type,
 * ticking one box clears or disables others, and invalid input is refused with a toast while the
 * screen stays open. Each test builds its screen with start, which may take a null intent, and
 * sends with send, so boxes must be ticked before send is called.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valdatix.atl.mobile.data.db.AlarmDatabase;
import com.valdatix.atl.mobile.data.db.WeatherDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Alarm;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;
import com.valdatix.atl.mobile.util.UniqueIDGenerator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SendWeatherActivityTest extends AppTestBase {

    /**
     * setup() drives the activity through create, start and resume, so its views can be found
     * right after; a null intent gives a screen with no box ticked.
     */
    private SendWeatherActivity start(Intent intent) {
        return Robolectric.buildActivity(SendWeatherActivity.class, intent).setup().get();
    }

    private CheckBox box(SendWeatherActivity a, int id) {
        return (CheckBox) a.findViewById(id);
    }

    private void send(SendWeatherActivity a, String text) {
        ((EditText) a.findViewById(R.id.w_infotext)).setText(text);
        // The text is set first because clicking the menu item runs the send handler at once, and
        // that handler reads the field.
        shadowOf(a).clickMenuItem(R.id.menu_send_weather);
    }

    @Test
    public void reportFromWidgetIsStoredAndAlertsMatchingAlarm() {
        AlarmDatabase alarms = new AlarmDatabase(RuntimeEnvironment.getApplication());
        // The only alarm added here has weather type 256, the type the intent below ticks as rain;
        // the final loop expects just type-256 alarms to have been alerted.
        alarms.add(new Alarm("Regen", 256, 0, 0, 50, true, true, 0L, 0L, 0, false, false, false, false, false, 0, 0));
        Intent fromWidget = new Intent(RuntimeEnvironment.getApplication(), SendWeatherActivity.class).putExtra("WEATHER_TYPE", 256);
        SendWeatherActivity a = start(fromWidget);
        assertTrue(box(a, R.id.w_rain_check).isChecked());

        box(a, R.id.w_cloudy_check).performClick();
        // The nanoTime suffix makes the text unique, so the report can be picked out of the
        // database among any others stored there.
        String text = "Schauer " + System.nanoTime();
        send(a, text);
        // The screen finishes itself once the report is sent, so waiting for isFinishing waits for
        // the whole send.
        idleUntil(a::isFinishing);

        assertEquals(a.getString(R.string.view_sendweather_done), ShadowToast.getTextOfLatestToast());
        Weatherbase sent = null;
        for (Weatherbase w : new WeatherDatabase(a).getWeather(60)) {
            if (text.equals(w.getInfotext())) {
                sent = w;
            }
        }
        assertNotNull(sent);
        // Rain from the widget gave 256 and ticking cloudy adds 8, so the stored type is the OR of
        // both: 264.
        assertEquals(8 | 256, sent.getType());
        assertEquals("USR" + UniqueIDGenerator.getUniqueId(a), sent.getSource());
        // no position was ever set: the default one is sent
        assertEquals(-157.859219, sent.getX(), 1e-4);
        assertEquals(21.312405, sent.getY(), 1e-4);
        for (Alarm alarm : alarms.getAll()) {
            // For each stored alarm, lastAlert must be above zero exactly when its type is 256;
            // the alarm name labels a failure.
            assertEquals(alarm.getName(), alarm.getWeatherType() == 256, alarm.getLastAlert() > 0);
        }
    }

    @Test
    public void boxRules() {
        SendWeatherActivity a = start(null);
        CheckBox clear = box(a, R.id.w_clear_check), cloudy = box(a, R.id.w_cloudy_check);
        CheckBox rain = box(a, R.id.w_rain_check), snow = box(a, R.id.w_snow_check), hail = box(a, R.id.w_hail_check);
        CheckBox ice = box(a, R.id.w_ice_check), thunder = box(a, R.id.w_thunderstorm_check);

        // Clear and cloudy exclude each other, and clear also disables rain but leaves ice
        // enabled; unticking clear enables rain again.
        cloudy.performClick();
        clear.performClick();
        assertFalse(cloudy.isChecked());
        assertTrue(clear.isChecked());
        assertFalse(rain.isEnabled());
        assertTrue(ice.isEnabled());
        clear.performClick();
        assertFalse(clear.isChecked());
        assertTrue(rain.isEnabled());

        // Rain and snow may be ticked together, but the chain below shows each of hail, ice,
        // thunder, rain and clear unticking the box ticked just before it.
        rain.performClick();
        snow.performClick();
        assertTrue(rain.isChecked() && snow.isChecked());
        hail.performClick();
        assertFalse(rain.isChecked() || snow.isChecked());
        ice.performClick();
        assertFalse(hail.isChecked());
        thunder.performClick();
        assertFalse(ice.isChecked());
        rain.performClick();
        assertFalse(thunder.isChecked());
        clear.performClick();
        assertFalse(rain.isChecked());
    }

    @Test
    public void refusals() {
        SendWeatherActivity a = start(null);
        // With no box ticked, even an empty text is refused as no selection rather than for its
        // text.
        send(a, "");
        assertEquals(a.getString(R.string.view_sendweather_err_nothingselected), ShadowToast.getTextOfLatestToast());

        box(a, R.id.w_danger_check).performClick();
        // Once danger is ticked, the two-character text is refused for its text; a longer text
        // then reaches the check that danger on its own is not a selection.
        send(a, "ab");
        assertEquals(a.getString(R.string.view_sendweather_err_infotext), ShadowToast.getTextOfLatestToast());
        // danger alone does not count as a selection
        send(a, "Baum auf Strasse");
        assertEquals(a.getString(R.string.view_sendweather_err_nothingselected), ShadowToast.getTextOfLatestToast());
        // No refusal may close the screen.
        assertFalse(a.isFinishing());
    }
}
