/*
 * Stand-in for the Google Maps SDK, which needs Google Play services on the phone to draw. It keeps
 * what is put on the map (markers, lines, camera target) and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    /**
     * Holds only a camera target, unlike the SDK's CameraUpdate, which can also describe zoom,
     * scroll and bounds moves.
     */
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
