/*
 * Tests of MainApplication's cache of devices and positions as the socket feeds it. A pushed
 * report reaches the cache and the device's lastUpdate, and a local broadcast names the updated
 * devices. The socket's message is applied only when the main looper runs it. A normal close from
 * the server sends the app back to the login screen.
 */
package ca.galladex.tattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import ca.galladex.tattle.model.Position;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import stub.Servers;

public class MainApplicationTest extends ServerTest {

    /** A position reported now, with attributes given as name, value, name, value… */
    static Position position(long deviceId, double latitude, double longitude, String... attributes) {
        Position position = new Position();
        position.deviceId = deviceId;
        // fixTime is the moment of creation, which lets other tests format it and compare it with
        // what a row shows.
        position.fixTime = new Date();
        position.latitude = latitude;
        position.longitude = longitude;
        position.attributes = new HashMap<>();
        for (int i = 0; i < attributes.length; i += 2) {
            position.attributes.put(attributes[i], attributes[i + 1]);
        }
        return position;
    }

    @Test
    public void reportedPositionReachesCacheAndBroadcastNamesDevice() throws Exception {
        open(login(AGRICULTURE, "admin", "admin123").get(), DeviceListActivity.class);
        waitFor(() -> app().getPosition(9) != null);
        final List<Integer> named = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries the ids of the updated devices as an integer list.
                named.addAll(intent.getIntegerArrayListExtra(MainApplication.EXTRA_DEVICES));
            }
        }, new IntentFilter(MainApplication.ACTION_UPDATE));

        Servers.agriculture.report(position(9, 50.3, -104.9, "adc", "0"));
        // The broadcast naming device 9 shows the report was taken in. Its new latitude and a set
        // lastUpdate prove the cache changed.
        waitFor(() -> named.contains(9));
        assertEquals(50.3, app().getPosition(9).latitude, 0);
        assertNotNull(app().getDevice(9).lastUpdate);
    }

    @Test
    public void socketUpdateReachesCacheOnlyOnMainThread() throws Exception {
        open(login(AGRICULTURE, "admin", "admin123").get(), DeviceListActivity.class);
        waitFor(() -> app().getPosition(9) != null);
        Position before = app().getPosition(9);
        // Draining the main looper first leaves only the socket's message to appear there.
        shadowOf(Looper.getMainLooper()).idle();

        Servers.agriculture.report(position(9, 50.3, -104.9, "adc", "0"));
        // The screens read the cache on the main thread; the socket's message waits there for it.
        long end = System.currentTimeMillis() + 10000;
        // The loop waits up to ten seconds for a task to be queued on the main looper, without
        // running it.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // While the message is only queued, the cache still holds the old Position object.
        assertSame(before, app().getPosition(9));
        // Once the queued message has run, the cache holds a new object.
        waitFor(() -> app().getPosition(9) != before);
    }

    @Test
    public void normalCloseFromServerGoesBackToLogin() throws Exception {
        open(login(AGRICULTURE, "admin", "admin123").get(), DeviceListActivity.class);
        waitFor(() -> !app().getPositions().isEmpty());

        Servers.agriculture.closeSockets();
        // peekNextStartedActivity leaves the intent in place so it can be taken and checked next.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The login screen is started with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
