/*
 * Activity base that relays each of its lifecycle methods to callbacks registered through
 * registerCallback. Each relay runs after the superclass has done its own handling, through one
 * owned ActivityCallbackDispatcher.
 */
package app.ui;

import android.os.Build;
import android.os.Bundle;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity
        implements ActivityCallbackRegistrar {

    private ActivityCallbackDispatcher callbackDispatcher = new ActivityCallbackDispatcher();


    @Override
    public void registerCallback(ActivityCallback callback) {
        callbackDispatcher.registerCallback(callback);
    }

    /**
     * The superclass gets null, so its own restore from the saved bundle is skipped. Registered
     * callbacks still receive the real savedInstanceState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        callbackDispatcher.dispatchCreated(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        callbackDispatcher.dispatchDestroyed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        callbackDispatcher.dispatchPaused(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        callbackDispatcher.dispatchRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        callbackDispatcher.dispatchResumed(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        callbackDispatcher.dispatchSaveInstanceState(this, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        callbackDispatcher.dispatchStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        callbackDispatcher.dispatchStopped(this);
    }

    /**
     * isDestroyed exists from API 17 (JELLY_BEAN_MR1). Older devices fall back to isFinishing,
     * which is already true while the activity is finishing, before it is actually destroyed.
     */
    protected boolean isDestroyedCompat(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            return isDestroyed();
        } else {
            return isFinishing();
        }
    }

}
