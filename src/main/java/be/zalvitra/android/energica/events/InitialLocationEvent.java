/*
 * Holds one latitude and longitude pair as doubles, both fixed at construction and returned
 * unchanged by the two getters.
 */
package be.zalvitra.android.energica.events;

/**
 * The first fix of a route, where the start marker goes.
 */
public class InitialLocationEvent {

    private final double latitude;
    private final double longitude;

    public InitialLocationEvent(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
