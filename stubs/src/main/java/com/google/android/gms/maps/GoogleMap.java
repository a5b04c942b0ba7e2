// Stand-in for Google Maps' GoogleMap: keeps what is added (markers, polylines, camera position) for tests to read.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap {
    // copy-on-write: Home.onSubtitleCallback calls clear() on the player's thread
    private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options.getPoints());
        polylines.add(polyline);
        return polyline;
    }

    /**
     * The position changes at once, as in moveCamera, unlike Google Maps, which animates to it
     * over time.
     */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    /**
     * Null until the camera is first moved, unlike Google Maps, which always returns a position.
     */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
