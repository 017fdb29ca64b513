package ca.galladex.tattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherShowsServersFieldsAndLogin() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        Spinner servers = activity.findViewById(R.id.choiceServer_spinner);
        assertEquals(4, servers.getCount());
        assertEquals("AGRICULTURE", servers.getSelectedItem().toString());
        assertTrue(activity.findViewById(R.id.input_username) instanceof TextView);
        assertTrue(activity.findViewById(R.id.input_password) instanceof TextView);
        assertEquals("LOGIN", ((Button) activity.findViewById(R.id.button_connect)).getText().toString());
    }
}
