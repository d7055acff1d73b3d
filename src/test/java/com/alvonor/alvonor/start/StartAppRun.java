/*
 * Boots the app as a device launch would: starts the test server, asks the package manager for the
 * launcher intent, then builds each activity that the current screen starts. After each screen it
 * advances the main looper in 100 ms steps, at most 30 times, waiting for another start; when none
 * comes the loop ends. The last screen's decor view is then drawn into a bitmap and written as a
 * PNG to the path in the startapp.out property, or target/start-screen.png by default.
 */
package com.alvonor.alvonor.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alvonor.alvonor.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way a phone does (README "Start"): the REST stand-in, then the launcher
 * activity named by the manifest, following each screen it opens. Prints the screens and saves a
 * picture of the last one under target/. Run: mvn -B test -Dtest=StartAppRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartAppRun {

    @Test
    public void start() throws Exception {
        System.out.println("REST stand-in: " + TestServer.start().baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null) {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Screen: " + type.getSimpleName());
            // Cleared so the loop ends unless the new screen starts another activity during the
            // wait below.
            intent = null;
            // 30 steps of 100 ms give each screen up to 3 seconds of looper time to start the next
            // one.
            for (int i = 0; i < 30 && intent == null; i++) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                intent = Shadows.shadowOf(screen).getNextStartedActivity();
            }
        }
        View root = screen.getWindow().getDecorView();
        // The size follows the configured qualifiers; at xxhdpi, 360dp is 360 × 3 = 1080 px wide.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File(System.getProperty("startapp.out", "target/start-screen.png"));
        // Creates the output folder when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Last screen " + screen.getClass().getSimpleName() + " saved to " + file.getAbsolutePath());
    }
}
