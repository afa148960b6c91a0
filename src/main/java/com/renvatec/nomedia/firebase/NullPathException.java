/*
 * Reports a file whose absolute path or plain path is empty while the other is not, together with
 * its access flags, to the controller's error reporter.
 */
package com.renvatec.nomedia.firebase;

import android.text.TextUtils;

import app.core.AppController;

import java.io.File;

public class NullPathException extends Exception {

    public NullPathException(String msg) {
        super(msg);
    }

    public static void reportNullPath(File path) {
        if (path == null) return;
        String absPath = path.getAbsolutePath();
        String path1 = path.getPath();
        // If both are empty the method returns silently; if both are non-empty nothing is
        // reported. Only a mismatch reaches the reporter.
        if (TextUtils.isEmpty(absPath) && TextUtils.isEmpty(path1)) return;
        if (TextUtils.isEmpty(absPath) || TextUtils.isEmpty(path1)) {
            String msg = "r: " + path.canRead() + "w: " + path.canWrite() +
                    ",\n abs: " + absPath + ", path: " + path1;
            AppController core = AppController.INSTANCE;
            core.errorReporter.recordException(new NullPathException(msg));
        }
    }

}
