package app.ui;

import android.os.Bundle;

/**
 * Callbacks through which BaseFragments report lifecycle and navigation to their host.
 */
public interface FragmentDelegate {

    void onFragmentRemoved(BaseFragment fragment);

    void onFragmentResumed(BaseFragment fragment);

    void onFragmentHiddenChanged(BaseFragment fragment, boolean hidden);

    void onFragmentNavigate(BaseFragment fragment, Class<? extends BaseFragment> fragmentClass,
                            Bundle arguments);

    /**
     * Returning true means the delegate took over closing the fragment, so the fragment does not
     * commit itself.
     */
    boolean handleClose(BaseFragment fragment, boolean immediate);

    boolean isCurrent(BaseFragment fragment);

    void onSaveState(Bundle outState);

    interface DelegateHost {
        FragmentDelegate getFragmentDelegate();
    }
}
