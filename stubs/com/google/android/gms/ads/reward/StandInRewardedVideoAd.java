/*
 * Part of the stand-in for the Google Mobile Ads SDK (not a class of the SDK): the rewarded video ad that the
 * stand-in MobileAds hands out. It answers unpaid: loadAd posts the load to the main looper and reports
 * onRewardedVideoAdLoaded (onRewardedVideoAdFailedToLoad(1) without an ad unit id); show displays a short "Ad"
 * toast as the placeholder, reports opened and started and then, posted, closed, always with no reward.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;

public final class StandInRewardedVideoAd implements RewardedVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public StandInRewardedVideoAd(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd(final String adUnitId, AdRequest request) {
        if (request == null) throw new NullPointerException("request");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) return;
                if (adUnitId == null || adUnitId.isEmpty()) {
                    listener.onRewardedVideoAdFailedToLoad(1);
                    return;
                }
                loaded = true;
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void show() {
        if (!loaded) return;
        loaded = false;
        Toast.makeText(context, "Ad", Toast.LENGTH_SHORT).show();
        if (listener != null) {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRewardedVideoAdClosed();
            }
        });
    }

    @Override
    public void resume(Context context) {
    }

    @Override
    public void pause(Context context) {
    }

    @Override
    public void destroy(Context context) {
        destroyed = true;
        loaded = false;
        handler.removeCallbacksAndMessages(null);
    }
}
