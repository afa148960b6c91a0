/*
 * Activity that creates a FragmentDelegate in onCreate and offers it to its BaseFragments. It
 * sends back presses to the fragments topmost first and tells the delegate when state is saved.
 */
package app.ui;

import android.os.Bundle;

public abstract class FragmentHostActivity<T extends FragmentDelegate> extends BaseActivity
        implements FragmentDelegate.DelegateHost, ActivityCallbackRegistrar {

    private T delegate;

    @Override
    public final T getFragmentDelegate() {
        return delegate;
    }

    @Override
    public void onBackPressed() {
        boolean handled = BaseFragment.dispatchBackPressed(getSupportFragmentManager());
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null up, so callbacks registered with BaseActivity receive a null bundle on
        // create. The delegate does not exist yet while those callbacks run.
        super.onCreate(null);
        delegate = createDelegate();

    }

    protected abstract T createDelegate();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (delegate != null) {
            delegate.onSaveState(outState);
        }
    }

}
