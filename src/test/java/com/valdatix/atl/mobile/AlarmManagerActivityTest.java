/*
 * Robolectric tests of the alarm list screen and of the priority order AlarmDatabase keeps. The
 * first test reaches the screen from the settings screen, then drives rows and the menu, and
 * checks every change against a separate AlarmDatabase on the same app. The second test works on
 * the database alone. Both rely on a fresh app whose database holds exactly one alarm at the
 * start.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdatix.atl.mobile.data.db.AlarmDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Alarm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AlarmManagerActivityTest extends AppTestBase {

    /**
     * Builds an unsaved alarm with the given name, using fixed values for every other positional
     * argument.
     */
    private static Alarm alarm(String name) {
        return new Alarm(name, 1, 0, 0, 100, true, true, 0L, 0L, 0, false, false, false, false, false, 0, 0);
    }

    /**
     * Joins each alarm as "name:prio" in getAll order, so one string comparison checks both the
     * order and the prio numbers. trim drops the trailing space, and an empty database gives "".
     */
    private static String names(AlarmDatabase db) {
        StringBuilder sb = new StringBuilder();
        for (Alarm a : db.getAll()) {
            sb.append(a.getName()).append(':').append(a.getPrio()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void listAddSwitchRaiseAndEdit() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivityTest.button(settings, R.string.view_settings_alarms).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(AlarmManagerActivity.class.getName(), open.getComponent().getClassName());
        AlarmManagerActivity a = Robolectric.buildActivity(AlarmManagerActivity.class, open).setup().get();
        LinearLayout list = (LinearLayout) a.findViewById(R.id.alarm_container);
        AlarmDatabase db = new AlarmDatabase(a);
        // A fresh database shows as a single row.
        assertEquals(1, list.getChildCount());
        assertEquals(a.getString(R.string.alarmmanager_new), ((TextView) list.getChildAt(0).findViewById(R.id.ami_text)).getText().toString());

        shadowOf(a).clickMenuItem(R.id.menu_alarm_manager_add);
        assertEquals(2, list.getChildCount());
        // The added alarm is second in getAll, so the menu item appends it.
        int added = db.getAll().get(1).getId();

        // The checkbox click writes through to the database at once, with no save step.
        list.getChildAt(1).findViewById(R.id.ami_isactiv).performClick();
        assertFalse(db.getAlarm(added).isActiv());

        // Raising the second row makes it first in the database, and the rebuilt list shows it as
        // row 0, still unchecked.
        list.getChildAt(1).findViewById(R.id.ami_up).performClick();
        assertEquals(added, db.getAll().get(0).getId());
        View first = list.getChildAt(0);
        assertFalse(((CheckBox) first.findViewById(R.id.ami_isactiv)).isChecked());

        first.findViewById(R.id.ami_edit).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(AlarmEditorActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the whole alarm as the serializable extra "ALARM", not just its id.
        assertEquals(added, ((Alarm) edit.getSerializableExtra("ALARM")).getId());
    }

    @Test
    public void addAppendsAndRaisePrioSwapsWithThePreviousOne() {
        AlarmDatabase db = new AlarmDatabase(RuntimeEnvironment.getApplication());
        Alarm seed = db.getAll().get(0);
        seed.setName("A");
        db.update(seed);
        db.add(alarm("B"));
        db.add(alarm("C"));
        assertEquals("A:0 B:1 C:2", names(db));

        // Raising the alarm that is already first changes nothing: it does not wrap around to the
        // end.
        db.raisePrio(db.getAll().get(0));
        assertEquals("A:0 B:1 C:2", names(db));
        // Raising C at prio 2 swaps it with B at prio 1, giving A:0 C:1 B:2.
        db.raisePrio(db.getAll().get(2));
        assertEquals("A:0 C:1 B:2", names(db));
        // Adding after a swap still appends, with prio 3.
        db.add(alarm("D"));
        assertEquals("A:0 C:1 B:2 D:3", names(db));
    }
}
