/*
 * Builds a list of media folders in two phases. refresh() runs a background MediaStore query for
 * images, videos and audio, groups the results by parent folder, and stores them in folders,
 * pendingFolders and filesByPath. It then sets loaded and reports the folders to the callback.
 * Only after that load can startScan() walk storage: it first rescans folders listed in a database
 * table, then recursively walks the storage roots, renaming "_nomedia" folders back and publishing
 * each non-empty folder, path and newly seen file to the main thread. Walk results replace entries
 * in folders in place, while new files go to a MediaScanManager whose scanned files collect in
 * changedFiles and are passed to a MissingMediaNotification. Hidden folders with media found
 * during the load are sent to a media-system deletion task.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.analytics.EventLogger;
import app.files.Folder;
import app.files.FolderComparator;
import app.files.MediaFile;
import app.files.PathComparator;
import app.image.MediaTypes;
import app.logging.DebugLog;
import app.notify.MissingMediaNotification;
import app.notify.DeleteMediaNotification;
import app.nomedia.db.MediaDbHelper;

import com.renvatec.nomedia.service.MediaSystemUpdateService;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Scans the device for media files.
 *
 * Uses direct filesystem access and {@link MediaStore}.
 *
 * Posts the scan results to registered {@link NomediaCallback}.
 */
public class MediaScanService {

    private static final String TAG = "ScanMediaFileService";

    /**
     * Only logs; externalStorageDir is static, set when the class loads and assigned again by
     * initialize().
     */
    public MediaScanService() {
        if(MediaScanService.externalStorageDir != null) {
            DebugLog.debug(TAG, "ES_DIR: " + MediaScanService.externalStorageDir);
        }
    }

    /**
     * Hands every file collected from the watcher to the indexer in one call, skips the call when
     * nothing was collected, then clears the list so the next batch starts empty. It needs
     * initialize() to have set indexer.
     */
    private void flushChangedFiles() {
        if (!changedFiles.isEmpty()) indexer.notifyMissingFiles(changedFiles);
        changedFiles.clear();
    }

    /**
     * Lets the static recursive walk report to the running task without holding a reference to it;
     * isCancelled is polled at the start of every folder visit.
     */
    private interface ProgressListener {
        void onPathScanned(String path);
        void onFolderScanned(Folder folder);
        void onFileFound(File file);
        boolean isCancelled();
    }

    //! Progress listener with no-op defaults
    abstract static class EmptyProgressListener implements ProgressListener {
        @Override
        public void onPathScanned(String path) { }

        @Override
        public void onFolderScanned(Folder folder) {

        }

        @Override
        public boolean isCancelled() {
            return false;
        }

    }

    /**
     * Turns a flat file list into one Folder per distinct parent path; files with an empty or
     * missing parent are dropped.
     */
    private static class FolderGrouper {

        private List<MediaFile> files;
        private HashMap<String, Folder> foldersByPath;

        public FolderGrouper(List<MediaFile> files) {
            this.files = files;
            this.foldersByPath = new HashMap<>();
        }

        public List<Folder> group() {
            if(files != null) {
                for(MediaFile file : files) {
                    // For example, "/sdcard/DCIM/a.jpg" and "/sdcard/DCIM/b.jpg" share the parent
                    // "/sdcard/DCIM" and end up in the same Folder.
                    String parentPath = file.getParent();
                    if(!TextUtils.isEmpty(parentPath)) {
                        Folder folder = folderFor(parentPath);
                        folder.addFile(file);
                    }
                }
            }

            // HashMap iteration order is unspecified, so the returned list is unordered; the
            // MediaStore task sorts it afterwards with FolderComparator.
            Iterator<Map.Entry<String, Folder>> iterator = foldersByPath.entrySet().iterator();
            List<Folder> folders = new ArrayList<>();
            while(iterator.hasNext()) {
                Map.Entry<String, Folder> pair = iterator.next();
                folders.add(pair.getValue());
            }

            return folders;
        }

        private Folder folderFor(String key) {
            Folder folder = foldersByPath.get(key);
            if(folder == null) {
                folder = new Folder(key);
                foldersByPath.put(key, folder);
            }
            return folder;
        }

    }

    /**
     * Does nothing while a walk is running or before refresh() has finished, because the walk
     * compares disk contents against pendingFolders and filesByPath from the load. It passes
     * copies so a later load on the main thread cannot change the data under the background
     * thread. changedFiles is cleared so only this walk's watcher results are flushed, and the
     * thread pool executor lets the walk run beside the serial MediaStore query.
     */
    public void startScan() {
        if(scanRunning) return;
        if(!loaded) return;

        ScanNomediaFolderTask task = new ScanNomediaFolderTask();
        tasks.add(task);
        scanRunning = true;
        scanStarted = true;
        changedFiles.clear();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(pendingFolders), new HashMap<>(filesByPath));
    }

    /**
     * True once a storage walk has been started in this process.
     */
    public boolean isStarted() {
        return scanStarted;
    }

    /**
     * Cancels every tracked query or walk and clears loaded, so startScan() is refused until this
     * query's onPostExecute sets loaded again. execute() uses AsyncTask's default serial executor.
     */
    public void refresh() {
        cancelTasks();
        MediaStoreQueryTask task = new MediaStoreQueryTask();
        tasks.add(task);
        loaded = false;
        task.execute();
    }

    /**
     * Starts no task for a null or empty list.
     */
    private void updateMediaFiles(List<Folder> folders) {
        if(folders != null && !folders.isEmpty()) {
            (new MediaUpdateTask(this)).execute(folders);
        }
    }

    /**
     * Each notify helper forwards to the callback only when one is set; all of them run on the
     * main thread, from onPostExecute or onProgressUpdate.
     */
    private void notifyLoaded(List<Folder> folders) {
        if(this.callback != null) {
            this.callback.onFoldersLoaded(folders);
        }
    }

    private void notifyScanFinished(List<Folder> folders) {
        if(this.callback != null) {
            this.callback.onScanFinished(folders);
        }
    }

    private void notifyScanning(String path) {
        if(this.callback != null) {
            this.callback.onPathChanged(path);
        }
    }

    private void notifyFolderScanned(boolean replaced, Folder folder) {
        if(this.callback != null) {
            this.callback.onFolderScanned(replaced, folder);
        }
    }

    /**
     * A folder without a root file is never treated as ignored.
     */
    private boolean isIgnoredFolder(Folder folder) {
        if(folder.getRootFile() == null) return false;

        return isIgnoredPath(folder.getRootFile());
    }

    /**
     * Removes entries in place through the iterator, which avoids a
     * ConcurrentModificationException, and returns the same list it was given.
     */
    private List<Folder> removeIgnored(List<Folder> folders) {
        for(Iterator<Folder> iterator = folders.iterator(); iterator.hasNext();) {
            Folder folder = iterator.next();
            if(isIgnoredFolder(folder)) {
                iterator.remove();
            }
        }
        return folders;
    }

    private static boolean isIgnoredPath(File path) {
        return false;
    }

    /**
     * Returns a shallow copy that callers can iterate while replaceFolder or removeFolderFiles
     * change the live list; the Folder objects themselves are shared.
     */
    public List<Folder> getFoldersCopy() {
        return new ArrayList<>(folders);
    }

    /**
     * Static, holding the service weakly, so a pending task does not keep the service alive. If
     * the service has been collected, the notice is still shown but filesByPath is not pruned.
     */
    private static class MediaUpdateTask extends AsyncTask<List<Folder>, Void, List<MediaFile>> {

        private MediaUpdateTask(MediaScanService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        private final WeakReference<MediaScanService> serviceRef;

        @SafeVarargs
        @Override
        protected final List<MediaFile> doInBackground(List<Folder>... params) {
            // Only the first list passed to execute() is processed.
            List<Folder> folders = params[0];
            List<MediaFile> files = new ArrayList<>();
            for (Folder folder : folders) {
                // A folder's files are counted only when deleteFromMediaSystem reports success for
                // that folder.
                if (MediaSystemUpdateService.deleteFromMediaSystem(
                        AppController.INSTANCE.getContext(), folder))
                    files.addAll(folder.getFiles());
            }
            return files;
        }

        @Override
        protected void onPostExecute(List<MediaFile> files) {
            // Stops here when no folder was removed from the media system, so DeleteMediaNotification is not
            // called with an empty list.
            if (files.isEmpty()) return;
            MediaScanService service = this.serviceRef.get();
            if (service != null) {
                // With these paths gone from filesByPath, a later walk's copy no longer contains
                // them, so notifyNewFiles can report them as found.
                for (File file : files) service.filesByPath.remove(file.getAbsolutePath());
            }
            new DeleteMediaNotification(AppController.INSTANCE.getContext()).showDeleteNotice(files);
        }
    }

    /**
     * Returns the live list, which the main thread changes during loads and walks.
     */
    public List<Folder> getFolders() {
        return this.folders;
    }

    /**
     * Reads only the first requested column as a file path. Every non-empty path that passes the
     * filter becomes a MediaFile tagged with the given type. Any exception is logged and the rows
     * collected so far are returned, and the cursor is closed in every case.
     */
    private static List<MediaFile> queryMediaFiles(
            ContentResolver contentResolver,
            FileFilter filter,
            Uri contentUri,
            String[] columns,
            String selection,
            String[] selectionArgs,
            String sortOrder,
            int type) {

        List<MediaFile> result = new ArrayList<>();

        Cursor cursor = null;

        try {
            cursor = contentResolver.query(contentUri, columns, selection, selectionArgs, sortOrder);
            if(cursor != null && cursor.moveToFirst()) {
                // If the column is missing, no rows are read and the list stays empty.
                int location = cursor.getColumnIndex(columns[0]);
                if(location != -1) {
                    do {
                        String absolutePath = cursor.getString(location);
                        if(!TextUtils.isEmpty(absolutePath)) {
                            MediaFile file = new MediaFile(absolutePath);
                            if(filter.accept(file)) {
                                file.setState(type);
                                result.add(file);
                            }
                        }
                    } while(cursor.moveToNext());
                }
            }
        } catch(SecurityException exception) {
            DebugLog.logException(exception);
        } catch(SQLException exception) {
            DebugLog.logException(exception);
        } catch(Exception exception) {
            DebugLog.logException(exception);
        } finally {
            if(cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Queries {@link MediaStore} in a background thread.
     *
     */
    private class MediaStoreQueryTask extends AsyncTask<Void, Void, Object[]> {

        @Override
        protected Object[] doInBackground(Void... params) {
            final ContentResolver resolver = appContext.getContentResolver();
            final FileFilter filter = mediaFilter;
            final List<MediaFile> files = new ArrayList<>();
            // The three queries tag results 1 for images, 2 for videos and 3 for audio, the same
            // states scanFolder assigns, each sorted by date added.
            files.addAll(queryMediaFiles(resolver, filter, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.MediaColumns.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED,
                    1));
            files.addAll(queryMediaFiles(resolver, filter, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.MediaColumns.DATA}, null, null, MediaStore.Video.Media.DATE_ADDED,
                    2));
            files.addAll(queryMediaFiles(resolver, filter, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.MediaColumns.DATA}, null, null, MediaStore.Audio.Media.DATE_ADDED,
                    3));

            // Index the files by absolute path
            final Map<String, File> fileMap = new HashMap<>();
            // If a path appears in more than one query, the later entry replaces the earlier one
            // in the map.
            for(File file: files) {
                fileMap.put(file.getAbsolutePath(), file);
            }

            // Group files by parent folder
            final List<Folder> folders = new FolderGrouper(files).group();
            removeIgnored(folders);
            Collections.sort(folders, new FolderComparator());

            // Taken before the files are sorted. The copies own separate file lists, so later
            // changes to folders do not reach the deletion task.
            final List<Folder> populatedFolders = copyPopulatedFolders(folders);

            // Sort files inside folders
            for (Folder folder : folders) {
                folder.sortFiles();
            }
            return new Object[]{folders, fileMap, populatedFolders};
        }

        @Override
        protected void onCancelled() {
            // loaded stays false after cancellation, so startScan() remains refused until the next
            // refresh completes.
            super.onCancelled();
            MediaScanService.this.tasks.remove(this);
            queryRunning = false;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // The final fields are refilled rather than reassigned, so lists returned earlier by
            // getFolders() see the new contents. pendingFolders and filesByPath become the
            // baseline for the next walk.
            MediaScanService.this.tasks.remove(this);
            queryRunning = false;
            final List<Folder> folders = (List<Folder>)result[0];
            final Map<String, File> fileMap = (Map<String, File>) result[1];

            MediaScanService.this.folders.clear();
            MediaScanService.this.folders.addAll(folders);

            MediaScanService.this.pendingFolders.clear();
            MediaScanService.this.pendingFolders.addAll(folders);

            MediaScanService.this.filesByPath.clear();
            MediaScanService.this.filesByPath.putAll(fileMap);

            // loaded is set before the callback runs, so the callback may call startScan()
            // immediately.
            MediaScanService.this.loaded = true;
            MediaScanService.this.notifyLoaded(MediaScanService.this.folders);
            updateMediaFiles((List<Folder>)result[2]);
        }

    }

    /**
     * Matches a folder by root path, removes the given files from the stored folder, and drops
     * that folder once it is empty. The break right after removal keeps the for-each loop from
     * continuing over a changed list. An unknown folder changes nothing.
     */
    public void removeFolderFiles(Folder folder) {
        for(Folder existing: folders) {
            if(existing.getRootFile().getPath().equals(folder.getRootFile().getPath())) {
                for(MediaFile file: folder.getFiles()) {
                    existing.removeFile(file);
                }
                if(existing.getFileCount() == 0) {
                    folders.remove(existing);
                }
                break;
            }
        }
    }

    /**
     * The storage walk. Progress values are sorted by class: a Folder means a folder with media
     * was found, a String means the path being visited, and a File means a newly found media file.
     */
    private class ScanNomediaFolderTask extends AsyncTask<Object, Object, List<Folder>> {

        private long startTime;

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Logs elapsed time and flushes watcher results even on cancellation, so files
            // collected so far are still reported.
            EventLogger.logValueEvent("scan_m_f_cancel", elapsedMillis());
            MediaScanService.this.tasks.remove(this);
            scanRunning = false;
            MediaScanService.this.flushChangedFiles();
            DebugLog.debug(TAG, "ScanNomediaFolderTask->onCancelled");
        }

        private long elapsedMillis() {
            return System.currentTimeMillis() - startTime;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.currentTimeMillis();
        }

        @Override
        protected void onProgressUpdate(Object ... progress) {
            Object result = progress[0];
            if(result instanceof Folder) {
                Folder folder = (Folder) result;
                // replaced is true when an existing folder with the same root was swapped in
                // place, and false when the folder was appended.
                boolean replaced = replaceFolder(folder);
                MediaScanService.this.notifyFolderScanned(replaced, folder);
            } else if(result instanceof String) {
                MediaScanService.this.notifyScanning((String) result);
            } else if (result instanceof  File) {
                // New files are passed to the watcher; its results return through watchListener
                // into changedFiles.
                MediaScanService.this.watcher.requestScan((File) result);
            }
        }

        @Override
        protected void onPostExecute(List<Folder> result) {
            super.onPostExecute(result);
            EventLogger.logValueEvent("scan_m_f_finish", elapsedMillis());
            MediaScanService.this.tasks.remove(this);
            // scanRunning is cleared before the flush, so watcher results that finish after this
            // point are flushed directly by watchListener.onFinished.
            scanRunning = false;
            MediaScanService.this.notifyScanFinished(result);
            MediaScanService.this.flushChangedFiles();
        }

        @Override
        protected List<Folder> doInBackground(Object[] parameters) {
            final List<Folder> pendingFolders = (List<Folder>) parameters[0];
            final Map<String, File> fileMap = (Map<String, File>) parameters[1];
            final List<Folder> result = new ArrayList<>();
            // Folders stored in the database are scanned first in the loop below; the recursive
            // walk then recognizes them by path and skips rescanning them.
            final List<File> tempBlacklist = MediaScanService.loadMediaFolders(appContext);
            Collections.sort(tempBlacklist, new PathComparator());

            final FileFilter nomediaFilter = MediaScanService.this.directoryFilter;
            final FileFilter mediaFilter = MediaScanService.this.mediaFilter;

            final ProgressListener listener = new EmptyProgressListener() {
                @Override
                public boolean isCancelled() {
                    return ScanNomediaFolderTask.this.isCancelled();
                }

                @Override
                public void onPathScanned(String path) {
                    publishProgress(path);
                }
                @Override
                public void onFolderScanned(Folder folder) {
                    // Uses the same rule as the database-folder loop: only non-empty folders that
                    // are not ignored are collected and published.
                    if(folder.getFileCount() > 0 && !isIgnoredFolder(folder)) {
                        result.add(folder);
                        publishProgress(folder);
                    }
                }
                @Override
                public void onFileFound(File file) {
                    publishProgress(file);
                }
            };

            for(File folder: tempBlacklist) {
                // Cancellation is checked before each database folder, so a cancel stops the loop
                // between folders.
                if(isCancelled()) break;
                publishProgress(folder.getPath());
                Folder media = MediaScanService.scanFolder(folder, mediaFilter);
                if(media.getFileCount() > 0 && !isIgnoredFolder(media)) {
                    MediaScanService.notifyNewFiles(folder, media, pendingFolders, fileMap, listener);
                    result.add(media);
                    publishProgress(media);
                }
            }

            // The recursive walk starts at the storage roots with hasNomedia false and uses the
            // same listener, so its folders are added to result as well.
            MediaScanService.scanNomediaFolder(AppController.INSTANCE.storageManager.getStorageRoots(), false, nomediaFilter,
                    mediaFilter, tempBlacklist, pendingFolders, fileMap, listener);
            return result;
        }


    }

    /**
     * Calls refresh() on every folder, then copies only those with files that report isHidden().
     * Each copy is marked hidden and gets its own file list. For example, from three folders where
     * one hidden folder has two files, one copy with two files is returned.
     */
    private static List<Folder> copyPopulatedFolders(List<Folder> folders) {
        final List<Folder> copies = new ArrayList<>();
        for(Folder folder : folders) {
            folder.refresh();
            if(folder.getFileCount() > 0 && folder.isHidden()) {
                Folder copy = new Folder(folder.getAbsolutePath());
                copy.setHidden(true);
                copy.setFiles(new ArrayList<>(folder.getFiles()));
                copies.add(copy);
            }
        }
        return copies;
    }

    /**
     * Depth-first walk that visits a folder before its children. The order is: check cancellation,
     * skip files, restore a "_nomedia" rename (null skips the whole subtree), apply the directory
     * filter, report the path, scan the folder unless the database loop already did, then recurse
     * into the filtered children. Recursion depth equals the directory depth.
     */
    private static void scanNomediaFolder(File parent, boolean hasNomedia, FileFilter folderFilter,
                                          FileFilter mediaFilter, List<File> tempBlacklist,
                                          List<Folder> pendingFolders, Map<String, File> currentFiles,
                                          ProgressListener listener) {

        if(listener != null && listener.isCancelled()) return;
        if(parent == null || parent.isFile()) return;

        DebugLog.debug(TAG, "scanNomediaFolder: " + parent);

        // From here on the walk uses the renamed folder, so its path and children come from the
        // restored name.
        parent = resolveNomediaFolder(parent);
        if(parent == null) {
            return;
        }

        // A rejected folder is skipped together with all its descendants.
        if(folderFilter != null && !folderFilter.accept(parent)) return;

        if(listener != null) listener.onPathScanned(parent.getPath());

        // Check parent AND self
        hasNomedia = hasNomedia ? true : NomediaManager.hasNomediaFile(parent);

        // Folders from the database were already scanned
        boolean containsTempFolder = false;
        // Compares exact path strings, so "/storage/x/DCIM" matches only the same string, not a
        // path that differs only by a trailing separator.
        if(tempBlacklist != null && tempBlacklist.size() > 0) {
            for(File check: tempBlacklist) {
                if(check != null && check.getPath().equals(parent.getPath())) {
                    containsTempFolder = true;
                    break;
                }
            }
        }

        if(!isIgnoredPath(parent) && !containsTempFolder){
            final Folder folder = MediaScanService.scanFolder(parent, mediaFilter);
            if(folder.getFileCount() > 0) {
                MediaScanService.notifyNewFiles(parent, folder, pendingFolders, currentFiles, listener);
                hasNomedia = hasNomedia || NomediaManager.hasNomediaFile(parent);
                if(listener != null) listener.onFolderScanned(folder);
            }
        }

        // Children are listed even when this folder was skipped as a database folder, so its
        // subfolders are still walked.
        File[] children = null;

        try {
            children = parent.listFiles(folderFilter);
        } catch(Exception exception) {
            DebugLog.logException(exception);
        } catch (Error error) {
            DebugLog.logException(error);
        }

        if(children != null && children.length > 0) {
            List<File> folders = new ArrayList<>(Arrays.asList(children));
            // Storage root lists keep their given order; ordinary folders are visited in
            // PathComparator order.
            if (!(parent instanceof VolumeManager.StorageRootList)) {
                Collections.sort(folders, new PathComparator());
            }
            for(File child: folders) {
                MediaScanService.scanNomediaFolder(child, hasNomedia, folderFilter, mediaFilter,
                        tempBlacklist, pendingFolders, currentFiles, listener);
            }
        }

    }

    /**
     * Renames a folder whose name ends in "_nomedia" back to its name without that suffix.
     *
     * @param nomediaDir folder to check for "restore" status
     * @return the folder to scan, or null if it should be skipped
     */
    private static File resolveNomediaFolder(File nomediaDir) {
        // Null, missing or non-directory inputs are returned unchanged.
        if(nomediaDir == null || !nomediaDir.isDirectory() || !nomediaDir.exists()) return nomediaDir;

        final String path = nomediaDir.getName();
        if(!path.endsWith("_nomedia")) return nomediaDir;

        // Only the suffix is removed, so "a_nomedia_b_nomedia" becomes "a_nomedia_b".
        File restoreDir = new File(nomediaDir.getParent(), path.substring(0, path.length() - "_nomedia".length()));
        // An excluded folder is skipped by the caller completely.
        if(AppController.INSTANCE.pathRegistry.isExcluded(restoreDir)) return null;

        // Success is judged by whether the target exists, not by the rename result, so a target
        // folder that already existed is used as well. Otherwise the original folder is returned
        // and scanned under its "_nomedia" name.
        boolean didRename = AppController.INSTANCE.storageManager.renameFile(nomediaDir, restoreDir);
        boolean didCreate = restoreDir.exists();
        EventLogger.logItemEvent("restore_temp_rename", didRename + "-" + didCreate);

        if(didCreate) {
            DebugLog.debug(TAG, "checkRestoreTempRename: " + nomediaDir + ", " + restoreDir);
            return restoreDir;
        }
        return nomediaDir;
    }

    /**
     * Reports files from a folder with media that are not dot-prefixed and whose paths are absent
     * from currentMedia, the map built from the MediaStore load. It reports nothing for a missing
     * or file path, an empty folder, or a folder where NomediaManager finds a nomedia file. Each
     * report reaches onFileFound, which publishes the file to the watcher.
     */
    private static void notifyNewFiles(File parentFolder, Folder folder, List<Folder> pendingFolders,
                                       Map<String, File> currentMedia, ProgressListener listener) {
        if(parentFolder == null || parentFolder.isFile()
                || !parentFolder.exists() || folder.getFileCount() <= 0
                || NomediaManager.hasNomediaFile(parentFolder)) {
            return;
        }

        for(MediaFile file: folder.getFiles()) {
            if(file.getName().startsWith(".")) continue;
            if(currentMedia.containsKey(file.getAbsolutePath())) continue;
            if(listener != null) {
                listener.onFileFound(file);
            }
        }

    }

    /**
     * Lists only the direct children that are not directories, so subfolders are left to the
     * recursive walk. A missing folder, a non-directory or a failed listing yields an empty Folder
     * rather than null, so callers can always call getFileCount().
     */
    private static Folder scanFolder(File folder, FileFilter mediaFilter) {
        final MediaFile mediaFolder = new MediaFile(folder.getAbsolutePath());
        final Folder scanFolder = new Folder(mediaFolder);
        if (mediaFolder.exists() && mediaFolder.isDirectory()) {
            File[] children = mediaFolder.listFiles();
            if(children == null) return scanFolder;

            for (File file : children) {
                if (file.isDirectory()) continue;
                MediaFile media = new MediaFile(file.getAbsolutePath());
                // Even with no filter, a file is added only if it is recognized as an image, video
                // or audio file.
                if (mediaFilter == null || mediaFilter.accept(media)) {
                    if (MediaTypes.isImageFile(file)) {
                        media.setState(1);
                        scanFolder.addFile(media);
                    } else if (MediaTypes.isVideoFile(file)) {
                        media.setState(2);
                        scanFolder.addFile(media);
                    } else if (MediaTypes.isAudioFile(file)) {
                        media.setState(3);
                        scanFolder.addFile(media);
                    }
                }
            }
        }
        scanFolder.sortFiles();
        return scanFolder;
    }

    /**
     * Finds the stored folder with the same root path, removes it and inserts the new one at the
     * same index, keeping the list order; otherwise the new folder is appended. For example, [A,
     * B, C] with a new B' gives [A, B', C] and returns true. The break after removal keeps the
     * for-each loop from touching the changed list.
     */
    private boolean replaceFolder(Folder folder) {
        if(folder == null) return false;
        boolean foundRoot = false;
        int insertIndex = 0;
        for(Folder check: folders) {
            if(check.getRootFile().getPath().equals(folder.getRootFile().getPath())) {
                foundRoot = true;
                folders.remove(check);
                break;
            }
            insertIndex ++;
        }
        if(!foundRoot) {
            folders.add(folder);
        } else {
            folders.add(insertIndex, folder);
        }
        return foundRoot;
    }

    /**
     * Reads folder_path values from media_folder_table ordered by _id and skips empty values. It
     * is called from the walk's doInBackground, so the database read happens off the main thread.
     */
    private static List<File> loadMediaFolders(Context context) {
        List<File> mediaFolders = new ArrayList<>();
        MediaDbHelper helper = new MediaDbHelper(context);
        Cursor cursor = helper.getDatabase().query("media_folder_table", new String[] {"folder_path"}, null, null, null, null, "_id");
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    // The column index is looked up again for each row; a missing column yields an
                    // empty list.
                    int pathIndex = cursor.getColumnIndex("folder_path");
                    if(pathIndex != -1) {
                        String folderPath = cursor.getString(pathIndex);
                        if(!TextUtils.isEmpty(folderPath)) {
                            mediaFolders.add(new File(folderPath));
                        }
                    }
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        helper.close();

        return mediaFolders;
    }

    /**
     * Runs only once per instance, keyed on appContext. Keeping the application context avoids
     * holding a shorter-lived context. refresh() and startScan() depend on appContext, watcher and
     * indexer being set here first.
     */
    public void initialize(Context context) {
        if(this.appContext != null) {
            return;
        }
        this.appContext = context.getApplicationContext();
        this.externalStorageDir = Environment.getExternalStorageDirectory();
        this.watcher = new MediaScanManager(this.appContext);
        this.watcher.setListener(watchListener);
        this.indexer = new MissingMediaNotification(this.appContext);
    }

    /**
     * cancel(true) may interrupt the background thread. Each task's onCancelled later runs on the
     * main thread and resets its flags, while the tracking list is cleared at once.
     */
    public void cancelTasks() {
        for(Object task: this.tasks) {
            if(task instanceof AsyncTask) {
                AsyncTask asyncTask = (AsyncTask) task;
                asyncTask.cancel(true);
            }
        }
        this.tasks.clear();
    }

    /**
     * Only one callback is held; setting another replaces it, and null stops all notifications.
     */
    public void setCallback(NomediaCallback callback) {
        this.callback = callback;
    }

    //! Callback interested in performing work on media objects
    private NomediaCallback callback;

    //! FOLDERS
    private final List<Folder> folders = new ArrayList<>();
    /**
     * Baseline folders from the last load, copied for each walk.
     */
    private final List<Folder> pendingFolders = new ArrayList<>();
    /**
     * Absolute path to file for everything the last load found; the walk treats paths missing from
     * this map as new files.
     */
    private final Map<String, File> filesByPath = new HashMap<>();
    /**
     * Typed as Object, but only AsyncTasks are added, and cancelTasks() skips anything else.
     */
    private final List<Object> tasks = new ArrayList<>();

    private MediaScanManager watcher;
    private MissingMediaNotification indexer;

    /**
     * loaded gates startScan(); scanRunning blocks a second walk and defers watcher flushes;
     * scanStarted is set by the first walk and is never reset.
     */
    private boolean loaded = false;
    private boolean scanRunning = false;
    private boolean scanStarted = false;
    /**
     * Filled from the watcher on the main thread and emptied by flushChangedFiles() or at the
     * start of each walk.
     */
    private final List<File> changedFiles = new ArrayList<>();

    private Context appContext;
    private boolean queryRunning;

    private static final String pathSeparator = File.separator;

    private static final String mntPath = pathSeparator + "mnt";
    private static final String storagePath = pathSeparator + "storage";

    /**
     * Matched as a path suffix by the directory filter, so "/storage/emulated/0/Android/data" is
     * rejected and none of its subfolders are walked.
     */
    public static final String androidDataPath = pathSeparator + "Android" + pathSeparator + "data";

    private static final String androidPath = pathSeparator + "Android";

    private static File externalStorageDir = Environment.getExternalStorageDirectory();

    /** Accepts existing image, audio and video files, except the gift image */
    private final FileFilter mediaFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file != null && file.exists()
                    && !"nomedia_gift.png".equals(file.getName())
                    && (MediaTypes.isImageFile(file) || MediaTypes.isAudioFile(file) || MediaTypes.isVideoFile(file));
        }
    };

    /**
     * Accepts existing, non-hidden directories outside Android/data.
     */
    private final FileFilter directoryFilter =  new FileFilter() {
        @Override
        public boolean accept(File file) {

            // Hidden volume entries are always accepted
            if(VolumeManager.StorageRootList.class.isInstance(file)) return true;

            // For example, ".thumbnails" is rejected by the leading-dot check, so hidden folders
            // and everything below them are skipped.
            return file != null && file.exists()
                    && file.isDirectory()
                    && !file.getName().startsWith(".")
                    && !file.getPath().endsWith(androidDataPath);
        }
    };

    /**
     * Collects each file the watcher scans. When the watcher finishes during a walk, flushing is
     * left to the walk's onPostExecute or onCancelled.
     */
    private final MediaScanManager.ScanListener watchListener = new MediaScanManager.ScanListener() {
        @Override
        public void onFileScanned(File file) {
            changedFiles.add(file);
        }

        @Override
        public void onFinished() {
            if (!scanRunning) flushChangedFiles();
        }
    };
}
