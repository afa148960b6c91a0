/*
 * Stands in for the Google Mobile Ads SDK (com.google.android.gms.ads.MobileAds), which no package registry
 * here serves. It reaches no ad network: initialize does nothing and the rewarded video ad it hands out is the
 * local placeholder in reward.StandInRewardedVideoAd.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.StandInRewardedVideoAd;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        // Nothing to set up: no network, no account.
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new StandInRewardedVideoAd(context);
    }
}
