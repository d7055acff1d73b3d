/*
 * Stores flags and payment details in SharedPreferences. Each setter opens a named preference
 * file, writes one or more keys and calls apply, which updates memory at once and writes to disk
 * in the background. The "Download" file holds the download flag. "TrailDialog" and "Payment" each
 * hold an "EndDialog" and an "EndBeforeDialog" flag. "PaymentSave" holds the payment-saved flag,
 * the request-progress flag and the fields of a UserPaymentModel. Only the download flag has a
 * reader here, and it returns false until setDownload has been called.
 */
package com.alvonor.alvonor.utils

import android.content.Context
import android.content.SharedPreferences
import com.alvonor.alvonor.models.UserPaymentModel

class PrefsUtils {
    companion object {
        fun setDownload(context: Context, downloadCompleted: Boolean) {
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences("Download", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean("Download", downloadCompleted)
            editor.apply()
        }

        /**
         * Reads the same file and key that setDownload writes, and falls back to false when
         * nothing is stored.
         */
        fun getDownload(context: Context): Boolean =
            context.getSharedPreferences("Download", Context.MODE_PRIVATE)
                .getBoolean("Download", false)

        fun setTrailEndDialog(context: Context, isDialogShow: Boolean) {
            // "TrailDialog" and "Payment" use the same key names and stay apart only by file name,
            // so writing to the wrong file would overwrite the other flow's flag.
            val sharedPreferences = context.getSharedPreferences("TrailDialog", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean("EndDialog", isDialogShow)
            editor.apply()
        }

        fun setTrailEndBeforeDialog(context: Context, isDialogShow: Boolean) {
            val sharedPreferences = context.getSharedPreferences("TrailDialog", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean("EndBeforeDialog", isDialogShow)
            editor.apply()
        }

        fun setPaymentEndDialog(context: Context, isDialogShow: Boolean) {
            val sharedPreferences = context.getSharedPreferences("Payment", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean("EndDialog", isDialogShow)
            editor.apply()
        }

        fun setPaymentSave(context: Context, isPaymentSave: Boolean) {
            val sharedPreferences = context.getSharedPreferences(
                "PaymentSave",
                Context.MODE_PRIVATE
            )
            val editor = sharedPreferences.edit()
            editor.putBoolean("PaymentSave", isPaymentSave)
            editor.apply()
        }


        fun setRequestProgress(context: Context, isProgress: Boolean) {
            // Shares the "PaymentSave" file with setPaymentSave and savePaymentModel, under a key
            // of its own.
            val sharedPreferences = context.getSharedPreferences("PaymentSave", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean("isRequestProgress",isProgress)
            editor.apply()
        }


        fun savePaymentModel(context: Context, model: UserPaymentModel) {
            val sharedPreferences = context.getSharedPreferences(
                "PaymentSave",
                Context.MODE_PRIVATE
            )
            val editor = sharedPreferences.edit()
            // If any of these properties is null, putString removes that key instead of storing a
            // value.
            editor.putString("ID", model.id)
            editor.putString("SessionID", model.sessionID)
            editor.putString("CouponID", model.couponID)
            editor.putString("PremiumID", model.premiumID)
            // The keys differ from the property names: receipt is stored under "Recipient" and
            // transactionMethod under "Token", so a reader must use those keys.
            editor.putString("Recipient", model.receipt)
            editor.putString("Token", model.transactionMethod)
            // All six puts are committed together by this single apply.
            editor.apply()
        }

        fun setPaymentEndBeforeDialog(context: Context, isDialogShow: Boolean) {
            val sharedPreferences = context.getSharedPreferences("Payment", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean("EndBeforeDialog", isDialogShow)
            editor.apply()
        }
    }
}
