/*
 * Tracks app usage details: the first install time, the launch count and whether the first run has
 * been marked done. AppController's background task calls loadState() after attach(), which caches
 * the install time, adds one to the launch count kept in the app settings and reads the first-run
 * flag. markFirstRunDone() clears that flag both in memory and in the settings.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.logging.DebugLog;

/**
 *  Simple class to collect application specific usage information such
 *  as installation time, number of times the application has been run,
 *  etc.  The launch count and first-run flag are stored in the app settings.
 */
public class AppInfoManager {

    private long firstInstallTime = 0;
    /**
     * A value of -1 means the count has not yet been read from settings; getLaunchCount() replaces
     * it with the stored value, or 0 if none is stored.
     */
    private long launchCount = -1;
    private boolean firstRun = true;
    private final Context context;

    AppInfoManager(Context context) {
        this.context = context;
    }

    private long loadFirstInstallTime(){
        if(firstInstallTime != 0){
            return firstInstallTime;
        }

        try{
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            firstInstallTime = packageInfo.firstInstallTime;
            DebugLog.debug("AppInfoManager", "packageInfo.firstInstallTime: " + firstInstallTime);

        }catch(PackageManager.NameNotFoundException nnfe){
            DebugLog.logException(nnfe);
        }

        // If the lookup failed or reported 0, the current time is used, so later calls return this
        // cached nonzero value instead of repeating the lookup.
        if(firstInstallTime == 0){
            firstInstallTime = System.currentTimeMillis();
        }

        return firstInstallTime;
    }

    private void incrementLaunchCount(){
        // invoke load to get the launch count
        getLaunchCount();
        launchCount++;
        AppController.INSTANCE.appSettings.putLong("s011", launchCount);
    }

    public long getLaunchCount(){
       if(launchCount == -1){
            launchCount = AppController.INSTANCE.appSettings.getPrefs().getLong("s011", 0);
        }

        DebugLog.debug("AppInfoManager", "LaunchCount: " + launchCount);
        return launchCount;
    }

    public boolean isFirstRun(){
        return firstRun;
    }

    void loadState(){

        loadFirstInstallTime();
        incrementLaunchCount();

        firstRun = AppController.INSTANCE.appSettings.getPrefs().getBoolean("s1010", true);
    }

    public void markFirstRunDone(){
        firstRun = false;
        AppController.INSTANCE.appSettings.putBoolean("s1010", false);
    }

}
