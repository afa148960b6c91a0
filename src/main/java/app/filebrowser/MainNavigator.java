/*
 * Routes screen requests: onFragmentNavigate matches the requested class by name and builds a
 * fragment transaction in either the activity's fragment manager or the sender's child manager.
 * Every transaction goes through the private commitTransaction, which marks the new screen as
 * current before committing. The constructor adds the drawer and ad gift screens at once, and adds
 * the logo screen only the first time a navigator is built in the process. onFragmentRemoved moves
 * the current-fragment mark back to whatever pane remains once an overlay or preview goes away.
 */
package app.filebrowser;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvatec.nomedia.R;

import app.ui.BaseFragment;
import app.ui.BaseFragmentDelegate;

public class MainNavigator extends BaseFragmentDelegate {

    /**
     * Static, so it lives as long as the process. An activity recreated later builds a new
     * navigator, sees false and skips the logo.
     */
    private static boolean firstLaunch = true;

    public MainNavigator(FragmentActivity activity) {
        super(activity);

        // Runs with a null sender. The drawer, ad gift and logo branches only use the activity's
        // own fragment manager, so they need no sender.
        onFragmentNavigate(null, DrawerFragment.class, null);
        onFragmentNavigate(null, AdGiftFragment.class, null);

        if (firstLaunch) {
            firstLaunch = false;
            onFragmentNavigate(null, LogoFragment.class, null);
        }
    }

    @Override
    public void onFragmentNavigate(BaseFragment sender, Class<? extends BaseFragment> fragmentClass, Bundle fragmentArgs) {
        // Classes are matched by exact name. A subclass of one of these fragments, or any class
        // not listed, falls through every branch and the call does nothing.
        if (LogoFragment.class.getName().equals(fragmentClass.getName())) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            // Added without a tag. The current fragment is not changed, because commitTransaction
            // gets null.
            trans.add(R.id.main_act_layout, new LogoFragment());
            commitTransaction(trans, null);
        } else if (DrawerFragment.class.getName().equals(fragmentClass.getName())) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            // Tagged with its class name, which is how onFragmentRemoved finds the drawer again.
            trans.add(R.id.main_act_fragment_container, new DrawerFragment(), fragmentClass.getName());
            commitTransaction(trans, null);
        } else if (FolderListFragment.class.getName().equals(fragmentClass.getName())) {
            // Requires a non-null sender, because the content panes live in the sender's child
            // fragment manager rather than the activity's. The file browser and menu branches
            // below have the same requirement.
            FragmentManager manager = sender.getChildFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();

            Fragment folderListFrag = manager.findFragmentByTag(FolderListFragment.TAG);
            Fragment fileBrowserFrag = manager.findFragmentByTag(FileBrowserFragment.TAG);

            // Only one of the two content panes is shown at a time; the folder list is kept in the
            // manager (hidden) while the file browser is removed here and rebuilt on its next request.
            if (fileBrowserFrag != null) {
                trans.remove(fileBrowserFrag);
            }

            if (folderListFrag == null) {
                // The new fragment is assigned inside the add call, so the commit below can mark
                // it current whether it was just created or only shown.
                trans.add(R.id.content_frame, folderListFrag = new FolderListFragment(), FolderListFragment.TAG);
            } else {
                trans.show(folderListFrag);
            }

            commitTransaction(trans, folderListFrag);
        } else if (FileBrowserFragment.class.getName().equals(fragmentClass.getName())) {
            FragmentManager manager = sender.getChildFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();

            Fragment folderListFrag = manager.findFragmentByTag(FolderListFragment.TAG);
            Fragment fileBrowserFrag = manager.findFragmentByTag(FileBrowserFragment.TAG);

            // Note this branch uses hide() on the folder list while the other branch uses remove() on the
            // file browser, so the two panes are put away by different transaction operations.
            if (folderListFrag != null) {
                trans.hide(folderListFrag);
            }

            // Created here only when missing and otherwise just shown. A file browser removed by
            // the folder list branch is therefore rebuilt as a fresh instance.
            if (fileBrowserFrag == null) {
                trans.add(R.id.content_frame, fileBrowserFrag = new FileBrowserFragment(), FileBrowserFragment.TAG);
            } else {
                trans.show(fileBrowserFrag);
            }

            commitTransaction(trans, fileBrowserFrag);
        } else if (MenuFragment.class.getName().equals(fragmentClass.getName())) {
            // Uses replace rather than add, so at most one menu fragment sits in the left drawer.
            // There is no back stack entry, and the current fragment stays as it was.
            FragmentTransaction trans = sender.getChildFragmentManager().beginTransaction();
            trans.replace(R.id.left_drawer, new MenuFragment());
            commitTransaction(trans, null);
        } else if (FileGridFragment.class.getName().equals(fragmentClass.getName())) {
            // Overlay screens are added on top of the drawer in the same container instead of
            // replacing it, so the panes underneath keep their state. The back stack entry named
            // after the class lets back close the overlay.
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            BaseFragment fragment = new FileGridFragment();
            fragment.setArguments(fragmentArgs);
            trans.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            trans.add(R.id.main_act_fragment_container, fragment, fragmentClass.getName());
            trans.addToBackStack(fragmentClass.getName());
            commitTransaction(trans, fragment);
        } else if (HelpFragment.class.getName().equals(fragmentClass.getName())) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            // Unlike the other overlays, the help screen gets no arguments.
            BaseFragment fragment = new HelpFragment();
            trans.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            trans.add(R.id.main_act_fragment_container, fragment, fragmentClass.getName());
            trans.addToBackStack(fragmentClass.getName());
            commitTransaction(trans, fragment);
        } else if (PlayImageFragment.class.getName().equals(fragmentClass.getName())) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            BaseFragment fragment = new PlayImageFragment();
            fragment.setArguments(fragmentArgs);
            trans.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            trans.add(R.id.main_act_fragment_container, fragment, fragmentClass.getName());
            trans.addToBackStack(fragmentClass.getName());
            commitTransaction(trans, fragment);
        } else if (PlayGifFragment.class.getName().equals(fragmentClass.getName())) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            BaseFragment fragment = new PlayGifFragment();
            fragment.setArguments(fragmentArgs);
            trans.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            trans.add(R.id.main_act_fragment_container, fragment, fragmentClass.getName());
            trans.addToBackStack(fragmentClass.getName());
            commitTransaction(trans, fragment);
        } else if (VideoPlayFragment.class.getName().equals(fragmentClass.getName())) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            BaseFragment fragment = new VideoPlayFragment();
            fragment.setArguments(fragmentArgs);
            trans.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            trans.add(R.id.main_act_fragment_container, fragment, fragmentClass.getName());
            trans.addToBackStack(fragmentClass.getName());
            commitTransaction(trans, fragment);
        } else if (PlayAudioFragment.class.getName().equals(fragmentClass.getName())) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            BaseFragment fragment = new PlayAudioFragment();
            fragment.setArguments(fragmentArgs);
            trans.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            trans.add(R.id.main_act_fragment_container, fragment, fragmentClass.getName());
            trans.addToBackStack(fragmentClass.getName());
            commitTransaction(trans, fragment);
        } else if (AdGiftFragment.class.getName().equals(fragmentClass.getName())) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            // Goes into the activity layout like the logo, untagged and not made current.
            trans.add(R.id.main_act_layout, new AdGiftFragment());
            commitTransaction(trans, null);
        }
    }


    /**
     * Marks the target as current before handing the transaction to the inherited commit. A null
     * target fails the instanceof test and leaves the current fragment untouched.
     */
    private void commitTransaction(FragmentTransaction trans, Fragment targetFrag) {
        if (targetFrag instanceof BaseFragment) {
            setCurrentFragment((BaseFragment) targetFrag);
        }

        commitTransaction(trans, false);
    }

    /**
     * When a screen on top closes, the current fragment is reset to the one underneath so events go
     * to the pane the user returns to.
     */
    @Override
    public void onFragmentRemoved(BaseFragment fragment) {
        // The inherited handling runs first; the code below only picks the new current fragment.
        super.onFragmentRemoved(fragment);

        Fragment fileBrowser = null;
        Fragment folderList = null;

        // Example: closing the help screen while the file browser pane is visible makes the file
        // browser current. If the file browser is absent or not visible, the folder list becomes
        // current if it exists.
        if (fragment instanceof FileGridFragment || fragment instanceof HelpFragment) {
            // Found by the class-name tag set in the drawer branch. If no drawer is found, the
            // current fragment is left unchanged.
            Fragment drawerFragment = getFragmentManager().findFragmentByTag(
                    DrawerFragment.class.getName());

            if (drawerFragment != null) {
                fileBrowser = drawerFragment.getChildFragmentManager().findFragmentByTag(FileBrowserFragment.TAG);

                // A file browser that exists but fails isVisible() falls back to the folder list.
                if (fileBrowser != null && fileBrowser.isVisible()) {
                    setCurrentFragment((BaseFragment) fileBrowser);
                } else {
                    folderList = drawerFragment.getChildFragmentManager().findFragmentByTag(FolderListFragment.TAG);
                    if (folderList != null) {
                        setCurrentFragment((BaseFragment) folderList);
                    }
                }
            }
        } else if (fragment instanceof FilePreviewFragment) {
            // A preview opened from the grid keeps the grid current; otherwise only a file browser
            // passing isVisible() is chosen, with no folder list fallback.
            Fragment gridFragment = getFragmentManager().findFragmentByTag(
                    FileGridFragment.class.getName());

            if (gridFragment != null) {
                setCurrentFragment((BaseFragment) gridFragment);
            } else {
                Fragment drawerFragment = getFragmentManager().findFragmentByTag(
                        DrawerFragment.class.getName());

                if (drawerFragment != null) {
                    fileBrowser = drawerFragment.getChildFragmentManager().findFragmentByTag(FileBrowserFragment.TAG);

                    if (fileBrowser != null && fileBrowser.isVisible()) {
                        setCurrentFragment((BaseFragment) fileBrowser);
                    }
                }
            }
        }
    }
}
