/*
 * Creates the shared notification channel on Android 8 and later, once per id; each notice class
 * in this package calls it from its constructor.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

class NoticeChannel {
    /**
     * Create a notification channel object for anything posting notifications
     */
    static void createChannel(NotificationManagerCompat manager, String channelId, String name, String description)
    {
        // Older versions have no channels, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //do nothing!
            return;
        }
        // Creation is skipped when the id already exists, so later constructor calls leave the
        // channel as it is.
        if (manager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            if (!TextUtils.isEmpty(description)) {
                channel.setDescription(description);
            }
            manager.createNotificationChannel(channel);
        }
    }
}
