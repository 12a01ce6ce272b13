package com.valdatix.atl.mobile.data.db.pojo;

import com.google.android.gms.maps.model.LatLng;
import com.valdatix.atl.mobile.util.Constants;

/**
 * One weather report or lightning strike. x is the longitude, y the latitude, distance in km,
 * time in epoch ms, type the weather bits OR-ed (see util.Constants).
 */
public class Weatherbase {

    private int id;
    private int count;
    private float distance;
    private long time;
    private int type;
    private float x;
    private float y;
    private String infotext;
    private int temperature = Constants.WEATHER_NO_TEMP;
    private String source;

    /**
     * True when this report carries the given type bit; 0 never matches.
     */
    public boolean isTypeInCode(int code) {
        return (type & code) != 0;
    }

    public LatLng getLatLng() {
        return new LatLng(y, x);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public String getInfotext() {
        return infotext;
    }

    public void setInfotext(String infotext) {
        this.infotext = infotext;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Reports are the same when they are the same stored row: id, time, type and place.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Weatherbase)) {
            return false;
        }
        Weatherbase w = (Weatherbase) o;
        return id == w.id && time == w.time && type == w.type && x == w.x && y == w.y;
    }

    @Override
    public int hashCode() {
        int h = id;
        h = 31 * h + (int) (time ^ (time >>> 32));
        h = 31 * h + type;
        h = 31 * h + Float.floatToIntBits(x);
        return 31 * h + Float.floatToIntBits(y);
    }
}
