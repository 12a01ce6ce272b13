/*
 * Collects points, each with x, y, type and age in minutes, together with a temperature and a
 * storm distance; addItem builds and appends each Item.
 */
package com.valdatix.atl.mobile.data.db.pojo;

import java.util.ArrayList;
import java.util.List;

public class WearData {

    public class Item {
        public float x, y;
        public int ageInMinutes;
        public int type;
    }

    public List<Item> items = new ArrayList<Item>();
    /**
     * Stays -1 until a distance is set.
     */
    public int temperature, distanceToNextStorm=-1;

    public void addItem(float x,float y,int type,int ageInMinutes) {
        Item item = new Item();
        item.ageInMinutes = ageInMinutes;
        item.type = type;
        item.x = x;
        item.y = y;
        items.add(item);
    }
}
