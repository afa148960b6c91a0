/*
 * Reports an original file and its pending counterpart, with URIs or paths and writability, to the
 * core reporter. Both methods share one static counter, so whichever runs first sends the only
 * report and every later call of either returns at once.
 */
package com.renvatec.nomedia.firebase;

import model.SimpleFile;

import core.AppCore;

import document.DocFile;

import java.io.File;

public class RPFException extends Exception {

    private RPFException(String msg) {
        super(msg);
    }

    private static int reportCount = 0; // accumulate

    public static void reportPendingFile(SimpleFile file, DocFile pending) {
        if (reportCount > 0) return;
        reportCount ++;
        StringBuilder string = new StringBuilder();
        string.append("original: ").append(file.getPath()).append(", uri: ")
                .append(file.getUri()).append(", w: ").append(file.canWrite());
        string.append("\n pending: ");
        // A null pending document is written as NA in place of its URI and writability.
        if (pending != null)
            string.append(pending.getUri()).append(", w: ").append(pending.canWrite());
        else
            string.append("NA");
        AppCore core = AppCore.instance;
        core.reporter.report(new RPFException(string.toString()));
    }

    public static void reportPendingPair(File file, File pending) {
        if (reportCount > 0) return;
        reportCount ++;
        StringBuilder string = new StringBuilder();
        string.append("original: ").append(file).append(", w: ").append(file.canWrite());
        // Here the w: label is written before the null check, so a null pending file gives
        // "pending: null, w: NA".
        string.append("\n pending: ").append(pending).append(", w: ");
        if (pending != null)
            string.append(pending.canWrite());
        else
            string.append("NA");
        AppCore core = AppCore.instance;
        core.reporter.report(new RPFException(string.toString()));
    }

}
