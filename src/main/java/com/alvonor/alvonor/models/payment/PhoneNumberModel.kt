/*
 * Phone response type; PhoneCallback never reads its contents.
 */
package com.alvonor.alvonor.models.payment

data class PhoneNumberModel(
    var `data`: PhoneData,
    var message: Any,
    var status: String,
    var statusCode: Int
)
