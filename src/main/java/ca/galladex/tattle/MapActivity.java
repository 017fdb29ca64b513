/*
 * Shows each device's newest position on a Google map as an icon marker plus a separate text label
 * marker, and adds a layer of fixed points fetched from the selected server. Markers are built in
 * startUpdates from MainApplication's cached positions once the map is ready and the activity is
 * started, then kept current by the ACTION_UPDATE receiver; stopUpdates, run from onStop, clears
 * the map and nulls the marker tables, which marks updates as stopped. A long click fetches a
 * daily weather forecast and shows it in a dialog. Tapping a device marker's info window opens
 * DetailsActivity for that device.
 */
package ca.galladex.tattle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuItem;

import ca.galladex.tattle.model.Device;
import ca.galladex.tattle.model.Point;
import ca.galladex.tattle.model.Position;
import ca.galladex.tattle.model.Weather;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    private GoogleMap map;

    private IconGenerator iconGenerator;

    /**
     * Starts false, so labels stay hidden until toggled from the menu; each new label takes the
     * current value.
     */
    private boolean showLabels;

    /**
     * Every label, of devices and of points alike, so the menu toggle can reach them all.
     */
    private List<Marker> allLabelMarkers;

    /**
     * Device id to its label marker, so the receiver can move a device's label with its icon.
     */
    private LongSparseArray<Marker> labelMarkers;

    /**
     * Device id to icon marker. Null means updates are stopped, which onMapReady and onStart test
     * before starting them.
     */
    private LongSparseArray<Marker> markers;

    /**
     * Reverse of markers, icon marker to device id, for info-window clicks; point markers are
     * never put here.
     */
    private Map<Marker, Long> devices;

    private Call<List<Point>> pointsCall;

    /**
     * For each changed id with a cached position, an existing marker is moved and restyled and its
     * label moved; an unknown device gets a new marker and label. Ids with no cached position are
     * skipped.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (int deviceId : intent.getIntegerArrayListExtra(MainApplication.EXTRA_DEVICES)) {
                Position position = MainApplication.get(MapActivity.this).getPosition(deviceId);
                if (position != null) {
                    Marker marker = markers.get(deviceId);
                    if (marker != null) {
                        marker.setPosition(new LatLng(position.latitude, position.longitude));
                        marker.setTitle(formatName(position));
                        marker.setSnippet(formatSnippet(position));
                        marker.setIcon(formatIcon(position));
                        marker.setRotation(formatRotation(position));

                        Marker label = labelMarkers.get(position.deviceId);
                        label.setPosition(new LatLng(position.latitude, position.longitude));
                    } else {
                        // Unlike startUpdates, this path adds a marker for any device with a
                        // position, whatever its status, and uses the name as it stands for the
                        // label.
                        marker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(position.latitude, position.longitude))
                                .title(formatName(position))
                                .snippet(formatSnippet(position))
                                .icon(formatIcon(position))
                                .rotation(formatRotation(position))
                                .anchor(0.5f, 0.5f));
                        markers.put(position.deviceId, marker);
                        devices.put(marker, position.deviceId);

                        Marker label = map.addMarker(new MarkerOptions()
                                .position(new LatLng(position.latitude, position.longitude))
                                .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(MainApplication.get(MapActivity.this).getDevice(position.deviceId).name))));
                        // A label made while labels are hidden stays hidden until the next toggle.
                        label.setVisible(showLabels);

                        labelMarkers.put(position.deviceId, label);
                        allLabelMarkers.add(label);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, so map stays null until then.
        mapFragment.getMapAsync(this);

        iconGenerator = new IconGenerator(this);
        // Labels are text-only bitmaps; with the default bottom-center anchor, the bottom padding
        // lifts the text above the point it marks.
        iconGenerator.setBackground(null);
        iconGenerator.setContentPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.spacing_normal));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        // The camera opens at the signed-in user's stored position and zoom, so a current user
        // must be set when the map becomes ready.
        double startLat = MainApplication.get(this).getCurrentUser().latitude;
        double startLon = MainApplication.get(this).getCurrentUser().longitude;
        int startZoom = MainApplication.get(this).getCurrentUser().zoom;

        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(startLat, startLon), startZoom));

        this.map.setOnInfoWindowClickListener(this);

        // onStart starts updates only if the map is ready, so whichever of onMapReady and onStart
        // comes last starts them, and only once.
        if (markers == null) {
            startUpdates();
        }

        //Shows the weather forecast for up to 5 days wherever the map is long clicked
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            public void onMapLongClick(final LatLng point) {

                // cnt=5 asks for five days, and units=metric returns temperature in °C and wind
                // speed in m/s, matching the units appended below.
                // The service's address is a setting, so it can point at a stand-in.
                String query = System.getProperty("tattle.weather", "https://api.openweathermap.org")
                        + "/data/2.5/forecast/daily?cnt=5&units=metric&appid=";
                String appid = "YOUR_OPENWEATHERMAP_APP_ID";
                query += appid + "&lat=" + point.latitude + "&lon=" + point.longitude;

                final Request request = new Request.Builder().url(query).build();
                // enqueue runs the callback on an OkHttp background thread, which is why the
                // dialog is built through runOnUiThread.
                MainApplication.get(MapActivity.this).getClient().newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException{

                        if(response.isSuccessful()){
                            // Indexed by Calendar.DAY_OF_WEEK minus one, since that field is 1 for
                            // Sunday.
                            String[] days = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
                            String[] direction = new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
                            final StringBuilder dialog=new StringBuilder();

                            // string() reads the whole body and closes it.
                            Weather weather=MainApplication.get(MapActivity.this).getMoshi().adapter(Weather.class).fromJson(response.body().string());

                            // The first entry is labelled "Today" and the second "Tomorrow"; later
                            // entries are named by the weekday of their timestamp.
                            for(int i=0 ; i<weather.list.size(); i++){

                                if(i==0) {
                                    dialog.append("Today: ");
                                }else if(i==1){
                                    dialog.append("\nTomorrow: ");
                                }else{
                                    dialog.append("\n");
                                    Calendar calendar = Calendar.getInstance();
                                    // dt is in seconds; the Calendar takes milliseconds.
                                    calendar.setTimeInMillis(weather.list.get(i).dt*1000L);
                                    dialog.append(days[calendar.get(Calendar.DAY_OF_WEEK)-1]);
                                    dialog.append(": ");
                                }
                                // Only the first weather condition of each day is shown.
                                dialog.append(weather.list.get(i).weather.get(0).main);
                                dialog.append(" | ");
                                dialog.append(weather.list.get(i).temp.day);
                                dialog.append(" °C");
                                dialog.append(" | ");
                                dialog.append(weather.list.get(i).speed);
                                // Integer division puts each 45° sector starting at its point:
                                // 100° gives 100/45 = 2, "E"; 44° gives 0, "N"; 45° gives 1, "NE".
                                dialog.append(" m/s ");
                                // 360 degrees wraps around to north
                                dialog.append(direction[(weather.list.get(i).deg/45) % 8]);
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    AlertDialog alertDialog = new AlertDialog.Builder(MapActivity.this).create();
                                    alertDialog.setMessage(dialog.toString());
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    alertDialog.show();
                                }
                            });


                        } else {
                            // An error answer is not read, but it is closed to free its connection.
                            response.close();
                        }

                    }

                    // When the request fails, no dialog appears.
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {

                    }
                });

            }




        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (map != null && markers == null) {
            startUpdates();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping only when markers exist keeps stopUpdates from running when updates never
        // started.
        if (markers != null) {
            stopUpdates();
        }
    }

    /**
     * Used as the marker title, the device name followed by " >".
     */
    private String formatName(Position position) {
        return MainApplication.get(this).getDevice(position.deviceId).name + " >";
    }

    /**
     * Builds "land | speed | adc%", falling back to "unknown" and "0" when an attribute is absent,
     * e.g. "unknown  |  19 km/h  |  0%".
     */
    private String formatSnippet(Position position) {
        StringBuilder sb = new StringBuilder();
        String land = (String) position.attributes.get("land");
        sb.append(land != null ? land : "unknown");
        sb.append("  |  ");
        // Speed times 1.852 converts knots to km/h, rounded: 10 knots gives 18.52, shown as 19.
        sb.append(Math.round(position.speed * 1.852));
        sb.append(" km/h");
        sb.append("  |  ");
        String adc = (String) position.attributes.get("adc");
        sb.append(adc != null ? adc : "0");
        sb.append("%");
        return sb.toString();
    }

    /**
     * Chooses the icon from the device type and the "adc" level: within each level-based type, 20
     * or below is red, above 20 up to 50 yellow, above 50 green, and a missing or non-numeric
     * level black.
     */
    private BitmapDescriptor formatIcon(Position position) {
        Device device = MainApplication.get(this).getDevice(position.deviceId);
        String adc = (String) position.attributes.get("adc");
        // The pattern takes an optional minus, digits and an optional decimal part: "42" and
        // "-3.5" pass, while "1e3", ".5" and "" become null and so pick the black icon.
        if (adc != null && !adc.matches("-?\\d+(\\.\\d+)?")) {
            adc = null;
        }
        try {
            if (adc != null) {
                Float.parseFloat(adc);
            }
        } catch (NumberFormatException e) {
            adc = null;
        }
        switch (device.type) {
            case "tank":
                if (adc != null && !adc.matches("-?\\d+(\\.\\d+)?")) {
                    adc = null;
                }
                if (adc != null) {
                    float level = Float.parseFloat(adc);
                    // Worked thresholds: 20 gives red, 35.5 gives yellow, 50.1 gives green.
                    if (level <= 20) {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.pvttattlered);
                    } else if (level <= 50) {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.pvtattleyellow);
                    } else {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.pvttattlegreen);
                    }
                } else {
                    return BitmapDescriptorFactory.fromResource(R.mipmap.pvttattleblack);
                }
            case "storagetank":
                if (adc != null) {
                    float level = Float.parseFloat(adc);
                    if (level <= 20) {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.pvstattlered);
                    } else if (level <= 50) {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.pvstattleyellow);
                    } else {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.pvstattlegreen);
                    }
                } else {
                    return BitmapDescriptorFactory.fromResource(R.mipmap.pvstattleblack);
                }
            case "ltattle":
                if (adc != null) {
                    float level = Float.parseFloat(adc);
                    if (level <= 20) {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.lqtmtattlered);
                    } else if (level <= 50) {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.lqtmtattleyellow);
                    } else {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.lqtmtattlegreen);
                    }
                } else {
                    return BitmapDescriptorFactory.fromResource(R.mipmap.lqtmtattleblack);
                }
            case "storageltattle":
                if (adc != null) {
                    float level = Float.parseFloat(adc);
                    if (level <= 20) {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.lqttattlered);
                    } else if (level <= 50) {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.lqttattleyellow);
                    } else {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.lqttattlegreen);
                    }
                } else {
                    return BitmapDescriptorFactory.fromResource(R.mipmap.lqttattleblack);
                }
            case "fueltattle":
                if (adc != null) {
                    float level = Float.parseFloat(adc);
                    if (level <= 20) {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.fueltattlered);
                    } else if (level <= 50) {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.fueltattleyellow);
                    } else {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.fueltattlegreen);
                    }
                } else {
                    return BitmapDescriptorFactory.fromResource(R.mipmap.fueltattleblack);
                }
            case "radar":
                if (adc != null) {
                    float level = Float.parseFloat(adc);
                    if (level <= 20) {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.granulartattlered);
                    } else if (level <= 50) {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.granulartattleyellow);
                    } else {
                        return BitmapDescriptorFactory.fromResource(R.mipmap.granulartattlegreen);
                    }
                } else {
                    return BitmapDescriptorFactory.fromResource(R.mipmap.granulartattleblack);
                }
            // For these types only the presence of a numeric level matters, not its value.
            case "temp":
                if (adc != null) {
                    return BitmapDescriptorFactory.fromResource(R.mipmap.temptattle);
                } else {
                    return BitmapDescriptorFactory.fromResource(R.mipmap.temptattleblack);
                }
            case "nh3delivery":
                if (adc != null) {
                    return BitmapDescriptorFactory.fromResource(R.mipmap.pvttdutattle);
                } else {
                    return BitmapDescriptorFactory.fromResource(R.mipmap.pvttdutattleblack);
                }
            // An offline pumpjack2 falls through the pumpjack case, which tests the same status,
            // into "other" and gets the offline arrow.
            case "pumpjack2": {
                if(device.status.equals("online")){
                    return BitmapDescriptorFactory.fromResource(R.drawable.pumpjack);
                }
            }
            case "pumpjack": {
                if(device.status.equals("online")){
                    return BitmapDescriptorFactory.fromResource(R.drawable.pumpjack);
                }
            }
            case "other":
                if(device.status.equals("online")){
                    return BitmapDescriptorFactory.fromResource(R.drawable.arrow_icon);
                }else{
                    return BitmapDescriptorFactory.fromResource(R.drawable.arrow_icon_offline);
                }
            default:
                if(device.status.equals("online")){
                    return BitmapDescriptorFactory.fromResource(R.drawable.arrow_icon);
                }else{
                    return BitmapDescriptorFactory.fromResource(R.drawable.arrow_icon_offline);
                }

        }
    }

    /**
     * Tank icons stay upright; every other icon turns by the course in degrees about its center,
     * set by the 0.5 anchor.
     */
    private float formatRotation(Position position) {
        if (MainApplication.get(this).getDevice(position.deviceId).type.equals("tank")) {
            return 0.0f;
        }
        return (float) position.course;
    }

    /**
     * Fresh tables are made on each start, since stopUpdates nulls them and clears the map.
     */
    private void startUpdates() {
        markers = new LongSparseArray<>();
        labelMarkers = new LongSparseArray<>();
        allLabelMarkers = new ArrayList<>();
        devices = new HashMap<>();

        for (Position position : MainApplication.get(this).getPositions()) {
            Device device = MainApplication.get(this).getDevice(position.deviceId);
            // Only devices with a name and a status, where the status is neither "offline" nor
            // "unknown", get markers here.
            if (device.status != null && device.name != null && !device.status.equals("offline") && !device.status.equals("unknown")) {
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(position.latitude, position.longitude))
                        .title(formatName(position))
                        .snippet(formatSnippet(position))
                        .icon(formatIcon(position))
                        .rotation(formatRotation(position))
                        .anchor(0.5f, 0.5f));
                markers.put(position.deviceId, marker);
                devices.put(marker, position.deviceId);
                String labelName = MainApplication.get(this).getDevice(position.deviceId).name;
                // An empty name would make a blank label bitmap, so a fixed text is shown instead.
                if (labelName.isEmpty()) {
                    labelName = "UNDEFINED";
                }
                Marker label = map.addMarker(new MarkerOptions()
                        .position(new LatLng(position.latitude, position.longitude))
                        .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(labelName))));

                label.setVisible(showLabels);

                labelMarkers.put(position.deviceId, label);
                allLabelMarkers.add(label);
            }

        }


        // The receiver is registered after the initial markers exist, so later updates find them
        // in the tables.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(MainApplication.ACTION_UPDATE));

        // Starts points layer
        pointsCall = MainApplication.get(this).getWebService().getPoints();
        // The points are fetched anew on each start; their markers are kept in no table, so
        // info-window clicks ignore them, while their labels join allLabelMarkers for the toggle.
        pointsCall.enqueue(new retrofit2.Callback<List<Point>>() {
            @Override
            public void onResponse(Call<List<Point>> call, Response<List<Point>> response) {
                if (response.isSuccessful()) {
                    for (Point point : response.body()) {
                        map.addMarker(new MarkerOptions()
                                .position(new LatLng(point.latitude, point.longitude))
                                .title(point.name)
                                .icon(BitmapDescriptorFactory.fromResource(
                                        getResources().getIdentifier(point.icon, "drawable", getPackageName())))
                                .anchor(0.5f, 0.5f));
                        Marker label = map.addMarker(new MarkerOptions()
                                .position(new LatLng(point.latitude, point.longitude))
                                .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(point.name))));
                        label.setVisible(showLabels);
                        allLabelMarkers.add(label);
                    }
                }
            }



            // On failure the points layer stays empty until the next start.
            @Override
            public void onFailure(Call<List<Point>> call, Throwable t) {
            }
        });
    }

    /**
     * Clearing the map removes every marker and label, the points layer's too. Nulling markers
     * marks updates as stopped, so onStart rebuilds the markers from MainApplication's cached
     * positions and asks for the points again; a points answer still on its way is cancelled.
     */
    private void stopUpdates() {
        // The receiver goes first, so no broadcast can reach the tables once they are nulled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        pointsCall.cancel();
        map.clear();
        devices = null;
        allLabelMarkers = null;
        labelMarkers = null;
        markers = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.layer:
                // Any map type other than normal switches back to normal. Before the map is ready
                // there is none to switch.
                if (map == null) {
                    return true;
                }
                if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                return true;
            case R.id.labels:
                // The flag is kept even before the map exists, so labels made later follow it.
                showLabels = !showLabels;
                // Before the map is ready there are no labels yet; they are made with showLabels.
                if (allLabelMarkers != null) {
                    for (Marker label : allLabelMarkers) {
                        label.setVisible(showLabels);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Only device icon markers are keys here; labels and point markers open nothing.
        if (devices.containsKey(marker)) {
            Intent intent = new Intent(this, DetailsActivity.class);
            // The extra is the device id, a long.
            intent.putExtra(DetailsActivity.EXTRA_DEVICE, devices.get(marker));
            startActivity(intent);
        }
    }

}
