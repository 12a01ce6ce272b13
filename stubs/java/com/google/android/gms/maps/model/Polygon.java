// Stand-in for Google Maps' Polygon: drawn by the map stand-in until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private int fillColor;
    private final int strokeColor;
    private final List<Polygon> owner;
    private final Runnable changed;

    /** Made by the map stand-in; owner is its polygon list, changed redraws it. */
    public Polygon(PolygonOptions o, List<Polygon> owner, Runnable changed) {
        points = new ArrayList<LatLng>(o.points);
        fillColor = o.fillColor;
        strokeColor = o.strokeColor;
        this.owner = owner;
        this.changed = changed;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
        changed.run();
    }

    public void remove() {
        owner.remove(this);
        changed.run();
    }
}
