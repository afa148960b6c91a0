/*
 * Shows one pager page with a single image loaded by Glide, and under some conditions shows a
 * native ad in the page's ad container. The page shares a ViewState with the pager adapter through
 * pageCallback, which keeps the page's ad and a cached Boolean saying whether the image is small
 * enough to leave room for an ad. onViewCreated registers the session listener and finds the
 * views. onActivityCreated, and event code 5, then run checkPreviewSize, refreshAll
 * (tryLoadNativeAd, then refreshAdVisibility) and loadPreview in that order. An ad is requested,
 * taken and shown only while the host is full screen, the page index is even, the size check has
 * passed and the scanner reports isExpired.
 */
package app.filebrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvatec.nomedia.R;

import java.io.File;

import ads.nativead.AdSlot;
import ads.nativead.AdState;
import ads.nativead.NativeAdHolder;
import ads.nativead.NativeAdRenderer;
import ads.nativead.UnifiedNativeHolder;
import ads.nativead.UnifiedViewIdsBuilder;
import app.base.Event;
import app.core.AppController;
import app.core.SessionListener;
import app.core.SessionListenerAdapter;
import app.files.ViewState;
import app.image.ImageUtils;
import app.logging.DebugLog;

/**
 * 图片视图 Fragment
 *
 */
public class PlayGifPageFragment extends PageFragment {
	
	/**
	 * Set through setHost by the owning fragment; it supplies the full-screen state, the current
	 * page index and the full-screen toggle.
	 */
	private PlayGifFragment pageHost;
	private LinearLayout adContainer;	// 广告容器
	
	private ImageView previewView;
	/**
	 * AdState.INSTANCE is the "no ad" sentinel; it is reset in onDestroyView so that a recreated
	 * view fetches the ad from the ViewState again.
	 */
	private AdSlot adSlot = AdState.INSTANCE;
	/**
	 * setPageCallback appends "#" and the file name, for example "native_play#cat.gif", so each
	 * page asks for ads under its own key and onAdLoaded ignores loads made for other pages.
	 */
	private String placementKey = "native_play";
	
	private final View.OnClickListener previewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.equals(previewView)) {
				pageHost.toggleFullScreen();
			}
		}
	};
	
	private final SessionListener adListener = new SessionListenerAdapter() {
		
		@Override
		public void onEvent(Event event) {
			switch (event.code) {
				case 5:
					checkPreviewSize();
					refreshAll();
					loadPreview();
					break;
			}
		}
		
		@Override
		public void onAdLoaded(String placementKey, AdSlot adItem) {
			if (!PlayGifPageFragment.this.placementKey.equals(placementKey)) {
				return;
			}
			// The ad is stored only if this ViewState has none yet, so an ad that is already kept
			// is never swapped for a newer one.
			if (pageCallback != null && pageCallback.getAd() == AdState.INSTANCE) {
				pageCallback.setAd(AppController.INSTANCE.scanner.takeInterstitial(PlayGifPageFragment.this.placementKey));
				// 刷新广告显示
				refreshAdVisibility();
			}
		}
	};
	
	private void tryLoadNativeAd() {
		// Pages that are behind the host's current page make no ad requests.
		if (pageHost != null && getPageIndex() < pageHost.currentPage())
			return;
		
		if (!canShowAd())
			return;
		// 判断有无已经获取的广告
		if (pageCallback != null && pageCallback.getAd() == AdState.INSTANCE) {
			// When nothing is ready for this key, the take leaves the sentinel in place and a load
			// is started; the result comes back through adListener.onAdLoaded, which takes it
			// then.
			pageCallback.setAd(AppController.INSTANCE.scanner.takeInterstitial(placementKey));
			if (pageCallback.getAd() == AdState.INSTANCE) // 没有广告，尝试获取一个广告
				AppController.INSTANCE.scanner.loadNativeBanner(placementKey);
		}
	}
	
	private void loadPreview() {
		if (pageCallback == null || !isAdded())
			return;
		
		// In full screen the image is fitted to the view with fitCenter; otherwise Glide's default
		// handling for the view is used.
		if (pageHost.isFullScreen()) {
			Glide.with(this)
					.load(pageCallback.getFile())
					.apply(RequestOptions.fitCenterTransform())
					.into(previewView);
		} else {
			Glide.with(this)
					.load(pageCallback.getFile())
					.into(previewView);
		}
	}
	
	// 刷新广告显示
	private void refreshAdVisibility() {
		if (!isAdded())
			return;
		
		if (pageHost == null)
			return;
		// Outside full screen, the container is hidden even if an ad was filled
		// in earlier.
		if (!pageHost.isFullScreen()) {
			adContainer.setVisibility(View.GONE);
			return;
		}
		if (!canShowAd())
			return;
		
		// With no ad bound yet, inflateNativeAd pulls it from the ViewState; if that ad is not a
		// NativeAdHolder, the container keeps whatever visibility it already had.
		if (adSlot == AdState.INSTANCE) {
			inflateNativeAd();
		} else {
			adContainer.setVisibility(View.VISIBLE);
		}
		// Event code 3 is dispatched every time the container ends up visible after a refresh.
		if(adContainer.getVisibility()==View.VISIBLE) {
			AppController.INSTANCE.dispatchEvent(new Event(3));
		}
	}
	
	// 设置广告
	private boolean inflateNativeAd() {
		Activity context = getActivity();
		if (context == null)
			return false;
		
		if (pageCallback != null) {
			// The ad is read from the ViewState, which lives in the adapter's item list, so a page
			// fragment that is created again still shows the same ad.
			adSlot = pageCallback.getAd();
		}
		if (adSlot instanceof NativeAdHolder) {
			NativeAdRenderer nativeAd = (NativeAdHolder) this.adSlot;
			View adView = context.getLayoutInflater().inflate(R.layout.ad_native_unified_mini, adContainer, false);
			UnifiedViewIdsBuilder viewIds = new UnifiedViewIdsBuilder();
			viewIds.setDefaultIds();
			UnifiedNativeHolder holder = new UnifiedNativeHolder(adView, viewIds);
			
			nativeAd.bind(holder);
			
			// The old views are cleared first so that repeated refreshes leave exactly one ad view
			// in the container.
			adContainer.removeAllViews();
			adContainer.addView(holder.getRootView());
			adContainer.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}
	
	// 预览尺寸合适、偶数页且广告未被禁用时才显示广告
	private boolean canShowAd() {
		// adFits is a Boolean where null means "not measured yet", so no ad appears until
		// checkPreviewSize has stored a result; only even page indices such as 0, 2 and 4 qualify.
		return pageCallback != null && isAdded() && pageCallback.getAdFits() != null && pageCallback.getAdFits()
				&& getPageIndex() % 2 == 0 && AppController.INSTANCE.scanner.isExpired();
	}
	
	// 检查预览尺寸
	@SuppressLint("StaticFieldLeak")
	private void checkPreviewSize() {
		if (pageHost == null)
			return;
		if (!pageHost.isFullScreen()) {
			return;
		}
		if (pageCallback == null)
			return;
		
		// 包含预览尺寸结果，则不检查
		if (pageCallback.getAdFits() != null)
			return;
		// 初始化为 [false]
		pageCallback.setAdFits(false);
		// adFits is set to false before the task starts, so a second call made while the task runs
		// returns at the null check and each ViewState is measured once.
		new AsyncTask<File, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(File... params) {
				boolean result = false;
				File file = params[0];
				if (file == null)
					return false;
				Point imageSize = ImageUtils.getImageSize(file);
				
				Context context = AppController.INSTANCE.getContext();
				DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
				float density = displayMetrics.density;
				DebugLog.debug("GifPage", "imageSize: " + imageSize);
				DebugLog.debug("GifPage", "density: " + density);
				// The image is scaled to at most the screen width, and its height is scaled by the
				// same ratio using integer maths. For example, a 1080 px wide screen and a
				// 2000x1000 image give width 1080 and height 1000*1080/2000 = 540. At density 3
				// the limit is 600, so the ad fits.
				int imgWidth = Math.min(displayMetrics.widthPixels, imageSize.x);
				int imgShowHeight = imageSize.y * imgWidth / imageSize.x;
				float hideMaxHeight = 200f * density;    // 太大时隐藏
				DebugLog.debug("GifPage", "showHeight: " + imgShowHeight);
				DebugLog.debug("GifPage", "maxHeight: " + hideMaxHeight);
				// A computed height of 0 counts as not fitting.
				if (imgShowHeight != 0 && imgShowHeight < hideMaxHeight)
					result = true;
				
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// 缓存
				pageCallback.setAdFits(result);
				refreshAll();
			}
		}.execute(pageCallback.getFile());
	}
	
	private void refreshAll() {
		tryLoadNativeAd();
		refreshAdVisibility();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AppController.INSTANCE.removeListener(adListener);
		// Once the view is gone, the next onActivityCreated starts again from the sentinel.
		adSlot = AdState.INSTANCE;
		adContainer.removeAllViews();
	}
	
	void setHost(PlayGifFragment host) {
		pageHost = host;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		checkPreviewSize();
		refreshAll();
		loadPreview();
	}
	
	@Override
	public void setPageCallback(ViewState pageCallback) {
		super.setPageCallback(pageCallback);
		// Each call appends another suffix to the current key.
		if (this.pageCallback != null)
			placementKey += "#" + this.pageCallback.getFile().getName();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
								  ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_page_play_gif, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This registration pairs with the removeListener call in onDestroyView.
		AppController.INSTANCE.addListener(adListener);
		previewView = findView(R.id.preview_view);
		previewView.setOnClickListener(previewClickListener);
		adContainer = findView(R.id.ad_container);
	}
}
