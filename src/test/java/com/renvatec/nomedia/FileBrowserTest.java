/*
 * Drives the file browser in the running app and checks the folder and task classes beneath it.
 * Each browser test first calls start, which lays the sample tree under the app's first storage
 * root, launches the activity and sets the stored quota. The test then acts through tap, row, bar,
 * action and dialog, which find views by their text or id. updates drains the update-service
 * intents that the app started, so a test can compare just the requests its own action caused. The
 * last tests use FolderManager and TaskRunner directly, with no screen.
 */
package com.renvatec.nomedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.base.Event;
import app.core.AppController;
import app.files.Folder;
import app.filebrowser.PlayAudioFragment;
import app.folder.model.NoMediaFolder;
import app.nomedia.scan.FolderManager;
import app.nomedia.scan.MediaRegistry;
import app.nomedia.scan.ScanQuota;
import app.task.Task;
import app.task.TaskRunner;

import com.renvatec.nomedia.act.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The file browser (menu row, storage roots, folders and files) and the FolderManager rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    /**
     * Set by start; row, action and bar all search this activity's window.
     */
    private MainActivity activity;
    /** The storage root the browser lists as "Internal"; the app fixes it at its first start in this process. */
    private File root;

    /** Sample media under the browser's Internal root, the app started, and the quota as a new run that stored {@code uses}. */
    private void start(int uses) throws Exception {
        // The files are written under the external storage directory and scanned there first.
        File current = AppRun.makeSampleMedia(null);
        AppController.INSTANCE.attach(RuntimeEnvironment.getApplication());
        // Roots are read only after the controller is attached to the application.
        root = AppController.INSTANCE.storageManager.getStorageRoots().getRoots()[0];
        // The root stays fixed for the whole process, so in a later test it can differ from the
        // fresh storage directory. The old tree there is wiped and replaced by a copy, and
        // makeSampleMedia(root) then scans the copy without writing new samples.
        if (!root.equals(current)) {
            delete(root);
            copy(current, root);
            AppRun.makeSampleMedia(root);
        }
        activity = AppRun.launch();
        // Start-up gets up to 15 seconds of app time to fill the first list before the quota is
        // replaced below.
        AppRun.waitFor(() -> !AppRun.visibleRows(activity).isEmpty(), 15);
        // The app object outlives a test in this process, and ScanQuota reads the stored count once: a new
        // ScanQuota on the app's own listener stands for a new run.
        AppController.INSTANCE.appSettings.putInt2("s1000", uses);
        // The field is read by reflection, so the new quota reports to the same listener that the
        // app already holds.
        Field listener = AppController.class.getDeclaredField("storageListener");
        listener.setAccessible(true);
        AppController.INSTANCE.mediaObserver = new ScanQuota((ScanQuota.QuotaListener) listener.get(AppController.INSTANCE));
    }

    /**
     * Copies depth-first. Files.copy throws when the target file already exists, which is why
     * start deletes the old tree first.
     */
    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        for (File file : from.listFiles()) {
            if (file.isDirectory()) {
                copy(file, new File(to, file.getName()));
            } else {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath());
            }
        }
    }

    /**
     * Children go before their directory, since File.delete removes only an empty directory. A
     * plain file returns null from listFiles and is simply deleted.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Opens the file browser from the menu, then Internal and each folder named. */
    private void open(String... folders) {
        // Each tap waits for its row and then runs the app for a second, so the next name is
        // looked up in the list that the previous tap produced.
        tap("File browser");
        tap("Internal");
        for (String folder : folders) {
            tap(folder);
        }
    }

    /** Clicks the row of the file list or the menu that shows {@code text}, once it is there. */
    private void tap(String text) {
        // If the row never appears, the failure message lists the rows that were visible.
        assertTrue(text + " in " + AppRun.visibleRows(activity), AppRun.waitFor(() -> row(text) != null, 5));
        row(text).performClick();
        // The condition never holds, so this just runs the main looper for one second of app time
        // and lets the click's work finish.
        AppRun.waitFor(() -> false, 1);
    }

    /**
     * Only the file list and the menu list are searched. RecyclerView holds only its laid-out rows
     * as children, so a row scrolled out of view is not found.
     */
    private View row(String text) {
        for (View view : AppRun.views(activity.getWindow().getDecorView())) {
            if (view.getId() == R.id.file_list_view || view.getId() == R.id.menu_lstV) {
                RecyclerView list = (RecyclerView) view;
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (hasText(list.getChildAt(i), text)) {
                        return list.getChildAt(i);
                    }
                }
            }
        }
        return null;
    }

    private static boolean hasText(View root, String text) {
        for (View child : AppRun.views(root)) {
            // This is a prefix match, so "Music" would also match "Music(2)". It checks the view's
            // own visibility flag, not whether its parents show it.
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE && ((TextView) child).getText().toString().startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The search stays inside the bottom bar because ids such as switch_view also occur in the
     * list rows.
     */
    private View bar(int id) {
        return activity.findViewById(R.id.file_browser_bottom_bar_layout).findViewById(id);
    }

    /** The latest dialog, if it shows {@code text}. */
    private static AlertDialog dialog(String text) {
        // Fails when there is no dialog, when the latest one is closed, or when it lacks the text.
        // The cast expects an androidx AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text, dialog != null && dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), text));
        return (AlertDialog) dialog;
    }

    /** Clicks the shown action-bar or action-mode item titled {@code title}, or runs it from its menu. */
    private void action(String title, int id) {
        // First pass: an item drawn on a bar is clicked by matching its title.
        for (View view : AppRun.views(activity.getWindow().getDecorView())) {
            if (view instanceof ActionMenuItemView && view.isShown() && title.equals(((ActionMenuItemView) view).getText().toString())) {
                view.performClick();
                AppRun.waitFor(() -> false, 1);
                return;
            }
        }
        // Second pass, for items that have no item view of their own: a shown menu view that holds
        // the id performs it.
        for (View view : AppRun.views(activity.getWindow().getDecorView())) {
            if (view instanceof ActionMenuView && view.isShown() && ((ActionMenuView) view).getMenu().findItem(id) != null) {
                ((ActionMenuView) view).getMenu().performIdentifierAction(id, 0);
                AppRun.waitFor(() -> false, 1);
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    private static boolean inMediaStore(File file) {
        // Uses the application's resolver, the same one that AppRun scanned the samples into.
        return MediaRegistry.isInMediaStore(RuntimeEnvironment.getApplication().getContentResolver(), file);
    }

    /** The update-service requests started since the last call, as "path=hidden". */
    private static List<String> updates() {
        List<String> updates = new ArrayList<>();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedService removes each intent it returns, so one call empties the queue.
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            Folder folder = intent.getParcelableExtra("folder_item");
            // Each entry is the folder name plus the is_nomedia extra, which reads false when
            // missing, as in "Music=true".
            updates.add(folder.getRootFile().getName() + "=" + intent.getBooleanExtra("is_nomedia", false));
        }
        return updates;
    }

    @Test
    public void menuRowOpensTheBrowserOnlyWithUsesLeftAndTheRewardedVideoAddsTen() throws Exception {
        // No uses are left, so tapping the menu row brings up the intro dialog instead of the
        // browser.
        start(0);
        tap("File browser");
        dialog(activity.getString(R.string.fb_pro_intro_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stand-in answers unpaid: the video shows and closes without a reward.
        assertTrue(AppRun.waitFor(() -> "Ad".equals(ShadowToast.getTextOfLatestToast()), 5));
        AppRun.waitFor(() -> false, 1);
        // The count is still 0 and the toolbar title is not the browser's, so nothing opened.
        assertEquals(0, AppController.INSTANCE.mediaObserver.getRemaining());
        assertFalse(AppRun.toolbarTitle(activity).equals(activity.getString(R.string.title_text_file_browser)));

        // From here on, every video that starts also completes and pays a reward through the app's
        // own listener.
        AppRun.payRewards(activity.getRewardedVideoManager(), "uses", 1);
        tap("File browser");
        dialog(activity.getString(R.string.fb_pro_intro_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.toolbarTitle(activity).equals(activity.getString(R.string.title_text_file_browser)), 5));
        // 10 added by the reward, 1 used by the opening it triggered.
        assertEquals(9, AppController.INSTANCE.mediaObserver.getRemaining());
        // The shown count matches the quota.
        assertEquals("9", ((TextView) activity.findViewById(R.id.pro_count_view)).getText().toString());

        // The top-up card at the storage roots offers the same video.
        activity.findViewById(R.id.pro_count_top_up_layout).performClick();
        // The card's paid video adds 10 more: 9 + 10 = 19. No opening follows, so none of them is
        // used.
        assertTrue(AppRun.waitFor(() -> "19".equals(((TextView) activity.findViewById(R.id.pro_count_view)).getText().toString()), 5));
    }

    @Test
    public void browsesRootsFoldersAndAudioFilesAndGoesUp() throws Exception {
        // With three uses stored, the menu row opens the browser straight away, with no intro
        // dialog.
        start(3);
        // Without the storage permission a storage root asks for it first and opens once it is granted.
        tap("File browser");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permissions manager is refreshed after the denial, so the app sees the denial when
        // Internal is tapped.
        AppController.INSTANCE.permissionsManager.refreshPermission();
        tap("Internal");
        // The list is still the root list: Internal did not open without the permission.
        assertTrue(AppRun.visibleRows(activity).contains("Internal"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is handed straight to the activity with code 1. The tap on Music that
        // follows shows that Internal then opened.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        tap("Music");
        List<String> rows = AppRun.visibleRows(activity);
        assertTrue(rows.toString(), rows.contains("song0.mp3") && rows.contains("song1.mp3"));
        // The bar shows the full path of the open folder.
        assertEquals(new File(root, "Music").getPath(), ((TextView) bar(R.id.text_tv)).getText().toString());

        bar(R.id.back_view).performClick();
        // Going up lists the root's folders, with Music now shown as Music(2).
        assertTrue(AppRun.waitFor(() -> AppRun.visibleRows(activity).contains("Music(2)"), 5));
        assertEquals("Internal (" + root.getPath() + ")", ((TextView) bar(R.id.text_tv)).getText().toString());
        bar(R.id.back_view).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.visibleRows(activity).contains("Internal"), 5));
        // Back at the root list, the top-up card shows again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pro_count_top_up_layout).getVisibility());
    }

    @Test
    public void rowAndBottomBarSwitchesHideAndUnhideTheFolder() throws Exception {
        start(3);
        File music = new File(root, "Music");
        open();
        // Drains the requests made by start-up and opening, so only the switch's own request is
        // compared below.
        updates();
        // This is the switch inside the Music row, not the one on the bar.
        row("Music(2)").findViewById(R.id.switch_view).performClick();
        assertTrue(AppRun.waitFor(() -> new File(music, ".nomedia").exists(), 5));
        // The row redraws with the .nomedia entry counted.
        assertTrue(AppRun.waitFor(() -> row("Music(3)") != null, 5));
        // Exactly one request went out: Music with is_nomedia true.
        assertEquals("[Music=true]", updates().toString());

        tap("Music(3)");
        // The .nomedia entry is listed first in the folder.
        assertTrue(AppRun.visibleRows(activity).get(0).startsWith(".nomedia"));
        // The bar's switch acts on the folder that is open.
        bar(R.id.switch_view).performClick();
        assertTrue(AppRun.waitFor(() -> !new File(music, ".nomedia").exists(), 5));
        assertTrue(AppRun.waitFor(() -> row(".nomedia") == null, 5));
        assertEquals("[Music=false]", updates().toString());
    }

    @Test
    public void folderMenuRefreshSendsTheSubtreeToTheUpdateService() throws Exception {
        start(3);
        open("DCIM");
        updates();
        bar(R.id.menu_view).performClick();
        // The menu opened from the bar is read from the window's mContextMenu field by reflection,
        // and the refresh item is performed on it.
        Field contextMenu = activity.getWindow().getClass().getDeclaredField("mContextMenu");
        contextMenu.setAccessible(true);
        ((Menu) contextMenu.get(activity.getWindow())).performIdentifierAction(R.id.action_refresh_folder, 0);
        // DCIM holds no media itself: the request goes to its sub-folder Camera, which does.
        AppRun.waitFor(() -> false, 1);
        // Only Camera is requested, with is_nomedia false because Camera has no .nomedia file.
        assertEquals("[Camera=false]", updates().toString());
    }

    @Test
    public void filesMissingFromTheMediaStoreAreScannedInAndEvent10RepeatsTheCheck() throws Exception {
        start(3);
        // The copy is made after the scan, so the media store has no row for new0.png until the
        // browser opens Camera.
        File photo = new File(root, "DCIM/Camera/new0.png");
        Files.copy(new File(root, "DCIM/Camera/photo0.png").toPath(), photo.toPath());
        open("DCIM", "Camera");
        assertTrue(AppRun.waitFor(() -> inMediaStore(photo), 5));

        // The store loses the row again: a folder already checked is not checked again until event 10.
        RuntimeEnvironment.getApplication().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{photo.getPath()});
        bar(R.id.back_view).performClick();
        tap("Camera");
        // Two seconds pass and the row does not come back, so the repeat opening did not scan.
        assertFalse(AppRun.waitFor(() -> inMediaStore(photo), 2));
        // The event goes through the controller, and the next opening of Camera brings the row
        // back.
        AppController.INSTANCE.dispatchEvent(new Event(10));
        bar(R.id.back_view).performClick();
        tap("Camera");
        assertTrue(AppRun.waitFor(() -> inMediaStore(photo), 5));
    }

    @Test
    public void tappingTheNomediaEntryExplainsItAndAMediaFileOpensItsPreview() throws Exception {
        start(3);
        // An empty .nomedia file is enough for the browser to list the entry.
        new File(root, "Music/.nomedia").createNewFile();
        open("Music");
        tap(".nomedia");
        // The explanation dialog is dismissed so the list can take the next tap.
        dialog(activity.getString(R.string.tips_what_is_a_nomedia_file)).dismiss();
        tap("song0.mp3");
        // The audio preview is looked up by its fragment tag, which is PlayAudioFragment's class
        // name.
        assertTrue(AppRun.waitFor(() -> ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(PlayAudioFragment.class.getName()) != null, 5));
    }

    @Test
    public void anInlineAdEntersTheListTogetherWithItsSpacer() throws Exception {
        start(3);
        // Twelve copies make Camera hold 15 photos, enough rows to scroll.
        for (int i = 0; i < 12; i++) {
            Files.copy(new File(root, "DCIM/Camera/photo0.png").toPath(), new File(root, "DCIM/Camera/more" + i + ".png").toPath());
        }
        open("DCIM");
        RecyclerView list = activity.findViewById(R.id.file_list_view);
        // The row count the list has been told of, which RecyclerView keeps its own positions by.
        int[] told = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = list.getAdapter().getItemCount();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                told[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                told[0] -= itemCount;
            }
        });
        tap("Camera");
        int rows = list.getAdapter().getItemCount();
        // Scrolling that settles places the ad the folder's first scroll asked for.
        list.smoothScrollToPosition(rows - 1);
        // The ad and its spacer are two rows.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == rows + 2, 5));
        // told also reaching rows + 2 shows that both rows were announced to RecyclerView, not
        // only added to the adapter's count.
        assertEquals(rows + 2, told[0]);
    }

    @Test
    public void longPressSelectsAndDeleteRemovesTheCheckedFiles() throws Exception {
        start(3);
        File song0 = new File(root, "Music/song0.mp3");
        open("Music");
        // performLongClick returns true when the row handled the long press.
        assertTrue(row("song0.mp3").performLongClick());
        AppRun.waitFor(() -> false, 1);
        // The title shows the selected-count text for one file.
        assertTrue(hasText(activity.getWindow().getDecorView(), activity.getString(R.string.title_selected, 1)));
        action(activity.getString(R.string.action_delete), R.id.action_delete);
        dialog(activity.getString(R.string.delete_confirm_title, 1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(() -> !song0.exists(), 5));
        assertTrue(AppRun.waitFor(() -> activity.getString(R.string.tips_delete_files, 1).equals(ShadowToast.getTextOfLatestToast()), 5));
        // Deleting the file also removes its row from the media store.
        assertFalse(inMediaStore(song0));
        assertTrue(new File(root, "Music/song1.mp3").exists());
        // What is left is song1.mp3 and one row with no text, which visibleRows reports as an
        // empty string.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleRows(activity).toString().equals("[song1.mp3, ]"), 5));
    }

    @Test
    public void deletingEveryFileRemovesTheEmptiedFolder() throws Exception {
        start(3);
        // Movies holds one clip, so selecting all and deleting empties the folder.
        File movies = new File(root, "Movies");
        open("Movies");
        action(activity.getString(R.string.action_select), R.id.action_select);
        action(activity.getString(R.string.action_select_all), R.id.action_select_all);
        action(activity.getString(R.string.action_delete), R.id.action_delete);
        // The confirm title is formatted with 1, the single clip.
        dialog(activity.getString(R.string.delete_confirm_title, 1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(() -> !movies.exists(), 5));
        // Back at the root list, which still has DCIM but no longer Movies.
        assertTrue(AppRun.waitFor(() -> row("DCIM") != null && row("Movies") == null, 5));
    }

    @Test
    public void backInsideAFolderAsksForASecondPressThenExits() throws Exception {
        start(3);
        open("Music");
        // The first back inside a folder keeps the activity open and shows the hint toast.
        activity.onBackPressed();
        AppRun.waitFor(() -> false, 2);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.fb_tips_double_click_to_exit), ShadowToast.getTextOfLatestToast());
        // Two more presses with no app time between them end with the activity finishing.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void folderManagerNavigatesFromTheRootListToFoldersAndBack() throws Exception {
        start(3);
        FolderManager manager = new FolderManager();
        // The root list comes back as a folder whose isImageType holds, and its first file is the
        // Internal root.
        NoMediaFolder roots = manager.selectRoot();
        assertTrue(roots.isImageType());
        File internal = roots.getFiles().get(0);
        assertTrue(manager.selectFolder(internal).isVideoType());
        NoMediaFolder music = manager.selectFolder(new File(root, "Music"));
        // The tracker counts the two songs.
        assertEquals(2, music.getTracker().getFileCount());
        // The parent of a folder on a root is the root object itself, and the root's parent is the root list.
        assertTrue(manager.selectParent().getFolder() == internal);
        assertTrue(manager.selectParent().isImageType());
        // Going up from the root list once more still gives the root list.
        assertTrue(manager.selectParent().isImageType());
        manager.shutdown();
    }

    @Test
    public void folderManagerHidesAndUnhidesAFolderRoundTrip() throws Exception {
        start(3);
        File movies = new File(root, "Movies");
        FolderManager manager = new FolderManager();
        List<String> changes = new ArrayList<>();
        // Records the folder name and the changed flag of each callback.
        manager.setListener((folder, changed) -> changes.add(folder.getName() + "=" + changed));
        manager.selectFolder(movies);
        manager.setFolderHidden(movies, true);
        // Hiding finishes in the background, and the first callback marks its end.
        assertTrue(AppRun.waitFor(() -> changes.size() == 1, 5));
        assertTrue(new File(movies, ".nomedia").exists());
        assertTrue(manager.getFolder(movies).getTracker().isHidden());
        assertEquals(".nomedia", manager.getFolder(movies).getFiles().get(0).getName());
        manager.setFolderHidden(movies, false);
        assertTrue(AppRun.waitFor(() -> changes.size() == 2, 5));
        // Both callbacks carry true, so the flag reports that a change happened, not whether the
        // folder is hidden; isHidden gives that.
        assertEquals("[Movies=true, Movies=true]", changes.toString());
        assertFalse(new File(movies, ".nomedia").exists());
        assertFalse(manager.getFolder(movies).getTracker().isHidden());
        // The update service got a hide request and then an unhide request for Movies, in that
        // order.
        assertEquals("[Movies=true, Movies=false]", updates().toString());
        manager.shutdown();
    }

    @Test
    public void aTaskThatThrowsStillFinishesAndFreesItsThreadForTheNextTask() {
        // With one thread, next can run only after failing has released it.
        TaskRunner runner = new TaskRunner(1);
        List<Task> finished = new ArrayList<>();
        // The listener gets every task that finishes, whether or not it threw.
        runner.addListener(finished::add);
        Task failing = new Task() {
            @Override
            public void run() {
                throw new IllegalStateException("folder gone");
            }
        };
        Task next = new Task() {
            @Override
            public void run() {
            }
        };
        runner.enqueue(failing);
        // The task that threw still counts as finished.
        assertTrue(AppRun.waitFor(() -> finished.size() == 1, 5));
        runner.enqueue(next);
        assertTrue(AppRun.waitFor(() -> finished.size() == 2, 5));
        // The second task to finish is next, run on the same single thread.
        assertEquals(next, finished.get(1));
    }
}
