/*
 * Stand-in for the Google Maps SDK, which needs Google Play services on the phone to draw. It keeps
 * what is put on the map (markers, lines, camera target) and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng);
    }

    /** the zoom is not kept: nothing is drawn */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng);
    }
}
