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
import android.text.TextUtils;

import app.image.MediaTypes;
import app.logging.DebugLog;
import app.nomedia.scan.MediaRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Wraps MediaScannerConnection: scans files, disconnects once all requested files are
 *  scanned and checks whether scanned files are recorded in the media store.
 */
public class MediaScanManager implements Handler.Callback {

    private MediaScannerConnection connection;

    private final ContentResolver resolver;                                         // Media store access
    private ScanListener listener;                                                  // Listener for scan events

    /**
     * Keyed by absolute path; the scanner reports completion by path, and a path already here
     * isn't scanned again.
     */
    private final Map<String, File> scanningFiles = new HashMap<>();                // outstanding scan requests, by path
    private final List<File> queuedFiles = new ArrayList<>();                       // Files to scan that have been requested prior to the scanner becoming connected

    private final Handler handler;
    /**
     * A true constructor flag turns the media store check off from the start.
     */
    private volatile boolean checkInProgress;                                       // true once the media store check has been started
    private Context appContext;
    /**
     * null means the single store check hasn't finished; items that complete meanwhile wait in
     * pendingChecks.
     */
    private Boolean inMediaStore = null;
    private List<ScanItem> pendingChecks = new ArrayList<>();

    MediaScanManager(Context context){
        this(context, false);
    }
    MediaScanManager(Context context, boolean skipStoreCheck){

        appContext = context.getApplicationContext();
        resolver = appContext.getContentResolver();
        checkInProgress = skipStoreCheck;
        // With the check off, no answer ever comes, so items are not held back for one.
        if(skipStoreCheck) inMediaStore = true;

        ScannerClient client = new ScannerClient();
        connection = new MediaScannerConnection(context, client);
        handler = new Handler(Looper.getMainLooper(), this);

    }

    /**
     * Runs on the main thread, so scanningFiles and pendingChecks are only touched here and in
     * onPostExecute().
     */
    @Override
    public boolean handleMessage(Message msg) {

        if(msg.what != 1){
            return false;
        }

        ScanItem item = (ScanItem) msg.obj;


        checkInStore(item);

        if(inMediaStore == null){
            pendingChecks.add(item);
        }
        else if(! inMediaStore){
            MediaTypes.scanFile(appContext, item.getFile());
            DebugLog.debug("ScanMediaFileService", "requestMediaScannerScanFile");
        }

        // Indicate that the file has been scanned
        notifyScanned(scanningFiles.remove(item.getPath()));

        // When we're done, release the MediaScannerConnection object
        if(scanningFiles.size() == 0){
            // The connection is dropped only once no request is outstanding; a later requestScan()
            // connects again.
            connection.disconnect();
            notifyFinished();}

        return true;
    }

    private void notifyScanned(File file){
        if(listener != null){
            listener.onFileScanned(file);
        }
    }

    private void scanFile(File file){

        // Keep track of which files are being scanned; we need to notify callbacks when
        // they've been scanned later.
        if(! scanningFiles.containsKey(file.getAbsolutePath())){
            scanningFiles.put(file.getAbsolutePath(), file);

            connection.scanFile(file.getAbsolutePath(), null);
        }
    }

    void setListener(ScanListener listener){
        this.listener = listener;
    }

    /**
     * Files that are null, missing or have an empty path are ignored. Before connecting they are
     * queued and connect() is called again for each one.
     */
    void requestScan(File file){

        if(file != null
                && !TextUtils.isEmpty(file.getAbsolutePath())
                && file.exists()){
            // If connected, scan file immediately.  Otherwise
            // put aside until we are connected.
            if(connection.isConnected()){
                scanFile(file);
            }
            else{
                queuedFiles.add(file);
                connection.connect();
            }
        }
    }

    private void notifyFinished(){

        if(listener != null){
            listener.onFinished();
        }
    }

    public interface ScanListener {
        void onFinished();

        void onFileScanned(File file);
    }

    /**
     * The check runs for one item only. If a hidden or missing file comes first, the flag stays
     * false and a later item triggers it.
     */
    private void checkInStore(ScanItem scanItem){

        if(checkInProgress){
            // The media store check only runs once
            return;
        }

        if(! scanItem.getFile().exists()){
            return;
        }

        // Skip hidden files
        if(! scanItem.getFile().getName().startsWith(".")){

            checkInProgress = true;
            new CheckRecordTask().execute(scanItem);
        }
    }

    private class ScannerClient implements MediaScannerConnection.MediaScannerConnectionClient{

        @Override
        public void onMediaScannerConnected() {

            DebugLog.debugFormat("ScanMediaFileService", "onMediaScannerConnected: %1s ", Thread.currentThread().getName());

            // Called by MediaScannerConnection, on a thread other than the main handler, while
            // queuedFiles is appended on the main thread; the queue is drained there too.
            MediaScanManager.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    for(File file : queuedFiles) {
                        scanFile(file);
                    }
                    queuedFiles.clear();
                }
            });
        }
        @Override
        public void onScanCompleted(String path, Uri uri) {

            DebugLog.debugFormat("ScanMediaFileService", "onScanCompleted->uri: %1s, path: %2s, thread name: %3s", uri,  path, Thread.currentThread().getName());

            ScanItem scanItem = new ScanItem(path);
            scanItem.setUri(uri);
            // Hands the result to the main thread so all shared state changes happen there.
            MediaScanManager.this.handler.obtainMessage(1, scanItem).sendToTarget();

        }
    } // ScannerClient

    private static class ScanItem {

        private boolean inMediaStore = true;                                                         // true unless the media store check says otherwise
        final String path;
        private File file;


        File getFile() {
            if(file == null){
                file = new File(path);
            }

            return file;
        }

        String getPath() {
            return path;
        }

        boolean isInMediaStore() {
            return inMediaStore;
        }

        private ScanItem(String path) {
            this.path = path;
        }

        /**
         * The URI is not stored.
         */
        void setUri(Uri uri){
        }

        void setInMediaStore(boolean inMediaStore) {
            this.inMediaStore = inMediaStore;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class CheckRecordTask extends AsyncTask<ScanItem, Void, ScanItem> {

        @Override
        protected ScanItem doInBackground(ScanItem... params) {

            ScanItem scanItem = params[0];


            boolean inMediaStore = MediaRegistry.isInMediaStore(resolver, scanItem.getFile());
            scanItem.setInMediaStore(inMediaStore);

            DebugLog.debugFormat("ScanMediaFileService", "checkWhetherRecordInMediaStore: %1s, %2s", String.valueOf(inMediaStore), Uri.fromFile(scanItem.getFile()));

            return scanItem;
        }

        @Override
        protected void onPostExecute(ScanItem scanItem) {
            // The result from one file decides for every later item. false re-requests scans for
            // the deferred items, and true drops them.
            inMediaStore = scanItem.isInMediaStore();
            if(!inMediaStore){
                for(ScanItem tempItem : pendingChecks){
                    MediaTypes.scanFile(appContext, tempItem.getFile());
                    DebugLog.debug("ScanMediaFileService", "requestMediaScannerScanFile");
                }
            }
            pendingChecks.clear();
        }
    }

}
