package ca.galladex.tattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import ca.galladex.tattle.model.Device;

import java.util.Date;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Servers;

public class SettingsActivityTest extends ServerTest {

    static void type(SettingsActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static int visibility(SettingsActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void settingsSaveThroughServerAndShowInDetails() throws Exception {
        // Device 8 is opened through the device list, so the details screen stays open behind
        // settings and its refresh after the save can be checked too.
        DetailsActivity details = DetailsActivityTest.openFromList("admin", "admin123", 8);
        shadowOf(details).clickMenuItem(R.id.settings);
        SettingsActivity settings = open(details, SettingsActivity.class);
        assertEquals("Shed Temp", text(settings, R.id.input_name));
        assertEquals("860008", text(settings, R.id.input_id));
        assertEquals("15", text(settings, R.id.input_interval));
        assertEquals(40, ((SeekBar) settings.findViewById(R.id.seek_low)).getProgress());
        assertEquals(80, ((SeekBar) settings.findViewById(R.id.seek_high)).getProgress());
        assertTrue(((Switch) settings.findViewById(R.id.switch_text)).isChecked());
        assertEquals("3065550100", text(settings, R.id.input_phone1));
        assertEquals(View.GONE, visibility(settings, R.id.layout_email1));

        type(settings, R.id.input_name, "Shed Temp 2");
        // Entered with a leading 1, which the save is expected to drop, as the check on
        // saved.phonePrimary below shows.
        type(settings, R.id.input_phone1, "13065550111");
        ((SeekBar) settings.findViewById(R.id.seek_low)).setProgress(45);
        shadowOf(settings).clickMenuItem(R.id.save);
        // The screen finishes only once a save has gone through (the failed save in the next test
        // leaves it open), so this waits for the server's answer.
        waitFor(settings::isFinishing);
        // The server pushes the updated device over the socket; this waits until the app holds it
        // and the open details screen shows the new name.
        waitFor(() -> text(settings, R.id.input_name).equals(app().getDevice(8).name)
                && "Shed Temp 2".equals(((TextView) details.findViewById(R.id.value_name)).getText().toString()));
        Device saved = app().getDevice(8);
        assertEquals("3065550111", saved.phonePrimary);
        // The sliders load at 40 and 80, and the expected levels for 45 and the untouched 80 are
        // -5 and 30, so each saved level sits 50 below its slider's progress.
        assertEquals(-5, saved.levelLow, 0);
        assertEquals(30, saved.levelHigh, 0);
    }

    @Test
    public void lowAboveHighIsRefusedAndServerErrorKeepsTheEdits() throws Exception {
        // An empty change leaves device 1 as the report made it.
        SettingsActivity settings = show("admin", "admin123", 1, d -> { });
        Device before = app().getDevice(1);
        ((SeekBar) settings.findViewById(R.id.seek_low)).setProgress(90);
        ((SeekBar) settings.findViewById(R.id.seek_high)).setProgress(20);
        shadowOf(settings).clickMenuItem(R.id.save);
        // Low above high opens an alert at once instead of sending anything.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Nothing was sent, so no update comes back over the socket.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Any pushed update replaces the app's Device object, so finding the very same instance
        // shows no update arrived.
        assertSame(before, app().getDevice(1));
        assertFalse(settings.isFinishing());

        // A restarted server has forgotten the session.
        Servers.agriculture.reload();
        ((SeekBar) settings.findViewById(R.id.seek_low)).setProgress(10);
        type(settings, R.id.input_name, "Renamed");
        // The reload dropped every session, so this save is refused with 401, which the screen
        // shows as the general error toast while keeping its typed fields.
        shadowOf(settings).clickMenuItem(R.id.save);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.error_general), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertEquals("Renamed", text(settings, R.id.input_name));
    }

    static Date minutesAgo(long minutes) {
        // For example, 29 minutes gives a time 1,740,000 ms before now.
        return new Date(System.currentTimeMillis() - minutes * 60 * 1000);
    }

    /** Logs in, has device id report raw 200, changes the device as given and opens its settings. */
    static SettingsActivity show(String user, String password, long id, Consumer<Device> change) throws Exception {
        open(login(AGRICULTURE, user, password).get(), DeviceListActivity.class);
        // Positions come in the socket's opening message, so once one is known the socket is open
        // and the report below reaches the app instead of being missed.
        waitFor(() -> app().getPosition(id) != null);
        return reportAndOpen(SettingsActivity.class, id, change, "adc", "50", "raw", "200");
    }

    @Test
    public void liquidTankFieldsNeedRecentUpdateAndRawAboveZero() throws Exception {
        // Device 4 is an ltattle with a horizontal cylinder tank and zero level 100.
        SettingsActivity passed = show("admin", "admin123", 4, d -> d.lastUpdate = minutesAgo(29));
        // A last update 29 minutes old passes the time check, while 30 minutes in the stale case
        // below fails it, so the limit lies between the two.
        assertEquals(View.GONE, visibility(passed, R.id.time_calibration_not_pass));
        assertEquals(View.GONE, visibility(passed, R.id.raw_calibration_not_pass));
        assertEquals(View.VISIBLE, visibility(passed, R.id.layout_length));
        assertEquals(View.GONE, visibility(passed, R.id.layout_capacity));
        Spinner tankType = passed.findViewById(R.id.spinner_tankType);
        // Index 2 of the tank type spinner hides both height and length; index 0 shows capacity
        // and keeps length hidden.
        tankType.setSelection(2);
        // The spinner's selection callback runs from the main looper, so the check waits while
        // idling it.
        waitFor(() -> passed.findViewById(R.id.layout_height).getVisibility() == View.GONE);
        assertEquals(View.GONE, visibility(passed, R.id.layout_length));
        tankType.setSelection(0);
        waitFor(() -> passed.findViewById(R.id.layout_capacity).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, visibility(passed, R.id.layout_length));
        // Logs out and clears the broadcast manager so the next show starts a fresh session; the
        // server is not reloaded in between.
        dropSession();

        SettingsActivity stale = show("admin", "admin123", 4, d -> d.lastUpdate = minutesAgo(30));
        assertEquals(View.VISIBLE, visibility(stale, R.id.time_calibration_not_pass));
        assertEquals(View.GONE, visibility(stale, R.id.raw_calibration_not_pass));
        // A stale update also hides the tank type spinner.
        assertEquals(View.GONE, visibility(stale, R.id.spinner_tankType));
        dropSession();

        // Only the zero level changes here, so the last update keeps the report's time and the
        // time check passes; raw 200 against zero level 193 fails the raw check and hides the
        // height field.
        SettingsActivity low = show("admin", "admin123", 4, d -> d.levelZero = 193);
        assertEquals(View.VISIBLE, visibility(low, R.id.raw_calibration_not_pass));
        assertEquals(View.GONE, visibility(low, R.id.time_calibration_not_pass));
        assertEquals(View.GONE, visibility(low, R.id.layout_height));
    }

    @Test
    public void readOnlyNonAdminSeesNoAdminFieldsAndSwitchesShowContactsAndSliders() throws Exception {
        // Device 1 is a tank with e-mail alerts on.
        SettingsActivity settings = show("viewer", "viewer123", 1, d -> { });
        // These admin-only fields stay hidden for the viewer account.
        for (int id : new int[]{R.id.layout_id, R.id.layout_command, R.id.layout_interval, R.id.switch_weather, R.id.switch_text}) {
            assertEquals(View.GONE, visibility(settings, id));
        }
        // The title is INVISIBLE, not GONE, so it still takes its space in the layout.
        assertEquals(View.INVISIBLE, visibility(settings, R.id.settingTitle));
        assertEquals(View.VISIBLE, visibility(settings, R.id.layout_email1));
        assertEquals(View.VISIBLE, visibility(settings, R.id.seek_low_layout));
        ((Switch) settings.findViewById(R.id.switch_email)).setChecked(false);
        // Turning e-mail alerts off hides the e-mail contact and the low slider.
        assertEquals(View.GONE, visibility(settings, R.id.layout_email1));
        assertEquals(View.GONE, visibility(settings, R.id.seek_low_layout));
        ((Switch) settings.findViewById(R.id.switch_text)).setChecked(true);
        // switch_text is hidden for this user but can still be toggled in code; turning it on
        // brings back the phone contact and the high slider.
        assertEquals(View.VISIBLE, visibility(settings, R.id.layout_phone1));
        assertEquals(View.VISIBLE, visibility(settings, R.id.seek_high_layout));
    }

    @Test
    public void densityComesFromRawZeroShareAndHeightWhenAllAreGiven() throws Exception {
        // Device 5 is a storageltattle with a vertical tank and zero level 100.
        SettingsActivity all = show("admin", "admin123", 5, d -> d.lastUpdate = new Date());
        assertEquals("200", text(all, R.id.text_adc1raw));
        type(all, R.id.input_density_visableValue, "50");
        type(all, R.id.input_height, "200");
        shadowOf(all).clickMenuItem(R.id.save);
        // Expects density 1.0 from raw 200, zero level 100, a share of 50 and height 200; the
        // comparison is exact, so a value off by any rounding would time out.
        waitFor(() -> app().getDevice(5).densityValue == 1.0);
        dropSession();

        SettingsActivity typed = show("admin", "admin123", 5, d -> d.lastUpdate = new Date());
        type(typed, R.id.input_density_value, "1.236");
        shadowOf(typed).clickMenuItem(R.id.save);
        // A typed density of 1.236 is expected to be stored rounded to two places, as 1.24.
        waitFor(() -> app().getDevice(5).densityValue == 1.24);
    }
}
