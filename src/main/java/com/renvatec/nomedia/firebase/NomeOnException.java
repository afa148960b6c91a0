/*
 * Reports on a nomedia item's file: whether a nomedia marker is found, whether the path and its
 * matching document are writable, and the document URI. The report is sent only when no marker is
 * found. Unless it returned early, the method then passes the path to NullPathException's
 * empty-path check.
 */
package com.renvatec.nomedia.firebase;

import android.text.TextUtils;

import model.NomediaItem;
import model.SimpleFile;

import core.AppCore;

import document.DocFile;

import java.io.File;

import util.NomediaFiles;
import util.Platform;

public class NomeOnException extends Exception {

    public static void reportNonFile(NomediaItem nomedia, boolean esf) {
        if (nomedia == null) return;
        if (esf) return;
        if (nomedia.isApplied()) return;
        File path = nomedia.getFile();
        if (path == null) return;
        // When the platform cannot check, detection counts as no marker, so these calls always
        // report.
        final boolean nom = Platform.canCheckNomedia() && NomediaFiles.hasNomedia(path);
        String msg = "Non: " + nom + ", path.w: " + path.canWrite();
        String docPath = null;
        AppCore core = AppCore.instance;
        boolean safAllowed = core.settings.isSafEnabled();
        // With SAF enabled the document comes from the simple-file lookup; otherwise it comes from
        // storage. If no document is found, the URI is written as null and the doc.w part is left
        // out.
        if (safAllowed) {
            final SimpleFile simple = core.simpleFiles.find(path);
            if (simple != null) {
                docPath = simple.getDocument()
                        .getUri().toString();
                msg += ", doc.w: " + simple.getDocument().canWrite();
            }
        }
        else {
            final DocFile tree = core.storage.getDocument(path);
            if (tree != null) {
                docPath = tree.getUri().toString();
                msg += ", doc.w: " + tree.canWrite();
            }
        }
        msg += ", \n uri: ";
        msg += docPath;
        msg += ", \n path: ";
        msg += path.getPath();
        if (!TextUtils.isEmpty(msg) && !nom)
            core.reporter.report(new NomeOnExceptionNotNon(msg));
        NullPathException.reportNullPath(path);
    }

}
