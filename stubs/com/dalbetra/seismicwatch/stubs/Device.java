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

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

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

    public List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The watch notification's status line, or null while none is posted. */
    public String status() {
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }
}
