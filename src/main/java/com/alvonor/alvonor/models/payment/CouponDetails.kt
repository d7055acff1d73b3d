/*
 * Wraps coupon data with an untyped message, status text and numeric code.
 */
package com.alvonor.alvonor.models.payment

data class CouponDetails(
    var data: CouponData,
    var message: Any,
    var status: String,
    var statusCode: Int
)
