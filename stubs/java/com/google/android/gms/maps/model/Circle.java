// Stand-in for Google Maps' Circle: drawn by the map stand-in until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final CircleOptions o;
    private final List<Circle> owner;
    private final Runnable changed;

    /** Made by the map stand-in; owner is its circle list, changed redraws it. */
    public Circle(CircleOptions o, List<Circle> owner, Runnable changed) {
        this.o = o;
        this.owner = owner;
        this.changed = changed;
    }

    public LatLng getCenter() {
        return o.center;
    }

    /** In metres. */
    public double getRadius() {
        return o.radius;
    }

    public float getStrokeWidth() {
        return o.strokeWidth;
    }

    public int getStrokeColor() {
        return o.strokeColor;
    }

    public void remove() {
        owner.remove(this);
        changed.run();
    }
}
