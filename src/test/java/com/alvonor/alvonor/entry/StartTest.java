/*
 * Launches the app as the launcher would and checks where SplashActivity leads: to login without a
 * stored user, and to the main screen once an API login has stored one.
 */
package com.alvonor.alvonor.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.activities.LoginActivity;
import com.alvonor.alvonor.activities.MainActivity;
import com.alvonor.alvonor.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher screen leads to Login without a stored user, to Main with one. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Gets the launch intent from the package manager and checks that it names SplashActivity. It
     * then runs that screen, waits for the next activity and checks that the splash screen
     * finishes.
     */
    private Intent launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = Screens.started(splash);
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void noStoredUserGoesToLogin() {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedUserGoesToMain() throws Exception {
        // Storing the user through Screens.logIn before launch turns the route to main.
        Screens.logIn(app, "free.reader@example.com");
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
