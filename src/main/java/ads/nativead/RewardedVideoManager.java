/*
 * Wraps the SDK's rewarded video ad for one activity. loadAd requests an ad, and the SDK listener
 * tracks the loading and loaded flags and forwards load, reward, close and failure events to the
 * registered listeners. showAd plays the ad once both the SDK and the loaded flag agree it is
 * ready. The activity's pause, resume and destroy reach the ad through a lifecycle callback
 * registered in the constructor. A typical cycle is loadAd, onRewardedVideoAdLoaded, showAd,
 * onRewardedVideoAdClosed, after which loadAd may be called again.
 */
package ads.nativead;

import android.app.Activity;
import android.os.Bundle;

import app.collection.ArrayItemStore;
import app.collection.ItemStore;
import app.core.AppController;
import app.logging.DebugLog;
import app.ui.ActivityCallback;
import app.ui.ActivityCallbackRegistrar;

public class RewardedVideoManager {

    private static final String TAG = "k";

    /**
     * loading is true from loadAd until the load succeeds or fails. rewardedAdLoaded is true from
     * a successful load until the ad is closed.
     */
    private boolean loading = false;
    private boolean rewardedAdLoaded = false;

    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;

    private ItemStore<com.google.android.gms.ads.reward.RewardedVideoAdListener> listeners = new ArrayItemStore<>();

    /**
     * The activity must implement ActivityCallbackRegistrar, or the cast throws
     * ClassCastException. The registered callback forwards resume, pause and destroy to the ad.
     */
    public RewardedVideoManager(Activity activity) {
        rewardedAd = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(activity);
        rewardedAd.setRewardedVideoAdListener(adListener);
        ((ActivityCallbackRegistrar)activity).registerCallback(activityCallback);
    }

    public void showAd(){
        if (isReady()) {
            rewardedAd.show();
        }
    }

    /**
     * Both checks must pass: the SDK's own isLoaded and this class's flag, which turns false as
     * soon as a shown ad is closed.
     */
    public boolean isReady(){
        return rewardedAd.isLoaded() && rewardedAdLoaded;
    }

    /**
     * Ignored while a request is in flight or an unshown ad is loaded, so repeated calls issue one
     * request. After a failure only loading is cleared, so the next call retries. After a close
     * rewardedAdLoaded is cleared, so the next call loads a fresh ad. The ad unit id comes from
     * AppController.INSTANCE.scanner.
     */
    public void loadAd(){

        if (loading || rewardedAdLoaded) {
            return;
        }

        loading = true;
        rewardedAdLoaded = false;
        com.google.android.gms.ads.AdRequest.Builder adBuilder = new com.google.android.gms.ads.AdRequest.Builder();
        rewardedAd.loadAd(AppController.INSTANCE.scanner.getBannerAdUnitId(), adBuilder.build());
    }

    /**
     * Load, close, reward and failure are forwarded to listeners; the other events are ignored here.
     */
    private final com.google.android.gms.ads.reward.RewardedVideoAdListener adListener = new com.google.android.gms.ads.reward.RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            DebugLog.debug(TAG, "onRewardedVideoAdLoaded");
            loading = false;
            rewardedAdLoaded = true;
            for (com.google.android.gms.ads.reward.RewardedVideoAdListener next : listeners.getItems()) {
                next.onRewardedVideoAdLoaded();
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewarded(com.google.android.gms.ads.reward.RewardItem reward) {
            DebugLog.debugFormat(TAG, "onRewarded! currency: %s, amount: %d",
                    reward.getType(), reward.getAmount());

            for (com.google.android.gms.ads.reward.RewardedVideoAdListener next : listeners.getItems()) {
                next.onRewarded(reward);
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            rewardedAdLoaded = false;
            for (com.google.android.gms.ads.reward.RewardedVideoAdListener next : listeners.getItems()) {
                next.onRewardedVideoAdClosed();
            }
        }

        @Override
        public void onRewardedVideoCompleted() {

        }

        // Clears loading but leaves rewardedAdLoaded false, so isReady stays false and a later
        // loadAd can retry.
        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            DebugLog.debugFormat(TAG, "onRewardedVideoAdFailedToLoad: %d", errorCode);
            loading = false;
            for (com.google.android.gms.ads.reward.RewardedVideoAdListener next : listeners.getItems()) {
                next.onRewardedVideoAdFailedToLoad(errorCode);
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
            rewardedAd.resume(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            rewardedAd.pause(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            rewardedAd.destroy(activity);
        }

        @Override
        public void onActivityRestoreInstanceState(Activity activity, Bundle savedInstanceState) {

        }
    };

    public void addListener(com.google.android.gms.ads.reward.RewardedVideoAdListener listener){
        listeners.add(listener);
    }

    public void removeListener(com.google.android.gms.ads.reward.RewardedVideoAdListener listener){
        listeners.remove(listener);
    }
}
