/*
 * Builds a storage-location diagnostic when no volumes are found and sends it to the controller's
 * error reporter. The public entry sets a static flag and posts the work to the background
 * handler. The builder then lists the app's external files directories, the external and download
 * directories, and any emulated user directories that exist.
 */
package com.renvatec.nomedia.firebase;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.core.AppController;

import java.io.File;

public class NoVSException extends Exception {

    public NoVSException(String msg) {
        super(msg);
    }

    private static void buildVolumeReport() {
        Context context = AppController.INSTANCE.getContext();
        File[] volumes = ContextCompat.getExternalFilesDirs(context, null);
        StringBuilder builder = new StringBuilder("no storage volumes: \n");
        String packageName = context.getPackageName();
        // The package name is removed from each path, and a null or empty result becomes NULL;
        // /storage/emulated/0/Android/data/<pkg>/files becomes
        // /storage/emulated/0/Android/data//files.
        for (File volume : volumes) {
            String path = null;
            if (volume != null) {
                path = volume.getPath();
                if (!TextUtils.isEmpty(path))
                    path = path.replace(packageName, "");
            }
            if (TextUtils.isEmpty(path)) path = "NULL";
            builder.append(path).append("||\n");
        }
        builder.append("external: \n").append(Environment.getExternalStorageDirectory()).append("\n");
        builder.append("download: \n").append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)).append("\n");
        builder.append("emulated: \n");
        // Checks user numbers 0 to 1000 inclusive (1001 existence checks) and lists only the
        // directories that are present.
        for (int p = 0; p <= 1000; p++) {
            File test = new File("/storage/emulated/" + p);
            if (!test.exists()) continue;
            builder.append(test).append("\n");
        }
        AppController.INSTANCE.errorReporter.recordException(new NoVSException(builder.toString()));
    }

    private static boolean reported = false;

    // reported only once, built on the core handler
    public static void reportNoVolumes() {
        if (reported) return;
        // The flag is set before the work is posted, so later calls never post again, whatever the
        // outcome of the background task.
        reported = true;
        AppController core = AppController.INSTANCE;
        core.handlers.getBackgroundHandler()
                .post(() -> buildVolumeReport());
    }

}
