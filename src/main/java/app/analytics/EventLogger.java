/*
 * Static helpers that put one value into a new Bundle under a fixed key, "item_name" for strings
 * and "value" for longs. They pass it, with the event name, to the FirebaseAnalytics object
 * fetched on each call from AppController.INSTANCE.errorReporter. logSelectContent is logItemEvent
 * with the event fixed to "select_content".
 */
package app.analytics;

import android.os.Bundle;

import app.core.AppController;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EventLogger {

    public static void logSelectContent(String name) {
        logItemEvent("select_content", name);

    }

    public static void logItemEvent(String event, String name) {
        FirebaseAnalytics analytics = AppController.INSTANCE.errorReporter.getFirebaseAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString("item_name", name);
        analytics.logEvent(event, bundle);
    }

    public static void logValueEvent(String event, long value) {
        FirebaseAnalytics analytics = AppController.INSTANCE.errorReporter.getFirebaseAnalytics();
        Bundle bundle = new Bundle();
        bundle.putLong("value", value);
        analytics.logEvent(event, bundle);
    }
}
