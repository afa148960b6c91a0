package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.p;

import java.util.List;

/**
 * Fragment that reports its lifecycle to the host's delegate and commits itself when shown.
 */
public abstract class BaseFragment extends Fragment {

    private FragmentDelegate delegate;
    private boolean restoring  = false;

    private boolean transactionPending = false;

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        // Restoring is true only between saving state and the next create, and it makes commits
        // use the alternative commit and skip the back stack pop.
        restoring = false;
    }

    @Override
    public void c0() {
        super.c0();
        // While a commit of this fragment is pending, the delegate is told from the commit
        // callback instead, so it hears of creation once.
        if (!transactionPending && delegate != null) {
            delegate.onFragmentCreated(this);
        }
    }

    public void show(){
        //Let the delegate handle it first; commit when there is none or it declines
        boolean handled = delegate != null && delegate.handleBack(this, false);
        if (!handled){
            commitFragment(false);
        }
    }

    public void showNow() {
        //Let the delegate handle it first; commit when there is none or it declines
        boolean handled = delegate != null && delegate.handleBack(this, true);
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
            boolean childHandled = dispatchBackPressed(t());
            return childHandled || interceptsBack();
        }

    }

    void deactivate() {
        g(false);
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        this.restoring = true;
    }

    //returns this activity as an AppCompat (useful for ActionBar stuff)
    protected androidx.appcompat.app.d getAppCompatActivity(){
        return (androidx.appcompat.app.d) n();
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
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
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

    protected void onBecomeActive(){
        // To be overrided by child fragments
    }

    public final <T extends View> T findView( int id) {
        return P().findViewById(id);
    }

    @Override
    public void a(Context context) {
        super.a(context);
        transactionPending = false;
        // The delegate is taken once from the host activity; a host that is not a DelegateHost
        // leaves it null and every delegate call is skipped.
        if (delegate == null) {
            if (n() instanceof FragmentDelegate.DelegateHost) {
                delegate = ((FragmentDelegate.DelegateHost) n()).getDelegate();
            }
        }
    }

    @Override
    public void a(boolean isVisibleToUser) {
        super.a(isVisibleToUser);
        if (delegate != null){
            delegate.onFragmentVisibilityChanged(this, isVisibleToUser);
        }
    }

    //CALL THIS FROM YOUR FRAGMENT TO NAVIGATE
    public void navigate(Class<? extends BaseFragment> BaseFragmentClass, Bundle arguments) {
        if (delegate != null)  {
            delegate.onFragmentNavigate(this, BaseFragmentClass, arguments);
        }
    }

    private void commitFragment(boolean immediate){
        // Commits only when attached to a manager, when R() holds and when no commit of this
        // fragment is pending; repeated show calls do nothing until onAttach clears the flag.
        if (z() != null && R() && !transactionPending) {
            androidx.fragment.app.i fm = z();
            p t = fm.a();
            t.d(this);
            transactionPending = true;
            t.a(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onFragmentCreated(BaseFragment.this);
                    }
                }
            });
            if (!immediate && !restoring) {
                t.a();
            } else {
                t.b();
            }
            // A non-empty tag makes the manager pop back to that tag with flag 1; this is skipped
            // while restoring.
            if (!TextUtils.isEmpty(N()) && !restoring) {
                fm.a(N(), 1);
            }
        }
    }

    // Dispatches the back handling to fragments from the given FragmentManager
    // Does not dispatch to all. Stops when some fragments
    // handles onBackPressed()
    static boolean dispatchBackPressed(androidx.fragment.app.i manager) {
        if (manager != null) {
            List<Fragment> frags = manager.d();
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
        return (fragment != null && fragment.X()
                && fragment instanceof BaseFragment);

    }

}
