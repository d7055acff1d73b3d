/*
 * Mutable order record that PaymentViewModel's order callbacks post to orderData.
 */
package com.alvonor.alvonor.models.payment

data class OrderModel(
    var amount: Int,
    var amount_due: Int,
    var amount_paid: Int,
    var attempts: Int,
    var created_at: Int,
    var currency: String,
    var entity: String,
    var id: String,
    var notes: List<Any>,
    var offer_id: Any,
    var receipt: Any,
    var status: String
)
