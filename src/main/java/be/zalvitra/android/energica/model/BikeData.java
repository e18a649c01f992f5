/*
 * Holds the bike's decoded readings as public mutable fields that the decoder writes in place.
 * Because every field is primitive, the shallow clone behind copy gives a fully independent
 * snapshot, which BikeBluetoothService takes on each onBikeData before writing the rssi into it.
 */
package be.zalvitra.android.energica.model;

/**
 * The bike's state as decoded by n.PacketDecoder, one instance filled packet by packet.
 */
public class BikeData implements Cloneable {

    /** signal strength of the link, set by the service */
    public int rssi;

    /** 1 for imperial units, else metric */
    public int unit;
    /** code for Preferences.getUnitLabel */
    public int consumptionUnit;

    /** 100 charge, 80 fault, 60 idle, 40 run */
    public int statusCode;
    public int errorCode;
    public int warningCode;
    public int chargeCycles;
    public int keyState;
    public int rideMode;

    /** km */
    public int range;
    /** minutes */
    public int remainingChargeTime;
    /** Wh */
    public int reserve;
    /** km */
    public float odometer;
    public float consumption;
    /** % */
    public float stateOfCharge;
    public float packVoltage;
    public float packCurrent;
    public float auxVoltage;
    public float motorTemperature;
    public float inverterTemperature;

    public int speed;
    public int rpm;
    public int torque;
    public int power;

    public int serialNumber;
    public int buildNumber;
    public char versionMajor;
    public char versionMinor;

    public boolean isCharging() {
        // Only the charge code counts; 80, 60 and 40 all give false.
        return statusCode == 100;
    }

    /**
     * A snapshot: the decoder keeps filling its own instance, and the Dashboard compares each new
     * snapshot with the previous one.
     */
    public BikeData copy() {
        try {
            return (BikeData) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable, so it becomes an unchecked error
            // and callers need no checked exception.
            throw new AssertionError(e);
        }
    }
}
