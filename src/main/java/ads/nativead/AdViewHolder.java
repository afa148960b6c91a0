/*
 * Base view holder for a native ad layout. The constructor stores the root view, then bindViews
 * looks up each asset view using the ids carried by a ViewIdsBuilder. Subclasses then fill those
 * views from the ad in onBind. An id left at -1 is View.NO_ID, for which findViewById returns
 * null, so that view field stays null and subclasses check each view before using it.
 */
package ads.nativead;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.BaseViewHolder;

import com.google.android.gms.ads.formats.MediaView;
import com.renvatec.nomedia.R;

public abstract class AdViewHolder<T extends NativeAdRenderer, V  extends AdViewHolder.ViewIdsBuilder> extends BaseViewHolder {

    protected final V ids;

    protected TextView headlineView;

    protected TextView bodyView;

    protected TextView callToActionView;

    protected ImageView iconView;

    protected MediaView mediaView;

    protected ImageView mainImageView;

    /**
     * The root view must be set before bindViews, because findView searches under it. bindViews
     * runs inside this constructor, before a subclass's own field initializers. A subclass field
     * assigned in an overriding bindViews must therefore have no initializer, or the initializer
     * would overwrite the value.
     */
    public AdViewHolder(View itemView, V ids){
        super();
        this.setRootView(itemView);
        this.ids = ids;
        bindViews();
    }

    protected void bindViews() {
        headlineView = findView(ids.headlineId);
        bodyView = findView(ids.bodyId);
        callToActionView = findView(ids.callToActionId);
        mainImageView =  findView(ids.mainImageId);
        mediaView = findView(ids.mediaId);
        iconView = findView(ids.iconId);
    }

    /**
     * Empty here; subclasses override it to copy the ad's assets into the bound views.
     */
    void onBind(T adInterface){

    }

    public static class ViewIdsBuilder{

        int headlineId = -1;
        int bodyId = -1;
        int callToActionId = -1;
        int mediaId = -1;
        int iconId = -1;
        int mainImageId = -1;

        public ViewIdsBuilder setBodyId(int bodyId) {
            this.bodyId = bodyId;
            return this;
        }

        public ViewIdsBuilder setCallToActionId(int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public ViewIdsBuilder setHeadlineId(int headlineId) {
            this.headlineId = headlineId;
            return this;
        }

        public ViewIdsBuilder setIconId(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public ViewIdsBuilder setMainImageId(int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public ViewIdsBuilder setMediaId(int mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public void setDefaultIds(){
            setCallToActionId(R.id.native_call_to_action_view);
            setIconId(R.id.native_icon_view);
            setMainImageId(R.id.native_main_image_view);
            setMediaId(R.id.native_media_view);
            setBodyId(R.id.native_body_view);
            setHeadlineId(R.id.native_headline_view);
        }
    }
}
