package ads.nativead;

import android.view.View;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

/**
 * Binds a unified native ad's assets into the views of one layout and registers them on the ad
 * view so clicks and impressions are tracked.
 */
public class UnifiedNativeHolder extends AdViewHolder<NativeAdHolder, UnifiedViewIdsBuilder> {

    protected UnifiedNativeAdView unifiedAdView;

    public UnifiedNativeHolder(View itemView, UnifiedViewIdsBuilder ids) {
        super(itemView, ids);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        unifiedAdView = (UnifiedNativeAdView) findView(ids.unifiedAdViewId);
    }

    void destroyAd(){
        // The media view is detached before the ad view is released.
        unifiedAdView.setMediaView(null);
        unifiedAdView.a();
    }

    /**
     * Needs iconView and mainImageView present in the layout; unlike onBind there is no null
     * check.
     */
    public void clearImages() {
        unifiedAdView.setMediaView(null);
        iconView.setImageDrawable(null);
        mainImageView.setImageDrawable(null);
    }

    @Override
    void onBind(NativeAdHolder adInterface) {
        super.onBind(adInterface);

        com.google.android.gms.ads.formats.j nativeAd = adInterface.getAd();

        // Set the ad assets.
        if (headlineView != null){
            String headLine = nativeAd.e();
            headlineView.setText(headLine);
            unifiedAdView.setHeadlineView(headlineView);
        }
        if (bodyView != null){
            String body = nativeAd.c();
            bodyView.setText(body);
            unifiedAdView.setBodyView(bodyView);
        }

        // The icon is optional in the ad; a missing icon leaves the previous drawable in place.
        com.google.android.gms.ads.formats.b_2.b_3 icon = nativeAd.f();
        if (icon != null && iconView != null){
            iconView.setImageDrawable(icon.a());
            unifiedAdView.setIconView(iconView);
        }
        //todo mediaView is null?
        if (mediaView != null){
            unifiedAdView.setMediaView(mediaView);
        }

        List<com.google.android.gms.ads.formats.b_2.b_3> images = nativeAd.g();
        // Only the first image is shown; an empty or null list leaves the view untouched.
        if (images != null && images.size() > 0){
            if (mainImageView !=  null){
                mainImageView.setImageDrawable(images.get(0).a());
            }
        }


        com.google.android.gms.ads.n mVideoController = nativeAd.k();
        if (mVideoController != null && mVideoController.a()){

            mVideoController.a(new com.google.android.gms.ads.n.a_2() {
                @Override
                public void a() {
                    super.a();
                }
            });
        }

        String callToAction = nativeAd.d();
        if (callToActionView != null){
            callToActionView.setText(callToAction);
            unifiedAdView.setCallToActionView(callToActionView);
        }

        // Must come after all asset views are set so the ad view registers them with this ad.
        unifiedAdView.setNativeAd(nativeAd);
    }
}
