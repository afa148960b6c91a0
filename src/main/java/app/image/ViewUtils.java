/*
 * Provides Android view helpers for system bar visibility, activity liveness, a switch image,
 * keyboard hiding and icon tinting. Tinting branches on API level: Lollipop and later get tint
 * lists or setTint, and older versions get an SRC_IN color filter. Two of the tint helpers do
 * nothing on newer versions. Drawable loading goes through getDrawableSafe, which turns load
 * failures into null, so callers can fall back to alternative icons.
 */
package app.image;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import app.logging.DebugLog;

import com.renvatec.nomedia.R;

public class ViewUtils {
    /**
     * Both branches replace the flags read from the decor view rather than merging with them, so
     * other visibility flags are cleared. The layout flags stay set in both states, so content
     * keeps laying out behind the bars when toggling.
     */
    public static void setFullScreen(Activity activity, boolean isFullscreen) {
        View rootView = activity.getWindow().getDecorView();
        int uiOptions = rootView.getSystemUiVisibility();
        if (isFullscreen) {
            // Hide status and navigation bars, laying out the content behind them
            uiOptions = 0 |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            // IMMERSIVE keeps the bars hidden while the user interacts, until an edge swipe
            // reveals them.
            if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
                uiOptions |= 0 | View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
        } else {
            uiOptions = 0 |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        rootView.setSystemUiVisibility(uiOptions);
    }

    /**
     * A null activity counts as destroyed. isDestroyed exists from API 17; before that,
     * isFinishing is used, which is also true for an activity that is finishing but not yet
     * destroyed.
     */
    public static boolean isActivityDestroyed(Activity activity) {
        if (activity == null) {
            return true;
        }
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            return activity.isDestroyed();
        }
        return activity.isFinishing();
    }

    /**
     * Returns null when no drawable is found for the resource.
     */
    public static Drawable getTintedDrawable(Context context, int resId) {
        Resources res = context.getResources();
        Drawable drawable = AppCompatResources.getDrawable(context, resId);
        if (drawable == null) {
            return null;
        }
        // From Lollipop a state-dependent tint list is applied. Older versions get one fixed color
        // through an SRC_IN filter, so states such as pressed or disabled are not distinguished
        // there.
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            ColorStateList itemColorStateList = AppCompatResources.getColorStateList(context, R.color.icon_tint);
            drawable.setTintList(itemColorStateList);
        } else {
            int color = ResourcesCompat.getColor(res, R.color.iconTint, context.getTheme());
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    /**
     * The view tag caches the last state and must be null or a Boolean. An unchanged state returns
     * before reloading the image, while a null tag always loads it.
     */
    public static void setSwitchState(ImageView view, boolean isChecked) {
        Object tag = view.getTag();
        if (tag != null) {
            boolean currentChecked = (Boolean) tag;
            if (currentChecked == isChecked) {
                return;
            }
        }
        view.setTag(isChecked);

        if (isChecked) {
            view.setImageResource(R.drawable.ic_switch_on);
        } else {
            view.setImageResource(R.drawable.ic_switch_off);
        }
    }

    /**
     * The keyboard is hidden through the focused view's window token, so nothing happens when no
     * view has focus.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null)
            return;

        InputMethodManager methodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();

        if (methodManager == null || currentFocusedView == null)
            return;

        methodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    /**
     * Unlike tintDrawable, this tints menu icons on every API level: with setTint from Lollipop
     * and with an SRC_IN filter before that. The color is looked up again for each item that has
     * an icon.
     */
    public static void tintMenuIcons(Context context, Menu menu) {
        Resources res = context.getResources();
        int menuSize = menu.size();
        for (int i = 0; i < menuSize; i++) {
            MenuItem menuItem = menu.getItem(i);
            final Drawable drawable = menuItem.getIcon();
            if (drawable != null) {
                int color = ResourcesCompat.getColor(res, R.color.colorOnPrimary, context.getTheme());
                if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                    drawable.setTint(color);
                } else {
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Acts only below Lollipop. getCompoundDrawables returns four entries (left, top, right,
     * bottom) with null for missing ones, and tintDrawable skips the nulls.
     */
    public static void tintCompoundDrawables(Context context, TextView tv) {
        if (context == null || tv == null) {
            return;
        }
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            return;
        }
        final Drawable[] drawables = tv.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            tintDrawable(context, drawable);
        }
    }

    /**
     * Below Lollipop this applies the iconTint color with SRC_IN; on newer versions the drawable
     * is left unchanged.
     */
    public static void tintDrawable(Context context, Drawable drawable) {
        if (context == null || drawable == null) {
            return;
        }
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            return;
        }
        final Resources res = context.getResources();
        final int color = ResourcesCompat.getColor(res, R.color.iconTint, context.getTheme());
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Tries the transparency-background icon first. Next it tries a LayerDrawable of five parts,
     * with the folder background at the bottom, built only when every part loads. Last comes the
     * mipmap launcher icon; the view receives null if all of these fail.
     */
    public static void setLauncherIcon(Context context, ImageView v) {
        Drawable appIcon = getDrawableSafe(context, R.drawable.ic_launcher_transparency_background);
        if (appIcon == null) {
            Drawable[] parts = {
                    getDrawableSafe(context, R.drawable.ic_launcher_part_folder_background),
                    getDrawableSafe(context, R.drawable.ic_launcher_part_image),
                    getDrawableSafe(context, R.drawable.ic_launcher_part_video),
                    getDrawableSafe(context, R.drawable.ic_launcher_part_audio),
                    getDrawableSafe(context, R.drawable.ic_launcher_part_folder_foreground)
            };
            boolean isPartsNotNull = true;
            for (Drawable part : parts) {
                if (part == null) {
                    isPartsNotNull = false;
                    break;
                }
            }
            if (isPartsNotNull) {
                appIcon = new LayerDrawable(parts);
            }
        }
        if (appIcon == null) {
            try {
                appIcon = getDrawableSafe(context, R.mipmap.ic_launcher);
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
        v.setImageDrawable(appIcon);
    }

    /**
     * Returns null instead of throwing when loading raises a RuntimeException such as
     * Resources.NotFoundException; the exception is logged.
     */
    public static Drawable getDrawableSafe(Context context, int resId) {
        Drawable drawable = null;
        try {
            drawable = AppCompatResources.getDrawable(context, resId);
        } catch (RuntimeException e) {
            DebugLog.logException(e);
        }
        return drawable;
    }

    /**
     * Falls back to the info outline icon when the tips drawable cannot be loaded, and can still
     * return null.
     */
    public static Drawable getTipsDrawable(Context context) {
        Drawable drawable = getDrawableSafe(context, R.drawable.ic_tips);
        if (drawable == null) {
            drawable = getDrawableSafe(context, R.drawable.ic_info_outline_blue_24dp);
        }
        return drawable;
    }

    /**
     * Loads the play icon only into an empty ImageView, so a drawable that is already set is kept.
     */
    public static void loadPlayIcon(Fragment fragment, ImageView v) {
        if (v.getDrawable() == null) {
            MediaTypes.loadResIcon(fragment, R.drawable.ic_play_white, v);
        }
    }

    /**
     * Same check as the fragment overload, loading against the activity instead.
     */
    public static void loadPlayIcon(AppCompatActivity activity, ImageView v) {
        if (v.getDrawable() == null) {
            MediaTypes.loadResIcon(activity, R.drawable.ic_play_white, v);
        }
    }
}
