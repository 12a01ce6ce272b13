/*
 * Keeps alarms in the "alarm" table through the shared DatabaseHelper, which turns Alarm objects
 * into rows and rows back into Alarm objects. Ordering rests on the prio column: getAll sorts
 * ascending by prio, add gives a new alarm one more than the last alarm's prio, and raisePrio
 * swaps prio with the alarm sorted just before and writes both rows back. update, delete and
 * getAlarm match rows by id.
 */
package com.valdatix.atl.mobile.data.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatix.atl.mobile.data.db.pojo.Alarm;
import com.valdatix.atl.mobile.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class AlarmDatabase implements Constants {
    /**
     * Shared helper obtained from DatabaseHelper.getInstance; every read and write below goes
     * through it.
     */
    private DatabaseHelper helper;

    public AlarmDatabase(Context ctx) {
        super();
        helper = DatabaseHelper.getInstance(ctx);
    }

    /**
     * The new prio comes from the last element of getAll, which is sorted by prio. Example: stored
     * prios 0, 3, 4 give the new alarm 5; an empty table gives 0. The passed Alarm's prio is
     * overwritten before the insert.
     */
    public void add(Alarm a) {
        int prio = 0;
        List<Alarm> all = getAll();
        if (!all.isEmpty()) {
            Alarm last = all.get(all.size() - 1);
            prio = last.getPrio() + 1;
        }

        a.setPrio(prio);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insert ("alarm", null, helper.toCV(a));
    }

    // Swaps the priority with the alarm directly before this one
    public void raisePrio(Alarm me) {
        // Walks the prio-sorted list, remembering the previous alarm until the id matches; if me
        // is first, before stays null and nothing changes.
        List<Alarm> all = getAll();
        Alarm before = null;
        for (Alarm a: all) {
            if (a.getId() == me.getId()) {
                break;
            }
            before = a;
        }
        if (before != null) {
        	// Example: prios 0, 1, 2 with me at 2 means before has 1, so me becomes 1 and before
        	// becomes 2.
        	int prio = before.getPrio();
        	before.setPrio(me.getPrio());
        	me.setPrio(prio);
        	update(me);
        	update(before);
        }
    }

    public void update(Alarm a) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.update("alarm", helper.toCV(a), "id = ?", new String[]{a.getId() + ""});
    }

    public void delete(Alarm a) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("alarm", "id = ?", new String[]{a.getId() + ""});
    }

    public Alarm getAlarm(int id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Same column list and ordering as getAll, filtered to one id; returns null when no row
        // matches.
        Cursor c = db.query ("alarm", new String[]{"id", "name", "weathertype", "weathercount", "prio", "radius", "show_radius", "isactiv", "last_check", "last_alert", "count_alert", "a_led", "a_sound", "a_sound_on", "a_speech", "a_vib", "sleep_from", "sleep_till"}, "id = ?", new String[]{id + ""}, null, null, "prio");
        if (c != null && c.moveToFirst()) {
            Alarm result = helper.toAlarm(c);
            c.close();
            return result;
        } else {
            c.close();
            return null;
        }
    }
    public List<Alarm> getAll() {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Ascending prio order here is what add and raisePrio depend on.
        Cursor c = db.query ("alarm", new String[]{"id", "name", "weathertype", "weathercount", "prio", "radius", "show_radius", "isactiv", "last_check", "last_alert", "count_alert", "a_led", "a_sound", "a_sound_on", "a_speech", "a_vib", "sleep_from", "sleep_till"}, null, null, null, null, "prio");
        if (c != null && c.moveToFirst()) {
            List<Alarm> result = new ArrayList<Alarm> (c.getCount());
            do {
                result.add(helper.toAlarm(c));
            } while (c.moveToNext());
            c.close();
            return result;
        } else {
            c.close();
            return new ArrayList<Alarm> (0);
        }
    }
}
