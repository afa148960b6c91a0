/*
 * Sends one report with a file's path, URI and writability to the core reporter.
 */
package com.renvatec.nomedia.firebase;

import model.SimpleFile;

import core.AppCore;

public class GMUException extends Exception {


    private GMUException(String msg) {
        super(msg);
    }

    /**
     * Static and shared by all callers; the first call raises it to 1, so every later call returns
     * at once.
     */
    private static int reportCount = 0;

    public static void reportFileState(SimpleFile file) {
        if (reportCount > 0) return;
        reportCount ++;
        String msg = "file: " + file.getPath() + ", " +
                "uri: " + file.getUri() + ", " +
                "w: " + file.canWrite();
        AppCore core = AppCore.instance;
        core.reporter.report(new GMUException(msg));
    }

}
