/*
 * Tests of the map screen. It shows a marker and a label per device with a known, online status,
 * plus the points layer. Icons follow each device's type, status and level, and turn with its
 * course. The menu toggles labels and the map type. Tapping a device's info window opens its
 * details. A stop clears the map, and a long press shows a five-day forecast. The map comes from
 * the fragment's getMapAsync, so helpers wait for it, and buildMap lets a test drive the
 * activity's lifecycle step by step.
 */
package ca.galladex.tattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.Servers;

public class MapActivityTest extends ServerTest {

    /** The map of the screen's map fragment, as the fragment hands it over. */
    static GoogleMap map(Activity activity) throws Exception {
        // A one-element array lets the callback store the map, since a lambda can only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /**
     * Returns the first marker with exactly this title, or null when none has it.
     */
    static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /** Logs in and opens the map from the device list's menu. */
    static ActivityController<MapActivity> openMap(int server, String password) throws Exception {
        // setup runs create, start and resume in one go.
        return buildMap(server, password).setup();
    }

    static ActivityController<MapActivity> buildMap(int server, String password) throws Exception {
        DeviceListActivity list = open(login(server, "admin", password).get(), DeviceListActivity.class);
        waitFor(() -> !app().getPositions().isEmpty());
        shadowOf(list).clickMenuItem(R.id.map);
        // The map screen is built from the intent that the list's menu started, but left
        // unstarted.
        return Robolectric.buildActivity(MapActivity.class, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void mapShowsDevicesAndPointsFollowsUpdatesAndOpensDetails() throws Exception {
        ActivityController<MapActivity> controller = openMap(AGRICULTURE, "admin123");
        MapActivity activity = controller.get();
        GoogleMap map = map(activity);
        // The camera starts at latitude 50.45 with zoom 9.
        assertEquals(50.45, map.getCameraPosition().target.latitude, 0);
        assertEquals(9, map.getCameraPosition().zoom, 0);
        // The points load separately, so the test waits for the point marker before counting.
        waitFor(() -> marker(map, "Well site") != null);
        assertEquals(R.drawable.pumpjack, marker(map, "Well site").getIcon().resourceId);
        // Eight devices are neither offline nor unknown: each has a marker and a hidden label, as
        // each of the two points has.
        assertEquals(20, map.getMarkers().size());
        // Device markers are titled with the name followed by " >". The point marker has no
        // suffix.
        Marker north = marker(map, "North Tank >");
        // The snippet joins land, speed and level. The speed of 18.5 km/h is shown as 19.
        assertEquals("NW-12-17-20-W2  |  19 km/h  |  42.5%", north.getSnippet());
        assertEquals(R.mipmap.pvtattleyellow, north.getIcon().resourceId);
        assertEquals(0, north.getRotation(), 0);
        // Grain Bin has no marker until it reports.
        assertNull(marker(map, "Grain Bin >"));
        long hidden = map.getMarkers().stream().filter(m -> !m.isVisible()).count();
        // Half of the 20 markers, the labels, start hidden.
        assertEquals(10, hidden);

        // The labels item shows every hidden label. The layer item flips between hybrid and normal
        // map types.
        shadowOf(activity).clickMenuItem(R.id.labels);
        assertTrue(map.getMarkers().stream().allMatch(Marker::isVisible));
        shadowOf(activity).clickMenuItem(R.id.layer);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        shadowOf(activity).clickMenuItem(R.id.layer);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        Servers.agriculture.report(MainApplicationTest.position(1, 50.6, -104.7, "adc", "20"));
        Servers.agriculture.report(MainApplicationTest.position(7, 50.7, -104.8, "adc", "51"));
        // Device 1 moves and device 7 appears. The wait covers both reports, since they arrive
        // over the socket.
        waitFor(() -> marker(map, "Grain Bin >") != null && north.getPosition().latitude == 50.6);
        // At level 20 the tank's icon turns red, and device 7 at 51 gets the green icon.
        assertEquals(R.mipmap.pvttattlered, north.getIcon().resourceId);
        assertEquals(R.mipmap.granulartattlegreen, marker(map, "Grain Bin >").getIcon().resourceId);

        // The point's info window starts nothing, while a device's window opens its details with
        // its id.
        map.clickInfoWindow(marker(map, "Well site"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        map.clickInfoWindow(north);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getLongExtra(DetailsActivity.EXTRA_DEVICE, 0));

        controller.pause().stop();
        // Stopping the screen clears every marker.
        assertTrue(map.getMarkers().isEmpty());
        // The next start rebuilds the markers and labels of the devices that are not offline, and
        // the points layer.
        controller.restart().resume();
        waitFor(() -> marker(map, "Well site") != null);
        assertEquals(20, map.getMarkers().size());
    }

    @Test
    public void menuBeforeMapIsReadyAndPointsAfterStop() throws Exception {
        // The menu is used while the map is still on its way.
        ActivityController<MapActivity> controller = buildMap(AGRICULTURE, "admin123").create();
        // The test asks for the map itself so it can see that no map has been delivered yet.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) controller.get().getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(controller.get()).clickMenuItem(R.id.labels);
        shadowOf(controller.get()).clickMenuItem(R.id.layer);
        assertNull(map[0]);
        controller.start().resume();
        // Draining the main looper delivers the map and the callbacks queued for it.
        shadowOf(Looper.getMainLooper()).idle();
        // The labels item had its effect once the map came; the layer item had none.
        assertNotNull(marker(map[0], "North Tank >"));
        assertTrue(map[0].getMarkers().stream().allMatch(Marker::isVisible));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map[0].getMapType());

        // The points answer after the stop leaves the cleared map alone.
        controller.pause().stop();
        // The half-second sleep lets the points request answer after the stop. Draining the looper
        // then runs that answer's callback.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map[0].getMarkers().isEmpty());
    }

    @Test
    public void iconsFollowTypeAndStatusAndTurnWithCourse() throws Exception {
        GoogleMap map = map(openMap(ENERGY, "energy123").get());
        Marker well = marker(map, "Well 7 >");
        assertEquals(R.drawable.pumpjack, well.getIcon().resourceId);
        // The pump jack's marker is rotated 45 degrees, following its course.
        assertEquals(45, well.getRotation(), 0);
        // The offline dual pumpjack has no marker until it reports, and then shows as offline.
        assertNull(marker(map, "Battery 3 >"));
        Servers.energy.report(MainApplicationTest.position(22, 52.0, -106.6, "adc", "70"));
        waitFor(() -> marker(map, "Battery 3 >") != null);
        // After its report the offline device's marker appears with the offline arrow icon.
        assertEquals(R.drawable.arrow_icon_offline, marker(map, "Battery 3 >").getIcon().resourceId);
    }

    @Test
    public void longPressShowsFiveDayForecast() throws Exception {
        MapActivity activity = openMap(AGRICULTURE, "admin123").get();
        GoogleMap map = map(activity);
        // Here the stand-in's wind for today blows from 360 degrees.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(20, 16)));
        // The long press goes to the map fragment's view, and the forecast arrives in a dialog.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.map).getView().performLongClick());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's message has one line per day, five in all.
        String[] days = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().split("\n");
        assertEquals(5, days.length);
        // days[0] is the failure message, so a mismatch shows the line itself.
        assertTrue(days[0], days[0].startsWith("Today: ") && days[0].endsWith(" m/s N"));
        assertTrue(days[0].contains(" °C | "));
        assertTrue(days[1].startsWith("Tomorrow: "));
        // The third line starts with the weekday two days ahead, named in US English.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        assertTrue(days[2].startsWith(day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US) + ": "));
    }
}
