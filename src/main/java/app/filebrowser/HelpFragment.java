/*
 * Help screen. When it becomes active, it puts its own toolbar in place as the support action bar,
 * with the help title and a tinted back arrow. The toolbar home button and the back key both call
 * close. A select-content event is logged when the activity is created.
 */
package app.filebrowser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renvatec.nomedia.R;

import app.analytics.EventLogger;
import app.image.ViewUtils;

public class HelpFragment extends MainActivityFragment {
    private Toolbar toolbar;

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        final AppCompatActivity activity = getAppCompatActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        // The options menu is enabled only when an action bar exists, which is what lets
        // onOptionsItemSelected receive the home item.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(ViewUtils.getTintedDrawable(activity, R.drawable.ic_arrow_back));
            actionBar.setTitle(R.string.menu_text_help);
            setHasOptionsMenu(true);
        }
    }

    /**
     * Back is always consumed and routed to close, the same as the toolbar home button.
     */
    @Override
    protected boolean interceptsBack() {
        close();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventLogger.logSelectContent("page_in_help");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = findView(R.id.titleToolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean ownsBackPress() {
        return true;
    }
}
