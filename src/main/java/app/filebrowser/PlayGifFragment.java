/*
 * Shows a swipeable list of GIFs, one PlayGifPageFragment per ViewState item, with a page counter,
 * a full-screen toggle and one ad in adContainer. loadGifs fills the adapter from the fragment
 * arguments, then from the app cache, then from the opened file alone, and moves to the opened
 * file's page. Ads go banner first: requestAd loads the banner key, and a failed banner load
 * starts a native load. refreshAd puts a ready slot into adContainer, hides the container in full
 * screen and dispatches Event(3) whenever the container ends up visible. adPlayer holds the taken
 * slot and receives the fragment's lifecycle callbacks.
 */
package app.filebrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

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
import app.files.ViewState;

import com.renvatec.nomedia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayGifFragment extends FilePreviewFragment {

    private ImageView viewModeButton;
    private LinearLayout adContainer;
    private TextView pageNumText;
    private ViewPager viewPager;
    private GifPagerAdapter adapter;

    /**
     * Starts as the sentinel. Once any take replaces it, refreshAd only shows the container again
     * and takes no new slot.
     */
    private AdSlot adPlayer = AdState.INSTANCE;

    /**
     * Runs after initAds, on each resume, on each loaded ad and on each full-screen toggle.
     */
    private void refreshAd() {
        if (!isAttached()) {
            return;
        }
        if (fullScreen) {
            adContainer.setVisibility(View.GONE);
            return;
        }
        if (!isAdAllowed()) {
            return;
        }

        // A new slot is taken only while the sentinel is in place, banner first and then native.
        // showNativeAd overwrites whatever the banner take left behind.
        if (adPlayer == AdState.INSTANCE) {
            if (showBannerAd()) {
                logPlayAdShow();
            } else if (showNativeAd()) {
                logPlayAdShow();
            }
        } else {
            adContainer.setVisibility(View.VISIBLE);
        }
        // Checked after both branches, so Event(3) is dispatched on every call that leaves the
        // container visible, including repeated resumes.
        if (adContainer.getVisibility() == View.VISIBLE) {
            AppController.INSTANCE.dispatchEvent(new Event(3));
        }
    }

    private boolean isAdAllowed() {
        return isAttached() && AppController.INSTANCE.scanner.isExpired();
    }

    private boolean showBannerAd() {
        if (!isAttached()) {
            return false;
        }
        adPlayer = AppController.INSTANCE.scanner.takeInterstitial("banner_play");
        if (adPlayer instanceof BannerAd) {
            BannerAd ad = (BannerAd) adPlayer;
            ad.attach(null, adContainer);

            adContainer.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    private boolean showNativeAd() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        adPlayer = AppController.INSTANCE.scanner.takeInterstitial("native_play");
        if (adPlayer instanceof NativeAdHolder) {
            NativeAdRenderer holder = (NativeAdHolder) adPlayer;
            // This page uses the mini native layout and keeps every default view id.
            View rootView = activity.getLayoutInflater().inflate(R.layout.ad_native_unified_mini, adContainer, false);
            UnifiedViewIdsBuilder builder = new UnifiedViewIdsBuilder();
            builder.setDefaultIds();
            UnifiedNativeHolder unifiedHolder = new UnifiedNativeHolder(rootView, builder);
            holder.bind(unifiedHolder);

            adContainer.removeAllViews();
            adContainer.addView(unifiedHolder.getRootView());

            adContainer.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    private void initAds() {
        // Loads first, then refreshes at once; the refresh shows an ad only if a slot was already
        // ready.
        requestAd();
        refreshAd();
    }

    private void requestAd() {
        if (!isAdAllowed()) {
            return;
        }

        // No load is started while a slot is held or while either play key already has one ready.
        if (adPlayer != AdState.INSTANCE) {
            return;
        }
        if (AppController.INSTANCE.scanner.isInterstitialReady("native_play") || AppController.INSTANCE.scanner.isInterstitialReady("banner_play")) {
            return;
        }

        // start loading ad
        AppController.INSTANCE.scanner.loadInterstitial("banner_play");
    }


    private boolean fullScreen = false;
    /**
     * Flips the mode, swaps the icon, dispatches Event(5) with the new mode, and lets refreshAd
     * hide or re-show the ad.
     */
    void toggleFullScreen() {
        fullScreen = !fullScreen;
        viewModeButton.setImageResource(fullScreen ? R.drawable.ic_action_full_view_exit : R.drawable.ic_action_full_view);
        AppController.INSTANCE.dispatchEvent(new Event(5, fullScreen));

        refreshAd();
    }

    int currentPage() {
        return viewPager.getCurrentItem();
    }

    boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    protected void onFileDeleted(MediaFile file) {
    }

    @SuppressLint("SetTextI18n")
    private void updatePageText(int position) {
        // The counter uses the adapter count; position 2 of 5 items reads 3/5.
        pageNumText.setText((position + 1) + "/" + adapter.getCount());
        titleView.setText(adapter.titleAt(position));
    }

    private ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updatePageText(position);
        }
    };

    // --------------------------------------------------
    // life cycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_gif, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and removed in onDestroyView.
        AppController.INSTANCE.addListener(adListener);

        adContainer = findView(R.id.ad_container);
        // Stays hidden until refreshAd shows an ad.
        adContainer.setVisibility(View.GONE);

        pageNumText = findView(R.id.page_num_tv);
        viewPager = findView(R.id.view_pager);
        viewPager.addOnPageChangeListener(pageListener);

        // disable bottom panel navigation
        bottomBar.setClickable(false);
        viewModeButton = findView(R.id.view_mode_view);
        viewModeButton.setOnClickListener(clickListener);
        pageNumText.setOnClickListener(clickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        EventLogger.logSelectContent("page_in_play_gif");
        // initAds runs only after this line, so this creation call always goes to the sentinel.
        adPlayer.onActivityCreated(getActivity(), savedInstanceState);

        adapter = new GifPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        loadGifs();
        initAds();
    }

    @Override
    public void onResume() {
        super.onResume();

        adPlayer.onActivityResumed(getActivity());
        refreshAd();
    }

    @Override
    public void onPause() {
        super.onPause();

        adPlayer.onActivityPaused(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        adPlayer.onActivityStarted(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        adPlayer.onActivityStopped(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        AppController.INSTANCE.removeListener(adListener);
        adPlayer.onActivityDestroyed(getActivity());
    }

    private void loadGifs() {
        ArrayList<MediaFile> files = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            files = arguments.getParcelableArrayList("play_gif_files");
        }
        if (files == null || files.isEmpty()) {
            files = (ArrayList<MediaFile>) AppController.INSTANCE.cache.fetch("play_gif_files", true);
        } else {
            // When the arguments supply the list, the cache entry is still fetched, and the result
            // is not used.
            AppController.INSTANCE.cache.fetch("play_gif_files", true);
        }
        adapter.addItems(files);
        // The opened file alone is the list when neither the arguments nor the cache hold one.
        if (adapter.getCount() == 0) {
            adapter.addItems(Collections.singletonList(file));
        }
        adapter.notifyDataSetChanged();
        // Page 0 is labelled first. If the opened file sits elsewhere, setCurrentItem fires
        // onPageSelected, which relabels the counter.
        updatePageText(0);

        int i = adapter.indexOfPage(file);
        if (i != -1) {
            viewPager.setCurrentItem(i, false);
        }
    }

    // --------------------------------------------------
    private class GifPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private final List<ViewState> items = new ArrayList<>();

        GifPagerAdapter(FragmentManager fm) {
            super(fm, 0);
        }

        private ViewState createItem(int type) {
            return new ViewState(type);
        }

        /**
         * Items reporting isSingle show the ad attribution string instead of a file name.
         */
        private String titleAt(int position) {
            ViewState item = items.get(position);
            if (item.isSingle()) {
                return getString(R.string.ad_attribution_text);
            }
            return item.getFile().getName();
        }

        /**
         * Returns POSITION_NONE for a page with no callback, or whose index now holds a different
         * ViewState, so the state adapter rebuilds it after notifyDataSetChanged. Otherwise the
         * default result stands.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object instanceof PageFragment) {
                PageFragment pageFragment = (PageFragment) object;
                if (pageFragment.pageCallback == null) {
                    return POSITION_NONE;
                }
                int position = pageFragment.getPageIndex();
                int size = items.size();
                if (size > 0 && position >= 0 && position < size) {
                    ViewState item = items.get(position);
                    if (item != pageFragment.pageCallback) {
                        return POSITION_NONE;
                    }
                }
            }
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new page and passes in the host, its ViewState and its index;
            // getItemPosition later checks that index.
            PlayGifPageFragment fragment = new PlayGifPageFragment();
            ViewState item = items.get(position);
            fragment.setHost(PlayGifFragment.this);
            fragment.setPageCallback(item);
            fragment.setPageIndex(position);
            return fragment;
        }

        private void addItems(List<MediaFile> files) {
            if (files != null) {
                for (MediaFile file : files) {
                    // Every file item is created with type 2.
                    ViewState item = createItem(2);
                    item.setFile(file);
                    items.add(item);
                }
            }
        }

        private int indexOfPage(MediaFile file) {
            int index = 0;
            while (true) {
                if (index >= items.size()) {
                    return -1;
                }
                // Compares by reference, so only the same MediaFile instance matches. An equal but
                // separate object gives -1, and the pager stays on page 0.
                if (items.get(index).getFile() == file) {
                    break;
                }
                index++;
            }
            return index;
        }
    }

    private final SessionListener adListener = new SessionListenerAdapter() {

        @Override
        public void onAdLoaded(String path, AdSlot adDisplay) {
            refreshAd();
        }

        @Override
        public void onAdFailed(String text) {
            String slot = text;
            // A failed banner load starts a native load, if ads are still allowed. Other keys are
            // ignored here.
            if ("banner_play".equals(slot)) {
                if (isAdAllowed()) {
                    AppController.INSTANCE.scanner.loadNativeBanner("native_play");
                }
            }
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(viewModeButton)) {
                toggleFullScreen();
            } else if (v.equals(pageNumText)) {
                // Tapping the counter jumps to the last page from the first, and to the first from
                // any other page.
                if (viewPager.getCurrentItem() == 0) {
                    viewPager.setCurrentItem(adapter.getCount() - 1, true);
                } else {
                    viewPager.setCurrentItem(0, true);
                }
            }
        }
    };
}
