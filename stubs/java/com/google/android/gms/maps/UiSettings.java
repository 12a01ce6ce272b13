// Stand-in for Google Maps' UiSettings: the switches are only kept.
package com.google.android.gms.maps;

/**
 * Lacks getters such as isCompassEnabled that Google Maps' UiSettings has, so the values cannot be
 * read back.
 */
public final class UiSettings {
    private boolean myLocationButton = true;
    private boolean tiltGestures = true;
    private boolean scrollGestures = true;
    private boolean rotateGestures = true;
    private boolean indoorLevelPicker = true;
    private boolean mapToolbar = true;
    private boolean zoomGestures = true;
    private boolean zoomControls;
    private boolean compass = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setIndoorLevelPickerEnabled(boolean enabled) { indoorLevelPicker = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
}
