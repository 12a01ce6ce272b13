/*
 * Tests the warning badge, the icon_uwz view of GMapActivity: once loaded it is visible, shows a
 * bitmap in the warning colour and opens InfoCenterActivity when clicked. At location (0, 0), and
 * also when the server is broken, it stays hidden. The first test needs NATIVE graphics mode so
 * that the badge's bitmap holds real pixel values.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


public class WarningBadgeTest extends AppTestBase {

    /**
     * Each call builds and sets up a fresh map screen, so a change to the stored location made
     * just before is used.
     */
    private static View badge() {
        return Robolectric.buildActivity(GMapActivity.class).setup().get().findViewById(R.id.icon_uwz);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void badgeShowsWarningColourAndOpensInfoCenter() {
        GMapActivity activity = Robolectric.buildActivity(GMapActivity.class).setup().get();
        View badge = activity.findViewById(R.id.icon_uwz);
        idleUntil(() -> badge.getVisibility() == View.VISIBLE);

        Bitmap bm = ((BitmapDrawable) ((ImageView) badge).getDrawable()).getBitmap();
        // -32768 is 0xFFFF8000 as ARGB, so the sampled pixel must be red 255, green 128 within 10
        // and blue 0, with its own alpha near 150 rather than opaque.
        int c = bm.getPixel(38, 38);
        assertEquals(Color.red(-32768), Color.red(c));
        assertEquals(Color.green(-32768), Color.green(c), 10);
        assertEquals(Color.blue(-32768), Color.blue(c));
        assertEquals(150, Color.alpha(c), 10);

        badge.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoCenterActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void badgeHiddenForColourZeroAndOnError() throws Exception {
        SettingsDatabase.getInstance(RuntimeEnvironment.getApplication()).setLocation(new LatLng(0, 0));
        View badge = badge();
        // drainTasks runs the pending background work, so the badge has made its visibility
        // decision before it is checked.
        drainTasks();
        assertEquals(View.GONE, badge.getVisibility());

        SettingsDatabase.getInstance(RuntimeEnvironment.getApplication()).setLocation(MainMapTest.HOME);
        // With the server failing the badge must end GONE, just as it does for the (0, 0)
        // location.
        withBrokenServer(() -> {
            View shown = badge();
            drainTasks();
            assertEquals(View.GONE, shown.getVisibility());
        });
    }
}
