/*
 * Keeps AdSlots, registering each with the ActivityCallbackRegistrar on track; destroyAll sends
 * each one onActivityDestroyed and then forgets them all.
 */
package ads.nativead;

import android.app.Activity;

import app.image.ViewUtils;
import app.ui.ActivityCallbackRegistrar;

import java.util.ArrayList;
import java.util.List;

public class AdTracker {
    private final List<AdSlot> ads = new ArrayList<>();
    private final ActivityCallbackRegistrar adSource;

    public AdTracker(ActivityCallbackRegistrar source) {
        this.adSource = source;
    }

    public int size() {
        return ads.size();
    }

    public boolean track(AdSlot slot) {
        adSource.registerCallback(slot);
        return ads.add(slot);
    }

    public void destroyAll(Activity activity) {
        if (ads.isEmpty()) return;

        // Returns with the list untouched when the activity is already destroyed, so those slots
        // get no callback.
        if (ViewUtils.isActivityDestroyed(activity)) return;

        List<AdSlot> list = new ArrayList<>(ads);
        for (AdSlot temp: list) {
            temp.onActivityDestroyed(activity);
        }

        ads.clear();
    }
}
