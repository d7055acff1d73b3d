/*
 * Stand-in for Razorpay Standard Checkout (com.razorpay:checkout): billing stand-in, no payment
 * can be made from this build. The activity that opens Checkout implements this to hear the
 * answer.
 */
package com.razorpay;

public interface PaymentResultListener {

    void onPaymentSuccess(String razorpayPaymentId);

    void onPaymentError(int code, String description);
}
