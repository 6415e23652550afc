/*
 * Stand-in for Google Play Services maps, which no registry here serves: the members that the
 * app calls, recording what it is given; a plain view, no tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0));
    private OnCameraChangeListener cameraListener;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    /** Moves the camera; the listener hears of it only when the target changes. */
    public void moveCamera(CameraUpdate update) {
        if (!update.target.equals(cameraPosition.target)) {
            cameraPosition = new CameraPosition(update.target);
            if (cameraListener != null) {
                cameraListener.onCameraChange(cameraPosition);
            }
        }
    }

    /**
     * Returns nothing, unlike the library's addMarker, which returns a Marker; the options are
     * only recorded, for getMarkers, a method the library's map lacks.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }
}
