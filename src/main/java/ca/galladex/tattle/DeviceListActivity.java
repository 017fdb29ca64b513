/*
 * Lists the user's devices with a live search filter and opens DetailsActivity for a tapped
 * device. onStart builds a new adapter from MainApplication's devices and positions, hooks up item
 * clicks and the search box, and registers a receiver. On each ACTION_UPDATE the receiver pushes
 * every changed device and its position into the adapter. onStop unregisters the receiver. The
 * menu opens the map screen or logs out.
 */
package ca.galladex.tattle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

public class DeviceListActivity extends AppCompatActivity {

    private DevicesAdapter devicesAdapter;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each id in the broadcast is looked up again, and the adapter receives the current
            // device and position for it.
            for (int deviceId : intent.getIntegerArrayListExtra(MainApplication.EXTRA_DEVICES)) {
                devicesAdapter.updateDevice(MainApplication.get(DeviceListActivity.this).getDevice(deviceId), MainApplication.get(DeviceListActivity.this).getPosition(deviceId));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.map:
                startActivity(new Intent(this, MapActivity.class));
                return true;
            case R.id.logout:
                // Logout goes through the same path as the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new adapter is built on every start so the list shows data that changed while the
        // activity was stopped; its click listener has to be set again each time.
        devicesAdapter = new DevicesAdapter(MainApplication.get(this).getDevices(), MainApplication.get(this).getPositions());
        devicesAdapter.setOnItemClickListener(new DevicesAdapter.OnItemClickListener() {
            @Override
            public void onClick(Long deviceId) {
                Intent intent = new Intent(DeviceListActivity.this, DetailsActivity.class);
                // The id goes in as a long, matching the getLongExtra read in DetailsActivity.
                intent.putExtra(DetailsActivity.EXTRA_DEVICE, deviceId);
                DeviceListActivity.this.startActivity(intent);
            }
        });

        RecyclerView recyclerView = findViewById(android.R.id.list);
        recyclerView.setAdapter(devicesAdapter);
        recyclerView.requestFocus();

        EditText searchField = findViewById(R.id.search_field);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The full current text is passed to the filter on every keystroke.
                devicesAdapter.filterDevices(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Registered only after the adapter exists, so onReceive always has an adapter to update.
        IntentFilter intentFilter = new IntentFilter(MainApplication.ACTION_UPDATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

}
