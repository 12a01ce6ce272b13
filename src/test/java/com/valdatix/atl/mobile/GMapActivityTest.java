package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.valdatix.atl.mobile.data.db.SettingsDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GMapActivityTest extends AppTestBase {

    @Test
    public void mainScreenShowsVersionAndLastLoad() {
        GMapActivity activity = Robolectric.buildActivity(GMapActivity.class).setup().get();
        SettingsDatabase settings = SettingsDatabase.getInstance(activity);
        idleUntil(() -> settings.getLastLoadFromServer() > 0);

        assertEquals("Version 1.0 ", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        String shown = ((TextView) activity.findViewById(R.id.last_update_text)).getText().toString();
        assertNotEquals(" 01.01.1970", shown.substring(0, 11));
        assertTrue(shown, shown.matches(" \\d\\d\\.\\d\\d\\.\\d{4}, \\d\\d:\\d\\d"));
    }
}
