// Stand-in for Google Maps' Projection: Web Mercator, 256 px tiles * 2^zoom, no tilt or bearing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Offers no public fromScreenLocation, which Google Maps' Projection has; screen-to-map conversion
 * here is the package-private fromScreen.
 */
public final class Projection {
    private final LatLng target;
    private final double world;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.world = 256 * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    private double x(double lng) {
        return (lng + 180) / 360 * world;
    }

    private double y(double lat) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    /** wrap picks the world copy nearest the centre (not for shapes spanning half the world). */
    float[] toScreen(LatLng p, boolean wrap) {
        double dx = x(p.longitude) - x(target.longitude);
        if (wrap && dx > world / 2) dx -= world;
        if (wrap && dx < -world / 2) dx += world;
        double dy = y(p.latitude) - y(target.latitude);
        return new float[] {(float) (width / 2.0 + dx), (float) (height / 2.0 + dy)};
    }

    LatLng fromScreen(double sx, double sy) {
        double wx = x(target.longitude) + sx - width / 2.0;
        double wy = Math.max(0, Math.min(world, y(target.latitude) + sy - height / 2.0));
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
        return new LatLng(lat, wx / world * 360 - 180);
    }

    double metresPerPixel(double lat) {
        return 40075016.686 * Math.cos(Math.toRadians(lat)) / world;
    }

    public Point toScreenLocation(LatLng location) {
        float[] s = toScreen(location, true);
        return new Point(Math.round(s[0]), Math.round(s[1]));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(width, 0);
        LatLng nearLeft = fromScreen(0, height);
        LatLng nearRight = fromScreen(width, height);
        if (width >= world) {
            farLeft = new LatLng(farLeft.latitude, -180);
            nearLeft = new LatLng(nearLeft.latitude, -180);
            farRight = new LatLng(farRight.latitude, 179.99999);
            nearRight = new LatLng(nearRight.latitude, 179.99999);
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
