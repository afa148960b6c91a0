/*
 * Stand-in for the Fabric SDK's io.fabric.sdk.android.Fabric (Fabric/Crashlytics is not served).
 * Only Fabric.with, which AnalyticsTracker calls: it starts each kit it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static volatile Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    for (Kit kit : kits) {
                        kit.start(context);
                    }
                    singleton = new Fabric(kits);
                    Log.i("Fabric", "Initialized with " + kits.length + " kit(s)");
                }
            }
        }
        return singleton;
    }
}
