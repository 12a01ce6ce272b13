/*
 * Opens the map setup panel and checks that each control stores its choice in settings and changes
 * the drawn map at once. The test first waits until report and flash markers are both shown, so
 * the loss of each layer can be seen. The darkness bar is moved by raw touch events, the map type
 * by its spinner, and the layers by clicks, with flashes switched off before weather so weather
 * markers can be seen to survive the first click.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polygon;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class MapSetupTest extends AppTestBase {

    @Test
    public void mapSetupStoresChoicesAndRedrawsLayers() {
        MainMapTest.lastCamera(MainMapTest.HOME, 7);
        GMapActivity a = Robolectric.buildActivity(GMapActivity.class).setup().get();
        SettingsDatabase settings = SettingsDatabase.getInstance(a);
        GoogleMap map = MainMapTest.map(a);
        idleUntil(() -> !MainMapTest.markers(map, R.string.weather_info_dialog_title).isEmpty()
                && !MainMapTest.markers(map, R.string.weather_flash).isEmpty());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mapsetup));
        assertEquals(View.VISIBLE, a.findViewById(R.id.mapSetupContainer).getVisibility());
        // Idling after the panel opens lets layout run, so the seek bar has the width the touch
        // position is computed from.
        shadowOf(Looper.getMainLooper()).idle();

        SeekBar dark = a.findViewById(R.id.mapSetupDarkness);
        long t = SystemClock.uptimeMillis();
        // drag the darkness bar to 80 %
        float y = dark.getHeight() / 2f;
        // x lies 80 % along the track between the paddings; with width 500 and paddings 20 it
        // would be 20 + 0.8 × 460 = 388.
        float x = dark.getPaddingLeft() + 0.8f * (dark.getWidth() - dark.getPaddingLeft() - dark.getPaddingRight());
        dark.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        dark.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        dark.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(80, settings.getMapSetupDarkness());
        for (Polygon p : map.getPolygons()) {
            // Darkness 80 gives alpha 0.8 × 255 = 204.
            assertEquals(Color.argb(204, 0, 0, 0), p.getFillColor());
        }

        Spinner type = a.findViewById(R.id.mapSetupMap);
        type.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, settings.getMapSetupMap());
        // Spinner position 2 is stored unchanged and maps to the terrain type.
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());

        CheckBox flash = a.findViewById(R.id.mapSetupFlashes);
        flash.performClick();
        assertFalse(flash.isChecked());
        assertFalse(settings.getLayerFlash());
        assertTrue(MainMapTest.markers(map, R.string.weather_flash).isEmpty());
        assertFalse(MainMapTest.markers(map, R.string.weather_info_dialog_title).isEmpty());

        CheckBox weather = a.findViewById(R.id.mapSetupWeather);
        weather.performClick();
        assertFalse(weather.isChecked());
        assertFalse(settings.getLayerWeather());
        assertTrue(MainMapTest.markers(map, R.string.weather_info_dialog_title).isEmpty());
    }
}
