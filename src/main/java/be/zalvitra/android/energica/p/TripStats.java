/*
 * Plain holder for one decoded GPS record, with its position split into degrees, minutes, fraction
 * and sign. The compute methods rebuild decimal degrees from those parts; the latitude and
 * longitude fields are separate and are what BikeBluetoothService reads.
 */
package be.zalvitra.android.energica.p;

/**
 * The bike's GPS data from the type-26 packets, as n.PacketDecoder unpacks it.
 */
public class TripStats {

    public int heading;
    public int speed;
    public int fixType;
    public int altitude;
    public int satellites;

    public int latitudeDegrees;
    public int latitudeMinutes;
    public int latitudeFraction;
    public int latitudeSign;
    public int longitudeDegrees;
    public int longitudeMinutes;
    public int longitudeFraction;
    public int longitudeSign;

    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int millisecond;

    public double latitude;
    public double longitude;

    /**
     * The fraction is in ten-thousandths of a minute.
     */
    public double computeLatitude() {
        // Example: 33 degrees, 55 minutes, fraction 4940 and sign -1 give -(33 + 55.494 / 60) =
        // -33.9249.
        return latitudeSign * (latitudeDegrees + (latitudeMinutes + latitudeFraction / 10000d) / 60d);
    }

    public double computeLongitude() {
        return longitudeSign * (longitudeDegrees + (longitudeMinutes + longitudeFraction / 10000d) / 60d);
    }
}
