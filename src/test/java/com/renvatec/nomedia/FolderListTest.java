/*
 * Robolectric tests that run MainActivity over sample media and check the folder list, hiding and
 * unhiding, folder refresh, search, the file grid and access requests for removable storage. Most
 * tests call start() or startOnRemovableVolume() to build the files and launch, then poll with
 * AppRun.waitFor until the list shows the expected state. The checks look at three things: the
 * laid-out rows, the files on disk and media_folder_table rows. Started service intents are read
 * from the application shadow's queue, so a test clears it before the action it wants to inspect.
 */
package com.renvatec.nomedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppController;
import app.filebrowser.FileGridFragment;
import app.nomedia.db.MediaDbHelper;

import com.renvatec.nomedia.act.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** The folder list over the sample media: rows, hide and unhide, refresh, search and the folder grid. */
@RunWith(RobolectricTestRunner.class)
public class FolderListTest {
    /**
     * Set by start(), startOnRemovableVolume() or the permission test, and read by every view
     * lookup helper below.
     */
    private Activity activity;

    /**
     * The list counts as ready only once the Music row is laid out and its menu view has a click
     * listener, since a row can be drawn before its listeners are bound; the limit passed is 15.
     */
    private void start() throws Exception {
        AppRun.makeSampleMedia(null);
        activity = AppRun.launch();
        AppRun.waitFor(() -> row("Music") != null && row("Music").findViewById(R.id.menu_view).hasOnClickListeners(), 15);
    }

    /** The laid-out row of the full list whose name starts with {@code name}. */
    private View row(String name) {
        RecyclerView list = activity.findViewById(R.id.all_folder_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.folder_name_tv);
            if (title != null && title.getText().toString().startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Walks the whole view tree of the activity window and returns the first TextView that is on
     * screen and contains the text. Snackbar tips and the empty-state message can both be found
     * this way.
     */
    private View shownText(String text) {
        for (View view : AppRun.views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
                return view;
            }
        }
        return null;
    }

    private static File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * Takes the next intent off the queue of started services, so a second call returns the one
     * after it, or null once the queue is empty.
     */
    private Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Counts rows whose folder_path equals the folder's path exactly, so a sibling whose path
     * merely begins with it is not counted.
     */
    private static int folderRows(File folder) {
        try (Cursor cursor = new MediaDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().query(
                "media_folder_table", null, "folder_path=?", new String[]{folder.getPath()}, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * The row click opens the grid. The wait uses a condition that never holds, so it runs its
     * full limit and lets the fragment transaction finish. The lookup gives null if no
     * FileGridFragment is attached under its class-name tag.
     */
    private FileGridFragment openGrid(String name) {
        row(name).performClick();
        AppRun.waitFor(() -> false, 1);
        return (FileGridFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(FileGridFragment.class.getName());
    }

    private static Toolbar toolbar(View root) {
        return root.findViewById(R.id.titleToolbar);
    }

    /**
     * Reads the fragment's private actionMode field, which is null when no selection mode is
     * active.
     */
    private static ActionMode actionMode(FileGridFragment grid) {
        return ReflectionHelpers.getField(grid, "actionMode");
    }

    @Test
    public void listShowsEachFolderWithCountPathPlayIconAndTheLoadingFooter() throws Exception {
        start();
        List<String> rows = AppRun.visibleRows(activity);
        // Each row is rendered as "name(count) | path". Camera's three sample files give
        // "Camera(3)", the same three that the grid test finds.
        assertTrue(rows.toString(), rows.contains("Camera(3) | " + external("DCIM/Camera").getPath()));
        assertEquals(View.VISIBLE, row("Movies").findViewById(R.id.play_view).getVisibility());
        assertEquals(View.INVISIBLE, row("Camera").findViewById(R.id.play_view).getVisibility());
        assertEquals(View.INVISIBLE, row("Camera").findViewById(R.id.img_mark_iv).getVisibility());
        RecyclerView list = activity.findViewById(R.id.all_folder_list_view);
        // Scrolling to the last adapter position makes the final item lay out, so the last child
        // is the footer whose loading image is checked.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppRun.waitFor(() -> false, 1);
        View footer = list.getChildAt(list.getChildCount() - 1);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.loading_imgV).getVisibility());
    }

    @Test
    public void withoutPermissionTheButtonAsksForItAndTheGrantLoadsTheList() throws Exception {
        AppRun.makeSampleMedia(null);
        AppController.INSTANCE.attach(RuntimeEnvironment.getApplication());
        // Nulls the permissionGranted field before the activity is built, so the start runs with
        // that state unset and the permission button is expected.
        ReflectionHelpers.setField(AppController.INSTANCE.permissionsManager, "permissionGranted", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.waitFor(() -> false, 3);
        View button = activity.findViewById(R.id.action_btn);
        assertTrue(button.isShown());
        assertNotNull(shownText(activity.getString(R.string.permissions_external_storage_permission_request)));
        ShadowActivity shadow = shadowOf(activity);
        button.performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Granting through the shadow does not deliver a result, so the callback is called by hand
        // with the request's own code and a single GRANTED entry.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppRun.waitFor(() -> row("Camera") != null, 10));
        assertFalse(button.isShown());
    }

    @Test
    public void withNoMediaTheEmptyStateShowsOnceTheStorageWalkEnded() throws Exception {
        external("readme.txt").getParentFile().mkdirs();
        external("readme.txt").createNewFile();
        // Unlike start(), which passes null, this passes the storage root. The storage then holds
        // just readme.txt, so the later checks expect no media folders.
        AppRun.makeSampleMedia(Environment.getExternalStorageDirectory());
        activity = AppRun.launch();
        View empty = activity.findViewById(R.id.no_data_layout);
        RecyclerView.Adapter<?> list = ((RecyclerView) activity.findViewById(R.id.all_folder_list_view)).getAdapter();
        // With no folders the adapter should settle at one item, and the empty layout must still
        // be hidden while the walk runs.
        AppRun.waitFor(() -> list.getItemCount() == 1, 5);
        assertFalse(empty.isShown());
        ((MainActivity) activity).getMediaScanner().startScan();
        // Waits until the list is empty or its last item's view type is no longer 1, which this
        // test takes as the storage walk having ended.
        assertTrue(AppRun.waitFor(() -> list.getItemCount() == 0 || list.getItemViewType(list.getItemCount() - 1) != 1, 10));
        Toolbar toolbar = toolbar(activity.findViewById(R.id.fragment_folder_list));
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("zzz", true);
        assertTrue(AppRun.waitFor(empty::isShown, 5));
        assertNotNull(shownText(activity.getString(R.string.common_no_data)));
    }

    @Test
    public void switchHidesThenUnhidesTheFolderAndTheTipCanBeTurnedOff() throws Exception {
        start();
        // Forces the first-run flag so the hide tip snackbar appears. Clicking its "no remind
        // again" action should then clear the flag, which is checked at the end.
        ReflectionHelpers.setField(AppController.INSTANCE.appInfo, "firstRun", true);
        // Clearing started services first means nextService() returns the intent sent by this
        // switch click and not one sent at launch.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        File music = external("Music");
        row("Music").findViewById(R.id.switch_iv).performClick();
        assertTrue(AppRun.waitFor(() -> row("Music").findViewById(R.id.img_mark_iv).isShown(), 5));
        assertTrue(new File(music, ".nomedia").exists());
        // Hiding leaves one media_folder_table row for Music and unhiding removes it. The service
        // extra is_nomedia is true for the hide and false for the unhide.
        assertEquals(1, folderRows(music));
        Intent service = nextService();
        assertTrue(service.getComponent().getClassName().endsWith("MediaSystemUpdateService"));
        assertTrue(service.getBooleanExtra("is_nomedia", false));
        View tip = shownText(activity.getString(R.string.folder_set_to_nomedia_on_tips, ""));
        assertNotNull(tip);
        View remind = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(activity.getString(R.string.common_no_remind_again), ((TextView) remind).getText().toString());
        remind.performClick();

        row("Music").findViewById(R.id.switch_iv).performClick();
        assertTrue(AppRun.waitFor(() -> !row("Music").findViewById(R.id.img_mark_iv).isShown(), 5));
        assertFalse(new File(music, ".nomedia").exists());
        // Music shows as "Music(2)" in search, so after .nomedia is removed exactly those two
        // media files remain.
        assertEquals(2, music.list().length);
        assertEquals(0, folderRows(music));
        assertFalse(nextService().getBooleanExtra("is_nomedia", true));
        AppRun.waitFor(() -> false, 5);
        assertNull(shownText(activity.getString(R.string.media_store_refresh_immediately)));
        assertFalse(AppController.INSTANCE.appInfo.isFirstRun());
    }

    @Test
    public void hidingAndUnhidingLeaveTheSiblingWhoseNameExtendsTheFolders() throws Exception {
        // "DCIM/CameraRoll" starts with the text of "DCIM/Camera", which is the case these checks
        // aim at. Each action on one folder must leave the other's .nomedia file, table row and
        // service intents alone.
        File roll = external("DCIM/CameraRoll");
        roll.mkdirs();
        Files.write(new File(roll, "tune.mp3").toPath(), new byte[1024]);
        start();
        File camera = external("DCIM/Camera");
        row("Camera").findViewById(R.id.switch_iv).performClick();
        assertTrue(AppRun.waitFor(() -> row("Camera").findViewById(R.id.img_mark_iv).isShown(), 5));
        assertFalse(new File(roll, ".nomedia").exists());
        assertEquals(0, folderRows(roll));
        row("CameraRoll").findViewById(R.id.switch_iv).performClick();
        assertTrue(AppRun.waitFor(() -> row("CameraRoll").findViewById(R.id.img_mark_iv).isShown(), 5));
        // Clearing the queue before CameraRoll's unhide lets the next two reads prove that it sent
        // one intent, for CameraRoll alone, and none for Camera.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        row("CameraRoll").findViewById(R.id.switch_iv).performClick();
        assertTrue(AppRun.waitFor(() -> !row("CameraRoll").findViewById(R.id.img_mark_iv).isShown(), 5));
        assertTrue(new File(camera, ".nomedia").exists());
        assertEquals(1, folderRows(camera));
        assertEquals(roll.getPath(), ((app.files.Folder) nextService().getParcelableExtra("folder_item")).getAbsolutePath());
        assertNull(nextService());
    }

    @Test
    public void contextMenuRefreshSendsTheFolderToTheUpdateService() throws Exception {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // ContextMenuBuilder is internal to Android and is built by reflection. createContextMenu
        // fills it through the row's own menu callback. onMenuItemSelected with
        // FEATURE_CONTEXT_MENU routes the item to the activity's context-item handling.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        row("Music").createContextMenu(menu);
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(R.id.action_refresh_folder));
        Intent service = nextService();
        assertFalse(service.getBooleanExtra("is_nomedia", true));
        assertEquals(external("Music").getPath(),
                ((app.files.Folder) service.getParcelableExtra("folder_item")).getAbsolutePath());
    }

    @Test
    public void searchFiltersByPrefixAndTagChipsAndBackReturnsToTheFullList() throws Exception {
        start();
        // Music gets a .nomedia file written straight to disk after the list loaded. The "#ON"
        // chip is still expected to list Music and not Camera.
        new File(external("Music"), ".nomedia").createNewFile();
        Toolbar toolbar = toolbar(activity.findViewById(R.id.fragment_folder_list));
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Focusing the query text is what brings up the filter tag layout; picking a chip puts its
        // text into the query and hides the layout.
        search.findViewById(androidx.appcompat.R.id.search_src_text).requestFocus();
        assertTrue(activity.findViewById(R.id.folder_filter_tag_layout).isShown());

        shownText("#ON").performClick();
        assertEquals("#ON", search.getQuery().toString());
        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.search_folder_list_view).isShown()
                && AppRun.visibleRows(activity).toString().contains("Music(2)"), 5));
        assertFalse(AppRun.visibleRows(activity).toString().contains("Camera"));
        assertFalse(activity.findViewById(R.id.folder_filter_tag_layout).isShown());

        // The query is set without submitting, so filtering follows text changes. "hol" matches
        // Holiday by prefix and drops Music.
        search.setQuery("hol", false);
        assertTrue(AppRun.waitFor(() -> AppRun.visibleRows(activity).toString().contains("Holiday(2)"), 5));
        assertFalse(AppRun.visibleRows(activity).toString().contains("Music"));

        activity.onBackPressed();
        AppRun.waitFor(() -> false, 1);
        assertTrue(activity.findViewById(R.id.all_folder_list_view).isShown());
        assertFalse(activity.findViewById(R.id.search_folder_list_view).isShown());
    }

    @Test
    public void folderGridTogglesItsLayoutShowsThePathAndUpClosesIt() throws Exception {
        start();
        FileGridFragment grid = openGrid("Camera");
        Toolbar toolbar = toolbar(grid.getView());
        assertEquals(activity.getString(R.string.title_text_folder_detail), toolbar.getTitle().toString());
        RecyclerView files = grid.getView().findViewById(R.id.grid_view);
        assertEquals(3, files.getAdapter().getItemCount());
        assertTrue(files.getLayoutManager() instanceof GridLayoutManager);
        // The view-mode action switches the grid's layout manager away from GridLayoutManager. The
        // item title then offers a switch back to grid.
        toolbar.getMenu().performIdentifierAction(R.id.action_view_mode, 0);
        assertFalse(files.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(activity.getString(R.string.action_view_grid), toolbar.getMenu().findItem(R.id.action_view_mode).getTitle());

        toolbar.getMenu().performIdentifierAction(R.id.action_info, 0);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(external("DCIM/Camera").getPath(), ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        info.dismiss();

        // Clicks every ImageButton in the grid toolbar, which includes the up button. Afterwards
        // the fragment must be gone and the list title restored.
        for (View view : AppRun.views(toolbar)) {
            if (view instanceof ImageButton) {
                view.performClick();
            }
        }
        AppRun.waitFor(() -> false, 1);
        assertNull(((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(FileGridFragment.class.getName()));
        assertEquals(activity.getString(R.string.title_text_folder_list), AppRun.toolbarTitle(activity));
    }

    @Test
    public void selectAllAndDeleteRemovesTheFilesTheirRowsAndTellsTheCount() throws Exception {
        start();
        FileGridFragment grid = openGrid("Camera");
        RecyclerView files = grid.getView().findViewById(R.id.grid_view);
        // A long click on the first file's selector starts the action mode with one selected.
        // Select all raises the title to 3 for Camera's three files.
        files.getChildAt(0).findViewById(R.id.itemSelector).performLongClick();
        ActionMode mode = actionMode(grid);
        assertEquals(activity.getString(R.string.title_selected, 1), mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals(activity.getString(R.string.title_selected, 3), mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog deletes the files. Afterwards the adapter is empty, the toast
        // reports 3, the Camera directory is gone and no MediaStore image row has a path under
        // /DCIM/Camera/.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(() -> files.getAdapter().getItemCount() == 0, 5));
        assertEquals(activity.getString(R.string.tips_delete_files, 3), ShadowToast.getTextOfLatestToast());
        assertFalse(external("DCIM/Camera").exists());
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{"%/DCIM/Camera/%"}, null)) {
            assertEquals(0, cursor.getCount());
        }
        // The action mode is finished and Camera no longer appears among the folder rows.
        assertNull(actionMode(grid));
        assertNull(row("Camera"));
    }

    private static void addRemovableVolume(Context context, File dir) {
        // Registers dir with the shadow StorageManager as a mounted removable volume with id "sd".
        shadowOf((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("sd", dir, "SD card", Process.myUserHandle(), "mounted").setIsRemovable(true).build());
    }

    /** Photos/b.png on a removable volume without an access grant, the only media folder; the app started. */
    private File startOnRemovableVolume() throws Exception {
        // The volume directory sits beside the primary storage root under the name "0000-SD". The
        // grant URI later uses the same name as its tree id, with %3A being an encoded colon.
        File sd = new File(Environment.getExternalStorageDirectory().getParentFile(), "0000-SD");
        File photo = new File(sd, "Photos/b.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[16]);
        }
        external("readme.txt").getParentFile().mkdirs();
        external("readme.txt").createNewFile();
        AppController.INSTANCE.attach(RuntimeEnvironment.getApplication());
        // The volume is registered through the controller's context before launch and again
        // through the activity after it, so lookups through either context find it.
        addRemovableVolume(AppController.INSTANCE.getContext(), sd);
        AppRun.makeSampleMedia(sd);
        activity = AppRun.launch();
        addRemovableVolume(activity, sd);
        AppRun.waitFor(() -> row("Photos") != null && row("Photos").findViewById(R.id.menu_view).hasOnClickListeners(), 15);
        // Drops the storage permission request of the start, which also went out as request code 1.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
        return photo.getParentFile();
    }

    /** The removable-storage access request (request code 1) the app starts next. */
    private Intent accessRequest() {
        // Peeking waits without consuming; the following get then removes that request, so each
        // call handles one request.
        AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        return request.intent;
    }

    @Test
    public void hidingOnRemovableStorageThatFailsAsksForAccessAndRunsAgainAfterTheGrant() throws Exception {
        File photos = startOnRemovableVolume();
        Path nomedia = new File(photos, ".nomedia").toPath();
        // A dangling symbolic link occupies the .nomedia path, so the app's attempt to create the
        // marker fails and it asks for access. The link is deleted before the grant, so the retry
        // can create a regular file there.
        Files.createSymbolicLink(nomedia, Paths.get("/no/such/target"));
        row("Photos").findViewById(R.id.switch_iv).performClick();
        Intent request = accessRequest();
        // Until access is granted the folder must not show as hidden.
        assertFalse(row("Photos").findViewById(R.id.img_mark_iv).isShown());
        Files.delete(nomedia);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/0000-SD%3A")));
        assertTrue(AppRun.waitFor(() -> row("Photos").findViewById(R.id.img_mark_iv).isShown(), 5));
        assertTrue(Files.isRegularFile(nomedia));
    }

    @Test
    public void deleteOfAFileWithoutAccessAsksForAccessInstead() throws Exception {
        File photos = startOnRemovableVolume();
        FileGridFragment grid = openGrid("Photos");
        RecyclerView files = grid.getView().findViewById(R.id.grid_view);
        files.getChildAt(0).findViewById(R.id.itemSelector).performLongClick();
        // The dialog shown before delete is kept, so an unchanged latest dialog afterwards proves
        // no delete confirmation was opened.
        Dialog before = ShadowDialog.getLatestDialog();
        actionMode(grid).getMenu().performIdentifierAction(R.id.action_delete, 0);
        assertNotNull(accessRequest());
        assertEquals(before, ShadowDialog.getLatestDialog());
        // The file stays on disk and in the grid, because the delete was replaced by the access
        // request.
        assertTrue(new File(photos, "b.png").exists());
        assertEquals(1, files.getAdapter().getItemCount());
    }

    @Test
    public void theFolderTableOpensAgainAfterItsHandleWasClosed() {
        MediaDbHelper helper = new MediaDbHelper(RuntimeEnvironment.getApplication());
        // Opens the handle and then closes it. The second getDatabase call must reopen it, and a
        // query on a fresh test database finds zero rows.
        helper.getDatabase();
        helper.closeDatabase();
        try (Cursor cursor = helper.getDatabase().query("media_folder_table", null, null, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
