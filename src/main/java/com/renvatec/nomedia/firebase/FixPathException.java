/*
 * Sends a document tree URI and a file path, one per line, to the controller's error reporter, and
 * skips the report if either is null. The private constructor means instances come only from the
 * report method.
 */
package com.renvatec.nomedia.firebase;

import app.core.AppController;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class FixPathException extends Exception {

    private FixPathException(String msg) {
        super(msg);
    }

    public static void reportUriAndPath(DocumentFile tree, File root) {
        if (tree == null || root == null) return;
        String msg = "uri: " + tree.getUri() + "\n" + "path: " + root;
        AppController core = AppController.INSTANCE;
        core.errorReporter.recordException(new FixPathException(msg));
    }

}
