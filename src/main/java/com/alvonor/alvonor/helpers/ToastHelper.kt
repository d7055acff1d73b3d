package com.alvonor.alvonor.helpers

import android.app.Activity

object ToastHelper {

    /**
     * Each type maps to one call whose result is shown at once. INFO and WARNING use the same b,
     * and WARNING differs only by the extra 0 argument.
     */
    fun showToast(activity: Activity, message: String, type: ToastType) {
        when (type) {
            ToastType.INFO -> {
                c.a.a.b.b(activity, message).show()
            }

            ToastType.ERROR -> {
                c.a.a.b.g(activity, message)
                    .show()
            }


            ToastType.SUCCESSFUL -> {
                c.a.a.b.d(activity, message)
                    .show()

            }

            ToastType.WARNING -> {
                c.a.a.b.b(activity, message, 0)

                    .show()
            }


        }
    }
}
