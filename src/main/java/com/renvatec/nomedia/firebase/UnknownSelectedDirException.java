/*
 * Compares a directory on disk with the document tree granted for it and reports both sides:
 * last-modified times, child counts and two primary-storage checks, one from storage and one by
 * volume. Both arguments must be non-null, or nothing is reported.
 */
package com.renvatec.nomedia.firebase;

import android.content.Context;
import android.net.Uri;

import core.AppCore;
import core.Storages;

import document.DocFile;

import java.io.File;

public class UnknownSelectedDirException extends Exception {

    public UnknownSelectedDirException(String msg) {
        super(msg);
    }

    public static void reportUnknownDir(final File actualDir, Uri grantedTree) {
        if (actualDir == null) return;
        if (grantedTree == null) return;
        // The disk value comes first and the tree value second, joined by vs: 1700 and 1800 give
        // "lm: 1700vs1800", and a tree that cannot be opened gives "1700vs_null".
        String lastModified = actualDir.lastModified() + "vs";
        AppCore core = AppCore.instance;
        Context context = core.getContext();
        final DocFile sub = DocFile.fromTreeUri(context, grantedTree);
        if (sub != null) {
            lastModified += sub.lastModified();
        }
        else {
            lastModified += "_null";
        }
        File[] childList = actualDir.listFiles();
        String childCount;
        // A directory that cannot be listed gives null_vs, so counts read like 3vs3, null_vs2 or
        // 3vs_null.
        if (childList != null) {
            childCount = childList.length + "vs";
        }
        else {
            childCount = "null_vs";
        }
        if (sub != null)
            childCount += sub.listFiles().length;
        else
            childCount += "_null";

        String msg = actualDir.getPath();
        msg += "#\n" + grantedTree;
        msg += "#\nlm: " + lastModified;
        msg += "#cs: " + childCount;
        msg += "#";
        msg += "\nprimary: ";
        msg += core.storage.isPrimary(actualDir);
        msg += "#";
        msg += "\nprimaryByVol: ";
        msg += Storages.isPrimary(context, actualDir);
        core.reporter.report(new UnknownSelectedDirException(msg));
    }

}
