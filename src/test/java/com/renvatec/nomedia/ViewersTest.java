/*
 * Drives the app as a user would and checks what each viewer shows. The `open` helper does the
 * walk from sample media to a preview fragment: launch, wait for the folder rows, click a folder
 * row by its name, wait for the grid, then tap one grid item. The tests then read the top
 * fragment's views, press its buttons and menu items, and build the full-screen activities from
 * the intents the preview fires. Time moves through `AppRun.waitFor` and through the main looper.
 * Audio runs on `ShadowMediaPlayer` with a fixed duration and preparation delay, and the tests
 * keep hold of the first player they create.
 */
package com.renvatec.nomedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.filebrowser.FilePreviewFragment;
import app.filebrowser.PlayGifFragment;
import app.files.Folder;
import app.files.MediaFile;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.renvatec.nomedia.act.MainActivity;
import com.renvatec.nomedia.act.PlayImageActivity;
import com.renvatec.nomedia.act.PlayVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The viewers, each opened as a user does: folder list, folder grid, tap on a file. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
    /** Starts the app, opens the folder row {@code folder} and taps the grid item at {@code index}. */
    private static Fragment open(String folder, int index) throws Exception {
        // Each call builds the sample media and launches a new activity, so every test that opens
        // a viewer starts from the same folder list.
        AppRun.makeSampleMedia(null);
        FragmentActivity activity = AppRun.launch();
        // Rows are counted against `SAMPLES.length`, so the click loop runs only once at least
        // that many rows are showing; only children attached to the `RecyclerView` are scanned.
        AppRun.waitFor(() -> AppRun.visibleRows(activity).size() >= AppRun.SAMPLES.length, 15);
        RecyclerView list = activity.findViewById(R.id.all_folder_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.folder_name_tv);
            // The match is by prefix, and every row that matches is clicked, not just the first.
            if (name != null && name.getText().toString().startsWith(folder)) {
                list.getChildAt(i).performClick();
            }
        }
        // `grid` returns null until the top fragment is the file grid, so the null check must come
        // first. Requiring more than `index` children makes sure `getChildAt(index)` exists, e.g.
        // index 1 needs two children.
        AppRun.waitFor(() -> grid(activity) != null && grid(activity).getChildCount() > index, 5);
        View item = grid(activity).getChildAt(index);
        // When the item has no `itemSelector` view, the tap falls on the item itself.
        View target = item.findViewById(R.id.itemSelector);
        (target != null ? target : item).performClick();
        // The condition never holds, so this call only lets one second pass; that gives the
        // preview fragment time to be added before `top` reads the list.
        AppRun.waitFor(() -> false, 1);
        return top(activity);
    }

    /**
     * Takes the last fragment in the manager's list. An empty list would ask for index -1 and
     * throw.
     */
    private static Fragment top(FragmentActivity activity) {
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        return all.get(all.size() - 1);
    }

    /**
     * Gives null unless the top fragment's simple name is `FileGridFragment`; otherwise returns
     * the first `RecyclerView` in the order `AppRun.views` gives.
     */
    private static RecyclerView grid(FragmentActivity activity) {
        Fragment top = top(activity);
        if (!top.getClass().getSimpleName().equals("FileGridFragment")) {
            return null;
        }
        for (View view : AppRun.views(top.getView())) {
            if (view instanceof RecyclerView) {
                return (RecyclerView) view;
            }
        }
        return null;
    }

    /**
     * Casts the view with that id to `TextView`; an id the fragment's layout lacks ends in a
     * `NullPointerException`.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    /**
     * Sample paths are relative to the external storage directory, the same root the app scans.
     */
    private static File sample(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Media-store paths of the given table. */
    private static List<String> storePaths(Activity activity, android.net.Uri table) {
        // Asks only for the `_data` column and adds one path per row; the cursor is closed by
        // try-with-resources.
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(table, new String[]{"_data"}, null, null, null)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    @Test
    public void imagePreviewOpensAtTheTappedImageAndFullScreenReportsTheLastImageBack() throws Exception {
        // Index 1 in the Camera grid is photo1.png, so the page counter must start with "2/".
        Fragment preview = open("Camera", 1);
        assertEquals("PlayImageFragment", preview.getClass().getSimpleName());
        assertTrue(text(preview, R.id.page_num_tv), text(preview, R.id.page_num_tv).startsWith("2/"));
        assertEquals("photo1.png", text(preview, R.id.text_tv));
        AppRun.waitFor(() -> false, 2);
        boolean decoded = false;
        // Passes if any `SubsamplingScaleImageView` reports a source width of 64, that is, if at
        // least one page has decoded its image.
        for (View view : AppRun.views(preview.getView())) {
            decoded |= view instanceof SubsamplingScaleImageView && ((SubsamplingScaleImageView) view).getSWidth() == 64;
        }
        assertTrue("a page shows its image", decoded);
        // Tapping the page counter steps back one page, from "2/" to "1/".
        click(preview, R.id.page_num_tv);
        AppRun.waitFor(() -> false, 1);
        assertTrue(text(preview, R.id.page_num_tv).startsWith("1/"));
        assertEquals("photo0.png", text(preview, R.id.text_tv));

        // Full screen: opened on the current image, title with position, swipe, rotate, Back.
        FragmentActivity activity = preview.getActivity();
        // The full-screen viewer is only recorded as a started intent; the test builds the
        // activity from that intent itself.
        click(preview, R.id.view_mode_view);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayImageActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayImageActivity> screen = Robolectric.buildActivity(PlayImageActivity.class, intent).setup();
        PlayImageActivity full = screen.get();
        TextView title = full.findViewById(R.id.title_text);
        // The title reads "(position/count)name". The single `\d` allows a count of one digit
        // only.
        assertTrue(title.getText().toString(), title.getText().toString().matches("\\(1/\\d\\)photo0\\.png"));
        ViewPager pager = full.findViewById(R.id.view_pager);
        // With three images, `last` is 2 and the title must read "(3/3)photo2.png".
        int last = pager.getAdapter().getCount() - 1;
        pager.setCurrentItem(last, false);
        AppRun.waitFor(() -> false, 1);
        assertTrue(title.getText().toString(), title.getText().toString().matches("\\(" + (last + 1) + "/\\d\\)photo2\\.png"));
        // The `more_view` button switches the full-screen viewer to landscape.
        full.findViewById(R.id.more_view).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, full.getRequestedOrientation());
        // After Back the full screen finishes, and the preview shows photo2.png, the image the
        // full screen was on.
        full.onBackPressed();
        AppRun.waitFor(() -> false, 1);
        assertTrue(full.isFinishing());
        assertEquals("photo2.png", text(preview, R.id.text_tv));
    }

    @Test
    public void videoPlaysTheTappedFileAndFullScreenHandsThePositionBack() throws Exception {
        // Index 0 in the Movies grid is clip0.mp4, which starts playing on its own.
        Fragment preview = open("Movies", 0);
        assertEquals("VideoPlayFragment", preview.getClass().getSimpleName());
        VideoView video = preview.getView().findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(sample("Movies/clip0.mp4").getPath(), shadow.getVideoPath());
        assertTrue(video.isPlaying());
        click(preview, R.id.play_pause);
        assertFalse(video.isPlaying());
        // A duration of 60000 ms, reported through `onPrepared`, gives a seek bar of 60 steps, one
        // per second.
        shadow.setDuration(60000);
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(60, ((SeekBar) preview.getView().findViewById(R.id.seek_bar)).getMax());

        click(preview, R.id.view_mode_view);
        Intent intent = shadowOf(preview.getActivity()).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayVideoActivity> screen = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        PlayVideoActivity full = screen.get();
        VideoView fullVideo = full.findViewById(R.id.video_view);
        assertEquals(sample("Movies/clip0.mp4").getPath(), shadowOf(fullVideo).getVideoPath());
        assertTrue(fullVideo.isPlaying());
        assertEquals(View.VISIBLE, full.findViewById(R.id.control_info_layout).getVisibility());
        // Six seconds with no touch hide the full-screen controls.
        AppRun.waitFor(() -> false, 6);
        assertEquals("controls hide", View.INVISIBLE, full.findViewById(R.id.control_info_layout).getVisibility());
        shadowOf(fullVideo).setDuration(60000);
        shadowOf(fullVideo).getOnPreparedListener().onPrepared(null);
        // On completion the full-screen video starts again, so it loops.
        shadowOf(fullVideo).getOnCompletionListener().onCompletion(null);
        assertTrue("loops", fullVideo.isPlaying());
        // A seek to 40 s in full screen comes back to the preview as 40 × 1000 = 40000 ms once the
        // activity is destroyed.
        full.onProgressChanged(full.findViewById(R.id.seek_bar), 40, true);
        screen.pause().stop().destroy();
        assertEquals(40000, video.getCurrentPosition());
    }

    @Test
    public void audioPlaysTheTappedFileWrapsAndRestartsAtTheEnd() throws Exception {
        ShadowChoreographer.setPaused(true); // the record's endless spin would otherwise run the clock on forever
        // Every player reports a duration of 5000 ms and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener collects each player's shadow. The test keeps the first one, and the
        // asserts after next and previous show that the same player carries on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Fragment preview = open("Music", 1);
        assertEquals("PlayAudioFragment", preview.getClass().getSimpleName());
        ShadowMediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Index 1 of the two songs opens as "2/2" on song1.mp3.
        assertEquals("2/2", text(preview, R.id.page_num_tv));
        assertEquals("song1.mp3", text(preview, R.id.text_tv));
        assertTrue("record spins", preview.getView().findViewById(R.id.record_view).getAnimation() != null);

        // Next on the last song goes to "1/2", and previous from the first goes back to "2/2", so
        // both directions wrap.
        click(preview, R.id.next_view);
        AppRun.waitFor(() -> false, 1);
        assertEquals("1/2", text(preview, R.id.page_num_tv));
        assertEquals("song0.mp3", text(preview, R.id.text_tv));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        click(preview, R.id.previous_view);
        AppRun.waitFor(() -> false, 1);
        assertEquals("previous wraps", "2/2", text(preview, R.id.page_num_tv));

        click(preview, R.id.play_pause);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        click(preview, R.id.play_pause);
        // Six seconds run past the 5000 ms track. The player is started again with its position
        // below 5000, so it restarts from the start.
        AppRun.waitFor(() -> false, 6);
        assertEquals("restarts at the end", ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(player.getCurrentPositionRaw() < 5000);
    }

    @Test
    public void deletingASongStillPreparingPlaysTheSongThatFollows() throws Exception {
        ShadowChoreographer.setPaused(true);
        // Preparing takes 1000 ms here, so song1.mp3 is still preparing when it is deleted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Fragment preview = open("Music", 0);
        ShadowMediaPlayer player = players.get(0);
        assertTrue(AppRun.waitFor(() -> player.getState() == ShadowMediaPlayer.State.STARTED, 2));
        click(preview, R.id.next_view); // song1.mp3 prepares for a second
        shadowOf(preview.getActivity()).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 100 ms is enough to handle the dialog's click and well under the 1000 ms preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // With one song left the counter is "1/1", and the same player must start song0.mp3 from
        // its path.
        assertEquals("1/1", text(preview, R.id.page_num_tv));
        assertEquals("song0.mp3", text(preview, R.id.text_tv));
        assertTrue(AppRun.waitFor(() -> player.getState() == ShadowMediaPlayer.State.STARTED, 2));
        assertEquals(DataSource.toDataSource(sample("Music/song0.mp3").getPath()), player.getDataSource());
    }

    @Test
    public void menuOpensWithSharesDeletesAndGoesUp() throws Exception {
        Fragment preview = open("Camera", 1);
        FragmentActivity activity = preview.getActivity();
        shadowOf(activity).clickMenuItem(R.id.action_open_with);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // "Open with" sends a file-provider content URI whose path follows the file's place under
        // external storage.
        assertEquals("content://com.renvatec.nomedia.fileprovider/external/DCIM/Camera/photo1.png", view.getData().toString());
        shadowOf(activity).clickMenuItem(R.id.action_share_to);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // "Share" wraps an `ACTION_SEND` in a chooser, and the send's stream is the same URI that
        // "Open with" used.
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        String count = text(preview, R.id.page_num_tv);
        // The total is read after the slash, e.g. "2/3" gives 3.
        int pages = Integer.parseInt(count.substring(count.indexOf('/') + 1));
        File photo = sample("DCIM/Camera/photo1.png");
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the button's click arrives as a message
        // After the delete the total drops by one, and the page no longer shows photo1.png.
        assertTrue(text(preview, R.id.page_num_tv).endsWith("/" + (pages - 1)));
        assertNotEquals("photo1.png", text(preview, R.id.text_tv));
        // The condition waits for both the file's removal and a toast, for at most five seconds.
        AppRun.waitFor(() -> !photo.exists() && ShadowToast.getTextOfLatestToast() != null, 5);
        assertFalse(photo.exists());
        // The deleted path must also be gone from the media store's image table.
        assertFalse(storePaths(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).contains(photo.getPath()));
        assertEquals("1 file(s) deleted.", ShadowToast.getTextOfLatestToast());
        click(preview, R.id.view_mode_view);
        Intent fullScreen = shadowOf(activity).getNextStartedActivity();
        ViewPager pager = Robolectric.buildActivity(PlayImageActivity.class, fullScreen).setup().get().findViewById(R.id.view_pager);
        // The full screen built after the delete has two pages, so it leaves out the deleted
        // photo1.png.
        assertEquals("full screen leaves the deleted image out", 2, pager.getAdapter().getCount());

        // Home takes the activity back up to the file grid.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppRun.waitFor(() -> false, 1);
        assertEquals("FileGridFragment", top(activity).getClass().getSimpleName());
    }

    @Test
    public void videoSeekUsesLongArithmeticAndDeletingTheLastVideoEmptiesThePlayer() throws Exception {
        Fragment preview = open("Movies", 0);
        VideoView video = preview.getView().findViewById(R.id.video_view);
        shadowOf(video).setDuration(2400000); // 40 minutes: duration * seconds overflows int
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        SeekBar seekBar = preview.getView().findViewById(R.id.seek_bar);
        // A duration of 2400000 ms gives a seek bar of 2400 one-second steps.
        assertEquals(2400, seekBar.getMax());
        ((SeekBar.OnSeekBarChangeListener) preview).onProgressChanged(seekBar, 1000, true);
        // 1000 s comes out as 1000000 ms. The product 2400000 × 1000 = 2400000000 is above the int
        // maximum of 2147483647, so only long arithmetic gets the position right.
        assertEquals(1000000, video.getCurrentPosition());

        File clip = sample("Movies/clip0.mp4");
        shadowOf(preview.getActivity()).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // clip0.mp4 is the only video, so deleting it leaves "0/0", the no-data text, and a
        // hidden, stopped player.
        AppRun.waitFor(() -> !clip.exists(), 5);
        assertFalse(clip.exists());
        assertEquals("0/0", text(preview, R.id.page_num_tv));
        assertEquals(preview.getString(R.string.common_no_data), text(preview, R.id.text_tv));
        assertEquals(View.INVISIBLE, video.getVisibility());
        assertFalse(video.isPlaying());
    }

    @Test
    public void gifPageOpenedWithNoListShowsTheOpenedFile() throws Exception {
        AppRun.makeSampleMedia(null);
        MainActivity activity = AppRun.launch();
        Bundle args = new Bundle();
        // Only the file is passed, with no folder list, to the GIF page; a PNG is used as its
        // file.
        args.putParcelable("file", MediaFile.fromFile(sample("DCIM/Camera/photo0.png")));
        activity.getFragmentDelegate().onFragmentNavigate(null, PlayGifFragment.class, args);
        AppRun.waitFor(() -> false, 1);
        // The page is looked up by its tag, the fragment class's name.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag(PlayGifFragment.class.getName());
        assertEquals("1/1", text(page, R.id.page_num_tv));
        assertEquals("photo0.png", text(page, R.id.text_tv));
    }

    @Test
    public void launchPreviewChoosesTheScreenByType() throws Exception {
        AppRun.makeSampleMedia(null);
        FragmentActivity activity = AppRun.launch();
        AppRun.waitFor(() -> AppRun.visibleRows(activity).size() >= AppRun.SAMPLES.length, 15);
        // The first fragment in the manager serves as the fragment that previews are launched
        // from.
        app.ui.BaseFragment from = (app.ui.BaseFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // Each case gives a path, the state set on the file and the screen it should open: 1 opens
        // the image viewer, 2 the video viewer and 3 the audio viewer.
        String[][] cases = {{"DCIM/Camera/photo0.png", "1", "PlayImageFragment"},
            {"Movies/clip0.mp4", "2", "VideoPlayFragment"}, {"Music/song0.mp3", "3", "PlayAudioFragment"}};
        for (String[] c : cases) {
            MediaFile file = new MediaFile(sample(c[0]).getPath());
            file.setState(Integer.parseInt(c[1]));
            // Each folder holds just the one file, built from that file's parent path.
            Folder folder = new Folder(file.getParent());
            folder.addFile(file);
            FilePreviewFragment.launchPreview(from, file, folder);
            AppRun.waitFor(() -> false, 1);
            assertEquals(c[2], top(activity).getClass().getSimpleName());
        }
        // A state of 0, and a missing file with the audio state 3, must each leave the top
        // fragment as it was.
        Fragment before = top(activity);
        MediaFile other = new MediaFile(sample("Music/song1.mp3").getPath());
        other.setState(0);
        FilePreviewFragment.launchPreview(from, other, new Folder(other.getParent()));
        MediaFile missing = new MediaFile(sample("Music/none.mp3").getPath());
        missing.setState(3);
        FilePreviewFragment.launchPreview(from, missing, new Folder(missing.getParent()));
        AppRun.waitFor(() -> false, 1);
        assertEquals("no screen for another type or a missing file", before, top(activity));
    }
}
