/*
 * Declares setters for shadow bounds and drawable, plus a readiness check.
 */
package material.shadow;

import android.graphics.drawable.Drawable;

public interface ShadowHost {
    void setShadowBounds(int width, int height, int left, int bottom);
    void setDrawable(Drawable shadowHandler);

    boolean isReady();
}
