package com.alvonor.alvonor.helpers

import android.app.Activity
import android.widget.Toast
import es.dmoral.toasty.Toasty

object ToastHelper {

    /**
     * Each type maps to one call whose result is shown at once. INFO and WARNING use the same info,
     * and WARNING differs only by the extra duration argument.
     */
    fun showToast(activity: Activity, message: String, type: ToastType) {
        when (type) {
            ToastType.INFO -> {
                Toasty.info(activity, message).show()
            }

            ToastType.ERROR -> {
                Toasty.error(activity, message)
                    .show()
            }


            ToastType.SUCCESSFUL -> {
                Toasty.success(activity, message)
                    .show()

            }

            ToastType.WARNING -> {
                Toasty.info(activity, message, Toast.LENGTH_SHORT)

                    .show()
            }


        }
    }
}
