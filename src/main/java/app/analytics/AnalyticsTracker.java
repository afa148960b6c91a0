/*
 * Sets up crash and event reporting from a Context, keeps the FirebaseAnalytics instance for
 * callers, and passes caught throwables to a static call in the Crashlytics package.
 */
package app.analytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {

    private final FirebaseAnalytics firebaseAnalytics;

    public AnalyticsTracker(Context context) {
        io.fabric.sdk.android.Fabric.with(context, new com.crashlytics.android.Crashlytics());
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public void recordException(Throwable e) {
        com.crashlytics.android.Crashlytics.logException(e);
    }
}
