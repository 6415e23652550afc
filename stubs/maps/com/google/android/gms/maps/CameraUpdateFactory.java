/*
 * Stand-in for Google Play Services maps, which no registry here serves: the members that the
 * app calls, recording what it is given; a plain view, no tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng);
    }
}
