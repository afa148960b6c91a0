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
 * Deletes folders' files one folder at a time on a background thread.
 */
public class DeleteTaskExecutor
{
    // Single-threaded, so deletions run one after another
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Every deletion shares one single-thread executor, so deletions run in submission order and
     * never overlap.
     */
    public void delete(Folder folder){
        new DeleteTask().executeOnExecutor(executor, folder);
    }

    private static class DeleteTask extends AsyncTask<Folder, File, FolderHolder>{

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

            // Runs on the main thread once the deletion is done, so the event and the folder-list
            // update come after all files are added.
            AppController.INSTANCE.dispatchEvent(new Event(16, holder));
            AppController.INSTANCE.scanService.removeFolderFiles(holder.getFolder());
        }
    }

}
