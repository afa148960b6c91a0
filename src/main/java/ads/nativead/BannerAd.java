/*
 * AdSlot wrapping an AdView: loadAd sends a plain AdRequest, isExpired turns true 30 minutes
 * (1,800,000 ms) after getLoadTime, and attach or attachTo place the view in a container. With the
 * no-argument constructor the view is null, and both attach methods then return at once.
 */
package ads.nativead;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BannerAd extends AdSlot {
    private AdView adView;

    private BannerLoadListener loadListener;

    public BannerAd() {

    }

    public BannerAd(AdView adView) {
        this.adView = adView;
    }

    @Override
    public boolean isExpired() {
        return System.currentTimeMillis() - getLoadTime() > 1800000L;
    }

    @Override
    void release() {
    }

    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
    }

    /**
     * The listener's onAttach runs only while the view has no parent; if it adds the view
     * somewhere, the addView below is skipped, and a view that already has a parent is left where
     * it is.
     */
    public void attach(BannerLoadListener listener, ViewGroup parent) {
        if (adView == null) return;

        if (null != listener && null == adView.getParent()) {
            listener.onAttach(adView);
        }

        if (null != parent && null == adView.getParent()) {
            parent.addView(adView);
        }
    }

    /**
     * Moves the view by removing it from any current parent first, since addView rejects a child
     * that already has a parent.
     */
    public void attachTo(ViewGroup parent) {
        if (adView == null) return;

        if (null == parent) return;

        ViewGroup adParent = (ViewGroup) adView.getParent();
        if (null != adParent) {
            adParent.removeView(adView);
        }

        parent.addView(adView);
    }

    // Never registered with the ad view
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            markLoaded();

            adView.setVisibility(View.VISIBLE);
            if (null != loadListener) {
                loadListener.onAdLoaded();
            }
        }
    };

    /**
     * An AdListener that is also told when a BannerAd hands over its view in attach.
     */
    public static abstract class BannerLoadListener extends AdListener {
        public abstract void onAttach(AdView adView);
    }
}
