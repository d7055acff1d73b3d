/*
 * Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics): Fabric's artifacts are
 * not served from Maven Central. The calls this app makes write to android.util.Log instead of
 * sending reports.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Records a caught (non-fatal) exception. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    /** Adds a line to the crash log. */
    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
