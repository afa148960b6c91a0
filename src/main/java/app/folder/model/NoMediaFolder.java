/*
 * Wraps one directory for display, pairing it with a Folder tracker built from its absolute path
 * and a file list whose first entry is the directory's .nomedia file while that entry applies.
 * refresh() must run to bring the tracker and that entry up to date. setHidden() runs a
 * NomediaManager check and refreshes only when the check returns true.
 */
package app.folder.model;

import app.core.NomediaManager;
import app.core.VolumeManager;
import app.files.Folder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NoMediaFolder {

    /**
     * Returned as-is by getFiles(), so callers share this list; only updateNoMediaEntry adds or
     * removes the .nomedia entry.
     */
    private final List<File> files = new ArrayList<>();

    private final File folder;
    private final File noMediaFile;
    private final Folder tracker;

    public NoMediaFolder(File folder) {
        this.folder = folder;
        noMediaFile = new File(this.folder, ".nomedia");
        tracker = new Folder(this.folder.getAbsolutePath());
    }

    private void updateNoMediaEntry() {

        // The entry stays only while the tracker reports hidden and the file exists on disk; if
        // either fails it is removed, and removing an absent entry changes nothing.
        if (!tracker.isHidden() || !noMediaFile.exists()) {
            // not hidden or .nomedia does not exist
            files.remove(noMediaFile);
        } else if (!files.contains(noMediaFile)) {
            // Index 0 keeps it first, and the contains check stops repeated refreshes from adding
            // it twice.
            files.add(0, noMediaFile);
        }
    }

    public File getFolder() {
        return folder;
    }

    public String getLabel() {
        // Example: a directory named "Pics" with three listed files gives "Pics(3)".
        return folder.getName() + "(" + files.size() + ")";
    }

    public List<File> getFiles() {
        return files;
    }

    public Folder getTracker() {
        return tracker;
    }

    public boolean hasItems() {
        return tracker.getFileCount() > 0;
    }

    public boolean isImageType() {
        return folder instanceof VolumeManager.StorageRootList;
    }

    public boolean isVideoType() {
        return folder instanceof VolumeManager.StorageRoot;
    }

    public void refresh() {
        tracker.refresh();
        updateNoMediaEntry();
    }

    public boolean setHidden(boolean hidden) {
        boolean changed;

        if (hidden) {
            changed = NomediaManager.createNomedia(folder);
        } else {
            changed = NomediaManager.removeNomedia(folder);
        }
        if (changed) {
            refresh();
        }
        return changed;
    }
}
