/*
 * Base for fragments hosted by a PlayerHost activity. getMainActivity returns that activity and
 * throws IllegalStateException when the fragment is detached or hosted elsewhere.
 */
package app.filebrowser;

import androidx.fragment.app.FragmentActivity;

import app.ui.BaseFragment;
import com.renvatec.nomedia.act.PlayerHost;

public abstract class MainActivityFragment extends BaseFragment {
    public PlayerHost getMainActivity() {
        final FragmentActivity activity = getActivity();
        if (!(activity instanceof PlayerHost)) {
            throw new IllegalStateException("activity null, not attach");
        }
        return (PlayerHost) activity;
    }
}
