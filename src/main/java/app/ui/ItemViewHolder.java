/*
 * RecyclerView holder that keeps its item view as the root for findView lookups.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    private final View rootView;

    public ItemViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
    }

    public final View getRootView() {
        return rootView;
    }

    public final <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }
}
