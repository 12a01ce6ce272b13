/*
 * Holds map helpers shared with other test classes, plus tests of what the map screen draws at
 * start and after a resume. map pulls the GoogleMap out of the fragment's callback, markers sorts
 * markers by title prefix, press turns a LatLng into touches on the map view, and lastCamera
 * writes the starting camera into settings. lastCamera must run before the activity is built, and
 * press and markers need a map that map could return.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.valdatix.atl.mobile.data.db.AlarmDatabase;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Alarm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MainMapTest extends AppTestBase {

    /**
     * The stored own position the tests expect while nothing has changed it.
     */
    static final LatLng HOME = new LatLng(21.312405, -157.859219);

    static GoogleMap map(FragmentActivity a) {
        // The one-element array lets the callback hand out the map; the method returns null if the
        // callback has not run by the time getMapAsync returns.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        return m[0];
    }

    /** Markers whose title starts with the given string resource; null gives the untitled ones. */
    static List<Marker> markers(GoogleMap map, Integer titleRes) {
        String t = titleRes == null ? null : RuntimeEnvironment.getApplication().getString(titleRes);
        List<Marker> l = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            // With no resource only untitled markers match; otherwise a title must begin with the
            // resolved string, and untitled markers are skipped.
            if (t == null ? m.getTitle() == null : m.getTitle() != null && m.getTitle().startsWith(t)) {
                l.add(m);
            }
        }
        return l;
    }

    /** Presses the map at the given point: a tap, or a long press when hold is set. */
    static void press(FragmentActivity a, LatLng at, boolean hold) {
        View v = a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The projection gives integer screen coordinates, so the touch lands on the pixel nearest
        // the point.
        Point p = map(a).getProjection().toScreenLocation(at);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        if (hold) {
            // Advancing the main looper by one second while the finger is down lets the long-press
            // timeout fire before the release.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Both events share one down time, so the view treats them as a single gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /** The camera the user left last time: the given point and zoom. */
    static void lastCamera(LatLng at, float zoom) {
        // Writes to the settings singleton, so the camera of the next activity built starts at
        // this point and zoom.
        SettingsDatabase s = SettingsDatabase.getInstance(RuntimeEnvironment.getApplication());
        s.setMapSetupLastLat(at.latitude);
        s.setMapSetupLastLng(at.longitude);
        s.setMapSetupZoom(zoom);
    }

    @Test
    public void resumeDrawsAllFourLayers() {
        lastCamera(HOME, 7);
        // the first start's own alarm (100 km, active) gets a circle, a switched-off one none
        new AlarmDatabase(RuntimeEnvironment.getApplication()).add(new Alarm("off", 1, 1, 0, 50, true, false, 0, 0, 0, false, false, false, false, false, 0, 0));

        GMapActivity activity = Robolectric.buildActivity(GMapActivity.class).setup().get();
        GoogleMap map = map(activity);
        // Report markers show up only after the load, so the test waits for them before counting
        // the other layers.
        idleUntil(() -> !markers(map, R.string.weather_info_dialog_title).isEmpty());

        assertFalse(markers(map, R.string.weather_flash).isEmpty());
        List<Marker> own = markers(map, null);
        // The own position is the only marker without a title.
        assertEquals(1, own.size());
        assertEquals(HOME, own.get(0).getPosition());

        List<Circle> circles = map.getCircles();
        assertEquals(1, circles.size());
        assertEquals(HOME, circles.get(0).getCenter());
        // The radius is in metres, so 100000 is the alarm's 100 km.
        assertEquals(100000, circles.get(0).getRadius(), 0);

        List<Polygon> shade = map.getPolygons();
        assertEquals(2, shade.size());
        for (Polygon p : shade) {
            assertEquals(Color.argb(128, 0, 0, 0), p.getFillColor());
        }
    }

    @Test
    public void removedAlarmAndAgedReportsLeaveTheMap() {
        lastCamera(HOME, 7);
        loadFromServer(); // one load only: a second one in flight would store the reports again
        ActivityController<GMapActivity> c = Robolectric.buildActivity(GMapActivity.class).setup();
        GoogleMap map = map(c.get());
        // seed reports 3 and 25 minutes old
        assertTrue(reportShownAt(map, 21.31) && reportShownAt(map, 21.35));
        assertEquals(1, map.getCircles().size());
        AlarmDatabase alarms = new AlarmDatabase(RuntimeEnvironment.getApplication());
        alarms.delete(alarms.getAll().get(0));
        // With the age limit at 10, the report 3 minutes old stays and the one 25 minutes old
        // goes.
        SettingsDatabase.getInstance(RuntimeEnvironment.getApplication()).setAge(10);

        // Pausing and resuming makes the activity redraw from the changed alarm list and age
        // limit.
        c.pause().resume();
        assertTrue(map.getCircles().isEmpty());
        assertTrue(reportShownAt(map, 21.31));
        assertFalse(reportShownAt(map, 21.35));
    }

    private static boolean reportShownAt(GoogleMap map, double lat) {
        // Matches on latitude alone within 1e-5 degrees, which is enough to tell the seed reports
        // apart.
        return markers(map, R.string.weather_info_dialog_title).stream().anyMatch(m -> Math.abs(m.getPosition().latitude - lat) < 1e-5);
    }
}
