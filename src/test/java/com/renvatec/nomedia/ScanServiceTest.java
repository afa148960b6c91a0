/*
 * Tests the storage walk run by the scan service, MediaSystemUpdateService's hide and unhide
 * tasks, the update after a folder load, and NomediaManager's probe of what a media-store row
 * delete does to its file. Tests write files with write(), then either launch the app or attach
 * the controller, and wait on notices 2 and 3. noticeFiles reads those notices' MediaFile lists
 * back from their content intents. Services are built with Robolectric and given the intents the
 * app started, either through the ServiceController or by calling onStartCommand directly.
 * FileOwningMediaProvider stands in for the media provider in the probe test, so row updates move
 * files and row deletes remove them.
 */
package com.renvatec.nomedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.renvatec.nomedia.service.MediaSystemUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.base.Event;
import app.core.AppController;
import app.core.NomediaManager;
import app.core.SessionListenerAdapter;
import app.files.Folder;
import app.files.MediaFile;
import app.nomedia.scan.MediaRegistry;

/** The storage walk, the media-store update service, the update task after a load, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<Integer> events = new ArrayList<>();

    /**
     * Creates parent folders and writes 64 zero bytes so the file is not empty; returns the same
     * file for chaining.
     */
    static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return file;
    }

    private boolean inStore(File file) {
        return MediaRegistry.isInMediaStore(app.getContentResolver(), file);
    }

    /** The files listed by the notice with this id, as its screen gets them. */
    static List<String> noticeFiles(NotificationManager notices, int id) {
        // Fails with the id when no such notice was posted.
        Notification notice = shadowOf(notices).getNotification(id);
        assertNotNull("notice " + id, notice);
        List<String> names = new ArrayList<>();
        for (MediaFile file : shadowOf(notice.contentIntent).getSavedIntent()
                .<MediaFile>getParcelableArrayListExtra("scan_log_media_files")) {
            names.add(file.getName());
        }
        return names;
    }

    private void listenForEvents() {
        AppController.INSTANCE.addListener(new SessionListenerAdapter() {
            @Override
            public void onEvent(Event event) {
                events.add(event.code);
            }
        });
    }

    /**
     * Builds a Folder straight from disk without the scan service, skipping .nomedia and any other
     * dot file.
     */
    private static Folder folder(File dir) {
        Folder folder = new Folder(dir.getAbsolutePath());
        for (File file : dir.listFiles()) {
            if (!file.getName().startsWith(".")) {
                folder.addFile(new MediaFile(file.getAbsolutePath()));
            }
        }
        return folder;
    }

    /**
     * The tall screen keeps every folder row laid out, so visibleRows can see them all.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void openingTheDrawerWalksStorageListsFoldersAndScansInMissingMedia() throws Exception {
        File root = AppRun.makeSampleMedia(null);
        // Found is new and not yet in the media store, Trip_nomedia has a name ending the walk
        // renames, and Secret is hidden by its .nomedia file.
        File found = write(new File(root, "Download/Found/new.mp4"));
        write(new File(root, "Trip_nomedia/a.mp3"));
        File secret = write(new File(root, "Secret/b.mp4"));
        write(new File(root, "Secret/.nomedia"));
        Activity activity = AppRun.launch();
        AppRun.waitFor(() -> AppRun.visibleRows(activity).size() >= AppRun.SAMPLES.length, 150);
        // Before the drawer opens, the new Found folder is not listed; opening the drawer starts
        // the walk.
        assertFalse(AppRun.visibleRows(activity).toString().contains("Found"));

        DrawerLayout drawer = activity.findViewById(R.id.fragment_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        AppRun.waitFor(() -> shadowOf(notices).getNotification(2) != null && noticeFiles(notices, 2).size() >= 2, 300);
        String rows = AppRun.visibleRows(activity).toString();
        // After the walk, Trip_nomedia is listed as Trip and Secret is listed, but Secret's file
        // stays out of the store. Notice 2 names only the two files scanned in.
        assertTrue(rows, rows.contains("Found(1)") && rows.contains("Trip(1)") && rows.contains("Secret(1)"));
        assertFalse(new File(root, "Trip_nomedia").exists());
        assertTrue(inStore(found) && inStore(new File(root, "Trip/a.mp3")));
        assertFalse(inStore(secret));
        assertEquals(List.of("a.mp3", "new.mp4"), noticeFiles(notices, 2).stream().sorted().toList());
    }

    @Test
    public void theWalkRenamesOnlyNameEndingsBackAndEachWalkNamesOnlyWhatItScannedIn() throws Exception {
        File root = AppRun.makeSampleMedia(null);
        write(new File(root, "Download/Found/new.mp4"));
        // Both nested endings are renamed away; x_nomedia_y keeps its name because the text is not
        // at the end.
        write(new File(root, "Old_nomedia/Inner_nomedia/c.png"));
        write(new File(root, "x_nomedia_y/d.png"));
        AppController.INSTANCE.attach(app);
        AtomicInteger walks = new AtomicInteger();
        // Each folder load starts a walk, and walks counts the walks that finish.
        AppController.INSTANCE.addListener(new SessionListenerAdapter() {
            @Override
            public void onFoldersLoaded(List<Folder> folders) {
                AppController.INSTANCE.scanService.startScan();
            }

            @Override
            public void onScanFinished(List<Folder> folders) {
                walks.incrementAndGet();
            }
        });
        AppController.INSTANCE.scanService.refresh();
        assertTrue(AppRun.waitFor(() -> walks.get() == 1 && shadowOf(notices).getNotification(2) != null
                && new HashSet<>(noticeFiles(notices, 2)).equals(Set.of("new.mp4", "c.png", "d.png")), 300));
        assertTrue(new File(root, "Old/Inner/c.png").exists());
        assertTrue(new File(root, "x_nomedia_y/d.png").exists());

        // The second walk's notice names only later.mp4, not the files the first walk scanned in.
        write(new File(root, "Download/Found/later.mp4"));
        AppController.INSTANCE.scanService.refresh();
        assertTrue(AppRun.waitFor(() -> walks.get() == 2
                && new HashSet<>(noticeFiles(notices, 2)).equals(Set.of("later.mp4")), 300));
    }

    @Test
    public void hidingAndUnhidingAFolderUpdatesTheMediaStoreInTheForeground() throws Exception {
        File root = AppRun.makeSampleMedia(null);
        File photo = new File(root, "DCIM/Camera/photo0.png");
        Activity activity = AppRun.launch();
        AppRun.waitFor(() -> AppRun.visibleRows(activity).size() >= 3, 150);
        listenForEvents();
        RecyclerView list = activity.findViewById(R.id.all_folder_list_view);
        // Waits until the first row's switch has been bound with a click listener.
        AppRun.waitFor(() -> list.getChildAt(0).findViewById(R.id.switch_iv).hasOnClickListeners(), 100);

        list.getChildAt(0).findViewById(R.id.switch_iv).performClick();
        AppRun.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 100);
        // The click only records a start request; the test builds the service from that intent
        // with start id 1.
        ServiceController<MediaSystemUpdateService> service = Robolectric.buildService(
                MediaSystemUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(AppRun.waitFor(() -> events.contains(10), 300));
        assertEquals("the probe's file survived", 2, NomediaManager.getStoredStatus());
        assertFalse(inStore(photo));
        assertTrue(photo.exists());

        events.clear();
        list.getChildAt(0).findViewById(R.id.switch_iv).performClick();
        AppRun.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 100);
        // The same service instance receives the unhide request, with start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(AppRun.waitFor(() -> events.contains(10), 300));
        assertTrue(inStore(photo));

        // Once both tasks are done the service stops itself, and destroying it leaves the
        // foreground.
        assertTrue(AppRun.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 100));
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void aLoadRemovesTheRowsOfHiddenFoldersAndPostsTheMediaRemovedNotice() throws Exception {
        File root = AppRun.makeSampleMedia(null);
        File holiday = new File(root, "Pictures/Holiday");
        write(new File(holiday, ".nomedia"));
        AppRun.launch();
        AppRun.waitFor(() -> shadowOf(notices).getNotification(3) != null, 300);
        assertEquals(List.of("photo0.png", "photo1.png"), noticeFiles(notices, 3).stream().sorted().toList());
        assertFalse(inStore(new File(holiday, "photo0.png")));
        assertTrue(inStore(new File(root, "DCIM/Camera/photo0.png")));
    }

    @Test
    public void theQueueDropsRepeatsAndOppositePairsButNotTheOppositeOfTheRunningTask() throws Exception {
        File root = AppRun.makeSampleMedia(null);
        File camera = new File(root, "DCIM/Camera");
        File holiday = new File(root, "Pictures/Holiday");
        File extra = write(new File(root, "Extra/e.png")).getParentFile();
        AppController.INSTANCE.attach(app);
        AppController.INSTANCE.appSettings.putInt2("s1001", 2);
        listenForEvents();
        AtomicInteger startId = new AtomicInteger();
        ServiceController<MediaSystemUpdateService> service = Robolectric.buildService(MediaSystemUpdateService.class).create();
        // Eight requests arrive while the first runs. Camera's repeat hide is dropped, but its
        // unhide survives because the hide is running, so photo0 ends up back in the store.
        // Holiday's queued hide and unhide cancel out, leaving it in the store. Extra's pair
        // cancels too, so e.png, never scanned, stays out.
        Object[][] requests = {{camera, true}, {camera, true}, {camera, false},
                {holiday, true}, {holiday, true}, {holiday, false}, {extra, true}, {extra, false}};
        for (Object[] request : requests) {
            NomediaManager.startUpdateService(app, folder((File) request[0]), (Boolean) request[1]);
            // Straight to the service, with no idling between: all arrive while the first task runs.
            service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, startId.incrementAndGet());
        }
        assertTrue(AppRun.waitFor(() -> events.contains(10), 300));
        assertTrue("running hide, then its opposite", inStore(new File(camera, "photo0.png")));
        assertTrue("queued hide, its repeat and its opposite", inStore(new File(holiday, "photo0.png")));
        assertFalse("queued hide and its opposite", inStore(new File(extra, "e.png")));
    }

    /** A media store like Android's from version 11: a new path in a row moves the file, and a deleted row takes its file along. */
    public static class FileOwningMediaProvider extends MediaProvider {
        /**
         * Reads the DATA paths of the matching rows before the row change, so the files can be
         * moved or deleted.
         */
        private List<String> paths(Uri uri, String selection, String[] args) {
            List<String> paths = new ArrayList<>();
            try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null)) {
                while (cursor.moveToNext()) {
                    paths.add(cursor.getString(0));
                }
            }
            return paths;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            for (String path : paths(uri, selection, args)) {
                // Moves each file to the row's new DATA path before the row itself is updated.
                new File(path).renameTo(new File(values.getAsString(MediaStore.MediaColumns.DATA)));
            }
            return super.update(uri, values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            for (String path : paths(uri, selection, args)) {
                // Deletes each row's file before the row goes.
                new File(path).delete();
            }
            return super.delete(uri, selection, args);
        }
    }

    /**
     * Runs the probe on a new thread and waits until it sets a status; -1 means it has not
     * finished yet.
     */
    private int inBackground(java.util.function.IntSupplier probe) {
        AtomicInteger status = new AtomicInteger(-1);
        new Thread(() -> status.set(probe.getAsInt())).start();
        AppRun.waitFor(() -> status.get() >= 0, 600);
        return status.get();
    }

    @Test
    public void theProbeTellsAFileThatSurvivesARowDeleteFromOneThatGoes() throws Exception {
        File root = AppRun.makeSampleMedia(null);
        AppController.INSTANCE.attach(app);
        // With the default provider the probe returns 2 and leaves no nomediadir folder in
        // Pictures.
        assertEquals(2, inBackground(() -> NomediaManager.queryNomediaStatus(app)));
        assertFalse(new File(root, "Pictures/nomediadir").exists());

        // Registers the file-owning provider under the media-store authority for the rest of this
        // test.
        Robolectric.setupContentProvider(FileOwningMediaProvider.class, MediaStore.AUTHORITY);
        File photo = new File(root, "Pictures/Holiday/photo0.png");
        MediaStore.scanFile(app.getContentResolver(), photo);
        AppController.INSTANCE.appSettings.putInt2("s1001", 0);
        List<MediaFile> files = new ArrayList<>(List.of(new MediaFile(photo.getAbsolutePath())));
        // With the file-owning provider the probe returns 6. The photo still exists afterwards and
        // no nomedia_bf_ copy remains beside it.
        assertEquals(6, inBackground(() -> NomediaManager.refreshNomediaStatus(app, files)));
        assertTrue("restored from its backup", photo.exists());
        assertFalse(new File(photo.getParentFile(), "nomedia_bf_photo0.png").exists());

        File camera = new File(root, "DCIM/Camera");
        for (File file : camera.listFiles()) {
            MediaStore.scanFile(app.getContentResolver(), file);
        }
        AppController.INSTANCE.appSettings.putInt2("s1001", 0);
        // After deleteFromMediaSystem returns true, the stored status is 6, and the camera photo
        // still exists but is no longer in the store.
        assertEquals(1, inBackground(() -> MediaSystemUpdateService.deleteFromMediaSystem(app, folder(camera)) ? 1 : 0));
        assertEquals(6, NomediaManager.getStoredStatus());
        assertTrue(new File(camera, "photo0.png").exists());
        assertFalse(inStore(new File(camera, "photo0.png")));
    }
}
