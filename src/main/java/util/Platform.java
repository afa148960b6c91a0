package util;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.app.ActivityManager;

import java.util.List;

/**
 * Checks on the platform the app runs on, made before app-wide set-up.
 */
public final class Platform {

    private Platform() {
    }

    /** AppCompat's day/night switching needs API 14 or later. */
    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * App-wide set-up runs only in the app's main process (whose name is the package name), not in
     * any other process of the same app.
     */
    public static boolean isAllowed(Context context) {
        String processName = currentProcessName(context);
        return processName == null || processName.equals(context.getPackageName());
    }

    private static String currentProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
