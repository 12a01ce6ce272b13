/*
 * Follows a photo report from the photo button through a camera activity registered by the test to
 * the upload and back. pressPhotoButton returns the capture intent the app started, cameraTakes
 * writes a picture to the file it names, and handing that intent back as a result makes the app
 * send the picture. Calls must go in that order. The tests then wait for the success toast or
 * check the error toast, and the first one reloads reports until the upload comes back as a report
 * whose picture can be fetched.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.WeatherDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;
import com.valdatix.atl.mobile.util.UniqueIDGenerator;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

public class PhotoReportTest extends AppTestBase {

    @After
    public void clearFileProviderPaths() throws Exception {
        // FileProvider keeps path mappings in a static map; emptying it after each test keeps
        // later tests from reusing entries built for an earlier test's application.
        Field f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    private static Weatherbase imageReport(GMapActivity a) {
        // A report counts when its type is 4096 and its source is "USR" plus the id from
        // UniqueIDGenerator; null means it has not arrived yet.
        String source = "USR" + UniqueIDGenerator.getUniqueId(a);
        for (Weatherbase w : new WeatherDatabase(a).getWeather(5)) {
            if (w.getType() == 4096 && source.equals(w.getSource())) {
                return w;
            }
        }
        return null;
    }

    /** Presses the photo button with a camera app installed; gives the camera's intent. */
    private static Intent pressPhotoButton(GMapActivity a) {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Without an activity matching the capture action in the default category, the intent
        // would not resolve and no camera would start.
        pm.addIntentFilterForActivity(camera, filter);

        SettingsActivityTest.button(a, R.string.main_photo).performClick();
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** The camera stores a 40x30 picture where the intent asks. */
    private static void cameraTakes(GMapActivity a, Intent capture) throws Exception {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The file goes into the cache directory under the last segment of the output URI, where
        // the test expects the app to read it.
        try (OutputStream os = new FileOutputStream(new File(a.getCacheDir(), output.getLastPathSegment()))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }

    @Test
    public void photoIsUploadedAndComesBackAsImageReport() throws Exception {
        ActivityController<GMapActivity> c = Robolectric.buildActivity(GMapActivity.class).setup();
        GMapActivity a = c.get();
        SettingsDatabase settings = SettingsDatabase.getInstance(a);
        idleUntil(() -> settings.getLastLoadFromServer() > 0);
        Intent capture = pressPhotoButton(a);
        cameraTakes(a, capture);
        // receiveResult matches the intent to its request code, so the app handles it as the
        // camera's answer.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        idleUntil(() -> a.getString(R.string.view_sendweather_done).equals(ShadowToast.getTextOfLatestToast()));

        // the next load (on resume, once the last one is old enough) brings the picture's report
        settings.setLastLoadFromServer(System.currentTimeMillis() - 3 * 60000);
        c.pause().resume();
        idleUntil(() -> imageReport(a) != null);
        // the picture the app decoded from the camera's file and sent as JPEG
        BufferedImage sent = ImageIO.read(new URL("http://images.example:7979/AndroidServices/ImageView?ID=" + imageReport(a).getInfotext()));
        // The fetched picture has the size the camera wrote, so the app sent it at that size.
        assertEquals(40, sent.getWidth());
        assertEquals(30, sent.getHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the files for real
    public void photoSurvivesRecreationAndFailuresAreReported() throws Exception {
        ActivityController<GMapActivity> c = Robolectric.buildActivity(GMapActivity.class).setup();
        Intent capture = pressPhotoButton(c.get());
        cameraTakes(c.get(), capture);
        // the system recreates the map while the camera is open
        c.recreate();
        GMapActivity a = c.get();
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        idleUntil(() -> a.getString(R.string.view_sendweather_done).equals(ShadowToast.getTextOfLatestToast()));

        // the camera reports success but leaves the file empty
        Intent empty = pressPhotoButton(a);
        shadowOf(a).receiveResult(empty, Activity.RESULT_OK, null);
        // An empty file fails before any upload, so the error toast is already there without
        // waiting.
        assertEquals(a.getString(R.string.view_sendweather_err), ShadowToast.getTextOfLatestToast());

        // the server refuses the picture
        Intent refused = pressPhotoButton(a);
        cameraTakes(a, refused);
        // The toast count taken here lets the test wait for the next toast, whatever its text.
        int toasts = ShadowToast.shownToastCount();
        withBrokenServer(500, () -> {
            shadowOf(a).receiveResult(refused, Activity.RESULT_OK, null);
            // The wait sits inside the block, so the result is handled while the broken server is
            // in place.
            idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        });
        assertEquals(a.getString(R.string.view_sendweather_err), ShadowToast.getTextOfLatestToast());
    }
}
