/*
 * Static helpers for ripple colors: an API-level flag for platform ripples, a null-safe color
 * fallback with a warning check, and a test of whether a drawable state set counts as enabled and
 * active.
 */
package material.shape;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

public class RippleUtils {
    /**
     * True from API 21 (Lollipop) on.
     */
    public static final boolean USE_PLATFORM_RIPPLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    static final String TAG = RippleUtils.class.getSimpleName();
    private static final int[] PRESSED_STATE_SET = new int[]{android.R.attr.state_pressed};
    private static final int[] FOCUSED_STATE_SET = new int[]{android.R.attr.state_focused};
    private static final int[] HOVERED_STATE_SET = new int[]{android.R.attr.state_hovered};
    private static final int[] SELECTED_STATE_SET = new int[]{android.R.attr.state_selected};
    private static final int[] ENABLED_PRESSED_STATE_SET = new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed};

    private RippleUtils() {
    }

    /**
     * Returns the given list unchanged, or a fully transparent list for null. On API 22 to 27 it
     * also logs a warning when the default color has zero alpha while the enabled-pressed color
     * has some.
     */
    public static ColorStateList sanitizeRippleColor(ColorStateList rippleColor) {
        if (rippleColor != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                final int defaultColor = rippleColor.getDefaultColor();
                final int enabledPressedColor = rippleColor.getColorForState(ENABLED_PRESSED_STATE_SET, Color.TRANSPARENT);
                final boolean defaultHasAlpha = Color.alpha(defaultColor) != 0;
                final boolean pressedHasAlpha = Color.alpha(enabledPressedColor) != 0;

                if (!defaultHasAlpha && pressedHasAlpha) {
                    Log.w(TAG, "Use a non-transparent color for the default color as it will be used to finish ripple animations.");
                }
            }

            return rippleColor;
        }

        return ColorStateList.valueOf(Color.TRANSPARENT);
    }

    /**
     * The order of states does not matter: {enabled, pressed} gives true, while {pressed} alone,
     * {enabled, selected} or an empty set gives false.
     */
    public static boolean isEnabledAndActive(int[] stateSet) {
        boolean enabled = false;
        boolean active = false;

        for (final int state : stateSet) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            } else if (state == android.R.attr.state_focused ||
                    state == android.R.attr.state_pressed ||
                    state == android.R.attr.state_hovered) {
                active = true;
            }
        }

        return enabled && active;
    }

}
