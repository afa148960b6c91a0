/*
 * Posts a notice about media files found by a scan. notifyMissingFiles keeps only the given files
 * that still exist, wraps plain files as MediaFile and hands them to showMissingNotice. That
 * method puts a copy of the list into both the tap intent and the app cache, then posts the notice
 * under id 2, which opens MissingMediaFoundActivity when tapped.
 */
package app.notify;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.analytics.EventLogger;
import app.core.AppController;
import app.files.MediaFile;

import com.renvatec.nomedia.R;
import com.renvatec.nomedia.act.MissingMediaFoundActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 媒体检查
 *
 */
public class MissingMediaNotification {

    private Context context;
    private NotificationManagerCompat notificationManager;
    /**
     * Request code and notification id. It is distinct from DeleteMediaNotification's 3, so both notices can
     * be shown at once.
     */
    private int requestCode = 2;

    public MissingMediaNotification(Context context) {
        // The application context is kept. The channel is created here so it exists before any
        // notice is posted on Android 8 and later.
        this.context = context.getApplicationContext();
        this.notificationManager = NotificationManagerCompat.from(context);
        NoticeChannel.createChannel(notificationManager, "com.renvatec.nomedia.NOTICE", "Nomedia Notice", "Nomedia Notice");
    }


    public Notification notifyMissingFiles(List<File> losses)
    {
        List<MediaFile> lossesToLook = new ArrayList<>();
        for (File mf : losses) {
            // Null entries and files no longer on disk are dropped; an empty result still posts a
            // notice.
            if (mf != null && mf.exists()){
                if (mf instanceof MediaFile) {
                    lossesToLook.add((MediaFile)mf);
                }
                else {
                    lossesToLook.add(MediaFile.fromFile(mf));
                }
            }
        }
        return showMissingNotice(lossesToLook);
    }

    public Notification showMissingNotice(List<MediaFile> files)
    {
        // Logs the count before posting; the copy below keeps later changes to the caller's list
        // out of the intent and the cache.
        EventLogger.logValueEvent("notify_mis_scan_show", files.size());
        // Put a copy first
        ArrayList<MediaFile> listCopy = new ArrayList<>(files);
        // Building the notification
        Intent intent = new Intent(context, MissingMediaFoundActivity.class);
        // The list also travels in this notice's own intent, which the screen reads first, so the
        // other notice's list in the shared cache key cannot replace it.
        intent.putParcelableArrayListExtra("scan_log_media_files", listCopy);
        AppController.INSTANCE.cache.put("scan_log_media_files", listCopy);
        // FLAG_UPDATE_CURRENT makes a repeat post with request code 2 replace the extras of the
        // earlier pending intent, so a tap opens the newest list.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.renvatec.nomedia.NOTICE");
        builder.setSmallIcon(R.drawable.ic_notify_small);
        builder.setContentTitle(context.getText(R.string.scan_loss_notification_title));
        builder.setContentText(context.getText(R.string.scan_loss_notification_content));
        builder.setContentIntent(pendingIntent);
        // Auto-cancel removes the notice once tapped, and notify with the same id replaces a
        // notice still showing.
        builder.setAutoCancel(true);

        final Notification notice = builder.build();
        notificationManager.notify(requestCode, notice);
        return notice;
    }
}
