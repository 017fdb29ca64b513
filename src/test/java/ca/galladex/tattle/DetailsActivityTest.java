/*
 * Robolectric tests of the device details screen against the stub agriculture server. Each test
 * logs in and reaches a details screen in one of two ways: by tapping a device list row, or
 * through ServerTest's reportAndOpen for device 1. It then reads the shown text, colours, map
 * marker and options menu. Reports pushed by the server arrive over the socket, so the tests wait
 * for them with waitFor instead of asserting at once. The volume and age checks pin the exact
 * strings that each tank type and elapsed time produce.
 */
package ca.galladex.tattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stub.Servers;

public class DetailsActivityTest extends ServerTest {

    /** Opens a device from the device list, as a user taps it. */
    static DetailsActivity openFromList(String name, String password, int index) throws Exception {
        // The list needs positions before its rows carry levels, so the helper waits for the
        // socket's first message before it binds row index and clicks it.
        DeviceListActivity list = open(login(AGRICULTURE, name, password).get(), DeviceListActivity.class);
        waitFor(() -> !app().getPositions().isEmpty());
        DeviceListActivityTest.row(list.findViewById(android.R.id.list), index).itemView.performClick();
        return open(list, DetailsActivity.class);
    }

    /** The options menu, as the action bar asks the activity for it. */
    static Menu menu(DetailsActivity activity) {
        // A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill, so item visibility
        // can be read without an action bar.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void detailsShowDeviceMapAndLiveUpdates() throws Exception {
        DetailsActivity details = openFromList("admin", "admin123", 1);
        assertEquals("North Tank", text(details, R.id.value_name));
        assertEquals("860001", text(details, R.id.value_id));
        assertEquals("NW-12-17-20-W2", text(details, R.id.value_land));
        assertEquals("42.5%( 500.0 l )\nSpace Available: 500.0 l", text(details, R.id.value1));
        assertEquals("Speed: 18.5 km/h", text(details, R.id.value3));
        assertEquals("Clear, -8 C", text(details, R.id.value2));
        // The expected age comes from device 1's own lastUpdate, so the assertion holds whatever
        // date the server's data carries.
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - app().getDevice(1).lastUpdate.getTime());
        assertEquals(days + " days ago", text(details, R.id.value_update));
        Marker marker = MapActivityTest.map(details).getMarkers().get(0);
        assertEquals(50.51, marker.getPosition().latitude, 0);
        assertTrue(menu(details).findItem(R.id.settings).isVisible());

        // The report for device 2 arrives first. Once device 1's 85 shows, the unchanged name
        // proves the screen stayed on device 1.
        Servers.agriculture.report(MainApplicationTest.position(2, 50.4, -104.5, "adc", "10"));
        Servers.agriculture.report(MainApplicationTest.position(1, 50.5, -104.6, "adc", "85"));
        waitFor(() -> text(details, R.id.value1).startsWith("85%"));
        assertEquals("North Tank", text(details, R.id.value_name));

        shadowOf(details).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readOnlyUserHasNoSettings() throws Exception {
        DetailsActivity details = openFromList("viewer", "viewer123", 0);
        // The viewer account builds the same menu, but with the settings item hidden.
        assertFalse(menu(details).findItem(R.id.settings).isVisible());
    }

    /** Shows device 1 of the logged-in user, given these settings, at this level. */
    static DetailsActivity show(String type, int capacity, String tankType, String adc, long minutesAgo) throws Exception {
        // Device 1's settings are given as a lambda, and its level as the adc name and value pair.
        return reportAndOpen(DetailsActivity.class, 1, device -> {
            device.type = type;
            device.capacity = capacity;
            device.tankType = tankType;
            device.tankHeight = 150;
            device.tankLength = 300;
            // minutesAgo is a long, so the millisecond product is computed in long arithmetic and
            // cannot overflow int.
            device.lastUpdate = new Date(System.currentTimeMillis() - minutesAgo * 60 * 1000);
        }, "adc", adc);
    }

    @Test
    public void volumeAndSpaceOfEachTankPath() throws Exception {
        open(login(AGRICULTURE, "admin", "admin123").get(), DeviceListActivity.class);
        assertEquals("25%( 500.0 l )\nSpace Available: 1500.0 l", text(show("storageltattle", 2000, "regularTank", "25", 0), R.id.value1));
        assertEquals("25%( 500.0 l )", text(show("ltattle", 2000, null, "25", 0), R.id.value1));
        // Height 150 at 50% puts the depth at the radius 75, so the area is 75² × π/2 ≈ 8835.73
        // cm². Times 300 cm over 1000 that gives 2650.72 l, and the space left is the same half.
        assertEquals("50%( 2650.72 Lites )\nSpace Available: 2650.72", text(show("ltattle", 0, "HorizontalCylinderTank", "50", 0), R.id.value1));
        // getData reads row 158 as 158 × 100 / 317 ≈ 49.84% of the depth, and row 317 as the full
        // tank. The space is the difference, rounded to whole litres.
        double half = TankTypeFunctions.getData("EnviroTankGasHorizontal", 158);
        double space = Math.round(TankTypeFunctions.getData("EnviroTankGasHorizontal", 317) - half);
        assertEquals("50%( " + half + " Lites )\nSpace Available: " + space,
                text(show("fueltattle", 0, "EnviroTankGasHorizontal", "50", 0), R.id.value1));
        // An empty tank, or a level that is not a number, shows no volume.
        assertEquals("0%", text(show("tank", 1000, null, "0", 0), R.id.value1));
        DetailsActivity unknown = show("tank", 1000, null, "n/a", 0);
        assertEquals("", text(unknown, R.id.value1));
        // Besides the empty text, an unreadable level hides the level bar.
        assertEquals(View.INVISIBLE, unknown.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void timeSinceUpdateAndColours() throws Exception {
        open(login(AGRICULTURE, "admin", "admin123").get(), DeviceListActivity.class);
        DetailsActivity recent = show("temp", 0, null, "21", 59);
        assertEquals("59 minutes ago", text(recent, R.id.value_update));
        assertEquals("+21 C", text(recent, R.id.value1));
        assertEquals(ContextCompat.getColor(recent, R.color.normal), ((TextView) recent.findViewById(R.id.value_update)).getCurrentTextColor());
        // 1439 minutes is 23.98 hours and shows as 23. 1440 minutes is the first whole day, and
        // there the text turns red.
        assertEquals("23 hours ago", text(show("temp", 0, null, "21", 1439), R.id.value_update));
        DetailsActivity old = show("temp", 0, null, "21", 1440);
        assertEquals("1 days ago", text(old, R.id.value_update));
        assertEquals(ContextCompat.getColor(old, R.color.red), ((TextView) old.findViewById(R.id.value_update)).getCurrentTextColor());

        // Each boundary is checked on both sides: 20 is red, 21 and 50 are yellow, 51 is green.
        assertEquals(R.color.red, DetailsActivity.levelColor(20));
        assertEquals(R.color.yellow, DetailsActivity.levelColor(21));
        assertEquals(R.color.yellow, DetailsActivity.levelColor(50));
        assertEquals(R.color.green, DetailsActivity.levelColor(51));
    }
}
