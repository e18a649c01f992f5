/*
 * Tracks a ride on a Google map and shows live bike telemetry next to it. Location fixes arrive as
 * EventBus LocationEvents or as local broadcasts turned into them; each fix adds to the travelled
 * distance, is stored in the route list and is drawn as one new map segment. BLE data events
 * refresh the text views and can start or stop a charge session, which drops a marker and records
 * its duration. After each fix, each BLE event and each session stop, publishStats derives speeds
 * and totals and posts them as a StatsEvent. Drawing waits for onMapReady, and onResume rebuilds
 * all overlays from the stored lists.
 */
package be.zalvitra.android.energica.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import be.zalvitra.android.energica.MainActivity;
import be.zalvitra.android.energica.R;
import be.zalvitra.android.energica.events.AutoConnectEvent;
import be.zalvitra.android.energica.events.BleDataEvent;
import be.zalvitra.android.energica.events.ConnectionEvent;
import be.zalvitra.android.energica.events.FileLogEvent;
import be.zalvitra.android.energica.events.GpsEvent;
import be.zalvitra.android.energica.events.InitialLocationEvent;
import be.zalvitra.android.energica.events.LocationEvent;
import be.zalvitra.android.energica.events.LogEvent;
import be.zalvitra.android.energica.events.StatsEvent;
import be.zalvitra.android.energica.model.BikeData;
import be.zalvitra.android.energica.services.FileExporter;
import be.zalvitra.android.energica.n.Preferences;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DashboardFragment extends Fragment implements OnMapReadyCallback {

    /**
     * The pattern has no colons or spaces, so the result can sit in a file name.
     */
    private final DateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
    /**
     * The time stamp for GPX track points; the Z pattern letter writes the numeric zone offset.
     */
    private final DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    private SharedPreferences prefs;
    private TextView socText;
    private TextView rangeText;
    private TextView consumptionText;
    private TextView statsText;
    private TextView reserveText;
    private Button logChargeButton;
    private MainActivity activity;
    private GoogleMap map;
    private BikeData bikeData;
    private Location lastLocation;

    /**
     * Turns a broadcast whose EVENT extra is LOCATION into the same path as an EventBus fix.
     * Missing extras default to zero, so such a fix lands at latitude 0, longitude 0.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("be.zalvitra.android.energica.EVENT");

            if ("be.zalvitra.android.energica.LOCATION".equals(reason)) {
                double lat = intent.getDoubleExtra("lat", 0.0d);
                double lon = intent.getDoubleExtra("lon", 0.0d);
                float speed = intent.getFloatExtra("speed", 0.0f);
                // The sender's extra is named precision; it is stored as the Location accuracy.
                float accuracy = intent.getFloatExtra("precision", 0.0f);
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(lat);
                location.setLongitude(lon);
                location.setSpeed(speed);
                location.setAccuracy(accuracy);
                // The receiver is registered without a handler, so this runs on the main thread,
                // as the MAIN-mode subscriber would.
                onLocationChanged(new LocationEvent(location));
            }

        }
    };

    /**
     * Every fix in arrival order. It feeds segment drawing, the average speed and the GPX track,
     * and is emptied only by clearTrip.
     */
    private final List<Location> locations = new ArrayList<>();

    /**
     * These hold every overlay this fragment added, so that clearOverlays can take them off the
     * map and redrawRoute and the GPX export can walk the markers. lastMarker is the "You" marker;
     * a non-null startMarker means the start point is placed.
     */
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private Marker lastMarker = null;
    private Marker startMarker = null;

    /**
     * sessionDurations holds the milliseconds of each finished charge session, and sessionStart is
     * the wall-clock start of the running one.
     */
    private boolean charging = false;
    private final List<Long> sessionDurations = new ArrayList<>();
    private long sessionStart = 0;

    /**
     * maxSpeed is a running maximum in km/h; distance is in metres, summed from
     * Location.distanceTo.
     */
    private int maxSpeed = 0;
    private double distance = 0.0d;

    @Override
    public void onResume() {
        super.onResume();
        // Takes the old overlays off the map first, because redrawRoute adds fresh copies;
        // otherwise each resume would stack duplicates.
        clearOverlays();
        redrawRoute();
    }

    /**
     * Until a start marker exists, the oldest fix is used to place it, and no segment is drawn.
     * After that, each call draws one two-point polyline from the second-newest fix to the newest
     * and moves the "You" marker. Example: with three stored fixes, it draws fix 2 to fix 3.
     */
    private void drawLastSegment() {
        // initialMapLocation returns early while the map is not ready, so startMarker stays null
        // and the next fix retries.
        if (startMarker == null && !locations.isEmpty()) {
            Location location = locations.get(0);
            initialMapLocation(new InitialLocationEvent(location.getLatitude(), location.getLongitude()));
            return;
        }
        // a segment needs two points, e.g. not the case right after the route was cleared
        if (locations.size() < 2) {
            return;
        }
        Location location = locations.get(locations.size() - 1);
        Location previousLocation = locations.get(locations.size() - 2);
        PolylineOptions options = new PolylineOptions();
        options.add(new LatLng(previousLocation.getLatitude(), previousLocation.getLongitude()));
        options.add(new LatLng(location.getLatitude(), location.getLongitude()));
        Polyline polyline = map.addPolyline(options);
        polyline.setWidth(getResources().getDimension(R.dimen.map_stroke_width));
        polyline.setColor(ResourcesCompat.getColor(getResources(), R.color.map_stroke_color, null));
        // round joints
        polyline.setJointType(2);
        polylines.add(polyline);
        updateCurrentMarker(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * This is a mean of the raw speeds in m/s over the fixes that carry one. The compound += casts
     * back to int at each step. Example: speeds 5.6 and 7.9 give total (int)5.6 = 5, then
     * (int)12.9 = 12, so 12 / 2 = 6 m/s. It is 0 when no fix has a speed.
     */
    private int averageSpeed() {
        int total = 0;
        int count = 0;
        for (Location location : locations) {
            if (location.hasSpeed()) {
                total += location.getSpeed();
                count++;
            }
        }
        int spd = 0;
        if (total > 0 && count > 0) {
            spd = total / count;
        }
        return spd;
    }

    /**
     * A sum of finished sessions in milliseconds; a running session is not counted until
     * stopCharge records it.
     */
    private long totalChargeTime() {
        long total = 0;
        for (Long duration : sessionDurations) {
            total += duration;
        }
        return total;
    }

    /**
     * It removes the overlays from the map and then forgets them. With startMarker null, the next
     * fix places a new start marker.
     */
    public void clearTrip() {
        clearOverlays();
        locations.clear();
        polylines.clear();
        markers.clear();
        startMarker = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // redrawRoute then draws any fixes and markers gathered before the map became available.
        map = googleMap;
        redrawRoute();
    }

    /**
     * With redraw true, the "You" marker is replaced at the newest fix. In either case the camera
     * is centred there without a change of zoom. Nothing happens when no fix is stored.
     */
    private void updateCurrentMarker(boolean redraw) {
        if (!locations.isEmpty()) {
            Location location = locations.get(locations.size() - 1);
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (redraw) {
                if (lastMarker != null) {
                    lastMarker.remove();
                    markers.remove(lastMarker);
                }
                lastMarker = map.addMarker(new MarkerOptions().position(latLng).title("You"));
                markers.add(lastMarker);
            }
            map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    /**
     * Default thread mode, so it runs on the poster's thread. The start marker is placed only
     * once, at zoom 10, and later events are ignored until clearTrip.
     */
    @Subscribe
    public void initialMapLocation(InitialLocationEvent event) {
        if (startMarker != null || map == null) {
            return;
        }
        LatLng startPoint = new LatLng(event.getLatitude(), event.getLongitude());
        startMarker = map.addMarker(new MarkerOptions().position(startPoint).title("Start"));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(startPoint, 10.0f));
        markers.add(startMarker);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleDataEvent(BleDataEvent event) {
        // This must run before bikeData is overwritten, since it compares the new charging flag
        // with the previous one.
        handleBleState(event);
        BikeData bike = event.getData();
        bikeData = bike;

        publishStats();
        updateViews(event.getUnit(), bike);
    }

    /**
     * Starts or stops a charge session on a change of the bike's charging flag, unless the button
     * already did. The first event, with no previous data, never toggles.
     */
    private void handleBleState(BleDataEvent event) {
        BikeData newData = event.getData();
        if (newData.isCharging() && bikeData != null && !bikeData.isCharging() && !charging) {
            // Stored before startCharge so the charge marker title shows the new state of charge,
            // not the previous one.
            bikeData = newData;
            startCharge();
            return;
        }
        if (!newData.isCharging() && bikeData != null && bikeData.isCharging() && charging) {
            stopCharge();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChanged(LocationEvent event) {
        // The first fix has no predecessor and adds no distance. The distance must be added before
        // lastLocation is replaced.
        if (lastLocation != null) {
            distance += lastLocation.distanceTo(event.getLocation());
        }
        lastLocation = event.getLocation();
        // Stats are published before the fix is stored, so this average does not yet include the
        // newest fix.
        publishStats();
        locations.add(event.getLocation());
        // Drawing uses getResources, which needs an attached fragment. Fixes received while
        // detached stay in the list and are drawn by redrawRoute on resume.
        if (isAdded()) {
            drawLastSegment();
        }
    }

    /**
     * Only the map side is cleared; the lists stay. clearTrip then empties them, and redrawRoute
     * replaces them with copies.
     */
    private void clearOverlays() {
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        for (Marker marker : markers) {
            marker.remove();
        }
    }

    /**
     * Builds a GPX 1.1 document with one track holding one segment of all stored fixes, followed
     * by one waypoint per tracked marker, named after the marker title (start, "You" and charge
     * markers). Point times come from Location.getTime of each fix.
     */
    private void exportGpx() {
        String fileName = "route-" + fileNameFormat.format(System.currentTimeMillis()) + ".gpx";
        String trackInfo = ("<trk><name>" + fileName + "</name>");
        StringBuilder segTag = new StringBuilder(trackInfo + "<trkseg>\n");
        for (Location location : locations) {
            segTag.append("<trkpt lat=\"");
            segTag.append(location.getLatitude());
            segTag.append("\" lon=\"");
            segTag.append(location.getLongitude());
            segTag.append("\"><time>");
            segTag.append(isoFormat.format(new Date(location.getTime())));
            segTag.append("</time></trkpt>\n");
        }
        segTag.append("</trkseg></trk>");
        StringBuilder wayPoints = new StringBuilder();
        for (Marker marker : markers) {
            wayPoints.append("<wpt lat=\"");
            wayPoints.append(marker.getPosition().latitude);
            wayPoints.append("\" lon=\"");
            wayPoints.append(marker.getPosition().longitude);
            wayPoints.append("\">");
            wayPoints.append("<name>");
            wayPoints.append(marker.getTitle());
            wayPoints.append("</name></wpt>");
        }
        // Writing the file is left to FileExporter, with the fragment's context.
        FileExporter.INSTANCE.writeFile(
                fileName,
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"MapSource 6.15.5\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n" +
                        segTag.toString() +
                        wayPoints.toString() +
                        "</gpx>",
                requireContext());
    }

    private void toggleCharge() {
        if (charging) {
            stopCharge();
        } else {
            startCharge();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetEvent(ConnectionEvent event) {
        handleReset(event.getReason());
    }

    private void handleReset(int reason) {
        isAdded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        prefs = Preferences.getPrefs(activity);
        IntentFilter filter = new IntentFilter("be.zalvitra.android.energica.BROADCAST");
        ContextCompat.registerReceiver(requireContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        View view = inflater.inflate(R.layout.fragment_main_dashboard, container, false);
        socText = view.findViewById(R.id.soc_value);
        rangeText = view.findViewById(R.id.range_value);
        consumptionText = view.findViewById(R.id.consumption_value);
        statsText = view.findViewById(R.id.stats);
        reserveText = view.findViewById(R.id.reserve_value);
        view.findViewById(R.id.export_gpx).setOnClickListener(this::onExportClick);
        logChargeButton = view.findViewById(R.id.log_charge);
        logChargeButton.setOnClickListener(this::onChargeClick);
        view.findViewById(R.id.reset_trip).setOnClickListener(this::onResetClick);
        CheckBox logEnabledBox = view.findViewById(R.id.check_file_log);
        logEnabledBox.setOnCheckedChangeListener((compoundButton, checked) -> {
            EventBus.getDefault().post(new FileLogEvent(checked));
        });
        CheckBox deviceGpsEnabledBox = view.findViewById(R.id.check_use_device_gps);
        deviceGpsEnabledBox.setOnCheckedChangeListener((compoundButton, checked) -> {
            EventBus.getDefault().post(new GpsEvent(checked));
        });
        // The box is checked after its listener is attached, so a box that inflates unchecked
        // posts GpsEvent(true) at once.
        deviceGpsEnabledBox.setChecked(true);
        CheckBox autoReconnectBox = view.findViewById(R.id.disable_auto_reconnect);
        // Restored before the listener is attached, so loading the saved value neither writes it
        // back nor posts an event. It is true when the key has never been saved.
        autoReconnectBox.setChecked(prefs.getBoolean("disableAutoReconnect", true));
        autoReconnectBox.setOnCheckedChangeListener(this::onAutoReconnectChanged);
        // The cast expects the map child in the layout to be a SupportMapFragment. onMapReady
        // follows asynchronously.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        return view;
    }

    private void onExportClick(View view) {
        exportGpx();
        Toast.makeText(activity, "data GPX export done", Toast.LENGTH_SHORT).show();
    }

    private void onChargeClick(View view) {
        toggleCharge();
    }

    /**
     * Only the positive button clears anything; the negative one just closes the dialog.
     */
    private void onResetClick(View view) {
        (new AlertDialog.Builder(requireContext()))
            .setMessage("CLEAR current Route (export first)?")
            .setPositiveButton(android.R.string.yes, this::onClearConfirmed)
            .setNegativeButton(android.R.string.no, null)
            .show();
    }

    /**
     * Clears both the drawn route and the charge and speed counters, then logs the removal through
     * the bus.
     */
    private void onClearConfirmed(DialogInterface dialog, int which) {
        clearTrip();
        resetSession();
        EventBus.getDefault().post(new LogEvent("route removed from map"));
    }

    private void onAutoReconnectChanged(CompoundButton button, boolean enabled) {
        // The checked state is saved under the same key that onCreateView reads back, and posted
        // as is.
        prefs.edit().putBoolean("disableAutoReconnect", enabled).apply();
        EventBus.getDefault().post(new AutoConnectEvent(enabled));
    }

    /**
     * Re-adds every tracked marker as a new map marker and swaps the list to the copies.
     * lastMarker moves to the copy of the "You" marker. The whole route is then drawn as one
     * polyline.
     */
    private void redrawRoute() {
        if (map == null) {
            return;
        }
        // Fresh copies are needed because onResume has just removed the old markers from the map.
        List<Marker> currentMarkers = new ArrayList<>();
        for (Marker marker : markers) {
            Marker copy = map.addMarker(new MarkerOptions().position(marker.getPosition()).title(marker.getTitle()));
            if (marker == lastMarker) {
                lastMarker = copy;
            }
            currentMarkers.add(copy);
        }
        markers.clear();
        markers.addAll(currentMarkers);
        // The old polylines leave only the list here; onResume has already removed them from the
        // map via clearOverlays.
        polylines.clear();

        PolylineOptions options = new PolylineOptions();
        for (Location location : locations) {
            // A point is skipped when either coordinate is exactly 0.0, as with a broadcast that
            // lacked its lat or lon extra.
            if (location.getLatitude() != 0.0d && location.getLongitude() != 0.0d) {
                options.add(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        }
        Polyline polyline = map.addPolyline(options);
        polyline.setWidth(getResources().getDimension(R.dimen.map_stroke_width));
        polyline.setColor(ResourcesCompat.getColor(getResources(), R.color.map_stroke_color, null));
        polyline.setJointType(2);
        polylines.add(polyline);
        // False because the copy of the "You" marker already exists; only the camera is recentred.
        updateCurrentMarker(false);
    }

    /**
     * Any running session ends here without its duration being recorded. lastLocation is kept.
     */
    private void resetSession() {
        maxSpeed = 0;
        sessionDurations.clear();
        sessionStart = 0;
        charging = false;
        logChargeButton.setText("Start Charge");
        distance = 0.0d;
    }

    /**
     * The marker uses the default pin at hue 120 and sits at the last known fix. Without any fix,
     * no marker is added. The title shows the rounded state of charge, or "?" before any bike
     * data.
     */
    private void addChargeMarker() {
        if (lastLocation == null) {
            return;
        }
        LatLng point = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        Marker marker = map.addMarker(new MarkerOptions().icon(
                BitmapDescriptorFactory.defaultMarker(120.0f)).position(point).title("Charging from " + (bikeData != null ? Math.round(bikeData.stateOfCharge) : "?") + "%"));
        markers.add(marker);
    }

    private void startCharge() {
        charging = true;
        logChargeButton.setText("Stop Charge");
        addChargeMarker();
        sessionStart = System.currentTimeMillis();
        // The count in the log is of finished sessions and excludes the one starting now.
        EventBus.getDefault().post(new LogEvent("START charging, total charge sessions " + sessionDurations.size()));
        Toast.makeText(activity, "Charge Session STARTED", Toast.LENGTH_SHORT).show();
    }

    private void stopCharge() {
        charging = false;
        logChargeButton.setText("Start Charge");
        // Milliseconds since startCharge; the log shows whole minutes by integer division, e.g.
        // 125000 ms / 1000 / 60 = 2 min.
        long duration = System.currentTimeMillis() - sessionStart;
        sessionDurations.add(duration);
        EventBus.getDefault().post(new LogEvent("STOP charging session of " + (duration / 1000l / 60l) + " min, total charge sessions " + sessionDurations.size()));
        Toast.makeText(activity, "Charge Session STOPPED", Toast.LENGTH_SHORT).show();
        // Republished so that StatsEvent carries the new session count and total charge time.
        publishStats();
    }

    private void publishStats() {
        int spd = 0;
        if (lastLocation != null) {
            // Location speed is in m/s and is converted to km/h, e.g. 10 m/s * 3.6 = 36.
            spd = Math.round(lastLocation.getSpeed() * 3.6f);
        }
        int bikeSpeed = 0;
        if (bikeData != null) {
            // The bike speed is taken as reported and compared directly with the km/h maximum.
            bikeSpeed = bikeData.speed;
        }
        int unit = 0;
        if (bikeData != null) {
            unit = bikeData.unit;
        }
        // Unit 1 from the bike data selects miles. Before any bike data, unit 0 gives km.
        String unitLabel = unit == 1 ? "mi" : "km";
        int avg = Math.round(averageSpeed() * 3.6f);
        if (spd > maxSpeed) {
            maxSpeed = spd;
        }
        if (bikeSpeed > maxSpeed) {
            maxSpeed = bikeSpeed;
        }
        // the stored maximum stays in km/h, only the published values are converted
        int shownMaxSpeed = maxSpeed;
        if (unit == 1) {
            // km/h to mph
            spd = (int) (spd * 0.621371192d);
            bikeSpeed = (int) (bikeSpeed * 0.621371192d);
            avg = (int) (avg * 0.621371192d);
            shownMaxSpeed = (int) (shownMaxSpeed * 0.621371192d);
        }
        statsText.setText("Speed GPS: " + spd + ", Avg: " + avg + ", Bike: " + bikeSpeed + " (" + unitLabel + ")");
        // The arguments are ordered as unit, GPS, bike, average and maximum speed, then session
        // count, charge milliseconds and metres.
        EventBus.getDefault().post(new StatsEvent(unit, spd, bikeSpeed, avg, shownMaxSpeed, sessionDurations.size(), totalChargeTime(), distance));
    }

    /**
     * The unit argument comes from the event and only affects range; consumption carries its own
     * unit label. Example in miles: a range of 200 * 0.621371192 = 124.27, rounded to 124.
     */
    private void updateViews(int unit, BikeData bikeData) {
        if (!isAdded()) {
            return;
        }
        // %,d adds the locale's grouping separators, e.g. 12,345 Wh in an English locale.
        reserveText.setText(String.format(Locale.getDefault(), "%,d Wh", bikeData.reserve));
        consumptionText.setText(String.format(Locale.getDefault(), "%.1f %s", bikeData.consumption, Preferences.getUnitLabel(bikeData.consumptionUnit)));
        socText.setText(String.format(Locale.getDefault(), "%d%%", Math.round(bikeData.stateOfCharge)));
        if (unit == 1) {
            rangeText.setText(String.format(Locale.getDefault(), "%d %s", Math.round(bikeData.range * 0.621371192d), getString(R.string.unit_imperial_distance)));
        } else {
            rangeText.setText(String.format(Locale.getDefault(), "%d %s", bikeData.range, getString(R.string.unit_metric_distance)));
        }
    }

    @Override
    public void onDestroyView() {
        requireContext().unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
