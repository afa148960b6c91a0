/*
 * Fills a UnifiedNativeAdView layout from a UnifiedNativeAd. bindViews adds the unified ad view to
 * the asset views found by the base class. onBind copies headline, body, icon, first image and
 * call to action into whichever views exist and registers each with the ad view. destroyAd and
 * clearImages release what was bound.
 */
package ads.nativead;

import android.view.View;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

public class UnifiedNativeHolder extends AdViewHolder<NativeAdHolder, UnifiedViewIdsBuilder> {

    protected UnifiedNativeAdView unifiedAdView;

    public UnifiedNativeHolder(View itemView, UnifiedViewIdsBuilder ids) {
        super(itemView, ids);
    }

    /**
     * The base constructor calls this, so unifiedAdView is set before this class's constructor
     * body runs. Its id defaults to -1, and onBind, destroyAd and clearImages all use it without a
     * null check, so unifiedAdViewId must be set.
     */
    @Override
    protected void bindViews() {
        super.bindViews();
        unifiedAdView = findView(ids.unifiedAdViewId);
    }

    void destroyAd(){
        unifiedAdView.setMediaView(null);
        unifiedAdView.destroy();
    }

    /**
     * Also requires iconView and mainImageView to have been found, since both are used without a
     * null check.
     */
    public void clearImages() {
        unifiedAdView.setMediaView(null);
        iconView.setImageDrawable(null);
        mainImageView.setImageDrawable(null);
    }

    @Override
    void onBind(NativeAdHolder adInterface) {
        super.onBind(adInterface);

        com.google.android.gms.ads.formats.UnifiedNativeAd nativeAd = adInterface.getSource();

        // Set the ad assets.
        if (headlineView != null){
            String headLine = nativeAd.getHeadline();
            headlineView.setText(headLine);
            unifiedAdView.setHeadlineView(headlineView);
        }
        if (bodyView != null){
            String body = nativeAd.getBody();
            bodyView.setText(body);
            unifiedAdView.setBodyView(bodyView);
        }

        com.google.android.gms.ads.formats.NativeAd.Image icon = nativeAd.getIcon();
        if (icon != null && iconView != null){
            iconView.setImageDrawable(icon.getDrawable());
            unifiedAdView.setIconView(iconView);
        }
        //todo mediaView is null?
        if (mediaView != null){
            unifiedAdView.setMediaView(mediaView);
        }

        // Only the first image is shown; a null or empty list leaves mainImageView untouched.
        List<com.google.android.gms.ads.formats.NativeAd.Image> images = nativeAd.getImages();
        if (images != null && images.size() > 0){
            if (mainImageView !=  null){
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            }
        }


        com.google.android.gms.ads.VideoController mVideoController = nativeAd.getVideoController();
        if (mVideoController != null && mVideoController.hasVideoContent()){

            mVideoController.setVideoLifecycleCallbacks(new com.google.android.gms.ads.VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }

        String callToAction = nativeAd.getCallToAction();
        if (callToActionView != null){
            callToActionView.setText(callToAction);
            unifiedAdView.setCallToActionView(callToActionView);
        }

        // Called last, after every asset view has been registered with the ad view.
        unifiedAdView.setNativeAd(nativeAd);
    }
}
