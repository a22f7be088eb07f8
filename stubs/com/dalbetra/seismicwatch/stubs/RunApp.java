/*
 * Runs the app under Robolectric, the Android host here, against QuakeStub: it opens MainActivity
 * from the launcher intent, saves the settings shown, starts watching, leaves the screen, feeds
 * the quakes of the file named by -Dquakes for -Dseconds (default 70, past the second USGS poll),
 * then prints the screen, the watch status line and every posted notification.
 */
package com.dalbetra.seismicwatch.stubs;

import android.app.Application;
import android.app.Notification;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dalbetra.seismicwatch.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test public void run() throws Exception {
        QuakeStub stub = QuakeStub.start(Files.readString(Path.of(System.getProperty("quakes", "stubs/quakes.txt"))));
        Application app = RuntimeEnvironment.getApplication();
        Device device = new Device();
        ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        View root = ui.get().getWindow().getDecorView();
        Device.tap(root, "Save");
        Device.tap(root, "Start watching");
        ui.pause().stop();
        device.runUntil(() -> false, Double.parseDouble(System.getProperty("seconds", "70")));
        System.out.println("== Screen");
        System.out.print(Device.screen(root));
        System.out.println("== Watching: " + device.status());
        for (Notification n : device.alerts()) {
            System.out.println("== Alert [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\n" + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        }
        stub.close();
    }
}
