/*
 * Drives MainActivity under Robolectric against the test server to check what it does with
 * payments on start and on resume. Each test logs a reader in through login, which stores the user
 * in AccountPrefs. It then either seeds the "PaymentSave" preferences or moves the Joda clock
 * before building the activity. The payment tests wait until the activity clears the PaymentSave
 * flag and then read back the user it stored. The reminder test counts shown dialogs that contain
 * R.id.textmain, and tearDown puts the Joda clock back on system time.
 */
package com.alvonor.alvonor.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.activities.MainActivity;
import com.alvonor.alvonor.helpers.SubscriptionUtils;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.models.UserPaymentModel;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.PrefsUtils;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What Home does for payments when it resumes. */
@RunWith(RobolectricTestRunner.class)
public class HomeResumeTest {

    private Application app;

    @Before
    public void setUp() {
        // The server is started before each test, so every login and resend below talks to it.
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // trialReminderShowsOnce fixes the clock a day ahead; resetting it here keeps later tests
        // on real time.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private User login(String email) throws Exception {
        // Logs in over the Retrofit API with the MD5 hash of the shared test password, then saves
        // the user so MainActivity finds a signed-in reader.
        User user = RetrofitClient.getInstance().api.login(email, AppUtils.md5("secret123"), "t", "android")
                .execute().body().getData();
        AccountPrefs.saveUser(app, user);
        return user;
    }

    private static long reminderDialogs() {
        // getShownDialogs keeps every dialog shown during the test, not only the open ones, so the
        // count grows if the reminder is shown again.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.textmain) != null).count();
    }

    @Test
    public void unconfirmedPaymentIsResentWhenHomeResumes() throws Exception {
        User user = login("free.reader@example.com");
        // A payment record saved before the server answered, with coupon id "0".
        PrefsUtils.Companion.savePaymentModel(app, new UserPaymentModel(String.valueOf(user.getId()),
                user.getSessionId(), "1", "0", "pay_TEST3", "Razorpay"));
        // The flag marks the saved record as waiting to be sent; the activity setup below is what
        // sends it.
        PrefsUtils.Companion.setPaymentSave(app, true);

        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences saved = app.getSharedPreferences("PaymentSave", Context.MODE_PRIVATE);
        // The default of true makes a missing key count as still pending, so the wait ends only
        // once the activity has written false.
        TestServer.waitUntil(() -> !saved.getBoolean("PaymentSave", true));
        User refreshed = AccountPrefs.getUser(app);
        // The server's answer for plan "1" with coupon "0" is expected to leave the stored user at
        // 3.
        assertEquals(3, refreshed.getIsSubscribe());
        assertTrue(SubscriptionUtils.isSubscribed(refreshed));
    }

    /** A plain resend (no coupon, as CouponActivity saves it) clears its in-progress flag, so the next one is sent too. */
    @Test
    public void plainResendsFollowOneAnother() throws Exception {
        User user = login("free.reader@example.com");
        SharedPreferences saved = app.getSharedPreferences("PaymentSave", Context.MODE_PRIVATE);
        PrefsUtils.Companion.savePaymentModel(app, new UserPaymentModel(String.valueOf(user.getId()),
                user.getSessionId(), "1", "", "pay_TEST4", "Razorpay"));
        PrefsUtils.Companion.setPaymentSave(app, true);
        // The controller is kept so that the same activity can be paused and resumed for the
        // second resend.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestServer.waitUntil(() -> !saved.getBoolean("PaymentSave", true));
        assertEquals(3, AccountPrefs.getUser(app).getIsSubscribe());

        PrefsUtils.Companion.savePaymentModel(app, new UserPaymentModel(String.valueOf(user.getId()),
                user.getSessionId(), "2", "", "pay_TEST5", "Razorpay"));
        PrefsUtils.Companion.setPaymentSave(app, true);
        // Pausing and resuming the existing activity, rather than building a new one, checks that
        // the resume path alone sends the second record.
        controller.pause().resume();
        TestServer.waitUntil(() -> !saved.getBoolean("PaymentSave", true));
        // Plan "2" without a coupon gives 1, which tells this resend apart from the first one,
        // which gave 3.
        assertEquals(1, AccountPrefs.getUser(app).getIsSubscribe());
    }

    @Test
    public void trialReminderShowsOnce() throws Exception {
        login("trial.reader@example.com");
        // The trial user signed up a day ago; the reminder is due on the second day.
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + 24L * 60 * 60 * 1000);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestServer.waitUntil(() -> reminderDialogs() == 1);
        Dialog reminder = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.trail_one_day_text_main),
                ((TextView) reminder.findViewById(R.id.textmain)).getText().toString());
        // The test expects the activity to have recorded that the reminder was shown, under
        // "EndBeforeDialog" in the "TrailDialog" preferences.
        assertTrue(app.getSharedPreferences("TrailDialog", Context.MODE_PRIVATE).getBoolean("EndBeforeDialog", false));

        reminder.findViewById(R.id.no_button).performClick();
        controller.pause().resume();
        // Runs pending main-looper work, so a reminder posted during the resume would be shown
        // before the count is taken.
        ShadowLooper.idleMainLooper();
        // The count is still one, so the resume did not show a second reminder.
        assertEquals(1, reminderDialogs());
    }
}
