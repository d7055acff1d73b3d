/*
 * Bundles a coupon list with price figures and a validity string.
 */
package com.alvonor.alvonor.models.payment

data class CouponData(
    var coupen: List<Coupen>,
    var coupen_price: Int,
    var coupen_vaild: String,
    var finnal_price: Int,
    var premium_price: Int
)
