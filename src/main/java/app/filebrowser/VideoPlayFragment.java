/*
 * Plays a video file inside the browser, with play and pause, previous and next, a seek bar and a
 * position label, plus an ad slot. loadPlaylist builds videoFiles from the cached
 * "play_video_files" list or from the opened file alone, and sets currentIndex. playCurrent then
 * prefers a document URI and falls back to the path. A Handler posts progressUpdater every 100 ms
 * to move the seek bar in seconds, and seekToProgress maps bar progress back to milliseconds. Ads
 * come from AppController.INSTANCE.scanner: requestBanner starts a large banner load,
 * refreshBanner shows whichever banner or native ad is ready, and lifecycle calls are forwarded to
 * adSlot.
 */
package app.filebrowser;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import ads.nativead.AdSlot;
import ads.nativead.AdState;
import ads.nativead.BannerAd;
import ads.nativead.NativeAdHolder;
import ads.nativead.NativeAdRenderer;
import ads.nativead.UnifiedNativeHolder;
import ads.nativead.UnifiedViewIdsBuilder;
import app.analytics.EventLogger;
import app.base.Event;
import app.core.AppController;
import app.core.SessionListener;
import app.core.SessionListenerAdapter;
import app.files.MediaFile;
import app.image.ViewUtils;
import app.logging.DebugLog;
import com.renvatec.nomedia.R;
import com.renvatec.nomedia.act.PlayVideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VideoPlayFragment extends FilePreviewFragment
        implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        MediaPlayer.OnPreparedListener {

    private VideoView videoView;

    /**
     * Last progress in seek-bar units, which are seconds once onPrepared has set the max.
     * onPrepared seeks to it unless it is -1, and playCurrent resets it to 0 for each new file.
     */
    private int seekPosition;

    /**
     * True between touch start and stop, so progressUpdater does not move the thumb while the user
     * drags it.
     */
    private boolean userSeeking = false;
    private Handler handler;
    private TextView pageNumView;

    private ImageView viewModeView;
    private LinearLayout adContainer;
    private AdSlot adSlot = AdState.INSTANCE;
    private PlaybackControlsHolder controlBar;
    private final List<MediaFile> videoFiles = new ArrayList<>();
    /**
     * Stays -1 until loadPlaylist runs; currentFile returns null for any index outside the list.
     */
    private int currentIndex = -1;

    private final SessionListener busListener = new SessionListenerAdapter() {

        @Override public void onAdLoaded(String path, @Nullable AdSlot adSlot) {

            refreshBanner();

        }

        @Override public void onEvent(Event event) {

            switch (event.code) {

                case 4:

                    // The payload of event 4 must be an Integer; a value of -1 means no seek.
                    seekPosition = (Integer) event.payload;

                    if (seekPosition != -1) {

                        seekToProgress(seekPosition);

                    }

                    break;

            }

        }

        // Only a failed large banner triggers the fallback, which loads a native banner for the
        // "native_play" scene.
        @Override public void onAdFailed(String scene) {

            if ("banner_play_large".equals(scene)) {

                if (!isAdAllowed()) {

                    return;

                }

                AppController.INSTANCE.scanner.loadNativeBanner("native_play");

            }

        }

    };

    /**
     * Reschedules itself on every run, so it keeps ticking every 100 ms until togglePlayback,
     * playAt or stopVideo removes it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override public void run() {

            if (videoView.isPlaying() && !userSeeking) {

                // Whole seconds, matching the max set in onPrepared; for example, 12 500 ms gives
                // 12.
                int seconds = getPositionSeconds();

                controlBar.seekBar.setProgress(seconds);

            }

            scheduleProgressUpdate();

        }

    };

    /**
     * True only when isAdded() holds and the scanner's ad pause has expired, so every ad path
     * depends on it.
     */
    private boolean isAdAllowed() {

        if (!isAdded()) {

            return false;

        }

        return AppController.INSTANCE.scanner.isExpired();

    }

    private int getPositionSeconds() {

        return (int) TimeUnit.MILLISECONDS.toSeconds(videoView.getCurrentPosition());

    }

    private MediaFile currentFile() {

        if (videoFiles.isEmpty()) {

            return null;

        }

        if (this.currentIndex < 0 || this.currentIndex >= videoFiles.size()) {

            return null;

        }

        return videoFiles.get(this.currentIndex);

    }

    @Override protected MediaFile getFile() {

        if (videoFiles.isEmpty()) {

            return null;

        }

        return currentFile();

    }

    private int getDurationSeconds() {

        return (int) TimeUnit.MILLISECONDS.toSeconds(videoView.getDuration());

    }

    /**
     * Loads the large banner only when no ad has been taken yet and neither scene already has one
     * ready.
     */
    private void requestBanner() {

        if (!isAdAllowed()) {

            return;

        }

        if (adSlot != AdState.INSTANCE) {

            return;

        }

        if (AppController.INSTANCE.scanner.isInterstitialReady("banner_play_large")) {

            return;

        }

        if (AppController.INSTANCE.scanner.isInterstitialReady("native_play")) {

            return;

        }

        loadLargeBanner();

    }

    /**
     * file comes from the superclass; when it is null the preview closes.
     */
    private void loadPlaylist() {

        if (file == null) {

            close();

            return;

        }

        //noinspection unchecked
        List<MediaFile> cached = (List<MediaFile>) AppController.INSTANCE.cache.fetch("play_video_files",
                true);

        if (cached != null) {

            videoFiles.addAll(cached);

        }

        if (videoFiles.isEmpty()) {

            videoFiles.add(file);

        }

        // With one file, previous, next and the label are hidden. This branch does not call
        // showIndexLabel.
        if (videoFiles.size() == 1) {

            controlBar.setPrevNextVisible(false);

            pageNumView.setVisibility(View.GONE);

            currentIndex = 0;

            return;

        }

        controlBar.setPrevNextVisible(true);

        pageNumView.setVisibility(View.VISIBLE);

        // Matches by path. For example, a cached list of three with the opened file second gives
        // index 1 and the label "2/3"; a file not in the list falls back to index 0.
        for (int index = 0; index < videoFiles.size(); index++) {

            MediaFile item = videoFiles.get(index);

            if (item.getPath().equals(file.getPath())) {

                currentIndex = index;

                break;

            }

        }

        if (currentIndex == -1) {

            currentIndex = 0;

        }

        showIndexLabel(currentIndex);

    }

    private void loadLargeBanner() {

        AppController.INSTANCE.scanner.loadNative("banner_play_large");

    }

    /**
     * Wraps around; for example, with three files, index 2 becomes 3 and then 0.
     */
    private void playNext() {

        currentIndex++;

        if (currentIndex >= videoFiles.size()) {

            currentIndex = 0;

        }

        playAt(currentIndex);

    }

    /**
     * Keeps the icon and the progress updater in step with the playing state.
     */
    private void togglePlayback() {

        if (videoView.isPlaying()) {

            videoView.pause();

            controlBar.showPlayIcon();

            handler.removeCallbacks(progressUpdater);

        } else {

            videoView.start();

            controlBar.showPauseIcon();

            scheduleProgressUpdate();

        }

    }

    /**
     * Resolves the file through storageManager's document for its parent folder and plays that
     * document's URI. When no document is found, it plays the absolute path.
     */
    private void playCurrent() {

        File f = currentFile();

        if (f == null) {

            return;

        }

        Uri uri = null;

        try {

            DocumentFile dir = AppController.INSTANCE.storageManager.findDocumentByFile(f.getParentFile());

            if (dir != null) {

                DocumentFile df = dir.findFile(f.getName());

                if (df != null) {

                    uri = df.getUri();

                }

            }

            if (uri != null) {

                videoView.setVideoURI(uri);

            } else {

                videoView.setVideoPath(f.getAbsolutePath());

            }

        } catch (Exception e) {

            // The error is only logged; start is still called below, even if no source was set.
            DebugLog.logException(e);

        }

        // Reset so that onPrepared seeks the new file to its start.
        seekPosition = 0;

        videoView.start();

        scheduleProgressUpdate();

    }

    /**
     * Wraps around: index 0 moves to the last file.
     */
    private void playPrevious() {

        currentIndex--;

        if (currentIndex < 0) {

            currentIndex = videoFiles.size() - 1;

        }

        playAt(currentIndex);

    }

    private void refreshBanner() {

        if (!isAdded()) {

            return;

        }

        if (!isAdAllowed()) {

            return;

        }

        // An ad already on screen is left as it is, so it is not replaced when this runs again
        // from onResume or onAdLoaded.
        if (adContainer.getVisibility() == View.VISIBLE) {

            return;

        }

        // With no ad held, the large banner is tried before the native banner. When an ad is
        // already held, the container is simply shown again.
        if (adSlot == AdState.INSTANCE) {

            if (showBannerAd()) {

                logPlayAdShow();

            } else if (showNativeBannerAd()) {

                logPlayAdShow();

            }

        } else {

            adContainer.setVisibility(View.VISIBLE);

        }

        // Event 3 goes out whenever the container ends up visible, whether a new ad was shown or
        // an old one was reshown.
        if (adContainer.getVisibility() == View.VISIBLE) {

            AppController.INSTANCE.dispatchEvent(new Event(3));

        }

    }

    private boolean showBannerAd() {

        // adSlot takes whatever takeInterstitial returns, even when it is not a BannerAd;
        // showNativeBannerAd then overwrites it again.
        this.adSlot = AppController.INSTANCE.scanner.takeInterstitial("banner_play_large");

        if (adSlot instanceof BannerAd) {

            ((BannerAd) adSlot).attach(null, adContainer);

            adContainer.setVisibility(View.VISIBLE);

            return true;

        }

        return false;

    }

    private boolean showNativeBannerAd() {

        this.adSlot = AppController.INSTANCE.scanner.takeInterstitial("native_play");

        if (adSlot instanceof NativeAdHolder) {

            NativeAdRenderer nativeAd = ((NativeAdHolder) adSlot);

            // getActivity() is used without a null check, so this must run while the fragment is attached.
            View adView = getActivity().getLayoutInflater()
                             .inflate(R.layout.ad_native_banner_unified, adContainer,
                                     false);

            UnifiedViewIdsBuilder ids = new UnifiedViewIdsBuilder();

            ids.setDefaultIds();

            UnifiedNativeHolder holder = new UnifiedNativeHolder(adView, ids);

            nativeAd.bind(holder);

            adContainer.removeAllViews();

            adContainer.addView(holder.getRootView());

            adContainer.setVisibility(View.VISIBLE);

            return true;

        }

        return false;

    }

    private void scheduleProgressUpdate() {

        // The 100 ms delay sets how often the seek bar is refreshed.
        handler.postDelayed(progressUpdater, 100);

    }

    private void stopVideo() {

        videoView.stopPlayback();

        handler.removeCallbacks(progressUpdater);

    }

    //==============================================================================================
    // Lifecycle
    //==============================================================================================
    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_play_video, container, false);

    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        EventLogger.logSelectContent("page_in_play_video");

        handler = new Handler();

        // adSlot is still the sentinel at this point, so this call goes to the placeholder slot.
        adSlot.onActivityCreated(getActivity(), savedInstanceState);

    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Runs once super has read the file argument and onViewCreated has bound controlBar,
        // pageNumView and videoView, which the play paths need.
        loadPlaylist();

        playCurrent();

    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Registered here and removed in onDestroyView, so ad and seek events reach only a live
        // view.
        AppController.INSTANCE.addListener(busListener);

        videoView = findView(R.id.video_view);

        videoView.setOnCompletionListener(this);

        videoView.setOnPreparedListener(this);

        controlBar = new PlaybackControlsHolder(findView(R.id.media_control_bar));

        controlBar.seekBar.setOnSeekBarChangeListener(this);

        // Placeholder max until onPrepared replaces it with the duration in seconds.
        controlBar.seekBar.setMax(100);

        controlBar.playPauseView.setOnClickListener(this);

        controlBar.nextView.setOnClickListener(this);

        controlBar.previousView.setOnClickListener(this);

        pageNumView = findView(R.id.page_num_tv);

        pageNumView.setOnClickListener(this);

        bottomBar.setClickable(false);

        viewModeView = findView(R.id.view_mode_view);

        ViewUtils.tintDrawable(getContext(), viewModeView.getDrawable());

        viewModeView.setOnClickListener(this);

        adContainer = findView(R.id.ad_container);

        // Kept hidden until refreshBanner shows an ad; refreshBanner also reads this visibility to
        // skip work.
        adContainer.setVisibility(View.GONE);

    }

    /**
     * Removes the file by equality. When the list becomes empty, playback stops and the controls
     * are hidden behind a 0/0 label.
     */
    @Override protected void onFileDeleted(@Nullable MediaFile file) {

        videoFiles.remove(file);

        if (videoFiles.isEmpty()) {

            if (videoView.isPlaying()) {

                togglePlayback();

            }

            videoView.setVisibility(View.INVISIBLE);

            controlBar.getRootView().setVisibility(View.INVISIBLE);

            viewModeView.setVisibility(View.INVISIBLE);

            pageNumView.setText("0/0");

            titleView.setText(R.string.common_no_data);

            return;

        }

        // The next file now sits at the removed file's index, so step back before moving on.
        currentIndex--;

        // For example, list A, B, C at index 1 with B deleted becomes A, C at index 0, and
        // playNext then plays C at index 1.
        playNext();

    }

    @Override public void onDestroyView() {

        super.onDestroyView();

        // Lifecycle events are forwarded to the current slot, whether it is the sentinel or a
        // taken ad.
        adSlot.onActivityDestroyed(getActivity());

        AppController.INSTANCE.removeListener(busListener);

        stopVideo();

    }

    @Override public void onResume() {

        super.onResume();

        adSlot.onActivityResumed(getActivity());

        requestBanner();

        refreshBanner();

        // Resumes playback on return, mirroring the pause in onPause.
        if (!videoView.isPlaying()) {

            togglePlayback();

        }

    }

    @Override public void onStart() {

        super.onStart();

        adSlot.onActivityStarted(getActivity());

    }

    @Override public void onPause() {

        super.onPause();

        adSlot.onActivityPaused(getActivity());

        if (videoView.isPlaying()) {

            togglePlayback();

        }

    }

    //==============================================================================================
    // Handlers
    //==============================================================================================
    @Override public void onClick(View view) {

        if (view.equals(controlBar.playPauseView)) {

            togglePlayback();

        } else if (view.equals(controlBar.nextView)) {

            playNext();

        } else if (view.equals(controlBar.previousView)) {

            playPrevious();

        } else if (view.equals(pageNumView)) {

            if (videoFiles.isEmpty()) {

                return;

            }

            // Tapping the label jumps to the first file, or to the last file when already on the
            // first.
            if (currentIndex != 0) {

                currentIndex = 0;

                playAt(currentIndex);

            } else {

                currentIndex = videoFiles.size() - 1;

                playAt(currentIndex);

            }

        } else if (view.equals(viewModeView)) {

            if (videoView.isPlaying()) {

                togglePlayback();

            }

            // Playback is paused first; the full-screen activity receives the current file and
            // seekPosition in seek-bar units.
            PlayVideoActivity.launch(getContext(), currentFile(), seekPosition);

        }

    }

    /**
     * Loops the current file instead of moving on to the next one.
     */
    @Override public void onCompletion(MediaPlayer mediaPlayer) {

        videoView.seekTo(0);

        videoView.start();

    }

    @Override public void onPrepared(MediaPlayer mediaPlayer) {

        // For example, 95 400 ms becomes 95. A zero duration keeps the previous max, so seeking
        // still divides by a positive number.
        int duration = getDurationSeconds();

        if (duration > 0) {

            controlBar.seekBar.setMax(duration);

        }

        if (seekPosition != -1) {

            seekToProgress(seekPosition);

            togglePlayback();

        }

    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Stored for every change, including those from progressUpdater, so it follows the playing
        // second.
        seekPosition = progress;

        if (fromUser) {

            seekToProgress(progress);

        }

    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {

        userSeeking = true;

    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {

        userSeeking = false;

    }

    //==============================================================================================
    // PRIVATE METHODS
    //==============================================================================================
    private void playAt(int index) {

        // The label and title change first, then any running playback is stopped before the new
        // file starts.
        showIndexLabel(index);

        if (videoView.isPlaying()) {

            videoView.pause();

            videoView.stopPlayback();

            controlBar.showPlayIcon();

            handler.removeCallbacks(progressUpdater);

        }

        playCurrent();

    }

    @SuppressLint("SetTextI18n")

    private void showIndexLabel(int index) {

        // The label is 1-based; for example, index 0 of 4 shows "1/4".
        pageNumView.setText((index + 1) + "/" + videoFiles.size());

        File file = videoFiles.get(index);

        titleView.setText(file.getName());

    }

    private void seekToProgress(int progress) {

        int max = controlBar.seekBar.getMax();

        // The check on max prevents a division by zero.
        if (max > 0) {

            // Maps progress to milliseconds; for example, duration 60 000, progress 30 and max 60
            // give 30 000. The multiplication is done in long so long videos do not overflow int.
            int position = (int) ((long) videoView.getDuration() * progress / max);

            videoView.seekTo(position);

        }

    }

}
