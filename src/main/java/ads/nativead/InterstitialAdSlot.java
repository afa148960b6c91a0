/*
 * AdSlot around an InterstitialAd that is created in onActivityCreated with the application
 * context; it relays the ad's closed and loaded events to every registered AdListener. The loaded
 * flag is set by that loaded event and cleared by load and show, so isReady needs both the flag
 * and the SDK's isLoaded. load and show depend on createInterstitial having run. Before that, or
 * after release clears the ad, load only logs the resulting exception and isReady is false.
 */
package ads.nativead;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import app.analytics.EventLogger;
import app.collection.ArrayItemStore;
import app.collection.ItemStore;
import app.core.AppController;
import app.logging.DebugLog;

public class InterstitialAdSlot extends AdSlot {
    private InterstitialAd interstitialAd;
    /**
     * Listeners added here receive onAdClosed and onAdLoaded from the ad; removeListener stops
     * that.
     */
    private final ItemStore<AdListener> callbacks = new ArrayItemStore<>();

    private boolean showRequested = false;
    private boolean loaded = false;

    @Override
    void release() {
        this.interstitialAd = null;
    }

    public void removeListener(AdListener listener) {
        callbacks.remove(listener);
    }

    /**
     * Shows only when loaded, not blocked by showRequested, past the native counter and ready.
     * Recording the interstitial time then affects the next updateNativeCounter.
     */
    public void showIfReady() {
        if (!loaded) return;

        // setShowRequested(true) holds off this automatic path until it is set back to false.
        if (showRequested) return;

        if (!AppController.INSTANCE.scanner.hasNativeCounterReached()) return;

        if (!isReady()) return;

        show();
        AppController.INSTANCE.scanner.saveInterstitialTime();
        EventLogger.logSelectContent("play_int_ad_show");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
    }

    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        super.onActivityCreated(activity, savedInstanceState);

        createInterstitial(activity.getApplicationContext());
    }

    public boolean isReady() {
        return null != interstitialAd && interstitialAd.isLoaded() && loaded;
    }

    private void createInterstitial(final Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AppController.INSTANCE.scanner.getInterstitialAdUnitId());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                for (AdListener callback : callbacks.getItems()) {
                    callback.onAdClosed();
                }
            }

            @Override
            public void onAdLoaded() {
                DebugLog.debug("AdManager", "InterstitialAd onAdLoaded");
                // Set only here. load() and show() clear it.
                loaded = true;

                for (AdListener callback : callbacks.getItems()) {
                    callback.onAdLoaded();
                }
            }
        });
    }

    public void addListener(AdListener listener) {
        callbacks.add(listener);
    }

    public void load() {
        AdRequest adRequest = new AdRequest.Builder().build();

        try {
            interstitialAd.loadAd(adRequest);
        } catch (RuntimeException exception) {
            DebugLog.logException(exception);
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }

        // Cleared after requesting, so an earlier ad is not reported ready again until the new
        // request's loaded event sets the flag.
        loaded = false;
    }

    public void show() {
        if (!isReady()) return;

        interstitialAd.show();
        // Clearing the flag stops a second show of the same ad until the next load completes.
        loaded = false;
    }

    public void setShowRequested(boolean value) {
        showRequested = value;
    }
}
