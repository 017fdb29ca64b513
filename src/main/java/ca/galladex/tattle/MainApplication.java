/*
 * Holds the state the screens share: one OkHttp client whose cookie jar keeps every cookie, a
 * Moshi instance that reads RFC 3339 dates, and one Retrofit service for each of three server base
 * URLs. The static serverName picks which server both getWebService and connect use; onCreate sets
 * it to "AGRICULTURE". connect opens a WebSocket whose messages update the device and position
 * maps on the main thread and then send the changed ids as a local ACTION_UPDATE broadcast.
 * disconnect forgets the user, empties both maps and drops the socket.
 */
package ca.galladex.tattle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ca.galladex.tattle.model.Device;
import ca.galladex.tattle.model.Message;
import ca.galladex.tattle.model.Position;
import ca.galladex.tattle.model.User;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.Rfc3339DateJsonAdapter;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class MainApplication extends Application {


    // Each URL can be pointed at another server, such as a stand-in on this machine.
    private static final String AGRICULTURE_URL = System.getProperty("tattle.url.agriculture", "https://ag.server.example");
    private static final String ENERGY_URL = System.getProperty("tattle.url.energy", "https://energy.server.example");
    private static final String WATER_URL = System.getProperty("tattle.url.water", "https://water.server.example");

    /**
     * Read at call time by getWebService and connect: "ENERGY" and "WATER WASTE" select those
     * servers, and any other value selects agriculture.
     */
    public static String serverName;

    public static final String ACTION_UPDATE = "socketUpdate";
    /**
     * The extra is an Integer list of the device ids that one socket message touched; an id in
     * both the positions and the devices of a message appears twice.
     */
    public static final String EXTRA_DEVICES = "updatedDevices";

    /**
     * The cast holds only while this class is the app's Application, as it is the application
     * context that is cast.
     */
    public static MainApplication get(Activity activity) {
        return (MainApplication) activity.getApplicationContext();
    }

    private OkHttpClient client;

    public OkHttpClient getClient() {
        return client;
    }

    private Moshi moshi;

    public Moshi getMoshi() {
        return moshi;
    }

    private WebService agricultureWebService;
    private WebService energyWebService;
    private WebService waterWebService;


    /**
     * serverName is checked on each call, so a service fetched earlier keeps pointing at the
     * server it was fetched for after serverName changes.
     */
    public WebService getWebService() {
        if(serverName.equals("ENERGY")){
            return energyWebService;
        }else if(serverName.equals("WATER WASTE")){
            return waterWebService;
        }else {
            return agricultureWebService;
        }
    }


    private User user;

    public User getCurrentUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Insertion-ordered maps, so getDevices and getPositions iterate in order of first arrival; a
     * put on an existing id replaces the value but keeps its place.
     */
    private Map<Long, Device> devices = new LinkedHashMap<>();
    private Map<Long, Position> positions = new LinkedHashMap<>();

    public Device getDevice(long id) {
        return devices.get(id);
    }

    /**
     * Returns a live view of the map, so later socket updates show through to a caller holding it.
     */
    public Collection<Device> getDevices() {
        return devices.values();
    }

    public Position getPosition(long id) {
        return positions.get(id);
    }

    public Collection<Position> getPositions() {
        return positions.values();
    }

    /**
     * Replaces every device but leaves the positions alone; if two devices share an id, the later
     * one wins.
     */
    public void setDevices(Collection<Device> devices) {
        this.devices.clear();
        for (Device device : devices) {
            this.devices.put(device.id, device);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serverName="AGRICULTURE";

        CookieManager cookieManager = new CookieManager();
        // One shared cookie jar means cookies set by earlier calls through this client, such as by
        // Retrofit requests, are also sent with the socket request.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        client = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .build();

        // Retrofit's callbacks change views, so they run on the main thread.
        Executor mainThread = new Handler(Looper.getMainLooper())::post;

        // nullSafe lets a JSON null date become a null Date instead of failing the whole parse.
        moshi = new Moshi.Builder()
                .add(Date.class, new Rfc3339DateJsonAdapter().nullSafe())
                .build();

        Retrofit agricultureRetrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(AGRICULTURE_URL)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .callbackExecutor(mainThread)
                .build();
        Retrofit energyRetrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(ENERGY_URL)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .callbackExecutor(mainThread)
                .build();

        Retrofit waterRetrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(WATER_URL)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .callbackExecutor(mainThread)
                .build();
        // Each service shares the client, cookie jar, converter and main-thread executor; they
        // differ only by base URL.
        waterWebService=waterRetrofit.create(WebService.class);
        energyWebService = energyRetrofit.create(WebService.class);
        agricultureWebService = agricultureRetrofit.create(WebService.class);
    }

    private WebSocket webSocket;

    public void connect() {
        Request request;
        // The socket URL is the chosen server's base URL with "/api/socket" appended.
        if(serverName.equals("ENERGY")){
            request = new Request.Builder()
                    .url(ENERGY_URL+"/api/socket")
                    .build();
        }else if(serverName.equals("WATER WASTE")){
            request = new Request.Builder()
                    .url(WATER_URL+"/api/socket")
                    .build();
        }
        else{
            request = new Request.Builder()
                    .url(AGRICULTURE_URL+"/api/socket")
                    .build();
        }
        // Messages arrive on OkHttp's socket thread. Each is applied on the main thread, where the
        // screens read the devices and positions. Positions are keyed by device id, so only the
        // newest fix per device is kept.
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, final String text) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ArrayList<Integer> deviceIds = new ArrayList<>();
                            // Malformed JSON throws an IOException, which is logged below, and
                            // that message is then dropped without a broadcast.
                            Message message = moshi.adapter(Message.class).fromJson(text);
                            if (message != null && message.positions != null)
                                for (Position position : message.positions) {
                                    positions.put(position.deviceId, position);
                                    deviceIds.add((int) position.deviceId);
                                }
                            if (message != null && message.devices != null)
                                for (Device device : message.devices) {
                                    devices.put(device.id, device);
                                    deviceIds.add((int) device.id);
                                }
                            // The broadcast goes out even when the message held no positions or
                            // devices, with an empty id list.
                            Intent intent = new Intent(ACTION_UPDATE);
                            intent.putIntegerArrayListExtra(EXTRA_DEVICES, deviceIds);
                            LocalBroadcastManager.getInstance(MainApplication.this).sendBroadcast(intent);
                        } catch (IOException e) {
                            Log.w(MainApplication.class.getSimpleName(), e);
                        }
                    }
                });
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Only a normal close (code 1000) sent by the server leads back to the login
                // screen, and only while a user is still set; other close codes are ignored.
                if (code == 1000) {
                    if (user != null) {
                        Intent intent = new Intent(MainApplication.this, LoginActivity.class);
                        // An activity started from the application needs a task of its own.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    public void disconnect() {
        if (user != null) {
            user = null;
        }
        // The maps are emptied before the socket is dropped, so the next connect starts from
        // nothing.
        devices.clear();
        positions.clear();
        if (this.webSocket != null) {
            // cancel drops the socket at once without a closing handshake. The server is reset to
            // agriculture only when a socket was open.
            this.webSocket.cancel();
            this.webSocket = null;
            serverName="AGRICULTURE";
        }
    }

}
