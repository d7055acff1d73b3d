/*
 * Holds the success string nested in PhoneNumberModel's data.
 */
package com.alvonor.alvonor.models.payment

data class PhoneData(
    var success: String
)
