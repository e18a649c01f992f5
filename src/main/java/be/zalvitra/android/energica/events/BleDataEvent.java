/*
 * Bundles the link's signal strength with a BikeData snapshot; getUnit reads the unit from that
 * snapshot instead of keeping its own copy, so the data must be present.
 */
package be.zalvitra.android.energica.events;

import be.zalvitra.android.energica.model.BikeData;

/**
 * Posted on every poll tick while connected, with the bike data decoded so far.
 */
public class BleDataEvent {

    private final int rssi;
    private final BikeData data;

    public BleDataEvent(int rssi, BikeData data) {
        this.rssi = rssi;
        this.data = data;
    }

    public BikeData getData() {
        return data;
    }

    /**
     * 1 for imperial units, else metric.
     */
    public int getUnit() {
        return data.unit;
    }
}
