package com.alvonor.alvonor.helpers

import android.app.Activity
import android.widget.Toast
import es.dmoral.toasty.Toasty

object ToastHelper {

    /**
     * Each type maps to one Toasty style whose toast is shown at once. WARNING also passes the
     * short duration explicitly.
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
                Toasty.warning(activity, message, Toast.LENGTH_SHORT)

                    .show()
            }


        }
    }
}
