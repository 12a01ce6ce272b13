/*
 * Holds one alarm's settings and alert state as mapped to an alarm row, and decides through check
 * whether a weather point should raise that alarm. check applies its filters in order (active,
 * weather type, distance, re-alarm pause, sleep window) and only then counts the match, returning
 * true once enough matches have been counted. The match counter is not stored in the database, and
 * no shown code resets it.
 */
package com.valdatix.atl.mobile.data.db.pojo;

import com.valdatix.atl.mobile.util.Constants;

import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;

public class Alarm implements Serializable, Constants {

    private static final long serialVersionUID = -3627566499815660660L;

    /**
     * A value of 0 or less means the alarm has no row key yet; toCV leaves it out then.
     */
    private int id;
    private String name;
    private int weatherType;
    private int weatherCount;
    private int prio;
    private int radius;
    private boolean showRadius;
    private boolean isActiv;
    private long lastCheck;
    /**
     * check subtracts this from System.currentTimeMillis, so it is read as epoch milliseconds, and
     * 0 counts as never alerted.
     */
    private long lastAlert;
    private int countAlerts;
    private boolean alertLED;
    private boolean alertSound;
    private boolean alertSoundAllwaysOn;
    private boolean alertSpeech;
    private boolean alertVib;
    /**
     * Compared with HOUR_OF_DAY in check, so read as hours 0–23.
     */
    private int sleepHourFrom;
    private int sleepHourTill;

    /**
     * Counts matches that passed every filter in check. The no-argument constructor, which toAlarm
     * uses, leaves it at 0; the full constructor starts it at weatherCount + 1.
     */
    private int checkWeatherTypeCount = 0;

    public Alarm() {
    }

    public Alarm(String name, int weatherType, int weatherCount, int prio, int radius, boolean showRadius, boolean isActiv, long lastCheck, long lastAlert, int countAlerts, boolean alertLED, boolean alertSound, boolean alertSoundAllwaysOn, boolean alertSpeech, boolean alertVib, int sleepHourFrom, int sleepHourTill) {
        super();
        this.name = name;
        this.weatherType = weatherType;
        this.weatherCount = weatherCount;

        // Starting at the threshold that check compares against means the first passing match
        // already returns true. Example: weatherCount 2 starts the counter at 3, and one match
        // raises it to 4, which is >= 3.
        this.checkWeatherTypeCount = (weatherCount + 1);

        this.prio = prio;
        this.radius = radius;
        this.showRadius = showRadius;
        this.isActiv = isActiv;
        this.lastCheck = lastCheck;
        this.lastAlert = lastAlert;
        this.countAlerts = countAlerts;
        this.alertLED = alertLED;
        this.alertSound = alertSound;
        this.alertSoundAllwaysOn = alertSoundAllwaysOn;
        this.alertSpeech = alertSpeech;
        this.alertVib = alertVib;
        this.sleepHourFrom = sleepHourFrom;
        this.sleepHourTill = sleepHourTill;
    }

    /**
     * checks whether the weather point matches this alarm's type and radius,
     * outside the sleep hours and the alert pause, and counts the matches
     *
     * @param weatherbase, Weatherbase
     * @return true, if this alarm needs alerting
     */
    public boolean check(Weatherbase weatherbase) {
        if (this.isActiv == false)
            return false;
        if (weatherbase.isTypeInCode(this.weatherType) == false)
            return false;
        // A distance equal to the radius still passes.
        if (weatherbase.getDistance() > this.radius)
            return false;
        // With lastAlert 0 the elapsed time is the whole epoch time, so an alarm that never
        // alerted passes this step; check itself never sets lastAlert.
        if ((System.currentTimeMillis() - this.lastAlert) <= SETTINGS_REALARM_TIMEDIFF)  //at most one alert every 2 hours
            return false;
        // Both hours at 0 means there is no sleep window. From 22 till 6 blocks hours 22–23 and
        // 0–5; from 0 till 6 blocks hours 0–5.
        if (this.sleepHourFrom != 0 || this.sleepHourTill != 0) {        //sleep in actual time?
            GregorianCalendar greg = new GregorianCalendar();
            greg.setTime(new Date());
            int hour = greg.get(GregorianCalendar.HOUR_OF_DAY);

            // When from is greater than till, the window crosses midnight and an hour is blocked
            // if it falls on either side; otherwise it must lie in [from, till). Equal nonzero
            // hours, such as 5 and 5, block no hour.
            boolean wraps = this.sleepHourFrom > this.sleepHourTill;
            if (wraps ? (hour >= this.sleepHourFrom || hour < this.sleepHourTill)
                    : (hour >= this.sleepHourFrom && hour < this.sleepHourTill)) {
                return false;
            }
        }

        //if all right, increase count
        this.checkWeatherTypeCount++;
        // For an alarm loaded through the no-argument constructor with weatherCount 2, the first
        // two matches give 1 and 2 and return false, and the third gives 3 and returns true. The
        // counter only grows, so every later passing match returns true as well.
        if (this.checkWeatherTypeCount >= (this.weatherCount + 1))
        {
            return true;
        }
        return false;
    }

    public int getId() {
        return id;
    }

    public boolean isShowRadius() {
        return showRadius;
    }

    public void setShowRadius(boolean showRadius) {
        this.showRadius = showRadius;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWeatherType() {
        return weatherType;
    }

    public void setWeatherType(int weatherType) {
        this.weatherType = weatherType;
    }

    public int getWeatherCount() {
        return weatherCount;
    }

    public void setWeatherCount(int weatherCount) {
        this.weatherCount = weatherCount;
    }

    public int getPrio() {
        return prio;
    }

    public void setPrio(int prio) {
        this.prio = prio;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public boolean isActiv() {
        return isActiv;
    }

    public void setActiv(boolean isActiv) {
        this.isActiv = isActiv;
    }

    public long getLastCheck() {
        return lastCheck;
    }

    public void setLastCheck(long lastCheck) {
        this.lastCheck = lastCheck;
    }

    public long getLastAlert() {
        return lastAlert;
    }

    public void setLastAlert(long lastAlert) {
        this.lastAlert = lastAlert;
    }

    public int getCountAlerts() {
        return countAlerts;
    }

    public void setCountAlerts(int countAlerts) {
        this.countAlerts = countAlerts;
    }

    public boolean isAlertLED() {
        return alertLED;
    }

    public void setAlertLED(boolean alertLED) {
        this.alertLED = alertLED;
    }

    public boolean isAlertSound() {
        return alertSound;
    }

    public void setAlertSound(boolean alertSound) {
        this.alertSound = alertSound;
    }

    public boolean isAlertSoundAllwaysOn() {
        return alertSoundAllwaysOn;
    }

    public void setAlertSoundAllwaysOn(boolean alertSoundAllwaysOn) {
        this.alertSoundAllwaysOn = alertSoundAllwaysOn;
    }

    public boolean isAlertSpeech() {
        return alertSpeech;
    }

    public void setAlertSpeech(boolean alertSpeech) {
        this.alertSpeech = alertSpeech;
    }

    public boolean isAlertVib() {
        return alertVib;
    }

    public void setAlertVib(boolean alertVib) {
        this.alertVib = alertVib;
    }

    public int getSleepHourFrom() {
        return sleepHourFrom;
    }

    public void setSleepHourFrom(int sleepHourFrom) {
        this.sleepHourFrom = sleepHourFrom;
    }

    public int getSleepHourTill() {
        return sleepHourTill;
    }

    public void setSleepHourTill(int sleepHourTill) {
        this.sleepHourTill = sleepHourTill;
    }

}
