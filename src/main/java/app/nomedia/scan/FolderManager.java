/*
 * Builds folder models that list visible subfolders first and then sorted media files, and caches
 * them by path. The storage-root list serves as a top-level folder that lists the roots. The
 * selection methods record the chosen model as currentFolder. Scanning, hiding and showing each
 * run as an AsyncTask on one single-thread executor, so they run one at a time in the order they
 * were queued. Each task's background step reads and fills the shared ConcurrentHashMap cache. Its
 * UI-thread step starts the update service for affected folders that hold files. After a hide or a
 * show that was not cancelled, the listener is notified and a folder event is posted. Tasks hold
 * the manager weakly, so once it is collected they do no folder work.
 */
package app.nomedia.scan;

import android.content.Context;
import android.os.AsyncTask;

import app.core.AppController;
import app.core.MediaScanService;
import app.core.NomediaManager;
import app.core.VolumeManager;
import app.files.PathComparator;
import app.files.MediaFile;
import app.folder.model.NoMediaFolder;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>管理文件夹扫描、隐藏/取消隐藏、缓存以及变更通知</p>
 */
public class FolderManager {
    // 只列出非隐藏文件夹和文件（排除 nomedia_gift.png）
    private static final FileFilter visibleFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if (file == null) {
                return false;
            }

            // Rejecting missing entries matters here: a missing path is not isFile, so it would
            // otherwise fall to the directory branch and be accepted.
            if (!file.exists()) {
                return false;
            }

            if (file.isFile()) {
                return !"nomedia_gift.png".equals(file.getName());
            } else {
                // 排除以点开头的文件夹和以 androidDataPath 结尾的路径
                return !file.getName().startsWith(".")
                        && !file.getPath().endsWith(MediaScanService.androidDataPath);
            }
        }
    };

    // 文件夹缓存
    private final Map<String, NoMediaFolder> folderCache = new ConcurrentHashMap<>();

    /**
     * With one worker thread, a hide queued before a show finishes before the show begins, so
     * their changes to the same folder never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A File whose children are the storage roots. It is the folder behind selectRoot, and
     * selectParent uses it to swap a parent path for the matching root object.
     */
    private final VolumeManager.StorageRootList rootProvider = AppController.INSTANCE.storageManager.getStorageRoots();
    // 消息回调
    private FolderChangeListener listener;
    // 上一次打开的文件夹
    private NoMediaFolder currentFolder;

    public NoMediaFolder selectRoot() {
        return selectFolder(rootProvider);
    }

    /**
     * Only checks the cache and never builds a model, unlike getFolder.
     */
    public boolean isCached(File file) {
        return folderCache.get(file.getPath()) != null;
    }

    public NoMediaFolder selectFolder(File file) {
        currentFolder = getFolder(file);
        return currentFolder;
    }

    /**
     * Returns at once; the scan waits behind any task already queued on the executor.
     */
    public void scanFolder(File file) {
        new ScanFoldersTask(this).executeOnExecutor(executor, file);
    }

    /**
     * The next getFolder for this path lists the disk again and builds a new model.
     */
    public boolean removeFromCache(File file) {
        return folderCache.remove(file.getPath()) != null;
    }

    /**
     * A storage-root list gets the roots as its entries, and refresh is not called for it. For any
     * other folder, subfolders are sorted with PathComparator and added first, then the media
     * files in the tracker's order. For example, a listing of [b.jpg, x/, a/] becomes [a/, x/,
     * b.jpg] if PathComparator orders by name.
     */
    private NoMediaFolder buildFolder(File file) {
        // 分离子文件夹和媒体文件
        NoMediaFolder result = new NoMediaFolder(file);

        if (file instanceof VolumeManager.StorageRootList) {
            VolumeManager.StorageRootList rootList = (VolumeManager.StorageRootList) file;
            for (VolumeManager.StorageRoot root : rootList.getRoots()) {
                result.getFiles().add(root);
            }
        } else {
            // 从文件夹中读取子文件夹和媒体文件
            File[] files = file.listFiles(visibleFilter);
            // A null listing (not a directory, or it cannot be read) or an empty one leaves the
            // model with no entries, but refresh still runs.
            if (files != null && files.length > 0) {
                List<File> subFolders = new ArrayList<>();
                List<MediaFile> mediaFiles = new ArrayList<>();

                for (File f : files) {
                    if (f.isDirectory()) {
                        subFolders.add(f);
                    } else {
                        // The detected type is stored as the file's state, so that
                        // MediaRegistry.isInMediaStore can read getState instead of detecting the
                        // type again. Files whose type is 0 are left out entirely.
                        MediaFile mediaFile = new MediaFile(f.getAbsolutePath());
                        int type = MediaFile.typeOf(f);
                        if (type != 0) {
                            mediaFile.setState(type);
                            mediaFiles.add(mediaFile);
                        }
                    }
                }

                // 按名称排序文件夹
                Collections.sort(subFolders, new PathComparator());

                // 把媒体文件加入追踪器
                result.getTracker().setFiles(mediaFiles);
                result.getTracker().sortFiles();

                // 加入排序后的子文件夹和媒体文件
                result.getFiles().addAll(subFolders);
                // Files are added from the tracker after sortFiles, so getFiles shows them in the
                // tracker's sorted order.
                result.getFiles().addAll(result.getTracker().getFiles());
            }

            // 请求刷新文件夹状态
            result.refresh();
        }

        return result;
    }

    public void setListener(FolderChangeListener listener) {
        this.listener = listener;
    }

    public void shutdown() {
        executor.shutdown();
    }

    /**
     * Iterates over a copy of the cache. Folders for which isImageType is true are skipped.
     */
    public void refreshFolders() {
        Map<String, NoMediaFolder> map = new HashMap<>(folderCache);
        for (NoMediaFolder folder : map.values()) {
            if (!folder.isImageType()) {
                folder.refresh();
            }
        }
    }

    /**
     * Runs from the tasks' onPostExecute, on the UI thread. The listener is optional, but the
     * folder event is posted in every case.
     */
    private void notifyChanged(File folder, boolean hidden) {
        if (listener != null) {
            listener.onFolderChanged(folder, hidden);
        }

        NomediaManager.postFolderEvent(folder, hidden);
    }

    public NoMediaFolder getCurrentFolder() {
        return currentFolder;
    }

    /**
     * A select method must have run first, because currentFolder is dereferenced. At the
     * filesystem top, where getParentFile is null, the current folder is returned unchanged.
     */
    public NoMediaFolder selectParent() {
        File parent = currentFolder.getFolder().getParentFile();

        if (parent == null) {
            return currentFolder;
        }

        File rootFit = rootProvider.findRootByPath(parent.getPath());
        if (rootFit != null) {
            parent = rootFit;
        }

        return selectFolder(parent);
    }

    /**
     * Builds the model on a cache miss and stores it under getPath(). Later calls get the same
     * instance until removeFromCache drops it. This method is called both from the UI thread and
     * from the executor thread.
     */
    public NoMediaFolder getFolder(File folder) {
        NoMediaFolder result = folderCache.get(folder.getPath());
        if (result == null) {
            result = buildFolder(folder);
            folderCache.put(folder.getPath(), result);
        }

        return result;
    }

    public void setFolderHidden(File file, boolean hidden) {
        NoMediaFolder folder = getFolder(file);
        // Marks the folder as busy before the task is queued. The task's onPostExecute clears the
        // mark unless the run was cancelled.
        folder.getTracker().setChecked(true);

        // The flag is the state wanted: hiding runs HideFolderTask, which writes .nomedia, and
        // showing runs ShowFolderTask, which removes it.
        if (hidden) {
            // The second argument is the cancelled flag. Passing false makes the task actually
            // write to disk, rather than only notifying the update service.
            new HideFolderTask(this).executeOnExecutor(executor, file, false);
        } else {
            new ShowFolderTask(this).executeOnExecutor(executor, file, false);
        }
    }


    /**
     * Carries the scanned folder and the subfolders that hold files from doInBackground to
     * onPostExecute.
     */
    private static class FolderListResult {
        final List<NoMediaFolder> children = new ArrayList<>();
        NoMediaFolder folder;

        private FolderListResult(File file) {
        }
    }

    /**
     * After scanning, tells the update service each folder's current hidden state. It does not
     * notify the listener.
     */
    private static class ScanFoldersTask
            extends AsyncTask<File, Void, FolderListResult> {
        private final WeakReference<FolderManager> managerRef;

        private ScanFoldersTask(FolderManager manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        @Override
        protected FolderListResult doInBackground(File... files) {
            File root = files[0];
            FolderListResult data = new FolderListResult(root);
            FolderManager manager = managerRef.get();
            if (manager != null) {
                data.folder = manager.getFolder(root);
                // Subfolder depth trace: the call at level 1 lists the root's children. nextLevel
                // 2 is at most 3, so each child is listed at level 2, then nextLevel 3 lists the
                // grandchildren at level 3. nextLevel 4 exceeds 3, so recursion stops. Folders up
                // to three levels below the root are visited.
                collectChildren(manager, root, data.children, 1, 3); // 只检查3层深度的文件夹树
            }

            return data;
        }

        @Override
        protected void onPostExecute(FolderListResult data) {
            super.onPostExecute(data);

            Context context = AppController.INSTANCE.getContext();

            // folder stays null when the manager was already collected. In that case children is
            // also empty, so nothing is sent.
            if (data.folder != null && data.folder.getTracker().getFileCount() > 0) {
                NomediaManager.startUpdateService(context, data.folder.getTracker(),
                        data.folder.getTracker().isHidden());
            }

            for (NoMediaFolder child : data.children) {
                if (child.getTracker().getFileCount() > 0) {
                    NomediaManager.startUpdateService(context, child.getTracker(),
                            child.getTracker().isHidden());
                }
            }
        }

        // level 层级, maxLevels最大层级
        private void collectChildren(FolderManager manager, File root, List<NoMediaFolder> container, int level, int maxLevels) {
            // Every subfolder visited is built and cached through getFolder, so a scan also fills
            // the cache. Recursion enters each subfolder, even one with no files; only folders
            // with files are collected.
            if (!root.isDirectory()) {
                return;
            }

            // 限制最大递归层级
            int nextLevel = level + 1;

            File[] files = root.listFiles(visibleFilter);
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        NoMediaFolder folder = manager.getFolder(file);
                        if (folder.getTracker().getFileCount() > 0) {
                            container.add(folder);
                        }

                        if (nextLevel <= maxLevels) {
                            collectChildren(manager, file, container, nextLevel, maxLevels);
                        }
                    }
                }
            }
        }
    }

    /**
     * changed decides whether the update service runs. cancelled suppresses clearing the busy mark
     * and the change notification.
     */
    private static class HideFolderState {
        final File file;
        boolean changed = false;
        NoMediaFolder folder;
        final List<NoMediaFolder> children = new ArrayList<>();
        boolean cancelled = false;

        private HideFolderState(File file) {
            this.file = file;
        }
    }

    /**
     * Takes two arguments, a File and a Boolean cancelled flag. A cancelled run does not touch the
     * disk and forces changed to true, so only the update service is told about the folder and its
     * hidden subfolders.
     */
    private static class HideFolderTask extends
            AsyncTask<Object, Void, HideFolderState> {
        private final WeakReference<FolderManager> managerRef;

        private HideFolderTask(FolderManager manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        @Override
        protected HideFolderState doInBackground(Object... args) {

            File file = (File) args[0];
            Boolean cancelled = (Boolean) args[1]; // 是否任务取消

            HideFolderState state = new HideFolderState(file);
            state.cancelled = cancelled;
            FolderManager manager = managerRef.get();
            if (manager != null) {
                state.folder = manager.getFolder(file);
                if (!cancelled) { // 正常完成
                    // With true, .nomedia is written, so the folder's files are hidden. A false
                    // return means nothing changed, and the children are then not collected.
                    state.changed = state.folder.setHidden(true);
                } else {
                    // 手动取消
                    state.changed = true;
                }
            }

            // refreshFolders runs before the subfolders are collected, so the isHidden checks
            // below read folders that were refreshed after the write.
            if (state.changed && manager != null) {
                if (!cancelled) {
                    manager.refreshFolders();
                }

                // 收集子文件夹
                collectChildren(manager, file, state.children, 1, 3);
            }

            return state;
        }

        /**
         * Same walk as ScanFoldersTask, up to three levels deep, but here every subfolder whose
         * tracker is hidden is collected, whatever its file count.
         */
        private void collectChildren(FolderManager manager, File root, List<NoMediaFolder> container, int level, int maxLevels) {
            if (!root.isDirectory()) {
                return;
            }

            // 限制最大递归层级
            int nextLevel = level + 1;

            File[] files = root.listFiles(visibleFilter);
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        NoMediaFolder folder = manager.getFolder(file);
                        if (folder.getTracker().isHidden()) {
                            container.add(folder);
                        }

                        if (nextLevel <= maxLevels) {
                            collectChildren(manager, file, container, nextLevel, maxLevels);
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(HideFolderState data) {
            super.onPostExecute(data);

            Context context = AppController.INSTANCE.getContext();

            // The busy mark set in setFolderHidden is cleared only for a run that was not
            // cancelled.
            if (data.folder != null && !data.cancelled) {
                data.folder.getTracker().setChecked(false);
            }

            if (data.changed) {
                // 更新媒体数据库
                if (data.folder != null && data.folder.getTracker().getFileCount() > 0) {
                    // Tells the update service the files are now hidden (true), so their media
                    // database rows are removed.
                    NomediaManager.startUpdateService(context, data.folder.getTracker(),
                            true);
                }

                for (NoMediaFolder folder : data.children) {
                    if (folder.getTracker().getFileCount() > 0) {
                        NomediaManager.startUpdateService(context, folder.getTracker(),
                                true);
                    }
                }
            }

            FolderManager manager = managerRef.get();
            if (manager != null && !data.cancelled) {
                // Cancelled runs and a collected manager produce no listener call and no folder
                // event.
                manager.notifyChanged(data.file, data.changed);
            }
        }
    }

    /**
     * Beyond the hide state, this also records the ancestor folders that are not hidden, so their
     * files can be announced as shown too.
     */
    private static class ShowFolderState {
        final File file;
        boolean changed = false;
        NoMediaFolder folder;
        final List<NoMediaFolder> children = new ArrayList<>();
        final List<NoMediaFolder> ancestors = new ArrayList<>();
        boolean cancelled = false;

        private ShowFolderState(File file) {
            this.file = file;
        }
    }

    /**
     * Same argument layout and cancel handling as HideFolderTask. The difference is that it
     * collects visible subfolders and visible ancestors rather than hidden subfolders.
     */
    private static class ShowFolderTask extends
            AsyncTask<Object, Void, ShowFolderState> {
        private final WeakReference<FolderManager> managerRef;

        private ShowFolderTask(FolderManager manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        @Override
        protected ShowFolderState doInBackground(Object... args) {
            File file = (File) args[0];
            boolean cancelled = (Boolean) args[1]; // 是否任务取消

            ShowFolderState state = new ShowFolderState(file);
            state.cancelled = cancelled;
            FolderManager manager = managerRef.get();

            if (manager != null) {
                state.folder = manager.getFolder(file);
                if (!cancelled) { // 正常完成
                    // Passing false removes .nomedia from this folder and its ancestors.
                    state.changed = state.folder.setHidden(false);
                } else {
                    state.changed = true;
                }
            }

            if (state.changed && manager != null) {
                if (!cancelled) {
                    manager.refreshFolders();
                }

                // 同时收集上级文件夹和下级文件夹
                collectAncestors(manager, file, state.ancestors);
                // 最多收集三层子文件夹
                collectChildren(manager, file, state.children, 1, 3);
            }

            return state;
        }

        /**
         * Walks up through every existing parent to the filesystem top, building and caching each
         * one. Only parents whose tracker is not hidden are collected. For /s/a/b, the folders
         * checked are /s/a, /s and /.
         */
        private void collectAncestors(FolderManager manager, File root, List<NoMediaFolder> container) {
            if (root.isDirectory()) {
                File parent = root.getParentFile();
                if (parent != null && parent.exists()) {
                    NoMediaFolder folder = manager.getFolder(parent);

                    if (!folder.getTracker().isHidden()) {
                        container.add(folder);
                    }

                    collectAncestors(manager, parent, container);
                }
            }
        }

        /**
         * Mirrors the hide walk, down to three levels, but collects subfolders that are not
         * hidden.
         */
        private void collectChildren(FolderManager manager, File root, List<NoMediaFolder> container, int level, int maxLevels) {
            if (!root.isDirectory()) {
                return;
            }

            // 限制最大递归层级
            int nextLevel = level + 1;

            File[] files = root.listFiles(visibleFilter);
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        NoMediaFolder folder = manager.getFolder(file);
                        if (!folder.getTracker().isHidden()) {
                            container.add(folder);
                        }

                        if (nextLevel <= maxLevels) {
                            collectChildren(manager, file, container, nextLevel, maxLevels);
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(ShowFolderState data) {
            super.onPostExecute(data);

            Context context = AppController.INSTANCE.getContext();

            if (data.folder != null && !data.cancelled) {
                data.folder.getTracker().setChecked(false);
            }

            if (data.changed) {
                // 更新媒体数据库
                if (data.folder != null && data.folder.getTracker().getFileCount() > 0) {
                    // The service is told the files are now shown (false), and the same goes for
                    // visible ancestors and children below.
                    NomediaManager.startUpdateService(context, data.folder.getTracker(),
                            false);
                }

                // Ancestors are sent before children, and only those that hold files.
                for (NoMediaFolder folder : data.ancestors) {
                    if (folder.getTracker().getFileCount() > 0) {
                        NomediaManager.startUpdateService(context, folder.getTracker(),
                                false);
                    }
                }

                for (NoMediaFolder folder : data.children) {
                    if (folder.getTracker().getFileCount() > 0) {
                        NomediaManager.startUpdateService(context, folder.getTracker(),
                                false);
                    }
                }
            }

            FolderManager manager = managerRef.get();
            if (manager != null && !data.cancelled) {
                manager.notifyChanged(data.file, data.changed);
            }
        }
    }

    /**
     * Called on the UI thread with the same File that was passed to setFolderHidden.
     */
    public interface FolderChangeListener {
        void onFolderChanged(File folder, boolean hidden);
    }
}
