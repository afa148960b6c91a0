/*
 * Builds and launches system intents for a media file: an app-details settings screen, a share
 * chooser and a viewer. Sharing and viewing follow the same steps. Each picks a MIME type, falls
 * back to a wildcard from the file's state, and resolves a content URI through the storage
 * manager's document tree or else the FileProvider. It then grants read access and starts the
 * activity, logging when no app handles it.
 */
package app.image;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import app.core.AppController;
import app.files.MediaFile;
import app.logging.DebugLog;

import com.renvatec.nomedia.R;

/**
 * File operation intents
 *
 */
public class FileIntents {

    public static void openAppSettings(final Context context, String packageName) {

        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + packageName));
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context,
        // start the settings screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
    }

    public static void shareFile(final Context context, MediaFile file) {
        if (file == null || !file.exists()) {
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String mimeType = MediaTypes.getMimeType(file);
        // An empty MIME type means the extension gave no match. State 1, 2 and 3 map to image,
        // video and audio wildcards, and anything else maps to any type.
        if (TextUtils.isEmpty(mimeType)) {
            int type = file.getState();
            switch (type) {
                case 2:
                    mimeType = "video/*";
                    break;
                case 3:
                    mimeType = "audio/*";
                    break;
                case 1:
                    mimeType = "image/*";
                    break;
                default:
                    mimeType = "*/*";
            }
        }

        // The receiving app gets read access only to the URI in this intent; without this flag it
        // could not open a content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri fileUri = null;
        // A document URI from the granted tree is preferred. The FileProvider URI below is used
        // when the parent folder or the file is not found there.
        DocumentFile df = AppController.INSTANCE.storageManager.findDocumentByFile(file.getParentFile());
        if (df != null) {
            DocumentFile documentFile = df.findFile(file.getName());
            if (documentFile != null) {
                fileUri = documentFile.getUri();
            }
        }

        if (fileUri == null) {
            fileUri = FileProvider.getUriForFile(context, "com.renvatec.nomedia.fileprovider", file);
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setDataAndType(fileUri, mimeType);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "subject");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "text");

        try {
            // The chooser lets the user pick the target each time. ActivityNotFoundException is
            // logged rather than thrown, so a device with no handler simply does nothing.
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.action_share_to)));
        } catch (ActivityNotFoundException e) {
            DebugLog.logException(e);
        }
    }

    public static void viewFile(final Context context, MediaFile file) {
        if (file == null || !file.exists()) {
            return;
        }
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String mimeType = MediaTypes.getMimeType(file);
        if (TextUtils.isEmpty(mimeType)) {
            int type = file.getState();
            switch (type) {
                case 2:
                    mimeType = "video/*";
                    break;
                case 3:
                    mimeType = "audio/*";
                    break;
                case 1:
                    mimeType = "image/*";
                    break;
                default:
                    mimeType = "*/*";
            }
        }

        // As in shareFile, read access must be granted together with the content URI.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri fileUri = null;
        DocumentFile df = AppController.INSTANCE.storageManager.findDocumentByFile(file.getParentFile());
        if (df != null) {
            DocumentFile documentFile = df.findFile(file.getName());
            if (documentFile != null) {
                fileUri = documentFile.getUri();
            }
        }

        if (fileUri == null) {
            fileUri = FileProvider.getUriForFile(context, "com.renvatec.nomedia.fileprovider", file);
        }

        // setDataAndType is needed because setData alone clears the type, and viewers are matched
        // on both.
        viewIntent.setDataAndType(fileUri, mimeType);

        try {
            context.startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            DebugLog.logException(e);
        }

    }
}
