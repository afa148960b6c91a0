/*
 * Stand-in for com.crashlytics.android.Crashlytics (Fabric/Crashlytics is not served).
 * Crash reports are written to the log instead of being sent.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static volatile boolean started;

    @Override
    protected void onStart() {
        started = true;
        Log.i(TAG, "Crash reporting started (reports go to the log)");
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        if (!started) {
            Log.w(TAG, "Crashlytics not started; report written to the log anyway");
        }
        Log.e(TAG, "Non-fatal report: " + throwable, throwable);
    }
}
