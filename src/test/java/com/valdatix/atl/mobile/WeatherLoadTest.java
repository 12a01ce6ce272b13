/*
 * Tests WeatherService.loadFromServer through its callback: each load passes a callback that
 * stores the report list or the string "error" in results, then waits until the results list
 * grows. A successful load stores just the received reports, with distances in km and times within
 * the last hour, and records the load time; a second load right after it returns an empty list.
 * Reports from a user marked as spam three times are skipped, while one mark is not enough, and a
 * malformed answer ends in onError with no load time recorded.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valdatix.atl.mobile.data.WeatherCallback;
import com.valdatix.atl.mobile.data.WeatherService;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.WeatherDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class WeatherLoadTest extends AppTestBase {

    /**
     * Each entry is a List of Weatherbase from onWeatherReceived, or the string "error" from
     * onError, in the order of the loads.
     */
    private final List<Object> results = new ArrayList<Object>();

    private void load(WeatherService service) {
        // The size before the call lets each load wait for its own callback, even when results
        // already holds entries from earlier loads.
        int before = results.size();
        service.loadFromServer(new WeatherCallback() {
            public void onWeatherReceived(List<Weatherbase> wbs, int diffInMin) {
                results.add(wbs);
            }

            public void onProgress(int progress) {
            }

            public void onError() {
                results.add("error");
            }
        });
        idleUntil(() -> results.size() > before);
    }

    @Test
    public void loadStoresTheServersReportsWithKmDistances() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsDatabase settings = SettingsDatabase.getInstance(app);
        WeatherDatabase db = new WeatherDatabase(app);
        Weatherbase old = new Weatherbase();
        old.setType(1);
        // 25 hours before now, 90,000,000 ms, so the seeded strike is older than a day.
        old.setTime(System.currentTimeMillis() - 25 * 3600 * 1000L);
        db.addWeather(List.of(old));
        long start = System.currentTimeMillis();

        load(WeatherService.getInstance(app));

        List<?> received = (List<?>) results.get(0);
        // 24 * 60 + 60 is 1500 minutes, 25 hours; the count must equal the received list, so the
        // seeded strike may not be among the reports returned here.
        List<Weatherbase> stored = db.getAll(24 * 60 + 60);
        assertEquals(received.size(), stored.size());
        assertTrue(stored.size() >= 11);
        for (Weatherbase w : stored) {
            assertTrue("km", w.getDistance() >= 0 && w.getDistance() < 50);
            // Every stored report must be from within the hour before the load started.
            assertTrue(start - w.getTime() <= 60 * 60 * 1000L);
        }
        assertTrue(settings.getLastLoadFromServer() >= start);

        load(WeatherService.getInstance(app));
        // The second call comes right after the first, and it must deliver an empty list, not an
        // error.
        assertTrue("under a minute: nothing loaded", ((List<?>) results.get(1)).isEmpty());
    }

    @Test
    public void reportsOfAUserMarkedAsSpamThreeTimesAreSkipped() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsDatabase settings = SettingsDatabase.getInstance(app);
        // USR1001 is marked three times and USR1002 once; only the first may be skipped.
        for (int i = 0; i < 3; i++) {
            settings.addBadUser("USR1001");
        }
        settings.addBadUser("USR1002");

        load(WeatherService.getInstance(app));

        List<String> sources = new ArrayList<String>();
        for (Weatherbase w : new WeatherDatabase(app).getAll(60)) {
            sources.add(w.getSource());
        }
        assertFalse(sources.contains("USR1001"));
        assertTrue(sources.contains("USR1002"));
    }

    @Test
    public void aMalformedAnswerEndsInOnError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        withBrokenServer(() -> load(WeatherService.getInstance(app)));
        assertEquals("error", results.get(0));
        // A failed load must leave the last-load time at 0, its value when no load has yet
        // succeeded.
        assertEquals(0, SettingsDatabase.getInstance(app).getLastLoadFromServer());
    }
}
