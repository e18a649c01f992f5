/*
 * Lists what the packet decoder reports, one method per kind of decoded content, from full bike
 * data and motor values to trip GPS data and raw packets. The NoOp base lets a receiver override
 * only the calls it needs, as BikeBluetoothService does with onBikeData and onTripStats.
 */
package be.zalvitra.android.energica.o;

import be.zalvitra.android.energica.model.BikeData;
import be.zalvitra.android.energica.p.TripStats;

/**
 * What n.PacketDecoder reports of the packets it decodes.
 */
public interface BikeCallback {

    /**
     * BikeBluetoothService copies the instance it gets here before keeping it.
     */
    void onBikeData(BikeData data);

    void onMotorData(int speed, int rpm, int torque, int power);

    /**
     * BikeBluetoothService turns each of these into a route fix.
     */
    void onTripStats(TripStats stats);

    void onTripStatsInterval();

    void onActive();

    void onInactive();

    void onIdentifier(int identifier);

    void onRideMode(int rideMode);

    void onRawPacket(byte[] data);

    void onRawPacketsComplete();

    /**
     * Ignores every callback; extend it to handle only some.
     */
    class NoOp implements BikeCallback {
        @Override public void onBikeData(BikeData data) { }
        @Override public void onMotorData(int speed, int rpm, int torque, int power) { }
        @Override public void onTripStats(TripStats stats) { }
        @Override public void onTripStatsInterval() { }
        @Override public void onActive() { }
        @Override public void onInactive() { }
        @Override public void onIdentifier(int identifier) { }
        @Override public void onRideMode(int rideMode) { }
        @Override public void onRawPacket(byte[] data) { }
        @Override public void onRawPacketsComplete() { }
    }
}
