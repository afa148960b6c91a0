/*
 * Callbacks for folder list loads, each scanned folder, the current scan path and the finished
 * scan.
 */
package app.core;

import java.util.List;

import app.files.Folder;

public interface NomediaCallback {
    void onFoldersLoaded(List<Folder> folders);

    void onFolderScanned(boolean replaced, Folder folder);

    void onPathChanged(String path);

    void onScanFinished(List<Folder> folders);
}
