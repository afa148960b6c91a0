/*
 * Hosts the navigation drawer and steers the main screen from app-wide events. onCreate navigates
 * to FolderListFragment and then MenuFragment. onViewCreated registers an AppController listener
 * and this fragment as the drawer listener, and onDestroyView removes both. Event 8 picks the
 * browser or the folder list from the main activity's page and closes the drawer; event 15 toggles
 * it. Back presses close an open drawer first; opening the drawer logs the event, may start the
 * media scan and dispatches event 1, while closing dispatches event 11.
 */
package app.filebrowser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.analytics.EventLogger;
import app.base.Event;
import app.core.AppController;
import app.core.SessionListener;
import app.core.SessionListenerAdapter;
import com.renvatec.nomedia.R;

public class DrawerFragment extends MainActivityFragment implements DrawerLayout.DrawerListener {

    /**
     * Set in onViewCreated; the back-press methods, the event listener and onDestroyView all
     * dereference it, so they rely on the view existing.
     */
    private DrawerLayout drawerLayout;

    private final SessionListener eventListener = new SessionListenerAdapter() {

        @Override public void onEvent(Event event) {

            switch (event.code) {

                case 8:

                    // Page 2 leads to FileBrowserFragment; any other page leads to
                    // FolderListFragment.
                    if (getMainActivity().getPage() == 2) {

                        navigate(FileBrowserFragment.class, null);

                    } else {

                        navigate(FolderListFragment.class, null);

                    }

                    drawerLayout.closeDrawer(GravityCompat.START);

                    break;

                case 15:

                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {

                        drawerLayout.closeDrawer(GravityCompat.START);

                    } else {

                        drawerLayout.openDrawer(GravityCompat.START);

                    }

                    break;

            }

        }

    };

    /**
     * Consumes the press by closing an open drawer and returning true; otherwise the decision
     * falls to the superclass.
     */
    @Override protected boolean interceptsBack() {

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {

            drawerLayout.closeDrawer(GravityCompat.START);

            return true;

        }

        return super.interceptsBack();

    }

    /**
     * Reports whether the drawer would take the press, without closing it.
     */
    @Override protected boolean ownsBackPress() {

        return drawerLayout.isDrawerOpen(GravityCompat.START);

    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both screens are requested during creation, the folder list first and then the menu.
        navigate(FolderListFragment.class, null);

        navigate(MenuFragment.class, null);

    }

    @Override public void onDestroyView() {

        super.onDestroyView();

        AppController.INSTANCE.removeListener(eventListener);

        drawerLayout.removeDrawerListener(this);

    }

    @Nullable @Override public View onCreateView(LayoutInflater in, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return in.inflate(R.layout.fragment_drawer, container, false);

    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        AppController.INSTANCE.addListener(eventListener);

        drawerLayout = findView(R.id.fragment_drawer);

        // Focusable in touch mode so that requestFocus can give the drawer focus when the view is
        // created.
        drawerLayout.setFocusableInTouchMode(true);

        drawerLayout.setFocusable(true);

        drawerLayout.requestFocus();

        drawerLayout.addDrawerListener(this);

    }

    @Override public void onDrawerOpened(View drawerView) {

        EventLogger.logSelectContent("drawer_opened");

        // Opening the drawer starts the storage walk if it has not run yet.
        if (!AppController.INSTANCE.scanService.isStarted()) {

            getMainActivity().getMediaScanner().startScan();

        }

        AppController.INSTANCE.dispatchEvent(new Event(1));

    }

    @Override public void onDrawerClosed(View drawerView) {

        AppController.INSTANCE.dispatchEvent(new Event(11));

    }

    /**
     * Required by DrawerListener but unused here; only the open and close callbacks act.
     */
    @Override public void onDrawerStateChanged(int newState) {

    }

    @Override public void onDrawerSlide(View drawerView, float slideOffset) {

    }

}
