package ca.galladex.tattle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Spinner;
import android.widget.TextView;

import ca.galladex.tattle.model.Device;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.Servers;

/**
 * Runs the app against the stand-in servers in stubs/, which start once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    static final int AGRICULTURE = 0;
    static final int ENERGY = 1;
    static final int WATER_WASTE = 2;
    static final int FUEL_LOCK = 3;

    @BeforeClass
    public static void startServers() throws Exception {
        Servers.start();
    }

    @Before
    public void reloadServers() throws Exception {
        Servers.agriculture.reload();
        Servers.energy.reload();
        Servers.water.reload();
    }

    @After
    public void dropSession() throws Exception {
        app().disconnect();
        // LocalBroadcastManager keeps one instance per process; the next test's app gets its own.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main thread until the condition holds, as network answers come in. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Fills in the launcher screen and presses LOGIN; the screen is left open. */
    static ActivityController<LoginActivity> login(int server, String name, String password) throws InterruptedException {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((Spinner) activity.findViewById(R.id.choiceServer_spinner)).setSelection(server);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.input_username)).setText(name);
        ((TextView) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.button_connect).performClick();
        return controller;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Has the agriculture stand-in's device id report the given attributes, waits for the pushed
     * device, changes it as given and opens the screen for it.
     */
    static <T extends Activity> T reportAndOpen(Class<T> screen, long id, Consumer<Device> change, String... attributes) throws Exception {
        Device before = app().getDevice(id);
        Servers.agriculture.report(MainApplicationTest.position(id, 50.5, -104.6, attributes));
        waitFor(() -> app().getDevice(id) != before);
        change.accept(app().getDevice(id));
        // The details and settings screens both read the device id under this key.
        Intent intent = new Intent(app(), screen).putExtra(DetailsActivity.EXTRA_DEVICE, id);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the screen that the activity starts and opens it. */
    static <T extends Activity> T open(Activity from, Class<T> type) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
