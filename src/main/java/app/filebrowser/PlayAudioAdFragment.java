/*
 * Shows one ad inside ad_container, trying a native ad first and a banner second, and forwards the
 * fragment's lifecycle callbacks to whichever ad slot adPlayer holds. loadAd runs on every resume
 * but acts only while adPlayer still holds the AdState.INSTANCE sentinel. Once a take from
 * AppController's scanner leaves any other value there, no further attempt is made until
 * onDestroyView passes on the destroy event and restores the sentinel. adContainer is looked up in
 * onViewCreated, and loadAd relies on onResume coming after that.
 */
package app.filebrowser;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ads.nativead.AdSlot;
import ads.nativead.AdState;
import ads.nativead.BannerAd;
import ads.nativead.NativeAdHolder;
import ads.nativead.NativeAdRenderer;
import ads.nativead.UnifiedNativeHolder;
import ads.nativead.UnifiedViewIdsBuilder;
import app.analytics.MissingAttributeException;
import app.core.AppController;
import app.logging.DebugLog;
import app.ui.BaseFragment;

import com.renvatec.nomedia.R;

/**
 * Used as the ad page of PlayAudioFragment's pager. That pager creates it once and reuses it.
 */
public class PlayAudioAdFragment extends BaseFragment {

    /**
     * AdState.INSTANCE marks "nothing shown yet"; the lifecycle methods forward to it
     * unconditionally, so it must never be null.
     */
    private AdSlot adPlayer = AdState.INSTANCE;
    /**
     * Ad views are added to this container. It is made visible only after an ad has been bound or
     * attached.
     */
    private LinearLayout adContainer;

    /**
     * Native is tried before banner. When showNativeAd fails, showBannerAd takes again and
     * overwrites whatever the native take left in adPlayer. A page that already shows an ad keeps
     * it across resumes because of the sentinel check.
     */
    private void loadAd() {
        if (!isAttached()) {
            return;
        }

        if (adPlayer != AdState.INSTANCE) {
            return;
        }
        if (showNativeAd()) {
            return;
        }
        if (showBannerAd()) {
            return;
        }
    }

    private boolean showBannerAd() {
        if (!isAttached()) {
            return false;
        }
        // adPlayer is overwritten even when the returned slot is not a banner, so a failed attempt
        // leaves a non-sentinel value and loadAd will not retry.
        adPlayer = AppController.INSTANCE.scanner.takeInterstitial("banner_play");
        if (adPlayer instanceof BannerAd) {
            BannerAd ad = (BannerAd) adPlayer;
            ad.attach(null, adContainer);

            adContainer.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    private boolean showNativeAd() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        adPlayer = AppController.INSTANCE.scanner.takeInterstitial("native_play");
        try {
            // The scanner may return a slot that is not a native holder. In that case nothing is
            // inflated, and false lets loadAd go on to the banner.
            if (adPlayer instanceof NativeAdHolder) {
                NativeAdRenderer holder = (NativeAdHolder) adPlayer;
                // The view is inflated with attachToRoot false so it can be added explicitly after
                // removeAllViews clears any earlier ad view.
                View rootView = activity.getLayoutInflater().inflate(R.layout.ad_native_unified_play, adContainer, false);
                UnifiedViewIdsBuilder builder = new UnifiedViewIdsBuilder();
                builder.setDefaultIds();
                builder.setMainImageId(View.NO_ID);
                UnifiedNativeHolder unifiedHolder = new UnifiedNativeHolder(rootView, builder);
                holder.bind(unifiedHolder);

                adContainer.removeAllViews();
                adContainer.addView(unifiedHolder.getRootView());

                adContainer.setVisibility(View.VISIBLE);
                return true;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
            AppController.INSTANCE.errorReporter.recordException(new MissingAttributeException(e));
        }
        return false;
    }

    // --------------------------------------------------
    // life cycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_audio_page_ad, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Forwards fragment lifecycle events to the current slot; before an ad is loaded this goes
        // to AdState.INSTANCE.
        adPlayer.onActivityCreated(getActivity(), savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adContainer = findView(R.id.ad_container);
    }

    @Override
    public void onStart() {
        super.onStart();
        adPlayer.onActivityStarted(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        adPlayer.onActivityResumed(getActivity());
        // loadAd runs after the resume callback has already been forwarded, so a slot taken here
        // does not receive this onActivityResumed call.
        loadAd();
    }

    @Override
    public void onPause() {
        super.onPause();
        adPlayer.onActivityPaused(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        adPlayer.onActivityStopped(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        adPlayer.onActivityDestroyed(getActivity());
        // Later lifecycle calls go to the sentinel again, and a recreated view can take a new
        // slot.
        adPlayer = AdState.INSTANCE;
    }
}
