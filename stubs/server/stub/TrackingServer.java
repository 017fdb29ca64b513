/*
 * Stand-in for one of the company's tracking servers, which can't be had here (see README.md).
 * It serves the REST calls of WebService and the /api/socket of MainApplication.connect() on
 * loopback, over MockWebServer, with the users, devices, positions and points of a JSON file in
 * stubs/, and keeps their state while it runs.
 */
package stub;

import ca.galladex.tattle.model.Device;
import ca.galladex.tattle.model.Message;
import ca.galladex.tattle.model.Point;
import ca.galladex.tattle.model.Position;
import ca.galladex.tattle.model.User;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.Rfc3339DateJsonAdapter;
import com.squareup.moshi.Types;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Okio;

public class TrackingServer extends Dispatcher {

    private static final String COOKIE = "JSESSIONID";

    static class Account extends User {
        String password;
        List<Long> devices;
    }

    static class Data {
        List<Account> users;
        List<Device> devices;
        List<Position> positions;
        List<Point> points;
    }

    private final Moshi moshi = new Moshi.Builder()
            .add(Date.class, new Rfc3339DateJsonAdapter().nullSafe())
            .build();
    private final MockWebServer server = new MockWebServer();
    private final File file;
    private Data data;
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<WebSocket, Account> sockets = new ConcurrentHashMap<>();

    public TrackingServer(File file) throws IOException {
        this.file = file;
        reload();
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    /** As a restart: back to the users, devices, positions and points of the file, with no sessions. */
    public synchronized void reload() throws IOException {
        data = moshi.adapter(Data.class).fromJson(Okio.buffer(Okio.source(file)));
        sessions.clear();
    }

    /** The server's address, without a trailing slash, as MainApplication's URLs are written. */
    public String url() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String method = request.getMethod();
        if (method.equals("POST") && path.equals("/api/session")) {
            HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
            for (Account account : data.users) {
                if (account.name.equals(form.queryParameter("name"))
                        && account.password.equals(form.queryParameter("password"))) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, account);
                    return json(moshi.adapter(User.class).toJson(account))
                            .addHeader("Set-Cookie", COOKIE + "=" + session + "; Path=/");
                }
            }
            return new MockResponse().setResponseCode(401);
        }
        Account account = session(request.getHeader("Cookie"));
        if (account == null) {
            return new MockResponse().setResponseCode(401);
        }
        if (method.equals("GET") && path.equals("/api/devices")) {
            return json(moshi.adapter(Types.newParameterizedType(List.class, Device.class)).toJson(devicesOf(account)));
        } else if (method.equals("GET") && path.equals("/api/points")) {
            return json(moshi.adapter(Types.newParameterizedType(List.class, Point.class)).toJson(data.points));
        } else if (method.equals("PUT") && path.startsWith("/api/devices/")) {
            return updateDevice(account, Long.parseLong(path.substring("/api/devices/".length())),
                    request.getBody().readUtf8());
        } else if (method.equals("GET") && path.equals("/api/socket")) {
            return new MockResponse().withWebSocketUpgrade(socketListener(account));
        }
        return new MockResponse().setResponseCode(404);
    }

    /** A read-only user may change nothing, and a user only the devices that user has. */
    private MockResponse updateDevice(Account account, long id, String body) {
        if (account.readonly) {
            return new MockResponse().setResponseCode(403);
        }
        if (!account.devices.contains(id)) {
            return new MockResponse().setResponseCode(404);
        }
        Device device;
        try {
            device = moshi.adapter(Device.class).fromJson(body);
        } catch (IOException e) {
            return new MockResponse().setResponseCode(400);
        }
        device.id = id;
        for (int i = 0; i < data.devices.size(); i++) {
            if (data.devices.get(i).id == id) {
                data.devices.set(i, device);
            }
        }
        push(Collections.singletonList(device), null);
        return json(moshi.adapter(Device.class).toJson(device));
    }

    /**
     * A device reports a position: it becomes the device's latest, the device's last update
     * moves to its fix time, and both go to the sockets of the users who have the device.
     */
    public synchronized void report(Position position) {
        data.positions.removeIf(p -> p.deviceId == position.deviceId);
        data.positions.add(position);
        for (Device device : data.devices) {
            if (device.id == position.deviceId) {
                device.lastUpdate = position.fixTime;
                push(Collections.singletonList(device), Collections.singletonList(position));
            }
        }
    }

    /** Closes every open socket normally (code 1000), as the server does when it stops. */
    public void closeSockets() {
        for (WebSocket socket : sockets.keySet()) {
            socket.close(1000, "Server stopped");
        }
        sockets.clear();
    }

    public void stop() throws IOException, InterruptedException {
        closeSockets();
        // Lets the close frames go out before the connections are dropped.
        Thread.sleep(500);
        server.shutdown();
    }

    private WebSocketListener socketListener(final Account account) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                List<Position> positions = new ArrayList<>();
                synchronized (TrackingServer.this) {
                    sockets.put(socket, account);
                    for (Position position : data.positions) {
                        if (account.devices.contains(position.deviceId)) {
                            positions.add(position);
                        }
                    }
                    socket.send(message(null, positions));
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                sockets.remove(socket);
                socket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                sockets.remove(socket);
            }
        };
    }

    private void push(List<Device> devices, List<Position> positions) {
        for (Map.Entry<WebSocket, Account> entry : sockets.entrySet()) {
            List<Device> shown = new ArrayList<>();
            for (Device device : devices) {
                if (entry.getValue().devices.contains(device.id)) {
                    shown.add(device);
                }
            }
            if (!shown.isEmpty()) {
                entry.getKey().send(message(shown, positions));
            }
        }
    }

    private String message(List<Device> devices, List<Position> positions) {
        Message message = new Message();
        message.devices = devices;
        message.positions = positions;
        return moshi.adapter(Message.class).toJson(message);
    }

    private List<Device> devicesOf(Account account) {
        List<Device> devices = new ArrayList<>();
        for (Device device : data.devices) {
            if (account.devices.contains(device.id)) {
                devices.add(device);
            }
        }
        return devices;
    }

    private Account session(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
