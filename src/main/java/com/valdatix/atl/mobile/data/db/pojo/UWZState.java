package com.valdatix.atl.mobile.data.db.pojo;

/**
 * The weather warning for the own position: the warning colour (0 for none) and its time.
 */
public class UWZState {

    private int color;
    private long timestamp;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
