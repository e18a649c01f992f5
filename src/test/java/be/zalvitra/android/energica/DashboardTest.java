/*
 * Drives the whole app under Robolectric through a Phone object, each test on a fresh one built in
 * setUp and stopped in tearDown. Tests feed phone fixes or bike values, advance the poll with
 * ticks, then read the map's markers and polylines, the on-screen texts, toasts and files in the
 * external files folder.
 */
package be.zalvitra.android.energica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import be.zalvitra.android.energica.events.LogEvent;
import be.zalvitra.android.energica.fragments.DataFragment;
import be.zalvitra.android.energica.services.GpsService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The route from the phone's and the bike's GPS, charge sessions, GPX export, clearing
 * the route, the file log and the Data page, through MainActivity and its fragments.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone(true);
    }

    @After
    public void tearDown() throws InterruptedException {
        phone.stop();
    }

    /**
     * Titles of the map's markers in the map's order, so whole lists can be compared.
     */
    private List<String> markers() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : phone.map().getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private String read(File file) throws Exception {
        // Reads the whole file as UTF-8, the charset FileExporter writes.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void deviceGpsFixesDrawTheRouteUntilTheBoxIsUnticked() {
        phone.start();
        GpsService service = phone.startGps();
        assertNotNull(service);
        // A foreground notification shows the service went through startForeground in onCreate.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        phone.fix(50.85, 4.35, 10f);
        assertEquals(List.of("Start"), markers());
        // Pausing and resuming the activity between fixes checks that the route survives the
        // lifecycle.
        phone.controller.pause().resume();
        phone.fix(50.86, 4.36, 20f);
        GoogleMap map = phone.map();
        assertEquals(List.of("Start", "You"), markers());
        assertEquals(2, map.getPolylines().get(map.getPolylines().size() - 1).getPoints().size());
        // Fix speeds are in m/s: 20 shows as 72 km/h and 10 as 36 km/h.
        assertEquals("Speed GPS: 72, Avg: 36, Bike: 0 (km)", phone.text(R.id.stats));
        // The two fixes lie about 1.11 km apart north to south and 0.70 km east to west, about
        // 1.32 km in all.
        assertTrue(phone.text(R.id.stats_data), phone.text(R.id.stats_data).contains("Distance: 1.32 km"));

        ((CheckBox) phone.view(R.id.check_use_device_gps)).performClick();
        assertEquals(GpsService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bikeGpsPacketsGiveFixesOnTheRoute() {
        // Stores the address under the same key BikeBluetoothService uses for the linked device.
        phone.prefs().edit().putString("SETTINGS_DEVICE", BikeStandIn.ADDRESS).apply();
        phone.bike.latitude = -33.9249;
        phone.bike.longitude = 18.4241;
        phone.bike.speed = 200;
        phone.start();
        phone.ticks(4);
        Marker start = phone.map().getMarkers().get(0);
        assertEquals(-33.9249, start.getPosition().latitude, 1e-4);
        assertEquals(18.4241, start.getPosition().longitude, 1e-4);
        // BikeBluetoothService stores 200 km/h as 55.6 m/s in the Location, so the text must show
        // 200 again.
        assertTrue(phone.text(R.id.stats), phone.text(R.id.stats).startsWith("Speed GPS: 200,"));
    }

    @Test
    public void chargeSessionsByButtonAndByTheBikesState() {
        phone.prefs().edit().putString("SETTINGS_DEVICE", BikeStandIn.ADDRESS).apply();
        phone.bike.stateOfCharge = 40f;
        phone.start();
        phone.startGps();
        phone.fix(50.85, 4.35, 0f);
        // First session by hand: the button text flips and the session counter reaches 1.
        phone.click(R.id.log_charge);
        assertEquals("Stop Charge", phone.text(R.id.log_charge));
        assertEquals("Charge Session STARTED", ShadowToast.getTextOfLatestToast());
        phone.click(R.id.log_charge);
        assertEquals("Start Charge", phone.text(R.id.log_charge));
        assertTrue(phone.text(R.id.data_logs).contains("total charge sessions 1"));

        phone.ticks(2);
        // Second session from the bike: status 100 means charging and starts it, status 60 (idle)
        // ends it, and its marker carries the 40% state of charge set above.
        phone.bike.stateCode = 100;
        phone.ticks(4);
        assertEquals("Stop Charge", phone.text(R.id.log_charge));
        assertTrue(markers().toString(), markers().contains("Charging from 40%"));
        phone.bike.stateCode = 60;
        phone.ticks(4);
        assertEquals("Start Charge", phone.text(R.id.log_charge));
        assertTrue(phone.text(R.id.stats_data), phone.text(R.id.stats_data).contains("Charge sessions: 2"));

        // a session started and stopped by hand while the bike charges counts once, with one marker
        phone.click(R.id.log_charge);
        phone.bike.stateCode = 100;
        phone.ticks(4);
        phone.click(R.id.log_charge);
        phone.bike.stateCode = 60;
        phone.ticks(4);
        // Three sessions in all: one by hand, one by the bike, and the overlapping one counted
        // once.
        assertTrue(phone.text(R.id.stats_data), phone.text(R.id.stats_data).contains("Charge sessions: 3"));
        assertEquals(3, markers().stream().filter(title -> title.startsWith("Charging from")).count());
    }

    @Test
    public void gpxExportWritesEveryFixAndMarker() throws Exception {
        phone.start();
        phone.startGps();
        phone.fix(50.85, 4.35, 5f);
        phone.fix(50.86, 4.36, 5f);
        phone.fix(50.87, 4.37, 5f);
        phone.click(R.id.export_gpx);

        // The name holds the export time as a date and six digits, so exactly one file must match.
        File[] files = phone.app.getExternalFilesDir(null).listFiles((dir, name) -> name.matches("route-\\d{4}-\\d{2}-\\d{2}-\\d{6}\\.gpx"));
        assertEquals(1, files.length);
        String gpx = read(files[0]);
        // split with limit -1 keeps trailing empty parts, so pieces minus one counts the tag
        // exactly: three fixes give three track points, and the Start and You markers give two
        // waypoints.
        assertEquals(3, gpx.split("<trkpt ", -1).length - 1);
        assertEquals(2, gpx.split("<wpt ", -1).length - 1);
        assertTrue(gpx.contains("<wpt lat=\"50.87\" lon=\"4.37\"><name>You</name></wpt>"));
        assertEquals("data GPX export done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearingTheRouteRemovesItAndTheSessions() {
        phone.start();
        phone.startGps();
        phone.fix(50.85, 4.35, 5f);
        phone.fix(50.86, 4.36, 5f);
        phone.click(R.id.log_charge);

        // Clearing asks for confirmation, which yes answers.
        phone.click(R.id.reset_trip);
        phone.yes();
        assertTrue(phone.map().getMarkers().isEmpty());
        assertTrue(phone.map().getPolylines().isEmpty());
        assertEquals("Start Charge", phone.text(R.id.log_charge));
        assertTrue(phone.text(R.id.data_logs).contains("route removed from map"));
    }

    @Test
    public void fileLogWritesLogLinesOnlyWhileTicked() throws Exception {
        phone.start();
        CheckBox box = phone.view(R.id.check_file_log);
        // Only the line posted between the two clicks may reach app-log.txt, with an HH:mm:ss
        // prefix.
        box.performClick();
        EventBus.getDefault().post(new LogEvent("kept in the file"));
        box.performClick();
        EventBus.getDefault().post(new LogEvent("screen only"));

        String log = read(new File(phone.app.getExternalFilesDir(null), "app-log.txt"));
        // matches covers the whole string, so a second line such as the later screen-only one
        // would fail it.
        assertTrue(log, log.matches("\\d\\d:\\d\\d:\\d\\d kept in the file\n"));
    }

    @Test
    public void dataPageShowsLogLinesServiceMessagesQueuedLinesAndStats() {
        phone.start();
        phone.startGps();
        // Lets queued main-thread work run so the service's start message reaches the page.
        phone.idle();
        EventBus.getDefault().post(new LogEvent("hello"));
        String logs = phone.text(R.id.data_logs);
        assertTrue(logs, logs.contains("GPS service started\n"));
        // (?s) lets .* cross line breaks, and the hello line must be the last one.
        assertTrue(logs, logs.matches("(?s).*\\d\\d:\\d\\d:\\d\\d hello\n"));
        phone.fix(50.85, 4.35, 10f);
        // 10 m/s again, now shown through StatsEvent.toString.
        assertTrue(phone.text(R.id.stats_data).startsWith("GPS speed: 36 km/h\n"));

        DataFragment page = new DataFragment();
        // Logged before the fragment has a view; the line must appear once the page is added.
        page.logMessage("before the page was added");
        phone.activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        phone.idle();
        assertTrue(((android.widget.TextView) page.getView().findViewById(R.id.data_logs)).getText().toString()
                .matches("\\d\\d:\\d\\d:\\d\\d before the page was added\n"));
    }
}
