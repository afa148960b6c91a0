package ads.nativead;

/**
 * Receives AdManager results. A failed load is reported through onAdFailedToLoad, with the placement
 * only.
 */
public interface AdLoadListener {
    void onAdFailedToLoad(String placement);
    /**
     * Called after the slot is stored, so takeInterstitial(placement) can return it from inside
     * this callback.
     */
    void onAdLoaded(String placement, AdSlot ad);
}
