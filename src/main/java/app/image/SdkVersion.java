/*
 * Caches the device's SDK level once at class load and compares API levels against it.
 */
package app.image;

import android.os.Build;

public class SdkVersion {
    private static final int sdkInt = Build.VERSION.SDK_INT;

    public static boolean isSdkAtLeast(int apiLevel) {
        return sdkInt >= apiLevel;
    }

    public static int getSdkInt() {
        return sdkInt;
    }
}
