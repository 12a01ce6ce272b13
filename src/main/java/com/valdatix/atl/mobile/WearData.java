/*
 * Holds what is gathered for a wearable: a temperature, a list of positioned weather items with
 * their age, and the distance to the next storm.
 */
package com.valdatix.atl.mobile;

import java.util.ArrayList;
import java.util.List;

public class WearData {
    /**
     * As a non-static inner class, each Item is tied to its enclosing WearData.
     */
    public class Item {
        public float x;
        public float y;
        public int type;
        public int ageInMinutes;
    }

    public int temperature;
    public List<Item> items = new ArrayList<>();
    /**
     * Stays -1 until a caller sets a distance.
     */
    public int distanceToNextStorm = -1;

    public void addItem(float x, float y, int type, int ageInMinutes) {
        Item item = new Item();
        item.ageInMinutes = ageInMinutes;
        item.type = type;

        item.x = x;
        item.y = y;

        items.add(item);
    }

}
