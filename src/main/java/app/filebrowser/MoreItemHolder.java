/*
 * Adds the image with id more_view to the icon-and-title holder's views.
 */
package app.filebrowser;

import android.view.View;
import android.widget.ImageView;

import com.renvatec.nomedia.R;

public class MoreItemHolder extends IconTitleHolder {

    public ImageView moreView;

    public MoreItemHolder(View view) {
        super(view);

        moreView = findView(R.id.more_view);
    }
}
