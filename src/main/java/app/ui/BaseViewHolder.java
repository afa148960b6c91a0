/*
 * Holds a root view for a holder outside RecyclerView. setRootView must be called before findView
 * or setVisibility, since both use the root view directly.
 */
package app.ui;

import android.view.View;

public class BaseViewHolder {

    private View rootView;

    public final <T extends View> T findView( int id) {
        return rootView.findViewById(id);
    }

    public void setVisibility(int visibility){
        rootView.setVisibility(visibility);
    }

    public final View getRootView() {
        return rootView;
    }

    protected final void setRootView(View rootView) {
        this.rootView = rootView;
    }
}
