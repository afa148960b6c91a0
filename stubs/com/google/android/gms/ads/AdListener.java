/*
 * Stands in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdListener): the callbacks an AdView,
 * InterstitialAd or AdLoader of this stand-in reports to. Every callback does nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
