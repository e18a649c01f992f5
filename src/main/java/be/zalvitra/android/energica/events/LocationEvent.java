/*
 * Wraps one android Location as given; BikeBluetoothService builds such a fix from the bike's
 * packets, with its speed in m/s.
 */
package be.zalvitra.android.energica.events;

import android.location.Location;

/**
 * A GPS fix for the route, from the phone or the bike.
 */
public class LocationEvent {

    private final Location location;

    public LocationEvent(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
