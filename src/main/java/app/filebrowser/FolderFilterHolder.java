/*
 * Shows a row of clickable filter tags, one TextView per entry of MediaFilter.getFilterOptions(),
 * and passes the tapped tag's text to the TagClickListener given at construction. The tags are
 * inflated only when the holder is first made visible, not when it is built.
 */
package app.filebrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvatec.nomedia.R;

import app.core.MediaFilter;
import app.ui.BaseViewHolder;

public class FolderFilterHolder extends BaseViewHolder {

    private final TagClickListener listener;
    private final LinearLayout tagContainer;

    public FolderFilterHolder(View itemView, TagClickListener listener) {
        super();
        setRootView(itemView);
        this.listener = listener;
        tagContainer = findView(R.id.folder_filter_tag_container);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Building only when the container is empty means later show calls reuse the existing tags
        // instead of adding duplicates. A direct call to addTags still appends a full extra set.
        if(visibility == View.VISIBLE && tagContainer.getChildCount() == 0) {
            addTags();
        }
    }

    public void addTags() {
        LayoutInflater inflater = LayoutInflater.from(getRootView().getContext());
        for (String tag : MediaFilter.getFilterOptions()) {
            TextView textView = (TextView) inflater.inflate(R.layout.folder_filter_tag, tagContainer, false);
            textView.setText(tag);
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onTagClick(tag);
                }
            });
            tagContainer.addView(textView);
        }
    }

    public interface TagClickListener {

        void onTagClick(String tagName);
    }
}
