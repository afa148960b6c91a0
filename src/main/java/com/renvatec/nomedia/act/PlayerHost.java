package com.renvatec.nomedia.act;

import ads.nativead.NativeAdManager;
import ads.nativead.RewardedVideoManager;

/**
 * Callbacks a player screen exposes: playback position in seconds and the ad managers it owns.
 */
public interface PlayerHost {

    void setPosition(int seconds);

    int getPosition();

    RewardedVideoManager getRewardedVideoManager();

    NativeAdManager getNativeAdManager();
}
