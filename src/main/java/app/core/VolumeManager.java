/*
 * Presents the device's storage volumes as one virtual "Storage" directory of roots and, where
 * plain java.io calls fail, falls back to Storage Access Framework documents built from persisted
 * tree grants. The constructor builds the root list, and initPermissions loads the saved grants
 * into documentsByUri. findTreeDocument resolves a folder against those grants and caches each
 * result in documentsByPath. requestAccess opens a system picker, and the returned Intent goes to
 * takePersistableUri, which stores the new grant and clears the path cache. renameFile, deleteFile
 * and duplicateFile try java.io first and use the document route only when that fails.
 */
package app.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import app.analytics.EventLogger;
import app.files.FileEntry;
import app.image.MediaTypes;
import app.image.SdkVersion;
import app.io.FileUtils;
import app.logging.DebugLog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VolumeManager {

    private final Context context;
    private final GrantCallback listener;
    private final StorageRootList storageRoots;
    /**
     * Tree document for each persisted grant URI, filled by loadPersistedUris and
     * takePersistableUri; empty until initPermissions runs.
     */
    private Map<Uri, DocumentFile> documentsByUri = new HashMap<>();
    /**
     * Cache from a folder path to its resolved document. It is cleared whenever a grant is taken,
     * and an entry is dropped when its folder no longer exists or a rename succeeds.
     */
    private Map<String, DocumentFile> documentsByPath = new HashMap<>();

    /**
     * context is assigned before the root list is built because, with debug logging on, the
     * StorageRootList constructor calls back into logVolumeOf, which reads it.
     */
    VolumeManager(Context context, final GrantCallback listener) {
        this.context = context;
        this.listener = listener;
        storageRoots = new StorageRootList(this.context, this);
    }

    public interface GrantCallback {
        void onGrantResult(boolean result);
    }

    /**
     * A File for one volume root that carries a display label and a primary flag; its parent is
     * the owning list, so going up from any root reaches the virtual "Storage" node.
     */
    public static class StorageRoot extends File {
        private final String label;
        private final StorageRootList owner;
        private final boolean primary;

        StorageRoot(StorageRootList owner, String label, String path, boolean primary) {
            super(path);
            this.label = label;
            this.owner = owner;
            this.primary = primary;
        }

        public String getLabel() {
            // A null or empty label falls back to the directory's own name.
            if (TextUtils.isEmpty(label)) {
                return super.getName();
            }
            return label;
        }

        public boolean isPrimary() {
            return primary;
        }

        @Override
        public String getParent() {
            // Without an owner the root behaves like a plain File path.
            if (null == owner) {
                return super.getParent();
            }
            return owner.getPath();
        }

        @Override
        public File getParentFile() {
            return (null == owner) ? super.getParentFile() : owner;
        }
    }

    /**
     * Virtual top directory whose children are the roots; every path getter returns the literal
     * "Storage" and the parent is null, so navigation stops here.
     */
    public static class StorageRootList extends File {
        private StorageRoot[] roots;
        private Map<String, StorageRoot> rootsByPath = new HashMap<>();

        StorageRootList(Context context, VolumeManager owner) {
            super("Storage");

            // One app-specific directory comes back per volume; null entries for unavailable
            // volumes are skipped.
            File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
            List<File> rootList = new ArrayList<>();
            for (int i = 0; i < dirs.length; i++) {
                File dir = dirs[i];
                if (null != dir) {
                    DebugLog.debug("StorageManager", "Dir[" + i + "] : " + dir.getAbsolutePath());
                    // Walk up from the app-specific files dir to the volume root
                    File root = dir;
                    // Example: /storage/emulated/0/Android/data/pkg/files goes up four levels to
                    // /storage/emulated/0. A path with fewer ancestors ends as null and is
                    // dropped.
                    for (int j = 0; j < 4; j++) {
                        root = root.getParentFile();
                        if (null == root) {
                            break;
                        }
                    }
                    if (null != root) {
                        rootList.add(root);
                    }
                }
            }

            // Any copy of the default external storage directory is removed and that directory is
            // inserted at index 0, so index 0 is always the default root, labelled Internal and
            // marked primary.
            File defaultRoot = Environment.getExternalStorageDirectory();
            if (rootList.size() > 0) {
                Iterator<File> iter = rootList.iterator();
                while (iter.hasNext()) {
                    File dir = iter.next();
                    if (defaultRoot.getPath().equals(dir.getPath())) {
                        iter.remove();
                    }
                }
                rootList.add(0, defaultRoot);
            } else {
                rootList.add(defaultRoot);
            }

            roots = new StorageRoot[rootList.size()];
            for (int i = 0, size = rootList.size(); i < size; i++) {
                File dir = rootList.get(i);
                String label = null;
                boolean primary = false;
                if (i == 0) {
                    label = "Internal";
                    primary = true;
                } else {
                    // Example: two roots give "Internal", "SDCard"; three give "Internal", "SDCard
                    // 1", "SDCard 2".
                    if (size == 2) {
                        label = "SDCard";
                    } else {
                        label = "SDCard " + i;
                    }
                }
                roots[i] = new StorageRoot(this, label, dir.getAbsolutePath(), primary);
            }
            for (StorageRoot root : roots) {
                // Keyed by each root's absolute path, as given to its constructor, for
                // findRootByPath.
                rootsByPath.put(root.getPath(), root);
            }

            // Iterates the map, so log order follows the HashMap, not root order.
            if (DebugLog.isEnabled()) {
                int i = 0;
                for (File root : rootsByPath.values()) {
                    DebugLog.debug("StorageManager", "Storage Dir" + i + ": " + root.getPath());
                    i++;
                    owner.logVolumeOf(root);
                }
            }
        }

        boolean hasMultipleRoots() {
            return roots.length > 1;
        }

        @Override
        public File[] listFiles() {
            // Returns the backing array itself, not a copy.
            return roots;
        }

        public StorageRoot[] getRoots() {
            return roots;
        }

        @Override
        public File[] listFiles(FileFilter filter) {
            List<StorageRoot> result = new ArrayList<>();
            for (StorageRoot root : roots) {
                if (filter.accept(root)) {
                    result.add(root);
                }
            }
            return result.toArray(new File[0]);
        }

        /**
         * An exact key is tried first, then the same path with its leading separator toggled:
         * "/storage/X" retries as "storage/X" and "storage/X" as "/storage/X". Returns null when
         * neither matches.
         */
        public StorageRoot findRootByPath(String path) {
            StorageRoot root = rootsByPath.get(path);
            if (null == root) {
                String alterPath;
                if (path.startsWith(File.separator)) {
                    alterPath = path.replaceFirst(File.separator, "");
                } else {
                    alterPath = File.separator + path;
                }
                root = rootsByPath.get(alterPath);
            }
            return root;
        }

        /**
         * Scans roots in order and returns the first whose path is a string prefix of the file
         * path, in either separator form; because index 0 is the default root, files under it
         * match it first. A null file or no match gives null.
         */
        private StorageRoot findRootOfFile(File file) {
            if (null != file) {
                String path = file.getPath();
                String alterPath;
                if (path.startsWith(File.separator)) {
                    alterPath = path.replaceFirst(File.separator, "");
                } else {
                    alterPath = File.separator + path;
                }
                for (StorageRoot root : roots) {
                    if (path.startsWith(root.getPath()) || alterPath.startsWith(root.getPath())) {
                        return root;
                    }
                }
            }
            return null;
        }

        @Override
        public String getAbsolutePath() {
            return "Storage";
        }

        @Override
        public String getName() {
            return "Storage";
        }

        @Override
        public String getParent() {
            return null;
        }

        @Override
        public File getParentFile() {
            return null;
        }

        @Override
        public String getPath() {
            return "Storage";
        }
    }

    /**
     * Only from LOLLIPOP on; each persisted grant becomes a tree document, and grants for which
     * fromTreeUri gives null are skipped.
     */
    private void loadPersistedUris() {
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            DebugLog.debug("StorageManager", "loadPermissionUris");
            for (final UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
                DebugLog.debug("StorageManager", p.toString());
                Uri uri = p.getUri();
                DocumentFile df = DocumentFile.fromTreeUri(context, uri);
                if (null != df) {
                    documentsByUri.put(uri, df);
                }
            }
        }
    }

    /**
     * Resolves a folder to a document. A cached entry is returned as is; otherwise the grant URI
     * for the folder's root is found, and a root folder uses the tree document directly. Example
     * for a deeper folder: /storage/ABCD/Pictures/Trip with tree name "ABCD" leaves
     * "/Pictures/Trip", strips the first separator, splits into Pictures and Trip, and descends
     * with findFile for each. Any missing segment yields null, a non-existent folder loses its
     * cache entry, and a non-null result is cached.
     */
    private DocumentFile findTreeDocument(File folder) {
        DocumentFile document = null;
        if (null != folder) {
            if (folder.exists()) {
                document = documentsByPath.get(folder.getPath());
                if (null != document) {
                    return document;
                }
                Uri uri = findPermissionUri(folder);
                if (null != uri) {
                    DocumentFile treeDocument = documentsByUri.get(uri);
                    if (null != treeDocument) {
                        if (!isStorageRoot(folder)) {
                            String basePath = treeDocument.getName();
                            if (null != basePath) {
                                int i = folder.getPath().indexOf(basePath);
                                if (-1 != i) {
                                    // Descend from the granted tree to the folder, one path segment at a time
                                    String path = folder.getPath().substring(i + basePath.length()).replaceFirst(
                                            File.separator, "");
                                    String[] names = path.split(File.separator);
                                    for (int k = 0; k < names.length; k++) {
                                        treeDocument = treeDocument.findFile(names[k]);
                                        if (null == treeDocument) {
                                            break;
                                        }
                                    }
                                    document = treeDocument;
                                }
                            }
                        } else {
                            document = treeDocument;
                        }
                    }
                }
            } else {
                documentsByPath.remove(folder.getPath());
            }
        }
        if (null != document) {
            documentsByPath.put(folder.getPath(), document);
        }
        return document;
    }

    /**
     * Finds the file's root, then returns the first grant URI that uriMatchesFile accepts for that
     * root; with several matches the pick follows HashMap key order. Null when the file lies under
     * no root or no grant matches.
     */
    private Uri findPermissionUri(File file) {
        if (null != file) {
            StorageRoot root = storageRoots.findRootOfFile(file);
            if (null != root) {
                for (Uri uri : documentsByUri.keySet()) {
                    if (uriMatchesFile(uri, root)) {
                        return uri;
                    }
                }
            }
        }
        return null;
    }

    private void logVolumeOf(File file) {
        // StorageManager.getStorageVolume(File) is used only from N on; earlier releases log
        // nothing.
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N)) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (null != sm) {
                logVolume(sm.getStorageVolume(file));
            }
        }
    }

    /**
     * Must run before grant-based lookups matter; until then canAccess is false for removable
     * files and every document fallback finds nothing.
     */
    void initPermissions() {
        loadPersistedUris();
    }

    public boolean isRemovableStorage(File file) {
        return isRemovableVolume(context, file);
    }

    /**
     * True only for an existing directory whose path, with or without a leading separator, is a
     * known root.
     */
    public boolean isStorageRoot(File file) {
        if (null == file) {
            return false;
        }
        if (!file.isDirectory()) {
            return false;
        }
        return null != storageRoots.findRootByPath(file.getPath());
    }

    public StorageRootList getStorageRoots() {
        return storageRoots;
    }

    /**
     * Directories resolve as trees. A file resolves its parent's tree and then looks up its own
     * name there, giving null when no grant covers it.
     */
    public DocumentFile findDocumentByFile(File file) {
        if (null == file) {
            return null;
        }
        if (file.isDirectory()) {
            DebugLog.debug("StorageManager", "findDocumentByFile: isDirectory");
            return findTreeDocument(file);
        }
        DebugLog.debug("StorageManager", "findDocumentByFile: isFile");
        DocumentFile parent = findTreeDocument(file.getParentFile());
        if (null != parent) {
            return parent.findFile(file.getName());
        }
        return null;
    }

    /**
     * Rejects a null intent, URI or path. Below N the URI is accepted only if its path ends with a
     * non-primary root's name plus ":", e.g. root /storage/ABCD needs a path ending "ABCD:"; from
     * N on any URI passes. Once the grant is taken the method returns true, whether or not a tree
     * document could be built.
     */
    public boolean takePersistableUri(final Intent data) {
        if (null == data) {
            return false;
        }
        final Uri uri = data.getData();
        if (null == uri) {
            return false;
        }

        final String path = uri.getPath();
        if (null == path) {
            return false;
        }

        DebugLog.debug("StorageManager", "takePersistableUriPermission: " + uri.toString() + ", path: " + path);
        EventLogger.logItemEvent("take_p_uri_p", path + "-" + SdkVersion.getSdkInt());

        boolean success = SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N);

        if (!success) {
            for (StorageRoot root : storageRoots.getRoots()) {
                if (!root.isPrimary()) {
                    success = path.endsWith(root.getName() + ":");
                    if (success) {
                        break;
                    }
                }
            }
        }

        if (!success) {
            return false;
        }

        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            // Only the read and write grant bits from the result intent are kept for the persisted
            // permission.
            final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
        }
        final DocumentFile document = DocumentFile.fromTreeUri(context, uri);
        if (null != document) {
            Uri find = null;
            for (Uri u : documentsByUri.keySet()) {
                if (u.equals(uri)) {
                    find = u;
                    break;
                }
            }
            if (null != find) {
                documentsByUri.remove(find);
            }
            // Earlier path resolutions may now map to a different grant, so the whole path cache
            // is dropped before the new tree is stored.
            documentsByPath.clear();
            documentsByUri.put(uri, document);
            return true;
        }

        return true;
    }

    /**
     * Opens the generic folder picker; the result reaches the activity under category as request
     * code. targetFolder is only checked for existence and is not passed to the picker.
     */
    private void requestTreeAccess(File targetFolder, Activity activity, int category) {
        if (null == targetFolder) {
            return;
        }
        if (!targetFolder.exists()) {
            return;
        }
        if (!SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, category);
    }

    public boolean canAccess(File file) {
        if (null == file) {
            return false;
        }

        // Non-removable files always count as accessible; removable ones need a stored grant whose
        // URI matches the file's root.
        if (!isRemovableStorage(file)) {
            return true;
        } else {
            return null != findPermissionUri(file);
        }
    }

    /**
     * From N on, looks up the StorageVolume holding the folder and asks for access to that whole
     * volume; a null manager stops here.
     */
    private void requestVolumeAccess(File targetFolder, Activity activity, int category) {
        if (null == targetFolder) {
            return;
        }
        if (!targetFolder.exists()) {
            return;
        }
        if (!SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N)) {
            return;
        }

        StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        if (null == sm) {
            return;
        }

        StorageVolume volume = sm.getStorageVolume(targetFolder);
        startVolumeAccessIntent(volume, activity, category);
    }

    public void notifyGrant(boolean result) {
        // The listener is told first, then the outcome is logged with the SDK level.
        listener.onGrantResult(result);

        EventLogger.logItemEvent("sd_grant", SdkVersion.getSdkInt() + "-" + result);
    }

    /**
     * Matches when the URI's last path segment starts with the file's name, e.g. a segment "ABCD:"
     * matches root /storage/ABCD. A null URI, file or segment gives false.
     */
    private boolean uriMatchesFile(Uri uri, File file) {
        if (null == uri || null == file) {
            return false;
        }
        String tag = uri.getLastPathSegment();
        if (null != tag) {
            return tag.startsWith(file.getName());
        }
        return false;
    }

    private void logVolume(StorageVolume volume) {
        if (null == volume) {
            return;
        }
        Boolean isRemovable = null;
        // getStorageVolume already requires N, so before N the flag stays null and is logged as
        // such.
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N)) {
            isRemovable = volume.isRemovable();
        }
        DebugLog.debug("StorageManager", volume.toString() + ", isRemovable: " + isRemovable);
    }

    public static boolean isRemovableVolume(Context context, File file) {
        boolean result = false;
        // From N on the system volume's removable flag decides, and no volume means false. Before
        // N the roots of the app-wide instance reached through AppController are used: any
        // non-primary root counts as removable, and a file under no root gives false.
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N)) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (null != sm) {
                StorageVolume volume = sm.getStorageVolume(file);
                if (null != volume) {
                    result = volume.isRemovable();
                }
            }
        } else if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            StorageRoot root = AppController.INSTANCE.storageManager.getStorageRoots().findRootOfFile(file);
            if (null != root) {
                result = !root.isPrimary();
            }
        } else {
            StorageRoot root = AppController.INSTANCE.storageManager.getStorageRoots().findRootOfFile(file);
            if (null != root) {
                result = !root.isPrimary();
            }
        }
        return result;
    }

    /**
     * From N to P, request access to the whole volume. On LOLLIPOP to M and from Q on, open the
     * generic tree picker. Earlier releases request nothing.
     */
    public void requestAccess(File targetFolder, Activity activity, int category) {
        // From Q on the volume access intent is no longer served (null or cancelled at once), so
        // the tree picker is used there too.
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N) && !SdkVersion.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            requestVolumeAccess(targetFolder, activity, category);
        } else if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            requestTreeAccess(targetFolder, activity, category);
        }
    }

    private void startVolumeAccessIntent(StorageVolume volume, Activity activity, int category) {
        if (null == volume) {
            DebugLog.debug("StorageManager", "volume is null");
            return;
        }

        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N)) {
            StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
            if (null == sm) {
                return;
            }
            // A null directory argument asks for the whole volume rather than one standard
            // directory. A null intent or a missing activity is only logged.
            Intent intent = volume.createAccessIntent(null);

            if (null != intent) {
                DebugLog.debug("StorageManager", "startActivityForResult");
                try {
                    activity.startActivityForResult(intent, category);
                } catch (ActivityNotFoundException e) {
                    DebugLog.logException(e);
                }
            } else {
                DebugLog.debug("StorageManager", "intent is null");
            }
        }
    }

    /**
     * Success also counts when renameTo reports false but the source is gone and the target
     * exists. The document fallback runs only on removable storage and passes only the target's
     * name, so it renames within the source's own folder.
     */
    public boolean renameFile(File sourceFile, File targetFile) {
        boolean result = false;

        if (null != sourceFile && null != targetFile && sourceFile.exists()) {
            DebugLog.debugFormat("StorageManager", "renameFile: %1s, %2s", sourceFile.getPath(), targetFile.getPath());

            result = sourceFile.renameTo(targetFile);
            DebugLog.debugFormat("StorageManager", "File.renameTo: %1s, %2s, %3s", String.valueOf(result), String.valueOf(sourceFile.exists()), String.valueOf(targetFile.exists()));
            result = result || (!sourceFile.exists() && targetFile.exists());
            DebugLog.debugFormat("StorageManager", "File.renameTo: %1s", String.valueOf(result));

            if (!result && isRemovableStorage(sourceFile)) {
                DocumentFile document = findDocumentByFile(sourceFile);
                if (null != document) {
                    try {
                        result = document.renameTo(targetFile.getName());
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    } catch (Throwable e) {
                        DebugLog.logException(e);
                    }

                    DebugLog.debugFormat("StorageManager", "DocumentFile.renameTo: %1s, %2s, %3s", String.valueOf(result), String.valueOf(sourceFile.exists()), String.valueOf(targetFile.exists()));
                    result = result || (!sourceFile.exists() && targetFile.exists());
                    DebugLog.debugFormat("StorageManager", "DocumentFile.renameTo: %1s", String.valueOf(result));
                    if (result) {
                        // The cached document for the old path refers to the old name, so it is
                        // evicted.
                        documentsByPath.remove(sourceFile.getPath());
                        if (sourceFile.isFile()) {
                            documentsByPath.remove(sourceFile.getParent());
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * A null or missing file returns true, since there is nothing to delete. After a failed delete
     * the file is looked up by name inside its parent folder's document, on any storage.
     */
    public boolean deleteFile(File sourceFile) {
        boolean result = false;

        if (null != sourceFile && sourceFile.exists()) {
            try {
                result = sourceFile.delete();
            } catch (Throwable e) {
                DebugLog.logException(e);
            }

            if (!result) {
                DocumentFile parentDocument = findDocumentByFile(sourceFile.getParentFile());
                if (null != parentDocument) {
                    DocumentFile document = parentDocument.findFile(sourceFile.getName());
                    if (null != document) {
                        result = MediaTypes.deleteDocument(document);
                    }
                }
            }
            return result;
        }

        return true;
    }

    /**
     * Copies into the source's folder under targetTitle, judging success by isUpToDate on an entry
     * whose cache file is the target. On removable storage a failed plain copy is retried through
     * documents in the same folder. The entry is returned whether or not either copy succeeded, so
     * callers must check it.
     */
    public FileEntry duplicateFile(File sourceFile, String targetTitle) {
        FileEntry entry = new FileEntry(sourceFile);
        File targetCacheFile = new File(sourceFile.getParentFile(), targetTitle);
        entry.setCacheFile(targetCacheFile);

        FileUtils.copyFile(sourceFile, targetCacheFile);
        boolean result = entry.isUpToDate();
        DebugLog.debugFormat("StorageManager", "duplicateFile copyFile: %s", result);
        if (result) {
            return entry;
        }

        final boolean isRemovableStorage = isRemovableStorage(sourceFile);
        if (isRemovableStorage) {
            DocumentFile sourceDocument = findDocumentByFile(sourceFile.getParentFile());
            DocumentFile documentFile = findDocumentByFile(sourceFile);
            if (null != sourceDocument && null != documentFile) {
                entry.setSourceDocument(documentFile);
                String mimeType = MediaTypes.getMimeType(sourceFile);
                DebugLog.debugFormat("StorageManager", "duplicateFile mimeType: %s", mimeType);
                // createFile gets the MIME type and a name without extension, e.g. "photo
                // copy.jpg" becomes "photo copy".
                int lastDotPosition = targetTitle.lastIndexOf(".");
                if (-1 != lastDotPosition) {
                    targetTitle = targetTitle.substring(0, lastDotPosition);
                }

                DocumentFile documentTarget = sourceDocument.createFile(mimeType, targetTitle);
                if (null != documentTarget) {
                    entry.setCopyDocument(documentTarget);
                    String targetName = documentTarget.getName();
                    // If the created document's name differs from the intended file name, the
                    // cache file is re-pointed to the actual name so isUpToDate checks the real
                    // copy.
                    if (!TextUtils.isEmpty(targetName) && !targetCacheFile.getName().equals(targetName)) {
                        entry.setCacheFile(new File(sourceFile.getParentFile(), targetName));
                    }
                    DebugLog.debugFormat("StorageManager", "duplicateFile documentTarget: %1s, %2s, %3s", documentTarget.getName(), documentTarget.getUri(), documentTarget.exists());
                    MediaTypes.copyFile(context.getContentResolver(), documentFile, documentTarget);
                     result = entry.isUpToDate();
                    DebugLog.debugFormat("StorageManager", "duplicateFile copyDocumentFile: %s", result);
                }
            }
        }

        return entry;
    }
}
