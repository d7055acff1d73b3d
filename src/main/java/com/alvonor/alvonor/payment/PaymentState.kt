/*
 * Outcomes posted to PaymentViewModel.paymentState by its request callbacks.
 */
package com.alvonor.alvonor.payment

enum class PaymentState {
    Failed, Successful, Phone
}
