package app.core;

import android.os.AsyncTask;

import app.base.Event;
import app.files.Folder;
import app.files.FolderHolder;
import app.files.MediaFile;
import com.renvatec.nomedia.service.MediaSystemUpdateService;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs folder scans one at a time on a background thread.
 */
public class ScanTaskExecutor
{
    // Single-threaded, so scans run one after another
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Every scan shares one single-thread executor, so scans run in submission order and never
     * overlap.
     */
    public void scan(Folder folder){
        new ScanTask().executeOnExecutor(executor, folder);
    }

    private static class ScanTask extends AsyncTask<Folder, File, FolderHolder>{

        @Override
        protected FolderHolder doInBackground(Folder... params) {

            Folder folder = params[0];
            FolderHolder holder = new FolderHolder(folder);

            // Delete the files and add the deleted ones to the holder
            List<MediaFile> files = folder.getFiles();
            VolumeManager storage = AppController.INSTANCE.storageManager;
            for(MediaFile file : files){
                // Only files the storage manager deleted go into the holder and are published as
                // progress.
                if(storage.deleteFile(file)) {

                    holder.getFolder().addFile(file);

                    publishProgress(file);
                }
            }

            // Delete the folder if it is empty
            String[] listFiles = folder.getRootFile().list();
            // list() returns null when the path isn't a readable directory; that is treated the
            // same as empty and the root is deleted.
            if( listFiles == null || listFiles.length == 0){
                storage.deleteFile(folder.getRootFile());
            }

            if( holder.getFolder().getFileCount() > 0 ){
                MediaSystemUpdateService.deleteFolderIfNotEmpty(AppController.INSTANCE.getContext(), holder.getFolder());
            }

            return holder;
        }

        @Override
        protected void onPostExecute(FolderHolder holder) {
            super.onPostExecute(holder);

            // Runs on the main thread once the scan is done, so the event and the scanned-folder
            // update come after all files are added.
            AppController.INSTANCE.dispatchEvent(new Event(16, holder));
            AppController.INSTANCE.eventBus.removeFolderFiles(holder.getFolder());
        }
    }

}
