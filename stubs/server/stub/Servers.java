/*
 * Starts the stand-ins in stubs/ (see README.md) once per JVM, on free loopback ports, and points
 * the app's URL settings at them. MainApplication reads its URLs once, so this runs before the
 * first application starts and the servers stay up until the JVM ends.
 */
package stub;

import java.io.File;
import java.io.IOException;

public final class Servers {

    public static TrackingServer agriculture;
    public static TrackingServer energy;
    public static TrackingServer water;
    public static WeatherServer weather;

    public static synchronized void start() throws IOException {
        if (agriculture != null) {
            return;
        }
        agriculture = new TrackingServer(new File("stubs/agriculture.json"));
        energy = new TrackingServer(new File("stubs/energy.json"));
        water = new TrackingServer(new File("stubs/water.json"));
        weather = new WeatherServer();
        System.setProperty("tattle.url.agriculture", agriculture.url());
        System.setProperty("tattle.url.energy", energy.url());
        System.setProperty("tattle.url.water", water.url());
        System.setProperty("tattle.weather", weather.url());
    }
}
