/*
 * Tests whether deleting a real media file through MediaSystemUpdateService actually removes it,
 * and returns a status code. The existing candidates are sorted by CandidateComparator, and the
 * first one is backed up, deleted, and checked again after a three-second wait. If the file is
 * gone, its backup is restored; if it survives, the backup is discarded. If the plain attempt
 * yields 3, a second attempt first passes the file's folder through NomediaManager.hideFiles and
 * releases it after deletion.
 */
package app.core;

import android.content.Context;

import com.renvatec.nomedia.service.MediaSystemUpdateService;

import app.analytics.EventLogger;
import app.files.CandidateComparator;
import app.files.FileEntry;
import app.files.Folder;
import app.files.MediaFile;
import app.files.NoMediaFiles;
import app.image.MediaTypes;
import app.logging.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NomediaFileProbe implements NomediaStatusSource {
    /**
     * The caller's list, changed in place: files that no longer exist are removed and the rest are
     * reordered.
     */
    private final List<MediaFile> files;
    private final Context context;

    NomediaFileProbe(Context context, List<MediaFile> files) {
        this.context = context;
        this.files = files;
    }

    /**
     * Blocks the calling thread for three seconds; an interrupt is logged and ends the wait early.
     */
    private void waitBeforeCheck() {
        try {
            Thread.sleep(3 * 1000L);
        } catch (InterruptedException e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public int getStatus() {
        int usable = checkUsable(false);
        // Only 3 from the plain attempt leads to the folder-based attempt, whose results are 6 and
        // 7 instead of 2 and 3.
        if (usable == 3) {
            EventLogger.logItemEvent("nomedia_usable", "#" + usable);
            usable = checkUsable(true);
        }
        DebugLog.debug("NomediaManager", "NUGTryFile.getNomediaUsable: " + usable);
        return usable;
    }

    /**
     * Restores the backup copy to the original path; if that fails, the stored backup document is
     * renamed back to the original name.
     */
    private void restoreBackup(FileEntry backupItem) {
        if (backupItem == null) {
            return;
        }
        File cacheFile = backupItem.getCacheFile();
        if (cacheFile != null) {
            NoMediaFiles nomedia = new NoMediaFiles(cacheFile, backupItem.getFile());
            boolean done = nomedia.hideNoMedia();
            if (!done) {
                androidx.documentfile.provider.DocumentFile doc = backupItem.getCopyDocument();
                if (doc != null) {
                    MediaTypes.renameDocument(doc, backupItem.getFile().getName());
                }
            }
        }
    }

    private int checkUsable(boolean folder) {
        // A null or empty list, or one left empty after pruning, gives 0. So does any path where
        // the delete is not reported as done.
        if (files != null && !files.isEmpty()) {
            for (Iterator<MediaFile> iterator = files.iterator(); iterator.hasNext(); ) {
                File f = iterator.next();
                if (!f.exists()) {
                    iterator.remove();
                }
            }
            Collections.sort(files, new CandidateComparator());
            if (files.isEmpty()) {
                return 0;
            }
            // Only the first candidate after sorting is tested; the exists check also covers a
            // file removed after pruning.
            MediaFile target = files.get(0);
            if (!target.exists()) {
                return 0;
            }
            FileEntry backupItem = createBackup(target);
            List<MediaFile> list = new ArrayList<>(1);
            list.add(target);

            // In folder mode the delete only happens if hideFiles returned at least one entry.
            // Those entries are released right after the delete, before the wait.
            if (folder) {
                Folder deleteFolder = new Folder(target.getParent());
                deleteFolder.addFile(target);
                List<NoMediaFiles> noMediaList = NomediaManager.hideFiles(deleteFolder);
                if (!noMediaList.isEmpty()) {
                    boolean deleted = MediaSystemUpdateService.deleteFiles(context, deleteFolder.getFiles());
                    NomediaManager.releaseFiles(noMediaList);
                    if (deleted) {
                        waitBeforeCheck();
                        if (target.exists()) {
                            releaseBackup(backupItem);
                            return 6;
                        }
                        restoreBackup(backupItem);
                        return 7;
                    }
                }
            } else {
                if (MediaSystemUpdateService.deleteFiles(context, list)) {
                    waitBeforeCheck();
                    if (target.exists()) {
                        releaseBackup(backupItem);
                        return 2;
                    }
                    restoreBackup(backupItem);
                    return 3;
                }
            }
            // Deletion failed or nothing was hidden: the backup is released as in the results above.
            if (target.exists()) {
                // If the target is gone at this point, the backup is neither released nor
                // restored.
                releaseBackup(backupItem);
            }
        }

        return 0;
    }

    private FileEntry createBackup(File file) {
        String backupName = "nomedia_bf_" + file.getName();
        // files over 10 MB are not copied
        if (file.length() > 10485760L) {
            // 10485760 is 10 × 1024 × 1024 bytes, so a file of exactly that length is still
            // copied. A larger one only gets a FileEntry wrapping the original.
            return new FileEntry(file);
        }
        return AppController.INSTANCE.storageManager.duplicateFile(file, backupName);
    }

    private void releaseBackup(FileEntry backupItem) {
        // Null-safe; the cache file and the copy document are each deleted only when present.
        if (backupItem == null) {
            return;
        }
        if (backupItem.getCacheFile() != null) {
            AppController.INSTANCE.storageManager.deleteFile(backupItem.getCacheFile());
        }
        if (backupItem.getCopyDocument() != null) {
            MediaTypes.deleteDocument(backupItem.getCopyDocument());
        }
    }

}
