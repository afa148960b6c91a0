package com.renvatec.nomedia.act;

import ads.nativead.InterstitialAdSlot;
import ads.nativead.RewardedVideoManager;
import app.core.MediaScanService;

/**
 * What the main screen's fragments ask of their host: the selected browse mode (1 folder list,
 * 2 file browser), the ad objects it owns and the media scanner.
 */
public interface PlayerHost {

    void setPage(int mode);

    int getPage();

    RewardedVideoManager getRewardedVideoManager();

    InterstitialAdSlot getInterstitialAd();

    /** The same interstitial, as the side menu's "ad plus" row shows it. */
    InterstitialAdSlot getAdPlusManager();

    MediaScanService getMediaScanner();
}
