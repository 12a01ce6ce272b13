/*
 * Drives the app under Robolectric the way a user would: it opens the main map activity, waits for
 * the first server load to be recorded in the settings, and taps the position button. It then
 * starts the RadarBlue watch face engine and pushes weather to the watch. Finally it prints the
 * version, last update, warning badge and map contents and saves PNG images of the main screen and
 * the watch face under target/.
 */
package com.valdatix.atl.mobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.valdatix.atl.mobile.GMapActivity;
import com.valdatix.atl.mobile.R;
import com.valdatix.atl.mobile.RadarBlue;
import com.valdatix.atl.mobile.data.WeatherService;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app under Robolectric as a user starts it, against the weather server's
 * stand-in (stubs/with-server.sh), prints what the main screen shows and saves screenshots of the
 * main screen and the RadarBlue watch face under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class StartApp {

    @Test
    public void start() throws IOException {
        // Installed before the activity starts so the app's http requests already go through this
        // handler.
        AndroidHttp.install();
        GMapActivity main = Robolectric.buildActivity(GMapActivity.class).setup().get();
        SettingsDatabase settings = SettingsDatabase.getInstance(main);
        // Waits, at most 5 s, until the settings record a load time above zero.
        idle(() -> settings.getLastLoadFromServer() > 0);
        View root = main.getWindow().getDecorView();
        clickText(root, main.getString(R.string.main_position));
        // A condition that is never true runs the looper for the full 5 s, so posted work from the
        // click can finish.
        idle(() -> false);

        RadarBlue face = Robolectric.setupService(RadarBlue.class);
        RadarBlue.Engine engine = (RadarBlue.Engine) face.onCreateEngine();
        // The engine is created and made visible before sendToWatch, and the looper then runs for
        // 5 s, so the watch has been fed before it is drawn.
        engine.onCreate(null);
        engine.onVisibilityChanged(true);
        WeatherService.getInstance(main).sendToWatch();
        idle(() -> false);

        System.out.println("== main screen");
        System.out.println(text(main, R.id.app_version) + "| last update:" + text(main, R.id.last_update_text));
        ImageView badge = (ImageView) main.findViewById(R.id.icon_uwz);
        System.out.println("warning badge: " + (badge.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        SupportMapFragment fragment = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        // The one-element array lets the lambda hand out the map; the next line reads it straight
        // away, so this relies on the callback having run inside getMapAsync.
        fragment.getMapAsync(m -> map[0] = m);
        System.out.println("camera: " + map[0].getCameraPosition().target + " zoom " + map[0].getCameraPosition().zoom);
        for (Marker m : map[0].getMarkers()) {
            System.out.println("marker: " + m.getTitle() + " at " + m.getPosition());
        }
        for (Circle c : map[0].getCircles()) {
            System.out.println("circle: " + Math.round(c.getRadius()) + " m around " + c.getCenter());
        }
        System.out.println("polygons: " + map[0].getPolygons().size());

        // The bitmap matches the decor view's laid-out size and draw renders the whole view tree
        // onto it.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        save(screen, "target/main-screen.png");
        Bitmap watch = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // The bounds Rect matches the 400 by 400 bitmap so the face fills the image.
        engine.onDraw(new Canvas(watch), new Rect(0, 0, 400, 400));
        save(watch, "target/watch-face.png");
    }

    private static String text(GMapActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the first view whose text matches; no match makes get(0) throw
     * IndexOutOfBoundsException.
     */
    private static void clickText(View root, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<View>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static void save(Bitmap b, String path) throws IOException {
        // The path is relative to the working directory, so target/ must already exist or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }

    /** Runs the main looper until done, at most 5 s. */
    private static void idle(BooleanSupplier done) {
        // The condition is checked before each pass, so an already true condition returns at once;
        // an interrupt also ends the wait early.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause gives background threads time to post results before the next looper
                // pass.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
