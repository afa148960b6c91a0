/*
 * Posts scan-log notices through MissingMediaNotification and DeleteMediaNotification, plus the
 * update service's foreground notice, then fires each content PendingIntent and builds the
 * activity it starts. open() sends the intent, takes the started intent from the application
 * shadow, loads its component class and runs that activity through setup, then pauses for the list
 * to load. row() finds a laid-out scan-log row by its file-name text. The tests check that each
 * screen lists only its own notice's files, opens a video in a viewer, and closes when it has
 * nothing to show or its button is pressed.
 */
package com.renvatec.nomedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatec.nomedia.act.DeleteMediaActivity;
import com.renvatec.nomedia.act.MediaUpdateDialog;
import com.renvatec.nomedia.act.MissingMediaFoundActivity;
import com.renvatec.nomedia.service.MediaSystemUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import app.files.MediaFile;
import app.notify.MissingMediaNotification;
import app.notify.DeleteMediaNotification;

/** The notices open their screens: the two scan logs, each with its own files, and the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private Activity open(Notification notice) throws Exception {
        // Sending the intent only records the start in the application shadow; the activity is
        // built by hand below.
        notice.contentIntent.send();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The class is checked to be an Activity, so any screen a notice names can be built with
        // the exact intent it sent.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // A never-true condition turns waitFor into a one-unit pause for the list to fill.
        AppRun.waitFor(() -> false, 1);
        return activity;
    }

    private static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.scan_log_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.file_name_tv);
            if (title != null && title.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Null when no laid-out row has this name.
        return null;
    }

    @Test
    public void eachScanLogNoticeOpensItsOwnFilesWhichOpenInAnotherApp() throws Exception {
        File root = AppRun.makeSampleMedia(null);
        File clip = new File(root, "Movies/clip0.mp4");
        // The tests read these notices back as ids 2 and 3.
        new MissingMediaNotification(app).notifyMissingFiles(List.of(clip, new File(root, "DCIM/Camera/photo0.png")));
        new DeleteMediaNotification(app).showDeleteNotice(List.of(MediaFile.fromFile(new File(root, "Music/song0.mp3"))));

        Activity missing = open(shadowOf(notices).getNotification(2));
        assertTrue(missing instanceof MissingMediaFoundActivity);
        assertEquals(app.getString(R.string.scan_loss_act_title), AppRun.toolbarTitle(missing));
        List<String> rows = AppRun.visibleRows(missing);
        assertEquals(app.getString(R.string.scan_loss_tips), rows.get(0));
        // visibleRows gives each file row as "name | absolute path".
        assertTrue(rows.toString(), rows.contains("clip0.mp4 | " + clip.getAbsolutePath()));
        // The play icon shows for the video but not for the png.
        assertEquals(View.VISIBLE, row(missing, "clip0.mp4").findViewById(R.id.play_view).getVisibility());
        assertFalse(row(missing, "photo0.png").findViewById(R.id.play_view).isShown());
        row(missing, "clip0.mp4").performClick();
        Intent view = shadowOf(missing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        // Up from the toolbar finishes the screen.
        shadowOf(missing).clickMenuItem(android.R.id.home);
        assertTrue(missing.isFinishing());

        Activity removed = open(shadowOf(notices).getNotification(3));
        assertTrue(removed instanceof DeleteMediaActivity);
        rows = AppRun.visibleRows(removed);
        assertEquals(app.getString(R.string.scan_remove_tips), rows.get(0));
        // The delete log lists only its own file: its first file row is song0.mp3, and nothing
        // from the missing-media notice appears.
        assertTrue(rows.toString(), rows.get(1).startsWith("song0.mp3 | ") && !rows.toString().contains("clip0"));
    }

    @Test
    public void aScanLogWithNoFilesClosesAndTheOngoingNoticeOpensTheUpdateDialog() throws Exception {
        // The only listed file was never written, so the screen finishes as soon as it opens.
        new MissingMediaNotification(app).notifyMissingFiles(List.of(new File(app.getFilesDir(), "gone.png")));
        assertTrue(open(shadowOf(notices).getNotification(2)).isFinishing());

        // Creating the service posts its foreground notice; that notice's intent opens
        // MediaUpdateDialog, and the get_it button closes it.
        MediaSystemUpdateService service = Robolectric.buildService(MediaSystemUpdateService.class).create().get();
        Activity dialog = open(shadowOf(service).getLastForegroundNotification());
        assertTrue(dialog instanceof MediaUpdateDialog);
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.get_it).performClick();
        assertTrue(dialog.isFinishing());
    }
}
