/*
 * Tracks which BaseFragment is current for a fragment host. It calls onBecomeActive on that
 * fragment when it becomes current while visible, when it resumes, or when it is unhidden. It also
 * records when the host saved its state, so commitTransaction can pick a commit that tolerates
 * state loss. Navigation is left to subclasses.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class BaseFragmentDelegate implements FragmentDelegate {

    protected FragmentActivity activity;

    private BaseFragment currentFragment;
    /**
     * Set by onSaveState and never cleared in this class, so after the first save every
     * commitTransaction call uses commitAllowingStateLoss.
     */
    private boolean stateSaved = false;

    public BaseFragmentDelegate(FragmentActivity activity){
        this.activity = activity;
    }

    public FragmentManager getFragmentManager(){
        return activity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentResumed(BaseFragment fragment) {
        if (fragment.isActiveInDelegate()){
            fragment.onBecomeActive();
        }
    }

    // Check if the given fragment is THE CURRENT visible fragment
    @Override
    public boolean isCurrent(BaseFragment fragment){
        return currentFragment == fragment;
    }

    @Override
    public void onFragmentRemoved(BaseFragment fragment) {

    }

    //todo implement this if needed
    @Override
    public boolean handleClose(BaseFragment fragment, boolean immediate) {
        // Returning false makes the fragment commit its own removal.
        return false;
    }

    /**
     * Switching deactivates the old fragment first. Passing null when a different fragment is
     * current throws NullPointerException at the isVisible() call.
     */
    public void setCurrentFragment(BaseFragment fragment){
        if (currentFragment != fragment) {
            if (currentFragment != null) {
                currentFragment.deactivate();
            }
            currentFragment = fragment;
            if (currentFragment.isVisible()){
                currentFragment.onBecomeActive();
            }
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
        stateSaved = true;
    }


    /**
     * Example: immediate false before any save gives commit. Immediate true, or any call after
     * onSaveState, gives commitAllowingStateLoss.
     */
    protected void commitTransaction(FragmentTransaction transaction, boolean immediate){
        if (!immediate && !stateSaved){
            transaction.commit();
        } else {
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onFragmentHiddenChanged(BaseFragment fragment, boolean hidden) {
        if (fragment.isActiveInDelegate() && !hidden) {
            fragment.onBecomeActive();
        }
    }


}
