package com.alvonor.alvonor.models

/**
 * A payment that the server has not confirmed yet, saved so that Home can send it again.
 */
data class UserPaymentModel(
    var id: String,
    var sessionID: String,
    var premiumID: String,
    var couponID: String,
    var receipt: String,
    var transactionMethod: String
)
