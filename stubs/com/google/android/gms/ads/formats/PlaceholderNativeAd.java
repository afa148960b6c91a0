/*
 * Part of the stand-in for the Google Mobile Ads SDK (not a class of the SDK): the native ad the stand-in
 * AdLoader hands out. Its headline is the word "Ad", its icon and image are solid colour drawables, and it has
 * no video.
 */
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.VideoController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaceholderNativeAd extends UnifiedNativeAd {
    private final VideoController videoController = new VideoController();
    private final NativeAd.Image icon = new ColorImage(Color.rgb(0xF5, 0x7C, 0x00));
    private final List<NativeAd.Image> images =
            Collections.<NativeAd.Image>singletonList(new ColorImage(Color.rgb(0x55, 0x8B, 0x2F)));
    private boolean destroyed;

    public PlaceholderNativeAd() {
    }

    @Override
    public String getHeadline() {
        return "Ad";
    }

    @Override
    public String getBody() {
        return "Placeholder ad";
    }

    @Override
    public String getCallToAction() {
        return "Open";
    }

    @Override
    public NativeAd.Image getIcon() {
        return icon;
    }

    @Override
    public List<NativeAd.Image> getImages() {
        return new ArrayList<>(images);
    }

    @Override
    public VideoController getVideoController() {
        return videoController;
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    private static final class ColorImage extends NativeAd.Image {
        private final int color;

        ColorImage(int color) {
            this.color = color;
        }

        @Override
        public Drawable getDrawable() {
            return new ColorDrawable(color);
        }
    }
}
