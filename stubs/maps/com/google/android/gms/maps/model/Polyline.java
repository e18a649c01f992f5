/*
 * Stand-in for the Google Maps SDK, which needs Google Play services on the phone to draw. It keeps
 * what is put on the map (markers, lines, camera target) and draws nothing.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> map;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.options = options;
        this.map = map;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public void remove() {
        map.remove(this);
    }

    /** nothing is drawn: width, colour and joints are not kept */
    public void setWidth(float width) {
    }

    public void setColor(int color) {
    }

    public void setJointType(int jointType) {
    }

    @Override
    public String toString() {
        return "line " + getPoints();
    }
}
