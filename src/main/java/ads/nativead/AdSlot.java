package ads.nativead;

import android.app.Activity;
import android.os.Bundle;

import app.ui.ActivityCallback;

/**
 * One ad held for a placement. It records when it loaded, may expire, and receives the activity
 * lifecycle events of the screen that tracks it (each is a no-op unless a subclass overrides it, except
 * that destruction releases the slot).
 */
public abstract class AdSlot implements ActivityCallback {
    private long loadTime;

    protected AdSlot() {
    }

    /**
     * Frees what the slot holds once it is dropped.
     */
    abstract void release();

    /**
     * A slot never expires unless a subclass says so.
     */
    public boolean isExpired() {
        return false;
    }

    public long getLoadTime() {
        return loadTime;
    }

    void markLoaded() {
        loadTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityRestoreInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * The screen that holds the slot has gone, so what the slot holds is freed.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        release();
    }
}
