/*
 * Runs an image slideshow: a ViewPager backed by a FragmentStatePagerAdapter whose ordered list of
 * ViewState items holds file pages (type 2, shown by PlayImagePageFragment) and ad pages (type 1,
 * for which isSingle() is true, shown by PlayImageAdFragment). onViewCreated wires the views and
 * the session listener. onActivityCreated builds the tracker and adapter, loads the file list from
 * the arguments or the app cache, and schedules the first ad. Ads are taken on resume, when the
 * scanner reports a load, and when the user pages far past the last ad; each ad is tracked,
 * inserted at least 8 pages after the previous one, and followed by refreshAdapter. refreshAdapter
 * re-selects the current page and rebuilds the adapter if the pager throws
 * IllegalArgumentException.
 */
package app.filebrowser;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.request.RequestOptions;
import com.renvatec.nomedia.R;
import com.renvatec.nomedia.act.PlayImageActivity;
import com.renvatec.nomedia.view.ImagePageTransformer;

import java.util.ArrayList;
import java.util.List;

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
import app.image.ViewUtils;
import app.logging.DebugLog;
import app.ui.ActivityCallbackRegistrar;

/**
 * 图片播放页面
 */
public class PlayImageFragment extends FilePreviewFragment {

	/**
	 * Holds the file list given to the adapter, with no ad entries; openImageViewer passes this
	 * list to the full-screen viewer.
	 */
	private final ArrayList<MediaFile> pageFiles = new ArrayList<>();
	private ImagePagerAdapter adapter;
	private ImageView viewModeView;
	private TextView pageNumText;
	private ViewPager viewPager;

	private boolean isAdAllowed() {
		// Ads stop once 8 have been tracked, and also while the fragment is detached or the
		// scanner does not report isExpired.
		return isAdded() && adTracker.size() < 8 && AppController.INSTANCE.scanner.isExpired();	// 广告阈值
	}

	/**
	 * If a native ad is ready, it is preferred over a banner and taken after 4000 ms. With neither
	 * ready, a native load is requested after 2000 ms, and its result arrives through
	 * adListener.onAdLoaded.
	 */
	private void scheduleAd() {
		String placementKey;
		if (AppController.INSTANCE.scanner.isInterstitialReady("native_play")) {
			placementKey = "native_play";
		} else if (AppController.INSTANCE.scanner.isInterstitialReady("banner_play")) {
			placementKey = "banner_play";
		} else {
			placementKey = null;
		}
		if (placementKey != null) {
			final String target = placementKey;
			AppController.INSTANCE.handlers.getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					loadAdForPlacement(target);
				}
			}, 4000);
		} else {
			AppController.INSTANCE.handlers.getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					requestNativeAd();
				}
			}, 2000);
		}
	}

	// 打开图片查看器（清晰查看）
	private void openImageViewer() {
		int position = viewPager.getCurrentItem();
		if (position < 0 || position >= adapter.getCount())
			return;
		ViewState viewState = adapter.getViewState(position);
		// 启动图片查看
		PlayImageActivity.launch(getContext(), pageFiles, viewState.getFile());
	}

	private void requestNativeAd() {
		if (!isAdAllowed())
			return;
		AppController.INSTANCE.scanner.loadNativeBanner("native_play");
	}

	private void loadInitialImages() {
		// 从缓存中取数据
		List<MediaFile> files = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			files = bundle.getParcelableArrayList("play_image_files");
		}
		// A list from the arguments wins; the cache is used only when the arguments have no files,
		// but it is fetched in both branches.
		if (files == null || files.isEmpty()) {
			files = (ArrayList<MediaFile>) AppController.INSTANCE.cache.fetch("play_image_files", true);
		} else {
			AppController.INSTANCE.cache.fetch("play_image_files", true);
		}
		adapter.addFiles(files);
		refreshAdapter();
		if (adapter.getCount() > 0) {
			// The indicator is set for page 0 first. Moving to the opening file uses no animation,
			// so the slideshow starts on it directly.
			updatePageIndicator(0);
			// Find the current image's position and set it to ViewPager
			int imagePosition = adapter.indexOfFile(file);
			if (imagePosition != -1)
				viewPager.setCurrentItem(imagePosition, false);
		} else {
			// With nothing to show, the screen closes instead of showing an empty pager.
			close();
		}
	}

	private void refreshAdapter() {
		// The position is read before the data changes, so that selectPage can restore it, or wrap
		// it, once the count has shifted.
		int currentPos = viewPager.getCurrentItem();
		try {
			adapter.notifyDataSetChanged();
			selectPage(currentPos);
		} catch (IllegalArgumentException e) {
			DebugLog.logException(e);
			retryAdapterSetup();
		}
	}

	private int retryCount = 0;

	private void retryAdapterSetup() {
		// retryCount counts 0 to 3 before this guard stops it, which allows 4 rebuilds. It is
		// never reset, so the limit holds for the whole life of the fragment.
		if (retryCount > 3)    // 最多重试4次
			return;
		retryCount += 1;
		int position = viewPager.getCurrentItem();
		// The copy shares the same ViewState objects, so pages keep their file, ad and cached size
		// result across the rebuild.
		adapter = adapter.copy();
		viewPager.setAdapter(adapter);
		selectPage(position);
	}

	@Override
	protected boolean handleDelete() {
		int selectedPos = viewPager.getCurrentItem();
		if (selectedPos >= 0 && selectedPos < adapter.getCount()) {
			ViewState viewState = adapter.getViewState(selectedPos);
			// On an ad page, delete removes only that ad item and never reaches the file deletion
			// in the superclass.
			if (viewState.isSingle()) {
				adapter.removeItem(viewState);
				// 删除后刷新 adapter
				refreshAdapter();
				return true;
			}
		}
		return super.handleDelete();
	}

	@Override
	protected MediaFile getFile() {
		int index = viewPager.getCurrentItem();
		// Returns null when the pager is empty or its position is out of range.
		if (index < 0 || index >= adapter.getCount()) {
			return null;
		}
		return adapter.getViewState(index).getFile();
	}

	private final RequestOptions loadingRequest = RequestOptions.placeholderOf(R.drawable.loading_img);

	RequestOptions getImageOptions() {
		return loadingRequest;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AppController.INSTANCE.removeListener(adListener);
		adTracker.destroyAll(getActivity());
	}

	private int lastAdPosition = -1;
	/**
	 * True from onResume until onStop; loadAdForPlacement takes no ads while it is false.
	 */
	private boolean resumed = false;

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		loadAdForPlacement("native_play");
	}

	@Override
	public void onStop() {
		super.onStop();
		resumed = false;
	}

	private void loadAdForPlacement(String placementKey) {
		if (!isAdded())
			return;
		if (!isAdAllowed())
			return;
		if (!resumed) // 页面未激活时，不请求广告
			return;
		// Keys other than "native_play" and "banner_play" leave the sentinel in place, so
		// onAdLoaded for other placements does nothing here.
		AdSlot adItem = AdState.INSTANCE;	// 广告
		if ("native_play".equals(placementKey)) {
			adItem = AppController.INSTANCE.scanner.takeInterstitial("native_play");
		} else if ("banner_play".equals(placementKey)) {
			adItem = AppController.INSTANCE.scanner.takeInterstitial("banner_play");
		}
		if (adItem != AdState.INSTANCE) {
			adTracker.track(adItem);
			// insertAd returns -1 for an ad that is already in the list, and lastAdPosition
			// changes only when an insert really happens.
			int adPosition = adapter.insertAd(adItem);
			if (adPosition != -1) {
				lastAdPosition = adPosition;
			}
			// The first ad is logged as shown only when it lands while the pager is not scrolling.
			if (adTracker.size() == 1 && adPosition != -1 && scrollState == ViewPager.SCROLL_STATE_IDLE) {
				logPlayAdShow();
			}
		}
	}

	private void selectPage(int position) {
		if (adapter.getCount() > 0) {
			// A negative request means "stay where the pager is".
			if (position < 0) {
				position = viewPager.getCurrentItem();
			}
			if (position < 0 || position >= adapter.getCount()) {
				// A position past the end wraps around to the first page; with 5 items, position 5
				// becomes 5 % 5 = 0.
				position %= adapter.getCount();
			}
			// A negative value stays negative after %, so this check returns without moving the
			// pager.
			if (position < 0 || position >= adapter.getCount()) {
				return;
			}
			viewPager.setCurrentItem(position, true);
			updatePageIndicator(position);
		} else {
			updatePageIndicator(0);
		}
	}

	@SuppressLint("SetTextI18n")
	private void updatePageIndicator(int index) {
		if (adapter.getCount() == 0) {
			pageNumText.setText("0");
			titleView.setText(R.string.common_no_data);
			viewModeView.setVisibility(View.INVISIBLE);
		} else {
			// The indicator is 1-based, so index 2 of 10 shows "3/10".
			pageNumText.setText((index + 1) + "/" + adapter.getCount());
			if (adapter.isAdAt(index)) {
				viewModeView.setVisibility(View.INVISIBLE);
				// onPreviewReady is called for ad pages and file pages alike; only the view-mode
				// button's visibility depends on the page type.
				onPreviewReady();
			} else {
				// 非广告页
				viewModeView.setVisibility(View.VISIBLE);
				onPreviewReady();
			}
			titleView.setText(adapter.getTitle(index));
		}
	}

	private final SessionListener adListener = new SessionListenerAdapter() {

		@Override
		public void onAdLoaded(String placementKey, AdSlot adItem) {
			loadAdForPlacement(placementKey);
		}

		@Override
		public void onAdFailed(String placementKey) {
			// A failed native load falls back to loading a banner, but only while more ads are
			// allowed.
			if ("native_play".equals(placementKey)) {
				if (isAdAllowed()) {
					AppController.INSTANCE.scanner.loadInterstitial("banner_play");
				}
			}
		}

		@Override
		public void onEvent(Event event) {
			switch (event.code) {
				case 7:
					// For event code 7 the payload is a file path; ad items are skipped when the
					// path is matched.
					String path = (String) event.payload;
					int position = adapter.indexOfPath(path);
					if (position != -1) {
						// 滚动定位
						viewPager.setCurrentItem(position, true);
					}
					break;
				case 6:    // 打开图片预览
					openImageViewer();
					break;
			}
		}
	};

	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.equals(viewModeView)) {
				openImageViewer();
			} else if (v.equals(pageNumText)) {
				// Tapping the page number jumps from the first page to the last page, and from any
				// other page back to the first.
				if (viewPager.getCurrentItem() == 0) {
					viewPager.setCurrentItem(adapter.getCount() - 1, true);
				} else {
					viewPager.setCurrentItem(0, true);
				}
			}
		}
	};

	private int scrollState = ViewPager.SCROLL_STATE_IDLE;
	private final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		
		@Override
		public void onPageScrollStateChanged(int state) {
			super.onPageScrollStateChanged(state);
			// The latest scroll state is kept so that loadAdForPlacement can tell whether the
			// pager is idle.
			scrollState = state;
		}
		
		@Override
		public void onPageSelected(int position) {
			updatePageIndicator(position);
			// The gap before a new request grows with the number of ads, and is never below 8. For
			// example, with 3 tracked ads the span is max(8, 12) = 12; if the last ad is at page
			// 5, selecting page 18 (18 - 5 = 13 > 12) requests another.
			int adSpan = Math.max(8, adTracker.size() * 4);
			if (lastAdPosition != -1 && position - lastAdPosition > adSpan) {
				requestNativeAd();
			}
		}
	};

	private AdTracker adTracker;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		EventLogger.logSelectContent("page_in_play_image");

		// The host activity is cast to ActivityCallbackRegistrar, so it must implement that type
		// or this cast throws ClassCastException.
		adTracker = new AdTracker((ActivityCallbackRegistrar) getActivity());
		adapter = new ImagePagerAdapter();
		// The adapter is attached before loadInitialImages, which fills it and moves the pager.
		viewPager.setAdapter(adapter);
		// 设置自定义翻页效果
		viewPager.setPageTransformer(true, new ImagePageTransformer());
		loadInitialImages();
		scheduleAd();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
								  ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_play_image, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This registration pairs with the removeListener call in onDestroyView.
		AppController.INSTANCE.addListener(adListener);
		pageNumText = findView(R.id.page_num_tv);
		viewPager = findView(R.id.view_pager);
		viewPager.addOnPageChangeListener(pageChangeListener);
		bottomBar.setClickable(false);

		viewModeView = findView(R.id.view_mode_view);
		ViewUtils.tintDrawable(getContext(), viewModeView.getDrawable());
		viewModeView.setOnClickListener(clickListener);
		pageNumText.setOnClickListener(clickListener);
	}

	@Override
	protected void onFileDeleted(MediaFile deletedFile) {
		// The full-screen viewer is handed pageFiles, so the deleted file leaves it too.
		pageFiles.remove(deletedFile);
		adapter.removeFile(deletedFile);
		refreshAdapter();
	}

	private class ImagePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
		/**
		 * List order is page order; file items are created with type 2 and ad items with type 1.
		 */
		private final List<ViewState> items = new ArrayList<>();

		ImagePagerAdapter() {
			// Child pages use the fragment's child manager, so they are tied to this fragment's
			// lifecycle.
			super(PlayImageFragment.this.getChildFragmentManager(), 0);
		}

		/**
		 * The copy gets a new pager adapter state but reuses the same item objects in the same
		 * order.
		 */
		ImagePagerAdapter copy() {
			ImagePagerAdapter adapter = new ImagePagerAdapter();
			adapter.items.addAll(items);
			return adapter;
		}

		private int indexOfFile(MediaFile file) {
			for (int i = 0; i < items.size(); i++) {
				ViewState viewState = items.get(i);
				if (viewState.isSingle())
					continue;
				// The comparison is by reference, not by path; removeFile falls back to
				// indexOfPath when it finds no match here.
				if (viewState.getFile() == file) {
					return i;
				}
			}
			return -1;
		}

		private int indexOfPath(String path) {
			for (int i = 0; i < items.size(); i++) {
				ViewState viewState = items.get(i);
				if (viewState.isSingle())
					continue;
				if (viewState.getFile().getPath().equals(path)) {
					return i;
				}
			}
			return -1;
		}

		boolean removeFile(MediaFile file) {
			// 优先匹配文件
			int index = indexOfFile(file);
			// 再匹配路径
			if (index == -1) {
				// The path match catches an equal file held as a different instance, for example
				// one rebuilt from a Parcel.
				index = indexOfPath(file.getPath());
			}
			if (index >= 0 && index < items.size()) {
				items.remove(index);
				return true;
			}
			return false;
		}

		void removeItem(ViewState viewState) {
			if (viewState != null)
				items.remove(viewState);
		}

		@Override
		public int getItemPosition(Object object) {
			if (object instanceof PageFragment) {
				PageFragment pageFragment = (PageFragment) object;
				ViewState pageCallback = pageFragment.pageCallback;
				// Returning POSITION_NONE makes the pager drop the page and create it again.
				// A page is rebuilt when its index now holds a different item.
				if (pageCallback == null)
					return POSITION_NONE;
				int currIndex = pageFragment.getPageIndex();
				if (!items.isEmpty()) {
					if (currIndex >= 0 && currIndex < items.size()) {
						if (items.get(currIndex) != pageCallback)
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

		private ViewState createItem(int type) {
			return new ViewState(type);
		}

		private ViewState getViewState(int position) {
			return items.get(position);
		}

		private boolean containsAd(AdSlot adItem) {
			for (ViewState viewState : items) {
				if (viewState.isSingle() && viewState.getAd() == adItem) {
					return true;
				}
			}
			return false;
		}

		private int insertAd(AdSlot adItem) {
			// The same ad object is never inserted twice.
			if (containsAd(adItem))
				return -1;
			ViewState pageCallback = createItem(1);
			pageCallback.setAd(adItem);
			// 插入到指定的page位置
			int insertPos = viewPager.getCurrentItem() + 1;
			// 避免连续下插入广告
			if (lastAdPosition != -1 && insertPos - lastAdPosition < 8) {
				insertPos = lastAdPosition + 8;
			}
			// A position past the end appends the ad and reports its real index.
			if (insertPos < items.size()) {
				items.add(insertPos, pageCallback);
			} else {
				items.add(pageCallback);
				insertPos = items.size() - 1;
			}
			// The adapter refreshes itself here, so callers get the new count right away.
			refreshAdapter();
			// When insertPos is past the end, the ad is appended and its real index is returned.
			return insertPos;
		}

		private String getTitle(int position) {
			ViewState pageCallback = items.get(position);
			if (pageCallback.isSingle())
				return PlayImageFragment.this.getString(R.string.ad_attribution_text);
			return pageCallback.getFile().getName();
		}

		private void addFiles(List<MediaFile> files) {
			if (files == null)
				return;
			// pageFiles is filled in the same pass, so it stays in step with the file items.
			pageFiles.addAll(files);
			for (MediaFile file : files) {
				ViewState pageCallback = createItem(2);
				pageCallback.setFile(file);
				items.add(pageCallback);
			}
		}

		private boolean isAdAt(int position) {
			return items.get(position).isSingle();
		}

		@Override
		public Fragment getItem(int position) {
			ViewState pageCallback = items.get(position);
			PageFragment fragment;
			if (pageCallback.isSingle()) {
				fragment = new PlayImageAdFragment();
			} else {
				fragment = new PlayImagePageFragment();
				((PlayImagePageFragment) fragment).setHostFragment(PlayImageFragment.this);
			}
			fragment.setPageCallback(pageCallback);
			// The stored index is what getItemPosition compares against the list to decide whether
			// a page must be rebuilt.
			fragment.setPageIndex(position);
			return fragment;
		}
	}
}
