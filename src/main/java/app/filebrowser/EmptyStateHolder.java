/*
 * Holds the no-data text and action button of an empty-state view, both looked up under the view
 * given to the constructor.
 */
package app.filebrowser;

import android.view.View;
import android.widget.TextView;

import com.renvatec.nomedia.R;

import app.ui.BaseViewHolder;

public class EmptyStateHolder extends BaseViewHolder {
    TextView noDataView;
    TextView actionButton;

    public EmptyStateHolder(View view) {
        super();

        setRootView(view);

        noDataView = findView(R.id.no_data_text);
        actionButton = findView(R.id.action_btn);
    }
}
