/*
 * Adds the unified ad view id to the asset ids. The inherited setters return the base type, so a
 * chain must begin with setUnifiedAdViewId.
 */
package ads.nativead;

import com.renvatec.nomedia.R;

public class UnifiedViewIdsBuilder extends AdViewHolder.ViewIdsBuilder {

    int unifiedAdViewId = -1;

    @Override
    public void setDefaultIds() {
        super.setDefaultIds();
        setUnifiedAdViewId(R.id.native_unified_ad_view);
    }

    public UnifiedViewIdsBuilder setUnifiedAdViewId(int unifiedAdViewId) {
        this.unifiedAdViewId = unifiedAdViewId;
        return this;
    }
}
