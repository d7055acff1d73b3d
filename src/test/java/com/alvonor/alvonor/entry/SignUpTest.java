/*
 * Reaches SignUpActivity and ForgetPasswordActivity the way a user does: by tapping links on
 * LoginActivity and opening the intent that is started. Each test then checks the reply shown in a
 * snack. The server handle is kept so a test can stop it part way, showing that a request with no
 * reply reports a failure rather than success.
 */
package com.alvonor.alvonor.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.activities.ForgetPasswordActivity;
import com.alvonor.alvonor.activities.LoginActivity;
import com.alvonor.alvonor.activities.MainActivity;
import com.alvonor.alvonor.activities.SignUpActivity;
import com.alvonor.alvonor.server.RestServer;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Sign-up (reached from the login screen), Google sign-up and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * Kept from TestServer.start so tests can stop the server before their last request.
     */
    private RestServer server;

    @Before
    public void setUp() {
        server = TestServer.start();
    }

    /**
     * The target type comes from the assignment; if the link starts a different activity, the
     * unchecked cast fails with a ClassCastException at that assignment.
     */
    private <T extends android.app.Activity> T openFromLogin(int linkId) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(linkId).performClick();
        return Screens.open(Screens.started(login));
    }

    /**
     * Each call opens a new sign-up screen from login and types a fixed name, email and password;
     * only the retyped password varies.
     */
    private SignUpActivity fill(String retyped) throws Exception {
        SignUpActivity signUp = openFromLogin(R.id.activity_login_sign_up);
        Screens.type(signUp, R.id.activity_signup_username, "Asha");
        Screens.type(signUp, R.id.activity_signup_email, "asha@example.com");
        Screens.type(signUp, R.id.activity_signup_password, "secret123");
        Screens.type(signUp, R.id.activity_signup_retype_password, retyped);
        signUp.findViewById(R.id.activity_sign_up_submit).performClick();
        return signUp;
    }

    @Test
    public void signUp() throws Exception {
        // "secret124" differs from "secret123" only in its last character, and that is enough for
        // the mismatch message.
        SignUpActivity mismatch = fill("secret124");
        assertEquals(mismatch.getString(R.string.password_not_match), Screens.snack(mismatch));

        SignUpActivity signUp = fill("secret123");
        assertEquals("Please verify your email and then login.", Screens.snack(signUp));
        // The snack's button is what leads on to the login screen.
        signUp.findViewById(R.id.snack_bar_btn).performClick();
        Intent next = Screens.started(signUp);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // its own "sign in" link leads back too
        SignUpActivity again = openFromLogin(R.id.activity_login_sign_up);
        // The sign-in link on a fresh sign-up screen reaches login without any submit.
        again.findViewById(R.id.activity_signup_sign_in_btn).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.started(again).getComponent().getClassName());

        // a request that never reaches the server is no success
        server.stop();
        SignUpActivity failed = fill("secret123");
        assertEquals(failed.getString(R.string.something_went_wrong), Screens.snack(failed));
    }

    @Test
    public void googleSignUp() throws Exception {
        // Sets an account whose email the server already knows, before the sign-in result is fed
        // back.
        GoogleSignIn.setAccountForTest("g-815", "free.reader@example.com", "Free Reader");
        SignUpActivity signUp = openFromLogin(R.id.activity_login_sign_up);
        signUp.findViewById(R.id.sign_in_button).performClick();
        // Feeds RESULT_OK back for the sign-in screen the button started.
        Shadows.shadowOf(signUp).receiveResult(Shadows.shadowOf(signUp).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent());
        assertEquals(MainActivity.class.getName(), Screens.started(signUp).getComponent().getClassName());
        // the account found by its email is the one stored
        assertEquals(1, AccountPrefs.getUser(RuntimeEnvironment.getApplication()).getId());
    }

    @Test
    public void forgotPassword() throws Exception {
        ForgetPasswordActivity unknown = openFromLogin(R.id.activity_login_forget);
        Screens.type(unknown, R.id.activity_forget_email, "nobody@example.com");
        unknown.findViewById(R.id.activity_forget_submit).performClick();
        // An unknown email gets the server's message in the snack.
        assertEquals("No account found with this email", Screens.snack(unknown));

        ForgetPasswordActivity forget = openFromLogin(R.id.activity_login_forget);
        Screens.type(forget, R.id.activity_forget_email, "free.reader@example.com");
        forget.findViewById(R.id.activity_forget_submit).performClick();
        assertEquals("We have sent the password reset instructions to your e-mail.", Screens.snack(forget));
        forget.findViewById(R.id.snack_bar_btn).performClick();
        // After success, the snack's button closes the screen.
        assertTrue(forget.isFinishing());

        // With the server stopped, the same request reports something_went_wrong.
        server.stop();
        ForgetPasswordActivity failed = openFromLogin(R.id.activity_login_forget);
        Screens.type(failed, R.id.activity_forget_email, "free.reader@example.com");
        failed.findViewById(R.id.activity_forget_submit).performClick();
        assertEquals(failed.getString(R.string.something_went_wrong), Screens.snack(failed));
    }
}
