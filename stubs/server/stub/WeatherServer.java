/*
 * Stand-in for the weather service's daily forecast, which can't be had here (see README.md).
 * It answers /data/2.5/forecast/daily on loopback, over MockWebServer, in that service's JSON
 * shape for the lat, lon and cnt it is asked, with no key check. Each day's weather is worked out
 * from the place and how many days ahead it is.
 */
package stub;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class WeatherServer extends Dispatcher {

    private static final String[] CONDITIONS = {"Clear", "Clouds", "Rain", "Snow"};
    private static final long DAY = 24 * 60 * 60;

    private final MockWebServer server = new MockWebServer();

    public WeatherServer() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    public String url() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (!url.encodedPath().equals("/data/2.5/forecast/daily")) {
            return new MockResponse().setResponseCode(404);
        }
        double lat = Double.parseDouble(url.queryParameter("lat"));
        double lon = Double.parseDouble(url.queryParameter("lon"));
        int count = Integer.parseInt(url.queryParameter("cnt"));
        // Noon today, UTC, in seconds.
        long noon = System.currentTimeMillis() / 1000 / DAY * DAY + DAY / 2;
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < count; i++) {
            double temperature = Math.round((25 - Math.abs(lat) * 0.6 + 3 * Math.sin(i)) * 10) / 10.0;
            double speed = Math.round((2 + 8 * Math.abs(Math.sin(lat + lon + i))) * 10) / 10.0;
            // 0 to 360 degrees, as the service gives them.
            long deg = Math.floorMod(Math.round((lat + lon) * 10) + i * 45, 361);
            String condition = CONDITIONS[(int) Math.floorMod(Math.round(lat + lon) + i, CONDITIONS.length)];
            days.append(i == 0 ? "" : ",").append(String.format(Locale.US,
                    "{\"dt\":%d,\"temp\":{\"day\":%s},\"weather\":[{\"main\":\"%s\"}],\"speed\":%s,\"deg\":%d}",
                    noon + i * DAY, temperature, condition, speed, deg));
        }
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(String.format(Locale.US, "{\"cnt\":%d,\"list\":[%s]}", count, days));
    }
}
