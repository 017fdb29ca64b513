/*
 * Logs a user in and, on success, loads their devices and opens the device list. The server
 * spinner's choice is stored in MainApplication.serverName and swaps the logo, and saved
 * credentials prefill the fields. Pressing connect disables the button and posts a session
 * request; a successful session stores the user and triggers loadDevices, which saves the typed
 * credentials, hands the devices to MainApplication, connects and starts DeviceListActivity. A
 * failure at either request goes through showError to restore the button.
 */
package ca.galladex.tattle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ca.galladex.tattle.model.Device;
import ca.galladex.tattle.model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";

    /**
     * Returns the connect button to its idle state and shows the login error toast; both network
     * callbacks call it, so a retry is possible after either step fails.
     */
    private void showError() {
        Button button = findViewById(R.id.button_connect);
        button.setEnabled(true);
        // Let the user retry after any failure
        button.setClickable(true);
        button.setText("LOGIN");
        Toast.makeText(LoginActivity.this, R.string.error_login, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        // Each time the screen resumes, the server choice goes back to the first entry and the
        // connect button is made clickable again.
        super.onResume();
        ((Spinner) findViewById(R.id.choiceServer_spinner)).setSelection(0);
        findViewById(R.id.button_connect).setClickable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        findViewById(R.id.button_connect).setClickable(true);

        ((Spinner) findViewById(R.id.choiceServer_spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen entry's text becomes the shared server name; only the exact text
                // "FUEL LOCK" switches to the alternate logo.
                MainApplication.serverName = ((Spinner) findViewById(R.id.choiceServer_spinner)).getSelectedItem().toString();
                if(MainApplication.serverName.equals("FUEL LOCK")) {
                    ((ImageView) findViewById(R.id.logo)).setImageResource(R.drawable.logofl);
                } else {
                    ((ImageView) findViewById(R.id.logo)).setImageResource(R.drawable.logo);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Fields are prefilled from values loadDevices saved after an earlier successful login,
        // and are empty otherwise.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ((TextView) findViewById(R.id.input_username)).setText(prefs.getString(KEY_USERNAME, ""));
        ((TextView) findViewById(R.id.input_password)).setText(prefs.getString(KEY_PASSWORD, ""));

        findViewById(R.id.button_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The button is disabled and relabelled before the request so it cannot be pressed
                // twice while the call is in flight; view is the button itself, so the lookup
                // returns it.
                view.setEnabled(false);
                Button button = view.findViewById(R.id.button_connect);
                button.setText("CONNECTING...");
                button.setClickable(false);
                MainApplication.get(LoginActivity.this).getWebService().addSession(
                        ((TextView) findViewById(R.id.input_username)).getText().toString(),
                        ((TextView) findViewById(R.id.input_password)).getText().toString()
                ).enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        // On success the button stays unclickable while devices load; loadDevices
                        // then either opens the list or calls showError.
                        if (response.isSuccessful()) {
                            button.setText("LOGIN");
                            MainApplication.get(LoginActivity.this).setUser(response.body());
                            loadDevices();
                            view.setEnabled(true);
                        } else {
                            button.setText("LOGIN");
                            button.setClickable(true);
                            showError();
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        showError();
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Drop any existing session when returning to the login screen
        if(MainApplication.get(this).getCurrentUser() != null)
            MainApplication.get(this).disconnect();

    }

    private void loadDevices() {

        MainApplication.get(this).getWebService().getDevices().enqueue(new Callback<List<Device>>() {
            @Override
            public void onResponse(Call<List<Device>> call, Response<List<Device>> response) {
                // Credentials are saved only after both the session and the device list succeed,
                // so a failed login never overwrites the stored values.
                if (response.isSuccessful()) {

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                    preferences.edit()
                            .putString(KEY_USERNAME, ((TextView) findViewById(R.id.input_username)).getText().toString())
                            .putString(KEY_PASSWORD, ((TextView) findViewById(R.id.input_password)).getText().toString())
                            .apply();

                    // The devices are stored before connect is called, and the list screen starts
                    // only after both.
                    MainApplication.get(LoginActivity.this).setDevices(response.body());

                    MainApplication.get(LoginActivity.this).connect();
                    startActivity(new Intent(LoginActivity.this, DeviceListActivity.class));

                } else {
                    showError();
                }
            }

            @Override
            public void onFailure(Call<List<Device>> call, Throwable t) {
                showError();
            }
        });
    }

}
