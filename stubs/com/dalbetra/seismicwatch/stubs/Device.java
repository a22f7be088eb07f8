/*
 * Stand-in for the Android device under Robolectric: it runs the service that the app starts and
 * stops, runs the main-thread work that other threads post, and reads the posted notifications.
 */
package com.dalbetra.seismicwatch.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import com.dalbetra.seismicwatch.QuakeService;

public final class Device {
    private ServiceController<QuakeService> service;
    private int startId;

    /** Delivers the starts and stops that the app asked for, then runs what is due on the main thread. */
    public void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(QuakeService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
        if (app.getNextStoppedService() != null && service != null) { service.destroy(); service = null; }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the device until done is true or seconds pass; returns done's last answer. */
    public boolean runUntil(BooleanSupplier done, double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        for (run(); !done.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(100);
        }
        return true;
    }

    /** Taps each view under v whose text is label. */
    public static void tap(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) v.performClick();
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tap(((ViewGroup) v).getChildAt(i), label);
    }

    /** The visible text under v, a line per view. */
    public static String screen(View v) {
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "\n" : "";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(screen(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private static ShadowNotificationManager notificationManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    /** The posted alerts: every notification with a big text, which the watch notification lacks. */
    public List<Notification> alerts() {
        List<Notification> out = new ArrayList<>();
        for (Notification n : notificationManager().getAllNotifications()) {
            if (n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) != null) out.add(n);
        }
        return out;
    }

    /** The watch notification (ID 1), or null while none is posted. */
    public Notification watch() { return notificationManager().getNotification(1); }

    /** The watch notification's status line, or null while none is posted. */
    public String status() {
        Notification n = watch();
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }
}
