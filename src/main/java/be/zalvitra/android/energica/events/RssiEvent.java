/*
 * Immutable carrier of one RSSI reading; BikeBluetoothService posts it from each onReadRemoteRssi
 * callback.
 */
package be.zalvitra.android.energica.events;

/**
 * The bike's signal strength, read on every update while connected.
 */
public class RssiEvent {

    private final int rssi;

    public RssiEvent(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }
}
