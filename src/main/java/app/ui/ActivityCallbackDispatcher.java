/*
 * Keeps the registered activity callbacks and fans each lifecycle call from BaseActivity out to
 * them in registration order. Each dispatch method copies the callbacks into one reused list and
 * iterates that copy. A callback that registers another during dispatch therefore does not disturb
 * the loop, and the new one is called from the next event on.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ActivityCallbackDispatcher implements ActivityCallbackRegistrar {

    private final List<ActivityCallback> callbacks = new ArrayList<>();

    /**
     * Every dispatch method clears and refills this list, so dispatch calls must not nest.
     */
    private final List<ActivityCallback> dispatchCopy = new ArrayList<>();


    /**
     * Duplicates, judged by equals through contains, are ignored, so registering the same callback
     * twice still yields one call per event.
     */
    @Override
    public void registerCallback(ActivityCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Package-private: only classes in this package, such as BaseActivity, drive the dispatch.
     */
    void dispatchPaused(Activity activity){
        dispatchCopy.clear();
        dispatchCopy.addAll(callbacks);
        for (ActivityCallback callback : dispatchCopy){
            callback.onActivityPaused(activity);
        }
    }

    void dispatchResumed(Activity activity){
        dispatchCopy.clear();
        dispatchCopy.addAll(callbacks);
        for (ActivityCallback callback : dispatchCopy){
            callback.onActivityResumed(activity);
        }
    }

    void dispatchStarted(Activity activity){
        dispatchCopy.clear();
        dispatchCopy.addAll(callbacks);
        for (ActivityCallback callback : dispatchCopy){
            callback.onActivityStarted(activity);
        }
    }

    void dispatchStopped(Activity activity){
        dispatchCopy.clear();
        dispatchCopy.addAll(callbacks);
        for (ActivityCallback callback : dispatchCopy){
            callback.onActivityStopped(activity);
        }
    }

    void dispatchCreated(Activity activity, Bundle savedInstanceState){
        dispatchCopy.clear();
        dispatchCopy.addAll(callbacks);
        for (ActivityCallback callback : dispatchCopy){
            callback.onActivityCreated(activity, savedInstanceState);
        }
    }


    void dispatchRestoreInstanceState(Activity activity, Bundle outState){
        dispatchCopy.clear();
        dispatchCopy.addAll(callbacks);
        for (ActivityCallback callback : dispatchCopy){
            callback.onActivityRestoreInstanceState(activity, outState);
        }
    }


    void dispatchSaveInstanceState(Activity activity, Bundle outState){
        dispatchCopy.clear();
        dispatchCopy.addAll(callbacks);
        for (ActivityCallback callback : dispatchCopy){
            callback.onActivitySaveInstanceState(activity, outState);
        }
    }

    void dispatchDestroyed(Activity activity){
        dispatchCopy.clear();
        dispatchCopy.addAll(callbacks);
        for (ActivityCallback callback : dispatchCopy){
            callback.onActivityDestroyed(activity);
        }
    }

}
