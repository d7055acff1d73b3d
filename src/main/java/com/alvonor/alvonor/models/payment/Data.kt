/*
 * Holds one premium record: title, currency, duration, status, creator id, two prices and string
 * timestamps.
 */
package com.alvonor.alvonor.models.payment

data class Data(
    var new_premium_price: Int,
    var premium_created_at: String,
    var premium_created_by: Int,
    var premium_currency: String,
    var premium_durration: Int,
    var premium_id: Int,
    var premium_price: Int,
    var premium_status: Int,
    var premium_title: String,
    var premium_update_at: String
)
