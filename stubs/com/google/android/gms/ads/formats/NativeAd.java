/*
 * Stands in for the Google Mobile Ads SDK (com.google.android.gms.ads.formats.NativeAd): only its nested
 * Image, an ad asset drawable.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public static abstract class Image {
        public abstract Drawable getDrawable();
    }
}
