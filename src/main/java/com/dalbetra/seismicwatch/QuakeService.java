/*
 * Runs a foreground service that collects earthquake reports from two sources: an EMSC WebSocket
 * that pushes events, and a USGS GeoJSON feed polled on a single-thread scheduler. Both paths
 * build Ev records and pass them to handle, which merges reports of the same quake in the shared
 * seen list under its lock. handle then applies the alarm rule in worthy and raises alerts through
 * notifyQuake. Settings come from the "settings" JSON preference on create and on each "reload"
 * action. An ongoing watch notification shows a status line; the socket reconnects with doubling
 * backoff, and a watchdog reconnects a silent socket and prunes old events.
 */
package com.dalbetra.seismicwatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service: keeps one EMSC WebSocket open (push), polls the USGS 1-hour feed
 * once a minute, deduplicates the two sources, and posts alarm notifications.
 * Reconnects automatically.
 */
public class QuakeService extends Service {
    private static final String EMSC_WS = "wss://www.seismicportal.eu/standing_order/websocket";
    private static final String USGS_FEED = "https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/all_hour.geojson";
    private static final String CH_WATCH = "watch";
    /**
     * Once a channel exists, the system keeps its sound and importance, so changing those settings
     * here only takes effect under a new channel ID.
     */
    private static final String CH_ALERT = "alerts_v1";   // sound+vibration
    private static final String CH_QUIET = "alerts_quiet"; // no sound
    /**
     * Alert IDs come from alertSeq, which is pre-incremented from 100, so the first alert is 101
     * and never replaces this watch notification.
     */
    private static final int ID_WATCH = 1;

    private ScheduledExecutorService exec;
    private OkHttpClient http;
    private WebSocket ws;
    /**
     * The scheduler thread (pollUsgs, watchdog) and the OkHttp socket thread (onMessage) both
     * reach this list, and every access to it is inside synchronized(seen).
     */
    private final List<Ev> seen = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Backoff runs 2, 4, 8, 16, 32, then 60 seconds; wsLastMsg of 0 means nothing has been
     * received since the last connect or watchdog reset, and the watchdog skips its check.
     */
    private long wsBackoff = 2000, wsLastMsg = 0;
    /**
     * Stays false until a poll finishes, so the first feed's events are stored as already alerted
     * instead of raising alarms.
     */
    private boolean usgsPrimed = false;
    private int alertSeq = 100;
    /**
     * Kept so goForeground can rebuild the watch notification with the current status.
     */
    private String lastLine = "Connecting to seismic networks…";
    /**
     * Written by onDestroy and read from socket callbacks through retryWs, so volatile makes the
     * change visible across threads.
     */
    private volatile boolean stopped = false;

    // Settings mirror (loaded from prefs; reloaded on "reload" intent).
    private double glob = 4.5, loc = 2.0, radKm = 400, hlat = 36.0397, hlon = -114.9819;
    /**
     * confirm requires USGS confirmation and widens the age window to 60 minutes; muted routes
     * alerts to the quiet channel; miles switches every displayed distance.
     */
    private boolean confirm = false, muted = false, miles = true, homeSet = false;

    /**
     * Starting through startForegroundService obliges the service to call startForeground soon,
     * which onCreate and onStartCommand both do through goForeground.
     */
    static void start(Context c) { c.startForegroundService(new Intent(c, QuakeService.class)); }
    static void stop(Context c)  { c.stopService(new Intent(c, QuakeService.class)); }
    static void reload(Context c){ send(c, "reload"); }
    static void test(Context c)  { send(c, "test"); }
    /**
     * Action intents also go through startForegroundService and start the service if it is not
     * running; any exception is swallowed, so a failed reload or test fails silently.
     */
    private static void send(Context c, String what) {
        try { c.startForegroundService(new Intent(c, QuakeService.class).setAction(what)); }
        catch (Exception ignored) {}
    }

    @Override public void onCreate() {
        // Channels are created before goForeground because the watch notification posts to
        // CH_WATCH.
        super.onCreate();
        makeChannels();
        loadSettings();
        goForeground();
        http = new OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS).build();
        // A single thread means pollUsgs and watchdog never overlap, so usgsPrimed needs no lock.
        exec = Executors.newSingleThreadScheduledExecutor();
        // USGS: immediately + every 60 s.
        exec.scheduleWithFixedDelay(this::pollUsgs, 0, 60, TimeUnit.SECONDS);
        // Watchdog: no EMSC message for 12 min => reconnect.
        exec.scheduleWithFixedDelay(this::watchdog, 60, 60, TimeUnit.SECONDS);
        connectWs();
    }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        // Every start command, including reload and test, calls startForeground again.
        goForeground(); // re-assert foreground
        // The intent is null when the system restarts this sticky service, and that case does
        // nothing beyond going foreground.
        String act = i == null ? null : i.getAction();
        if ("reload".equals(act)) loadSettings();
        else if ("test".equals(act)) {
            // The test event sits 0.5 degrees north and east of home and goes straight to
            // notifyQuake, so it is never stored, deduplicated or suppressed while the app is
            // visible.
            Ev t = new Ev();
            t.src = "TEST"; t.id = "test"; t.place = "TEST ALERT · this is what a real alert looks like";
            t.mag = 4.8; t.depth = 8.4; t.lat = hlat + 0.5; t.lon = hlon + 0.5; t.time = System.currentTimeMillis();
            notifyQuake(t, true);
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Set before cancel so the socket callbacks that cancel triggers do not schedule a
        // reconnect; removing handler callbacks drops any reconnect already pending.
        stopped = true;
        if (ws != null) ws.cancel();
        if (exec != null) exec.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent i) { return null; }

    private void loadSettings() {
        try {
            String s = MainActivity.prefs(this).getString("settings", null);
            // With no saved settings, the current field values are kept.
            if (s == null) return;
            // Malformed JSON throws here, before any field changes, so a bad string leaves every
            // setting as it was.
            JSONObject o = new JSONObject(s);
            glob = o.optDouble("glob", glob);
            loc = o.optDouble("loc", loc);
            radKm = o.optDouble("rad", radKm);
            hlat = o.optDouble("hlat", hlat);
            hlon = o.optDouble("hlon", hlon);
            // confirm and muted are stored as 1 or 0; any units value other than "km" means miles.
            confirm = o.optInt("confirm", 0) == 1;
            muted = o.optInt("muted", 0) == 1;
            miles = !"km".equals(o.optString("units", "mi"));
            homeSet = o.optBoolean("homeSet", false);
        } catch (Exception ignored) {}
    }

    private void makeChannels() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Quiet ongoing channel.
        NotificationChannel watch = new NotificationChannel(CH_WATCH, "Watching for earthquakes",
                NotificationManager.IMPORTANCE_MIN);
        watch.setDescription("Shown while background alerts are on");
        watch.setShowBadge(false);
        // Loud alarm channel — importance HIGH with alarm sound and vibration.
        NotificationChannel alert = new NotificationChannel(CH_ALERT, "Earthquake alarms",
                NotificationManager.IMPORTANCE_HIGH);
        alert.setDescription("Alarm sound and vibration when a quake matches your alarm settings");
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // The alarm sound is a raw resource addressed through an android.resource URI and played
        // with alarm usage.
        alert.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm), attrs);
        alert.enableVibration(true);
        // Delays alternate off and on in milliseconds: start at once, 700 on, 250 off, 700 on, 250
        // off, 1200 on.
        alert.setVibrationPattern(new long[]{0, 700, 250, 700, 250, 1200});
        alert.setBypassDnd(true);
        alert.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Quiet channel for the "sound muted" case.
        NotificationChannel quiet = new NotificationChannel(CH_QUIET, "Earthquake alerts (muted)",
                NotificationManager.IMPORTANCE_DEFAULT);
        quiet.setDescription("Used when the app's sound is muted");
        // A null sound makes this channel silent, so muting depends on channel choice rather than
        // on the notification builder.
        quiet.setSound(null, null);
        nm.createNotificationChannel(watch);
        nm.createNotificationChannel(alert);
        nm.createNotificationChannel(quiet);
    }

    /**
     * Each alert passes its own request code, so its PendingIntent keeps its own extras; a shared
     * code with FLAG_UPDATE_CURRENT would overwrite the extras of earlier alerts.
     */
    private PendingIntent contentIntent(Ev ev, int reqCode) {
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (ev != null) open.putExtra("lat", ev.lat).putExtra("lon", ev.lon).putExtra("mag", ev.mag);
        return PendingIntent.getActivity(this, reqCode, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification watchNotification() {
        return new NotificationCompat.Builder(this, CH_WATCH)
                .setSmallIcon(R.drawable.ic_stat_quake)
                .setContentTitle("Watching for earthquakes")
                .setContentText(lastLine)
                .setOngoing(true).setSilent(true).setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(contentIntent(null, 0)).build();
    }

    private void goForeground() {
        Notification n = watchNotification();
        // From API 34, startForeground needs a foreground service type.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(ID_WATCH, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(ID_WATCH, n);
        }
    }

    private void updateWatch(String line) {
        // lastLine is updated at once on the calling thread, and the repost happens on the main
        // thread under ID_WATCH, replacing the foreground notification.
        lastLine = line;
        main.post(() -> getSystemService(NotificationManager.class).notify(ID_WATCH, watchNotification()));
    }

    // --- Event store -----------------------------------------------------
    private static class Ev {
        /**
         * usgs marks an entry that has taken a USGS report; alerted stops a second alarm for the
         * same entry.
         */
        String src, id, place; double lat, lon, depth, mag; long time; boolean usgs, alerted;
    }

    /**
     * Returns the great-circle distance in km; for example, points one degree of latitude apart on
     * the same meridian give about 111.2 km.
     */
    static double distKm(double la1, double lo1, double la2, double lo2) {
        double dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
        double s = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        // Haversine; 12742 km is the Earth's diameter
        return Math.asin(Math.sqrt(s)) * 12742.0;
    }

    // --- Display units (USGS gives km; convert client-side) ---------------
    private String dist(double km) { return miles ? Math.round(km * 0.621371) + " mi" : Math.round(km) + " km"; }
    /** "157 km SSW of Goldfield" -> same in mi, so the place line matches the units too. */
    private String placeText(String place) {
        if (place == null || !miles) return place;
        // Matches a number that is at the start or after whitespace, with an optional space before
        // "km" and a word boundary after it; group 1 keeps the leading whitespace.
        Matcher m = Pattern.compile("(^|\\s)(\\d+(?:\\.\\d+)?)\\s?km\\b").matcher(place);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Example: "157 km SSW of Goldfield" gives 157 × 0.621371 = 97.55, rounded to 98, so
            // the text becomes "98 mi SSW of Goldfield".
            long mi = Math.round(Double.parseDouble(m.group(2)) * 0.621371);
            m.appendReplacement(sb, m.group(1) + mi + " mi");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // --- Alerting --------------------------------------------------------
    private void notifyQuake(Ev ev, boolean test) {
        // A new ID for each alert makes alerts stack instead of replacing each other, and the same
        // ID serves as the PendingIntent request code.
        // Taken under a lock, since alerts come from the socket, scheduler and main threads.
        int id; synchronized (this) { id = ++alertSeq; }
        // The distance is measured from the current home coordinates whether or not homeSet is
        // true.
        double dist = distKm(hlat, hlon, ev.lat, ev.lon);
        // Test takes priority, then M6 or more gives MAJOR and M5 or more gives STRONG; for
        // example, M5.3 becomes "STRONG · M5.3 earthquake".
        String title = String.format(Locale.US, "%sM%.1f earthquake",
                test ? "TEST · " : ev.mag >= 6 ? "MAJOR · " : ev.mag >= 5 ? "STRONG · " : "", ev.mag);
        String when = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(ev.time));
        String place = placeText(ev.place);
        // Depth also goes through dist, so it follows the chosen units.
        String body = place + "\n" + when + " · " + dist(ev.depth) + " deep · " + dist(dist) + " from home"
                + (ev.usgs ? " · USGS confirmed" : " · EMSC first report");
        // The sound and vibration come from the channel chosen here, not from this builder.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this,
                muted ? CH_QUIET : CH_ALERT)
                .setSmallIcon(R.drawable.ic_stat_quake)
                .setColor(ev.mag >= 6 ? 0xFFFF3BD4 : ev.mag >= 5 ? 0xFFFF3B47 : 0xFFFF9A1F)
                .setContentTitle(title).setContentText(place)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true).setWhen(ev.time).setShowWhen(true)
                .setContentIntent(contentIntent(ev, id));
        // Posting on the main thread with SecurityException caught means an alert without
        // notification permission is dropped without error.
        main.post(() -> {
            try { getSystemService(NotificationManager.class).notify(id, b.build()); }
            catch (SecurityException ignored) {} // POST_NOTIFICATIONS denied
        });
    }

    // --- EMSC WebSocket --------------------------------------------------
    private void connectWs() {
        // The emsc.ws system property points the socket elsewhere, such as the local server in stubs/.
        Request req = new Request.Builder().url(System.getProperty("emsc.ws", EMSC_WS)).build();
        // Each call opens a new socket and replaces ws, and the listener callbacks run on OkHttp's
        // threads.
        ws = http.newWebSocket(req, new WebSocketListener() {
            @Override public void onOpen(WebSocket w, Response r) {
                // A successful open resets the backoff and starts the watchdog timer.
                wsBackoff = 2000; wsLastMsg = System.currentTimeMillis();
                updateWatch("Live: EMSC push connected · USGS checked every minute");
            }
            @Override public void onMessage(WebSocket w, String text) {
                // Any message, even one filtered out below, counts as activity for the watchdog.
                wsLastMsg = System.currentTimeMillis();
                try {
                    // Expects the shape {"data": {"properties": {...}}}; anything else is ignored.
                    JSONObject d = new JSONObject(text).optJSONObject("data");
                    JSONObject p = d == null ? null : d.optJSONObject("properties");
                    if (p == null) return;
                    // A missing evtype defaults to "ke", which passes the filter.
                    String evt = p.optString("evtype", "ke");
                    // Only event types starting with "k" or "f" are kept.
                    if (!(evt.startsWith("k") || evt.startsWith("f"))) return;
                    String time = p.optString("time", "");
                    if (time.isEmpty() || !p.has("lat") || !p.has("lon") || !p.has("mag")) return;
                    Ev ev = new Ev();
                    // unid is preferred, with data.id used when unid is absent.
                    ev.src = "EMSC"; ev.id = p.optString("unid", d.optString("id"));
                    ev.lat = p.getDouble("lat"); ev.lon = p.getDouble("lon");
                    ev.depth = p.optDouble("depth", 0); ev.mag = p.getDouble("mag");
                    ev.place = titleCase(p.optString("flynn_region", "Unknown region"));
                    ev.time = parseIso(time);
                    // parseIso returns -1 on failure, so events with unreadable times are dropped;
                    // socket events are never treated as backlog.
                    if (ev.time > 0) handle(ev, false);
                } catch (Exception ignored) {}
            }
            @Override public void onClosed(WebSocket w, int code, String reason) { retryWs(); }
            @Override public void onFailure(WebSocket w, Throwable t, Response r) { retryWs(); }
        });
    }
    private void retryWs() {
        if (stopped) return; // service destroyed: don't reconnect
        updateWatch("Reconnecting to EMSC… (USGS still checked every minute)");
        // Example: waits 2000 ms now and stores 4000; after 32000 the next value is min(64000,
        // 60000) = 60000.
        long b = wsBackoff; wsBackoff = Math.min(b * 2, 60_000);
        // The reconnect runs on the main handler, which onDestroy clears.
        main.postDelayed(this::connectWs, b);
    }
    private void watchdog() {
        if (ws != null && wsLastMsg > 0 && System.currentTimeMillis() - wsLastMsg > 12 * 60_000) {
            wsLastMsg = 0; ws.cancel(); // onFailure -> retryWs (USGS polling covers the gap)
        }
        synchronized (seen) { // prune >3 h
            // A pruned quake reported again would look new, but handle's 30 or 60 minute age limit
            // keeps it from alarming.
            long c = System.currentTimeMillis() - 3 * 3600_000L;
            seen.removeIf(e -> e.time < c);
        }
    }

    // --- USGS polling ----------------------------------------------------
    private void pollUsgs() {
        // A timestamp query makes each request URL unique, so a cached copy of the feed is not
        // reused; the usgs.feed system property points the poll elsewhere, as emsc.ws does the socket.
        try (Response r = http.newCall(new Request.Builder()
                .url(System.getProperty("usgs.feed", USGS_FEED) + "?_=" + System.currentTimeMillis()).build()).execute()) {
            // Returning early leaves usgsPrimed false, so the next successful poll is still
            // treated as the silent first one.
            if (!r.isSuccessful() || r.body() == null) return;
            JSONArray f = new JSONObject(r.body().string()).getJSONArray("features");
            // Captured before the loop so that every event in the first feed is silent.
            boolean prime = !usgsPrimed;
            for (int i = 0; i < f.length(); i++) {
                JSONObject feat = f.getJSONObject(i);
                JSONObject p = feat.getJSONObject("properties");
                // A missing type is treated as an earthquake; entries with a null magnitude are
                // skipped.
                if (!"earthquake".equals(p.optString("type", "earthquake"))) continue;
                if (p.isNull("mag")) continue;
                JSONArray c = feat.getJSONObject("geometry").getJSONArray("coordinates");
                Ev ev = new Ev();
                ev.src = "USGS"; ev.id = feat.getString("id"); ev.usgs = true;
                // GeoJSON coordinates are ordered longitude, latitude, depth.
                ev.lon = c.getDouble(0); ev.lat = c.getDouble(1);
                ev.depth = c.optDouble(2, 0); ev.mag = p.getDouble("mag");
                ev.place = p.optString("place", "Unknown");
                ev.time = p.getLong("time");
                handle(ev, prime); // backlog on first prime stays silent
            }
            // If a parse error stops the loop partway, priming repeats on the next poll, and
            // events already stored then match by id.
            usgsPrimed = true;
        } catch (Exception ignored) {}
    }

    // --- Dedup + alarm rule ----------------------------------------------
    private void handle(Ev ev, boolean silentBacklog) {
        // Called from the scheduler thread and the socket thread, so lookup and merge happen under
        // the seen lock and alerting after it.
        Ev merged;
        synchronized (seen) {
            Ev dup = null;
            for (Ev e : seen) {
                // An exact match is the same source and id, for example a later USGS poll listing
                // the same event again.
                if (e.src.equals(ev.src) && e.id.equals(ev.id)) { dup = e; break; }
            }
            if (dup == null) { // closest event from the other source (time, distance, magnitude)
                double best = Double.MAX_VALUE;
                for (Ev e : seen) {
                    if (e.src.equals(ev.src)) continue;
                    // A USGS report is never matched fuzzily to an entry that is already
                    // USGS-confirmed.
                    if (ev.usgs && e.usgs) continue;
                    double dt = Math.abs(e.time - ev.time) / 1000.0;
                    double dd = distKm(e.lat, e.lon, ev.lat, ev.lon);
                    double dm = Math.abs(e.mag - ev.mag);
                    if (!(dt > 30) && !(dd > 100) && !(dm > 1.0)) {
                        // A candidate must be within 30 s, 100 km and 1.0 magnitude; for example,
                        // 15 s, 40 km and 0.2 give 0.5 + 0.4 + 0.2 = 1.1, and the lowest rank
                        // wins.
                        double rank = dt / 30 + dd / 100 + dm;
                        if (rank < best) { best = rank; dup = e; }
                    }
                }
            }
            if (dup == null) {
                // A new entry from the silent backlog is marked alerted so later updates to it
                // never alarm.
                ev.alerted = silentBacklog;
                seen.add(ev);
                merged = ev;
            } else {
                // A non-USGS report never overwrites a USGS-confirmed event.
                if (ev.usgs || !dup.usgs) {
                    dup.lat = ev.lat; dup.lon = ev.lon; dup.depth = ev.depth; dup.mag = ev.mag;
                    dup.place = ev.place; dup.time = ev.time;
                    // The entry takes the USGS identity so later polls find it by exact id.
                    if (ev.usgs) { dup.usgs = true; dup.src = "USGS"; dup.id = ev.id; }
                }
                merged = dup;
            }
        }
        long ageMin = (System.currentTimeMillis() - merged.time) / 60000;
        // Alarms only for events under 30 minutes old, or under 60 with confirm; a 45-minute-old
        // quake alerts only when confirm is on, for example once USGS confirms an earlier EMSC
        // report.
        if (silentBacklog || merged.alerted || ageMin >= (confirm ? 60 : 30)) return;
        if (worthy(merged)) {
            // Checked and marked under the seen lock before notifying, so repeated reports of the
            // same quake on the socket and scheduler threads never alarm twice.
            synchronized (seen) { if (merged.alerted) return; merged.alerted = true; }
            // While the app is visible, no system alert is posted, but the event still counts as
            // alerted and the status line still updates.
            if (!MainActivity.visible) notifyQuake(merged, false);
            updateWatch(String.format(Locale.US, "Last alert: M%.1f %s", merged.mag, placeText(merged.place)));
        }
    }

    private boolean worthy(Ev e) {
        // With confirm on, only USGS-confirmed events qualify; otherwise any quake at or above
        // glob qualifies anywhere.
        if (confirm && !e.usgs) return false;
        if (e.mag >= glob) return true;
        // Local alerts need a home set; with loc 2.0 and radKm 400, an M3.0 quake 250 km away
        // qualifies, but one 500 km away does not.
        return homeSet && e.mag >= loc && distKm(hlat, hlon, e.lat, e.lon) <= radKm;
    }

    // --- helpers ---------------------------------------------------------
    private static long parseIso(String s) {
        try {
            // The trailing Z is removed and the time is parsed as UTC.
            if (s.endsWith("Z")) s = s.substring(0, s.length() - 1);
            int dot = s.indexOf('.'); String ms = "000";
            // Fractional seconds are padded or cut to three digits: ".5" gives 500 ms, and
            // ".123456" gives 123 ms.
            if (dot >= 0) { ms = (s.substring(dot + 1) + "000").substring(0, 3); s = s.substring(0, dot); }
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = f.parse(s);
            return d == null ? -1 : d.getTime() + Integer.parseInt(ms);
        } catch (Exception e) { return -1; }
    }
    private static String titleCase(String s) {
        StringBuilder b = new StringBuilder(); boolean cap = true;
        // Letters are capitalized after any non-letter, so "SOUTHERN NEVADA" becomes "Southern
        // Nevada".
        for (char c : s.toLowerCase(Locale.US).toCharArray()) {
            b.append(cap ? Character.toUpperCase(c) : c);
            cap = !Character.isLetter(c);
        }
        return b.toString();
    }
}
