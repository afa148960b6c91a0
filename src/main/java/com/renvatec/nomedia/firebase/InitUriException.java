/*
 * Reports a file's path, whether it exists and whether it is on primary storage, then a second
 * line listing the known storage volumes, to the core reporter. A null file produces no report.
 */
package com.renvatec.nomedia.firebase;

import android.text.TextUtils;

import core.AppCore;
import core.Storages;

import java.io.File;

public class InitUriException extends Exception {

    private InitUriException(String msg) {
        super(msg);
    }

    public static void reportStorageInfo(File file) {
        if (file == null) return;
        StringBuilder builder = new StringBuilder();
        builder.append("path: ").append(file.getPath())
                .append(", exists: ").append(file.exists())
                .append(", primary: ");
        AppCore core = AppCore.instance;
        builder.append(Storages.isPrimary(core.getContext(), file)).append("\n");

        // Each volume is added as |uuid#path, with an empty UUID written as NULL; volumes without
        // a UUID at /storage/emulated/0 and with ABCD at /storage/ABCD give
        // |NULL#/storage/emulated/0|ABCD#/storage/ABCD.
        Storages.Volume[] volumes = core.storage.getVolumeList().getVolumes();
        // A null volume array leaves the second line empty.
        if (volumes != null) {
            for (Storages.Volume volume : volumes) {
                builder.append("|");
                String uuid = volume.getUuid();
                if (TextUtils.isEmpty(uuid)) uuid = "NULL";
                builder.append(uuid);
                builder.append("#");
                builder.append(volume.getPath());
            }
        }
        AppCore.instance.reporter.report(new InitUriException(builder.toString()));
    }

}
