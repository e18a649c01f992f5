/*
 * BikeBluetoothService implements it; isConnected is true only once a characteristic is linked.
 */
package be.zalvitra.android.energica.n;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The link PacketDecoder writes its requests through.
 */
public interface BleConnection {

    boolean isConnected();

    void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data);
}
