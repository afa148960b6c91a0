package app.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Lifecycle hooks forwarded by ActivityCallbackDispatcher for each activity call; an
 * implementation receives every event and needs no base class.
 */
public interface ActivityCallback {

    /**
     * Called as part of the activity lifecycle when an activity has its
     * {@link Activity#onPause} method called.
     *
     * @param activity The callback's activity
     */
    void onActivityPaused(Activity activity);

    /**
     * Called as part of the activity lifecycle when an activity has its
     * {@link Activity#onResume} method called.
     *
     * @param activity The callback's activity
     */
    void onActivityResumed(Activity activity);

    /**
     * Called as part of the activity lifecycle when an activity has its
     * {@link Activity#onStart} method called.
     *
     * @param activity The callback's activity
     */
    void onActivityStarted(Activity activity);

    /**
     * Called as part of the activity lifecycle when an activity has its
     * {@link Activity#onStop} method called.
     *
     * @param activity The callback's activity
     */
    void onActivityStopped(Activity activity);

    /**
     * Called as part of the activity lifecycle when an activity has its
     * {@link Activity#onCreate} method called.
     *
     * @param activity The callback's activity
     * @param savedInstanceState The saved instance state for the activity.
     */
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    /**
     * Called as part of the activity lifecycle when an activity has its
     * {@link Activity#onRestoreInstanceState} method called.
     *
     * @param activity The callback's activity
     * @param outState Bundle in which the state information is restored.
     */
    void onActivityRestoreInstanceState(Activity activity, Bundle outState);

    /**
     * Called as part of the activity lifecycle when an activity has its
     * {@link Activity#onSaveInstanceState} method called.
     *
     * @param activity The callback's activity
     * @param outState Bundle in which the state information is saved.
     */
    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    /**
     * Called as part of the activity lifecycle when an activity has its
     * {@link Activity#onDestroy} method called.
     *
     * @param activity The callback's activity
     */
    void onActivityDestroyed(Activity activity);
}
