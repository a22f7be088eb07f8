/*
 * Stand-in for the EMSC WebSocket and the USGS all_hour GeoJSON feed, which this machine cannot
 * reach: one local MockWebServer plays both from an input of quake reports, one a line:
 *   source seconds mag lat lon depth place
 * source is emsc or usgs, and seconds is the report's quake time from the server's start
 * (negative is in the past). The socket pushes each EMSC report that long after it opens (at
 * once if negative), so a slow start moves no report ahead of the connection; the feed lists
 * every USGS report whose time has passed. Lines starting with # are skipped. start()
 * points QuakeService at it through the emsc.ws and usgs.feed system properties.
 */
package com.dalbetra.seismicwatch.stubs;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuakeStub extends Dispatcher {
    private final long t0 = System.currentTimeMillis();
    /** Each report's quake time and its message, as the socket sends it or the feed lists it. */
    private final List<Long> emscTimes = new ArrayList<>(), usgsTimes = new ArrayList<>();
    private final List<String> emsc = new ArrayList<>(), usgs = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService push = Executors.newSingleThreadScheduledExecutor();

    public static QuakeStub start(String input) throws IOException, JSONException {
        QuakeStub s = new QuakeStub();
        int n = 0;
        for (String line : input.split("\n")) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] q = line.trim().split("\\s+", 7);
            long time = s.t0 + (long) (Double.parseDouble(q[1]) * 1000);
            double mag = Double.parseDouble(q[2]), lat = Double.parseDouble(q[3]), lon = Double.parseDouble(q[4]),
                    depth = Double.parseDouble(q[5]);
            String id = "stub" + n++;
            if (q[0].equals("emsc")) {
                JSONObject p = new JSONObject().put("unid", id).put("evtype", "ke").put("flynn_region", q[6])
                        .put("mag", mag).put("lat", lat).put("lon", lon).put("depth", depth)
                        .put("time", Instant.ofEpochMilli(time).toString());
                s.emsc.add(new JSONObject().put("action", "create")
                        .put("data", new JSONObject().put("id", id).put("properties", p)).toString());
                s.emscTimes.add(time);
            } else {
                JSONObject p = new JSONObject().put("mag", mag).put("place", q[6]).put("time", time).put("type", "earthquake");
                JSONObject g = new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(lon).put(lat).put(depth));
                s.usgs.add(new JSONObject().put("type", "Feature").put("id", id).put("properties", p).put("geometry", g).toString());
                s.usgsTimes.add(time);
            }
        }
        s.server.setDispatcher(s);
        s.server.start();
        System.setProperty("emsc.ws", s.server.url("/ws").toString());
        System.setProperty("usgs.feed", s.server.url("/feed").toString());
        return s;
    }

    public void close() throws IOException { push.shutdownNow(); server.shutdown(); }

    @Override public MockResponse dispatch(RecordedRequest r) {
        if (r.getPath().startsWith("/ws")) return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response resp) {
                for (int i = 0; i < emsc.size(); i++) {
                    String msg = emsc.get(i);
                    push.schedule(() -> ws.send(msg), Math.max(0, emscTimes.get(i) - t0), TimeUnit.MILLISECONDS);
                }
            }
        });
        List<String> due = new ArrayList<>();
        for (int i = 0; i < usgs.size(); i++) if (usgsTimes.get(i) <= System.currentTimeMillis()) due.add(usgs.get(i));
        return new MockResponse().setBody("{\"type\":\"FeatureCollection\",\"features\":[" + String.join(",", due) + "]}");
    }
}
