/*
 * Singleton placeholder slot returned by takeInterstitial when no ad is ready.
 */
package ads.nativead;

public class AdState extends AdSlot {
    public static final AdSlot INSTANCE = new AdState();

    private AdState() {
        super();
    }

    @Override
    void release() {
    }
}
