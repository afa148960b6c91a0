/*
 * Per-page view state: a display mode fixed at construction, the current MediaFile, an ad slot and
 * whether the ad fits.
 */
package app.files;

import ads.nativead.AdSlot;
import ads.nativead.AdState;

public class ViewState {

    private final int mode;
    private MediaFile file;
    /**
     * The ad for this page, defaulting to AdState.INSTANCE.
     */
    private AdSlot ad = AdState.INSTANCE;
    /**
     * Null until setAdFits is called, so callers can tell an unknown fit from true or false.
     */
    private Boolean adFits = null;

    public ViewState(int mode) {
        this.mode = mode;
    }

    public void setFile(MediaFile file) { this.file = file; }

    public Boolean getAdFits() { return this.adFits; }

    public MediaFile getFile() { return this.file; }

    public boolean isSingle() {
        return this.mode == 1;
    }

    public void setAd(AdSlot ad) {
        this.ad = ad;
    }

    public AdSlot getAd() { return this.ad; }

    public void setAdFits(Boolean adFits) { this.adFits = adFits; }
}
