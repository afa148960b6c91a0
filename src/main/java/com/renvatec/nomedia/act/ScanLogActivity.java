/*
 * Shows a list of scanned media files under a tips header and mixes ads into it as the user
 * scrolls. The files come from the launching intent, or from the app cache when the intent has
 * none, and they go into one item list that the adapter reads. Ad requests go out through the
 * shared AdManager, and its results come back through the session listener, which calls insertAd()
 * to place one ad at a gap that grows with the number of ads shown. Subclasses supply the header
 * text, the total-count display and what to do once a file is opened.
 */
package com.renvatec.nomedia.act;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;

import ads.nativead.AdManager;
import ads.nativead.AdSlot;
import ads.nativead.AdState;
import ads.nativead.AdTracker;
import ads.nativead.BannerAd;
import ads.nativead.NativeAdHolder;
import ads.nativead.UnifiedNativeHolder;
import ads.nativead.UnifiedViewIdsBuilder;

import app.core.AppController;
import app.core.SessionListener;
import app.core.SessionListenerAdapter;
import app.files.MediaFile;
import app.image.FileIntents;
import app.image.MediaTypes;
import app.image.ViewUtils;
import app.ui.ItemViewHolder;

import com.renvatec.nomedia.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ScanLogActivity extends BaseActivity {
    /**
     * Every file shown; canLoadMoreAd() also checks that this list is not empty.
     */
    private final List<MediaFile> mediaFiles = new ArrayList<>();
    /**
     * Backing list for the adapter: the header is at index 0, then the files in order, with ad
     * items inserted between them later.
     */
    private final List<ListItem> items = new ArrayList<>();
    private ScanLogAdapter adapter;
    /**
     * Collects every ad placed in the list; its size sets the gap between ads and caps them at
     * nine, and onDestroy releases them all.
     */
    private final AdTracker adTracker = new AdTracker(this);
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Toolbar toolbar;
    /**
     * Index in items of the last inserted ad, or -1 until the first one is placed; while it is -1
     * scrolling never triggers a new request.
     */
    private int lastAdPosition = -1;
    /**
     * True while a request is out, so that a second load or an insert waits until the listener
     * reports a result.
     */
    private boolean adLoading = false;
    /**
     * Counts failed loads across the activity's life; after ten failures the listener stops
     * re-requesting.
     */
    private int retryCount = 0;
    private final RequestOptions loadingPlaceholderOptions = RequestOptions.placeholderOf(R.drawable.loading_img);

    /**
     * Reacts only to the two keys this screen requests, so results meant for other screens sharing
     * AppController are ignored.
     */
    private final SessionListener scanLogListener = new SessionListenerAdapter() {
        @Override
        public void onAdLoaded(String key, AdSlot adHolder) {
            if("banner_scan_log".equals(key) || "native_scan_log".equals(key)) {
                adLoading = false;
                insertAd();
            }
        }

        @Override
        public void onAdFailed(String key) {
            if("banner_scan_log".equals(key) || "native_scan_log".equals(key)) {
                adLoading = false;
                // A failure re-requests at once, up to ten times, and loadAd() itself picks the
                // format again at random.
                if(retryCount < 10) {
                    ++retryCount; loadAd();
                }
            }
        }
    };

    /**
     * Tries to place an already loaded ad whenever scrolling stops, and asks for a new ad once the
     * user has moved well past the last one.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                insertAd();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            /* 滑过上一个广告位置足够远时继续请求广告 */
            if(lastAdPosition == -1) {
                return;
            }

            // With a non-zero count of tracked ads and lastAdPosition 20, one tracked ad gives a
            // gap of 18, so a request goes out once the first visible row passes 38.
            int position = layoutManager.findFirstVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                return;
            }

            int interval = getAdInterval();
            if(position > lastAdPosition + interval) {
                loadAd();
            }
        }
    };

    /**
     * At most nine ads: the check passes while the tracker holds 0 to 8.
     */
    private boolean canLoadMoreAd() {
        return !adLoading && adTracker.size() <= 8 && !mediaFiles.isEmpty();
    }

    private int getAdInterval() {
        // With n tracked ads the gap is 16 + 2n, plus 12 when n is even: n=0 gives 28, n=1 gives
        // 18, n=2 gives 32, n=3 gives 22; the max keeps it at 16 or more.
        int interval = 16 + 2 * adTracker.size();
        return Math.max(16, adTracker.size() % 2 == 0 ? interval + 12 : interval);
    }

    private void loadAd() {
        if(canLoadMoreAd()) {
            adLoading = true;

            // Picks one of the two ad formats at random for each request, each with its own key.
            if(AppController.INSTANCE.random.nextBoolean()) {
                AppController.INSTANCE.scanner.loadInterstitial("banner_scan_log");
            } else {
                AppController.INSTANCE.scanner.loadNativeBanner("native_scan_log");
            }
        }
    }

    /**
     * Places one loaded ad, if any, into items near the top of the visible rows, keeping the gap
     * from getAdInterval() after the previous ad.
     */
    private void insertAd() {
        // Also guards onResume after onCreate has called finish(), when the list views and the
        // adapter were never set up.
        if(isFinishing()) {
            return;
        }
        if(!canLoadMoreAd()) {
            return;
        }

        AdManager adManager = AppController.INSTANCE.scanner;
        // Tries the native key first and falls back to the banner key; AdState.INSTANCE from both
        // means nothing is ready, and a null or unknown holder falls through to the adItem null
        // check.
        AdSlot adHolder = adManager.takeInterstitial("native_scan_log");
        if(adHolder == null || adHolder == AdState.INSTANCE) {
            adHolder = adManager.takeInterstitial("banner_scan_log");
        }
        if(adHolder == AdState.INSTANCE) {
            return;
        }

        ListItem adItem = null;
        if (adHolder instanceof NativeAdHolder) {
            adItem = new NativeAdItem((NativeAdHolder) adHolder);
        } else if (adHolder instanceof BannerAd) {
            adItem = new BannerAdItem((BannerAd) adHolder);
        }
        if(adItem == null) {
            return;
        }

        // Counted only once an item exists for it, so ads that cannot be shown do not widen the
        // gap.
        adTracker.track(adHolder);

        // Never above index 3, so the header and the first two files stay above an ad; for
        // example, first visible 10 gives 12, but with lastAdPosition 20 and a gap of 18 it moves
        // to 38.
        int position = Math.max(3, layoutManager.findFirstVisibleItemPosition() + 2);
        if(lastAdPosition != -1) {
            // 广告之间至少间隔16条数据
            int interval = getAdInterval();
            if(position - lastAdPosition < interval) {
                position = lastAdPosition + interval;
            }
        }
        // 有可能广告的位置已经超过了列表的最后一条数据，这种情况会在数据列表的后面追加广告
        if(position >= items.size()) {
            items.add(adItem);
            position = items.size() - 1;
        } else {
            items.add(position, adItem);
        }
        lastAdPosition = position;
        adapter.notifyItemInserted(position);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Attached before the base class's onCreate runs.
        AppController.INSTANCE.attach(getApplicationContext());
        super.onCreate(savedInstanceState);
        AppController.INSTANCE.addListener(scanLogListener);

        // The intent extra takes priority; the cache under the same key is used only when the
        // extra is missing or empty.
        List<MediaFile> logFiles = getIntent().getParcelableArrayListExtra("scan_log_media_files");
        if(logFiles == null || logFiles.isEmpty()) {
            logFiles = AppController.INSTANCE.cache.fetch("scan_log_media_files", false);
        }

        // Finishes before any view or adapter is created, so the isFinishing() check in insertAd
        // has to hold; the listener added above is still removed in onDestroy.
        if(logFiles == null || logFiles.isEmpty()) {
            finish();
            return;
        }

        setContentView(R.layout.act_scan_media_log);
        setTotalCount(logFiles.size());
        mediaFiles.addAll(logFiles);

        recyclerView = findViewById(R.id.scan_log_list_view);
        toolbar = findViewById(R.id.titleToolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(ViewUtils.getTintedDrawable(this, R.drawable.ic_arrow_back));
            actionBar.setTitle(R.string.scan_loss_act_title);
        }

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ScanLogAdapter();

        // The header must be at index 0, before the files, for ads to land at index 3 or later.
        items.add(new HeaderItem());
        for(MediaFile mediaFile : mediaFiles) {
            items.add(new FileItem(mediaFile));
        }

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        // First request; later ones come from scrolling and from the failure retries.
        loadAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppController.INSTANCE.removeListener(scanLogListener);
        // Releases every ad the tracker holds, including ones already scrolled out of view.
        adTracker.destroyAll(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Places an ad that loaded while the screen was paused.
        insertAd();
    }

    /**
     * Opens the file in a viewer through FileIntents and then lets the subclass react.
     */
    private void onFileSelected(MediaFile mediaFile) {
        FileIntents.viewFile(this, mediaFile);
        openFile(mediaFile);
    }


    /**
     * Gets the number of log files before any file is added to mediaFiles.
     */
    protected abstract void setTotalCount(int size);

    protected abstract void openFile(MediaFile mediaFile);

    protected abstract int getTipsResId();

    /**
     * Type codes are 0 for a file, 1 for the header, 2 for a native ad and 3 for a banner;
     * getItemViewType returns them and onCreateViewHolder switches on them, so all three must
     * agree.
     */
    private static class ListItem {
        private final int type;

        int getType() {
            return type;
        }

        private ListItem(int type) {
            this.type = type;
        }
    }

    private static class HeaderItem extends ListItem {
        private HeaderItem() {
            super(1);
        }
    }

    private static class BannerAdItem extends ListItem {
        private final BannerAd bannerAd;

        BannerAdItem(BannerAd bannerAd) {
            super(3);
            this.bannerAd = bannerAd;
        }

        BannerAd getBannerAd() {
            return bannerAd;
        }
    }

    private static class NativeAdItem extends ListItem {
        private final NativeAdHolder nativeAd;

        NativeAdItem(NativeAdHolder nativeAd) {
            super(2);
            this.nativeAd = nativeAd;
        }

        NativeAdHolder getNativeAd() {
            return nativeAd;
        }
    }

    private static class FileItem extends ListItem {
        private final MediaFile file;

        public MediaFile getFile() {
            return file;
        }

        private FileItem(MediaFile file) {
            super(0);
            this.file = file;
        }
    }

    private class FileViewHolder extends BaseViewHolder {
        /**
         * Java runs these field initializers after super() returns, so the inflated root view
         * already exists when findView is called.
         */
        private ImageView previewView = findView(R.id.file_preview_iv);
        private ImageView playView = findView(R.id.play_view);
        private TextView nameView = findView(R.id.file_name_tv);
        private TextView pathView = findView(R.id.file_path_tv);
        private FileItem currentItem;

        FileViewHolder(ViewGroup parent) {
            super(getLayoutInflater().inflate(R.layout.scan_log_file_item, parent, false));
            // Reads currentItem when clicked, so a click opens whichever file the holder is bound
            // to at that time.
            getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    outerActivity().onFileSelected(currentItem.getFile());
                }
            });
        }

        @Override
        void onRecycled() {
            super.onRecycled();
            currentItem = null;
            previewView.setImageDrawable(null);
            playView.setImageDrawable(null);
        }

        void bind(FileItem fileItem) {
            // Checks identity, so binding the same item again skips the thumbnail reload;
            // onRecycled clears currentItem so the next bind always reloads.
            if(this.currentItem != fileItem) {
                this.currentItem = fileItem;
                nameView.setText(currentItem.getFile().getName());
                pathView.setText(currentItem.getFile().getAbsolutePath());
                MediaTypes.loadThumbnail(outerActivity(), currentItem.getFile(), previewView, loadingPlaceholderOptions);
                if (MediaTypes.isVideoOrAudioFile(currentItem.getFile())) {
                    playView.setVisibility(View.VISIBLE);
                    ViewUtils.loadPlayIcon(outerActivity(), playView);
                } else {
                    playView.setVisibility(View.INVISIBLE);
                }
            }
        }

        final ScanLogActivity outerActivity() {
            return ScanLogActivity.this;
        }
    }

    private class HeaderViewHolder extends BaseViewHolder {
        HeaderViewHolder(ViewGroup parent) {
            // The tips text is set once, from the subclass, when the holder is created, which is
            // why bind has nothing to do.
            super(getLayoutInflater().inflate(R.layout.list_head_scan_log_tips, parent, false));
            TextView tipsView = findView(R.id.tips_tv);
            tipsView.setText(getTipsResId());
        }

        void bind(HeaderItem headItem) {

        }
    }

    private class BannerAdViewHolder extends BaseViewHolder {
        private BannerAdItem bannerItem;
        private LinearLayout adContainer = findView(R.id.ad_container);

        BannerAdViewHolder(ViewGroup parent) {
            super(getLayoutInflater().inflate(R.layout.scan_log_banner_item, parent, false));
        }

        @Override
        void onRecycled() {
            super.onRecycled();
            this.bannerItem = null;
            adContainer.removeAllViews();
        }

        void bind(BannerAdItem adItem) {
            if(this.bannerItem != adItem) {
                this.bannerItem = adItem;
                // Clears the container first, so a reused holder shows only the banner for the
                // current item.
                adContainer.removeAllViews();
                this.bannerItem.getBannerAd().attachTo(adContainer);
            }
        }
    }

    private class NativeAdViewHolder extends BaseViewHolder {
        private UnifiedNativeHolder adView;
        private NativeAdItem nativeAdItem;

        NativeAdViewHolder(ViewGroup adParent) {
            super(getLayoutInflater().inflate(R.layout.ad_native_unified_scan_log, adParent, false));
            View view = getRootView();
            UnifiedViewIdsBuilder builder = new UnifiedViewIdsBuilder();
            builder.setDefaultIds();
            adView = new UnifiedNativeHolder(view, builder);
        }

        @Override
        void onRecycled() {
            super.onRecycled();
            this.nativeAdItem = null;
            adView.clearImages();
        }

        void bind(NativeAdItem nativeAdItem) {
            if(this.nativeAdItem != nativeAdItem) {
                this.nativeAdItem = nativeAdItem;
                this.nativeAdItem.getNativeAd().bind(adView);
            }
        }
    }


    private static abstract class BaseViewHolder extends ItemViewHolder {
        BaseViewHolder(View rootView) {
            super(rootView);
        }

        void onRecycled() {

        }
    }

    private class ScanLogAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The casts below hold only because getItemViewType reports each item's type, so
            // RecyclerView passes a holder made for that type.
            ListItem item = items.get(position);

            if(item instanceof FileItem) {
                FileItem fileItem = (FileItem) item;
                ((FileViewHolder) holder).bind(fileItem);

            } else if(item instanceof HeaderItem) {
                HeaderItem headItem = (HeaderItem) item;
                ((HeaderViewHolder) holder).bind(headItem);

            } else if(item instanceof BannerAdItem) {
                ((BannerAdViewHolder) holder).bind((BannerAdItem) item);

            } else if(item instanceof NativeAdItem) {
                ((NativeAdViewHolder) holder).bind((NativeAdItem) item);

            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final BaseViewHolder viewHolder;
            switch (viewType) {
                case 0: {
                    viewHolder = new FileViewHolder(parent);
                    break;
                }
                case 1: {
                    viewHolder = new HeaderViewHolder(parent);
                    break;
                }
                case 2: {
                    viewHolder = new NativeAdViewHolder(parent);
                    break;
                }
                case 3: {
                    viewHolder = new BannerAdViewHolder(parent);
                    break;
                }
                default:
                    throw new IllegalArgumentException("new view type?");
            }

            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onViewRecycled(BaseViewHolder holder) {
            super.onViewRecycled(holder);
            // Lets each holder drop its bound item and images when RecyclerView reuses it.
            holder.onRecycled();
        }
    }
}
