package com.renvatec.nomedia.view;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Depth transform for the image pager: the page leaving to the left slides as usual, the page
 * leaving to the right stays in place, fading and shrinking behind the incoming one.
 */
public class ImagePageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Off screen.
            page.setAlpha(0f);
        } else if (position <= 0) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            page.setAlpha(1 - position);
            // Counteract the default slide so the page stays put.
            page.setTranslationX(page.getWidth() * -position);
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
