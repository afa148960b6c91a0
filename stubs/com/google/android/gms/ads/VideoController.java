/*
 * Stands in for the Google Mobile Ads SDK (com.google.android.gms.ads.VideoController). The stand-in's ads
 * carry no video: hasVideoContent is false and the lifecycle callbacks are kept but never called.
 */
package com.google.android.gms.ads;

public final class VideoController {
    private VideoLifecycleCallbacks callbacks;

    public VideoController() {
    }

    public boolean hasVideoContent() {
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public static abstract class VideoLifecycleCallbacks {

        public void onVideoEnd() {
        }
    }
}
