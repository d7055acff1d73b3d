/*
 * Message kinds that ToastHelper.showToast maps to Toasty calls.
 */
package com.alvonor.alvonor.helpers

enum class ToastType {
    INFO,
    ERROR,
    SUCCESSFUL,
    WARNING
}
