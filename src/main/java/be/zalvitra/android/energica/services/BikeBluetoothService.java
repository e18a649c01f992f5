/*
 * Owns the single Bluetooth LE link to the bike and feeds its notifications to PacketDecoder.
 * startScan takes the first named device, connect opens a GATT client, and after service discovery
 * the first characteristic that is writable and notifies is linked: notifications go on, a decoder
 * is built around it and the address is saved. The owner then polls, calling update for RSSI and
 * state events and the request methods for decoder queries; results return through bikeCallback as
 * fresh BikeData copies and route fixes.
 */
package be.zalvitra.android.energica.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import be.zalvitra.android.energica.events.LocationEvent;
import be.zalvitra.android.energica.events.LogEvent;
import be.zalvitra.android.energica.events.RssiEvent;
import be.zalvitra.android.energica.events.StateEvent;
import be.zalvitra.android.energica.model.BikeData;
import be.zalvitra.android.energica.n.BleConnection;
import be.zalvitra.android.energica.n.PacketDecoder;
import be.zalvitra.android.energica.n.Preferences;
import be.zalvitra.android.energica.o.BikeCallback;
import be.zalvitra.android.energica.p.TripStats;

/**
 * The Bluetooth LE link to the bike: scans for it, connects, hands its notifications to
 * PacketDecoder and writes the decoder's requests. One instance for the app.
 */
@SuppressLint("MissingPermission")
public final class BikeBluetoothService implements BleConnection {

    /** the standard descriptor that switches notifications on at the peripheral */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BikeBluetoothService instance;

    private final Context context;
    @Nullable
    private BluetoothGatt gatt;
    @Nullable
    private PacketDecoder decoder;
    @Nullable
    private String deviceAddress;
    /**
     * Swapped for a new copy on each onBikeData, so a reference from getData keeps its values
     * except rssi, which onReadRemoteRssi writes into the current snapshot.
     */
    private BikeData data = new BikeData();
    /**
     * Last RSSI read, kept apart from data so each new copy can be stamped with it.
     */
    private int rssi;
    /**
     * Volatile so a change made in a GATT callback is seen by readers on other threads; it turns
     * true only at the end of onBikeCharacteristic.
     */
    private volatile boolean connected;
    /**
     * Guards onScanResult, so results arriving after stopScan start no second connection, and
     * keeps stopScan from stopping twice.
     */
    private boolean scanning;
    private boolean paused;
    private boolean autoReconnect;

    private BikeBluetoothService(Context context) {
        this.context = context;
    }

    /**
     * Keeps the one instance, and its link, for as long as the application lives.
     */
    public static void initialize(Context context) {
        // A different application context gets a fresh instance with empty data and no link; the
        // same one keeps the existing link.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BikeBluetoothService(context.getApplicationContext());
        }
    }

    public static BikeBluetoothService getInstance() {
        return instance;
    }

    /**
     * Receives what PacketDecoder decodes: the bike data, and the bike's position as a fix for
     * the route.
     */
    private final BikeCallback bikeCallback = new BikeCallback.NoOp() {
        @Override
        public void onBikeData(BikeData bikeData) {
            // Copied because the decoder keeps writing into the instance it passed; rssi is set
            // again because readings go onto the service's snapshot, not the decoder's.
            data = bikeData.copy();
            data.rssi = rssi;
        }

        @Override
        public void onTripStats(TripStats stats) {
            // The time is the phone's clock, not the packet's own time fields; for example 200
            // km/h becomes 55.6 m/s.
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(stats.latitude);
            location.setLongitude(stats.longitude);
            // the bike sends km/h, a Location holds m/s
            location.setSpeed(stats.speed / 3.6f);
            location.setTime(System.currentTimeMillis());
            EventBus.getDefault().post(new LocationEvent(location));
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // the first named device is taken as the bike
            if (scanning && device.getName() != null) {
                postLog("found " + device.getName() + " " + device.getAddress());
                // Stopping first clears scanning, so further results from the same scan are
                // ignored before the connection starts.
                stopScan();
                connect(device.getAddress());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            postLog("bluetooth scan failed " + errorCode);
            // Cleared so update reports -1 rather than 0 after a failed scan.
            scanning = false;
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                postLog("connected to " + g.getDevice().getAddress() + ", discovering services");
                // connected stays false here; it is set only once a usable characteristic has been
                // found after discovery.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                postLog("bike disconnected");
                // Only the flag changes: the GATT client stays open until closeGatt runs and the
                // decoder stays set, while update now posts -1 or 0.
                connected = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // the bike's characteristic is the one that can be written and notifies
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int properties = c.getProperties();
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                            && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        onBikeCharacteristic(g, c);
                        // The first match wins; when none is found connected stays false and only
                        // the log line records it.
                        return;
                    }
                }
            }
            postLog("no bike characteristic found");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            // No decoder exists before linking, so notifications that arrive earlier are dropped.
            if (decoder != null) {
                decoder.handlePacket(value);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Android versions before 13 call this form; it forwards the characteristic's cached
            // value to the three-argument handler.
            onCharacteristicChanged(g, c, c.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            // Written to both the field and the current snapshot, so the value survives the next
            // copy in onBikeData.
            rssi = value;
            data.rssi = value;
            EventBus.getDefault().post(new RssiEvent(value));
        }
    };

    @SuppressWarnings("deprecation")
    private void onBikeCharacteristic(BluetoothGatt g, BluetoothGattCharacteristic c) {
        // Enables delivery on the phone only; the descriptor write below asks the bike itself to
        // send notifications, and a characteristic without that descriptor is linked anyway.
        if (!g.setCharacteristicNotification(c, true)) {
            postLog("bike notifications refused");
            return;
        }
        BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }
        // Order matters: gatt and decoder are set before connected, so anything that sees
        // connected true also finds a decoder.
        gatt = g;
        decoder = new PacketDecoder(this, c, bikeCallback);
        deviceAddress = g.getDevice().getAddress();
        Preferences.getPrefs(context).edit().putString("SETTINGS_DEVICE", deviceAddress).apply();
        connected = true;
        postLog("bike linked " + deviceAddress);
    }

    @Nullable
    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isBluetoothAvailable() {
        BluetoothAdapter adapter = adapter();
        // Needs an enabled adapter and fine location permission, which BLE scanning requires on
        // many Android versions.
        return adapter != null && adapter.isEnabled()
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void startScan() {
        postLog("bluetooth scanning started");
        // set first: a device may be reported before startScan returns
        scanning = true;
        adapter().getBluetoothLeScanner().startScan(scanCallback);
    }

    public void stopScan() {
        if (scanning) {
            scanning = false;
            adapter().getBluetoothLeScanner().stopScan(scanCallback);
            postLog("bluetooth scanning stopped");
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setDevice(@Nullable String address) {
        deviceAddress = address;
    }

    public void connect(String address) {
        // Closing first keeps at most one GATT client open and resets connected until the new link
        // is made.
        closeGatt();
        setDevice(address);
        postLog("connecting to " + address);
        // autoConnect false asks for a direct connection; the call returns at once and the outcome
        // arrives in onConnectionStateChange.
        gatt = adapter().getRemoteDevice(address).connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        postLog("disconnecting from bike");
        closeGatt();
    }

    private void closeGatt() {
        connected = false;
        if (gatt != null) {
            // disconnect ends the link and close frees the client; null then marks that no client
            // is open, which writeCharacteristic and update check.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        if (gatt != null) {
            // Writes are dropped while no client is open; the value goes onto the characteristic
            // before the write call sends it.
            characteristic.setValue(bytes);
            gatt.writeCharacteristic(characteristic);
        }
    }

    public BikeData getData() {
        return data;
    }

    /**
     * Reads the signal strength while connected and posts the state code for the status text.
     */
    public void update() {
        if (connected && gatt != null) {
            gatt.readRemoteRssi();
        }
        // Example: connected and charging posts 100; not connected but scanning posts 0; neither
        // posts -1.
        EventBus.getDefault().post(new StateEvent(connected ? data.statusCode : scanning ? 0 : -1));
    }

    public void requestPrimaryData() {
        // Skipped while paused or before a decoder exists; primary data maps to requestStatus and
        // secondary data to requestTrip.
        if (!paused && decoder != null) {
            decoder.requestStatus();
        }
    }

    public void requestSecondaryData() {
        if (!paused && decoder != null) {
            decoder.requestTrip();
        }
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    private void postLog(String msg) {
        EventBus.getDefault().post(new LogEvent(msg));
    }
}
