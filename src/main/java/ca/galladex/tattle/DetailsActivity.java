/*
 * Shows one device's details: name, id, latest sensor readings, how long ago it last reported, and
 * a map marker at its position. The device id comes in as an intent extra. onStart reloads the
 * device and position from MainApplication, renders them through updateStatus, and registers for
 * ACTION_UPDATE broadcasts that re-render whenever this device is named. It also starts a
 * once-a-minute timer that refreshes the age text. updateStatus chooses what to show from
 * device.type and, for level devices, calls calculateCapacity to append volume figures. onStop
 * unregisters the receiver and cancels the timer, so this work only runs while the activity is
 * started.
 */
package ca.galladex.tattle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.galladex.tattle.model.Device;
import ca.galladex.tattle.model.Position;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Locale;

public class DetailsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Intent extra key holding the device id as a long; onCreate reads it with a default of 0.
     */
    public static final String EXTRA_DEVICE = "device";

    /**
     * Created with no looper argument, so it binds to the thread that builds the activity, and the
     * minute timer's posts run there.
     */
    private Handler handler = new Handler();

    /**
     * Both fields are replaced on each refresh; position can be null, which updateStatus and
     * onMapReady both check before use.
     */
    private Device device;
    private Position position;

    /**
     * The broadcast lists the ids of changed devices; this screen refetches and redraws only when
     * its own device is among them.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Integer> devices = intent.getIntegerArrayListExtra(MainApplication.EXTRA_DEVICES);
            // The cast is needed because the list holds Integer values and contains() uses
            // equals(), so a boxed Long id would never match.
            if (devices.contains((int) device.id)) {
                device = MainApplication.get(DetailsActivity.this).getDevice(device.id);
                position = MainApplication.get(DetailsActivity.this).getPosition(device.id);
                updateStatus(device, position);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        long deviceId = getIntent().getLongExtra(EXTRA_DEVICE, 0);
        device = MainApplication.get(this).getDevice(deviceId);

        // onMapReady runs later and places its single marker from whatever position onStart has
        // loaded by then; later updates do not move it.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Writes name and id every time, and the reading fields only when a position exists. A view
     * that the chosen branch does not touch keeps its earlier text.
     */
    private void updateStatus(Device device, Position position) {
        ((TextView) findViewById(R.id.value_name)).setText(device.name);
        ((TextView) findViewById(R.id.value_id)).setText(device.uniqueId);

        if (position != null) {
            String land = (String) position.attributes.get("land");
            if (land != null) {
                ((TextView) findViewById(R.id.value_land)).setText(land);
            }

            TextView label1 = findViewById(R.id.label1);
            TextView label4 = findViewById(R.id.label4);
            TextView label5 = findViewById(R.id.label5);
            TextView value4 = findViewById(R.id.value4);
            TextView value5 = findViewById(R.id.value5);
            TextView value1 = findViewById(R.id.value1);
            TextView value3 = findViewById(R.id.value3);

            ProgressBar progress = findViewById(R.id.progress);

            // Attributes are read as strings; adc2, gpio1s and gpio2s are shown as raw text rather
            // than parsed.
            String adc = (String) position.attributes.get("adc");
            String adc2 = (String) position.attributes.get("adc2"); //HANDLE level 2 (for double pumpjack)
            String adcPressure = (String) position.attributes.get("adc_2"); //HANDLE pressure
            if (adcPressure != null) {
                // Grouped with two decimals in the default locale; "1234.5" becomes "1,234.50". A
                // non-numeric pressure is treated as missing.
                try {
                    adcPressure = String.format("%,.2f", Float.parseFloat(adcPressure));
                } catch (NumberFormatException e) {
                    adcPressure = null;
                }
            }
            String gpio1s = (String) position.attributes.get("gpio1s"); //pump on/off status
            String gpio2s = (String) position.attributes.get("gpio2s"); //pump on/off status

            // a non-numeric level is treated as missing
            int level = 0;
            // level is the rounded reading ("45.6" becomes 46) and drives the progress bar and
            // colour. An unparseable adc is cleared, so later branches treat it as absent.
            if (adc != null) {
                try {
                    level = Math.round(Float.parseFloat(adc));
                } catch (NumberFormatException e) {
                    adc = null;
                }
            }

            // Layout is chosen by device.type; any type other than the three named cases falls to
            // the level display in default.
            switch (device.type) {
                case "temp": //HANDLE temp report
                    label1.setText(R.string.label_temperature);
                    if (adc != null) {
                        // The raw reading is shown, so "23.5" becomes "+23.5 C".
                        value1.setText(String.format(Locale.US, "+%s C", adc));
                        progress.setVisibility(View.INVISIBLE);
                    }
                    break;
                // For this type both levels go into label1 and value1 as text. Pump states map "0"
                // to OFF and "1" to ON; any other value leaves the view unchanged.
                case "pumpjack2": //HANDLE dual pumpjack
                    progress.setVisibility(View.INVISIBLE);
                    if (adc != null) {
                        label1.setText("LEVEL 1: "+adc+"%");
                    }
                    if (adc2 != null) {
                        value1.setText("LEVEL 2: "+adc2+"%");
                    }
                    if (gpio1s != null) {
                        if(gpio1s.equals("0")){
                            label5.setText("PUMP 1: OFF");
                        }else if(gpio1s.equals("1")){
                            label5.setText("PUMP 1 :ON");
                        }
                    }
                    if (gpio2s != null) {
                        if(gpio2s.equals("0")){
                            value5.setText("PUMP 2: OFF");
                        }else if(gpio2s.equals("1")){
                            value5.setText("PUMP 2: ON");
                        }
                    }
                    break;
                case "other": //HANDLE other (speed) report
                    label1.setText(R.string.label_speed);
                    // Speed is multiplied by 1.852 and shown with one decimal, so 10 becomes "18.5
                    // km/h".
                    value1.setText(String.format(Locale.US, "%.1f km/h", position.speed * 1.852));
                    progress.setVisibility(View.INVISIBLE);
                    break;
                default:
                    // For adc "45.6" this shows "45.6%", fills the bar to 46 and colours it yellow
                    // through levelColor.
                    if (adc != null) {
                        label1.setText(R.string.label_level);
                        value1.setText(String.format(Locale.US, "%s%%", adc));
                        progress.setVisibility(View.VISIBLE);
                        progress.setProgress(level);
                        int color = ContextCompat.getColor(this, levelColor(level));

                        value1.setTextColor(color);
                        progress.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

                        // Must run after the percent text is set, because calculateCapacity
                        // appends to value1's current text.
                        calculateCapacity(device, position);

                        // These two types also report speed, in value3, using the same conversion
                        // as the "other" case.
                        if (device.type.equals("tank")||device.type.equals("nh3delivery")) //HANDLE tattle truck, nh3 delivery
                            value3.setText("Speed: "+ String.format(Locale.US, "%.1f km/h", position.speed * 1.852));
                    } else {
                        progress.setVisibility(View.INVISIBLE);
                    }

                    // HANDLE pressure and pump status for pumpjack
                    if(device.type.equals("pumpjack")){

                        // HANDLE pressure from adc_2
                        if(adcPressure != null){
                            label4.setText("PRESSURE:");
                            value4.setText(String.format(Locale.US, "%s PSI", adcPressure));
                        }


                        // HANDLE pump status from gpio1
                        if(gpio1s != null){

                            label5.setText("PUMP:");
                            if(gpio1s.equals("1")){
                                value5.setText("ON");
                            }else{
                                value5.setText("OFF");
                            }
                        }
                    }

                    break;
            }

            // Weather is shown for every device type whenever the attribute is non-empty.
            String weather = (String) position.attributes.get("weather");
            if (weather != null && !weather.isEmpty()) {
                TextView label2 = findViewById(R.id.label2);
                TextView value2 = findViewById(R.id.value2);

                label2.setText(R.string.label_weather);
                value2.setText(weather);
            }
        }
    }

    /**
     * Appends a volume and usually the free space to value1, using one of three methods. Enviro
     * tank types use a chart lookup, HorizontalCylinderTank uses cylinder geometry, and everything
     * else scales device.capacity by the reading. It is only called with an adc that already
     * parsed, and a reading of 0 appends nothing.
     */
    private void calculateCapacity(Device device, Position position)
    {
        String adc = (String) position.attributes.get("adc");
        String mType = device.mtype;
        String type = device.type;
        String tankType = device.tankType;
        Integer tankHeight = device.tankHeight;
        Double tankLength = device.tankLength;
        Integer tankCapacity = device.capacity;
        TextView value1 = findViewById(R.id.value1);

        if(Float.parseFloat(adc) != 0) {
            if(tankType != null && !tankType.isEmpty()) {
                if(tankType.compareTo("EnviroTankGasHorizontal") == 0 ||
                        tankType.compareTo("EnviroTankDyedHorizontal") == 0 ||
                        tankType.compareTo("EnviroTankClearDieselHorizontal") == 0) {
                    // The reading is scaled to a chart column and truncated, so "50" gives 158.5
                    // and then column 158. The chart value at CHART_ROWS is taken as the total,
                    // and space is that total minus the looked-up value, rounded.
                    int column = (int)((Double.parseDouble(adc)) * 3.17);
                    double total = TankTypeFunctions.getData(tankType, TankTypeFunctions.CHART_ROWS);
                    double val = TankTypeFunctions.getData(tankType, column);
                    double space = Math.round(total - val);
                    value1.setText( value1.getText() + "( " + Double.toString(val) + " Lites )\nSpace Available: " + Double.toString(space));
                }
                else if(tankType.compareTo("HorizontalCylinderTank") == 0){
                    double total = 0, remaining = 0;
                    double space;
                    // Remaining is computed only for a reading from 0 to 100. Outside that range
                    // remaining stays 0, so space equals the full capacity. With no positive
                    // height and length, both stay 0.
                    if((tankHeight > 0 && tankLength > 0) && (Double.parseDouble(adc) >= 0 && Double.parseDouble(adc) <= 100)) {
                        double height = Double.parseDouble(adc);
                        remaining = TankTypeFunctions.getHorizontalCylinderTankCapacity(tankHeight,tankLength,height);
                        total = TankTypeFunctions.getHorizontalCylinderTankCapacity(tankHeight,tankLength, 100.0d);
                    }
                    else  if(tankHeight > 0 && tankLength > 0){
                        total = TankTypeFunctions.getHorizontalCylinderTankCapacity(tankHeight,tankLength, 100.0d);
                    }
                    space = total - remaining;
                    // Negative space is clamped to zero.
                    space = (space > 0)?space:0.0d;
                    value1.setText( value1.getText() + "( " + Double.toString(remaining) + " Lites )\nSpace Available: " + Double.toString(space));
                }
                else if (tankCapacity != 0 && Float.parseFloat(adc) != 0) {
                    String liteData = "";
                    // Most types take capacity times reading over 100: capacity 1000 at "42.5"
                    // gives 425.0. storageltattle and fueltattle also add space, here 575.0.
                    if(!(type.equals("tank") || type.equals("storagetank") || type.equals("nh3delivery"))) {
                        if(type.equals("storageltattle") || type.equals("fueltattle")) {
                            liteData = String.valueOf(tankCapacity * Float.parseFloat(adc) / 100);
                            liteData = "( " + liteData + " " + mType + " )"+"\nSpace Available: " + (tankCapacity - Float.parseFloat(liteData)) +" " +mType;
                        }
                        else {
                            liteData = String.valueOf(tankCapacity * Float.parseFloat(adc) / 100);
                            liteData = "( " + liteData + " " + mType + " )";
                        }
                    }
                    else {
                        // tank, storagetank and nh3delivery divide by 85 and round to two
                        // decimals, so capacity 1000 at "42.5" gives 500.0 with 500.0 space.
                        double capLite = (Math.round((tankCapacity * Float.parseFloat(adc) / 85.0f) *100.0d))/100.0d;
                        liteData = String.valueOf(capLite);
                        liteData = "( " + liteData + " " + mType + " )"+"\nSpace Available: " + (tankCapacity - Float.parseFloat(liteData)) +" " +mType;
                    }
                    value1.setText(value1.getText() + liteData);
                }
            }
            else if (tankCapacity != 0 && Float.parseFloat(adc) != 0) {
                String liteData = "";
                if(!(type.equals("tank") || type.equals("storagetank") || type.equals("nh3delivery"))) {
                    if(type.equals("storageltattle") || type.equals("fueltattle")) {
                        liteData = String.valueOf(tankCapacity * Float.parseFloat(adc) / 100);
                        liteData = "( " + liteData + " " + mType + " )"+"\nSpace Available: " + (tankCapacity - Float.parseFloat(liteData)) +" " +mType;
                    }
                    else {
                        liteData = String.valueOf(tankCapacity * Float.parseFloat(adc) / 100);
                        liteData = "( " + liteData + " " + mType + " )";
                    }
                }
                else {
                    double capLite = (Math.round((tankCapacity * Float.parseFloat(adc) / 85.0f) *100.0d))/100.0d;
                    liteData = String.valueOf(capLite);
                    liteData = "( " + liteData + " " + mType + " )"+"\nSpace Available: " + (tankCapacity - Float.parseFloat(liteData)) +" " +mType;
                }
                value1.setText(value1.getText() + liteData);
            }

        }
    }

    /**
     * Shows the age in whole minutes, hours or days, each floored by integer division: 125 minutes
     * shows "2 hours ago" and 1500 minutes shows "1 days ago". The text turns red once the age
     * reaches 24 hours. With no lastUpdate the view is left as it was.
     */
    private void updateTime(Device device) {
        TextView updateView = findViewById(R.id.value_update);
        if (device.lastUpdate != null) {
            long delta = System.currentTimeMillis() - device.lastUpdate.getTime();
            delta = delta / (1000 * 60);
            updateView.setTextColor(getResources().getColor(delta >= 24 * 60 ? R.color.red : R.color.normal));

            if (delta >= 60) {
                delta = delta / 60;
                if (delta >= 24) {
                    delta = delta / 24;
                    updateView.setText(String.format(Locale.US, "%d days ago", delta));
                } else {
                    updateView.setText(String.format(Locale.US, "%d hours ago", delta));
                }
            } else {
                updateView.setText(String.format(Locale.US, "%d minutes ago", delta));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refetched here because the data may have changed while the activity was stopped and the
        // receiver was unregistered.
        device = MainApplication.get(this).getDevice(device.id);
        position = MainApplication.get(this).getPosition(device.id);
        updateStatus(device, position);

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(MainApplication.ACTION_UPDATE));

        // The runnable reposts itself every 60 seconds, so the age text keeps advancing without
        // any new broadcast.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateTime(device);
                handler.postDelayed(this, 60 * 1000);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Passing null removes every pending post on this handler, which ends the self-reposting
        // timer.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.details, menu);
        // Read-only users don't get the settings entry.
        menu.findItem(R.id.settings).setVisible(!MainApplication.get(this).getCurrentUser().readonly);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                Intent intent = new Intent(DetailsActivity.this, SettingsActivity.class);
                intent.putExtra(SettingsActivity.EXTRA_DEVICE, device.id);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (position != null) {
            LatLng latLng = new LatLng(position.latitude, position.longitude);
            map.addMarker(new MarkerOptions().position(latLng));
            map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    /**
     * Levels of 20 or less are red, 21 to 50 are yellow and anything above is green, so 20 is red
     * and 21 is yellow.
     */
    public static int levelColor(int level) {
        if (level <= 20) {
            return R.color.red;
        } else if (level <= 50 && level > 20) {
            return R.color.yellow;
        } else {
            return R.color.green;
        }
    }

}
