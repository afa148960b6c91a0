/*
 * A Runnable, posted to the main handler by NomediaMarker, that starts a media scan of one file
 * and attaches an IconScanCallback, which sets and notifies the done flag the poster waits on.
 */
package app.core;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

class IconScanTask implements Runnable {
    final AtomicBoolean done;
    final Context context;
    final File file;

    IconScanTask(NomediaMarker manager, Context context, File destFile, AtomicBoolean done) {
        this.context = context;
        this.file = destFile;
        this.done = done;
    }

    @Override
    public void run() {
        MediaScanManager scanManager = new MediaScanManager(context, true);
        scanManager.requestScan(file);
        scanManager.setListener(new IconScanCallback(this));
    }
}
