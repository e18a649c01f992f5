/*
 * Stand-in for the phone around the app, on Robolectric: permissions, Bluetooth, the bike, the
 * GPS service's start and its fixes, and the main thread's time. The launcher and the tests use it.
 */
package be.zalvitra.android.energica;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import be.zalvitra.android.energica.fragments.DashboardFragment;
import be.zalvitra.android.energica.n.Preferences;
import be.zalvitra.android.energica.services.GpsService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public final class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    public final BikeStandIn bike = new BikeStandIn(app);
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public ServiceController<GpsService> gps;

    /** with the location and storage permissions granted and Bluetooth on, or neither */
    public Phone(boolean ready) {
        if (ready) {
            grant();
        }
        bluetooth(ready);
    }

    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void bluetooth(boolean on) {
        shadowOf(((BluetoothManager) app.getSystemService(BluetoothManager.class)).getAdapter()).setEnabled(on);
    }

    /** the launcher starts MainActivity */
    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    public void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** lets the app's own poll loop, a thread ticking in real time, run n ticks */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    /** builds the GpsService the app asked for, as the phone would; null when it asked for none */
    public GpsService startGps() {
        Intent intent;
        // Robolectric only records startService intents, whereas a phone creates the service
        // itself; here the service is built only when this method is called.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (GpsService.class.getName().equals(intent.getComponent().getClassName())) {
                gps = Robolectric.buildService(GpsService.class, intent).create().startCommand(0, 1);
                return gps.get();
            }
        }
        return null;
    }

    /** a GPS fix of the phone a second after the last, speed in m/s */
    public void fix(double latitude, double longitude, float speed) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public void click(int id) {
        view(id).performClick();
        idle();
    }

    /** answers Yes in the dialog on screen */
    public void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public SharedPreferences prefs() {
        return Preferences.getPrefs(app);
    }

    public DashboardFragment dashboard() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DashboardFragment) {
                return (DashboardFragment) f;
            }
        }
        return null;
    }

    public GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) dashboard().getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /**
     * Ends the activity, whose poll loop must end with it: left running, it would post into the
     * next test's main thread.
     */
    public void stop() throws InterruptedException {
        if (gps != null) {
            gps.destroy();
        }
        controller.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals(PollLoopRunnable.class.getName())) {
                    thread.join(2000);
                    if (thread.isAlive()) {
                        throw new IllegalStateException("the poll loop runs on after MainActivity is destroyed");
                    }
                }
            }
        }
    }
}
