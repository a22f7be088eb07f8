package com.dalbetra.seismicwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dalbetra.seismicwatch.stubs.Device;
import com.dalbetra.seismicwatch.stubs.QuakeStub;

@RunWith(RobolectricTestRunner.class)
public class SeismicWatchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    private final List<QuakeStub> stubs = new ArrayList<>();
    private ActivityController<MainActivity> ui;

    @After public void tearDown() throws Exception {
        if (ui != null) { Device.tap(root(), "Stop watching"); device.run(); }
        for (QuakeStub s : stubs) s.close();
    }

    private View root() { return ui.get().getWindow().getDecorView(); }

    private void open() {
        ui = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** Types into the field under the label. */
    private void type(String label, String text) {
        ViewGroup col = (ViewGroup) ((ViewGroup) ui.get().findViewById(android.R.id.content)).getChildAt(0);
        col = (ViewGroup) col.getChildAt(0);
        for (int i = 0; i < col.getChildCount(); i++) {
            View v = col.getChildAt(i);
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) ((EditText) col.getChildAt(i + 1)).setText(text);
        }
    }

    private QuakeStub stub(String input) throws Exception {
        QuakeStub s = QuakeStub.start(input);
        stubs.add(s);
        return s;
    }

    /** Opens the app, saves the settings shown, starts watching and leaves the screen. */
    private void watch() throws Exception {
        Device.tap(root(), "Save");
        Device.tap(root(), "Start watching");
        ui.pause();
        assertTrue(device.runUntil(() -> String.valueOf(device.status()).matches("(Live|Last alert).*"), 10));
    }

    private static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }
    private static String body(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)); }

    private String saved() { return MainActivity.prefs(app).getString("settings", null); }

    @Test public void settingsAreSavedAndBadFieldsRefused() throws Exception {
        open();
        type("Radius (km)", "");
        Device.tap(root(), "Save");
        assertTrue(Device.screen(root()).contains("Not a number: Radius (km)"));
        type("Radius (km)", "250");
        type("Home latitude", "abc");
        Device.tap(root(), "Save");
        assertTrue(Device.screen(root()).contains("Not a number: Home latitude"));
        assertNull(saved());
        assertNull(shadowOf(app).getNextStartedService());

        type("Home latitude", "");
        type("Home longitude", "");
        Device.tap(root(), "km");
        Device.tap(root(), "Confirm with USGS");
        Device.tap(root(), "Save");
        JSONObject o = new JSONObject(saved());
        assertEquals(250, o.getDouble("rad"), 0);
        assertEquals(4.5, o.getDouble("glob"), 0);
        assertEquals(1, o.getInt("confirm"));
        assertEquals(0, o.getInt("muted"));
        assertEquals("km", o.getString("units"));
        assertFalse(o.getBoolean("homeSet"));
        assertEquals("reload", shadowOf(app).getNextStartedService().getAction());

        type("Home latitude", "35");
        type("Home longitude", "-118");
        Device.tap(root(), "Save");
        o = new JSONObject(saved());
        assertTrue(o.getBoolean("homeSet"));
        assertEquals(-118, o.getDouble("hlon"), 0);
        ui = null;
    }

    @Test public void startAndStopWatching() throws Exception {
        stub("emsc 3 6.3 38.30 142.40 30 NEAR EAST COAST OF HONSHU, JAPAN");
        open();
        watch();
        Notification w = device.watch();
        assertEquals("Watching for earthquakes", w.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((w.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Device.tap(root(), "Stop watching");
        device.runUntil(() -> false, 4);
        assertEquals(0, device.alerts().size());
    }

    @Test public void testAlertOpensTheAppOnThatQuake() throws Exception {
        stub("");
        open();
        watch();
        Device.tap(root(), "Test alert");
        assertTrue(device.runUntil(() -> device.alerts().size() == 1, 5));
        Notification n = device.alerts().get(0);
        assertEquals("TEST · M4.8 earthquake", title(n));
        assertTrue(body(n), body(n).contains(" 44 mi from home"));

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        ui.resume().newIntent(tap);
        assertTrue(Device.screen(root()).contains("M4.8 earthquake at 36.540, -114.482"));
        View fresh = Robolectric.buildActivity(MainActivity.class, tap).setup().get().getWindow().getDecorView();
        assertTrue(Device.screen(fresh).contains("M4.8 earthquake at 36.540, -114.482"));

        Notification w = device.watch();
        ui.newIntent(shadowOf(w.contentIntent).getSavedIntent());
        assertFalse(Device.screen(root()).contains("earthquake at"));
        ui.pause();
    }

    @Test public void emscReportsAlertByTheRule() throws Exception {
        stub("emsc 0.5 6.3 38.30 142.40 30 NEAR EAST COAST OF HONSHU, JAPAN\n"
                + "emsc 0.5 2.6 36.20 -115.10 4 SOUTHERN NEVADA\n"
                + "emsc 0.5 1.5 36.10 -115.00 2 SOUTHERN NEVADA\n"
                + "emsc 0.5 3.0 40.80 -111.90 5 UTAH\n"
                + "emsc -2400 6.0 -20.0 -70.0 40 NORTHERN CHILE\n"
                + "emsc 0.5 5.2 -20.1 -70.1 40 NORTHERN CHILE");
        open();
        watch();
        assertTrue(device.runUntil(() -> device.alerts().size() == 3, 10));
        device.runUntil(() -> false, 1.5);
        List<String> titles = new ArrayList<>();
        for (Notification n : device.alerts()) titles.add(title(n));
        titles.sort(null);
        assertEquals(List.of("M2.6 earthquake", "MAJOR · M6.3 earthquake", "STRONG · M5.2 earthquake"), titles);
        for (Notification n : device.alerts()) {
            assertEquals("alerts_v1", n.getChannelId());
            assertTrue(body(n), body(n).contains(" mi from home · EMSC first report"));
        }
    }

    @Test public void settingsChangeTheAlerts() throws Exception {
        stub("emsc 1 6.3 38.30 142.40 30 NEAR EAST COAST OF HONSHU, JAPAN\n"
                + "emsc 1 2.6 36.20 -115.10 4 SOUTHERN NEVADA\n"
                + "emsc 4 5.2 -20.1 -70.1 40 NORTHERN CHILE");
        open();
        type("Home latitude", "");
        type("Home longitude", "");
        Device.tap(root(), "Muted");
        Device.tap(root(), "km");
        watch();
        assertTrue(device.runUntil(() -> device.alerts().size() == 1, 10));
        Notification n = device.alerts().get(0);
        assertEquals("alerts_quiet", n.getChannelId());
        assertTrue(body(n), body(n).contains(" 30 km deep · ") && body(n).contains(" km from home"));
        ui.resume();
        assertTrue(device.runUntil(() -> "Last alert: M5.2 Northern Chile".equals(device.status()), 10));
        assertEquals(1, device.alerts().size());
        ui.pause();
    }

    /** The first poll primes; later reports alert, and with confirm only once USGS has one. */
    @Test public void usgsPollAlertsAfterPriming() throws Exception {
        stub("usgs -120 5.9 -6.20 130.10 120 Banda Sea\n"
                + "emsc 1 5.5 36.50 -115.40 10 SOUTHERN NEVADA");
        open();
        Device.tap(root(), "Confirm with USGS");
        watch();
        device.runUntil(() -> false, 3);
        assertEquals(0, device.alerts().size());
        stub("usgs -120 5.9 -6.20 130.10 120 Banda Sea\n"
                + "usgs 0 5.4 36.52 -115.38 9 20 km NW of Las Vegas, NV\n"
                + "usgs -2700 6.1 -20.0 -70.0 40 45 km W of Iquique, Chile\n"
                + "usgs -4000 6.4 -21.0 -71.0 40 offshore Tarapaca, Chile");
        assertTrue(device.runUntil(() -> device.alerts().size() == 2, 70));
        device.runUntil(() -> false, 1);
        List<String> texts = new ArrayList<>();
        for (Notification n : device.alerts()) texts.add(title(n) + "\n" + body(n));
        texts.sort(null);
        assertEquals(2, texts.size());
        assertTrue(texts.get(0), texts.get(0).startsWith("MAJOR · M6.1 earthquake\n28 mi W of Iquique, Chile\n"));
        assertTrue(texts.get(1), texts.get(1).startsWith("STRONG · M5.4 earthquake\n12 mi NW of Las Vegas, NV\n")
                && texts.get(1).endsWith("USGS confirmed"));
    }

    @Test public void socketReconnectsWithBackoff() throws Exception {
        QuakeStub first = stub("");
        open();
        watch();
        first.close();
        assertTrue(device.runUntil(() -> String.valueOf(device.status()).startsWith("Reconnecting"), 10));
        assertEquals(2000, nextReconnect());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(device.runUntil(() -> nextReconnect() == 4000, 10));
        stub("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertTrue(device.runUntil(() -> String.valueOf(device.status()).startsWith("Live"), 10));
    }

    private long nextReconnect() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }
}
