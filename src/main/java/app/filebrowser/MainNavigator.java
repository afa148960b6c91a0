package app.filebrowser;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.d;
import androidx.fragment.app.i;
import androidx.fragment.app.p;

import com.renvatec.nomedia.R;

import app.ui.BaseFragment;
import app.ui.BaseFragmentDelegate;

/**
 * Routes every navigation request by fragment class name to a fragment transaction; unmatched
 * classes are ignored without error.
 */
public class MainNavigator extends BaseFragmentDelegate {

    /**
     * Static, so it survives activity recreation within the same process: the logo fragment is
     * shown only on the first construction per process.
     */
    private static boolean firstLaunch = true;

    public MainNavigator(d activity) {
        super(activity);

        // Order matters: the drawer is added before the ad and logo fragments, so those later
        // additions sit above it in the same activity layout.
        onFragmentNavigate(null, DrawerFragment.class, null);
        onFragmentNavigate(null, AdGiftFragment.class, null);

        if (firstLaunch) {
            firstLaunch = false;
            onFragmentNavigate(null, LogoFragment.class, null);
        }
    }

    @Override
    public void onFragmentNavigate(BaseFragment sender, Class<? extends BaseFragment> fragmentClass, Bundle fragmentArgs) {
        // Classes are compared by name, so fragmentClass must not be null; sender may be null only
        // for the logo, drawer, grid, help, playback and ad branches, which do not touch it.
        if (LogoFragment.class.getName().equals(fragmentClass.getName())) {
            p trans = getFragmentManager().a();
            trans.a(R.id.main_act_layout, new LogoFragment());
            commitTransaction(trans, null);
        } else if (DrawerFragment.class.getName().equals(fragmentClass.getName())) {
            p trans = getFragmentManager().a();
            trans.a(R.id.main_act_fragment_container, new DrawerFragment(), fragmentClass.getName());
            commitTransaction(trans, null);
        } else if (FolderListFragment.class.getName().equals(fragmentClass.getName())) {
            // Folder list and file browser live in the sender's child manager, so sender here must
            // be the drawer-hosted fragment that owns content_frame.
            i manager = sender.t();
            p trans = manager.a();

            Fragment folderListFrag = manager.a(FolderListFragment.TAG);
            Fragment fileBrowserFrag = manager.a(FileBrowserFragment.TAG);

            // Only one of the two content panes is shown at a time; the other is kept in the
            // manager rather than recreated, so its state survives switching.
            if (fileBrowserFrag != null) {
                trans.d(fileBrowserFrag);
            }

            // Adds on first request, otherwise re-shows the existing instance found by tag;
            // duplicates are avoided only because the tag lookup runs first.
            if (folderListFrag == null) {
                trans.a(R.id.content_frame, folderListFrag = new FolderListFragment(), FolderListFragment.TAG);
            } else {
                trans.e(folderListFrag);
            }

            commitTransaction(trans, folderListFrag);
        } else if (FileBrowserFragment.class.getName().equals(fragmentClass.getName())) {
            i manager = sender.t();
            p trans = manager.a();

            Fragment folderListFrag = manager.a(FolderListFragment.TAG);
            Fragment fileBrowserFrag = manager.a(FileBrowserFragment.TAG);

            // Note this branch uses c() on the folder list while the other branch uses d() on the
            // file browser, so the two panes are put away by different transaction operations.
            if (folderListFrag != null) {
                trans.c(folderListFrag);
            }

            if (fileBrowserFrag == null) {
                trans.a(R.id.content_frame, fileBrowserFrag = new FileBrowserFragment(), FileBrowserFragment.TAG);
            } else {
                trans.e(fileBrowserFrag);
            }

            commitTransaction(trans, fileBrowserFrag);
        } else if (MenuFragment.class.getName().equals(fragmentClass.getName())) {
            p trans = sender.t().a();
            // Replaces rather than adds, so repeated requests leave a single menu in left_drawer.
            trans.b(R.id.left_drawer, new MenuFragment());
            commitTransaction(trans, null);
        } else if (FileGridFragment.class.getName().equals(fragmentClass.getName())) {
            // Grid, help and playback screens are added on top with a back stack entry named by
            // class, so Back returns to the previous screen.
            p trans = getFragmentManager().a();
            BaseFragment fragment = new FileGridFragment();
            fragment.m(fragmentArgs);
            trans.a(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            trans.a(R.id.main_act_fragment_container, fragment, fragmentClass.getName());
            trans.a(fragmentClass.getName());
            commitTransaction(trans, fragment);
        } else if (HelpFragment.class.getName().equals(fragmentClass.getName())) {
            p trans = getFragmentManager().a();
            BaseFragment fragment = new HelpFragment();
            trans.a(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            trans.a(R.id.main_act_fragment_container, fragment, fragmentClass.getName());
            trans.a(fragmentClass.getName());
            commitTransaction(trans, fragment);
        } else if (PlayImageFragment.class.getName().equals(fragmentClass.getName())) {
            p trans = getFragmentManager().a();
            BaseFragment fragment = new PlayImageFragment();
            fragment.m(fragmentArgs);
            trans.a(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            trans.a(R.id.main_act_fragment_container, fragment, fragmentClass.getName());
            trans.a(fragmentClass.getName());
            commitTransaction(trans, fragment);
        } else if (PlayGifFragment.class.getName().equals(fragmentClass.getName())) {
            p trans = getFragmentManager().a();
            BaseFragment fragment = new PlayGifFragment();
            fragment.m(fragmentArgs);
            trans.a(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            trans.a(R.id.main_act_fragment_container, fragment, fragmentClass.getName());
            trans.a(fragmentClass.getName());
            commitTransaction(trans, fragment);
        } else if (VideoPlayFragment.class.getName().equals(fragmentClass.getName())) {
            p trans = getFragmentManager().a();
            BaseFragment fragment = new VideoPlayFragment();
            fragment.m(fragmentArgs);
            trans.a(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            trans.a(R.id.main_act_fragment_container, fragment, fragmentClass.getName());
            trans.a(fragmentClass.getName());
            commitTransaction(trans, fragment);
        } else if (PlayAudioFragment.class.getName().equals(fragmentClass.getName())) {
            p trans = getFragmentManager().a();
            BaseFragment fragment = new PlayAudioFragment();
            fragment.m(fragmentArgs);
            trans.a(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            trans.a(R.id.main_act_fragment_container, fragment, fragmentClass.getName());
            trans.a(fragmentClass.getName());
            commitTransaction(trans, fragment);
        } else if (AdGiftFragment.class.getName().equals(fragmentClass.getName())) {
            p trans = getFragmentManager().a();
            trans.a(R.id.main_act_layout, new AdGiftFragment());
            commitTransaction(trans, null);
        }
    }


    /**
     * Marks the target as current before committing; a null or non-BaseFragment target leaves the
     * current fragment unchanged.
     */
    private void commitTransaction(p trans, Fragment targetFrag) {
        if (targetFrag instanceof BaseFragment) {
            setCurrentFragment((BaseFragment) targetFrag);
        }

        commitTransaction(trans, false);
    }

    /**
     * When a screen opens on top, the current fragment is reset to the one underneath so events go
     * to the pane the user returns to.
     */
    @Override
    public void onFragmentCreated(BaseFragment fragment) {
        super.onFragmentCreated(fragment);

        Fragment fileBrowser = null;
        Fragment folderList = null;

        if (fragment instanceof FileGridFragment || fragment instanceof HelpFragment) {
            Fragment drawerFragment = getFragmentManager().a(
                    DrawerFragment.class.getName());

            if (drawerFragment != null) {
                fileBrowser = drawerFragment.t().a(FileBrowserFragment.TAG);

                // A file browser that exists but fails X() falls back to the folder list.
                if (fileBrowser != null && fileBrowser.X()) {
                    setCurrentFragment((BaseFragment) fileBrowser);
                } else {
                    folderList = drawerFragment.t().a(FolderListFragment.TAG);
                    if (folderList != null) {
                        setCurrentFragment((BaseFragment) folderList);
                    }
                }
            }
        } else if (fragment instanceof FilePreviewFragment) {
            // A preview opened from the grid keeps the grid current; otherwise only a file browser
            // passing X() is chosen, with no folder list fallback.
            Fragment gridFragment = getFragmentManager().a(
                    FileGridFragment.class.getName());

            if (gridFragment != null) {
                setCurrentFragment((BaseFragment) gridFragment);
            } else {
                Fragment drawerFragment = getFragmentManager().a(
                        DrawerFragment.class.getName());

                if (drawerFragment != null) {
                    fileBrowser = drawerFragment.t().a(FileBrowserFragment.TAG);

                    if (fileBrowser != null && fileBrowser.X()) {
                        setCurrentFragment((BaseFragment) fileBrowser);
                    }
                }
            }
        }
    }
}
