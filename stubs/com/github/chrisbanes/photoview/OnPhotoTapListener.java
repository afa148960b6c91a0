/*
 * Stand-in for PhotoView 2 (com.github.chrisbanes:PhotoView, package com.github.chrisbanes.photoview),
 * which Maven Central does not serve: the tap callback of PhotoView, with only the member the app calls.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Told when the user taps the photo; x and y are the tap's position across the view, from 0 to 1.
 */
public interface OnPhotoTapListener {

    void onPhotoTap(ImageView view, float x, float y);
}
