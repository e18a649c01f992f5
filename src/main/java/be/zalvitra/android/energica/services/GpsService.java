/*
 * Runs as a foreground service that asks the phone's GPS provider for fixes and sends each one as
 * an app-internal broadcast. Every broadcast shares one action and differs only in its EVENT
 * extra: LOCATION with lat, lon, speed and precision, or MESSAGE with a message text. onCreate
 * registers the listener and onDestroy removes it, so fixes flow only while the service exists.
 */
package be.zalvitra.android.energica.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

/**
 * Foreground service that follows the phone's GPS and broadcasts each fix to the Dashboard, and its
 * own log lines to the Data page.
 */
public class GpsService extends Service implements LocationListener {

    private static final String CHANNEL_ID = "gps";
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new Binder();
    private LocationManager locationManager;

    @Override
    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public void onCreate() {
        super.onCreate();
        Notification.Builder builder;
        // Notification channels exist from Android 8 on and are required there; older versions use
        // the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "GPS", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Runs in the foreground with a visible notification so the system keeps the location
        // updates going while the app is in the background.
        startForeground(NOTIFICATION_ID, builder
                .setContentTitle("Recording route")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .build());
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // at most one fix a second
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        broadcastMessage("GPS service started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which this method ignores.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder carries no methods; binding only ties the service's life to the client.
        return binder;
    }

    @Override
    public void onDestroy() {
        // Without removing the listener the LocationManager would keep calling a destroyed
        // service.
        locationManager.removeUpdates(this);
        broadcastMessage("GPS service stopped");
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = broadcast("be.zalvitra.android.energica.LOCATION");
        intent.putExtra("lat", location.getLatitude());
        intent.putExtra("lon", location.getLongitude());
        // Speed in m/s and accuracy in metres, as Location reports them.
        intent.putExtra("speed", location.getSpeed());
        intent.putExtra("precision", location.getAccuracy());
        sendBroadcast(intent);
    }

    // older phones call these, and fail without them
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        broadcastMessage("GPS disabled on device");
    }

    private void broadcastMessage(String message) {
        sendBroadcast(broadcast("be.zalvitra.android.energica.MESSAGE").putExtra("message", message));
    }

    /**
     * Only this app receives it: the receivers are not exported.
     */
    private Intent broadcast(String event) {
        return new Intent("be.zalvitra.android.energica.BROADCAST")
                .setPackage(getPackageName())
                .putExtra("be.zalvitra.android.energica.EVENT", event);
    }
}
