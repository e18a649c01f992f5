/*
 * The start: does the phone's part around the app and no more. It starts MainActivity under
 * Robolectric with the permissions granted and Bluetooth on, lets the bike stand-in answer and
 * the GPS service take fixes while the app's own poll loop runs, then prints what the screen shows.
 * Values come from -D properties (bike.stateCode, bike.soc, bike.range, bike.consumption,
 * bike.speed, bike.latitude, bike.longitude, gps.fixes as "lat,lon,speed;...") or plain defaults.
 */
package be.zalvitra.android.energica;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private static float value(String name, String plain) {
        return Float.parseFloat(System.getProperty(name, plain));
    }

    @Test
    public void start() throws InterruptedException {
        Phone phone = new Phone(true);
        BikeStandIn bike = phone.bike;
        bike.stateCode = (int) value("bike.stateCode", "60");
        bike.stateOfCharge = value("bike.soc", "80");
        bike.range = (int) value("bike.range", "200");
        bike.consumption = value("bike.consumption", "12.5");
        bike.speed = (int) value("bike.speed", "0");
        bike.latitude = value("bike.latitude", "0");
        bike.longitude = value("bike.longitude", "0");
        bike.advertise();

        phone.start();
        assertNotNull("the app started no GPS service", phone.startGps());
        for (String fix : System.getProperty("gps.fixes", "50.8503,4.3517,8;50.8510,4.3530,12;50.8520,4.3550,15").split(";")) {
            String[] v = fix.split(",");
            phone.fix(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Float.parseFloat(v[2]));
        }
        phone.ticks(8);

        StringBuilder screen = new StringBuilder("\n==== main screen ====\n");
        line(screen, "status", R.id.status_value, phone);
        line(screen, "top bar button", R.id.home_topbar_right_text, phone);
        screen.append("-- Dashboard --\n");
        line(screen, "state of charge", R.id.soc_value, phone);
        line(screen, "range", R.id.range_value, phone);
        line(screen, "consumption", R.id.consumption_value, phone);
        line(screen, "reserve", R.id.reserve_value, phone);
        line(screen, "stats", R.id.stats, phone);
        screen.append("map markers: ").append(phone.map().getMarkers()).append('\n');
        screen.append("map lines: ").append(phone.map().getPolylines()).append('\n');
        screen.append("map camera: ").append(phone.map().getCameraTarget()).append('\n');
        screen.append("-- Data page --\n");
        line(screen, "title", R.id.logs_label, phone);
        line(screen, "stats", R.id.stats_data, phone);
        screen.append(phone.text(R.id.data_logs));
        System.out.println(screen);
        phone.stop();
    }

    private static void line(StringBuilder screen, String label, int id, Phone phone) {
        screen.append(label).append(": ").append(phone.text(id)).append('\n');
    }
}
