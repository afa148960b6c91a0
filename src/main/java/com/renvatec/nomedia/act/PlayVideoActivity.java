/*
 * Full-screen player for one video file passed in the intent, resuming from a saved seek-bar
 * position. The video is opened through a storage document URI when one is found, or else by file
 * path, and it restarts from the beginning whenever it completes. A Handler runs two tasks: a 100
 * ms progress updater that moves the seek bar, and a 5 s auto-hide for the fading controls.
 * Leaving through back or the close icon may first show an interstitial, whose close finishes the
 * screen. resumePosition holds seek-bar progress (seconds once prepared); it is saved, restored
 * and dispatched when the screen stops.
 */
package com.renvatec.nomedia.act;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.documentfile.provider.DocumentFile;

import app.analytics.EventLogger;
import app.base.Event;
import app.core.AppController;
import app.files.MediaFile;
import app.filebrowser.MoreItemHolder;
import app.filebrowser.PlaybackControlsHolder;
import app.image.ViewUtils;
import app.logging.DebugLog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.renvatec.nomedia.R;

import java.util.concurrent.TimeUnit;

public class PlayVideoActivity extends BaseActivity
        implements MediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, MediaPlayer.OnPreparedListener {

    /**
     * Its seek bar range is 100 until onPrepared replaces it with the duration in seconds.
     */
    private PlaybackControlsHolder mediaControlBar;

    private VideoView videoView;
    private View controlInfoView, playPauseButton;
    private View videoContainer;
    private MoreItemHolder titleBar;
    /**
     * Both fades last 300 ms, set in onCreate; the hide fade's listener controls the info view's
     * visibility.
     */
    private Animation showAnimation = new AlphaAnimation(0.0f, 1.0f);
    private Animation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
    /**
     * Created in onCreate; it runs the progress updater and the hide task, both removed on stop,
     * close and destroy.
     */
    private Handler handler;
    private boolean portrait = false;

    private MediaFile currentFile;
    /**
     * Seek-bar progress to seek to once the player is prepared, or to report on stop; -1 means
     * none.
     */
    private int resumePosition;

    private InterstitialAd interstitialAd;
    /**
     * Ensures the interstitial is shown at most once, even if both back and the close icon are
     * used.
     */
    private boolean adShown = false;

    /**
     * True while the user drags the seek bar, so the progress updater doesn't overwrite the drag.
     */
    private boolean seeking = false;
    /**
     * Until the player is prepared, progress callbacks don't overwrite resumePosition, so the
     * intent's position survives until the seek in onPrepared.
     */
    private boolean prepared = false;

    /**
     * Always reposts itself, so it keeps running every 100 ms until a pause or stopPlayback
     * removes it; it moves the bar only while the video plays.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying() && !seeking) {
                final int sec = currentSeconds();
                mediaControlBar.seekBar.setProgress(sec);
            }
            scheduleProgressUpdate();
        }
    };

    private void createInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AppController.INSTANCE.scanner.getInterstitialAdUnitId());
    }

    /**
     * Loads an ad on about half of the openings, and only when the scanner's isExpired check
     * passes; closing a shown ad finishes the screen.
     */
    private void maybeLoadInterstitial() {
        if (AppController.INSTANCE.random.nextBoolean() && AppController.INSTANCE.scanner.isExpired()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    finish();
                }
            });
        }
    }

    /**
     * Returns true when the ad was shown, telling callers not to finish; the ad's close handler
     * finishes the screen instead.
     */
    private boolean tryShowInterstitial() {
        if (!adShown && interstitialAd.isLoaded()) {
            interstitialAd.show();
            adShown = true;
            return true;
        }
        return false;
    }

    /**
     * Truncates to whole seconds, so 2,999 ms gives 2.
     */
    private int currentSeconds() {
        return (int) TimeUnit.MILLISECONDS.toSeconds(videoView.getCurrentPosition());
    }

    private int durationSeconds() {
        return (int) TimeUnit.MILLISECONDS.toSeconds(videoView.getDuration());
    }

    /**
     * Stops playback as well as cancelling the hide, so nothing keeps playing behind the
     * interstitial.
     */
    private void releaseTimers() {
        handler.removeCallbacks(hideControlsTask);
        stopPlayback();
    }


    /**
     * Pausing removes the progress updater, and resuming posts it again, so the bar only advances
     * while the video plays.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            mediaControlBar.showPlayIcon();
            handler.removeCallbacks(progressUpdater);
        } else {
            videoView.start();
            mediaControlBar.showPauseIcon();
            scheduleProgressUpdate();
        }
    }

    /**
     * The parent folder is looked up as a storage document and the video found by name, giving a
     * content URI. Without one, the absolute file path is used. Errors are only logged, and start
     * is still called.
     */
    private void prepareVideo() {
        Uri uri = null;
        try {
            DocumentFile docDir = AppController.INSTANCE.storageManager.findDocumentByFile(currentFile.getParentFile());
            if (docDir != null) {
                DocumentFile videoDoc = docDir.findFile(currentFile.getName());
                if (videoDoc != null) {
                    uri = videoDoc.getUri();
                }
            }
            if (uri != null) {
                videoView.setVideoURI(uri);
            } else {
                videoView.setVideoPath(currentFile.getAbsolutePath());
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        videoView.start();
        scheduleProgressUpdate();
    }

    private void scheduleProgressUpdate() {
        handler.postDelayed(progressUpdater, 100);
    }

    private void stopPlayback() {
        handler.removeCallbacks(progressUpdater);
        videoView.stopPlayback();
    }

    private void toggleOrientation() {
        portrait = !(portrait);
        if (portrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * The position is stored as "video_progress" and read back as resumePosition, which is treated
     * as seek-bar progress.
     */
    public static void launch(android.content.Context context, MediaFile videoFile, int currentPosition) {
        final Intent intent = new Intent(context, PlayVideoActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("video_file", (Parcelable) videoFile);
        intent.putExtra("video_progress", currentPosition);
        context.startActivity(intent);
    }

    /**
     * Taps on the container, the video or the info view toggle the controls. The close icon stops
     * playback, then shows the interstitial if one is loaded, or else finishes.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(mediaControlBar.playPauseView)) {
            togglePlayback();
        } else if (v.equals(playPauseButton)) {
            togglePlayback();
        } else if (v.equals(titleBar.icon)) {
            releaseTimers();
            if (!tryShowInterstitial()) {
                finish();
            }
        } else if (v.equals(controlInfoView)) {
            toggleControls();
        } else if (v.equals(videoView)) {
            toggleControls();
        } else if (v.equals(titleBar.moreView)) {
            toggleOrientation();
        } else if (v.equals(videoContainer)) {
            toggleControls();
        }
    }

    @Override
    public void onBackPressed() {
        releaseTimers();
        if (!tryShowInterstitial()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.debug("PlayVideoFS", "onCreate");
        int orientation = getResources().getConfiguration().orientation;
        DebugLog.debug("PlayVideoFS", "orientation: " + orientation);
        portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        setContentView(R.layout.act_play_video_fullscreen);

        createInterstitial();
        videoContainer = findViewById(R.id.act_play_video);
        videoContainer.setOnClickListener(this);

        videoView = findViewById(R.id.video_view);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnClickListener(this);

        mediaControlBar = new PlaybackControlsHolder(findViewById(R.id.media_control_bar));
        mediaControlBar.seekBar.setOnSeekBarChangeListener(this);
        // A provisional range, used by seekToProgress until onPrepared sets the duration in
        // seconds.
        mediaControlBar.seekBar.setMax(100);
        mediaControlBar.playPauseView.setOnClickListener(this);
        playPauseButton = findViewById(R.id.play_pause_btn);

        titleBar = new MoreItemHolder(findViewById(R.id.title_layout));
        titleBar.icon.setOnClickListener(this);
        titleBar.moreView.setOnClickListener(this);

        controlInfoView = findViewById(R.id.control_info_layout);
        controlInfoView.setOnClickListener(this);

        handler = new Handler();

        hideAnimation.setDuration(300L);
        showAnimation.setDuration(300L);

        // Keeps the info view visible while it fades out and makes it invisible once the fade
        // ends; the show path sets visibility directly.
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                controlInfoView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                controlInfoView.setVisibility(View.INVISIBLE);
            }
        });

        final Intent intent = getIntent();
        // A missing file closes the screen at once.
        currentFile = intent.getParcelableExtra("video_file");
        resumePosition = intent.getIntExtra("video_progress", -1);

        if (currentFile != null) {
            titleBar.setTitle(currentFile.getName());
            prepareVideo();
            maybeLoadInterstitial();
        } else {
            finish();
        }

        // Starting invisible makes the following toggle fade the controls in, leave full screen
        // and schedule a hide in 5 s.
        controlInfoView.setVisibility(View.INVISIBLE);

        toggleControls();

        EventLogger.logSelectContent("page_show_play_vid_fs");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlayback();
        handler.removeCallbacks(hideControlsTask);
    }

    /**
     * The view's visibility decides the direction: visible starts the fade-out and full screen,
     * and invisible fades in and schedules a hide. Any pending hide and running fade are cleared
     * first.
     */
    private void toggleControls() {
        handler.removeCallbacks(hideControlsTask);
        controlInfoView.clearAnimation();
        if (controlInfoView.getVisibility() == View.VISIBLE) {
            ViewUtils.setFullScreen(this, true);
            hideAnimation.reset();
            controlInfoView.startAnimation(hideAnimation);
        } else {
            ViewUtils.setFullScreen(this, false);
            showAnimation.reset();
            controlInfoView.setVisibility(View.VISIBLE);
            controlInfoView.startAnimation(showAnimation);
            handler.postDelayed(hideControlsTask, 5000L);
        }
    }

    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            // Hides only if the controls are still visible, so a late run never brings them back.
            if (controlInfoView.getVisibility() == View.VISIBLE) {
                toggleControls();
            }
        }
    };

    /**
     * Maps progress onto milliseconds as duration × progress / max. For example, with max 120 and
     * a 120,000 ms video, progress 30 seeks to 30,000 ms. The guard avoids division by zero.
     */
    private void seekToProgress(int seconds) {
        int max = mediaControlBar.seekBar.getMax();
        if (max > 0) {
            int duration = videoView.getDuration();
            // long arithmetic: duration in ms times seconds overflows int for longer videos
            int sec = (int) ((long) duration * seconds / max);
            videoView.seekTo(sec);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // get video duration
        int videoDuration = durationSeconds();
        // A non-positive duration leaves the range at 100, so progress is then read as a
        // percentage.
        if (videoDuration > 0) {
            mediaControlBar.seekBar.setMax(videoDuration);
        }

        // Seeks to the position from the intent or restored state before marking the player
        // prepared.
        if (resumePosition != -1) {
            seekToProgress(resumePosition);
        }
        prepared = true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Looping is done by seeking to 0 and starting again.
        videoView.seekTo(0);
        videoView.start();
    }

    /**
     * Updates from the progress updater and user drags both record resumePosition once prepared,
     * but only user drags seek the video.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (prepared) {
            resumePosition = progress;
        }
        if (fromUser) {
            seekToProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored value replaces the one taken from the intent; -1 means none was saved.
        if (savedInstanceState != null) {
            resumePosition = savedInstanceState.getInt("video_progress", -1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putInt("video_progress", resumePosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pausing through togglePlayback also stops the progress updater and shows the play icon.
        if (videoView.isPlaying()) {
            togglePlayback();
        }
        // Event code 4 carries the last seek-bar position, or -1 if none was ever recorded.
        AppController.INSTANCE.dispatchEvent(new Event(4, Integer.valueOf(resumePosition)));
    }

}
