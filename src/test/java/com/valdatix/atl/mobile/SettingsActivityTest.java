/*
 * Tests of the settings screen: the age text field and seek bar mirror each other and write the
 * age to SettingsDatabase on every change, clamped to 1 through 180, the three toggles write their
 * flags, and the reset button empties the settings table and closes the screen. Field input goes
 * through type, which ends with a key event, and bar input through drag, which calls the bar's
 * listener as a touch drag would. The defaults checked are age 60, zoom buttons off and automatic
 * location on.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class SettingsActivityTest extends AppTestBase {

    /**
     * findViewsWithText also matches views that merely contain the text, so the loop keeps the
     * first Button whose whole text equals the string; an AssertionError is thrown when none does.
     */
    static View button(Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(a.getString(text))) {
                return v;
            }
        }
        throw new AssertionError("no button " + a.getString(text));
    }

    private SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Setting the text alone is not what the tests rely on: the key-up is dispatched after it, and
     * the assertions expect the bar and the database to be updated once it has been handled.
     */
    private static void type(EditText field, String text) {
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
    }

    /**
     * setProgress is wrapped in the listener's start and stop tracking calls, as a user drag would
     * be, so handling that runs when tracking stops also runs.
     */
    private static void drag(SeekBar bar, int to) {
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(to);
        l.onStopTrackingTouch(bar);
    }

    @Test
    public void settingsAreStoredAsChanged() {
        SettingsActivity a = start();
        SettingsDatabase settings = SettingsDatabase.getInstance(a);
        EditText age = (EditText) a.findViewById(R.id.view_settings_age_field);
        SeekBar bar = (SeekBar) a.findViewById(R.id.view_settings_age_bar);
        assertEquals("60", age.getText().toString());

        // Typing 90 moves the bar to 90 and stores 90; dragging to 45 then writes "45" back into
        // the field and stores 45.
        type(age, "90");
        assertEquals(90, bar.getProgress());
        assertEquals(90, settings.getAge());
        drag(bar, 45);
        assertEquals("45", age.getText().toString());
        assertEquals(45, settings.getAge());

        // From the defaults, each click flips its flag: zoom buttons off to on, automatic location
        // on to off, view direction to on.
        a.findViewById(R.id.show_zoombuttons).performClick();
        a.findViewById(R.id.locating_auto).performClick();
        a.findViewById(R.id.view_direction).performClick();
        assertTrue(settings.getZoomButton());
        assertFalse(settings.getLocationAuto());
        assertTrue(settings.getViewDirection());
    }

    @Test
    public void ageIsClamped() {
        SettingsActivity a = start();
        SettingsDatabase settings = SettingsDatabase.getInstance(a);
        EditText age = (EditText) a.findViewById(R.id.view_settings_age_field);
        SeekBar bar = (SeekBar) a.findViewById(R.id.view_settings_age_bar);

        // Out-of-range input is clamped on both paths: 250 typed gives 180, 0 typed gives 1, a
        // drag to 0 gives 1 and a drag to 300 gives 180, with field, bar and database agreeing.
        type(age, "250");
        assertEquals("180", age.getText().toString());
        assertEquals(180, settings.getAge());
        type(age, "0");
        assertEquals(1, bar.getProgress());
        assertEquals(1, settings.getAge());
        drag(bar, 0);
        assertEquals("1", age.getText().toString());
        assertEquals(1, settings.getAge());
        drag(bar, 300);
        assertEquals("180", age.getText().toString());
        assertEquals(180, settings.getAge());
    }

    @Test
    public void resetRestoresDefaultsAtOnce() {
        SettingsActivity a = start();
        SettingsDatabase settings = SettingsDatabase.getInstance(a);
        type((EditText) a.findViewById(R.id.view_settings_age_field), "30");
        a.findViewById(R.id.show_zoombuttons).performClick();
        a.findViewById(R.id.locating_auto).performClick();

        button(a, R.string.view_settings_reset).performClick();

        assertEquals(a.getString(R.string.view_settings_reset_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // Reset deletes every row of the settings table instead of writing the defaults back, so
        // each getter afterwards falls back to its default.
        assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(a).getReadableDatabase(), "settings"));
        assertEquals(60, settings.getAge());
        assertFalse(settings.getZoomButton());
        assertTrue(settings.getLocationAuto());
        // A newly built screen must show the default age 60 again.
        assertEquals("60", ((EditText) start().findViewById(R.id.view_settings_age_field)).getText().toString());
    }
}
