/*
 * Drives LoginActivity under Robolectric against the server started before each test, through both
 * login paths. The email path fills the two text inputs and taps the submit card. The Google path
 * taps the second card and answers the sign-in screen it starts with an OK result. Screens.snack
 * and Screens.started poll until the asynchronous reply shows, and AccountPrefs.getUser tells
 * whether a login was stored.
 */
package com.alvonor.alvonor.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.activities.LoginActivity;
import com.alvonor.alvonor.activities.MainActivity;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Email login and Google login on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Application app;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a fresh screen for each attempt, so no text or snack from an earlier attempt is read;
     * it returns right after the tap and leaves the waiting to the caller.
     */
    private LoginActivity submit(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.activity_login_email)).getEditText().setText(email);
        ((TextInputLayout) login.findViewById(R.id.activity_login_password)).getEditText().setText(password);
        login.findViewById(R.id.materialCardView).performClick();
        return login;
    }

    @Test
    public void emailLogin() {
        // A field that fails its check shows its message and sends nothing (no progress dialog).
        assertEquals(app.getString(R.string.email_error), Screens.snack(submit("", "secret123")));
        // The email is well formed here, so only the three-character password fails its check.
        assertEquals(app.getString(R.string.password_error), Screens.snack(submit("free.reader@example.com", "123")));
        // An address that is present but malformed gets its own message, apart from the one for an
        // empty field above.
        assertEquals(app.getString(R.string.email_valid_error), Screens.snack(submit("free.reader@example", "secret123")));
        // No dialog was ever shown, so none of the three rejected attempts got as far as a
        // request.
        assertNull(ShadowDialog.getLatestDialog());

        // A rejection from the server shows the server's message as is and stores no user.
        assertEquals("Invalid email or password", Screens.snack(submit("free.reader@example.com", "wrong-pass")));
        assertNull(AccountPrefs.getUser(app));

        LoginActivity login = submit("free.reader@example.com", "secret123");
        assertEquals(MainActivity.class.getName(), Screens.started(login).getComponent().getClassName());
        assertEquals("free.reader@example.com", AccountPrefs.getUser(app).getEmail());
        // The progress dialog shown during the request is dismissed once the request succeeds.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The second card starts the sign-in screen; feeding back RESULT_OK with an empty intent lets
     * the account set by setAccountForTest decide the outcome.
     */
    private LoginActivity googleSignIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.materialCardView2).performClick();
        Intent signIn = Shadows.shadowOf(login).getNextStartedActivity();
        Shadows.shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        return login;
    }

    @Test
    public void googleLogin() {
        // With no account set, the OK result still ends in the failure message.
        assertEquals("Unable to Login Using Google.", Screens.snack(googleSignIn()));
        assertNull(AccountPrefs.getUser(app));

        GoogleSignIn.setAccountForTest("g-4711", "new.reader@example.com", "New Reader");
        LoginActivity login = googleSignIn();
        assertEquals(MainActivity.class.getName(), Screens.started(login).getComponent().getClassName());
        // The stored user's name comes from the account's display name.
        assertEquals("New Reader", AccountPrefs.getUser(app).getUserName());
    }
}
