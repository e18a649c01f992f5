/*
 * Carries one set of trip and charge figures and turns them into the multi-line text of the Data
 * page. The values are fixed at construction, and only toString converts them, turning metres into
 * km or mi and milliseconds into whole minutes.
 */
package be.zalvitra.android.energica.events;

import java.util.Locale;

/**
 * Trip and charge statistics, published by the Dashboard and shown as text on the Data page.
 * Speeds are already converted to the unit; distance is in metres, charge time in milliseconds.
 */
public class StatsEvent {

    /**
     * 1 selects the imperial labels and the mile factor in toString; any other value is metric.
     */
    private final int unit;
    private final int gpsSpeed;
    private final int bikeSpeed;
    private final int averageSpeed;
    private final int maxSpeed;
    private final int chargeSessions;
    private final long totalChargeTime;
    private final double distance;

    public StatsEvent(int unit, int gpsSpeed, int bikeSpeed, int averageSpeed, int maxSpeed,
                      int chargeSessions, long totalChargeTime, double distance) {
        this.unit = unit;
        this.gpsSpeed = gpsSpeed;
        this.bikeSpeed = bikeSpeed;
        this.averageSpeed = averageSpeed;
        this.maxSpeed = maxSpeed;
        this.chargeSessions = chargeSessions;
        this.totalChargeTime = totalChargeTime;
        this.distance = distance;
    }

    /**
     * Speeds in mi/h with unit 1, else km/h; the distance in km or mi, the charge time in minutes.
     */
    @Override
    public String toString() {
        // Example: 1320 m with unit 1 gives 1.32 × 0.621371192 = 0.82 mi, with any other unit 1.32
        // km; a charge time of 150000 ms shows as 2 min, since the long division drops the rest.
        boolean imperial = unit == 1;
        String speedUnit = imperial ? "mi/h" : "km/h";
        double shownDistance = distance / 1000d * (imperial ? 0.621371192d : 1d);
        return String.format(Locale.getDefault(),
                "GPS speed: %d %s\nBike speed: %d %s\nAverage speed: %d %s\nMax speed: %d %s\n"
                        + "Distance: %.2f %s\nCharge sessions: %d\nTotal charge time: %d min",
                gpsSpeed, speedUnit, bikeSpeed, speedUnit, averageSpeed, speedUnit, maxSpeed, speedUnit,
                shownDistance, imperial ? "mi" : "km", chargeSessions, totalChargeTime / 60000L);
    }
}
