/*
 * Holds one coupon record: its code, id, two prices, status, premium id and dates stored as
 * strings.
 */
package com.alvonor.alvonor.models.payment

data class Coupen(
    var coupen_price: Int,
    var coupon_code: String,
    var coupon_created_at: String,
    var coupon_end_date: String,
    var coupon_id: Int,
    var coupon_premium_id: Int,
    var coupon_start_date: String,
    var coupon_status: Int,
    var new_coupen_price: Int
)
