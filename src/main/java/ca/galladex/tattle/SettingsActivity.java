/*
 * Edits one device's settings. The device is looked up through MainApplication by the id passed in
 * the launching intent, along with its latest position. onCreate fills the form from the device
 * and shows or hides rows based on the user's admin and readonly flags, the device type, the
 * stored tank type and a calibration check. Spinner listeners and switch listeners then keep
 * dependent rows in step as the user edits. The menu's save item calls saveDevice, which reads the
 * form back into the same device object, converts spinner labels into stored codes and sends the
 * device to the web service. The device and position fields are set only in onCreate, so every
 * other method assumes onCreate has already run.
 */
package ca.galladex.tattle;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ca.galladex.tattle.model.Device;
import ca.galladex.tattle.model.Position;

import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Intent extra key that carries the device id as a long. If the extra is missing, onCreate
     * asks MainApplication for device id 0.
     */
    public static final String EXTRA_DEVICE = "device";

    /**
     * Set once in onCreate. saveDevice later overwrites its fields from the form and sends this
     * same object to the server.
     */
    public Device device;
    /**
     * Latest position of the device, which may be null. Its "raw" attribute fills the raw reading
     * field and drives the raw part of the calibration check.
     */
    private Position position;

    /**
     * Turns a tank-type spinner label into the code stored on the device. Any unmatched label,
     * like the vertical cylinder label, becomes "regularTank". The codes must match the reverse
     * switch in onCreate, where index 0 through 4 selects each label.
     */
    private String convertStringToTankType(String type) {
        switch(type){
            case "Vertical Cylinder Tank":
                type = "regularTank";
                break;
            case "Horizontal Cylinder Tank":
                type = "HorizontalCylinderTank";
                break;
            case "ENVIRO TANK GAS HORIZONTAL":
                type = "EnviroTankGasHorizontal";
                break;
            case "ENVIRO TANK DYED HORIZONTAL":
                type = "EnviroTankDyedHorizontal";
                break;
            case "ENVIRO TANK CLEAR DIESEL HORIZONTAL":
                type = "EnviroTankClearDieselHorizontal";
                break;
            default:
                type = "regularTank";

        }
        return type;
    }

    /**
     * Turns a unit spinner label into its short stored code, e.g. "GALLONS" becomes "gal". An
     * unmatched label falls through the empty default and is returned unchanged, so a new spinner
     * entry would be stored as its full label. onCreate would then find no spinner index for it.
     */
    private String convertStringToMType(String mtype) {
        switch(mtype){
            case "LITRES":
                mtype = "l";
                break;
            case "GALLONS":
                mtype = "gal";
                break;
            case "CUBIC INCH":
                mtype = "in3";
                break;
            case "CUBIC METERS":
                mtype = "m3";
                break;
            case "CUBIC CM":
                mtype = "cm3";
                break;
            case "KILOGRAMS":
                mtype = "kg";
                break;
            case "MT":
                mtype = "ton";
                break;
            case "POUNDS":
                mtype = "lb";
                break;
            default:
                break;

        }
        return mtype;
    }

    /* Density from the raw reading above zero over the visible share of the tank height, rounded to 2 decimals */
    private double calculateDensityValue(double visableValue, double densityZeroTwoValue, double rawValue, Integer tankHeight) {
        // Height of liquid in raw units, e.g. raw 500 minus zero 100 gives 400.
        double visableZeroTwoValue = rawValue - densityZeroTwoValue;
        // Visible share of the tank height, with visableValue as a percent, e.g. height 200 at 40
        // gives 80.
        double visableTankHeightValue = tankHeight * visableValue / 100;

        // Raw units per height unit, e.g. 400 / 80 = 5.0. saveDevice calls this only when
        // visableValue and tankHeight are non-zero, so this divisor is not zero on that path.
        double densityValue = visableZeroTwoValue / visableTankHeightValue;

        // Rounds to two decimals by scaling, e.g. 5.126 becomes 512.6, then 513, then 5.13.
        densityValue = Math.round(densityValue * 100);
        densityValue = densityValue / 100;

        return densityValue;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Role flags of the logged-in user. They decide which rows and section titles appear, here
        // and again near the end of onCreate.
        final boolean admin = MainApplication.get(this).getCurrentUser().admin;
        boolean readonly = MainApplication.get(this).getCurrentUser().readonly;

        // A missing extra gives id 0. Everything below dereferences device, so it must resolve to
        // an existing device.
        device = MainApplication.get(this).getDevice(getIntent().getLongExtra(EXTRA_DEVICE, 0));
        position = MainApplication.get(this).getPosition(device.id);

        // The raw field is filled only when a position with a raw attribute exists. Otherwise the
        // field keeps its layout text, and saveDevice parses that text.
        if ( position != null && position.attributes.get("raw") != null ) {
            ((EditText) findViewById(R.id.text_adc1raw)).setText(position.attributes.get("raw").toString());
        }

        ((EditText) findViewById(R.id.input_name)).setText(device.name);
        ((EditText) findViewById(R.id.input_id)).setText(device.uniqueId);

        // Non-admins cannot see or edit the unique id. The command title uses INVISIBLE, so its
        // space in the layout is kept.
        if ( admin == false ) {
            findViewById(R.id.layout_id).setVisibility(View.GONE);
            findViewById(R.id.commandTitle).setVisibility(View.INVISIBLE);
        }
        /* Hide the section titles for a read only user */
        if( readonly == true )
        {
            // A read-only user loses all section titles but keeps their space. The input rows
            // themselves are not hidden by this block.
            findViewById(R.id.settingTitle).setVisibility(View.INVISIBLE);
            findViewById(R.id.tankSettingTitle).setVisibility(View.INVISIBLE);
            findViewById(R.id.calibrationTitle).setVisibility(View.INVISIBLE);
            findViewById(R.id.alertTitle).setVisibility(View.INVISIBLE);
            findViewById(R.id.commandTitle).setVisibility(View.INVISIBLE);
        }

        // Reverse of convertStringToTankType: the stored code selects the spinner index. A null or
        // unknown code leaves the spinner at its current selection, so saving would store whatever
        // label is shown there.
        if (device.tankType != null) {
            switch(device.tankType){
                case "regularTank":
                    ((Spinner) findViewById(R.id.spinner_tankType)).setSelection(0);
                    break;
                case "HorizontalCylinderTank":
                    ((Spinner) findViewById(R.id.spinner_tankType)).setSelection(1);
                    break;
                case "EnviroTankGasHorizontal":
                    ((Spinner) findViewById(R.id.spinner_tankType)).setSelection(2);
                    break;
                case "EnviroTankDyedHorizontal":
                    ((Spinner) findViewById(R.id.spinner_tankType)).setSelection(3);
                    break;
                case "EnviroTankClearDieselHorizontal":
                    ((Spinner) findViewById(R.id.spinner_tankType)).setSelection(4);
                    break;
                default:
                    break;

            }
        }

        ((Spinner) findViewById(R.id.spinner_tankType)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Recomputes the length, height and capacity rows from the label now selected.
                // Whenever it runs, it replaces the row visibility set elsewhere in onCreate.
                String selected = ((Spinner) findViewById(R.id.spinner_tankType)).getSelectedItem().toString();
                // For level-type devices, the rows depend on the tank shape. A horizontal cylinder
                // needs length and height, the enviro tanks need no size rows, and any other label
                // needs height and capacity. Every other device type gets capacity only.
                if (device.type.equals("ltattle") || device.type.equals("storageltattle") || device.type.equals("fueltattle")) {
                    if (selected.equals("Horizontal Cylinder Tank")) {
                        findViewById(R.id.layout_length).setVisibility(View.VISIBLE);
                        findViewById(R.id.layout_height).setVisibility(View.VISIBLE);
                        findViewById(R.id.layout_capacity).setVisibility(View.GONE);
                    } else if (selected.equals("ENVIRO TANK GAS HORIZONTAL") || selected.equals("ENVIRO TANK DYED HORIZONTAL") || selected.equals("ENVIRO TANK CLEAR DIESEL HORIZONTAL")) {
                        findViewById(R.id.layout_length).setVisibility(View.GONE);
                        findViewById(R.id.layout_height).setVisibility(View.GONE);
                        findViewById(R.id.layout_capacity).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.layout_length).setVisibility(View.GONE);
                        findViewById(R.id.layout_height).setVisibility(View.VISIBLE);
                        findViewById(R.id.layout_capacity).setVisibility(View.VISIBLE);
                    }
                } else {
                    findViewById(R.id.layout_length).setVisibility(View.GONE);
                    findViewById(R.id.layout_height).setVisibility(View.GONE);
                    findViewById(R.id.layout_capacity).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Reverse of convertStringToMType: codes l, gal, in3, m3, cm3, kg, ton and lb map to
        // spinner indexes 0 through 7. A null or unknown unit leaves the current selection.
        if (device.mtype != null) {
            switch ( device.mtype ) {
                case "l":
                    ((Spinner) findViewById(R.id.spinner_mtype)).setSelection(0);
                    break;
                case "gal":
                    ((Spinner) findViewById(R.id.spinner_mtype)).setSelection(1);
                    break;
                case "in3":
                    ((Spinner) findViewById(R.id.spinner_mtype)).setSelection(2);
                    break;
                case "m3":
                    ((Spinner) findViewById(R.id.spinner_mtype)).setSelection(3);
                    break;
                case "cm3":
                    ((Spinner) findViewById(R.id.spinner_mtype)).setSelection(4);
                    break;
                case "kg":
                    ((Spinner) findViewById(R.id.spinner_mtype)).setSelection(5);
                    break;
                case "ton":
                    ((Spinner) findViewById(R.id.spinner_mtype)).setSelection(6);
                    break;
                case "lb":
                    ((Spinner) findViewById(R.id.spinner_mtype)).setSelection(7);
                    break;
                default:
                    break;
            }
        }

        // saveDevice stores density as the lowercased spinner label, so these cases depend on the
        // labels lowercasing to exactly these words. A null density selects index 0, "water". An
        // unknown value leaves the selection unchanged.
        if ( device.density != null ) {
            switch ( device.density ) {
                case "water":
                    ((Spinner) findViewById(R.id.spinner_density)).setSelection(0);
                    break;
                case "gasoline":
                    ((Spinner) findViewById(R.id.spinner_density)).setSelection(1);
                    break;
                case "oil":
                    ((Spinner) findViewById(R.id.spinner_density)).setSelection(2);
                    break;
                case "diesel":
                    ((Spinner) findViewById(R.id.spinner_density)).setSelection(3);
                    break;
                case "septic":
                    ((Spinner) findViewById(R.id.spinner_density)).setSelection(4);
                    break;
                case "fertilizers":
                    ((Spinner) findViewById(R.id.spinner_density)).setSelection(5);
                    break;
                case "chemical":
                    ((Spinner) findViewById(R.id.spinner_density)).setSelection(6);
                    break;
                default:
                    break;
            }
        } else {
            ((Spinner) findViewById(R.id.spinner_density)).setSelection(0);
        }

        ((EditText) findViewById(R.id.input_height)).setText(String.valueOf(device.tankHeight));
        ((EditText) findViewById(R.id.input_length)).setText(String.valueOf(device.tankLength));
        ((EditText) findViewById(R.id.input_density_value)).setText(String.valueOf(device.densityValue));
        ((EditText) findViewById(R.id.input_density_zeroValue)).setText(String.valueOf(device.levelZero));
        ((EditText) findViewById(R.id.input_capacity)).setText(String.valueOf(device.capacity));

        // Both calibration warnings start hidden. Only a failed check below shows one.
        findViewById(R.id.raw_calibration_not_pass).setVisibility(View.GONE);
        findViewById(R.id.time_calibration_not_pass).setVisibility(View.GONE);
        /* Presents if it belongs to an ltattle or not */
        if ( device.type.equals("ltattle") || device.type.equals("storageltattle") || device.type.equals("fueltattle")) {

            // String flags "true" and "false" record the two calibration checks. Both start as
            // failed.
            String time_valid = "false";
            Date last_updated = device.lastUpdate;

            if ( last_updated != null ) {
                // Minutes since the device last reported. For example, a report 20 minutes ago
                // gives 20, which is under 30 and passes; 45 minutes fails. A null lastUpdate
                // leaves the check failed.
                long diffInMinutes = (Calendar.getInstance().getTime().getTime() - device.lastUpdate.getTime()) / 1000 / 60;
                if ( diffInMinutes < 30 ) {
                    time_valid = "true";
                }
            }

            String raw_valid = "false";

            // The raw reading must exceed the stored zero level by more than 7. For example, raw
            // 110 with zero 100 gives 10 and passes; raw 105 fails. A missing position or raw
            // attribute leaves it failed.
            if ( this.position != null && device != null && position.attributes.get("raw") != null && new Double(position.attributes.get("raw").toString()) - device.levelZero > 7 ) {
                raw_valid = "true";
            }

            // If either check fails, each failing check shows its own warning, and every tank,
            // density and calibration input is hidden. The user then cannot edit those values from
            // this screen.
            if ( time_valid.equals("false") || raw_valid.equals("false") ) {

                if ( raw_valid.equals("false") ) {
                    findViewById(R.id.raw_calibration_not_pass).setVisibility(View.VISIBLE);
                }

                if ( time_valid.equals("false") ) {
                    findViewById(R.id.time_calibration_not_pass).setVisibility(View.VISIBLE);
                }

                findViewById(R.id.label_density).setVisibility(View.GONE);
                findViewById(R.id.spinner_density).setVisibility(View.GONE);
                findViewById(R.id.label_tankType).setVisibility(View.GONE);
                findViewById(R.id.spinner_tankType).setVisibility(View.GONE);
                findViewById(R.id.layout_height).setVisibility(View.GONE);
                findViewById(R.id.layout_length).setVisibility(View.GONE);
                findViewById(R.id.layout_density_value).setVisibility(View.GONE);
                findViewById(R.id.layout_visableValue).setVisibility(View.GONE);
                findViewById(R.id.density_zeroValue).setVisibility(View.GONE);
                findViewById(R.id.layout_adc1raw).setVisibility(View.GONE);
                findViewById(R.id.layout_capacity).setVisibility(View.GONE);
            } else {
                // Both checks passed, so the size rows follow the stored tank code, using the same
                // rules as the spinner listener. A null tank code leaves the rows as the layout
                // declares them.
                if (device.tankType != null) {
                    if (device.tankType.equals("HorizontalCylinderTank")) {
                        findViewById(R.id.layout_length).setVisibility(View.VISIBLE);
                        findViewById(R.id.layout_height).setVisibility(View.VISIBLE);
                        findViewById(R.id.layout_capacity).setVisibility(View.GONE);
                    } else if (device.tankType.equals("EnviroTankGasHorizontal") || device.tankType.equals("EnviroTankDyedHorizontal") || device.tankType.equals("EnviroTankClearDieselHorizontal")) {
                        findViewById(R.id.layout_height).setVisibility(View.GONE);
                        findViewById(R.id.layout_length).setVisibility(View.GONE);
                        findViewById(R.id.layout_capacity).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.layout_capacity).setVisibility(View.VISIBLE);
                        findViewById(R.id.layout_length).setVisibility(View.GONE);
                        findViewById(R.id.layout_height).setVisibility(View.VISIBLE);
                    }
                }
            }

        } else {

            /* Section titles stay visible only for an admin */
            if ( admin == false ) {
                findViewById(R.id.calibrationTitle).setVisibility(View.INVISIBLE);
                findViewById(R.id.tankSettingTitle).setVisibility(View.INVISIBLE);
                findViewById(R.id.alertTitle).setVisibility(View.INVISIBLE);
                findViewById(R.id.commandTitle).setVisibility(View.INVISIBLE);
            }

            // Devices that are not level-type never show tank or calibration inputs. Both alert
            // switches start hidden and are shown again below for the types that use them.
            findViewById(R.id.label_density).setVisibility(View.GONE);
            findViewById(R.id.spinner_density).setVisibility(View.GONE);
            findViewById(R.id.label_tankType).setVisibility(View.GONE);
            findViewById(R.id.spinner_tankType).setVisibility(View.GONE);
            findViewById(R.id.layout_height).setVisibility(View.GONE);
            findViewById(R.id.layout_length).setVisibility(View.GONE);
            findViewById(R.id.layout_density_value).setVisibility(View.GONE);
            findViewById(R.id.layout_visableValue).setVisibility(View.GONE);
            findViewById(R.id.density_zeroValue).setVisibility(View.GONE);
            findViewById(R.id.layout_adc1raw).setVisibility(View.GONE);
            findViewById(R.id.layout_capacity).setVisibility(View.GONE);
            findViewById(R.id.switch_text).setVisibility(View.GONE);
            findViewById(R.id.switch_email).setVisibility(View.GONE);

            // Tank-style devices get a capacity row and email alerts but no text alerts.
            if ( device.type.equals("tank") || device.type.equals("storagetank") || device.type.equals("nh3delivery") || device.type.equals("radar") ) {
                findViewById(R.id.alertTitle).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_capacity).setVisibility(View.VISIBLE);
                findViewById(R.id.switch_email).setVisibility(View.VISIBLE);
            }

            // Temperature devices get capacity plus both email and text alerts.
            if ( device.type.equals("temp") ) {
                findViewById(R.id.alertTitle).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_capacity).setVisibility(View.VISIBLE);
                findViewById(R.id.switch_email).setVisibility(View.VISIBLE);
                findViewById(R.id.switch_text).setVisibility(View.VISIBLE);
            }

        }

        ((EditText) findViewById(R.id.input_interval)).setText(String.valueOf(device.interval));

        ((Switch) findViewById(R.id.switch_weather)).setChecked(device.saveWeather);

        // Temperature thresholds span -50 to 100 on a 0 to 150 bar, stored with a 50 offset. For
        // example, levelLow -10 becomes progress 40. Other devices use 0 to 100 directly. The
        // initial labels show the bare number; the unit suffix appears only after the bar moves.
        final boolean isTemp = device.type.equals("temp");

        ((SeekBar) findViewById(R.id.seek_low)).setMax(isTemp ? 150 : 100);
        ((SeekBar) findViewById(R.id.seek_low)).setProgress((int) (isTemp ? device.levelLow + 50 : device.levelLow));
        ((TextView) findViewById(R.id.seek_low_label)).setText(String.valueOf((int) device.levelLow));

        ((SeekBar) findViewById(R.id.seek_low)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                ((TextView) findViewById(R.id.seek_low_label)).setText(String.valueOf(isTemp ? i - 50 : i));
                // The label first gets the number, then is read back and given the unit. For
                // example, temperature progress 40 shows "-10C", and level progress 40 shows
                // "40%".
                if(isTemp){
                    ((TextView) findViewById(R.id.seek_low_label)).setText(((TextView) findViewById(R.id.seek_low_label)).getText() + "C");
                }
                else{
                    ((TextView) findViewById(R.id.seek_low_label)).setText(((TextView) findViewById(R.id.seek_low_label)).getText() + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        ((SeekBar) findViewById(R.id.seek_high)).setMax(isTemp ? 150 : 100);
        ((SeekBar) findViewById(R.id.seek_high)).setProgress((int) (isTemp ? device.levelHigh + 50 : device.levelHigh));
        ((TextView) findViewById(R.id.seek_high_label)).setText(String.valueOf((int) device.levelHigh));

        ((SeekBar) findViewById(R.id.seek_high)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                ((TextView) findViewById(R.id.seek_high_label)).setText(String.valueOf(isTemp ? i -50 : i));
                // Same two-step label as the low bar: offset the number for temperature, then
                // append C or %.
                if(isTemp){
                    ((TextView) findViewById(R.id.seek_high_label)).setText(((TextView) findViewById(R.id.seek_high_label)).getText() + "C");
                }
                else{
                    ((TextView) findViewById(R.id.seek_high_label)).setText(((TextView) findViewById(R.id.seek_high_label)).getText() + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        ((Switch) findViewById(R.id.switch_text)).setChecked(device.sendMessage);
        ((Switch) findViewById(R.id.switch_email)).setChecked(device.sendEmail);

        ((EditText) findViewById(R.id.input_phone1)).setText(device.phonePrimary);
        ((EditText) findViewById(R.id.input_phone2)).setText(device.phoneSecondary);

        ((EditText) findViewById(R.id.input_email1)).setText(device.emailPrimary);
        ((EditText) findViewById(R.id.input_email2)).setText(device.emailSecondary);

        // Phone rows show only while text alerts are on. The switch listener below toggles them
        // later.
        if ( device.sendMessage == false ) {
            findViewById(R.id.layout_phone1).setVisibility(View.GONE);
            findViewById(R.id.layout_phone2).setVisibility(View.GONE);
        }

        ((Switch) findViewById(R.id.switch_text)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Recomputes the threshold bars first, since they depend on both alert switches,
                // then shows or hides the phone rows to match this switch.
                updateSeekVisibility();
                findViewById(R.id.layout_phone1).setVisibility(b ? View.VISIBLE : View.GONE);
                findViewById(R.id.layout_phone2).setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });

        // Email rows follow the email switch, just as the phone rows follow the text switch.
        if ( device.sendEmail == false ) {
            findViewById(R.id.layout_email1).setVisibility(View.GONE);
            findViewById(R.id.layout_email2).setVisibility(View.GONE);
        }

        ((Switch) findViewById(R.id.switch_email)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The threshold bars depend on both switches, so they are recomputed on either
                // change before this switch's own rows are toggled.
                updateSeekVisibility();
                findViewById(R.id.layout_email1).setVisibility(b ? View.VISIBLE : View.GONE);
                findViewById(R.id.layout_email2).setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });

        ((EditText) findViewById(R.id.input_command)).setText(device.command);



        // This runs after the type and calibration blocks, so for non-admins it hides the command,
        // calibration, interval and weather controls whatever those blocks decided.
        if (admin == false) {
            findViewById(R.id.layout_command).setVisibility(View.GONE);
            findViewById(R.id.density_zeroValue).setVisibility(View.GONE);
            findViewById(R.id.layout_adc1raw).setVisibility(View.GONE);
            findViewById(R.id.layout_density_value).setVisibility(View.GONE);
            findViewById(R.id.layout_interval).setVisibility(View.GONE);
            findViewById(R.id.switch_weather).setVisibility(View.GONE);
        }

        // Sets the threshold bars from the switches' initial checked states, because the switch
        // listeners only fire on later changes.
        updateSeekVisibility();
    }

    /**
     * The low and high threshold rows appear only when the device type is not "other" and at least
     * one alert switch is on. It reads the live switch state and is called at the end of onCreate
     * and from both switch listeners.
     */
    private void updateSeekVisibility() {
        boolean visible = !device.type.equals("other") && (
                ((Switch) findViewById(R.id.switch_text)).isChecked() ||
                ((Switch) findViewById(R.id.switch_email)).isChecked());

        findViewById(R.id.label_low).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.seek_low_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.label_high).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.seek_high_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds the save item that onOptionsItemSelected routes to saveDevice.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    /**
     * Reads the whole form back into device and sends it. Numeric fields left blank or holding
     * only spaces become 0. Other text goes to Integer.parseInt or Double.parseDouble, which throw
     * NumberFormatException on text that is not a number.
     */
    private void saveDevice() {

        Integer capacity = 0;
        Integer interval = 0;
        if(((EditText) findViewById(R.id.input_capacity)).getText().toString().trim().length() > 0){
            capacity = Integer.parseInt(((EditText) findViewById(R.id.input_capacity)).getText().toString());
        }
        double densityValue = 0;
        double densityZeroTwoValue = 0;
        double visableValue = 0;
        double rawValue = 0;

        if(((EditText) findViewById(R.id.input_density_value)).getText().toString().trim().length() > 0) {
            densityValue = Double.parseDouble(((EditText) findViewById(R.id.input_density_value)).getText().toString());
            // The typed density is rounded to two decimals, e.g. 0.8765 becomes 0.88. It is kept
            // unless the calculated value below replaces it.
            densityValue = Math.round(densityValue * 100);
            densityValue = densityValue / 100;
        }

        if(((EditText) findViewById(R.id.input_interval)).getText().toString().trim().length() > 0){
            interval = Integer.parseInt(((EditText) findViewById(R.id.input_interval)).getText().toString());
        }

        Integer tankHeight = 0;
        Double tankLength = 0.0;
        // Height and length are read only when the input view's own visibility flag is VISIBLE.
        // Otherwise they are saved as 0.
        if(((EditText) findViewById(R.id.input_height)).getText().toString().trim().length() > 0 && findViewById(R.id.input_height).getVisibility() == View.VISIBLE){
            tankHeight = Integer.parseInt(((EditText) findViewById(R.id.input_height)).getText().toString());
        }
        if(((EditText) findViewById(R.id.input_length)).getText().toString().trim().length() > 0 && findViewById(R.id.input_length).getVisibility() == View.VISIBLE){
            tankLength = Double.parseDouble(((EditText) findViewById(R.id.input_length)).getText().toString());
        }
        if(((EditText) findViewById(R.id.input_density_zeroValue)).getText().toString().trim().length() > 0) {
            densityZeroTwoValue = Double.parseDouble(((EditText) findViewById(R.id.input_density_zeroValue)).getText().toString());
        }
        if(((EditText) findViewById(R.id.input_density_visableValue)).getText().toString().trim().length() > 0) {
            visableValue = Double.parseDouble(((EditText) findViewById(R.id.input_density_visableValue)).getText().toString());
        }
        if(((EditText) findViewById(R.id.text_adc1raw)).getText().toString().trim().length() > 0) {
            rawValue = Double.parseDouble(((EditText) findViewById(R.id.text_adc1raw)).getText().toString());
        }

        device.name = ((EditText) findViewById(R.id.input_name)).getText().toString();
        device.uniqueId = ((EditText) findViewById(R.id.input_id)).getText().toString();
        // Stored as the lowercased label, which is the form the density switch in onCreate
        // matches.
        device.density = ((Spinner) findViewById(R.id.spinner_density)).getSelectedItem().toString().toLowerCase();
        String mtype = ((Spinner) findViewById(R.id.spinner_mtype)).getSelectedItem().toString();
        String tankType = ((Spinner) findViewById(R.id.spinner_tankType)).getSelectedItem().toString();
        // Spinner labels are converted to stored codes. The density, tank and unit spinners must
        // each have a selected item, or toString is called on null.
        device.tankType = convertStringToTankType(tankType);
        device.mtype = convertStringToMType(mtype);
        device.capacity = capacity;
        device.interval = interval;
        device.tankHeight = tankHeight;
        device.tankLength = tankLength;
        // The density is calculated only when the zero level, visible percent, raw reading and
        // height are all non-zero. Otherwise the typed, rounded density is saved. levelZero always
        // takes the zero field, blank giving 0.
        if(densityZeroTwoValue != 0 && visableValue != 0 && rawValue != 0 && tankHeight != 0){
            densityValue = calculateDensityValue(visableValue, densityZeroTwoValue, rawValue, tankHeight);
        }
        device.densityValue = densityValue;
        device.levelZero = densityZeroTwoValue;
        device.saveWeather = ((Switch) findViewById(R.id.switch_weather)).isChecked();
        // Raw bar progress is stored first. For temperature devices, both bars share the same 50
        // offset, so comparing them here gives the same order as comparing the real temperatures.
        device.levelLow = ((SeekBar) findViewById(R.id.seek_low)).getProgress();
        device.levelHigh = ((SeekBar) findViewById(R.id.seek_high)).getProgress();

        /* A low level set above the high level is rejected and nothing is saved */
        if(device.levelLow > device.levelHigh){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Alert");
            builder.setMessage("Level Low slider bar value cannot set higher than the Level High slider bar, please change it to correct value.");
            builder.show();
        } else {
            // The offset is removed only after the check passes, e.g. progress 40 and 90 become
            // -10 and 40.
            if(device.type.equals("temp")){
                device.levelLow = device.levelLow - 50;
                device.levelHigh = device.levelHigh - 50;
            }

            device.sendMessage = ((Switch) findViewById(R.id.switch_text)).isChecked();
            device.sendEmail = ((Switch) findViewById(R.id.switch_email)).isChecked();

            String phonePrimary = ((EditText) findViewById(R.id.input_phone1)).getText().toString();
            String phoneSecondary = ((EditText) findViewById(R.id.input_phone2)).getText().toString();

            // A single leading '1' is dropped, e.g. "15551234567" becomes "5551234567". The length
            // test keeps charAt from running on empty text.
            if ((phonePrimary != null) && (phonePrimary != "") && (phonePrimary.length() > 0) && (phonePrimary.charAt(0) == '1')) {
                phonePrimary = phonePrimary.substring(1);
            }

            if ((phoneSecondary != null) && (phoneSecondary != "") && (phoneSecondary.length() > 0) && (phoneSecondary.charAt(0) == '1')) {
                phoneSecondary = phoneSecondary.substring(1);
            }

            device.phonePrimary = phonePrimary;
            device.phoneSecondary = phoneSecondary;

            device.emailPrimary = ((EditText) findViewById(R.id.input_email1)).getText().toString();
            device.emailSecondary = ((EditText) findViewById(R.id.input_email2)).getText().toString();

            device.command = ((EditText) findViewById(R.id.input_command)).getText().toString();

            // The update is sent asynchronously. On success the screen closes through
            // onBackPressed. On an error status or a network failure, a toast appears and the
            // screen stays open, while the device object keeps the edited values.
            MainApplication.get(this).getWebService().updateDevice(device.id, device).enqueue(new Callback<Device>() {
                @Override
                public void onResponse(Call<Device> call, Response<Device> response) {
                    if (response.isSuccessful()) {
                        onBackPressed();
                    } else {
                        Toast.makeText(SettingsActivity.this, R.string.error_general, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<Device> call, Throwable t) {
                    Toast.makeText(SettingsActivity.this, R.string.error_general, Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item is handled here. Any other item, such as the home button, goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.save:
                saveDevice();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
