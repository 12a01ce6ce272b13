/*
 * Robolectric tests of the alarm editor, each opening the first stored alarm through the ALARM
 * extra and checking the database afterwards. One edits the name, type, count, sleep hour, radius
 * and speech, then presses back and reads the saved row. Another removes the alarm from the menu.
 * The last presses the try button and checks the single notification shown and the stored type.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.valdatix.atl.mobile.data.db.AlarmDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Alarm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class AlarmEditorActivityTest extends AppTestBase {

    private AlarmDatabase db;
    private Alarm seed;

    /**
     * Also sets db and seed, which the tests use afterwards to read the stored row by the seed's
     * id.
     */
    private AlarmEditorActivity open() {
        db = new AlarmDatabase(RuntimeEnvironment.getApplication());
        seed = db.getAll().get(0);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AlarmEditorActivity.class).putExtra("ALARM", seed);
        return Robolectric.buildActivity(AlarmEditorActivity.class, i).setup().get();
    }

    /**
     * typePos is a spinner position, not a stored type value.
     */
    private static void edit(AlarmEditorActivity a, String name, int typePos) {
        ((EditText) a.findViewById(R.id.aedit_name)).setText(name);
        ((Spinner) a.findViewById(R.id.aedit_weather_spinner)).setSelection(typePos);
    }

    @Test
    public void editedFieldsAreSavedOnBack() {
        AlarmEditorActivity a = open();
        edit(a, "Hagel nah", 3);
        ((Spinner) a.findViewById(R.id.aedit_weather_count)).setSelection(2);
        ((Spinner) a.findViewById(R.id.aedit_sleep_from)).setSelection(22);
        EditText radius = (EditText) a.findViewById(R.id.aedit_radius_text);
        radius.setText("400");
        // The key-up event after setText makes the editor check the field: both 400 and
        // 4000000000, beyond int range, come back as 350.
        radius.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
        assertEquals("350", radius.getText().toString());
        radius.setText("4000000000");
        radius.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
        assertEquals("350", radius.getText().toString());
        a.findViewById(R.id.aedit_alert_tts).performClick();

        // Back both saves the edits and finishes, so the row is read only after this call.
        a.onBackPressed();

        assertTrue(a.isFinishing());
        Alarm saved = db.getAlarm(seed.getId());
        assertEquals("Hagel nah", saved.getName());
        // Spinner position 3 is stored as type 128.
        assertEquals(128, saved.getWeatherType());
        assertEquals(2, saved.getWeatherCount());
        assertEquals(350, saved.getRadius());
        assertEquals(22, saved.getSleepHourFrom());
        assertTrue(saved.isAlertSpeech());
    }

    @Test
    public void menuRemoveDeletesAlarm() {
        AlarmEditorActivity a = open();
        shadowOf(a).clickMenuItem(R.id.menu_alarm_editor_remove);
        assertTrue(a.isFinishing());
        assertNull(db.getAlarm(seed.getId()));
    }

    @Test
    public void tryFiresNotificationForMadeUpReport() {
        AlarmEditorActivity a = open();
        edit(a, "Regen nah", 5);
        // Finds the button by its try label through the helper in SettingsActivityTest.
        SettingsActivityTest.button(a, R.string.alarmeditor_try).performClick();

        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Regen nah", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text names the rain report, a whole number of km and a one-word direction.
        assertTrue(text, text.matches("Regen gemeldet, \\d+ km entfernt aus \\S+ Richtung\\."));
        // Pressing try alone, with no back press, already stores spinner position 5 as type 256.
        assertEquals(256, db.getAlarm(seed.getId()).getWeatherType());
    }
}
