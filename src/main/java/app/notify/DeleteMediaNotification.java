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
import com.renvatec.nomedia.act.DeleteMediaActivity;

import java.util.ArrayList;
import java.util.List;

public class DeleteMediaNotification {
    /**
     * Used as both the PendingIntent request code and the notification id. It differs from the 1
     * and 2 used by the other notifiers, so their notices don't replace this one.
     */
    private int requestCode = 3;

    private Context context;
    private NotificationManagerCompat notificationManager;

    public DeleteMediaNotification(Context context) {
        this.context = context.getApplicationContext();
        notificationManager = NotificationManagerCompat.from(context);
        NoticeChannel.createChannel(notificationManager, "com.renvatec.nomedia.NOTICE", "Nomedia Notice", "Nomedia Notice");
    }

    public Notification showDeleteNotice(List<MediaFile> files)
    {
        EventLogger.logValueEvent("notify_del_media_f_show", files.size());
        // Put a copy first
        ArrayList<MediaFile> listCopy = new ArrayList<>(files);
        // Building the notification
        Intent intent = new Intent(context, DeleteMediaActivity.class);
        // The list also travels in this notice's own intent, which the screen reads first, so
        // MissingMediaNotification's list under the shared cache key cannot replace it. The copy keeps later
        // changes to the caller's list out of the cache.
        intent.putParcelableArrayListExtra("scan_log_media_files", listCopy);
        AppController.INSTANCE.cache.put("scan_log_media_files", listCopy);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.renvatec.nomedia.NOTICE");
        builder.setSmallIcon(R.drawable.ic_notify_small);
        builder.setContentTitle(context.getText(R.string.scan_remove_notification_title));
        builder.setContentText(context.getText(R.string.scan_loss_notification_content));
        builder.setContentIntent(pendingIntent);
        // Auto-cancel removes the notice once it is tapped.
        builder.setAutoCancel(true);

        final Notification notice = builder.build();
        notificationManager.notify(requestCode, notice);
        return notice;
    }
}
