/*
 * Shows a media-update notice with an indeterminate progress bar that opens MediaUpdateDialog when
 * tapped. The constructor builds the notice once, and showNotice and hideNotice then post and
 * remove it under id 1. On Android 8 and later they do this through the given Service's foreground
 * state, and before that through the notification manager.
 */
package app.notify;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.image.SdkVersion;

import com.renvatec.nomedia.R;
import com.renvatec.nomedia.act.MediaUpdateDialog;

public class UpdateNotification {

    private NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder builder;

    public UpdateNotification(Context context) {
        notificationManager = NotificationManagerCompat.from(context);
        NoticeChannel.createChannel(notificationManager, "com.renvatec.nomedia.NOTICE", "Nomedia Notice", "Nomedia Notice");
        final PendingIntent intent = PendingIntent.getActivity(context, 1, new Intent(context, MediaUpdateDialog.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.renvatec.nomedia.NOTICE");
        builder.setSmallIcon(R.drawable.ic_notify_small);
        builder.setContentTitle(context.getText(R.string.media_update_notification_title));
        builder.setContentText(context.getText(R.string.common_click_for_more_info));
        builder.setTicker(context.getText(R.string.media_update_notification_title));
        // Max 0 with indeterminate set shows a moving bar with no percentage.
        builder.setProgress(0, 0, true);
        builder.setContentIntent(intent);

        this.builder = builder;
    }

    public void hideNotice(Service s)
    {
        // From Android 8 the notice is tied to the Service's foreground state, and
        // stopForeground(true) also removes it. With a null Service nothing happens on these
        // versions.
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.O)) {
            if (s != null) {
                s.stopForeground(true);
            }
        }
        else {
            notificationManager.cancel(1);
        }
    }

    public Notification showNotice(Service s)
    {
        final Notification notice = builder.build();

        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.O)) {
            if (s != null) {
                // Id 1 matches the cancel(1) that hideNotice uses on older versions.
                s.startForeground( 1, notice);
            }
        }
        else {
            notificationManager.notify(1, notice);
        }
        return notice;
    }
}
