/*
 * Scans every file of a Folder through a MediaScannerConnection and reports progress and
 * completion to a ScanCallback. startScan sets the pending count and connects. Once connected,
 * each path is submitted, and each completion is posted to a main-looper handler, so handleMessage
 * does the counting, progress and final disconnect on the main thread. The first existing,
 * non-hidden completed file starts one background MediaStore lookup. Until it answers, completed
 * items are queued; if that file turns out unrecorded, queued and later items are also passed to
 * MediaTypes.scanFile.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.analytics.EventLogger;
import app.analytics.PreviewException;
import app.files.Folder;
import app.image.MediaTypes;
import app.image.SdkVersion;
import app.logging.DebugLog;
import app.nomedia.scan.MediaRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScanUpdater implements Handler.Callback {
    private final Handler handler;
    private MediaScannerConnection scannerConnection;
    private final Context appContext;
    private final ContentResolver resolver;
    /**
     * pendingCount is the number of completions still expected. totalCount is the folder's file
     * count, fixed in startScan and used as the progress divisor.
     */
    private int pendingCount = 0, totalCount;
    private Folder currentTarget;
    private ScanCallback listener;
    private volatile boolean checkStarted = false;
    /**
     * Null until this scan's background MediaStore lookup answers, then holds its result;
     * startScan resets it.
     */
    private Boolean recordInStore = null;
    private List<ScanItem> pendingItems = new ArrayList<>();

    public MediaScanUpdater(Context context) {
        this.appContext = context.getApplicationContext();
        this.resolver = appContext.getContentResolver();
        MediaScanClient client = new MediaScanClient();
        scannerConnection = new MediaScannerConnection(context, client);
        handler = new Handler(Looper.getMainLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only code 1, sent by onScanCompleted, is handled; returning false lets other messages
        // fall through.
        if (msg.what != 1) {
            return false;
        }
        pendingCount--;
        ScanItem item = (ScanItem) msg.obj;
        checkInStore(item);
        // While the lookup is unanswered the item is queued, including the item that started it,
        // because onPostExecute also runs on the main thread and cannot run before this handler
        // returns.
        if (recordInStore == null) {
            pendingItems.add(item);
        } else if (!recordInStore) {
            MediaTypes.scanFile(appContext, item.getFile());
            DebugLog.debug("MediaSystemUpdateService", "requestMediaScannerScanFile");
        }
        //notify progress after scan completed.
        notifyProgress(currentTarget, item.getPath(), (totalCount - pendingCount) * 100 / totalCount);
        // Progress was just reported as (totalCount - pendingCount) * 100 / totalCount. For
        // example, it is 25 after the first of 4 files and 100 after the last, which is also when
        // pendingCount reaches 0.
        if (pendingCount == 0) {
            //disconnect when all files are scanned
            scannerConnection.disconnect();
            notifyFinished(currentTarget);
        }
        return true;
    }

    private void notifyFinished(Folder folder) {
        if (listener != null) {
            listener.onFinished(folder);
        }
    }

    public void setListener(ScanCallback listener) {
        this.listener = listener;
    }

    public void startScan(Folder folder) {
        // A call while completions are still pending, or with a null folder, is ignored, so one
        // updater handles one folder at a time.
        if (pendingCount > 0 || folder == null) {
            return;
        }
        currentTarget = folder;
        checkStarted = false;
        recordInStore = null;
        pendingItems.clear();
        pendingCount = currentTarget.getFileCount();
        if (pendingCount > 0) {
            totalCount = pendingCount;
            scannerConnection.connect();
        } else {
            notifyFinished(currentTarget);
        }
    }

    private void notifyProgress(Folder folder, String path, int percent) {
        if (listener != null) {
            listener.onProgress(folder, path, percent);
        }
    }

    private void checkInStore(ScanItem item) {
        // The lookup starts at most once per scan, and only for a file that exists and whose name
        // does not start with a dot. If no completed file qualifies, recordInStore stays null and
        // queued items get no direct scan.
        if (checkStarted || !item.getFile().exists() || item.getFile().getName().startsWith(".")) {
            return;
        }
        checkStarted = true;
        new ScanCheckTask().execute(item);
    }

    @SuppressLint("StaticFieldLeak")
    private class ScanCheckTask extends AsyncTask<ScanItem, Void, ScanItem> {
        /**
         * Runs off the main thread and stores the MediaRegistry answer on the item, so
         * onPostExecute can publish it on the main thread.
         */
        @Override
        protected ScanItem doInBackground(ScanItem... params) {
            ScanItem item = params[0];
            boolean recordInStore = MediaRegistry.isInMediaStore(resolver, item.getFile());
            item.setRecordInStore(recordInStore);
            DebugLog.debugFormat("MediaSystemUpdateService", "checkWhetherRecordInMediaStore: %1s, %2s",
                    String.valueOf(recordInStore), Uri.fromFile(item.getFile()));
            return item;
        }

        @Override
        protected void onPostExecute(ScanItem item) {
            // If the file is unrecorded, every item queued so far gets a direct scan request, and
            // the miss is logged with the SDK level and reported. The queue is cleared in both
            // cases.
            recordInStore = item.isRecordInStore();
            if (!recordInStore) {
                for (ScanItem pending : pendingItems) {
                    MediaTypes.scanFile(appContext, pending.getFile());
                    DebugLog.debug("MediaSystemUpdateService", "requestMediaScannerScanFile");
                }
                EventLogger.logItemEvent("ms_scan_fail", String.valueOf(SdkVersion.getSdkInt()));
                AppController.INSTANCE.errorReporter.recordException(new PreviewException(item.getPath()));

            }
            pendingItems.clear();
        }
    }

    private class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
        @Override
        public void onMediaScannerConnected() {
            DebugLog.debugFormat("MediaSystemUpdateService", "onMediaScannerConnected: %1s ", Thread.currentThread().getName());
            // Each submitted path is answered by one onScanCompleted call, matching the
            // pendingCount set in startScan.
            int count = currentTarget.getFileCount();
            for (int i = 0; i < count; i++) {
                File file = currentTarget.getFile(i);
                scannerConnection.scanFile(file.getAbsolutePath(), null);
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            DebugLog.debugFormat("MediaSystemUpdateService", "onScanCompleted->uri: %1s, path: %2s, thread name: %3s",
                    uri, path, Thread.currentThread().getName());
            // Runs on the scanner's callback thread, so the result is handed to the main-looper
            // handler as message 1 instead of touching the counters here.
            ScanItem item = new ScanItem(path);
            item.setScannedUri(uri);
            handler.obtainMessage(1, item).sendToTarget();
        }
    }

    /**
     * One completed path. recordInStore defaults to true and is only changed by the background
     * lookup; the File is created lazily on first use.
     */
    private static class ScanItem {
        private File file;
        private boolean recordInStore = true;
        final String path;

        File getFile() {
            if (file == null) {
                file = new File(path);
            }
            return file;
        }
        String getPath() {
            return path;
        }

        boolean isRecordInStore() {
            return recordInStore;
        }

        private ScanItem(String path) {
            this.path = path;
        }

        void setScannedUri(Uri uri) {
        }

        void setRecordInStore(boolean recordInStore) {
            this.recordInStore = recordInStore;
        }
    }

    public interface ScanCallback {
        void onProgress(Folder folder, String path, int percent);
        void onFinished(Folder folder);
    }

}
