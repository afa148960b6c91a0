/*
 * Stand-in for PhotoView 2 (com.github.chrisbanes:PhotoView, package com.github.chrisbanes.photoview),
 * which Maven Central does not serve: a plain ImageView (no zoom) that reports taps to its
 * OnPhotoTapListener, with only the members the app calls.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private OnPhotoTapListener photoTapListener;
    /**
     * Where the last touch went down, across the view from 0 to 1; the centre until a touch comes.
     */
    private float tapX = 0.5f;
    private float tapY = 0.5f;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A tap is a click, so the view must take clicks for performClick to run.
        setClickable(true);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getWidth() > 0 && getHeight() > 0) {
            tapX = event.getX() / getWidth();
            tapY = event.getY() / getHeight();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (photoTapListener != null) {
            photoTapListener.onPhotoTap(this, tapX, tapY);
            return true;
        }
        return handled;
    }
}
