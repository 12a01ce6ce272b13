/*
 * Exercises the map screen's locating dialog and how a new position reaches settings, stored
 * reports and the camera. start builds the activity, waits until settings record a finished server
 * load and calls drainTasks, so reports exist before the position changes; openLocating works on
 * that activity, so it must come after start. After each position change, assertDistancesFrom
 * recomputes every stored report's distance and assertMapAt compares the camera target with the
 * position.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.WeatherDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class LocateTest extends AppTestBase {

    private GMapActivity activity;
    private SettingsDatabase settings;
    private GoogleMap map;

    private void start() {
        activity = Robolectric.buildActivity(GMapActivity.class).setup().get();
        settings = SettingsDatabase.getInstance(activity);
        map = MainMapTest.map(activity);
        // Waiting for the first load matters because assertDistancesFrom fails on an empty report
        // list.
        idleUntil(() -> settings.getLastLoadFromServer() > 0);
        drainTasks();
    }

    private Dialog openLocating() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_position_gps));
        return ShadowDialog.getLatestDialog();
    }

    /** Every stored report's distance is in km from the given point. */
    private void assertDistancesFrom(LatLng p) {
        List<Weatherbase> all = new WeatherDatabase(activity).getAll(60);
        assertFalse(all.isEmpty());
        float[] m = new float[1];
        for (Weatherbase w : all) {
            // Y is passed as latitude and X as longitude, in the order Location.distanceBetween
            // expects.
            Location.distanceBetween(p.latitude, p.longitude, w.getY(), w.getX(), m);
            // distanceBetween gives metres, so both sides are compared in km; the tolerance is 1 %
            // plus 0.01 km, e.g. 0.07 km for a report 6 km away.
            assertEquals(m[0] / 1000, w.getDistance(), 0.01 * m[0] / 1000 + 0.01);
        }
    }

    private void assertMapAt(LatLng p) {
        assertEquals(p.latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(p.longitude, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void foundPositionIsStoredAndMapJumpsThere() {
        start();
        Dialog d = openLocating();
        d.findViewById(R.id.locating_cb_gps).performClick();
        d.findViewById(R.id.location_button).performClick();
        assertFalse(d.isShowing());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.35);
        fix.setLongitude(-157.90);
        fix.setTime(System.currentTimeMillis());
        // The GPS fix goes through the location service shadow, and idling the main looper
        // delivers it to the activity before the checks.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        LatLng p = new LatLng(21.35, -157.90);
        // LatLng equality is exact, so the stored position must keep the fix's coordinates
        // unchanged.
        assertEquals(p, settings.getLatLng());
        assertDistancesFrom(p);
        assertMapAt(p);
    }

    @Test
    public void manualModeWorksWithProvidersOffAndLongPressSetsPosition() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off before the activity starts, so the dialog opens with only manual
        // mode usable.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LatLng target = new LatLng(21.40, -157.95);
        // The stored camera puts the target on screen so press can turn it into a screen point.
        MainMapTest.lastCamera(target, 7);
        start();

        // not in manual mode yet: a long press is ignored
        MainMapTest.press(activity, target, true);
        assertEquals(MainMapTest.HOME, settings.getLatLng());

        Dialog d = openLocating();
        assertEquals(View.VISIBLE, d.findViewById(R.id.location_na_info).getVisibility());
        assertFalse(d.findViewById(R.id.locating_cb_gps).isEnabled());
        assertFalse(d.findViewById(R.id.locating_cb_wlan).isEnabled());
        d.findViewById(R.id.locating_cb_man).performClick();
        d.findViewById(R.id.location_button).performClick();
        assertFalse(d.isShowing());
        assertEquals("MAN", settings.getLocatingProvider());
        assertFalse(settings.getLocationAuto());
        assertMapAt(MainMapTest.HOME);

        MainMapTest.press(activity, target, true);
        LatLng p = settings.getLatLng();
        // The press lands on a whole pixel, so the stored point only comes within 0.02 degrees of
        // the target.
        assertEquals(target.latitude, p.latitude, 0.02);
        assertEquals(target.longitude, p.longitude, 0.02);
        // The camera moves after the position is stored, so the test waits for its target to match
        // before checking distances.
        idleUntil(() -> map.getCameraPosition().target.equals(p));
        assertDistancesFrom(p);
    }
}
