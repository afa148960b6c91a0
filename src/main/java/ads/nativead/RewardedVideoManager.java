package ads.nativead;

import android.app.Activity;
import android.os.Bundle;

import app.collection.ArrayItemStore;
import app.collection.ItemStore;
import app.core.AppController;
import app.logging.DebugLog;
import app.ui.ActivityCallback;
import app.ui.ActivityCallbackRegistrar;

/**
 * Owns one rewarded ad for an activity and fans its load, reward and failure events out to
 * registered listeners.
 */
public class RewardedVideoManager {

    private static final String TAG = "k";

    private boolean loading = false;
    private boolean rewardedAdLoaded = false;

    private com.google.android.gms.ads.s.c_2 rewardedAd;

    private ItemStore<com.google.android.gms.ads.s.d> listeners = new ArrayItemStore<>();

    /**
     * The activity must implement ActivityCallbackRegistrar, otherwise the cast throws
     * ClassCastException; registering forwards resume, pause and destroy to the ad.
     */
    public RewardedVideoManager(Activity activity) {
        rewardedAd = com.google.android.gms.ads.j.a(activity);
        rewardedAd.a(adListener);
        ((ActivityCallbackRegistrar)activity).registerCallback(activityCallback);
    }

    public void showAd(){
        if (isReady()) {
            rewardedAd.w();
        }
    }

    public boolean isReady(){
        // Both the ad's own ready check and the local loaded flag must hold, so an ad already
        // consumed is not shown again.
        return rewardedAd.O() && rewardedAdLoaded;
    }

    public void loadAd(){

        // Guards against overlapping requests and against reloading while an unshown ad is held;
        // the loaded flag is cleared only by the closing callback.
        if (loading || rewardedAdLoaded) {
            return;
        }

        loading = true;
        rewardedAdLoaded = false;
        com.google.android.gms.ads.d.a_2 adBuilder = new com.google.android.gms.ads.d.a_2();
        rewardedAd.a(AppController.INSTANCE.scanner.c(), adBuilder.a());
    }

    /**
     * Only load, reward and failure are forwarded to listeners; the other events are ignored here.
     */
    private final com.google.android.gms.ads.s.d adListener = new com.google.android.gms.ads.s.d() {
        @Override
        public void N() {
            DebugLog.debug(TAG, "onRewardedVideoAdLoaded");
            loading = false;
            rewardedAdLoaded = true;
            for (com.google.android.gms.ads.s.d next : listeners.getItems()) {
                next.N();
            }
        }

        @Override
        public void M() {

        }

        @Override
        public void L() {

        }

        @Override
        public void a(com.google.android.gms.ads.s.b_2 reward) {
            DebugLog.debugFormat(TAG, "onRewarded! currency: %s, amount: %d",
                    reward.q(), reward.Y());

            for (com.google.android.gms.ads.s.d next : listeners.getItems()) {
                next.a(reward);
            }
        }

        @Override
        public void p() {

        }

        @Override
        public void K() {
            // Clearing the flag lets the next loadAd request a fresh ad.
            rewardedAdLoaded = false;
        }

        @Override
        public void o() {

        }

        @Override
        public void b(int errorCode) {
            DebugLog.debugFormat(TAG, "onRewardedVideoAdFailedToLoad: %d", errorCode);
            // Loaded stays false, so a later loadAd call may retry.
            loading = false;
            for (com.google.android.gms.ads.s.d next : listeners.getItems()) {
                next.b(errorCode);
            }
        }
    };

    private final ActivityCallback activityCallback = new ActivityCallback() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            rewardedAd.a(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            rewardedAd.c(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            rewardedAd.b(activity);
        }

        @Override
        public void onActivityRestoreInstanceState(Activity activity, Bundle savedInstanceState) {

        }
    };

    public void addListener(com.google.android.gms.ads.s.d listener){
        listeners.add(listener);
    }

    public void removeListener(com.google.android.gms.ads.s.d listener){
        listeners.remove(listener);
    }
}
