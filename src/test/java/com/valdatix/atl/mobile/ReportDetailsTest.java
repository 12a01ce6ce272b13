/*
 * Checks what tapping a report marker does on the map screen. markerAt finds a report marker at a
 * point, and the tests tap it through MainMapTest.press: an ordinary report opens a details dialog
 * whose spam button marks its author and deletes it, while an image report starts the picture
 * viewer. Each test puts the camera on the report before starting, so the tap lands on it.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.valdatix.atl.mobile.data.db.WeatherDatabase;
import com.valdatix.atl.mobile.data.db.DatabaseHelper;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class ReportDetailsTest extends AppTestBase {

    private static Marker markerAt(GoogleMap map, LatLng at) {
        for (Marker m : MainMapTest.markers(map, R.string.weather_info_dialog_title)) {
            // Both coordinates must lie within 1e-5 degrees; the first match is returned, or null
            // if none.
            if (Math.abs(m.getPosition().latitude - at.latitude) < 1e-5
                    && Math.abs(m.getPosition().longitude - at.longitude) < 1e-5) {
                return m;
            }
        }
        return null;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void tapShowsReportDetailsAndSpamRemovesIt() {
        // seed report of user 1003: thunderstorm and rain, 22 °C, 25 min old, about 6 km from home
        LatLng at = new LatLng(21.35, -157.90);
        MainMapTest.lastCamera(at, 12);
        loadFromServer(); // one load only: a second one in flight would store the report again
        GMapActivity a = Robolectric.buildActivity(GMapActivity.class).setup().get();
        GoogleMap map = MainMapTest.map(a);
        idleUntil(() -> markerAt(map, at) != null);
        // The marker's snippet carries the report id, used at the end to confirm the deletion.
        int id = Integer.parseInt(markerAt(map, at).getSnippet());

        MainMapTest.press(a, at, false);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.weather_thunderstorm), text(d, R.id.weather_info_dialog_item_1));
        assertEquals(a.getString(R.string.weather_rain), text(d, R.id.weather_info_dialog_item_2));
        // The report has two weather kinds, so the third slot is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.weather_info_dialog_item_3).getVisibility());
        assertEquals("22 °C", text(d, R.id.weather_info_dialog_temp));
        int age = Integer.parseInt(text(d, R.id.weather_info_dialog_age).replace(" min", ""));
        // The age is counted from the report time and grows while the test runs, so any value from
        // 25 to 59 passes.
        assertTrue("" + age, age >= 25 && age < 60);
        assertEquals("6 km", text(d, R.id.weather_info_dialog_distance));
        assertEquals("Gewitter mit Windhose", text(d, R.id.weather_info_dialog_infotext));

        View spam = d.findViewById(R.id.weather_info_dialog_spam_button);
        assertEquals(View.VISIBLE, spam.getVisibility());
        spam.performClick();
        assertFalse(d.isShowing());
        // The spam mark for user 1003 is read straight from the settings table, with the value 1
        // expected.
        Cursor c = DatabaseHelper.getInstance(a).getReadableDatabase().rawQuery(
                "select svalue from settings where skey = ?", new String[] {"USR_USR1003"});
        assertTrue(c.moveToFirst());
        assertEquals("1", c.getString(0));
        c.close();
        // Spam also deletes the report from the database and its marker from the map.
        assertNull(new WeatherDatabase(a).getById(id));
        assertNull(markerAt(map, at));
    }

    @Test
    public void tapOnImageReportOpensItsPicture() {
        LatLng at = new LatLng(21.47, -157.70);
        Weatherbase image = new Weatherbase();
        image.setTime(System.currentTimeMillis());
        image.setX((float) at.longitude);
        image.setY((float) at.latitude);
        image.setCount(1);
        image.setType(4096);
        image.setInfotext("7");
        image.setSource("USR42");
        // The hand-made report is stored before the activity starts, so it is drawn with the
        // others; its infotext becomes the viewer's id.
        new WeatherDatabase(RuntimeEnvironment.getApplication()).addWeather(Collections.singletonList(image));
        MainMapTest.lastCamera(image.getLatLng(), 12);
        GMapActivity a = Robolectric.buildActivity(GMapActivity.class).setup().get();
        GoogleMap map = MainMapTest.map(a);
        idleUntil(() -> markerAt(map, image.getLatLng()) != null);

        // A plain tap; for this report it starts the viewer instead of a dialog.
        MainMapTest.press(a, image.getLatLng(), false);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), next.getComponent().getClassName());
        // The infotext string "7" arrives as the integer extra "id".
        assertEquals(7, next.getIntExtra("id", -1));
        ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class, next).setup().get();
        String page = shownPage((WebView) view.findViewById(R.id.webview));
        assertTrue(page, page.contains("src='http://images.example:7979/AndroidServices/ImageView?ID=7'"));
    }
}
