/*
 * Drives MainActivity end to end under Robolectric through Phone, which holds the activity, the
 * BikeStandIn and the main looper's clock. Each test builds one Phone, either bare or through
 * paired(), then starts it, lets the app's poll loop run with ticks and reads back screen text,
 * preferences and the BikeBluetoothService instance. tearDown stops that Phone after every test.
 * Each test must therefore assign and start it before anything can fail, or tearDown itself
 * throws.
 */
package be.zalvitra.android.energica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.viewpager.widget.ViewPager;

import be.zalvitra.android.energica.services.BikeBluetoothService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, connect, disconnect, live data, auto-reconnect, reset pairing, through
 * MainActivity with the bike stand-in and the app's own poll loop.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by each test and read by tearDown; paired() sets it as a side effect of building the
     * phone.
     */
    private Phone phone;

    @After
    public void tearDown() throws InterruptedException {
        // Runs after every test, pass or fail, so the activity and any GPS service the test built
        // are torn down before the next test.
        phone.stop();
    }

    /**
     * Assertions read whatever instance getInstance returns, so they see the connected, scanning
     * and auto-reconnect flags the activity left on it.
     */
    private BikeBluetoothService link() {
        return BikeBluetoothService.getInstance();
    }

    /** a phone whose app knows the bike from an earlier pairing */
    private Phone paired() {
        phone = new Phone(true);
        // The connect test later reads the address back under this same key; with the key present,
        // start connects without scanning.
        phone.prefs().edit().putString("SETTINGS_DEVICE", BikeStandIn.ADDRESS).apply();
        return phone;
    }

    @Test
    public void startShowsBothPagesAsksForAccessAndConnectsOnceBluetoothIsOn() {
        phone = new Phone(false);
        MainActivity activity = phone.start();

        assertEquals(2, ((ViewPager) phone.view(R.id.home_viewpager)).getAdapter().getCount());
        assertEquals("Connect", phone.text(R.id.home_topbar_right_text));
        assertEquals("App Logs below, App Version 1.12 build 13", phone.text(R.id.logs_label));
        for (int id : new int[]{R.id.home_topbar_left_btn, R.id.status_value, R.id.soc_value, R.id.range_value,
                R.id.consumption_value, R.id.reserve_value, R.id.stats, R.id.export_gpx, R.id.log_charge,
                R.id.reset_trip, R.id.check_file_log, R.id.disable_auto_reconnect, R.id.data_logs, R.id.stats_data}) {
            assertNotNull(phone.view(id));
        }
        assertTrue(((CheckBox) phone.view(R.id.check_use_device_gps)).isChecked());
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
        }
        assertTrue(titles.toString(), titles.contains("This app needs location access"));
        assertTrue(titles.toString(), titles.contains("This app needs storage access"));
        // With the adapter off, the activity asks for Bluetooth to be switched on through
        // startActivityForResult.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A null here means the start launched no service of any kind, not only no GPS service.
        assertNull("no GPS without location access", shadowOf(phone.app).getNextStartedService());
        // unticking GPS, never bound, must not unbind: a phone throws for that
        ((CheckBox) phone.view(R.id.check_use_device_gps)).performClick();
        assertTrue(shadowOf(phone.app).getUnboundServiceConnections().isEmpty());

        // the user grants access and switches Bluetooth on: the app scans for the bike
        phone.grant();
        phone.bluetooth(true);
        // Robolectric never answers the enable request, so the test delivers the result by hand;
        // the scan check after it depends on the activity acting on request code 101.
        activity.onActivityResult(101, Activity.RESULT_OK, null);
        assertTrue(link().isScanning());
        phone.ticks(2);
        assertEquals("searching", phone.text(R.id.status_value));
    }

    @Test
    public void connectScansUntilTimeoutThenFindsAndStoresTheBike() {
        phone = new Phone(true);
        phone.start();
        phone.ticks(1);
        assertEquals("searching", phone.text(R.id.status_value));

        // Moves the main looper's clock 30 seconds ahead so the pending scan timeout runs; nothing
        // is advertised yet, so the scan ends empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(link().isScanning());
        assertTrue(phone.text(R.id.data_logs).contains("bluetooth scanning timed out"));

        // From here on every scan reports the bike, so the Connect click starts a fresh scan that
        // finds it, connects and stores its address.
        phone.bike.advertise();
        phone.click(R.id.home_topbar_right_text);
        phone.ticks(2);
        assertTrue(link().isConnected());
        assertEquals(BikeStandIn.ADDRESS, phone.prefs().getString("SETTINGS_DEVICE", null));
        assertEquals("Disconnect", phone.text(R.id.home_topbar_right_text));
    }

    @Test
    public void storedBikeIsConnectedWithoutScanAndDisconnectClosesTheLink() {
        paired().start();
        assertFalse(link().isScanning());
        phone.ticks(2);
        assertTrue(link().isConnected());
        assertEquals("Disconnect", phone.text(R.id.home_topbar_right_text));
        link().setAutoReconnect(true);

        phone.click(R.id.home_topbar_right_text);
        phone.ticks(2);
        assertFalse(link().isConnected());
        assertFalse(link().isAutoReconnect());
        assertEquals("not connected", phone.text(R.id.status_value));
        assertEquals("Connect", phone.text(R.id.home_topbar_right_text));
    }

    @Test
    public void bikeValuesAndStateReachTheDashboardAndStatus() {
        BikeStandIn bike = paired().bike;
        // BikeStandIn sends 55.5 as 555 tenths, which the screen shows rounded as 56%, and 10.2 as
        // 1020 hundredths; state code 40 reads as running, and 80, set below, as fault.
        bike.stateCode = 40;
        bike.stateOfCharge = 55.5f;
        bike.range = 180;
        bike.consumption = 10.2f;
        bike.speed = 90;
        phone.start();
        // Four ticks give BikeStandIn's answers, posted to the main looper, time to reach the
        // views.
        phone.ticks(4);
        assertEquals("running", phone.text(R.id.status_value));
        assertEquals("56%", phone.text(R.id.soc_value));
        assertEquals("180 km", phone.text(R.id.range_value));
        assertEquals("10.2 kWh/100 km", phone.text(R.id.consumption_value));
        assertTrue(phone.text(R.id.stats), phone.text(R.id.stats).contains("Bike: 90 (km)"));

        bike.stateCode = 80;
        phone.ticks(4);
        assertEquals("fault", phone.text(R.id.status_value));
    }

    @Test
    public void autoReconnectBoxReachesTheLinkAndThePollLoopReconnects() {
        // Stored before start, so the box opens unticked and the activity switches the link's
        // auto-reconnect on.
        paired().prefs().edit().putBoolean("disableAutoReconnect", false).apply();
        // Out of range, BikeStandIn never reports the connection, so the link stays unconnected
        // for the poll loop to retry.
        phone.bike.inRange = false;
        phone.start();
        CheckBox box = phone.view(R.id.disable_auto_reconnect);
        assertFalse(box.isChecked());
        assertTrue(link().isAutoReconnect());
        phone.ticks(1);
        // the start's connect, then the poll loop's first tick clicks Connect again
        BluetoothDevice bike = phone.app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(BikeStandIn.ADDRESS);
        assertEquals(2, shadowOf(bike).getBluetoothGatts().size());

        box.performClick();
        assertTrue(phone.prefs().getBoolean("disableAutoReconnect", false));
        assertFalse(link().isAutoReconnect());
    }

    @Test
    public void resetForgetsTheBikeAndDisconnects() {
        paired().start();
        phone.ticks(2);
        assertTrue(link().isConnected());

        // The left top bar button opens a confirmation dialog, and yes() answers it before the
        // checks run.
        phone.click(R.id.home_topbar_left_btn);
        phone.yes();
        assertNull(phone.prefs().getString("SETTINGS_DEVICE", null));
        assertFalse(link().isConnected());
        assertFalse(link().isAutoReconnect());
        assertEquals("Bluetooth pairing reset", ShadowToast.getTextOfLatestToast());
    }
}
