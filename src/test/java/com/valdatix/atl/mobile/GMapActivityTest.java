/*
 * Tests that the main screen shows the app version and the date of the last server load once that
 * load has finished, and that it asks for all missing permissions in one request.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.valdatix.atl.mobile.data.db.SettingsDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

public class GMapActivityTest extends AppTestBase {

    @Test
    public void mainScreenShowsVersionAndLastLoad() {
        GMapActivity activity = Robolectric.buildActivity(GMapActivity.class).setup().get();
        SettingsDatabase settings = SettingsDatabase.getInstance(activity);
        // Waits for the load to store its time. drainTasks then lets the screen receive the result
        // before the text is read.
        idleUntil(() -> settings.getLastLoadFromServer() > 0);
        drainTasks(); // the load stores its time before the screen hears of it

        assertEquals("Version 1.0 ", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        String shown = ((TextView) activity.findViewById(R.id.last_update_text)).getText().toString();
        // A date of 01.01.1970 would mean the time 0 was shown. The pattern requires date, comma
        // and hh:mm after a leading space.
        assertNotEquals(" 01.01.1970", shown.substring(0, 11));
        assertTrue(shown, shown.matches(" \\d\\d\\.\\d\\d\\.\\d{4}, \\d\\d:\\d\\d"));
    }

    @Test
    public void missingPermissionsAreAskedForInOneRequest() {
        GMapActivity activity = Robolectric.buildActivity(GMapActivity.class).setup().get();
        // The last request must hold the camera permission and both location permissions together.
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.toString(), asked.containsAll(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)));
    }
}
