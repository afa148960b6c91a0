/*
 * Full-screen, swipeable image viewer whose pager adapter holds one page state per image, plus ad
 * pages that are spliced in as ads arrive. The image list comes from the intent or from the
 * controller cache under "fs_play_image_files". The page whose path matches the requested file is
 * selected, and the title shows "(n/total)name". Page and scroll events decide when the info
 * controls auto-hide and when another ad is requested. A controller listener hands loaded ads to
 * loadAd, which inserts them at least 8 pages after the previous ad. The adapter, currentFilePath
 * and lastAdPosition are shared by all of these paths.
 */
package com.renvatec.nomedia.act;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ads.nativead.AdSlot;
import ads.nativead.AdState;
import ads.nativead.AdTracker;
import app.analytics.EventLogger;
import app.base.Event;
import app.core.AppController;
import app.core.SessionListener;
import app.core.SessionListenerAdapter;
import app.files.MediaFile;
import app.files.ViewState;
import app.filebrowser.FullScreenAdFragment;
import app.filebrowser.MoreItemHolder;
import app.filebrowser.PageFragment;
import app.filebrowser.PlayImageFullscreenFragment;
import app.image.ViewUtils;
import app.logging.DebugLog;

import com.renvatec.nomedia.R;
import com.renvatec.nomedia.view.ZoomOutPageTransformer;

import java.util.ArrayList;
import java.util.List;

public class PlayImageActivity extends BaseActivity {

    /**
     * Its icon closes the screen, its more view flips the orientation, and its title jumps between
     * the first and last page.
     */
    private MoreItemHolder titleBar;
    private View controlInfoView;
    private ViewPager viewPager;
    private View playImageView;
    private PlayPagerAdapter pagerAdapter;
    /**
     * Counts adapter rebuilds after failed data-set notifications; resetAdapter stops rebuilding
     * once this exceeds 3, so at most four rebuilds happen.
     */
    private int adapterResetCount = 0;
    /**
     * Path of the last image page shown; ad pages leave it unchanged. It is used to reselect the
     * page after restore, to save state and to report the close event.
     */
    private String currentFilePath = null;
    /**
     * Every image file added to the adapter, without ad pages; it is re-cached on save so a
     * recreated screen can rebuild its pages.
     */
    private final ArrayList<MediaFile> files = new ArrayList<>();
    /**
     * True while the info view is hidden and the window is full screen. setControlsHidden ignores
     * a call that matches this value.
     */
    private boolean controlsHidden = false;
    private boolean portrait = true;
    /**
     * Holds every ad passed to loadAd. Its size caps ads at fewer than 8 and widens the page gap
     * between requests; all tracked ads are destroyed in onDestroy.
     */
    private final AdTracker adTracker = new AdTracker(this);
    /**
     * Adapter index of the most recently inserted ad, or -1 until one is inserted; while it is -1,
     * page swipes never request a new ad.
     */
    private int lastAdPosition = -1;

    /**
     * The file list travels through the controller cache rather than the intent, and only the path
     * of the starting file is put in an extra. A context that is not an activity needs NEW_TASK to
     * start an activity.
     */
    public static void launch(Context context, ArrayList<MediaFile> imgFiles, MediaFile mediaFile) {
        final Intent intent = new Intent(context, com.renvatec.nomedia.act.PlayImageActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        AppController.INSTANCE.cache.put("fs_play_image_files", imgFiles);
        if (mediaFile != null) {
            intent.putExtra("play_image_current", mediaFile.getPath());
        }
        context.startActivity(intent);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The close icon reports the close event before finishing.
            if (view.equals(titleBar.icon)) {
                reportClosed();
                PlayImageActivity.this.finish();
            } else if (view.equals(titleBar.moreView)) {
                toggleOrientation();
            } else if (view.equals(titleBar.title)) {
                if (viewPager.getCurrentItem() == 0) {
                    viewPager.setCurrentItem(pagerAdapter.getCount() - 1, true);
                } else {
                    viewPager.setCurrentItem(0, true);
                }
            }
        }
    };

    /**
     * Controller callbacks for ads and app events; it is registered in onCreate and removed in
     * onDestroy.
     */
    private final SessionListener adEventListener = new SessionListenerAdapter() {
        @Override
        public void onAdLoaded(String filePath, AdSlot cachedAd) {
            // The callback's first argument is used as the ad key; only "native_play_fs" and
            // "banner_play" lead to an inserted ad.
            loadAd(filePath);
        }

        @Override
        public void onAdFailed(String key) {
            // When the native fullscreen ad fails, the "banner_play" ad is requested instead,
            // under the same limits as any other ad.
            if ("native_play_fs".equals(key) && canShowAd()) {
                AppController.INSTANCE.scanner.loadInterstitial("banner_play");
            }
        }

        @Override
        public void onEvent(Event event) {
            // Event code 14 brings the controls back into view.
            if (event.code == 14) {
                setControlsHidden(false);
            }
        }
    };

    /**
     * An ad may be shown only while the screen is not finishing, fewer than 8 ads are tracked and
     * the scanner's isExpired check passes.
     */
    private boolean canShowAd() {
        return !isFinishing() && adTracker.size() < 8 && AppController.INSTANCE.scanner.isExpired();
    }

    /**
     * An ad already ready under either key is inserted after 4 s, with the native one preferred.
     * Otherwise a native banner is requested after 2 s, and it comes back through onAdLoaded.
     */
    private void scheduleInitialAd() {
        String adSlotTag = app.core.AppController.INSTANCE.scanner.isInterstitialReady("native_play_fs") ? "native_play_fs" :
                app.core.AppController.INSTANCE.scanner.isInterstitialReady("banner_play") ? "banner_play" : null;
        if (adSlotTag != null) {
            final String target = adSlotTag;
            app.core.AppController.INSTANCE.handlers.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAd(target);
                }
            }, 4000L);
        } else {
            app.core.AppController.INSTANCE.handlers.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFullscreenAd();
                }
            }, 2000L);
        }
    }

    private void showFullscreenAd() {
        if (canShowAd()) {
            app.core.AppController.INSTANCE.scanner.loadNativeBanner("native_play_fs");
        }
    }

    /**
     * Returns false when there is no adapter yet or no image page has currentFilePath, which
     * includes a null path; the caller then falls back to another page.
     */
    private boolean selectCurrentFile() {
        if (pagerAdapter != null) {
            int position = pagerAdapter.indexOf(currentFilePath);
            if (position != -1) {
                viewPager.setCurrentItem(position, false);
                // The pager reports no page change when the position is already current (page 0).
                showPosition(position);
                return true;
            }
        }
        return false;
    }

    private void loadFilesFromIntent() {
        ArrayList<MediaFile> fileList = null;
        final Intent intent = getIntent();
        // Runs on first creation and on recreation alike; the path may later be replaced by
        // onRestoreInstanceState.
        if (intent != null) {
            fileList = intent.getParcelableArrayListExtra("fs_play_image_files");
            currentFilePath = intent.getStringExtra("play_image_current");
        }
        // The cached list is fetched in both branches, but its value is kept only when the intent
        // carried no list.
        if (fileList == null || fileList.isEmpty()) {
            fileList = AppController.INSTANCE.cache
                    .fetch("fs_play_image_files", true);
        } else {
            AppController.INSTANCE.cache
                    .fetch("fs_play_image_files", true);
        }
        pagerAdapter.addFiles(fileList);
        pagerAdapter.notifyDataSetChanged();
        // With no pages there is nothing to show, so the screen closes. When the requested file is
        // not found, the first page's title is shown instead.
        if (pagerAdapter.getCount() > 0) {
            if (!selectCurrentFile()) {
                showPosition(0);
            }
        } else {
            finish();
        }
    }

    /**
     * Sends event code 7 with the path of the last image shown; nothing is sent if no image page
     * was ever shown.
     */
    private void reportClosed() {
        if (!TextUtils.isEmpty(currentFilePath)) {
            AppController.INSTANCE.dispatchEvent(new Event(7, currentFilePath));
        }
    }

    @Override
    public void onBackPressed() {
        reportClosed();
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (!TextUtils.isEmpty(currentFilePath)) {
                outState.putString("play_image_current", currentFilePath);
            }
        }
        AppController.INSTANCE.cache
                     .put("fs_play_image_files", new ArrayList<MediaFile>(files));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            currentFilePath = savedInstanceState.getString("play_image_current");
            selectCurrentFile();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent call attaches the screen to the controller before the listener is added
        // below.
        super.onCreate(savedInstanceState);
        EventLogger.logSelectContent("page_show_play_img_fs");
        AppController.INSTANCE.addListener(adEventListener);
        int orientation = getResources().getConfiguration().orientation;
        DebugLog.debug("PlayImageFS", "orientation: " + orientation);
        portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        setContentView(R.layout.act_play_image_fullscreen);
        playImageView = findViewById(R.id.act_play_image);
        playImageView.setOnClickListener(clickListener);
        titleBar = new MoreItemHolder(findViewById(R.id.title_layout));
        titleBar.icon.setOnClickListener(clickListener);
        titleBar.moreView.setOnClickListener(clickListener);
        titleBar.title.setOnClickListener(clickListener);
        controlInfoView = findViewById(R.id.control_info_layout);
        controlInfoView.setClickable(false);
        viewPager = findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(pageChangeListener);
        pagerAdapter = new PlayPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // Forcing the flag to true makes the following call actually show the controls and leave
        // full screen, since an unchanged state returns early.
        controlsHidden = true;
        setControlsHidden(false);
        scheduleHideControls();
        // Files are loaded before any ad is scheduled, because an empty list finishes the screen
        // and canShowAd then refuses every ad.
        loadFilesFromIntent();
        scheduleInitialAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppController.INSTANCE.removeListener(adEventListener);
        viewPager.removeCallbacks(hideControlsTask);
        adTracker.destroyAll(this);
    }

    private final ViewPager.SimpleOnPageChangeListener pageChangeListener
            = new ViewPager.SimpleOnPageChangeListener() {
        // A new ad is requested only after an ad has been inserted and the user is more than
        // max(8, 4 × tracked ads) pages past it. For example, with 3 tracked ads the gap is 12, so
        // if the last ad sits at index 10, reaching page 23 triggers a request.
        @Override
        public void onPageSelected(int position) {
            showPosition(position);
            int minGap = Math.max(8,
                    adTracker.size() * 4);
            if (lastAdPosition != -1 && (position - lastAdPosition) > minGap) {
                showFullscreenAd();
            }
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            super.onPageScrolled(position, offset, offsetPixels);
        }

        // Any drag or settle shows the controls. Once idle on an image page, they hide after 4 s;
        // on an ad page they stay shown, and the pending hide is cancelled.
        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
            if (state != ViewPager.SCROLL_STATE_IDLE) {
                setControlsHidden(false);
            } else {
                int position = viewPager.getCurrentItem();
                if (!pagerAdapter.isAd(position)) {
                    scheduleHideControls();
                } else {
                    setControlsHidden(false);
                }
            }
        }
    };

    /**
     * Pages are ViewState objects: type 2 holds an image file, and type 1 holds an ad, which
     * isSingle reports. The state is not saved (see saveState), so pages are rebuilt from the
     * cached file list.
     */
    private class PlayPagerAdapter extends FragmentStatePagerAdapter {
        private final List<ViewState> items = new ArrayList<>();

        PlayPagerAdapter() {
            // With this behaviour, the pager updates fragments through setUserVisibleHint rather
            // than through lifecycle limits.
            super(PlayImageActivity.this.getSupportFragmentManager(), BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        /**
         * The new adapter shares the same ViewState objects, so pages keep their identity after a
         * rebuild.
         */
        PlayPagerAdapter copy() {
            PlayPagerAdapter out = new PlayPagerAdapter();
            out.items.addAll(items);
            return out;
        }

        /**
         * Each fragment keeps its state and index, so getItemPosition can later tell whether the
         * page at that index has changed.
         */
        @Override
        public Fragment getItem(int position) {
            ViewState vs = items.get(position);
            PageFragment f;
            if (vs.isSingle()) {
                f = new FullScreenAdFragment();
            } else {
                f = new PlayImageFullscreenFragment();
            }
            f.setPageCallback(vs);
            f.setPageIndex(position);
            return f;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Replaces the activity's adapter with a copy and attaches it to the pager. The current
         * item is clamped to 0 when out of range, and the title is refreshed.
         */
        private void resetAdapter() {
            if (adapterResetCount > 3) {
                return;
            }
            adapterResetCount++;
            pagerAdapter = pagerAdapter.copy();
            viewPager.setAdapter(pagerAdapter);
            if (pagerAdapter.getCount() > 0) {
                int position = viewPager.getCurrentItem();
                if (position < 0 || position >= pagerAdapter.getCount()) {
                    position = 0;
                    viewPager.setCurrentItem(0);
                }
                showPosition(position);
            }
        }

        /**
         * A fragment whose state is null, or whose index now holds a different state, is reported
         * as POSITION_NONE so the pager rebuilds it. For example, an ad inserted at 3 moves the
         * image formerly at 3 to 4, so the fragment still at index 3 no longer matches. Fragments
         * that match, or whose index is out of range, fall through to the default.
         */
        @Override
        public int getItemPosition(Object item) {
            if (item instanceof PageFragment) {
                ViewState vs = ((PageFragment) item).pageCallback;
                if (vs == null) {
                    return POSITION_NONE;
                }
                int idx = ((PageFragment) item).getPageIndex();
                if (!items.isEmpty() && idx >= 0 && idx < items.size()) {
                    ViewState found = items.get(idx);
                    if (found != vs) {
                        return POSITION_NONE;
                    }
                }
            }
            return super.getItemPosition(item);
        }

        @Override
        public void notifyDataSetChanged() {
            try {
                super.notifyDataSetChanged();
            } catch (IllegalArgumentException e) {
                DebugLog.logException(e);
                resetAdapter();
            }
        }

        private ViewState itemAt(int position) {
            return items.get(position);
        }

        private boolean isAd(int position) {
            return items.get(position).isSingle();
        }

        /**
         * Ad pages show the ad attribution text instead of a file name.
         */
        private String getTitle(final int position) {
            ViewState vs = items.get(position);
            return vs.isSingle() ? getString(R.string.ad_attribution_text) : vs.getFile().getName();
        }

        /**
         * A null list is ignored. Each file is also appended to the activity's files list, which
         * is what gets cached on save.
         */
        private void addFiles(List<MediaFile> fl) {
            if (fl != null) {
                files.addAll(fl);
                for (MediaFile fs : fl) {
                    final ViewState vs = newItem(2);
                    vs.setFile(fs);
                    items.add(vs);
                }
            }
        }

        private ViewState newItem(int type) {
            final ViewState vs = new ViewState(type);
            return vs;
        }

        /**
         * Matches by identity, so the same ad object is never inserted twice.
         */
        private boolean containsAd(AdSlot cachedAd) {
            for (final ViewState vs : items) {
                if (vs.isSingle() && (vs.getAd() == cachedAd)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Inserts the ad after the current page, but no closer than 8 pages after the last inserted ad.
         */
        private int insertAd(AdSlot cachedAd) {
            // A duplicate ad returns -1, and loadAd then leaves lastAdPosition unchanged.
            if (containsAd(cachedAd)) {
                return -1;
            }
            final ViewState vs = newItem(1);
            vs.setAd(cachedAd);
            final int pos = viewPager.getCurrentItem();
            int insertAt = pos + 1;
            // For example, with the current page at 3 and the last ad at 5, insertAt 4 is too
            // close, so it becomes 13. If only 10 items exist, the ad is appended at index 10.
            if ((lastAdPosition != -1) && ((insertAt - lastAdPosition) < 8)) {
                insertAt = lastAdPosition + 8;
            }
            // When the pushed-back index is past the end, the ad is appended, and its real
            // position is returned.
            if (insertAt < items.size()) {
                items.add(insertAt, vs);
            } else {
                insertAt = items.size();
                items.add(vs);
            }
            // Goes through the overriding notify, so a pager exception leads to an adapter
            // rebuild.
            notifyDataSetChanged();
            return insertAt;
        }

        /**
         * Returns the first image page whose path equals the argument, skipping ads, or -1 when
         * none matches.
         */
        private int indexOf(String filePath) {
            int idx = -1;
            int i = 0;
            for (final ViewState vs : items) {
                if (!vs.isSingle() && (vs.getFile().getPath().equals(filePath))) {
                    idx = i;
                    break;
                }
                i++;
            }
            return idx;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    private void loadAd(String key) {
        if (isFinishing()) {
            return;
        }
        // Checked again because the ad may arrive long after it was requested.
        if (!canShowAd()) {
            return;
        }
        final AdSlot cachedAd;
        // Only the two known keys take an ad. Any other key yields the AdState.INSTANCE
        // placeholder, which is neither tracked nor inserted.
        if ("native_play_fs".equals(key)) {
            cachedAd = app.core.AppController.INSTANCE.scanner.takeInterstitial("native_play_fs");
        } else if ("banner_play".equals(key)) {
            cachedAd = app.core.AppController.INSTANCE.scanner.takeInterstitial("banner_play");
        } else {
            cachedAd = AdState.INSTANCE;
        }
        if (cachedAd != AdState.INSTANCE) {
            adTracker.track(cachedAd);
            final int pos = pagerAdapter.insertAd(cachedAd);
            if (pos != -1) {
                lastAdPosition = pos;
            }
            adTracker.size();
        }
    }

    /**
     * Indexes outside the adapter are ignored. For index 2 of 10 items, the title reads "(3/10)"
     * followed by the page's name. Only image pages update currentFilePath.
     */
    private void showPosition(int position) {
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            final StringBuilder sb = new StringBuilder("(");
            sb.append(position + 1).append("/").append(pagerAdapter.getCount()).append(")")
               .append(pagerAdapter.getTitle(position));
            titleBar.title.setText(sb);
            final ViewState vs = pagerAdapter.itemAt(position);
            if (!vs.isSingle()) {
                currentFilePath = vs.getFile().getPath();
            }
        }
    }

    /**
     * Removing the pending task first restarts the 4 s countdown on each call instead of stacking
     * hides.
     */
    private void scheduleHideControls() {
        viewPager.removeCallbacks(hideControlsTask);
        viewPager.postDelayed(hideControlsTask, 4000L);
    }

    private void setControlsHidden(boolean hidden) {
        if (isFinishing()) {
            return;
        }
        // Any pending hide is cancelled even when the state is unchanged, so showing the controls
        // also stops an auto-hide.
        viewPager.removeCallbacks(hideControlsTask);
        // True hides the info view and enters full screen.
        if (controlsHidden == hidden) {
            return;
        }
        controlsHidden = hidden;
        if (hidden) {
            controlInfoView.setVisibility(View.INVISIBLE);
        } else {
            controlInfoView.setVisibility(View.VISIBLE);
        }
        ViewUtils.setFullScreen(this, hidden);
    }

    /**
     * The flag starts from the configuration read in onCreate, and each tap locks the screen to
     * the opposite fixed orientation.
     */
    private void toggleOrientation() {
        portrait = !(portrait);
        if (portrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Posted on the pager by scheduleHideControls and removed in onDestroy.
     */
    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            setControlsHidden(true);
        }
    };
}
