/*
 * Stands in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdRequest): a request carries nothing,
 * since the stand-in fetches no ad.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
