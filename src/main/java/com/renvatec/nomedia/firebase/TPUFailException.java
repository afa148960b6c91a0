/*
 * Reports a file path, its URI and a listing of the known storage volumes to the core reporter.
 * Null paths produce nothing.
 */
package com.renvatec.nomedia.firebase;

import android.net.Uri;
import android.text.TextUtils;

import core.AppCore;
import core.Storages;

import java.io.File;

public class TPUFailException extends Exception {

    private TPUFailException(String msg) {
        super(msg);
    }

    public static void reportTreeUriFailure(File path, Uri uri) {
        if (path == null) return;
        StringBuilder builder = new StringBuilder();
        builder.append("path: ").append(path)
                .append(", uri: ").append(uri)
                .append("\n");
        AppCore core = AppCore.instance;
        Storages.Volume[] storages = core.storage.getVolumeList().getVolumes();
        if (storages != null) {
            // Volumes are added as |uuid#path with an empty UUID written as NULL, for example
            // |NULL#/storage/emulated/0; a null array leaves only the path line.
            for (Storages.Volume storage : storages) {
                builder.append("|");
                String uuid = storage.getUuid();
                if (TextUtils.isEmpty(uuid)) uuid = "NULL";
                builder.append(uuid);
                builder.append("#");
                builder.append(storage.getPath());
            }
        }
        core.reporter.report(new TPUFailException(builder.toString()));
    }

}
