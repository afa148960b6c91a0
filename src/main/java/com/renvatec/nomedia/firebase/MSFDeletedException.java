/*
 * Sends a file's read and write access and its path to the controller's error reporter, at most
 * twice, using a static counter.
 */
package com.renvatec.nomedia.firebase;

import app.core.AppController;

import java.io.File;

public class MSFDeletedException extends Exception {

    public MSFDeletedException(String msg) {
        super(msg);
    }

    private static int reportCount = 0;

    public static void reportFileAccess(File file) {
        if (file == null) return;
        // The check comes before the increment, so calls 1 and 2 report and call 3 onward return.
        if (reportCount >= 2) return;
        reportCount ++;
        String msg = "r: " + file.canRead() + "w: " + file.canWrite() +
                ", path: " + file.getPath();
        AppController core = AppController.INSTANCE;
        core.errorReporter.recordException(new MSFDeletedException(msg));
    }

}
