// Stand-in for Google Maps' Marker: drawn by the map stand-in until removed.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Position, title and snippet are fixed after creation here, with no setters as Google Maps'
 * Marker has, and there are no info windows.
 */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private final List<Marker> owner;
    private final Runnable changed;

    /** Made by the map stand-in; owner is its marker list, changed redraws it. */
    public Marker(MarkerOptions o, List<Marker> owner, Runnable changed) {
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        icon = o.icon;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        this.owner = owner;
        this.changed = changed;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed.run();
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        changed.run();
    }

    public void remove() {
        owner.remove(this);
        changed.run();
    }
}
