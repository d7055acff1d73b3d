/*
 * Checks three ways a logged-in user is sent back to LoginActivity: a 401 on MainActivity's first
 * call, a 401 result code from the search screen, and the logout row in settings. Each test ends
 * by checking the intent MainActivity started, and the first and last also check that the stored
 * user was cleared.
 */
package com.alvonor.alvonor.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.activities.LoginActivity;
import com.alvonor.alvonor.activities.MainActivity;
import com.alvonor.alvonor.utils.AccountPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Session out (a 401 from the server) and logout from Settings. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private Application app;

    @Before
    public void setUp() {
        // Each test sends requests through the app's client, so the server starts first.
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void staleSessionEndsAtLoginWithMessage() throws Exception {
        Screens.logIn(app, "free.reader@example.com");
        // A login elsewhere makes the stored session stale: the home call gets a 401.
        com.alvonor.alvonor.images.RetrofitClient.getInstance().api.login("free.reader@example.com",
                com.alvonor.alvonor.utils.AppUtils.md5("secret123"), "t2", "android").execute();

        // With the stale session, MainActivity starts LoginActivity itself once the 401 arrives;
        // Screens.started waits for that intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Screens.started(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(AccountPrefs.getUser(app));

        // Opening LoginActivity with that same intent, as the system would, lets it see how it was
        // started.
        LoginActivity login = Screens.open(next);
        assertEquals(app.getString(R.string.session_error_msg), Screens.snack(login));
        assertEquals(app.getString(R.string.session_error),
                ((android.widget.TextView) login.findViewById(R.id.snack_bar_title)).getText().toString());
    }

    @Test
    public void searchEndingWith401EndsAtLogin() throws Exception {
        Screens.logIn(app, "free.reader@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.activity_main_search_btn).performClick();
        // the search screen's session out: AppUtils.finishWithUnauthorized
        Shadows.shadowOf(main).receiveResult(Screens.started(main), 401, new Intent());
        // MainActivity answers the 401 result code by starting login with is_session_expire set;
        // the false default makes a missing extra fail the check.
        Intent next = Screens.started(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_session_expire", false));
    }

    @Test
    public void logoutFromSettings() throws Exception {
        Screens.logIn(app, "free.reader@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.activity_main_profile).performClick();
        // The logout row exists only once the settings page is built.
        Screens.waitFor(() -> main.findViewById(R.id.fragment_setting_logout) != null);
        main.findViewById(R.id.fragment_setting_logout).performClick();

        assertEquals(LoginActivity.class.getName(), Screens.started(main).getComponent().getClassName());
        // MainActivity finishes itself as well as starting login, and the stored user is cleared.
        assertTrue(main.isFinishing());
        assertNull(AccountPrefs.getUser(app));
    }
}
