/*
 * Stand-in for Google Play Services maps, which no registry here serves: the members that the
 * app calls, recording what it is given; a plain view, no tiles.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    /**
     * Takes only a target; the library's constructor also takes zoom, tilt and bearing.
     */
    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
