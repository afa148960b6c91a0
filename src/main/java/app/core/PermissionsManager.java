/*
 * Checks and requests storage write access and caches the answer. hasPermission checks once and
 * reuses the cached result. refreshPermission checks again and calls the listener only for the
 * first result or a change. requestPermission asks the system through an activity. On Android M
 * and later a granted permission counts only after a real write test on the storage root.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;

import app.logging.DebugLog;

/**
 * PermissionManager class for managing application permissions.
 *
 */

public class PermissionsManager {
    /**
     * Must be set before refreshPermission, which calls it without a null check.
     */
    private PermissionListener listener;
    /**
     * Cached result of the last storage access check.
     */
    private Boolean permissionGranted = null;

    void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    public void refreshPermission() {
        Context context = AppController.INSTANCE.getContext();
        boolean permission = checkWriteStorage(context);
        // Example: a cached true followed by a false check calls the listener with false; a second
        // false check stays silent.
        if (permissionGranted == null || permissionGranted != permission) {
            permissionGranted = permission;
            listener.onPermissionResult(permissionGranted);
        } else {
            permissionGranted = permission;
        }
    }

    public boolean hasPermission() {
        if (permissionGranted == null) {
            Context context = AppController.INSTANCE.getContext();
            permissionGranted = checkWriteStorage(context);
        }
        return permissionGranted;
    }

    private boolean checkWriteStorage(Context context) {
        boolean result = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        DebugLog.debug("PermissionsManager", "WRITE_EXTERNAL_STORAGE:" + result);
        if (!result) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Access counts only if the storage root can be listed and a file
            // can be created and deleted in it.
            String[] esArray = Environment.getExternalStorageDirectory().list();
            boolean canListSDCard = esArray != null && esArray.length > 0;
            DebugLog.debug("PermissionsManager", "esd list:" + canListSDCard);

            result = canListSDCard;
                if (canListSDCard) {
                    String cardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    File file = new File(cardPath, "westest");
                    result = false;
                    try {
                        // createNewFile gives false when a file of that name already exists, which
                        // also makes the check false. Any exception, including a
                        // SecurityException, is logged and leaves false.
                        result = file.createNewFile() && file.delete();
                        DebugLog.debug("PermissionsManager", "createNewFile:" + result);
                    } catch (IOException e) {
                        DebugLog.logException(e);
                    } catch (Throwable e) {
                        DebugLog.logException(e);
                    }
                }
        }
        return result;
    }

    public void requestPermission(Activity activity, int permissionRequestCode) {
        // The answer arrives at the activity's onRequestPermissionsResult with this code. Nothing
        // here updates the cache, so refreshPermission must be called afterwards.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
    }

    public interface PermissionListener {
        void onPermissionResult(boolean hasAccess);
    }
}
