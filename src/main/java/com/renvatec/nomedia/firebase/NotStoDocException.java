/*
 * When a document tree's URI is not a storage-document URI, posts work to the core handler that
 * reports the URI, writability, virtual flag and child count. Null trees produce nothing.
 */
package com.renvatec.nomedia.firebase;

import core.AppCore;

import document.DocFile;

import util.Uris;

import log.Logger;

public class NotStoDocException extends Exception {

    public NotStoDocException(String msg) {
        super(msg);
    }

    private static void buildDocumentReport(DocFile tree) {
        String blen;
        // A failed listing is logged and recorded as NULL, so the report is still sent.
        try {
            blen = String.valueOf(tree.listFiles().length);
        }
        catch (Exception e) {
            Logger.error(e);
            blen = "NULL";
        }
        String msg = tree.getUri() + "||w:" + tree.canWrite() + "||v:" + tree.isVirtual() + "||lf:" + blen;
        AppCore core = AppCore.instance;
        core.reporter.report(new NotStoDocException(msg));
    }

    public static void reportInvalidDocument(DocFile tree) {
        if (tree == null) return;
        if (!Uris.isStorageDocument(tree.getUri())) {
            AppCore core = AppCore.instance;
            core.handle.getHandler()
                    .post(() -> buildDocumentReport(tree));
        }
    }

}
