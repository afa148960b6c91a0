/*
 * Turns .nomedia hiding on and off for folders and keeps related state in step. toggleNomedia
 * takes a snapshot of the scanned folder list and queues an on or off task on a single-thread
 * executor. In the background the task creates or deletes .nomedia files and adds or removes
 * folder rows in the media database. Back on the main thread it notifies the listener, posts an
 * event and starts the media update service for each affected folder. Hiding spreads down to
 * listed child folders and unhiding spreads up to listed parents; static helpers also hide single
 * files and resolve a stored usability status from a NomediaStatusSource.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.renvatec.nomedia.service.MediaSystemUpdateService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.documentfile.provider.DocumentFile;
import app.analytics.EventLogger;
import app.analytics.FileOperationException;
import app.analytics.UnusableNoMediaException;
import app.base.Event;
import app.files.Folder;
import app.files.MediaFile;
import app.files.NoMediaFiles;
import app.image.MediaTypes;
import app.image.SdkVersion;
import app.logging.DebugLog;
import app.nomedia.db.MediaDbHelper;

public class NomediaManager {
    /**
     * Holds the application context, so the manager keeps no activity alive.
     */
    private Context context;
    /**
     * Optional; notifyFolderChanged skips it when it is null.
     */
    private FolderListener listener;
    /**
     * One worker thread, so toggle tasks run one after another in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public NomediaManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Adds one row per folder path in a single transaction and skips folders with an empty path.
     * If an exception is caught, the transaction ends without being marked successful, so no row
     * from this call is kept.
     */
    private void insertFolders(List<Folder> children) {
        if (children == null || children.isEmpty()) return;
        MediaDbHelper mediaDbHelper = new MediaDbHelper(context.getApplicationContext());
        SQLiteDatabase db = mediaDbHelper.getDatabase();
        db.beginTransaction();
        try {
            for (Folder folder : children) {
                String path = folder.getAbsolutePath();
                if (TextUtils.isEmpty(path)) continue;
                ContentValues values = new ContentValues();
                values.put("folder_path", path);
                db.insert("media_folder_table", null, values);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            DebugLog.logException(e);
        } catch (Exception e) {
            DebugLog.logException(e);
        } finally {
            db.endTransaction();
        }
        mediaDbHelper.close();
    }

    /**
     * Picks the folders below the target's path: "/a/b" matches "/a/b/c" but not "/a/bc". The
     * target itself is excluded.
     */
    private static List<Folder> findChildFolders(Folder toggleTarget, List<Folder> allFolders) {
        String targetPath = toggleTarget.getRootFile().getPath();
        List<Folder> children = new ArrayList<>();
        for (Folder child : allFolders) {
            String childPath = child.getRootFile().getPath();
            if (childPath.startsWith(targetPath + File.separator)) {
                children.add(child);
            }
        }
        return children;
    }

    public static boolean createNomedia(Folder folder) {
        if (folder == null) return false;
        return createNomedia(folder.getRootFile());
    }

    /**
     * A folder on removable storage where the file cannot be created is tried again through its
     * document tree; when no document is found, the answer stays false.
     */
    public static boolean createNomedia(File file) {
        if (file == null) return false;
        boolean hasNomedia = MediaTypes.createFile(file.getAbsolutePath(), ".nomedia");
        if (!hasNomedia) {
            VolumeManager sm = AppController.INSTANCE.storageManager;
            if (sm.isRemovableStorage(file)) {
                DocumentFile df = sm.findDocumentByFile(file);
                if (df != null) {
                    hasNomedia = df.createFile("", ".nomedia") != null;
                }
            }
        }
        return hasNomedia;
    }

    public void setListener(FolderListener listener) {
        this.listener = listener;
    }

    public interface FolderListener {
        void onFolderUpdated(Folder folder, boolean isNoMedia);
    }

    /**
     * Starts the media update service for the folder and its related folders without changing any
     * file or database row. A hidden folder is sent as hidden together with its listed children,
     * and a visible one is sent as visible together with its listed parents, as the toggle tasks
     * do after a successful change.
     */
    public void applyNomediaState(Folder folder) {
        // Works on a copy, so later changes to the folder list do not affect this pass.
        List<Folder> allFolders = new ArrayList<>(AppController.INSTANCE.scanService.getFoldersCopy());
        if (folder.isHidden()) {
            applyToFolder(folder, true);
            List<Folder> children = findChildFolders(folder, allFolders);
            for (Folder f : children) applyToFolder(f, true);
        } else {
            applyToFolder(folder, false);
            List<Folder> parents = findParentFolders(folder, allFolders);
            for (Folder f : parents) applyToFolder(f, false);
        }
    }

    /**
     * The folder's current hidden state picks the direction: a hidden folder is turned off and any
     * other folder is turned on. The folder list is copied on the calling thread before queuing,
     * so the task sees the list as it was at this call.
     */
    public void toggleNomedia(Folder folder) {
        if (folder == null) return;
        final List<Folder> allFolders = new ArrayList<>(AppController.INSTANCE.scanService.getFoldersCopy());
        if (folder.isHidden()) {
            new NomediaOffTask().executeOnExecutor(executor, folder, allFolders);

            EventLogger.logSelectContent("nomedia_off");
        } else {
            new NomediaOnTask().executeOnExecutor(executor, folder, allFolders);
            EventLogger.logSelectContent("nomedia_on");
        }
    }

    /**
     * Params are the folder and the folder snapshot, in that order. The result is an Object[] of
     * folder, success flag and child list, which onPostExecute unpacks in the same order.
     */
    private class NomediaOnTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DebugLog.debug("NomediaManager", "NomediaOnTask: onPreExecute");
        }

        @Override
        protected Object doInBackground(Object... params) {
            Folder folder = (Folder) params[0];
            @SuppressWarnings("unchecked")
            List<Folder> allFolders = (List<Folder>) params[1];
            // Children come from the snapshot and are found before any file changes.
            List<Folder> children = findChildFolders(folder, allFolders);
            boolean hasNomedia = createNomedia(folder);
            // Each child gets its own .nomedia whether or not the target succeeded, and the child
            // results are not checked.
            for (Folder child : children) {
                createNomedia(child);
            }
            // Only the target's own result decides whether it is refreshed and whether it and all
            // its children are stored as rows.
            if (hasNomedia) {
                folder.refresh();
                List<Folder> all = new ArrayList<>();
                all.add(folder);
                all.addAll(children);
                insertFolders(all);
            }
            return new Object[]{folder, hasNomedia, children};
        }

        @Override
        protected void onPostExecute(Object result) {
            Object[] values = (Object[]) result;
            Folder folder = (Folder) values[0];
            boolean hasNomedia = (boolean) values[1];
            DebugLog.debug("NomediaManager", "NomediaOnTask: onPostExecute: " + hasNomedia);
            //noinspection unchecked
            List<Folder> children = (List<Folder>) values[2];
            // The listener and the event always receive the outcome, even a failed one; update
            // requests are sent only when the .nomedia was created.
            notifyFolderChanged(folder, hasNomedia);
            if (hasNomedia) {
                applyToFolder(folder, true);
                for (Folder child : children) applyToFolder(child, true);
            }
        }
    }

    /**
     * Works like NomediaOnTask in the upward direction: it takes the same two params and returns
     * the folder, the flag and the listed parent folders.
     */
    private class NomediaOffTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DebugLog.debug("NomediaManager", "NomediaOffTask: onPreExecute");
        }

        @Override
        protected Object doInBackground(Object... params) {
            Folder folder = (Folder) params[0];
            @SuppressWarnings("unchecked")
            List<Folder> allFolders = (List<Folder>) params[1];
            List<Folder> parents = findParentFolders(folder, allFolders);
            // A true value here means no .nomedia is left in the folder or its ancestors.
            // That result gates both the row removal and the update requests.
            boolean removed = removeNomedia(folder);
            if (removed) {
                folder.refresh();
                List<Folder> toRemoves = new ArrayList<>();
                toRemoves.add(folder);
                toRemoves.addAll(parents);
                // Rows for the folder and every listed parent are deleted, matching the upward
                // file removal.
                removeFolders(toRemoves);
            }
            return new Object[]{folder, removed, parents};
        }


        @Override
        protected void onPostExecute(Object result) {
            Object[] values = (Object[]) result;
            Folder folder = (Folder) values[0];
            boolean removed = (boolean) values[1];
            DebugLog.debug("NomediaManager", "NomediaOffTask: onPostExecute: " + removed);
            //noinspection unchecked
            List<Folder> parents = (List<Folder>) values[2];
            // As in the on task, the listener always receives the result, while update requests
            // for the folder and its parents need a successful removal.
            notifyFolderChanged(folder, removed);
            if (removed) {
                applyToFolder(folder, false);
                for (Folder parent : parents) applyToFolder(parent, false);
            }
        }


    }

    /**
     * Deletes every row whose path equals a folder's absolute path, all in one transaction. Only
     * SQLException is caught, and the transaction is ended in every case.
     */
    private void removeFolders(List<Folder> children) {
        if (children == null || children.isEmpty()) return;
        MediaDbHelper mediaDbHelper = new MediaDbHelper(context.getApplicationContext());
        SQLiteDatabase db = mediaDbHelper.getDatabase();
        db.beginTransaction();
        try {
            for (Folder folder : children) {
                String path = folder.getAbsolutePath();
                db.delete("media_folder_table", "folder_path=?", new String[]{path});
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            DebugLog.logException(e);
        } finally {
            db.endTransaction();
        }
        mediaDbHelper.close();
    }

    /**
     * Example: for target /a/b/c the listed folders /a and /a/b match, while /a/b/c itself and
     * /a/bc do not.
     */
    private static List<Folder> findParentFolders(Folder toggleTarget, List<Folder> allFolders) {
        String targetPath = toggleTarget.getRootFile().getPath();
        List<Folder> parents = new ArrayList<>();
        for (Folder parent : allFolders) {
            String parentPath = parent.getRootFile().getPath();
            // The reverse test from findChildFolders: every listed folder above the target.
            if (targetPath.startsWith(parentPath + File.separator)) {
                parents.add(parent);
            }
        }
        return parents;
    }

    public static boolean removeNomedia(Folder folder) {
        if (folder == null || folder.getRootFile() == null) return false;
        return removeNomedia(folder.getRootFile());
    }

    /**
     * Removes the .nomedia file of the directory and its ancestors,
     * falling back to the document tree on removable storage.
     *
     * @param file a directory.
     * @return true when no .nomedia is left.
     */
    public static boolean removeNomedia(File file) {
        // Non-directories and paths that do not exist are never handled.
        if (file == null || !file.exists() || !file.isDirectory()) return false;
        // If the file pass leaves a .nomedia somewhere up the chain, removable storage gets a
        // second pass through the document tree, and that pass's answer replaces the first.
        boolean result = removeNomediaUpward(file);
        if (result) return true;
        VolumeManager sm = AppController.INSTANCE.storageManager;
        if (sm.isRemovableStorage(file)) {
            DocumentFile df = sm.findDocumentByFile(file);
            if (df != null) {
                result = removeNomediaUpward(df);
            }
        }
        return result;
    }

    /**
     * Recursion continues upward only while each level has no .nomedia child left. It is true when
     * this level has none and either the parent chain ends or every existing parent up the chain
     * also has none.
     */
    public static boolean removeNomediaUpward(File file) {
        // Example: starting at /a/b with every deletion succeeding, the calls run at /a/b, /a and
        // /, and the answer from / is returned because its parent is null. A false at /a/b returns
        // at once without touching /a.
        if (file == null || !file.exists() || !file.isDirectory()) return false;
        boolean result = MediaTypes.deleteFile(file.getPath(), ".nomedia");
        File parent = file.getParentFile();
        if (!result || parent == null || !parent.exists()) return result;
        return removeNomediaUpward(parent);
    }

    /**
     * Sends one request to the media update service with the hidden flag and the folder. The
     * folder first travels inside the intent. If starting the service throws a RuntimeException,
     * the request is sent again with only a cache key, and the folder is put in the shared cache
     * under that key. The retry is not guarded, so a second failure reaches the caller.
     */
    public static void startUpdateService(Context context, Folder folder, boolean noMedia) {
        if (noMedia && isExcludedFolder(folder.getRootFile())) {
            return;
        }
        boolean send = false;
        try {
            Intent updateIntent = new Intent(context, MediaSystemUpdateService.class);
            updateIntent.putExtra("is_nomedia", noMedia);
            updateIntent.putExtra("folder_item", folder);
            startServiceCompat(context, updateIntent);
            send = true;
        } catch (RuntimeException e) {
            DebugLog.logException(e);
        }
        if (!send) {
            // Fall back to passing the folder through the in-memory cache.
            Intent updateIntent = new Intent(context, MediaSystemUpdateService.class);
            updateIntent.putExtra("is_nomedia", noMedia);
            // The random UUID keeps apart the keys of requests that are sent close together.
            String key = "data_hub_folder_item_key_" + UUID.randomUUID();
            updateIntent.putExtra("data_hub_folder_item_key", key);
            AppController.INSTANCE.cache.put(key, folder);
            startServiceCompat(context, updateIntent);
        }
    }

    private static boolean isExcludedFolder(File file) {
        return false;
    }

    /**
     * From Android O on, a service started through startForegroundService must call
     * startForeground shortly after it starts.
     */
    private static void startServiceCompat(Context context, Intent intent) {
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.O)) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void applyToFolder(Folder folder, boolean noMedia) {
        startUpdateService(context, folder, noMedia);
    }

    /**
     * Notify listeners to reflect nomedia code change on related folder item.
     */
    private void notifyFolderChanged(Folder folder, boolean noMedia) {
        // The event is posted whether or not a listener is set; its payload is the folder's root
        // file and the flag, in that order.
        if (listener != null) listener.onFolderUpdated(folder, noMedia);
        postFolderEvent(folder.getRootFile(), noMedia);
    }

    /**
     * Reads the saved status, which is 0 when none is saved. Stored values 4 and 5 are read as 0,
     * so resolveNomediaStatus asks its source again in those cases.
     */
    public static int getStoredStatus() {
        int status = AppController.INSTANCE.appSettings.getPrefs().getInt("s1001", 0);
        if (status == 5 || status == 4) {
            status = 0;
        }
        return status;
    }

    /**
     * Waits two seconds on the calling thread, then shows every given file again. An interrupt
     * only cuts the wait short and is logged; the files are still shown.
     */
    public static void releaseFiles(List<NoMediaFiles> mediaFiles) {
        if (mediaFiles == null || mediaFiles.isEmpty()) return;
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            DebugLog.logException(e);
        }
        for (NoMediaFiles mediaFile : mediaFiles) {
            mediaFile.showMedia();
        }
    }

    /**
     * Hides the existing media files of 'folder'. If any of them fails,
     * all of them are shown again and an empty list is returned.
     *
     * @param folder folder whose files are hidden.
     * @return the hidden files.
     */
    public static List<NoMediaFiles> hideFiles(Folder folder) {
        List<NoMediaFiles> mediaFiles = new ArrayList<>();
        if (folder == null) return mediaFiles;
        final List<MediaFile> files = folder.getFiles();
        if (files == null || files.isEmpty()) return mediaFiles;
        // count holds how many listed files exist. Files that do not exist are neither hidden nor
        // counted, so they cannot make the call fail.
        int count = 0;
        for (File file : files) {
            if (file.exists()) {
                count++;
                NoMediaFiles item = new NoMediaFiles(file);
                if (item.hideNoMedia()) {
                    mediaFiles.add(item);
                } else {
                    // A failed hide is reported with its path and whether it sits on removable
                    // storage, and it leaves the list one entry short of count.
                    String errorInfo = "file: " + file.getAbsolutePath() + ", isRemovable: " + AppController.INSTANCE.storageManager.isRemovableStorage(file);
                    FileOperationException exception = new FileOperationException(errorInfo);
                    AppController.INSTANCE.errorReporter.recordException(exception);
                }
            }
        }
        // Example: three existing files where the second fails leave two hidden against a count of
        // three, so both are shown again and the list comes back empty.
        if (mediaFiles.size() != count) {
            for (NoMediaFiles mediaFile : mediaFiles) {
                mediaFile.showMedia();
            }
            mediaFiles.clear();
        }
        return mediaFiles;
    }

    /**
     * Does the upward removal through the document tree. A level counts as clear when it has no
     * .nomedia child or the one found is deleted; a failed delete stops the walk with false. The
     * walk ends with true when getParentFile gives null or a folder that does not exist.
     */
    public static boolean removeNomediaUpward(DocumentFile documentFile) {
        if (documentFile == null || !documentFile.exists() || !documentFile.isDirectory()) return false;
        DocumentFile nomediaFile = documentFile.findFile(".nomedia");
        boolean removed = !(nomediaFile != null && nomediaFile.exists() && !nomediaFile.delete());
        if (!removed) return false;
        DocumentFile parent = documentFile.getParentFile();
        if (parent == null || !parent.exists()) return removed;
        return removeNomediaUpward(parent);
    }

    /**
     * Asks MediaTypes.containsInAncestors about .nomedia; an OutOfMemoryError thrown there is
     * logged and the answer becomes false.
     */
    public static boolean hasNomediaFile(File folder) {
        boolean result = false;
        try {
            result = MediaTypes.containsInAncestors(folder, ".nomedia");
        } catch (OutOfMemoryError e) {
            DebugLog.logException(e);
        }
        return result;
    }

    /**
     * Dispatches event 9 with a two-element payload of folder and flag; notifyFolderChanged posts
     * it for every toggle result.
     */
    public static void postFolderEvent(File parent, boolean nomedia) {
        Event event = new Event(9);
        event.payload = new Object[]{parent, nomedia};
        AppController.INSTANCE.dispatchEvent(event);
    }

    /**
     * Uses the stored status when it is not 0 and asks a NomediaMarker only otherwise.
     */
    public static int queryNomediaStatus(Context context) {
        return resolveNomediaStatus(new NomediaMarker(context), false);
    }

    /**
     * Always asks a NomediaFileProbe over the given files and ignores the stored status.
     */
    public static int refreshNomediaStatus(Context context, List<MediaFile> allFiles) {
        return resolveNomediaStatus(new NomediaFileProbe(context, allFiles), true);
    }

    /**
     * A stored status other than 0 is returned unchanged unless forceRefresh is set. A queried
     * status is saved unless it is 1, and 3, 5 and 7 are also reported as
     * UnusableNoMediaException. Example: a stored 4 reads as 0, so the source is asked. A reply of
     * 2 is saved, logged and returned, while a reply of 1 leaves the old value stored.
     */
    private static int resolveNomediaStatus(NomediaStatusSource source, boolean forceRefresh) {
        int status = getStoredStatus();
        if (status == 0 || forceRefresh) {
            status = source.getStatus();
            if (status != 1){
                AppController.INSTANCE.appSettings.putInt2("s1001", status);
            }
            if (status == 3 || status == 7 || status == 5) {
                UnusableNoMediaException exception = new UnusableNoMediaException(status);
                AppController.INSTANCE.errorReporter.recordException(exception);
            }

            EventLogger.logItemEvent("nomedia_usable", "#" + status);
            DebugLog.debug("NomediaManager", "isNomediaUsable: " + status);
        }
        DebugLog.debug("NomediaManager", "checkNomediaUsable: " + status);
        return status;
    }


     /**
      * Lets queued tasks finish. A later toggleNomedia gets RejectedExecutionException from the
      * executor.
      */
     public void shutdownExecutor() {
        executor.shutdown();
    }

}
