/*
 * Loads ads per placement string, keeps the result in loadedAds, and tracks persisted timers that
 * pace when ads are shown. loadBanner and loadNativeBanner start a request only when the placement
 * is neither loading nor holding a ready slot. The SDK callback then clears the loading flag,
 * stores the slot and reports through the AdLoadListener. Callers check isInterstitialReady and
 * claim the slot with takeInterstitial. A banner close time, an interstitial time and a native
 * counter are read lazily from preferences under keys s001, s010 and s110, and written back
 * whenever they change.
 */
package ads.nativead;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.renvatec.nomedia.R;

import app.core.AppController;
import app.logging.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class AdManager {
    /**
     * Result of the last updateNativeCounter call, returned by hasNativeCounterReached; false
     * until that method first runs.
     */
    private boolean randomPassed = false;

    /**
     * -1 marks a value not yet read from preferences; the load methods fill it once, and the save
     * and update methods overwrite it.
     */
    private long lastInterstitialTime = -1;
    private long lastRefreshTime = -1;
    private long nativeCounter = -1;

    /**
     * A slot stays here until takeInterstitial removes it or isInterstitialReady drops it on
     * expiry.
     */
    private Map<String, AdSlot> loadedAds = new HashMap<>();
    private final Context context;
    private AdLoadListener listener;

    /**
     * Per-placement in-flight flag, set only after a request is issued without throwing and
     * cleared by either SDK callback; a missing entry counts as not loading.
     */
    private final Map<String, Boolean> loadingFlags = new HashMap<String, Boolean>() ;

    public AdManager(Context context) {
        this.context = context;

        // Initializes the Mobile Ads SDK with the app ID from string resources on every
        // construction.
        MobileAds.initialize(context, context.getString(R.string.admob_app_id));
    }

    private boolean isLoading(String placement) {
        Boolean loading = loadingFlags.get(placement);
        return loading == null ? false : loading.booleanValue();
    }

    /**
     * Returns the cached close time or reads key s001 once; a missing key yields 0, which makes
     * isExpired true.
     */
    private long loadLastRefreshTime() {
        if (lastRefreshTime != -1) {
            return lastRefreshTime;
        }

        lastRefreshTime = AppController.INSTANCE.appSettings.getPrefs().getLong("s001", 0);
        return lastRefreshTime;
    }

    /**
     * Each unit-ID helper picks between two fixed IDs via isTestMode; getUnitIdForPlacement
     * chooses which helper serves a placement.
     */
    private String interstitialAdUnitId() {
        if (isTestMode()) {
            return "ca-app-pub-3940256099942544/6300978111";
        }

        return "ca-app-pub-0000000000000000/0000000001";
    }

    private String bannerAdUnitId() {
        if (isTestMode()) {
            return "ca-app-pub-3940256099942544/6300978111";
        }

        return "ca-app-pub-0000000000000000/0000000002";
    }

    private String nativeAdUnitId() {
        if (isTestMode()) {
            return "ca-app-pub-3940256099942544/1044960115";
        }

        return "ca-app-pub-0000000000000000/0000000003";
    }

    /**
     * Same lazy pattern for key s010; a stored 0 puts updateNativeCounter on its non-random
     * branch.
     */
    private long loadLastInterstitialTime() {
        if (lastInterstitialTime != -1) {
            return lastInterstitialTime;
        }

        lastInterstitialTime = AppController.INSTANCE.appSettings.getPrefs().getLong("s010", 0);
        return lastInterstitialTime;
    }

    /**
     * Lazy read of key s110, defaulting to 0 so the first updateNativeCounter call produces 1.
     */
    private long loadNativeCounter() {
        if (nativeCounter != -1) {
            return nativeCounter;
        }

        nativeCounter = AppController.INSTANCE.appSettings.getPrefs().getLong("s110", 0);
        return nativeCounter;
    }

    private String nativeBannerAdUnitId() {
        if (isTestMode()) {
            return "ca-app-pub-3940256099942544/6300978111";
        }

        return "ca-app-pub-0000000000000000/0000000004";
    }

    private String nativeListAdUnitId() {
        if (isTestMode()) {
            return "ca-app-pub-3940256099942544/1044960115";
        }

        return "ca-app-pub-0000000000000000/0000000005";
    }

    private String gridAdUnitId() {
        if (isTestMode()) {
            return "ca-app-pub-3940256099942544/6300978111";
        }

        return "ca-app-pub-0000000000000000/0000000006";
    }

    private String nativePlayAdUnitId() {
        if (isTestMode()) {
            return "ca-app-pub-3940256099942544/1044960115";
        }

        return "ca-app-pub-0000000000000000/0000000007";
    }

    private String nativeFileBannerAdUnitId() {
        if (isTestMode()) {
            return "ca-app-pub-3940256099942544/1044960115";
        }

        return "ca-app-pub-0000000000000000/0000000008";
    }

    private String nativeSearchAdUnitId() {
        if (isTestMode()) {
            return "ca-app-pub-3940256099942544/1044960115";
        }

        return "ca-app-pub-0000000000000000/0000000009";
    }



    private long currentTime() {
        return System.currentTimeMillis();
    }

    public String getBannerAdUnitId() {
        if (isTestMode()) {
            return "ca-app-pub-3940256099942544/5224354917";
        }

        return "ca-app-pub-0000000000000000/0000000010";
    }

    public String getInterstitialAdUnitId() {
        if (isTestMode()) {
            return "ca-app-pub-3940256099942544/1033173712";
        }

        return "ca-app-pub-0000000000000000/0000000011";
    }

    public String getNativeAdUnitId() {
        if (isTestMode()) {
            return "ca-app-pub-3940256099942544/1033173712";
        }

        return "ca-app-pub-0000000000000000/0000000012";
    }


    private boolean isTestMode() {
        return false;
    }


    /**
     * Warms both timestamp caches from preferences; calls after the first read change nothing.
     */
    public void refreshAppOpenTime() {
        loadLastRefreshTime();
        loadLastInterstitialTime();
    }

    /**
     * Persisting the current time keeps isExpired false for the next 30 minutes, and this holds
     * across restarts too.
     */
    public void saveBannerCloseTime() {
        lastRefreshTime = currentTime();

        AppController.INSTANCE.appSettings.putLong("s001", lastRefreshTime);
    }

    /**
     * Package-private; recording the current time sends the next 30 minutes of updateNativeCounter
     * calls through the random branch.
     */
    void saveInterstitialTime() {
        lastInterstitialTime = currentTime();

        AppController.INSTANCE.appSettings.putLong("s010", lastInterstitialTime);
    }

    /**
     * Increments a persisted counter and decides randomPassed. Every 8th call can pass. If the
     * last interstitial time is within 30 minutes (1,800,000 ms), a random true is also needed.
     */
    public void updateNativeCounter() {
        nativeCounter = loadNativeCounter();
        nativeCounter++;

        // Stored before deciding, so every call advances the saved count whether or not it passes;
        // a stored 7 becomes 8 here, the next candidate.
        AppController.INSTANCE.appSettings.putLong("s110", nativeCounter);

        randomPassed = false;

        // For example, counter 16 with the last interstitial 40 minutes ago passes. Counter 16
        // with an interstitial 10 minutes ago passes only on a random true.
        if (currentTime() - loadLastInterstitialTime() > 1800000L) {
            this.randomPassed = (nativeCounter % 8) == 0;
            return;
        }

        this.randomPassed = (nativeCounter % 8) == 0
                && AppController.INSTANCE.random.nextBoolean();
    }

    public boolean hasNativeCounterReached() {
        return this.randomPassed;
    }

    /**
     * Returns false when there is no slot, and also for an expired slot after removing and
     * releasing it, so an expired entry does not linger and a new load can start. Otherwise it
     * returns true unless the slot is the AdState sentinel.
     */
    public boolean isInterstitialReady(String placement) {
        AdSlot slot = loadedAds.get(placement);
        if (null == slot) {
            return false;
        } else if (slot.isExpired()) {
            loadedAds.remove(placement);
            slot.release();
            return false;
        }

        return slot != AdState.INSTANCE;
    }

    /**
     * Loads a BANNER-size AdView for the placement through loadBanner, not an InterstitialAd.
     */
    public void loadInterstitial(String placement) {
        loadBanner(placement, AdSize.BANNER);
    }

    /**
     * Skips when a request is pending or an unexpired slot is held, so each placement has at most
     * one request in flight.
     */
    public void loadNativeBanner(String placement) {
        if (isLoading(placement)) return;

        if (isInterstitialReady(placement)) return;

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        final NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        final AdLoader.Builder builder = new AdLoader.Builder(context, getUnitIdForPlacement(placement));
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                DebugLog.debug("AdManager", "loadNativeBanner - > onUnifiedNativeAdLoaded: " + ad.getVideoController().hasVideoContent() + ", " + placement);
                setLoading(placement, false);

                AdSlot adSlot = new NativeAdHolder(ad);
                adSlot.markLoaded();

                loadedAds.put(placement, adSlot);
                listener.onAdLoaded(placement, adSlot);
            }
        });

        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                DebugLog.debug("AdManager", "loadNativeBanner - > onAdFailedToLoad: " + errorCode + ", " + placement);
                setLoading(placement, false);

                listener.onAdFailedToLoad(placement);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.build();
        AdRequest.Builder adBuilder = new AdRequest.Builder();

        // The loading flag is set only if loadAd returns normally; if it throws, the exception is
        // logged, the flag stays clear and the next call retries.
        try {
            adLoader.loadAd(adBuilder.build());
            setLoading(placement, true);
        } catch (RuntimeException e) {
            DebugLog.logException(e);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Uses a MEDIUM_RECTANGLE AdView through loadBanner.
     */
    public void loadNative(String placement) {
        loadBanner(placement, AdSize.MEDIUM_RECTANGLE);
    }

    /**
     * Checks run top to bottom and the first match returns. Any name starting with native_play,
     * such as native_play_list, falls through to the search ID, and unknown placements yield an
     * empty unit ID.
     */
    private String getUnitIdForPlacement(String placement) {
        if ("banner_main".equals(placement)) {
            return interstitialAdUnitId();
        } if ("banner_scan_log".equals(placement)) {
            return gridAdUnitId();
        } if ("banner_grid".equals(placement)) {
            return gridAdUnitId();
        } if ("banner_play".equals(placement)) {
            return gridAdUnitId();
        } if ("banner_file_bs".equals(placement)) {
            return bannerAdUnitId();
        } if ("banner_play_large".equals(placement)) {
            return nativeBannerAdUnitId();
        } if ("native_scan_log".equals(placement)) {
            return nativePlayAdUnitId();
        } if ("native_grid".equals(placement)) {
            return nativePlayAdUnitId();
        } if ("native_file_bs_banner".equals(placement)) {
            return nativeFileBannerAdUnitId();
        } if ("native_list".equals(placement)) {
            return nativeListAdUnitId();
        } if ("native_list_search".equals(placement)) {
            return nativeListAdUnitId();
        } if ("native_file_bs_list".equals(placement)) {
            return nativeAdUnitId();
        } if ("native_play".equals(placement)) {
            return nativeSearchAdUnitId();
        } if ("native_play_fs".equals(placement)) {
            return nativeSearchAdUnitId();
        } if (placement.startsWith("native_play")) {
            return nativeSearchAdUnitId();
        }

        return "";
    }

    /**
     * Must be called before any load completes, since every SDK callback here calls listener
     * directly.
     */
    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    public void loadGridBanner() {
        loadBanner("banner_grid", AdSize.BANNER);
    }

    private void setLoading(String placement, boolean value) {
        loadingFlags.put(placement, value);
    }

    /**
     * Sizes an anchored adaptive banner for the given width in the current orientation; this
     * context argument is used only for sizing, while the AdView is built from the field.
     */
    public void loadMainBanner(Context context, int width) {
        loadBanner("banner_main", AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width));
    }

    /**
     * Builds a fresh AdView per accepted call; the slot is created before the listener, so
     * onAdLoaded stores and reports that same BannerAd.
     */
    private void loadBanner(final String placement, AdSize size) {
        if (isLoading(placement)) return;

        if(isInterstitialReady(placement)) return;

        final AdView adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(getUnitIdForPlacement(placement));

        BannerAd slot = new BannerAd(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                DebugLog.debug("AdManager", "loadBanner - > onAdFailedToLoad: " + errorCode);
                setLoading(placement, false);

                listener.onAdFailedToLoad(placement);
            }

            @Override
            public void onAdLoaded() {
                DebugLog.debug("AdManager", "loadBanner - > onAdLoaded: " + placement);

                setLoading(placement, false);
                slot.markLoaded();

                loadedAds.put(placement, slot);
                listener.onAdLoaded(placement, slot);
            }
        });

        try {
            // As in loadNativeBanner, the flag is set only when the request call does not throw.
            slot.loadAd();
            setLoading(placement, true);
        } catch (RuntimeException e) {
            DebugLog.logException(e);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Never returns null: a ready slot is removed and handed over once, and anything else yields
     * AdState.INSTANCE, so callers compare against that sentinel.
     */
    public AdSlot takeInterstitial(String placement) {
        return !isInterstitialReady(placement) ? AdState.INSTANCE : loadedAds.remove(placement);
    }

    /**
     * True once 30 minutes (1,800,000 ms) have passed since saveBannerCloseTime, and always true
     * if that was never saved.
     */
    public boolean isExpired() {
        return currentTime() - loadLastRefreshTime() > 1800000L;
    }
}
