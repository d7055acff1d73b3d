/*
 * Stand-in for Razorpay Standard Checkout (com.razorpay.Checkout): billing stand-in, the real
 * checkout is a web payment page that cannot be used from this build and must never take money
 * here. open() reads the options it is given and answers unpaid: the activity's onPaymentError
 * gets PAYMENT_CANCELED and a description saying no payment was made. Only a test's own call to
 * answerPaidForTest makes the next open() answer paid, through onPaymentSuccess. The answer is
 * posted on the main Looper, as the real checkout answers later, after its own screen.
 */
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {

    /** The payment was not made (the user left the checkout). */
    public static final int PAYMENT_CANCELED = 0;
    /** The options lacked what a payment needs (the amount). */
    public static final int INVALID_OPTIONS = 3;

    private static String paidAnswerForTest;

    public Checkout() {
    }

    /** Nothing to load ahead here. */
    public static void preload(Context context) {
    }

    /** No user data is kept here, so nothing to clear. Does not change the next answer. */
    public static void clearUserData(Context context) {
    }

    /** The checkout shows no logo here. */
    public void setImage(int drawableResId) {
    }

    /**
     * Opens the (stand-in) checkout for the options: amount (smallest currency unit), currency,
     * order_id, prefill {email, contact}. The activity must implement PaymentResultListener.
     */
    public void open(Activity activity, JSONObject options) {
        if (!(activity instanceof PaymentResultListener)) {
            throw new IllegalArgumentException("The activity must implement PaymentResultListener");
        }
        final PaymentResultListener listener = (PaymentResultListener) activity;
        final int code;
        final String description;
        final String paymentId;
        if (options == null || !options.has("amount")) {
            code = INVALID_OPTIONS;
            description = "No payment was made: the options have no amount.";
            paymentId = null;
        } else {
            long amount = options.optLong("amount");
            String currency = options.optString("currency", "INR");
            String orderId = options.optString("order_id", "");
            JSONObject prefill = options.optJSONObject("prefill");
            String email = prefill == null ? "" : prefill.optString("email", "");
            String contact = prefill == null ? "" : prefill.optString("contact", "");
            StringBuilder details = new StringBuilder();
            append(details, "order", orderId);
            append(details, "email", email);
            append(details, "contact", contact);
            code = PAYMENT_CANCELED;
            description = "No payment was made for " + amount + " " + currency
                    + (details.length() == 0 ? "" : " (" + details + ")") + ".";
            paymentId = takePaidAnswerForTest();
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paymentId != null) {
                listener.onPaymentSuccess(paymentId);
            } else {
                listener.onPaymentError(code, description);
            }
        });
    }

    /**
     * For tests only: the next open() with an amount answers paid with this payment id.
     * Null takes a pending paid answer back.
     */
    public static synchronized void answerPaidForTest(String paymentId) {
        paidAnswerForTest = paymentId;
    }

    private static void append(StringBuilder details, String name, String value) {
        if (value.isEmpty()) {
            return;
        }
        if (details.length() > 0) {
            details.append(", ");
        }
        details.append(name).append(' ').append(value);
    }

    private static synchronized String takePaidAnswerForTest() {
        String paymentId = paidAnswerForTest;
        paidAnswerForTest = null;
        return paymentId;
    }
}
