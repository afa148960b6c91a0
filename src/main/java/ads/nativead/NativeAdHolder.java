/*
 * Renderer for a unified native ad. Its release first tears down the bound holder's ad view, if
 * there is one, and then destroys the ad itself.
 */
package ads.nativead;

public class NativeAdHolder extends NativeAdRenderer<com.google.android.gms.ads.formats.UnifiedNativeAd, UnifiedNativeHolder> {

    public NativeAdHolder(com.google.android.gms.ads.formats.UnifiedNativeAd ad) {
        super(ad);
    }

    @Override
    void release(){
        UnifiedNativeHolder holder = getTarget();
        if (holder != null) {
            holder.destroyAd();
        }
        getSource().destroy();
    }

}
