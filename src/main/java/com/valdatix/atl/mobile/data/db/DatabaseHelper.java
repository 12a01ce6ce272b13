/*
 * Creates and migrates the app's SQLite database with alarm, weather and settings tables, and
 * converts Alarm objects to and from alarm rows. SQLiteOpenHelper calls onCreate on a fresh
 * database and onUpgrade when the stored version is below DATABASE_VERSION, and getInstance hands
 * out one shared helper. toCV and toAlarm must stay in step with the alarm column order written in
 * onCreate, because toAlarm reads columns by position.
 */
package com.valdatix.atl.mobile.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdatix.atl.mobile.R;
import com.valdatix.atl.mobile.data.db.pojo.Alarm;
import com.valdatix.atl.mobile.util.Constants;

public class DatabaseHelper extends SQLiteOpenHelper implements Constants {
    /**
     * onUpgrade's branches cover stored versions up to 9, while onCreate builds the version-10
     * schema directly; raising this makes SQLiteOpenHelper call onUpgrade with the stored version
     * as oldVersion.
     */
    protected static final int DATABASE_VERSION = 10;

    private static DatabaseHelper _myself = null;

    /**
     * Synchronized so two threads cannot build two helpers; the context passed on the first call
     * is the one kept, and contexts passed later are ignored.
     */
    public synchronized static DatabaseHelper getInstance(Context context) {
        if (_myself == null) {
            _myself = new DatabaseHelper(context);
        }
        return _myself;
    }

    /**
     * Used only by onCreate, to read the name string for the default alarm.
     */
    protected Context context;


    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database file does not yet exist, and from onUpgrade for stored versions
        // below 3. The alarm columns are created in the order toAlarm reads them, from id at index
        // 0 to sleep_till at index 17.
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ");
        sb.append("alarm");
        sb.append(" (");
        sb.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("name").append(" TEXT,");
        sb.append("weathertype").append(" INTEGER,");
        sb.append("weathercount").append(" INTEGER,");
        sb.append("prio").append(" INTEGER,");
        sb.append("radius").append(" INTEGER,");
        sb.append("show_radius").append(" INTEGER,");
        sb.append("isactiv").append(" INTEGER,");
        sb.append("last_check").append(" REAL,");
        sb.append("last_alert").append(" REAL,");
        sb.append("count_alert").append(" INTEGER,");
        sb.append("a_led").append(" INTEGER,");
        sb.append("a_sound").append(" INTEGER,");
        sb.append("a_sound_on").append(" INTEGER,");
        sb.append("a_speech").append(" INTEGER,");
        sb.append("a_vib").append(" INTEGER,");
        sb.append("sleep_from").append(" INTEGER,");
        sb.append("sleep_till").append(" INTEGER");
        sb.append(");");
        String sql = sb.toString();

        db.execSQL(sql);


        // Matches the end state onUpgrade reaches, including the src column it adds for version
        // 10.
        sql = "CREATE TABLE weather"
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "amount INTEGER, distance REAL, " +
                "x REAL, y REAL, " +
                "type INTEGER, " +
                "time REAL, " +
                "infotext TEXT, " +
                "src TEXT, " +
                "temperature INTEGER" +
                ");";
        db.execSQL(sql);

        //indices for fast location search
        sql = "CREATE INDEX IF NOT EXISTS IDX_weather_X ON weather (x);";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS IDX_weather_Y ON weather (y);";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS IDX_weather_TYPE ON weather (type);";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS IDX_weather_TIME ON weather (time);";
        db.execSQL(sql);


        sql = "CREATE TABLE settings"
                + " (skey TEXT PRIMARY KEY, "
                + "svalue TEXT);";
        db.execSQL(sql);


        // Seeds one active alarm of type WEATHER_TYPE_FLASH with weather count 0, radius 100, show
        // radius, LED, sound and vibration on, and both sleep hours 0; its id is 0, so toCV omits
        // it and AUTOINCREMENT assigns one.
        Alarm startAlarm = new Alarm(this.context.getResources().getString(R.string.alarmmanager_new), WEATHER_TYPE_FLASH, 0, 0, 100, true, true, 0, 0, 0, true, true, false, false, true, 0, 0);
        db.insert("alarm", null, toCV(startAlarm));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        System.out.println("ON UPGRADE: " + oldVersion + " > " + newVersion);
        String sql;


        // The branches are separate ifs, so an old database passes through every later step. From
        // version 1, onCreate rebuilds everything, the version-7 and version-8 steps then drop and
        // recreate weather without src, the version-9 step restores the indexes lost with that
        // drop, and the version-10 step adds src back.
        if (oldVersion < 3) {
            sql = "DROP TABLE IF EXISTS weather";
            db.execSQL(sql);
            sql = "DROP TABLE IF EXISTS alarm";
            db.execSQL(sql);
            this.onCreate(db);
        } else if (oldVersion < 5) {
            sql = "CREATE TABLE IF NOT EXISTS settings"
                    + " (skey TEXT PRIMARY KEY, "
                    + "svalue TEXT);";
            db.execSQL(sql);
        }
        if (oldVersion < 7) {
            sql = "DROP TABLE IF EXISTS weather";
            db.execSQL(sql);

            sql = "CREATE TABLE weather ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "amount INTEGER, "
                    + "distance REAL, "
                    + "x REAL, "
                    + "y REAL, "
                    + "type INTEGER, "
                    + "time REAL, "
                    + "infotext TEXT"
                    + ");";
            db.execSQL(sql);

            // Removes only this one settings entry when the weather table is rebuilt here; other
            // settings rows stay.
            db.delete("settings", "skey = ?", new String[]{"last-load-from-server"});
        }
        if (oldVersion < 8) {
            sql = "DROP TABLE IF EXISTS weather";
            db.execSQL(sql);

            sql = "CREATE TABLE weather ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "amount INTEGER, "
                    + "distance REAL, "
                    + "x REAL, "
                    + "y REAL, "
                    + "type INTEGER, "
                    + "time REAL, "
                    + "infotext TEXT, "
                    + "temperature INTEGER"
                    + ");";
            db.execSQL(sql);


            db.delete("settings", "skey = ?", new String[]{"last-load-from-server"});
        }
        if (oldVersion < 9) {
            //indices since v9
            sql = "CREATE INDEX IF NOT EXISTS IDX_weather_X ON weather (x);";
            db.execSQL(sql);
            sql = "CREATE INDEX IF NOT EXISTS IDX_weather_Y ON weather (y);";
            db.execSQL(sql);
            sql = "CREATE INDEX IF NOT EXISTS IDX_weather_TYPE ON weather (type);";
            db.execSQL(sql);
            sql = "CREATE INDEX IF NOT EXISTS IDX_weather_TIME ON weather (time);";
            db.execSQL(sql);
        }
        // Existing weather rows get NULL in the new src column.
        if(oldVersion < 10) {
            sql = "ALTER TABLE weather ADD COLUMN src TEXT;";
            db.execSQL(sql);
        }
    }

    /**
     * Booleans are stored as 1 or 0 in the INTEGER columns, which toAlarm turns back with != 0.
     * The id is put only when positive, so an alarm with id 0 is inserted as a new row with an
     * assigned key.
     */
    public ContentValues toCV(Alarm alarm) {
        ContentValues cv = new ContentValues();
        cv.put("a_led", alarm.isAlertLED());
        cv.put("a_sound", alarm.isAlertSound());
        cv.put("a_sound_on", alarm.isAlertSoundAllwaysOn());
        cv.put("a_speech", alarm.isAlertSpeech());
        cv.put("a_vib", alarm.isAlertVib());
        cv.put("count_alert", alarm.getCountAlerts());
        if (alarm.getId() > 0) {
            cv.put("id", alarm.getId());
        }
        cv.put("isactiv", alarm.isActiv());
        cv.put("last_alert", alarm.getLastAlert());
        cv.put("last_check", alarm.getLastCheck());
        cv.put("name", alarm.getName());
        cv.put("prio", alarm.getPrio());
        cv.put("radius", alarm.getRadius());
        cv.put("show_radius", alarm.isShowRadius());
        cv.put("sleep_from", alarm.getSleepHourFrom());
        cv.put("sleep_till", alarm.getSleepHourTill());
        cv.put("weathercount", alarm.getWeatherCount());
        cv.put("weathertype", alarm.getWeatherType());

        return cv;
    }

    /**
     * Reads by column index, so the cursor must return all 18 alarm columns in table order, as
     * SELECT * on alarm does; last_check and last_alert are REAL columns read back as long.
     */
    public Alarm toAlarm(Cursor cursor) {
        Alarm alarm = new Alarm();
        alarm.setId(cursor.getInt(0));
        alarm.setName(cursor.getString(1));
        alarm.setWeatherType(cursor.getInt(2));
        alarm.setWeatherCount(cursor.getInt(3));
        alarm.setPrio(cursor.getInt(4));
        alarm.setRadius(cursor.getInt(5));
        alarm.setShowRadius(cursor.getInt(6) != 0);
        alarm.setActiv(cursor.getInt(7) != 0);
        alarm.setLastCheck(cursor.getLong(8));
        alarm.setLastAlert(cursor.getLong(9));
        alarm.setCountAlerts(cursor.getInt(10));
        alarm.setAlertLED(cursor.getInt(11) != 0);
        alarm.setAlertSound(cursor.getInt(12) != 0);
        alarm.setAlertSoundAllwaysOn(cursor.getInt(13) != 0);
        alarm.setAlertSpeech(cursor.getInt(14) != 0);
        alarm.setAlertVib(cursor.getInt(15) != 0);
        alarm.setSleepHourFrom(cursor.getInt(16));
        alarm.setSleepHourTill(cursor.getInt(17));

        return alarm;
    }


}
