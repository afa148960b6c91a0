package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

/**
 * Fragment that reports its lifecycle to the host's delegate and removes itself when closed.
 */
public abstract class BaseFragment extends Fragment {

    private FragmentDelegate delegate;
    private boolean restoring  = false;

    private boolean transactionPending = false;

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restoring is true only between saving state and the next create, and it makes commits
        // use the alternative commit and skip the back stack pop.
        restoring = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // While a commit of this fragment is pending, the delegate is told from the commit
        // callback instead, so it hears of the removal once.
        if (!transactionPending && delegate != null) {
            delegate.onFragmentRemoved(this);
        }
    }

    public void close(){
        //Let the delegate handle it first; commit when there is none or it declines
        boolean handled = delegate != null && delegate.handleClose(this, false);
        if (!handled){
            commitFragment(false);
        }
    }

    public void closeNow() {
        //Let the delegate handle it first; commit when there is none or it declines
        boolean handled = delegate != null && delegate.handleClose(this, true);
        if (!handled){
            commitFragment(true);
        }
    }

    protected boolean handleBackPressed() {
        // With ownsBackPress true, child fragments never see the back press.
        if (ownsBackPress()){
            return interceptsBack();
        } else {
            //let the top most fragment handle the back event
            boolean childHandled = dispatchBackPressed(getChildFragmentManager());
            return childHandled || interceptsBack();
        }

    }

    void deactivate() {
        setHasOptionsMenu(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.restoring = true;
    }

    //returns this activity as an AppCompat (useful for ActionBar stuff)
    protected androidx.appcompat.app.AppCompatActivity getAppCompatActivity(){
        return (androidx.appcompat.app.AppCompatActivity) getActivity();
    }

    protected boolean interceptsBack() {
        //true if the fragment is NOT allowing childs to intercept or THIS fragment is intercepting
        return false;
    }

    protected boolean ownsBackPress() {
        //Fragments will return FALSE at default. They will let their children attempt to intercept
        //the event. This can be overridden to return true if we do not want children fragments to
        //be able to intercept the back
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (delegate != null) {
            delegate.onFragmentResumed(this);
        }
    }

    protected boolean isActiveInDelegate(){
        if (delegate != null){
            return  delegate.isCurrent(this);
        }
        return false;

    }

    // True while the fragment is added and its view exists, so view work is safe.
    protected boolean isAttached(){
        return isAdded() && getView() != null;
    }

    protected void onBecomeActive(){
        // To be overrided by child fragments
    }

    public final <T extends View> T findView( int id) {
        return getView().findViewById(id);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        transactionPending = false;
        // The delegate is taken once from the host activity; a host that is not a DelegateHost
        // leaves it null and every delegate call is skipped.
        if (delegate == null) {
            if (getActivity() instanceof FragmentDelegate.DelegateHost) {
                delegate = ((FragmentDelegate.DelegateHost) getActivity()).getFragmentDelegate();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (delegate != null){
            delegate.onFragmentHiddenChanged(this, hidden);
        }
    }

    //CALL THIS FROM YOUR FRAGMENT TO NAVIGATE
    public void navigate(Class<? extends BaseFragment> fragmentClass, Bundle arguments) {
        if (delegate != null)  {
            delegate.onFragmentNavigate(this, fragmentClass, arguments);
        }
    }

    private void commitFragment(boolean immediate){
        // Commits only when attached to a manager, when isAdded() holds and when no commit of this
        // fragment is pending; repeated close calls do nothing until onAttach clears the flag.
        if (getFragmentManager() != null && isAdded() && !transactionPending) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction t = fm.beginTransaction();
            t.remove(this);
            transactionPending = true;
            t.runOnCommit(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onFragmentRemoved(BaseFragment.this);
                    }
                }
            });
            if (!immediate && !restoring) {
                t.commit();
            } else {
                t.commitAllowingStateLoss();
            }
            // A non-empty tag makes the manager pop back to that tag, inclusive; this is skipped
            // while restoring.
            if (!TextUtils.isEmpty(getTag()) && !restoring) {
                fm.popBackStack(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    // Dispatches the back handling to fragments from the given FragmentManager
    // Does not dispatch to all. Stops when some fragments
    // handles onBackPressed()
    static boolean dispatchBackPressed(FragmentManager manager) {
        if (manager != null) {
            List<Fragment> frags = manager.getFragments();
            if (frags.size() > 0){
                // Walks from the last-added fragment down and stops at the first one that handles
                // the press.
                for (int i = frags.size() -1; i>=0; i--){
                    Fragment fragment = frags.get(i);
                    if (isValidFragmentForBackDispatch(fragment)){
                        boolean childHandled = ((BaseFragment)fragment).handleBackPressed();
                        if (childHandled) return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isValidFragmentForBackDispatch(Fragment fragment){
        return (fragment != null && fragment.isVisible()
                && fragment instanceof BaseFragment);

    }

}
