/*
 * Runs the bike app's home screen: it connects to the bike through the BikeBluetoothService
 * singleton, shows connection and riding state, and starts or stops the GPS service. A background
 * thread posts pollBLE to the main-thread handler every 500 ms. Each tick refreshes the connect
 * button, lets the service update, alternates data requests while connected, publishes results on
 * EventBus and periodically retries the connection when auto-reconnect is on. Connecting either
 * targets a device address saved in preferences or starts a scan that a 30-second timeout ends.
 * Permission and Bluetooth-enable requests are started in onCreate, and their results resume the
 * connect flow.
 */
package be.zalvitra.android.energica;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import be.zalvitra.android.energica.adapter.HomePagerAdapter;
import be.zalvitra.android.energica.events.AutoConnectEvent;
import be.zalvitra.android.energica.events.BleDataEvent;
import be.zalvitra.android.energica.events.ConnectionEvent;
import be.zalvitra.android.energica.events.GpsEvent;
import be.zalvitra.android.energica.events.LogEvent;
import be.zalvitra.android.energica.events.RssiEvent;
import be.zalvitra.android.energica.events.StateEvent;
import be.zalvitra.android.energica.model.BikeData;
import be.zalvitra.android.energica.services.BikeBluetoothService;
import be.zalvitra.android.energica.services.GpsService;
import be.zalvitra.android.energica.n.Preferences;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends FragmentActivity {

    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult matches it to resume
     * connecting once the user switches Bluetooth on.
     */
    private static final int PERMISSIONS_REQUEST_ENABLE_BT = 101;

    /**
     * Set in onCreate from the singleton; every connect, scan and poll call goes through it, so
     * methods that use it assume onCreate has run.
     */
    @Nullable
    private BikeBluetoothService bluetoothService;

    /**
     * Read for the saved device address under SETTINGS_DEVICE and for disableAutoReconnect, which
     * defaults to true when absent, so auto-reconnect stays off until it is explicitly enabled.
     */
    @Nullable
    private SharedPreferences preferences;

    // UI elements

    /** shows the connection status */
    @Nullable
    private TextView connectButton;

    /** shows the bike riding status, as received via BLE */
    @Nullable
    private TextView statusText;

    /**
     * Counts poll ticks from 0 to 199, then wraps to 0; at 500 ms per tick one cycle lasts 100
     * seconds. Because 200 is even and divisible by 40, the even/odd alternation and the
     * every-40-ticks reconnect check stay regular across the wrap.
     */
    private int tickCounter;

    /**
     * Set by startGps once the GPS service is started and cleared by stopGps; stopGps and
     * onDestroy also read it to decide whether a binding exists to undo on API 26+.
     */
    private boolean gpsEnabled;

    /** runs startPollLoop from onCreate until onDestroy */
    private Thread pollBLEthread;

    /** runs the scan timeout and the polling ticks on the main thread */
    private final Handler handler = new Handler();

    /**
     * {@link ServiceConnection} used when binding to the {@link GpsService}, only logs connection changes.
     */
    @NonNull
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(@NonNull ComponentName componentName,
                                       @NonNull IBinder iBinder) {
            postLog("onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(@NonNull ComponentName componentName) {
            postLog("onServiceDisconnected");
        }
    };

    /**
     * Posted by scheduleScanTimeout and removed by stopScan, so a scan that is stopped in time
     * never reaches onScanTimeout.
     */
    @NonNull
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            onScanTimeout();
        }
    };

    /**
     * Starts the enable-Bluetooth prompt and the location-permission flow, but does not wait for
     * either; the answers arrive later through onActivityResult and onRequestPermissionsResult.
     */
    @SuppressLint("MissingPermission")
    private void checkBluetoothSetup() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // getAdapter can return null on a device without Bluetooth, and then the enable prompt is
        // skipped.
        if (adapter != null && !adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), PERMISSIONS_REQUEST_ENABLE_BT);
            postLog("bluetooth disabled on device, check settings");
        }

        boolean isAtLeastAndroidM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // Runtime permissions exist only from API 23; below that the manifest grant is enough and
        // no dialog is shown.
        if (isAtLeastAndroidM && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            postLog("bluetooth permission (ACCESS_FINE_LOCATION) requested");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("This app needs location access");
            builder.setMessage("Please grant location access so this app can detect peripherals.");
            builder.setPositiveButton(android.R.string.ok, null);
            // OK has no listener of its own; the permission request fires when the dialog is
            // dismissed, whether the user taps OK or backs out.
            builder.setOnDismissListener(this::requestLocationPermission);
            builder.show();
        }
    }

    private void checkStoragePermission() {
        boolean isAtLeastAndroidM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // Asks when either storage permission is missing; the answer is only logged, under request
        // code 103.
        if (isAtLeastAndroidM && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            postLog("storage permission (WRITE_EXTERNAL_STORAGE) requested");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("This app needs storage access");
            builder.setMessage("Please grant storage access so this app can export graph data.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(this::requestStoragePermission);
            builder.show();
        }
    }

    /**
     * Needs bluetoothService and preferences from onCreate. A non-empty saved address connects
     * directly, after stopping any running scan; a missing or empty address starts a scan that
     * times out after 30 seconds.
     */
    private void autoConnect() {
        if (!bluetoothService.isBluetoothAvailable()) {
            postLog("bluetooth disabled or no permissions (check settings)");
        }
        else {
            String savedSettingsDevice = preferences.getString("SETTINGS_DEVICE", null);
            if (savedSettingsDevice != null && savedSettingsDevice.length() != 0) {
                postLog("connect directly to confirmed linked device " + savedSettingsDevice);
                stopScan();
                bluetoothService.connect(savedSettingsDevice);
            }
            else {
                postLog("no confirmed linked device found, start scanning");
                startScan();
            }
        }
    }

    private void stopGps() {
        // Unbinds only on API 26+ while GPS runs, the only case where startGps binds. Done before
        // stopService so the binding does not keep the service alive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && gpsEnabled)
            unbindService(this.serviceConnection);
        gpsEnabled = false;

        // Stop the service when we are finished
        stopService(new Intent(MainActivity.this, GpsService.class));
    }

    /**
     * Runs on the main thread 30 seconds after the scan timeout was scheduled.
     */
    private void onScanTimeout() {
        postLog("bluetooth scanning timed out");
        stopScan();
    }

    private void onResetConfirmed(DialogInterface dialog, int id) {
        resetConnectionOnPhone();
    }

    /**
     * Asks for confirmation because the reset forgets the saved device; only the yes answer
     * reaches resetConnectionOnPhone.
     */
    private void showResetDialog(View root) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage("Only reset connection on problems, you'll have to restart the bike before connect. Continue with RESET?")
                .setPositiveButton(android.R.string.yes, this::onResetConfirmed)
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void requestLocationPermission(DialogInterface dialog) {
        // Code 102 routes the answer to the location branch of onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
    }

    private void requestStoragePermission(DialogInterface dialog) {
        // Code 103 routes the answer to onRequestPermissionsResult, which inspects only the first
        // grant result, the write permission.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
    }

    /**
     * Called on every poll tick, so the label follows the service's connection state within about
     * 500 ms, even when the connection changes without a click.
     */
    private void updateConnectButton(boolean connected) {
        connectButton.setText(getString(connected ? R.string.disconnect : R.string.connect));
    }

    /**
     * toggles the connection to the bike
     */
    private void onConnectClicked(View v) {
        // pollBLE also reaches this through callOnClick for auto-reconnect; on that path the
        // auto-reconnect flag is re-read from preferences before connecting.
        if (!bluetoothService.isConnected()) {
            bluetoothService.setAutoReconnect(!preferences.getBoolean("disableAutoReconnect", true));
            autoConnect();
        }
        else
        {
            // Auto-reconnect is turned off before disconnecting so the poll loop does not
            // reconnect right after a disconnect the user asked for.
            bluetoothService.setAutoReconnect(false);

            stopScan();
            disconnectIfConnected();
        }
    }

    private void disconnectIfConnected() {
        if (this.bluetoothService.isConnected()) {
            this.bluetoothService.disconnect();
        }
    }

    /**
     * Runs on the main thread, posted by startPollLoop. connected and data are sampled before
     * update(), so this tick's button state and events use values from before the service refresh.
     */
    private void pollBLE() {
        boolean connected = bluetoothService.isConnected();
        BikeData data = bluetoothService.getData();
        int rssi = data.rssi;

        // Already on the main thread here, so runOnUiThread runs the update at once instead of
        // queueing it.
        runOnUiThread(() -> updateConnectButton(connected));

        bluetoothService.update();

        if (connected) {
            // alternate between both data requests on every tick
            if (this.tickCounter % 2 == 0) {
                this.bluetoothService.requestPrimaryData();
            } else {
                this.bluetoothService.requestSecondaryData();
            }
            EventBus.getDefault().post(new BleDataEvent(rssi, data));
        } else {
            EventBus.getDefault().post(new ConnectionEvent(rssi));
            // Fires on ticks 0, 40, 80, 120 and 160 while disconnected, which is one attempt every
            // 20 seconds, and only if auto-reconnect is on.
            if (this.tickCounter % 40 == 0) {
                if (this.bluetoothService.isAutoReconnect()) {
                    postLog("triggered auto reconnect");
                    this.connectButton.callOnClick();
                }
            }
        }

        if (this.tickCounter >= 199) {
            this.tickCounter = 0;
        } else {
            this.tickCounter++;
        }
    }

    private void startGps() {
        // Either fine or coarse location is enough.
        if (!this.gpsEnabled && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            this.gpsEnabled = true;

            Intent intent = new Intent(this, GpsService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
                // Binding happens only on API 26+, matching stopGps.
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                startService(intent);
            }
        } else if (!this.gpsEnabled) {
            // Without fine or coarse location permission, this shows a toast and re-runs
            // checkBluetoothSetup, which shows the location explanation dialog again.
            Toast.makeText(this, "App doesn't have location permissions", Toast.LENGTH_SHORT).show();
            checkBluetoothSetup();
        }
    }

    private int resolveColor(int id) {
        return ResourcesCompat.getColor(getResources(), id, null);
    }

    /**
     * Status messages leave this activity only as LogEvents on EventBus; other subscribers decide
     * how to show them.
     */
    private void postLog(String msg) {
        EventBus.getDefault().post(new LogEvent(msg));
    }

    /**
     * A running scan is stopped first, which also cancels its pending timeout, so only one
     * 30-second timeout is queued for the new scan.
     */
    private void startScan() {
        if (bluetoothService.isScanning()) {
            this.stopScan();
        }
        this.scheduleScanTimeout();
        this.bluetoothService.startScan();
    }

    private void stopScan() {
        // The pending timeout is removed only while a scan is running.
        if (bluetoothService.isScanning()) {
            this.handler.removeCallbacks(this.scanTimeout);
            bluetoothService.stopScan();
        }
    }


    /**
     * Queues scanTimeout after 30000 ms, which is 30 seconds; if the scan is still running then,
     * it is stopped.
     */
    public void scheduleScanTimeout() {
        handler.postDelayed(this.scanTimeout, 30000);
    }

    /**
     * Blocks until its thread is interrupted, which onDestroy does: it must only run on a
     * background thread, never the main thread. It only posts work to the main-thread handler.
     */
    public void startPollLoop() {
        while (true) {

            // Each tick is handed to the main thread because pollBLE updates views.
            this.handler.post(this::pollBLE);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt during sleep ends the loop here; an interrupt that arrives between
                // sleeps leaves the thread's flag set, so the next sleep throws at once.
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Shows a dialog the user cannot cancel, so the rejection must be acknowledged, and
     * acknowledging it resets the pairing on the phone.
     */
    @Subscribe
    public void connectionRejected() {
        postLog("connection rejected by bike");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ConnRejected).setCancelable(false).setPositiveButton(R.string.optionYes, this::onRejectionAcknowledged);
        builder.create().show();
    }

    private void onRejectionAcknowledged(DialogInterface dialog, int id) {
        resetConnectionOnPhone();
    }

    public void resetConnectionOnPhone() {
        // Removing SETTINGS_DEVICE makes the next autoConnect scan instead of connecting directly;
        // storing disableAutoReconnect as true keeps later connect clicks from turning
        // auto-reconnect back on.
        preferences.edit().remove("SETTINGS_DEVICE").putBoolean("disableAutoReconnect", true).apply();
        bluetoothService.setAutoReconnect(false);
        bluetoothService.setDevice(null);
        postLog("connection reset on phone");
        Toast.makeText(this, "Bluetooth pairing reset", Toast.LENGTH_SHORT).show();
        stopScan();
        disconnectIfConnected();
    }

    /**
     * Does nothing unless the service reports a connection; resumeBluetooth below follows the same
     * rule.
     */
    public void pauseBluetooth() {
        if (bluetoothService.isConnected()) {
            bluetoothService.pause();
        }
    }

    public void resumeBluetooth() {
        if (bluetoothService.isConnected()) {
            bluetoothService.resume();
        }
    }

    private void updateStatusText(int s) {
        // Each recognised state code picks a string and a colour, for example 80 shows FaultState
        // in light_red and -1 shows NotConnectedState in colorAccent; any other value leaves the
        // text unchanged.
        switch (s) {
            case 100:
                this.statusText.setText(R.string.ChargeState);
                this.statusText.setTextColor(resolveColor(R.color.fluo_green));
                return;
            case 80:
                this.statusText.setText(R.string.FaultState);
                this.statusText.setTextColor(resolveColor(R.color.light_red));
                return;
            case 60:
                this.statusText.setText(R.string.IdleState);
                this.statusText.setTextColor(resolveColor(R.color.fluo_green));
                return;
            case 40:
                this.statusText.setText(R.string.RunState);
                this.statusText.setTextColor(resolveColor(R.color.fluo_green));
                return;
            case -1:
                this.statusText.setText(R.string.NotConnectedState);
                this.statusText.setTextColor(resolveColor(R.color.colorAccent));
                return;
            case 0:
                this.statusText.setText(R.string.searchingState);
                this.statusText.setTextColor(resolveColor(R.color.colorPrimary));
                return;
            default:
                return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the enable-Bluetooth request is handled; a declined prompt does nothing further.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ENABLE_BT:
                // Bluetooth was switched on, so connect now.
                if (resultCode == RESULT_OK) {
                    autoConnect();
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // These checks only open dialogs or system activities. Their results arrive after onCreate
        // returns, when preferences and bluetoothService are already set, so their callbacks can
        // use both.
        checkStoragePermission();
        checkBluetoothSetup();

        preferences = Preferences.getPrefs(this);

        BikeBluetoothService.initialize(getApplicationContext());
        this.bluetoothService = BikeBluetoothService.getInstance();
        // Auto-reconnect stays off unless the preference explicitly enables it.
        this.bluetoothService.setAutoReconnect(!this.preferences.getBoolean("disableAutoReconnect", true));

        Toolbar topBar = findViewById(R.id.home_topbar);
        topBar.setTitle("");

        findViewById(R.id.home_topbar_left_btn).setOnClickListener(MainActivity.this::showResetDialog);

        statusText = findViewById(R.id.status_value);

        connectButton = findViewById(R.id.home_topbar_right_text);
        connectButton.setOnClickListener(MainActivity.this::onConnectClicked);

        HomePagerAdapter homePagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.home_viewpager);
        viewPager.setAdapter(homePagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so swiping does not
        // recreate their fragments.
        viewPager.setOffscreenPageLimit(3);

        if (bluetoothService.isBluetoothAvailable()) {
            autoConnect();
        }
        else
        {
            postLog("bluetooth disabled or no permissions (check settings)");
        }

        // The poll loop gets its own thread because startPollLoop only returns when interrupted.
        pollBLEthread = new Thread(new PollLoopRunnable(this));
        pollBLEthread.start();
    }

    @Subscribe
    public void onGpsEvent(GpsEvent e) {
        // Delivered on the posting thread, since no thread mode is set, and also called directly
        // when location permission is granted.
        postLog("use device GPS " + e.isEnabled());
        if (e.isEnabled()) {
            startGps();
        } else {
            stopGps();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 102:
                // An empty grantResults means the request was cancelled and is treated as
                // declined.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    postLog("bluetooth permission (ACCESS_FINE_LOCATION) granted");
                    // A granted location permission starts GPS through the same path as a GpsEvent
                    // and then resumes connecting.
                    onGpsEvent(new GpsEvent(true));
                    autoConnect();
                    return;
                }
                postLog("bluetooth permission (ACCESS_FINE_LOCATION) declined");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Functionality limited");
                builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                builder.setPositiveButton(android.R.string.ok, null);
                // The dismiss listener is empty, so nothing is retried after the user closes this
                // dialog.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                    }

                });
                builder.show();
                return;
            case 103:
                // Only the first result, WRITE_EXTERNAL_STORAGE, decides which message is logged.
                postLog(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "storage permission granted" : "storage permission declined");
                return;
            default:
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes service state each time the activity returns to the foreground, in addition to
        // the poll ticks.
        this.bluetoothService.update();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so the subscriber methods receive events only while
        // the activity is started.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStateEvent(StateEvent e) {
        // Uses MAIN thread mode because it writes to statusText.
        updateStatusText(e.getState());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        // A recreated activity starts its own poll loop and binds GPS again.
        pollBLEthread.interrupt();
        // Uses the same API-level and gpsEnabled condition as stopGps, so it unbinds only when
        // startGps actually bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && gpsEnabled)
            unbindService(this.serviceConnection);
        super.onDestroy();
    }

    @Subscribe
    public void onUpdateRssiEvent(RssiEvent e) {
        String msgRssi = String.format(Locale.getDefault(), "%d", e.getRssi());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateAutoConnect(AutoConnectEvent e) {
        // Runs on the main thread and turns the event's disabled flag into its inverse for the
        // service's auto-reconnect setting.
        this.bluetoothService.setAutoReconnect(!e.isDisabled());
    }
}
