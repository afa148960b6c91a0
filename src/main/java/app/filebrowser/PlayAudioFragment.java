/*
 * Plays an audio file, or a list of files stored in the app cache, with one MediaPlayer and a
 * control strip for play/pause, previous/next and seeking. Above the strip is a pager that starts
 * with a spinning record page and gains an ad page once a slot is ready. onActivityCreated builds
 * the player and the playlist and calls prepareSource. prepareAsync ends in onPrepared, which
 * clears the preparing flag, sets the seek bar maximum in seconds and starts playback. Track
 * changes go through playIndex, and the navigation controls do nothing while preparing is true.
 * Ads are requested from AppController's scanner two seconds after each resume, and a scanner
 * listener adds the ad page when a slot loads.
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import ads.nativead.AdSlot;
import app.analytics.EventLogger;
import app.core.AppController;
import app.core.SessionListener;
import app.core.SessionListenerAdapter;
import app.files.MediaFile;
import app.logging.DebugLog;

import com.renvatec.nomedia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own seek bar, click, prepared and completion listener, so onClick tells the views
 * apart by equality.
 */
public class PlayAudioFragment extends FilePreviewFragment implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private MediaPlayer mediaPlayer;
    private Handler handler;

    private TextView pageNumText;
    private ViewPager viewPager;
    private View indicatorLayout;
    private AdPagerAdapter adapter;
    /**
     * Created up front so togglePlayback and playIndex can call startSpin and stopSpin before its
     * view exists. Those calls do nothing until it is attached.
     */
    private PlayAudioRecordFragment playRecordPage = new PlayAudioRecordFragment();
    /**
     * These two views match pager pages 0 and 1. onPageSelected marks the one at the selected
     * position.
     */
    private final View[] indicatorImageViews = new View[2];

    private final List<MediaFile> files = new ArrayList<>();
    /**
     * Holds -1 until loadPlaylist picks a position. currentFile returns null for any index outside
     * the list.
     */
    private int currentIndex = -1;
    private PlaybackControlsHolder controlBar;

    /**
     * A FragmentPagerAdapter over a list of page types. PAGE_RECORD is added in the constructor
     * and PAGE_AD at most once by addAdPage, so the count is 1 or 2.
     */
    private class AdPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private static final int PAGE_RECORD = 1;
        private static final int PAGE_AD = 2;

        private class Item {
            int type;

            Item(int type) {
                this.type = type;
            }
        }

        private final List<Item> items = new ArrayList<>();

        AdPagerAdapter(FragmentManager fm) {
            super(fm, 0);

            items.add(new Item(PAGE_RECORD));
        }

        private boolean hasAdPage() {
            for (Item item : items) {
                if (item.type == PAGE_AD) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The ad fragment is created on first request and kept on the outer fragment. Every
            // other position returns the single record page.
            Item item = items.get(position);
            if (item.type == PAGE_AD) {
                if (adFragment == null) {
                    adFragment = new PlayAudioAdFragment();
                }
                return adFragment;
            } else {
                return playRecordPage;
            }
        }

        private void addAdPage() {
            if (hasAdPage()) {
                return;
            }
            items.add(new Item(PAGE_AD));
            notifyDataSetChanged();
            // The ad page is appended after the record page, so it is position 1. The pager
            // scrolls to it as soon as it appears.
            viewPager.setCurrentItem(1, true);

            // Because hasAdPage blocks a second add, this is logged at most once per adapter.
            logPlayAdShow();
        }
    }

    private PlayAudioAdFragment adFragment;

    private final SessionListener playerListener = new SessionListenerAdapter() {

        @Override
        public void onAdLoaded(String path, AdSlot adDisplay) {
            showAdIfNeeded();
        }

        @Override
        public void onAdFailed(String text) {
            if (!isAdAllowed() || !isAttached()) {
                return;
            }
            String slot = text;
            // When the native play load fails, the banner key is loaded instead. Failures under
            // any other key are ignored here.
            if ("native_play".equals(slot)) {
                AppController.INSTANCE.scanner.loadInterstitial("banner_play");
            }
        }
    };

    private boolean isAdAllowed() {
        // Ads are shown only while the scanner's isExpired returns true and the fragment is
        // attached.
        return isAttached() && AppController.INSTANCE.scanner.isExpired();
    }

    /**
     * Starts true so the controls do nothing before the first onPrepared. prepareSource sets it
     * again and only onPrepared clears it. releasePlayer skips stop while it is true.
     */
    private boolean preparing = true;

    private MediaFile currentFile() {
        if (files.isEmpty()) {
            return null;
        }
        if (currentIndex >= 0 && currentIndex < files.size()) {
            return files.get(currentIndex);
        }

        return null;
    }

    /**
     * Milliseconds are truncated to whole seconds; for example, 125900 ms gives 125. Once
     * onPrepared sets its max, the seek bar uses these units.
     */
    private int positionSeconds() {
        return (int) TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getCurrentPosition());
    }

    private int durationSeconds() {
        return (int) TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getDuration());
    }

    /**
     * Starts a native load only when no ad page exists yet and neither play key already has a
     * ready slot. A resume after a slot is ready therefore starts no new load.
     */
    private void requestAd() {
        if (!isAdAllowed()) {
            return;
        }
        if (adapter.hasAdPage()) {
            return;
        }
        if (AppController.INSTANCE.scanner.isInterstitialReady("native_play") || AppController.INSTANCE.scanner.isInterstitialReady("banner_play")) {
            return;
        }

        AppController.INSTANCE.scanner.loadNativeBanner("native_play");
    }

    /**
     * Takes the list cached under play_audio_files, or the opened file alone when that is empty.
     * currentIndex is set to the opened file's position, matched by path, or to 0 when it is not
     * found. For example, with three cached files and the opened one second, currentIndex becomes
     * 1 and the counter reads 2/3.
     */
    private void loadPlaylist() {
        if (file == null) {
            // With no opened file the page closes. prepareSource then finds no current file and
            // returns without touching the player.
            close();
            return;
        }

        List<MediaFile> cachedFiles = (List<MediaFile>) AppController.INSTANCE.cache.fetch("play_audio_files", true);
        if (cachedFiles != null) {
            files.addAll(cachedFiles);
        }
        if (files.isEmpty()) {
            files.add(file);
        }
        // Previous/next and the counter are shown only for more than one file.
        if (files.size() != 1) {
            controlBar.setPrevNextVisible(true);
            pageNumText.setVisibility(View.VISIBLE);

            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).getPath().equals(file.getPath())) {
                    currentIndex = i;
                    break;
                }
            }
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            updateTitle(currentIndex);
        } else {
            controlBar.setPrevNextVisible(false);
            pageNumText.setVisibility(View.GONE);

            currentIndex = 0; // single file
        }
    }

    /**
     * Steps forward and wraps past the end; with 3 files, index 2 goes to 0.
     */
    private void playNext() {
        if (preparing) {
            return;
        }
        currentIndex += 1;
        if (currentIndex >= files.size()) {
            currentIndex = 0;
        }
        playIndex(currentIndex);
    }

    /**
     * Uses a content Uri when the storage manager finds a DocumentFile for the parent folder and
     * it has a child with this name. Otherwise the absolute path is used. If an exception is
     * thrown before prepareAsync, it is logged and preparing keeps its previous value.
     */
    private void prepareSource() {
        // This local hides the inherited file field, so the current playlist entry is prepared
        // rather than the file the page was opened with.
        File file = currentFile();
        if (file == null) {
            return;
        }
        try {
            Uri uri = null;
            DocumentFile parent = AppController.INSTANCE.storageManager.findDocumentByFile(file.getParentFile());
            if (parent != null) {
                DocumentFile documentFile = parent.findFile(file.getName());
                if (documentFile != null) {
                    uri = documentFile.getUri();
                }
            }
            if (uri != null) {
                mediaPlayer.setDataSource(AppController.INSTANCE.getContext(), uri);
            } else {
                mediaPlayer.setDataSource(file.getAbsolutePath());
            }
            mediaPlayer.prepareAsync(); // leads to onPrepared
            preparing = true;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Keeps the control icon, the record spin and the progress updater in step with the player's
     * state. It does nothing while preparing.
     */
    private void togglePlayback() {
        if (preparing) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

            controlBar.showPlayIcon();
            playRecordPage.stopSpin();
            // Removing the callback ends progressUpdater's loop of reposting itself.
            handler.removeCallbacks(progressUpdater);
        } else {
            mediaPlayer.start();

            controlBar.showPauseIcon();
            playRecordPage.startSpin();
            scheduleProgress();
        }
    }

    /**
     * Steps back and wraps below 0; with 3 files, index 0 goes to 2.
     */
    private void playPrevious() {
        if (preparing) {
            return;
        }
        currentIndex -= 1;
        if (currentIndex < 0) {
            currentIndex = files.size() - 1;
        }
        playIndex(currentIndex);
    }

    /**
     * Only adds the ad page once either play key has a ready slot. PlayAudioAdFragment.loadAd
     * takes the slot itself later.
     */
    private void showAdIfNeeded() {
        if (!isAttached()) {
            return;
        }
        if (!isAdAllowed()) {
            return;
        }
        if (AppController.INSTANCE.scanner.isInterstitialReady("native_play") || AppController.INSTANCE.scanner.isInterstitialReady("banner_play")) {
            adapter.addAdPage();
            // The indicators start INVISIBLE in onViewCreated and appear together with the second
            // page.
            indicatorLayout.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates are skipped while the user drags, so the thumb is not pulled back to the
            // playing position.
            if (mediaPlayer.isPlaying() && !seeking) {
                controlBar.seekBar.setProgress(positionSeconds());
            }
            // Reposts itself every time, so it runs every 100 ms until removeCallbacks stops it.
            scheduleProgress();
        }
    };

    private void scheduleProgress() {
        handler.postDelayed(progressUpdater, 100);
    }

    private boolean seeking;

    private void releasePlayer() {
        if (!preparing) {
            mediaPlayer.stop();
        }
        // release runs whether or not stop did.
        mediaPlayer.release();

        handler.removeCallbacks(progressUpdater);
    }

    // --------------------------------------------------
    // life cycle
    @Override
    protected MediaFile getFile() {
        // Returns null once every file has been deleted.
        if (files.isEmpty()) {
            return null;
        }
        return currentFile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_audio, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and removed in onDestroyView, so listener callbacks cover the life of
        // the view.
        AppController.INSTANCE.addListener(playerListener);

        controlBar = new PlaybackControlsHolder(findView(R.id.media_control_bar));
        controlBar.seekBar.setOnSeekBarChangeListener(this);
        // This is a placeholder max of 100 until onPrepared replaces it with the duration in
        // seconds. It stays 100 when that duration is not positive.
        controlBar.seekBar.setMax(100);
        controlBar.playPauseView.setOnClickListener(this);
        controlBar.nextView.setOnClickListener(this);
        controlBar.previousView.setOnClickListener(this);

        pageNumText = findView(R.id.page_num_tv);
        pageNumText.setOnClickListener(this);
        findView(R.id.view_mode_view).setVisibility(View.GONE);

        viewPager = findView(R.id.view_pager);
        viewPager.addOnPageChangeListener(pageChangeListener);

        indicatorLayout = findView(R.id.indicator_layout);
        indicatorImageViews[0] = findView(R.id.indicator0_view);
        indicatorImageViews[1] = findView(R.id.indicator1_view);
        indicatorLayout.setVisibility(View.INVISIBLE);
        for (int i = 0; i < indicatorImageViews.length; i++) {
            // A final copy of the loop index, captured by the click listener.
            final int page = i;
            indicatorImageViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page, true);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        EventLogger.logSelectContent("page_in_play_audio");

        viewPager.setOffscreenPageLimit(2); // record button, ad
        adapter = new AdPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        // The no-argument Handler uses the current thread's Looper, here the main thread, and
        // progressUpdater runs on it.
        handler = new Handler();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);

        // loadPlaylist must run before prepareSource, because currentFile returns null until
        // currentIndex has been set.
        loadPlaylist();

        prepareSource();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted to the app's main handler with a 2000 ms delay and not removed on pause. Both
        // methods check isAttached before doing anything.
        AppController.INSTANCE.handlers.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAd();
                showAdIfNeeded();
            }
        }, 2000);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pausing here keeps the icon, the spin and the updater consistent. Nothing restarts
        // playback on return.
        if (mediaPlayer.isPlaying()) {
            togglePlayback();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The player is released with the view; onActivityCreated creates a new one.
        releasePlayer();

        AppController.INSTANCE.removeListener(playerListener);
    }

    // --------------------------------------------------
    // ui event
    @Override
    public void onClick(View v) {
        if (v.equals(controlBar.playPauseView)) {
            togglePlayback();
        } else if (v.equals(controlBar.nextView)) {
            playNext();
        } else if (v.equals(controlBar.previousView)) {
            playPrevious();
        } else if (v.equals(pageNumText)) {
            // Jumps to the first track, or to the last when already on the first. With 3 files,
            // index 1 goes to 0 and index 0 goes to 2.
            if (currentIndex != 0) {
                currentIndex = 0;
                playIndex(currentIndex);
            } else {
                currentIndex = files.size() - 1;
                playIndex(currentIndex);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // try repeat single music
        togglePlayback();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        DebugLog.debug("PlayAudio", "onPrepared");
        preparing = false;

        int s = durationSeconds();
        // A duration that is not positive leaves the previous max; 185000 ms gives a max of 185.
        if (s > 0) {
            controlBar.seekBar.setMax(s);
        }

        // auto start
        togglePlayback();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            int max = controlBar.seekBar.getMax();
            if (max > 0) {
                // Maps the bar position back to milliseconds, using long so duration times
                // progress cannot overflow int. With a duration of 185000 ms, max 185 and progress
                // 60, it seeks to 60000 ms.
                mediaPlayer.seekTo((int) ((long) mediaPlayer.getDuration() * progress / max));
            }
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

    // --------------------------------------------------
    private void playIndex(int index) {
        // The title changes at once. The player is stopped only when playing, then reset to idle
        // so prepareSource can set a new data source.
        updateTitle(index);

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();

            controlBar.showPlayIcon();
            playRecordPage.stopSpin();
            handler.removeCallbacks(progressUpdater);
        }

        mediaPlayer.reset();
        prepareSource();
    }

    @SuppressLint("SetTextI18n")
    private void updateTitle(int index) {
        // The counter is one-based: index 0 of 4 files reads 1/4.
        pageNumText.setText((index + 1) + "/" + files.size());
        MediaFile media = files.get(index);
        titleView.setText(media.getName());
    }

    @Override
    protected void onFileDeleted(MediaFile file) {
        files.remove(file);
        if (files.isEmpty()) {
            if (mediaPlayer.isPlaying()) {
                togglePlayback();
            }
            // With nothing left, the control bar is hidden and the counter and title show the
            // empty state.
            controlBar.getRootView().setVisibility(View.INVISIBLE);
            pageNumText.setText("0/0");
            titleView.setText(R.string.common_no_data);
        } else {
            // The next file now sits at the removed file's index; past the end it wraps to the
            // first. It plays even while the removed file is still preparing.
            if (currentIndex >= files.size()) {
                currentIndex = 0;
            }
            playIndex(currentIndex);
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only the indicator at the selected position is marked selected.
            for (int i = 0; i < indicatorImageViews.length; i++) {
                if (position == i) {
                    indicatorImageViews[i].setSelected(true);
                } else {
                    indicatorImageViews[i].setSelected(false);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
