/*
 * Stand-in for the motorcycle, a device that can't be had here. It runs on Robolectric's Bluetooth
 * shadows: a scan reports it by name, it accepts the GATT connection, offers one service with one
 * write+notify characteristic, and answers each request the app writes with notifications in the
 * packet format n.PacketDecoder reads, encoded from the values in its fields.
 */
package be.zalvitra.android.energica;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BikeStandIn {

    public static final String ADDRESS = "E0:11:22:33:44:55";
    public static final String NAME = "EVA bike";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    // what the bike reports
    public int stateCode = 60;
    public float stateOfCharge = 80f;
    public int range = 200;
    public int remainingChargeTime = 0;
    public float consumption = 12.5f;
    public float odometer = 12345.6f;
    public float packVoltage = 380.5f;
    public float packCurrent = -12.3f;
    public float auxVoltage = 12.6f;
    public float motorTemperature = 35f;
    public float inverterTemperature = 30f;
    public int speed = 0;
    public int rpm = 0;
    public int torque = 0;
    public boolean active = true;
    /** out of range, it takes no connection */
    public boolean inRange = true;
    /** the bike's GPS position; 0, 0 sends none */
    public double latitude;
    public double longitude;

    private final Handler air = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private BluetoothGattCharacteristic characteristic;

    public BikeStandIn(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** from now on every scan reports the bike */
    public void advertise() {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(ADDRESS), null, -50, 0L));
    }

    /** a new GATT connection from the app: offer the service, answer its writes, connect a moment later */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        // The signal strength is fixed at -60 here and -50 in scan results, whereas a real link's
        // RSSI changes with distance.
        shadow.setRssi(-60);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                app.onReadRemoteRssi(g, rssi, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                for (byte[] packet : answer(shadow.getLatestWrittenBytes())) {
                    air.post(() -> app.onCharacteristicChanged(g, c, packet));
                }
            }
        });
        if (inRange) {
            air.post(() -> shadow.notifyConnection(ADDRESS));
        }
    }

    /** byte 2 of a request selects it: 4 status, 22 trip */
    private byte[][] answer(byte[] request) {
        if (request[2] == 22) {
            if (latitude == 0 && longitude == 0) {
                return new byte[0][];
            }
            return new byte[][]{
                    position(0, latitude, speed << 9),
                    position(1, longitude, 0),
                    packet(26, -2, 0, 0, 0)
            };
        }
        return new byte[][]{
                packet(1, -1, active ? 1 : 0, 0),
                packet(2, 0, stateCode & 0xFF, 0),
                bytes(2, 1, Math.round(odometer * 10), 4, Math.round(consumption * 100), 2),
                packet(2, 2, Math.round(packVoltage * 100), Math.round(stateOfCharge * 10), Math.round(packCurrent * 10)),
                packet(2, 3, Math.round(auxVoltage * 100), Math.round(motorTemperature * 10), Math.round(inverterTemperature * 10)),
                packet(2, -2, range, remainingChargeTime, 0),
                packet(3, -1, speed, rpm, torque)
        };
    }

    /** type and part, then three 16-bit little-endian values */
    private static byte[] packet(int type, int part, int a, int b, int c) {
        return bytes(type, part, a, 2, b, 2, c, 2);
    }

    private static byte[] packet(int type, int part, int a, int b) {
        return bytes(type, part, a, 1, b, 1);
    }

    /** type and part, then each value little-endian in the given number of bytes */
    private static byte[] bytes(int type, int part, int... valuesAndSizes) {
        byte[] data = new byte[8];
        data[0] = (byte) type;
        data[1] = (byte) part;
        int at = 2;
        for (int i = 0; i < valuesAndSizes.length; i += 2) {
            for (int k = 0; k < valuesAndSizes[i + 1]; k++) {
                data[at++] = (byte) (valuesAndSizes[i] >> (8 * k));
            }
        }
        return data;
    }

    /**
     * A type-26 position part: 18 leading bits (heading and speed in part 0, fix and altitude in
     * part 1), then the fraction of a minute (14 bits), minutes (6), degrees (8) and the sign bit.
     */
    static byte[] position(int part, double coordinate, int leading) {
        double abs = Math.abs(coordinate);
        int degrees = (int) abs;
        double minutes = (abs - degrees) * 60;
        int fraction = Math.min(9999, (int) Math.round((minutes - (int) minutes) * 10000));
        long bits = leading & 0x3FFFF;
        bits |= (long) fraction << 18 | (long) ((int) minutes) << 32 | (long) degrees << 38
                | (coordinate < 0 ? 1L : 0L) << 46;
        byte[] data = new byte[8];
        data[0] = 26;
        data[1] = (byte) part;
        for (int i = 2; i < 8; i++) {
            data[i] = (byte) (bits >> (8 * (i - 2)));
        }
        return data;
    }
}
