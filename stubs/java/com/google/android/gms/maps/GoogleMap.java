// Stand-in for Google Maps' GoogleMap: keeps camera, switches and shapes; MapStandInView draws them.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * No main-thread check is made here, unlike Google Maps, which throws when a map method is called
 * off the main thread.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    final List<Marker> markers = new ArrayList<Marker>();
    final List<Circle> circles = new ArrayList<Circle>();
    final List<Polygon> polygons = new ArrayList<Polygon>();
    OnMarkerClickListener markerClickListener;
    OnMapLongClickListener mapLongClickListener;
    OnCameraChangeListener cameraChangeListener;
    View view;

    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean buildingsEnabled = true;
    private boolean indoorEnabled = true;
    private boolean trafficEnabled;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (view != null) view.postInvalidate();
        }
    };

    GoogleMap() {
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stored; the view paints one plain background whatever the type, unlike Google Maps.
     */
    public final void setMapType(int type) {
        mapType = type;
        redraw.run();
    }

    public final int getMapType() {
        return mapType;
    }

    public final void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        camera = CameraPosition.fromLatLngZoom(target, zoom);
        redraw.run();
        cameraChanged();
    }

    void cameraChanged() {
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    /** Uses 1080x1920 until the map view has been laid out. */
    public final Projection getProjection() {
        boolean laidOut = view != null && view.getWidth() > 0 && view.getHeight() > 0;
        return new Projection(camera.target, camera.zoom, laidOut ? view.getWidth() : 1080, laidOut ? view.getHeight() : 1920);
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, markers, redraw);
        markers.add(m);
        redraw.run();
        return m;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle c = new Circle(options, circles, redraw);
        circles.add(c);
        redraw.run();
        return c;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(options, polygons, redraw);
        polygons.add(p);
        redraw.run();
        return p;
    }

    /** The markers now on the map (a copy). */
    public final List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** The circles now on the map (a copy). */
    public final List<Circle> getCircles() {
        return new ArrayList<Circle>(circles);
    }

    /** The polygons now on the map (a copy). */
    public final List<Polygon> getPolygons() {
        return new ArrayList<Polygon>(polygons);
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /**
     * Only stored, with no location permission check, unlike Google Maps, which throws
     * SecurityException without it.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    /**
     * Always true here; Google Maps returns false when indoor maps cannot be enabled.
     */
    public final boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public final void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

}
