/*
 * Abstract base for media preview screens. It reads a parcelable MediaFile from its "file"
 * argument, puts its name in the title, prepares the scanner and preloads the interstitial ad. It
 * then serves open-with, share, delete and back from the options menu. launchPreview is the static
 * entry: it caches the folder's files of the same media type under a type-specific key, then
 * navigates to the image, video or audio screen. Subclasses supply onFileDeleted and may override
 * handleDelete and onPreviewReady. Deletion first checks storage access, which on N and later is
 * requested directly and from Lollipop until N is preceded by an explanatory dialog.
 */
package app.filebrowser;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import ads.nativead.InterstitialAdSlot;

import app.analytics.EventLogger;
import app.core.AppController;
import app.files.Folder;
import app.files.MediaFile;
import app.image.FileIntents;
import app.image.MediaTypes;
import app.image.SdkVersion;
import app.image.ViewUtils;

import com.renvatec.nomedia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FilePreviewFragment extends MainActivityFragment {

    protected View bottomBar;
    private View menuView;
    private Toolbar toolbar;
    /**
     * Null until onActivityCreated reads the argument; getFile() returns it, and the open-with and share
     * actions do nothing while it is null.
     */
    protected MediaFile file;
    protected TextView titleView;

    private void confirmDelete() {
        if (!isAdded()) {
            return;
        }

        final MediaFile mediaFile = getFile();

        // Ends without a dialog when there is no file, isAdded() is false, or access is missing; in the
        // last case checkStoragePermission has already started an access request.
        if (mediaFile == null || !isAdded() || !checkStoragePermission(mediaFile)) {
            return;
        }

        // A new Folder for the parent path with just this file added; its getFileCount() fills the
        // count in the dialog title, and the same Folder goes to deleteFile on confirmation.
        final Folder folder = new Folder(mediaFile.getParent());
        folder.addFile(mediaFile);
        new MaterialAlertDialogBuilder(getActivity())
            .setCancelable(true)
                .setTitle(getString(R.string.delete_confirm_title,
                folder.getFileCount()))
                .setMessage(R.string.delete_confirm_message)
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The which check lets only the positive button run the deletion.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteFile(folder, mediaFile);
                        }
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    private void deleteFile(Folder folder, MediaFile file) {
        // Hands the one-file Folder to deleteExecutor.delete, then calls the subclass's
        // onFileDeleted with the same file.
        AppController.INSTANCE.deleteExecutor.delete(folder);
        onFileDeleted(file);
    }

    private void openWithOtherApp() {

        MediaFile file = getFile();
        if (file != null) {
            FileIntents.viewFile(getActivity(), file);
            // The value logged is the media state, 1 image, 2 video or 3 audio, as noted in
            // launchPreview.
            EventLogger.logValueEvent("open_w_oth_app", file.getState());
        }
    }

    private void shareFile() {
        MediaFile file = getFile();
        if (file != null &&  isAdded() ) {
            FileIntents.shareFile(getContext(), file);
        }
    }

    private boolean checkStoragePermission(MediaFile file) {

        File parent = file.getParentFile();

        // A request is made only when isAdded() is true, the SDK is at least Lollipop and storageManager
        // cannot access the parent; otherwise true is returned at once.
        if (isAdded() && SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP) &&
                !AppController.INSTANCE.storageManager.canAccess(parent)) {

            // From N the storageManager request runs directly; from Lollipop until N, a dialog is
            // shown first and its positive button makes the same requestAccess call.
            if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N)) {
                AppController.INSTANCE.storageManager.requestAccess(parent, getActivity(), 1);
            } else {
                requestSdCardPermission(parent);
            }
            // Returns false even though a request has started, so the calling action stops and has
            // to be run again once access exists.
            return false;

        }
        return true;
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();

        final androidx.appcompat.app.AppCompatActivity activity = getAppCompatActivity();
        activity.setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar ab = activity.getSupportActionBar();
        // Everything in this block, including setHasOptionsMenu(true) and the menu invalidation, is
        // skipped when getSupportActionBar() returns null.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.title_text_file_preview);
            ab.setHomeAsUpIndicator(ViewUtils.getTintedDrawable(activity, R.drawable.ic_arrow_back));
            setHasOptionsMenu(true);
            activity.invalidateOptionsMenu();
        }
    }

    public static void launchPreview(app.ui.BaseFragment fragment, MediaFile mf, Folder folder) {

        File file = MediaTypes.getNomediaFile(mf);
        // Does not navigate when mf is null or when neither mf nor its getNomediaFile counterpart
        // exists on disk; either file existing is enough.
        if (mf == null || (!mf.exists() && !file.exists())) {
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable("file", mf);

        // media type: 1 image, 2 video, 3 audio
        switch (mf.getState()) {

            // For images the list is copied into a new ArrayList before caching, while video and
            // audio cache the list from filesWithType as returned; any state other than 1, 2 or 3
            // matches no case and nothing opens.
            case 1: {
                List<MediaFile> files = folder.filesWithType(1);
                List<MediaFile> arrayList = new ArrayList<>(files);
                AppController.INSTANCE.cache.put(
                        "play_image_files",
                        arrayList);
                fragment.navigate(PlayImageFragment.class, args);
                break;
            }
            case 2: {
                List<MediaFile> files = folder.filesWithType(2);
                AppController.INSTANCE.cache.put(
                        "play_video_files",
                        files);
                fragment.navigate(VideoPlayFragment.class, args);
                break;
            }
            case 3: {
                List<MediaFile> files = folder.filesWithType(3);
                AppController.INSTANCE.cache.put(
                        "play_audio_files",
                        files);
                fragment.navigate(PlayAudioFragment.class, args);
                break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // keep a reference to the media file passed in the arguments
        Bundle args = getArguments();
        // The "file" argument must be present and titleView already bound by onViewCreated, or
        // the next line throws NullPointerException.
        file = args.getParcelable("file");
        titleView.setText(file.getName());
        AppController.INSTANCE.scanner.updateNativeCounter();

        InterstitialAdSlot ad = getMainActivity().getInterstitialAd();
        // Loads only when no ad is ready yet and the scanner reports ready at this moment, just
        // after updateNativeCounter() was called.
        if (!ad.isReady() && AppController.INSTANCE.scanner.hasNativeCounterReached()) {
            ad.load();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = findView(R.id.titleToolbar);
        titleView = findView(R.id.horizontal_scroll_text_view)
                .findViewById(R.id.text_tv);
        bottomBar = findView(R.id.bottom_bar_layout);
        menuView = findView(R.id.menu_view);
        // Hidden here; its click listener still routes to openWithOtherApp if a subclass shows it.
        menuView.setVisibility(View.GONE);
        menuView.setOnClickListener(menuClickListener);
    }

    /**
     * Empty by default; subclasses override it to act when their preview is ready.
     */
    protected void onPreviewReady() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Shows the interstitial only if one is already ready; nothing is loaded here.
        getMainActivity().getInterstitialAd().showIfReady();
    }

    protected abstract void onFileDeleted(MediaFile mf);

    /**
     * Default false; onOptionsItemSelected opens the delete confirmation only while this returns false.
     */
    protected boolean handleDelete() {
        return false;
    }

    protected MediaFile getFile() {
        return file;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.file_preview, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id returns true; all other ids go to super.onOptionsItemSelected(item).
        switch (item.getItemId()) {
            case R.id.action_open_with:
                openWithOtherApp();
                return true;
            case R.id.action_share_to:
                shareFile();
                return true;
            case R.id.action_delete:
                if (!handleDelete()) {
                    confirmDelete();
                }
                return true;
            case android.R.id.home:
                close();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void requestSdCardPermission(final File forFile) {

        final FragmentActivity context = getActivity();
        // No dialog is built when getActivity() returns null.
        if (context == null) {
            return;
        }
        new MaterialAlertDialogBuilder(context)
                .setCancelable(true)
                .setTitle(R.string.permissions_sdcard_request_title)
                .setMessage(R.string.permissions_sdcard_request_message)
                .setPositiveButton(R.string.permissions_sdcard_request_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            AppController.INSTANCE.storageManager.requestAccess(
                                    forFile, context, 1);
                        }
                    }
                }).show();
    }

    private final View.OnClickListener menuClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.equals(menuView)) {
                        openWithOtherApp();
                    }
                }
            };

    protected void logPlayAdShow() {
        // analytics
        String fileType = "media";
        if (file != null) {
            // State 1 gives "gif" or "image" depending on MediaTypes.isGifFile, 2 gives "video"
            // and 3 gives "audio"; a null file or any other state keeps "media".
            switch (file.getState()) {
                case 1: {
                    if (MediaTypes.isGifFile(file)) {
                        fileType = "gif";
                    } else {
                        fileType = "image";
                    }
                    break;
                }
                case 2:
                    fileType = "video";
                    break;
                case 3:
                    fileType = "audio";
                    break;
            }
        }
        EventLogger.logItemEvent("play_media_ad_show", fileType);
    }
}
