/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), a crash reporting service that
 * no Maven registry serves. Nothing is sent anywhere: reported exceptions go to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * The crash reporting kit handed to {@link io.fabric.sdk.android.Fabric#with}.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    /**
     * Records a caught exception; here it is written to the log with its stack trace.
     */
    public static void logException(Throwable throwable) {
        // Unlike the real kit, nothing is kept to be sent with a later crash report.
        Log.w(TAG, "logException", throwable);
    }
}
