// Stand-in for Google Maps' UiSettings: the setters store.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * All flags start false here, while Google Maps enables the compass and the zoom, rotate and
     * tilt gestures by default.
     */
    public boolean zoomControls, zoomGestures, compass, myLocationButton, rotateGestures, tiltGestures;

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
}
