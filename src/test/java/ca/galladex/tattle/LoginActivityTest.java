/*
 * Tests of the login screen against the stub servers. They check the spinner's four server choices
 * and a successful login that loads devices, saves credentials and opens the socket. They also
 * cover a failed login that saves nothing and leaves the button usable, the other servers, and
 * logout returning to this screen with the session's data gone. Logins go through ServerTest's
 * login helper, and reaching DeviceListActivity is checked with open.
 */
package ca.galladex.tattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServerTest {

    @Test
    public void launcherShowsServersFieldsAndLogin() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        Spinner servers = activity.findViewById(R.id.choiceServer_spinner);
        // Four servers are offered, and AGRICULTURE is selected first.
        assertEquals(4, servers.getCount());
        assertEquals("AGRICULTURE", servers.getSelectedItem().toString());
        assertTrue(activity.findViewById(R.id.input_username) instanceof TextView);
        assertTrue(activity.findViewById(R.id.input_password) instanceof TextView);
        assertEquals("LOGIN", ((Button) activity.findViewById(R.id.button_connect)).getText().toString());
    }

    @Test
    public void loginLoadsDevicesSavesCredentialsAndOpensSocket() throws Exception {
        LoginActivity activity = login(AGRICULTURE, "admin", "admin123").get();
        open(activity, DeviceListActivity.class);
        assertEquals("admin", app().getCurrentUser().name);
        assertEquals(10, app().getDevices().size());
        // The socket's first message carries the latest positions.
        waitFor(() -> app().getPositions().size() == 10);

        // A new login screen fills both fields from the credentials saved by the successful login.
        LoginActivity next = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("admin", ((TextView) next.findViewById(R.id.input_username)).getText().toString());
        assertEquals("admin123", ((TextView) next.findViewById(R.id.input_password)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsErrorAndLoginWorksAgain() throws Exception {
        LoginActivity activity = login(AGRICULTURE, "admin", "wrong").get();
        // The error is shown once the failed session call answers, so the test waits for the
        // toast.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        Button button = activity.findViewById(R.id.button_connect);
        // After the failure the button is enabled and clickable again and says LOGIN once more.
        assertTrue(button.isEnabled() && button.isClickable());
        assertEquals("LOGIN", button.getText().toString());
        assertNull(app().getCurrentUser());
        // A failed login stores no username.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("username"));

        ((TextView) activity.findViewById(R.id.input_password)).setText("admin123");
        // A second attempt with the right password reaches the device list, so the failure left
        // nothing blocking.
        button.performClick();
        open(activity, DeviceListActivity.class);
    }

    @Test
    public void energyAndWaterWasteReachTheirOwnServersAndFuelLockTheAgricultureOne() throws Exception {
        // Each server has its own password and devices: three on the energy server, device 31
        // named Lagoon 1 on the water and waste one. dropSession runs between logins.
        LoginActivity energy = login(ENERGY, "admin", "energy123").get();
        open(energy, DeviceListActivity.class);
        assertEquals(3, app().getDevices().size());
        waitFor(() -> app().getPosition(21) != null);
        dropSession();

        open(login(WATER_WASTE, "admin", "water123").get(), DeviceListActivity.class);
        assertEquals("Lagoon 1", app().getDevice(31).name);
        waitFor(() -> app().getPosition(31) != null);
        dropSession();

        // The fuel lock choice takes the agriculture credentials and gets the same ten devices,
        // but with its own logo.
        LoginActivity fuelLock = login(FUEL_LOCK, "admin", "admin123").get();
        ImageView logo = fuelLock.findViewById(R.id.logo);
        assertEquals(R.drawable.logofl, shadowOf(logo.getDrawable()).getCreatedFromResId());
        open(fuelLock, DeviceListActivity.class);
        assertEquals(10, app().getDevices().size());
    }

    @Test
    public void logoutReturnsToLoginWhichDropsTheSession() throws Exception {
        ActivityController<LoginActivity> controller = login(AGRICULTURE, "admin", "admin123");
        DeviceListActivity list = open(controller.get(), DeviceListActivity.class);
        // The login screen is paused and stopped as it would be behind the list.
        controller.pause().stop();
        waitFor(() -> !app().getPositions().isEmpty());

        // Logging out finishes the list. The login screen then restarts, and by then the user,
        // devices and positions are all cleared.
        shadowOf(list).clickMenuItem(R.id.logout);
        assertTrue(list.isFinishing());
        controller.restart().resume();
        assertNull(app().getCurrentUser());
        assertTrue(app().getDevices().isEmpty() && app().getPositions().isEmpty());
    }
}
