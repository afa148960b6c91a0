/*
 * A pager page that shows one ad taken from the page callback. onViewCreated finds the ad
 * container and calls loadAd. loadAd takes an ad from pageCallback only while the slot still holds
 * the AdState.INSTANCE sentinel, then tries the native renderer and falls back to the banner.
 * onDestroyView resets the slot to the sentinel and empties the container, so a recreated view
 * fetches and shows a fresh ad. Errors while rendering the native path are logged and reported
 * instead of thrown.
 */
package app.filebrowser;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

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
import com.renvatec.nomedia.R;

public class AdPageFragment extends PageFragment {

    /**
     * AdState.INSTANCE means no ad has been taken yet; loadAd only fetches while it holds this
     * value.
     */
    private AdSlot adHolder = AdState.INSTANCE;

    /**
     * Set in onViewCreated; onDestroyView dereferences it, so it assumes onViewCreated has already
     * run.
     */
    private LinearLayout adContainer;


    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(getLayoutId(), container, false);

    }

    /**
     * Subclasses may return another layout, but it must still contain ad_container, since
     * onViewCreated looks that id up.
     */
    protected int getLayoutId() {

        return R.layout.fragment_page_ad;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        //need reload when open pager again
        adHolder = AdState.INSTANCE;

        // Empties the container so the old ad view is not left behind when the page is shown
        // again.
        adContainer.removeAllViews();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        adContainer = findView(R.id.ad_container);

        loadAd();

    }

    /**
     * Returns true only when the slot is a NativeAdHolder and binding succeeds. A missing activity
     * or any exception yields false, so loadAd goes on to try the banner path.
     */
    private boolean showNativeAd() {

        Activity activity = getActivity();

        if (activity == null) {

            return false;

        }

        try {

            if (adHolder instanceof NativeAdHolder) {

                NativeAdRenderer nativeAd = ((NativeAdHolder) adHolder);

                UnifiedNativeHolder holder = createAdView(activity.getLayoutInflater(), adContainer);

                nativeAd.bind(holder);

                // Cleared just before adding, so the container holds only the newly bound ad view.
                adContainer.removeAllViews();

                adContainer.addView(holder.getRootView());

                adContainer.setVisibility(View.VISIBLE);

                return true;

            }

        } catch (Exception e) {

            DebugLog.logException(e);

            // The failure is reported wrapped in MissingAttributeException, and the method then
            // returns false.
            AppController.INSTANCE.errorReporter.recordException(new MissingAttributeException(e));

        }

        return false;

    }

    /**
     * Runs from onViewCreated, once adContainer is set, so the show methods render into it.
     */
    private void loadAd() {

        if (!isAdded()) {

            return;

        }

        if (adHolder != AdState.INSTANCE) {

            return;

        }

        // Without a callback the slot stays the sentinel, so no ad is taken for this view.
        if (pageCallback == null) {

            return;

        }

        this.adHolder = pageCallback.getAd();

        // The callback may have no ad ready; the slot stays the sentinel so a later call can retry.
        if (adHolder == AdState.INSTANCE) {

            return;

        }

        // Native is tried before banner. If the ad is neither type, the slot keeps it but nothing
        // is shown, and no new ad is fetched until onDestroyView resets the slot.
        if (showNativeAd()) {

            return;

        }

        if (showBannerAd()) {

            return;

        }

    }

    private boolean showBannerAd() {

        if (!isAdded()) {

            return false;

        }

        if (adHolder instanceof BannerAd) {

            ((BannerAd) adHolder).attach(null, adContainer);

            // The container is made visible only after the banner has been attached.
            adContainer.setVisibility(View.VISIBLE);

            return true;

        }

        return false;

    }

    /**
     * Protected so a subclass can supply a different native layout or id set; the result is bound
     * by showNativeAd.
     */
    protected UnifiedNativeHolder createAdView(LayoutInflater inflater, ViewGroup container) {

        View adView = inflater.inflate(R.layout.ad_native_unified_play, container, false);

        UnifiedViewIdsBuilder ids = new UnifiedViewIdsBuilder();

        ids.setDefaultIds();

        // With NO_ID the unified layout is bound without a main image.
        ids.setMainImageId(View.NO_ID);

        return new UnifiedNativeHolder(adView, ids);

    }

}
