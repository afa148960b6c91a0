/*
 * Runs folder jobs one at a time as a started service. A job with isNoMedia set removes the
 * folder's files from the system media store on a single background thread; any other job starts a
 * MediaScanUpdater scan. Each start request is checked for duplicates against the queue and the
 * running job, then queued, and startNextTask() runs the head once nothing else is running. A
 * finished delete posts message 1, and a finished scan calls onFinished. Both lead to
 * onTaskFinished, which starts the next job or schedules the service to stop after six seconds; a
 * new start request cancels that stop.
 */
package com.renvatec.nomedia.service;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;

import app.core.AppController;
import app.core.MediaScanUpdater;
import app.core.NomediaManager;
import app.files.Folder;
import app.files.MediaFile;
import app.files.NoMediaFiles;
import app.notify.UpdateNotification;
import app.base.Event;
import app.logging.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaSystemUpdateService extends Service implements Handler.Callback, MediaScanUpdater.ScanCallback {
    /**
     * Touched from onStartCommand and from the handler, both on the handler's thread, so the
     * background delete never reads it.
     */
    private final List<QueuedTask> pendingTasks = new ArrayList<>();
    /**
     * One worker thread, so queued deletes never run at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler handler;
    private QueuedTask currentTask;
    private MediaScanUpdater scanner;
    private UpdateNotification watcher;
    /**
     * Latest start id; stopSelf(startId) stops the service only if no later start request has come
     * in.
     */
    private int startId;


    private void scheduleStop() {
        // 延迟停止服务
        handler.sendEmptyMessageDelayed(2, 6000);
        AppController.INSTANCE.dispatchEvent(new Event(10));
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2: {
                stopSelf(startId);
                break;
            }
            case 1: {
                onTaskFinished();
                break;
            }
        }

        return true;
    }

    @Override
    public void onCreate() {
        AppController.INSTANCE.attach(this);
        super.onCreate();
        // No Looper is passed, so the handler uses the thread that runs onCreate, which for a
        // service is the main thread; messages from DeleteTask are handled there.
        handler = new Handler(this);

        scanner = new MediaScanUpdater(this);
        scanner.setListener(this);

        watcher = new UpdateNotification(this);
        watcher.showNotice(this);
    }

    @Override
    public void onDestroy() {
        watcher.hideNotice(this);

        // Lets a queued delete finish but accepts no new ones; QueuedTask.start checks isShutdown
        // before submitting.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        // A new request cancels any pending stop, so the service stays alive while it queues the
        // work.
        cancelStop();

        watcher.showNotice(this);

        // A null intent comes when the system restarts the service; there is nothing to queue, so
        // only the stop is scheduled.
        if(intent == null) {
            scheduleStop();
            return START_NOT_STICKY;
        }

        // The parcelable extra wins; otherwise the folder is removed from the app cache under the
        // key passed in the intent.
        Folder item = intent.getParcelableExtra("folder_item");
        if (item == null) {
            String key = intent.getStringExtra("data_hub_folder_item_key");
            item = (Folder) AppController.INSTANCE.cache.take(key);
        }

        if (item == null || item.getRootFile() == null) {
            scheduleStop();
            return START_NOT_STICKY;
        }

        boolean isNoMedia = intent.getBooleanExtra("is_nomedia", true);
        QueuedTask task = new QueuedTask(item, isNoMedia);

        // Example: with a pending hide job for a folder, a second hide request for it is dropped,
        // and a show request removes the pending job and is itself not queued.
        boolean shouldAdd = true;
        for (QueuedTask pendingTask : pendingTasks) {
            if (pendingTask.folderItem.getRootFile().getPath().equals(task.folderItem.getRootFile().getPath())) {
                shouldAdd = false;
                // 如果是一样的，就不添加了；否则就删掉
                if (pendingTask.isNoMedia != task.isNoMedia) {
                    // Removing during the loop works only because the break that follows ends the
                    // iteration at once.
                    pendingTasks.remove(pendingTask);
                }

                break;
            }
        }

        // 正在执行的是同一文件夹同一类型的，就不需要再添加了
        if (currentTask != null &&
                currentTask.folderItem.getRootFile().getPath().equals(task.folderItem.getRootFile().getPath())
                && currentTask.isNoMedia == task.isNoMedia) {
            // A job of the other type for the running folder is still queued, so it runs after the
            // current one.
            shouldAdd = false;
        }

        if (shouldAdd) {
            pendingTasks.add(task);
        }

        startNextTask();

        return START_NOT_STICKY;
    }

    private void startNextTask() {
        if (currentTask != null) {
            // a task is running, do nothing.
            return;

        } else if (pendingTasks.isEmpty()) {
            scheduleStop();
            return;
        }

        // Jobs run in the order they were queued.
        currentTask = pendingTasks.remove(0);
        currentTask.start();
        // Re-posts the ongoing notice each time a task starts.
        watcher.hideNotice(null);
        watcher.showNotice(null);
    }

    private void onTaskFinished() {
        // Logs before currentTask is cleared, since it reads that task's fields.
        DebugLog.debug("MediaSystemUpdateService", "onTaskFinish: " + currentTask.isNoMedia + ": " + currentTask.folderItem.getAbsolutePath());
        currentTask = null;
        if(pendingTasks.isEmpty()) {
            scheduleStop();

        } else {
            startNextTask();
        }
    }

    @Override
    public void onProgress(Folder folder, String path, int totalProgress) {

    }

    @Override
    public void onFinished(Folder folder) {
        onTaskFinished();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void cancelStop() {
        handler.removeMessages(2);
    }

    /**
     * Finds the stored nomedia status, querying and then refreshing it when none is stored, and
     * deletes the folder's files from the media store only for status 2 or 6; any other status
     * returns false.
     */
    public static boolean deleteFromMediaSystem(Context context, Folder item) {
        if (item == null) {
            return false;
        }

        // delete data from media system.
        DebugLog.debug("MediaSystemUpdateService", "deleteDataFromMediaSystem" + item.getAbsolutePath());
        DebugLog.debug("MediaSystemUpdateService", "folder: " + item.getRootFile());

        int status = NomediaManager.getStoredStatus();
        if(status == 0) {
            // 没有保存的状态时重新查询
            status = NomediaManager.queryNomediaStatus(context);
            if(status != 2 && status != 6) {
                status = NomediaManager.refreshNomediaStatus(context, item.getFiles());
            }
        }

        // Status 2 deletes the records directly.
        if (status == 2) {
            return deleteFiles(context, item.getFiles());

        } else if(status == 6) {
            // Status 6 first calls hideFiles on the folder; the delete runs only when that returns
            // entries, and releaseFiles runs after it whatever the delete returns.
            List<NoMediaFiles> fileList = NomediaManager.hideFiles(item);
            if(!fileList.isEmpty()) {
                boolean ok = deleteFiles(context, item.getFiles());
                NomediaManager.releaseFiles(fileList);
                return ok;
            }
        }

        return false;
    }

    /**
     * Skips null or empty folders before deleting their records.
     */
    public static boolean deleteFolderIfNotEmpty(Context context, Folder folderItem) {
        return folderItem != null && folderItem.getFileCount() > 0 && deleteFiles(context, folderItem.getFiles());
    }

    public static boolean deleteFiles(Context context, List<MediaFile> files) {
        if(files == null || files.isEmpty()) {
            return false;
        }

        final ContentResolver resolver = context.getContentResolver();
        final int total = files.size();
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        for(int i= 0; i < total; ++i) {
            // 修改系统媒体库
            final MediaFile file = files.get(i);
            Uri contentUri = null;

            // A state of 0 means not yet classified; the type from typeOf is stored on the file,
            // so later calls skip the lookup.
            if(file.getState() == 0) {
                file.setState(MediaFile.typeOf(file));
            }
            int state = file.getState();

            switch (state) {
                case 1: {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                }

                case 2: {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                }

                case 3: {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
                }

                // A file that is still 0 after typeOf adds no operation; values outside 0 to 3
                // throw.
                case 0:
                    break;

                default:
                    throw new IllegalArgumentException("file type is illegal!");
            }

            if (contentUri != null) {
                final String oldPath = file.getAbsolutePath();
                // 先把记录改名为 "_nomedia" 后缀，再删除改名后的记录
                final String newPath = oldPath +"_nomedia";
                operations.add(ContentProviderOperation.newUpdate(contentUri)
                        .withValue(MediaStore.MediaColumns.DATA, newPath)
                        .withSelection(MediaStore.MediaColumns.DATA + "=?", new String[]{oldPath})
                        .build());
                operations.add(ContentProviderOperation.newDelete(contentUri)
                        .withSelection(MediaStore.MediaColumns.DATA + "=?", new String[]{newPath})
                        .build());
            }
        }

        if(operations.size() > 0) {
            ContentProviderResult[] ret;
            try {
                // All operations go to the media store in one applyBatch call; any exception is
                // logged and gives false.
                ret = resolver.applyBatch(MediaStore.AUTHORITY, operations);
            } catch (Throwable e) {
                DebugLog.logException(e);
                return false;
            }

            // The debug logging is wrapped on its own, so an error there cannot change the true
            // returned once the batch has applied.
            try {
                if(DebugLog.isEnabled()) {
                    for (ContentProviderResult result : ret) {
                        DebugLog.debug("MediaSystemUpdateService", result +", "+ result.count);
                    }
                }
            } catch (Throwable e) {
                DebugLog.logException(e);
            }

            // 仅当全部成功时才认为是成功的
            return true;
        }

        return false;
    }

    private class QueuedTask {
        Folder folderItem;
        boolean isNoMedia;

        QueuedTask(Folder item, boolean isNoMedia) {
            this.folderItem = item;
            this.isNoMedia = isNoMedia;
        }

        /**
         * A delete job goes to the background executor, while a scan job hands the folder to
         * MediaScanUpdater, which reports back through onFinished.
         */
        void start() {
            if(isNoMedia) {
                if (!executor.isShutdown()) {
                    executor.execute(new DeleteTask(folderItem));
                }
            } else {
                scanner.startScan(folderItem);
            }
        }
    }

    private class DeleteTask implements Runnable {
        Folder folderItem;

        DeleteTask(Folder item) {
            this.folderItem = item;
        }

        private boolean deleteFolder(Folder item) {
            return deleteFromMediaSystem(getApplicationContext(), item);
        }

        @Override
        public void run() {
            // Background priority keeps the media store work from competing with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            deleteFolder(folderItem);

            // 交给 handler 所在线程处理结果
            Message message = handler.obtainMessage(1);
            message.obj = folderItem;
            message.sendToTarget();
        }
    }

}
