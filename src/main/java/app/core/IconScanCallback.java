/*
 * Wakes the thread waiting on an IconScanTask's shared done flag when a scanned file is reported;
 * the finish report does nothing.
 */
package app.core;

import java.io.File;

class IconScanCallback implements MediaScanManager.ScanListener {
    final IconScanTask task;

    IconScanCallback(IconScanTask task) {
        this.task = task;
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onFileScanned(File file) {
        synchronized (task.done) {
            task.done.set(true);
            task.done.notifyAll();
        }
    }

}
