/*
 * Stand-in for the Fabric SDK's io.fabric.sdk.android.Kit (Fabric/Crashlytics is not served).
 * Base type of the kits handed to Fabric.with; it holds the application context once started.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    private Context context;

    void start(Context context) {
        this.context = context.getApplicationContext();
        onStart();
    }

    public Context getContext() {
        return context;
    }

    protected void onStart() {
    }
}
