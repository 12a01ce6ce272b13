/*
 * Tests when Alarm.check lets an alert through and which title and text AlarmNotification shows.
 * Reports are placed by degree offsets from a fixed position, and the direction word in the text
 * follows that placement. Some tests move the default time zone to set the local hour, and
 * restoreZone puts it back after each test.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.valdatix.atl.mobile.comp.AlarmNotification;
import com.valdatix.atl.mobile.data.db.AlarmDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Alarm;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmRulesTest extends AppTestBase {

    /**
     * Captured when the test instance is built, so restoreZone can undo whatever localHour set.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Builds an alarm of the given type bits and count. The radius test shows that a report at 10
     * km matches and one at 10.5 km does not.
     */
    private static Alarm alarm(String name, int type, int count) {
        return new Alarm(name, type, count, 0, 10, false, true, 0, 0, 0, false, false, false, false, false, 0, 0);
    }

    /** A report the given degrees north and east of the default position. */
    private static Weatherbase report(int type, float km, int count, double north, double east) {
        // Y takes the north offset and X the east offset, both in degrees added to the fixed
        // position.
        Weatherbase wb = new Weatherbase();
        wb.setType(type);
        wb.setDistance(km);
        wb.setCount(count);
        wb.setY((float) (21.312405 + north));
        wb.setX((float) (-157.859219 + east));
        return wb;
    }

    /**
     * One report of type 256, 1 km away at the fixed position, with count 1.
     */
    private static final Weatherbase RAIN = report(256, 1f, 1, 0, 0);

    /** Moves the default time zone so that the local hour is the given one. */
    private static void localHour(int hour) {
        // Finds the offset that turns the current UTC hour into the wanted hour. For example,
        // wanting 3 at UTC hour 22 gives (3-22)%24 = -19, then +24 and %24 gives 5, so the zone is
        // "GMT+05:00". Wanting 22 at UTC 3 gives 19, which is above 12 and is folded to -5, so the
        // zone is "GMT-05:00".
        int offset = ((hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
    }

    /** Fires the notification; returns its title and text. */
    private static String[] fire(Alarm alarm, Weatherbase wb) {
        Context app = RuntimeEnvironment.getApplication();
        new AlarmNotification(app, alarm, wb).fireNotification();
        // Each fire posts under notification id 1, so the read gets the newest one.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return new String[] {n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()};
    }

    @Test
    public void checkNeedsActiveAlarmTypeBitAndRadius() {
        // check passes when the report has the alarm's type bit among others (8|256), and fails
        // without that bit, outside the radius, or when the alarm is inactive.
        Alarm rain = alarm("Regen", 256, 0);
        assertTrue(rain.check(report(8 | 256, 10f, 1, 0, 0)));
        assertFalse(rain.check(report(8, 1f, 1, 0, 0)));
        assertFalse(rain.check(report(256, 10.5f, 1, 0, 0)));
        rain.setActiv(false);
        assertFalse(rain.check(RAIN));
    }

    @Test
    public void checkPausesTwoHoursAfterAnAlert() {
        Alarm rain = alarm("Regen", 256, 0);
        // 7200000 ms is two hours. An alert one minute short of that blocks the next one, and one
        // minute past it lets the next one through.
        rain.setLastAlert(System.currentTimeMillis() - 7200000 + 60000);
        assertFalse(rain.check(RAIN));
        rain.setLastAlert(System.currentTimeMillis() - 7200000 - 60000);
        assertTrue(rain.check(RAIN));
    }

    @Test
    public void checkSleepsOnlyInsideItsWindow() {
        // The window 22 to 6 wraps past midnight. Hours 22 and 3 sleep, and hour 6 does not, so
        // the end hour is outside the window. With 0 as the start, hour 0 itself sleeps.
        Alarm rain = alarm("Regen", 256, 0);
        rain.setSleepHourFrom(22);
        rain.setSleepHourTill(6);
        localHour(22);
        assertFalse(rain.check(RAIN));
        localHour(3);
        assertFalse(rain.check(RAIN));
        localHour(6);
        assertTrue(rain.check(RAIN));

        rain.setSleepHourFrom(0);
        localHour(0);
        assertFalse(rain.check(RAIN));
        localHour(6);
        assertTrue(rain.check(RAIN));
    }

    @Test
    public void storedAlarmAlertsFromItsCountOfMatches() {
        // With count 2, the stored alarm returns false for the first two matching reports, and the
        // third is the first to give true.
        AlarmDatabase db = new AlarmDatabase(RuntimeEnvironment.getApplication());
        db.add(alarm("Regen", 256, 2));
        Alarm stored = db.getAll().get(1);
        assertFalse(stored.check(RAIN));
        assertFalse(stored.check(RAIN));
        assertTrue(stored.check(RAIN));
    }

    @Test
    public void flashTitleShowsIntensityAndDistanceOtherAlarmsTheirName() {
        Alarm flash = alarm("Blitz", 1, 0);
        // Counts 34 and below read "Leichte", 35 to 74 read "Mittlere", and 75 reads "Starke".
        // 12.6 km shows as 13 in the title, and 12.4 km shows as 12 in the text, so distances are
        // rounded to the nearest km.
        int[] counts = {34, 35, 74, 75};
        String[] words = {"Leichte", "Mittlere", "Mittlere", "Starke"};
        for (int i = 0; i < counts.length; i++) {
            assertEquals(words[i] + " Blitzaktivität in 13 km", fire(flash, report(1, 12.6f, counts[i], 0.5, 0))[0]);
        }
        assertEquals("Blitze in 12 km Entfernung aus nördlicher Richtung, leichte Aktivität.",
                fire(flash, report(1, 12.4f, 1, 0.5, 0))[1]);

        // An alarm other than the flash alarm uses its name as the title. With count 2 the text
        // states 3 reports, and with count 0 it says "gemeldet" instead.
        String[] shown = fire(alarm("Regenalarm", 256, 2), report(256, 4.4f, 1, 0.5, 0));
        assertEquals("Regenalarm", shown[0]);
        assertEquals("3 Meldungen Regen, 4 km entfernt aus nördlicher Richtung.", shown[1]);
        assertEquals("Regen gemeldet, 4 km entfernt aus nördlicher Richtung.",
                fire(alarm("Regenalarm", 256, 0), report(256, 4.4f, 1, 0.5, 0))[1]);
    }

    @Test
    public void directionWordsFollowWhereTheReportLies() {
        // Eight offsets of 0.5 degrees, going clockwise from north, each paired with the direction
        // word at the same index.
        double[][] offsets = {{0.5, 0}, {0.5, 0.5}, {0, 0.5}, {-0.5, 0.5}, {-0.5, 0}, {-0.5, -0.5}, {0, -0.5}, {0.5, -0.5}};
        String[] words = {"nördlicher", "nordöstlicher", "östlicher", "südöstlicher", "südlicher", "südwestlicher",
                "westlicher", "nordwestlicher"};
        for (int i = 0; i < words.length; i++) {
            String text = fire(alarm("Blitz", 1, 0), report(1, 5f, 1, offsets[i][0], offsets[i][1]))[1];
            assertTrue(text, text.contains(" aus " + words[i] + " Richtung"));
        }
    }
}
