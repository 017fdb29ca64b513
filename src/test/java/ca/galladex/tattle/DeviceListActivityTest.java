/*
 * Tests of the device list and its DevicesAdapter. Some go through a logged-in DeviceListActivity,
 * where grouping, search, live updates and navigation are checked against the stub servers. Others
 * build an adapter directly around one hand-made Device and Position, to pin the row text and
 * colours of each tank path without a server. Rows are read by binding a fresh view holder from
 * the list's own adapter, so a helper call reflects the adapter's current data, not a view on
 * screen.
 */
package ca.galladex.tattle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import ca.galladex.tattle.model.Device;
import ca.galladex.tattle.model.Position;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

import stub.Servers;

public class DeviceListActivityTest extends ServerTest {

    /** Binds one row of the list's own adapter, as the list does when the row scrolls in. */
    static DevicesAdapter.ViewHolder row(RecyclerView list, int index) {
        // Each call creates a new holder and binds it, so successive calls never share views
        // unless a test rebinds one holder itself.
        DevicesAdapter adapter = (DevicesAdapter) list.getAdapter();
        DevicesAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, index);
        return holder;
    }

    static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    @Test
    public void listGroupsFiltersRefreshesAndOpensDetailsAndMap() throws Exception {
        DeviceListActivity activity = open(login(AGRICULTURE, "admin", "admin123").get(), DeviceListActivity.class);
        waitFor(() -> app().getPositions().size() == 10);
        RecyclerView list = activity.findViewById(android.R.id.list);
        // All ten devices are listed once every position has arrived.
        assertEquals(10, list.getAdapter().getItemCount());
        // The two tanks come first, sorted by name, under one header.
        assertEquals("PVT TATTLE", text(row(list, 0).header));
        assertEquals("Anchor Tank", text(row(list, 0).nameView));
        // A row in the same group as the one above shows no header, and the third row opens the
        // next group.
        assertEquals(View.GONE, row(list, 1).header.getVisibility());
        DevicesAdapter.ViewHolder north = row(list, 1);
        assertEquals("North Tank", text(north.nameView));
        assertEquals("42.5%( 500.0 l )", text(north.value1View));
        assertEquals("18.5 km/h", text(north.value3View));
        assertEquals("PVS TATTLE", text(row(list, 2).header));

        EditText search = activity.findViewById(R.id.search_field);
        // The filter applies as the text changes. This identifier leaves a single row, and
        // clearing the field brings back all ten.
        search.setText("860005");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Barn Liquid", text(row(list, 0).nameView));
        search.setText("");
        assertEquals(10, list.getAdapter().getItemCount());

        Servers.agriculture.report(MainApplicationTest.position(1, 50.5, -104.6, "adc", "85"));
        // The report for device 1 arrives over the socket, so the test waits until the second row
        // shows the new level.
        waitFor(() -> text(row(list, 1).value1View).startsWith("85%"));

        row(list, 1).itemView.performClick();
        DetailsActivity details = open(activity, DetailsActivity.class);
        assertEquals("North Tank", text(details.findViewById(R.id.value_name)));
        // The map item in the list's menu starts MapActivity.
        shadowOf(activity).clickMenuItem(R.id.map);
        assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reusedRowKeepsPumpJackPressureAndPump() throws Exception {
        DeviceListActivity activity = open(login(ENERGY, "admin", "energy123").get(), DeviceListActivity.class);
        waitFor(() -> app().getPositions().size() == 3);
        RecyclerView list = activity.findViewById(android.R.id.list);
        // The fuel tank's row hides the pressure and pump lines; the pump jack then reuses its view.
        DevicesAdapter.ViewHolder holder = row(list, 2);
        assertEquals("Site Fuel", text(holder.nameView));
        ((DevicesAdapter) list.getAdapter()).onBindViewHolder(holder, 0);
        assertEquals("Well 7", text(holder.nameView));
        // The pressure has a grouping comma and two decimals.
        assertEquals("1,234.50 PSI", text(holder.value4View));
        for (View line : new View[] {holder.label4View, holder.value4View, holder.label5View, holder.value5View}) {
            assertEquals(View.VISIBLE, line.getVisibility());
        }
    }

    @Test
    public void liveUpdateReachesShownRowAndBlankPressureShowsNone() throws Exception {
        DeviceListActivity activity = open(login(ENERGY, "admin", "energy123").get(), DeviceListActivity.class);
        waitFor(() -> app().getPositions().size() == 3);
        RecyclerView list = activity.findViewById(android.R.id.list);
        // The adc_2 attribute is blank, and the pressure line must show nothing for it.
        Position report = MainApplicationTest.position(21, 52.1, -106.7, "adc", "36", "adc_2", "");
        Servers.energy.report(report);
        waitFor(() -> text(row(list, 0).value1View).equals("36 C"));
        // The pushed device reaches the shown row too: its last update is the report's time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The expected text formats the same Date the report carries, so it matches to the second.
        assertEquals(format.format(report.fixTime), text(row(list, 0).updateView));
        assertEquals("", text(row(list, 0).value4View));
        row(list, 0).itemView.performClick();
        // The details screen of the same device also leaves the pressure empty.
        assertEquals("", text(open(activity, DetailsActivity.class), R.id.value4));
    }

    /**
     * A device with id 1, unit "l", a 150 cm by 300 cm tank and the given type, capacity, tank
     * type, interval and last update. The id matches the position that bind creates.
     */
    static Device device(String type, int capacity, String tankType, int interval, Date lastUpdate) {
        Device device = new Device();
        device.id = 1;
        device.name = "Tank";
        device.uniqueId = "1";
        device.type = type;
        device.capacity = capacity;
        device.mtype = "l";
        device.tankType = tankType;
        device.tankHeight = 150;
        device.tankLength = 300;
        device.interval = interval;
        device.lastUpdate = lastUpdate;
        return device;
    }

    static DevicesAdapter.ViewHolder bind(Device device, String adc) {
        Position position = MainApplicationTest.position(device.id, 0, 0, "adc", adc);
        // The adapter is built straight from one device and one position, so these tests need no
        // login or socket.
        DevicesAdapter adapter = new DevicesAdapter(Collections.singletonList(device), Collections.singletonList(position));
        // The FrameLayout is only a parent for inflating the row view.
        FrameLayout parent = new FrameLayout(app());
        DevicesAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    @Test
    public void volumeTextOfEachTankPath() {
        assertEquals("42.5%( 500.0 l )", text(bind(device("storagetank", 1000, null, 60, null), "42.5").value1View));
        // A radar with capacity 40 at 50% shows 20.0 l.
        assertEquals("50%( 20.0 l )", text(bind(device("radar", 40, null, 60, null), "50").value1View));
        // The list writes the cylinder volume with no spaces around "Lites", unlike the details
        // screen. The value is the same 2650.72 l as a half-full 150 by 300 tank.
        assertEquals("50%( 2650.72Lites)", text(bind(device("ltattle", 0, "HorizontalCylinderTank", 60, null), "50").value1View));
        // At 100% the Enviro tank reads the last chart row, 317.
        assertEquals("100%( " + TankTypeFunctions.getData("EnviroTankDyedHorizontal", 317) + "Lites)",
                text(bind(device("fueltattle", 0, "EnviroTankDyedHorizontal", 60, null), "100").value1View));
        // No capacity, or an empty tank, gives no volume.
        assertEquals("30%", text(bind(device("storageltattle", 0, "regularTank", 60, null), "30").value1View));
        assertEquals("0%", text(bind(device("tank", 1000, null, 60, null), "0").value1View));
    }

    @Test
    public void levelBarAndUpdateColour() {
        // With a 30-minute interval, 89 minutes keeps the black text and 91 minutes turns it to
        // the stale colour, so the cut-off lies between them.
        long minute = 60 * 1000;
        DevicesAdapter.ViewHolder fresh = bind(device("tank", 0, null, 30, new Date(System.currentTimeMillis() - 89 * minute)), "15");
        assertEquals(Color.rgb(0, 0, 0), fresh.updateView.getCurrentTextColor());
        assertEquals(View.VISIBLE, fresh.progress1View.getVisibility());
        // The level bar shows the level of 15 as its progress.
        assertEquals(15, fresh.progress1View.getProgress());
        DevicesAdapter.ViewHolder stale = bind(device("tank", 0, null, 30, new Date(System.currentTimeMillis() - 91 * minute)), "n/a");
        assertEquals(Color.rgb(244, 117, 117), stale.updateView.getCurrentTextColor());
        // A level that is not a number shows as it is, with no bar.
        assertEquals("n/a%", text(stale.value1View));
        assertEquals(View.GONE, stale.progress1View.getVisibility());
        // A temperature device shows no level bar even with a numeric reading.
        assertEquals(View.GONE, bind(device("temp", 0, null, 30, null), "21").progress1View.getVisibility());
    }
}
