/*
 * Builds and shows one modal dialog, inflated from subscription_end_dialog, whose title,
 * description and two button labels come from the caller. Once the view is filled in, the dialog
 * is created before the click listeners are attached, so the no handler can close over it. Yes
 * starts PaymentActivity, and no dismisses the dialog. getText is a thin wrapper over
 * Context.getString.
 */
package com.alvonor.alvonor.payment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import com.google.android.material.button.MaterialButton
import com.alvonor.alvonor.R
import com.alvonor.alvonor.customUi.YeTextView

class PaymentDialogs {
    companion object DialogUtils {
        fun getText(context: Context, id: Int): String = context.getString(id)
        fun showSubscriptionEndDialog(
            context: Context,
            title: String,
            description: String,
            yesText: String,
            noText: String
        ) {
            val dialogView =
                LayoutInflater.from(context).inflate(R.layout.subscription_end_dialog, null)
            // Each lookup uses !!, so a layout missing any of these ids throws when the dialog is
            // built.
            dialogView.findViewById<YeTextView>(R.id.textmain)!!.apply {
                text = title
            }
            dialogView.findViewById<YeTextView>(R.id.texsub)!!.apply {
                text = description
            }
            dialogView.findViewById<MaterialButton>(R.id.yes_button)!!.apply {
                text = yesText
            }
            // no_button is a YeTextView rather than a MaterialButton, so both lookups of it must
            // use that type.
            dialogView.findViewById<YeTextView>(R.id.no_button)!!.apply {
                text = noText
            }
            val builder = AlertDialog.Builder(context)
            builder.setView(dialogView)
            val alertDialog = builder.create().apply {
                // Touches outside the dialog don't close it, but the back key can still cancel it.
                setCanceledOnTouchOutside(false)
                // A transparent window background lets the layout's own background and shape show
                // instead of the default dialog frame.
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            // This handler only starts PaymentActivity and does not dismiss the dialog.
            dialogView.findViewById<MaterialButton>(R.id.yes_button)!!.setOnClickListener {
                context.startActivity(Intent(context, PaymentActivity::class.java))
            }

            dialogView.findViewById<YeTextView>(R.id.no_button)!!.setOnClickListener {
                // The isShowing check keeps repeated taps from dismissing a dialog that is already
                // closed.
                if (alertDialog.isShowing) alertDialog.dismiss()
            }

            alertDialog.show()
        }
    }
}
