/*
 * Exercises PaymentActivity and CouponActivity under Robolectric with a signed-in free reader and
 * the test server's plans, coupons and subscription records. setUp clears the plan kept in
 * PaymentActivity's companion and logs the reader in. openWithChooser waits for the plan chooser
 * dialog. openWithYearlyPlan first saves a phone number, so that picking the third plan leads
 * straight to the checkout section. Tests click through the chooser, the phone dialog, the coupon
 * field and the pay button, and read prices, toasts and preferences; Checkout.answerPaidForTest
 * picks whether checkout reports a payment, and tearDown puts it back to null.
 */
package com.alvonor.alvonor.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.server.RestServer;
import com.alvonor.alvonor.activities.CouponActivity;
import com.alvonor.alvonor.activities.MainActivity;
import com.alvonor.alvonor.helpers.SubscriptionUtils;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.razorpay.Checkout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Plans, phone number, coupon and checkout on the premium screens. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    private Application app;
    private RestServer server;

    @Before
    public void setUp() throws Exception {
        // The returned RestServer handle lets tests read what the server stored, such as the phone
        // number and the last coupon, and stop it to force a failure.
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // The chosen plan lives in PaymentActivity's companion for the whole process.
        PaymentActivity.Companion.setSelectedData(null);
        // Logs the free reader in over the API and saves the user, so the payment screens see a
        // signed-in, unsubscribed account.
        User user = RetrofitClient.getInstance().api.login("free.reader@example.com",
                AppUtils.md5("secret123"), "t", "android").execute().body().getData();
        AccountPrefs.saveUser(app, user);
    }

    @After
    public void tearDown() {
        // Null is the unpaid answer that the tests expecting "No payment was made" rely on, so a
        // paid answer does not carry into the next test.
        Checkout.answerPaidForTest(null);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void savePhoneAsTheDialogDoes(Context context) {
        // Writes the same preference file and key, odd spelling included, that the phone dialog
        // fills in phoneDialogRejectsNineDigitsAndSavesTen, so the screen finds the number already
        // given.
        context.getSharedPreferences("PhoneNUmber", Context.MODE_PRIVATE).edit()
                .putString("PhoneNumber", "9876543210").apply();
    }

    /** Opens the premium screen and waits for the server's plans in the chooser. */
    private PaymentActivity openWithChooser() {
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class).setup();
        // The chooser is the latest dialog that has R.id.plan1; the wait covers the plan request
        // to the server, which must finish before the buttons exist.
        TestServer.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.plan1) != null);
        return controller.get();
    }

    /** Chooses the yearly plan (the third button) in the chooser. */
    private PaymentActivity openWithYearlyPlan() {
        savePhoneAsTheDialogDoes(app);
        PaymentActivity activity = openWithChooser();
        // plan3 is the yearly plan at ₹799.00, as plansFromTheServerFillTheChooser shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.plan3).performClick();
        // The checkout section turns visible once a plan is chosen while a phone number is stored;
        // before that it is GONE.
        TestServer.waitUntil(() -> activity.findViewById(R.id.checkout).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void plansFromTheServerFillTheChooser() {
        PaymentActivity activity = openWithChooser();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // Each button shows the plan's duration with its server price, formatted with two
        // decimals.
        assertEquals("1 महिना - ₹99.00", ((TextView) chooser.findViewById(R.id.plan1)).getText().toString());
        assertEquals("6 महीने - ₹449.00", ((TextView) chooser.findViewById(R.id.plan2)).getText().toString());
        assertEquals("1 साल - ₹799.00", ((TextView) chooser.findViewById(R.id.plan3)).getText().toString());
        // No plan has been chosen yet, so the checkout section stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.checkout).getVisibility());
    }

    @Test
    public void closingTheChooserWithoutAPlanLeavesTheScreen() {
        PaymentActivity activity = openWithChooser();
        ShadowDialog.getLatestDialog().findViewById(R.id.cross_button).performClick();
        // Closing the chooser without a plan finishes the activity and explains why in a toast.
        TestServer.waitUntil(activity::isFinishing);
        assertEquals("You must need to select one plan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneDialogRejectsNineDigitsAndSavesTen() {
        PaymentActivity activity = openWithChooser();
        // setUp saved no phone number, so choosing a plan opens the phone dialog instead of
        // showing checkout.
        ShadowDialog.getLatestDialog().findViewById(R.id.plan2).performClick();
        TestServer.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textcontactnum) != null);
        Dialog phoneDialog = ShadowDialog.getLatestDialog();
        EditText phone = phoneDialog.findViewById(R.id.textcontactnum);

        phone.setText("987654321");
        phoneDialog.findViewById(R.id.buttonpayment).performClick();
        // Nine digits fail the check: the dialog stays open and nothing is saved.
        assertEquals("Please input correct phone number", ShadowToast.getTextOfLatestToast());
        assertTrue(phoneDialog.isShowing());

        phone.setText("9876543210");
        phoneDialog.findViewById(R.id.buttonpayment).performClick();
        TestServer.waitUntil(() -> "Phone number saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(phoneDialog.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("9876543210", app.getSharedPreferences("PhoneNUmber", Context.MODE_PRIVATE)
                .getString("PhoneNumber", ""));
        // The number reaches both the local preferences and the server's record for this user.
        assertEquals("9876543210", server.phone(AccountPrefs.getUser(app).getId()));
        // Plan 2, chosen before the phone dialog, is the half-yearly plan at ₹449.00.
        assertEquals("Half Yearly", text(activity.getWindow().getDecorView(), R.id.textmonth));
        assertEquals("₹449.00", text(activity.getWindow().getDecorView(), R.id.total_price));
    }

    @Test
    public void couponUnknownIsNotValidAndValidShowsNewPrices() {
        PaymentActivity activity = openWithYearlyPlan();
        View root = activity.getWindow().getDecorView();
        EditText code = activity.findViewById(R.id.editpromocode);

        code.setText("NOPE");
        activity.findViewById(R.id.applybutton).performClick();
        TestServer.waitUntil(() -> text(root, R.id.textpromo).equals("Coupon is not valid"));
        // A rejected code leaves the yearly total at ₹799.00.
        assertEquals("₹799.00", text(root, R.id.total_price));

        code.setText("WELCOME100");
        activity.findViewById(R.id.applybutton).performClick();
        TestServer.waitUntil(() -> text(root, R.id.textpromo).equals("Promo code applied - WELCOME100"));
        // The applied coupon shows the old price, the discount and the new total: ₹799.00 −
        // ₹100.00 = ₹699.00.
        assertEquals("₹799.00", text(root, R.id.textruppe));
        assertEquals("₹699.00", text(root, R.id.total_price));
        assertEquals("-₹100.00", text(root, R.id.textruppe2));

        // a request that fails does not leave the progress dialog blocking the screen
        server.stop();
        // The code field still holds WELCOME100, so this click repeats the request to a server
        // that no longer answers.
        activity.findViewById(R.id.applybutton).performClick();
        // Taken right after the click, the latest dialog is the progress dialog shown for the
        // request.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestServer.waitUntil(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        // The failure path dismisses the progress dialog as well as showing the toast.
        assertFalse(progress.isShowing());
    }

    @Test
    public void changingThePlanDropsTheAppliedCoupon() {
        PaymentActivity activity = openWithYearlyPlan();
        ((EditText) activity.findViewById(R.id.editpromocode)).setText("WELCOME100");
        activity.findViewById(R.id.applybutton).performClick();
        TestServer.waitUntil(() -> text(activity.getWindow().getDecorView(), R.id.total_price).equals("₹699.00"));

        activity.findViewById(R.id.change_plan).performClick();
        // Reopening the chooser and picking the monthly plan resets the total to the plain ₹99.00,
        // not ₹99.00 − ₹100.00.
        ShadowDialog.getLatestDialog().findViewById(R.id.plan1).performClick();
        assertEquals("₹99.00", text(activity.getWindow().getDecorView(), R.id.total_price));
        activity.findViewById(R.id.buttonpayment).performClick();
        TestServer.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No payment was made"));
        // The checkout amount is in hundredths of a rupee: ₹99.00 × 100 = 9900, which shows the
        // coupon was not carried over to the new plan.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("No payment was made for 9900 INR"));
    }

    @Test
    public void unpaidCheckoutShowsTheErrorAndLeavesTheUserUnsubscribed() {
        PaymentActivity activity = openWithYearlyPlan();
        activity.findViewById(R.id.buttonpayment).performClick();
        TestServer.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No payment was made"));
        // ₹799.00 × 100 = 79900, with no coupon applied.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("79900 INR"));
        assertFalse(activity.isFinishing());
        // An unpaid checkout starts no other activity and does not subscribe the user.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertFalse(SubscriptionUtils.isSubscribed(AccountPrefs.getUser(app)));
    }

    @Test
    public void paidCheckoutSubscribesTheUserAndOpensMain() {
        PaymentActivity activity = openWithYearlyPlan();
        ((EditText) activity.findViewById(R.id.editpromocode)).setText("NOPE");
        activity.findViewById(R.id.applybutton).performClick();
        TestServer.waitUntil(() -> text(activity.getWindow().getDecorView(), R.id.textpromo).equals("Coupon is not valid"));
        // From here on, checkout reports a payment with this id.
        Checkout.answerPaidForTest("pay_TEST1");
        activity.findViewById(R.id.buttonpayment).performClick();
        TestServer.waitUntil(activity::isFinishing);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        User saved = AccountPrefs.getUser(app);
        // The user stored after the yearly payment has 1 in getIsSubscribe.
        assertEquals(1, saved.getIsSubscribe());
        assertTrue(SubscriptionUtils.isSubscribed(saved));
        // The flag is false once the server has confirmed the payment, so no resend is left
        // pending for MainActivity.
        assertFalse(app.getSharedPreferences("PaymentSave", Context.MODE_PRIVATE).getBoolean("PaymentSave", true));
        // the rejected coupon leaves a plain payment, also in the record kept for a resend
        assertEquals("", server.lastSubscriptionCoupon(saved.getId()));
        assertEquals("", app.getSharedPreferences("PaymentSave", Context.MODE_PRIVATE).getString("CouponID", null));
    }

    @Test
    public void couponActivityAppliesACouponAndChecksOut() {
        // The extras give the plan title, its price in whole rupees, the plan id and the phone
        // number, so the screen opens straight on checkout at ₹799.00.
        Intent intent = new Intent(app, CouponActivity.class)
                .putExtra("Title", "Yearly").putExtra("Price", 799).putExtra("ID", 2)
                .putExtra("PhoneNumber", "9876543210");
        CouponActivity activity = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        assertEquals("₹799.00", text(root, R.id.total_price));
        ((EditText) activity.findViewById(R.id.editpromocode)).setText("WELCOME100");
        activity.findViewById(R.id.applybutton).performClick();
        TestServer.waitUntil(() -> text(root, R.id.total_price).equals("₹699.00"));

        activity.findViewById(R.id.buttonpayment).performClick();
        TestServer.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No payment was made"));
        // With WELCOME100 applied, the amount is (₹799.00 − ₹100.00) × 100 = 69900.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("69900 INR"));
        assertFalse(SubscriptionUtils.isSubscribed(AccountPrefs.getUser(app)));

        // The second press, now paid, finishes the screen, opens MainActivity and subscribes the
        // reader.
        Checkout.answerPaidForTest("pay_TEST2");
        activity.findViewById(R.id.buttonpayment).performClick();
        TestServer.waitUntil(activity::isFinishing);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SubscriptionUtils.isSubscribed(AccountPrefs.getUser(app)));
    }
}
