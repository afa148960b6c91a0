/*
 * Fragment base with a generic findView that calls findViewById on the result of getView() and returns
 * the view as the caller's chosen type.
 */
package app.filebrowser;

import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    public final <T extends View> T findView(int id) {
        return getView().findViewById(id);
    }
}
