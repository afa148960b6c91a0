/*
 * Holds an item view's icon and title views, found by id once in the constructor, so callers can
 * set the title or reach the icon without looking them up again.
 */
package app.filebrowser;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvatec.nomedia.R;

import app.ui.BaseViewHolder;

public class IconTitleHolder extends BaseViewHolder {

    public ImageView icon;
    public TextView title;

    public IconTitleHolder(View itemView) {
        super();
        setRootView(itemView);
        icon = findView(R.id.ic_view);
        title = findView(R.id.title_text);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }
}
