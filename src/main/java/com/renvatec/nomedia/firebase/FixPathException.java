package com.renvatec.nomedia.firebase;

import core.AppCore;

import document.DocFile;

import java.io.File;

public class FixPathException extends Exception {

    private FixPathException(String msg) {
        super(msg);
    }

    /**
     * Does nothing when either argument is null, so no partial report is sent.
     */
    public static void reportUriAndPath(DocFile tree, File root) {
        if (tree == null || root == null) return;
        String msg = "uri: " + tree.getUri() + "\n" + "path: " + root;
        AppCore core = AppCore.instance;
        // Report text holds the tree URI and the file path on separate lines.
        core.reporter.report(new FixPathException(msg));
    }

}
