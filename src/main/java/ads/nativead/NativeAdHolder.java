package ads.nativead;

/**
 * Wraps one unified native ad for rendering by a UnifiedNativeHolder.
 */
public class NativeAdHolder extends NativeAdRenderer<com.google.android.gms.ads.formats.j, UnifiedNativeHolder> {

    public NativeAdHolder(com.google.android.gms.ads.formats.j ad) {
        super(ad);
    }

    @Override
    void bind(){
        // The holder's ad view is released before the ad itself, so the view no longer refers to
        // the ad.
        UnifiedNativeHolder holder = getHolder();
        if (holder != null) {
            holder.destroyAd();
        }
        getAd().a();
    }

}
