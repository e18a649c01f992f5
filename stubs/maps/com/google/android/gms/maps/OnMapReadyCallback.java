/*
 * Stand-in for the Google Maps SDK, which needs Google Play services on the phone to draw. It keeps
 * what is put on the map (markers, lines, camera target) and draws nothing.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
