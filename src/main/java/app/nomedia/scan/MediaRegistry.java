/*
 * Checks newly added folders for media files that exist on disk but have no media store row, and
 * passes them to MediaScanUpdater to be scanned. When the scan finishes, the callback shows a
 * notice listing those files. folderByPath records every folder already added, so each path is
 * checked only once until clear(). isInMediaStore chooses the images, audio or video table from
 * the file's type code and looks up the exact path.
 */
package app.nomedia.scan;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import app.core.AppController;
import app.core.MediaScanUpdater;
import app.files.Folder;
import app.files.MediaFile;
import app.folder.model.NoMediaFolder;
import app.notify.MissingMediaNotification;
import app.logging.DebugLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对未隐藏的文件夹内的媒体文件进行预先扫描
 * <p>
 * 找出新添加到文件夹之中且尚未被登记到媒体数据库之中的媒体文件. 如果找到, 则向媒体数据库添加这些媒体文件
 * <p>
 */
public class MediaRegistry {
    private final Context context;
    /**
     * Progress reports are ignored; only the finish event is acted on.
     */
    private final MediaScanUpdater.ScanCallback callback = new MediaScanUpdater.ScanCallback() {
        @Override
        public void onProgress(Folder source, String file, int count) {

        }

        @Override
        public void onFinished(Folder source) {
            // Posts the notice for the files scanned into the media store
            notifier.showMissingNotice(source.getFiles());
        }
    };
    private MediaScanUpdater scanUpdater;
    private MissingMediaNotification notifier;
    /**
     * A plain HashMap keyed by folder path. It is read and written only by addFolder, isRegistered
     * and clear.
     */
    private Map<String, NoMediaFolder> folderByPath = new HashMap<>();

    public MediaRegistry(Context context) {
        this.context = context.getApplicationContext();
        scanUpdater = new MediaScanUpdater(this.context);
        scanUpdater.setListener(callback);

        notifier = new MissingMediaNotification(this.context);
    }

    /**
     * 检查文件夹是否已经添加到MediaRegistry
     *
     * @param folder 待检查的文件夹
     * @return 如果文件夹已经添加, 则返回true, 否则返回false
     */
    private boolean isRegistered(NoMediaFolder folder) {
        NoMediaFolder found = folderByPath.get(folder.getFolder().getPath());
        return (found != null);
    }

    /**
     * The path is recorded before the task starts, so a repeat call for the same path is skipped
     * even while the first check is still running.
     */
    public void addFolder(NoMediaFolder folder) {
        if (!isRegistered(folder)) {
            folderByPath.put(folder.getFolder().getPath(), folder);
            new MissingFileChecker(this).execute(folder);
        }
    }

    public void clear() {
        folderByPath.clear();
    }

    /**
     * 检查一个文件是否在媒体数据库系统中. 如果找到, 返回true, 找不到返回false
     */
    public static boolean isInMediaStore(ContentResolver cr, File file) {
        Uri uri = null;
        int fileType = (file instanceof MediaFile) ? ((MediaFile) file).getState()
                : MediaFile.typeOf(file);
        // Type 1 maps to images, 3 to audio and 2 to video. Type 0 has no table, so the method
        // returns false. Any other value throws IllegalArgumentException. For example, a MediaFile
        // with state 3 is looked up in the audio table.
        switch (fileType) {
            case 1:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case 3:
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            case 2:
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case 0:
                // 未找到相应的uri
                break;
            default:
                throw new IllegalArgumentException("file type is illegal!");
        }

        if (uri != null) {
            String whereClause = MediaStore.MediaColumns.DATA + "=?";
            String[] whereArgs = new String[]{file.getAbsolutePath()};
            Cursor cursor = null;
            try {
                cursor = cr.query(uri, new String[]{MediaStore.MediaColumns.DATA}, whereClause,
                        whereArgs, MediaStore.MediaColumns._ID);
                // Any row whose DATA column equals the absolute path counts as a match. A
                // SecurityException or SQLException is logged and ends at the final false, so the
                // file counts as missing and is passed on for scanning.
                return cursor != null && cursor.getCount() > 0;
            } catch (SecurityException | SQLException e) {
                DebugLog.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return false;
    }

    /**
     * 检查文件夹内是否是新出现的文件(在媒体数据库之中找不到)
     */
    private static class MissingFileChecker
            extends
            AsyncTask<NoMediaFolder, Void, Folder> {
        private final WeakReference<MediaRegistry> registryRef;

        private MissingFileChecker(MediaRegistry mediaRegistry) {
            this.registryRef = new WeakReference<>(mediaRegistry);
        }

        @Override
        protected Folder doInBackground(NoMediaFolder... noMediaFolders) {
            // Returns a Folder built from the model's path and holding only the missing files. It
            // uses the files already collected in the model's tracker rather than listing the disk
            // again.
            NoMediaFolder noMediaFolder = noMediaFolders[0];
            Folder result = new Folder(noMediaFolder.getFolder().getPath());

            MediaRegistry registry = registryRef.get();
            // Folders excluded by pathRegistry, and a lost registry, give an empty Folder, so no
            // scan starts.
            if (registry != null && !AppController.INSTANCE.pathRegistry.isExcluded(result.getRootFile())) {
                ContentResolver cr = registry.context.getContentResolver();
                List<MediaFile> existingFiles = noMediaFolder.getTracker()
                        .getFiles();

                if (existingFiles != null && !existingFiles.isEmpty()) {
                    // Reads the folder's hidden state first. For a hidden folder, no media store
                    // queries are made and the result stays empty.
                    result.refresh();
                    if (!result.isHidden()) {
                        // 检查每个文件是否存在且尚未登记到媒体数据库
                        for (MediaFile mf : existingFiles) {
                            if (mf.exists() && !isInMediaStore(cr, mf)) {
                                result.addFile(mf);
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Folder folder) {
            super.onPostExecute(folder);
            MediaRegistry registry = registryRef.get();
            // A scan starts only if the registry is still alive, the folder is not hidden and at
            // least one missing file was found.
            if (registry != null && !folder.isHidden() && folder.getFileCount() > 0) {
                registry.scanUpdater.startScan(folder);
            }
        }
    }
}
